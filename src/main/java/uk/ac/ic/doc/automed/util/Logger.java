package uk.ac.ic.doc.automed.util;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides automed system specific logging functionality.<br>
 * Some output methods check the current debugging level before writing.<br>
 * 
 */
public class Logger 
{
    private static final String EMPTY = "";
    private static final String DEBUG = "[DEBUG]";
    private static final String ERROR = "[ERROR]";
    /**
     * Maps a logger name to a Logger, filled only by newLogInstance. Only getLogMessage and the
     * four-argument String debug consult it. Every other method writes through the global handler.
     */
    private static Map loggers;
    
    private LogOutputHandler _loh;
    
    private Logger (LogOutputHandler loh)
    {
        _loh = loh;
    }
    protected LogOutputHandler getOutputHandler() {return _loh;}
    
    /**
     * An unknown name yields the empty string rather than null.
     */
    public static String getLogMessage(String loggerName)
    {
        Logger l = (Logger) loggers.get(loggerName);
        
        if (l != null)
            return l.getOutputHandler().getMemoryLog();
        else
            return EMPTY;
    }

    /**
     * Outputs non-debug logging information.<br>
     * Only if the debugging level is at least 1.<br>
     * @param info The information to be output as a string .
     */
    public static void info(String info) {
        info(null, EMPTY, info);
    }
    
    /**
     * Outputs non-debug logging information.<br>
     * Only if the debugging level is at least 1.<br>
     * @param info The information to be output as a string .
     */
    public static void info(Class cls, String method, String info) {
        if (Debugger.atDebugLevel(1)) {
            // Threshold 1. A null class becomes an empty name, but a null method is passed through
            // as is.
            Logger.writeLog(loh, new String[]{"[INFO]", (cls!=null)?cls.getName():EMPTY, method, info});
        }
    }
    
    /**
     * Outputs warning information.<br>
     * Only if the debugging level is at least 2.<br>
     * @param warning The information to be output as a string .
     */
    public static void warn(String warning) {
        if (Debugger.atDebugLevel(2)) {
            Logger.writeLog(loh, new String[]{"[WARNING]", warning});
        } 
    }

    /**
     * Output error logging information.<br>
     * @param error The information to be output as a string .
     */
    public static void error(String error) {
        error(null, null, error, null);
    }
    
    /**
     * Output error logging information.<br>
     * @param error The information to be output as a string .
     * @param t The associated Throwable object.
     */
    public static void error(String error, Throwable t) {
        error(null, null, error, t);
    }
    
    /**
     * Output error logging information.<br>
     * @param t The associated Throwable object.
     */
    public static void error(Throwable t) {
        error(null, null, null, t);
    }
    
    /**
     * Output error logging information.<br>
     * @param className The name of the class that the error occurred in.
     * @param method The name of the method that the error occurred in.
     * @param errMsg The error message.
     * @param t The associated Throwable object.
     */
    public static void error(String className, String method, String errMsg, Throwable t) {
        Logger.writeErrorLog(new String[]{ERROR, (className!=null)?className:EMPTY, (method!=null)?method:EMPTY, errMsg}, t);
    }
    
    /**
     * Outputs a message without a tag, regardless of debugging level.<br>
     * @param msg The information to be output as a string .
     */
    public static void debugInfo(String msg) {
        // debugInfo and debugDetailed write the same untagged line and ignore the debugging level.
        Logger.writeLog(loh, new String[]{EMPTY, msg});
    }
    
    /**
     * Outputs a message without a tag, regardless of debugging level.<br>
     * @param msg The information to be output as a string .
     */
    public static void debugDetailed(String msg) {
        Logger.writeLog(loh, new String[]{EMPTY, msg});
    }
    
    /**
     * Outputs debug errors, regardless of debugging level.<br>
     * @param err The information to be output as a string.
     */
    public static void debugError(String err) {
        Logger.writeLog(loh, new String[]{ERROR, err});
    }

    /**
     * Outputs debugging information, regardless of debugging level.<br>
     * @param all The information to be output as a string.
     */
    public static void debugAll(String all) {
        Logger.writeLog(loh, new String[]{DEBUG, all});
    }
    
    /**
     * Outputs debugging information.<br>
     * Only if the debugging level is at least 10.<br>
     * @param info The information to be output as a string.
     */
    public static void debug(String info){
        if (Debugger.atDebugLevel(10)) {
            Logger.writeLog(loh, new String[]{DEBUG, info});
        } 
    }
    
    /**
     * object.toString() is only evaluated once level 10 is reached, so a null object fails only at
     * that level.
     */
    public static void debug(Object object){
        if (Debugger.atDebugLevel(10)) {
            Logger.writeLog(loh, new String[]{DEBUG, object.toString()});
        }
    }
    
    /**
     * Unlike debug(String), this overload and debug(String, String, String) write regardless of
     * the debugging level. Only the section-level overloads filter.
     */
    public static void debug(Class cls, String method, String info) {
        Logger.debug((cls!=null)?cls.getName():EMPTY, (method!=null)?method:EMPTY, info);
    }
    
    /**
     * Outputs debugging information.<br>
     * Only outputs debugging information if at user-specified level for specific debug section.
     * @param info The information to be output as a string.
     * @param debugSection The specific section to check.
     * @param debugLevel The specific debugging level for the section.
     */
    public static void debug(Class cls, String method, String info, int debugSection, int debugLevel) {
        Logger.debug((cls!=null)?cls.getName():EMPTY, (method!=null)?method:EMPTY, info, debugSection, debugLevel);
    }
    
    public static void debug(String className, String method, String info) {
        Logger.writeLog(loh, new String[]{DEBUG, (className!=null)?className:EMPTY, (method!=null)?method:EMPTY, info});
    }
    
    /**
     * An unknown logger name falls back to the global handler. Here className and method are not
     * replaced when null.
     */
    public static void debug(String loggerName, String className, String method, String info) {
        Logger l = (Logger) loggers.get(loggerName);
        LogOutputHandler lh = null;
        
        if (l != null)
            lh = l.getOutputHandler();
        else
            lh = loh;
        
        Logger.writeLog(lh, new String[]{DEBUG, className, method, info});
    }
    
    /**
     * Outputs debugging information.<br>
     * Only outputs debugging information if at user-specified level for specific debug section.
     * @param info The information to be output as a string.
     * @param debugSection The specific section to check.
     * @param debugLevel The specific debugging level for the section.
     */
    public static void debug (String className, String method, String info, int debugSection, int debugLevel) {
        if (Debugger.atSectionDebugLevel(debugSection, debugLevel)) {
            Logger.debug(className, method, info);
        }
    }
    
    /**
     * This replaces the handler behind every static method except the named loggers, so a console
     * set earlier through setConsole is not carried over.
     */
    public static void setOutputHandler(LogOutputHandler handler)
    {
        loh = handler;
    }
    public static void setConsole(PrintStream ps) {
        loh.setConsole(ps);
    }
    
    public static PrintStream getConsole() {
        return loh.getConsole();
    }
    
    private static void writeLog(LogOutputHandler lh, String[] elements) 
    {
        lh.output(elements);
    }
    
	private static void writeErrorLog(String[] elements, Throwable t)
	{
		loh.outputError(elements, t);
	}

    /**
     * Other bits of the handler type are ignored.
     */
    public static boolean isRemoteLogging()
    {
        // bit 4 of the handler type marks remote output
        return (Logger.loh.getHandlerType() & 4) == 4;
    }
    
    /**
     * Reusing a name replaces the earlier logger in the map. The map is an unsynchronised HashMap.
     */
    public static void newLogInstance(String name, int handlerType, boolean append)
    {
        Logger l = new Logger(new LogOutputHandler(handlerType, append));
        loggers.put(name, l);
    }
    
    /**
     * Static initialisers run in textual order at class load, so this handler and the map both
     * exist before any static method can be called.
     */
    private static LogOutputHandler loh = new LogOutputHandler(2);
    
    static 
    {
        loggers = new HashMap();
    }
}
