/*
 * Writes each log record as one CRLF-terminated line: an optional prefix, the record's time from
 * Date.toString, and the message text exactly as stored, so any parameters are not filled in.
 */
package unlimited.util;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class PrefixFormatter extends Formatter {
    private String prefix="";
    public PrefixFormatter() {
    }
    public PrefixFormatter(String _prefix) {
        prefix=_prefix;
    }
    
    public String format(LogRecord lr){
        // A null or empty prefix leaves out both the prefix and its " - " separator.
        if (prefix!=null && !prefix.equals(""))
            return prefix+" - "+new Date(lr.getMillis())+" - "+lr.getMessage()+"\r\n";
        else
            return new Date(lr.getMillis())+" - "+lr.getMessage()+"\r\n";
    }
}
