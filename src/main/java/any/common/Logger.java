/*
 * Sends a collector's messages to a java.util.logging logger named after the owner's class, with
 * debug as FINE and error as SEVERE, and can also print each logged message to standard output
 * with its mark. Without loggInit the logger keeps its inherited level, which by default drops
 * FINE.
 */
package any.common;

import com.ibm.jac.Collector;

import java.util.logging.Level;

/**
 * A collector's log: java.util.logging under the owner's class name. Once setAppendToStdout(true)
 * was called, each line is also printed on standard output, marked with its level.
 */
public class Logger {

    private final Object owner;
    private final java.util.logging.Logger logger;
    private boolean appendToStdout = false;

    public Logger(Object owner) {
	this.owner = owner;
	this.logger = java.util.logging.Logger.getLogger(owner.getClass().getName());
    }

    /** Lets every level through, debug included. */
    public void loggInit() {
	logger.setLevel(Level.ALL);
    }

    public void setAppendToStdout(boolean appendToStdout) {
	this.appendToStdout = appendToStdout;
    }

    /** Logs which collector starts: the owner's class and release. */
    public void logCollectorEntryInformation() {
	// owner must be a Collector here; any other owner makes this cast throw ClassCastException.
	log(Level.INFO, "INFO", "Collector " + owner.getClass().getName() + " release " + ((Collector) owner).getReleaseNumber() + " starts");
    }

    public void debug(String message) {
	log(Level.FINE, "DEBUG", message);
    }

    public void error(String message) {
	log(Level.SEVERE, "ERROR", message);
    }

    private void log(Level level, String mark, String message) {
	// The level check comes first, so a message that java.util.logging filters out is not printed
	// to stdout either.
	if (!logger.isLoggable(level)) {
	    return;
	}
	logger.logp(level, owner.getClass().getName(), null, message);
	if (appendToStdout) {
	    System.out.println(mark + " " + message);
	}
    }
}
