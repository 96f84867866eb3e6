/*
 * Sets up a logger that sends INFO and higher records to two handlers, the console as bare
 * messages and a log file as timestamped lines, then logs three test messages.
 */
package renviza.util;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerTest {

    public static void main(String[] args) throws IOException {
        Logger log = Logger.getLogger("lavasoft");
        log.setLevel(Level.INFO);
        // Without this, the root logger's default console handler would print each record a second
        // time.
        log.setUseParentHandlers(false);
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.INFO);
        consoleHandler.setFormatter(new MyCmdLogFormatter());
        
        log.addHandler(consoleHandler);
        
        FileHandler fileHandler = new FileHandler("F:/my-own-document/2012-10-15WordAlignment_revise/test/testlog%g.log");
        fileHandler.setLevel(Level.INFO);
        fileHandler.setFormatter(new MyFileLogFormatter());
        log.addHandler(fileHandler);
        
        log.info("aaa");
        log.info("bbb");
        log.info("ccc");
    }
}
