/*
 * Formats a log record as its time in month/day/year hour:minute:second form, a colon, and the
 * message, ended with a carriage return and newline.
 */
package renviza.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class MyFileLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date dt = new java.sql.Date(record.getMillis());
        String sDateTime = sdf.format(dt);
        return sDateTime + ":" + record.getMessage() + "\r\n";
    }

}
