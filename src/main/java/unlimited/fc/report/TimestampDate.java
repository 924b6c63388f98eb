/*
 * A Date whose toString uses a shared millisecond-precision format. A null argument falls back to
 * the current time.
 */
package unlimited.fc.report;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampDate extends Date {
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    public TimestampDate( Date date ) {
        super( date != null?date.getTime():System.currentTimeMillis());
    }

    public String toString(){
        return formatter.format( this );
    }
}
