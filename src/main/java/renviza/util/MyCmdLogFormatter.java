/*
 * Formats a log record as its raw message followed by a newline.
 */
package renviza.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class MyCmdLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        return record.getMessage()+ "\n";
    }

}
