/*
 * Base for report records. A subclass supplies execute() and fills fieldTable with rows of key and
 * label, and the lookups scan those rows linearly. CsvReportWriter uses getValues() as its CSV
 * header, and it uses indexOfKey() to place each bean property's value into a column.
 */
package unlimited.fc.report;

public abstract class AbstractAgent {

    protected long sessionNumber;

    /**
     * Stays null until a subclass assigns it, and every lookup below dereferences it. Each row
     * needs a non-null key at index 0 and a value at index 1.
     */
    public String[][] fieldTable = null;

    protected String agentId = "No Agent ID Assigned";

    protected String agentAlias = "No Agent ID Assigned";

    abstract protected void execute();

    public void setSessionNumber( long sesNumber ) {
        this.sessionNumber = sesNumber;
    }

    public void setSessionNumber( String sesNumber ) {
        // Long.parseLong throws NumberFormatException on null or non-numeric text.
        this.sessionNumber = Long.parseLong( sesNumber );
    }

    public void setAgentId( String aid ) {
        this.agentId = aid;
    }

    public String getAgentId() {
        // The literal string "NULL" is treated the same as null, so the default text is returned.
        if ( agentId != null && !agentId.equals( "NULL" ) ) { return this.agentId; }
        return "No Agent ID Assigned";
    }

    public String getAgentAlias() {
        if ( agentAlias != null && !agentAlias.equals( "NULL" ) ) { return this.agentAlias; }
        return "No Agent ID Assigned";
    }

    public void setAgentAlias( String alias ) {
        this.agentAlias = alias;
    }

    public String lookupValue( String key ) {
        String val = null;
        // The first matching row wins, so later rows with a duplicate key are ignored. The method
        // returns null if no row matches.
        for ( int i = 0; i < fieldTable.length; i++ ) {
            if ( fieldTable[ i ][ 0 ].equals( key ) ) {
                val = fieldTable[ i ][ 1 ];
                break;
            }
        }
        return val;
    }

    /**
     * For example, with rows {"time","Time"} and {"file","File"}, indexOfKey("file") gives 1 and
     * an unknown key gives -1.
     */
    public int indexOfKey( String key ) {
        int idx = -1;
        for ( int i = 0; i < fieldTable.length; i++ ) {
            if ( fieldTable[ i ][ 0 ].equals( key ) ) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public long getSessionNumber() {
        return sessionNumber;
    }

    public String[] getKeys() {
        String[] keys = new String[ this.fieldTable.length ];
        for ( int i = 0; i < fieldTable.length; i++ ) {
            keys[ i ] = fieldTable[ i ][ 0 ];
        }
        return keys;
    }

    public String[] getValues() {
        String[] values = new String[ this.fieldTable.length ];
        for ( int i = 0; i < fieldTable.length; i++ ) {
            values[ i ] = fieldTable[ i ][ 1 ];
        }
        return values;
    }
}
