package com.sun.patchpro.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Severity levels run from 0 (most severe) to 7, and printing is delegated to whatever Log has
 * been set.
 */
public class PatchProLog
{
	/**
	 * System is unusable.
	 */
	public static final int EMERGENCY = 0;
	/**
	 * Action must be taken immediately.
	 */
	public static final int ALERT = 1;
	/**
	 * Critical conditions.
	 */
	public static final int CRITICAL = 2;
	/**
	 * Error conditions.
	 */
	public static final int ERROR = 3;
	/**
	 * Warning conditions.
	 */
	public static final int WARNING = 4;
	/**
	 * Normal but significant condition.
	 */
	public static final int NOTICE = 5;
	/**
	 * Informational messages.
	 */
	public static final int INFO = 6;
	/**
	 * Debug-level messages.
	 */
	public static final int DEBUG = 7;

	private PatchProLog()
	{ }

	/**
	 * Returns the singleton instance.
	 */
	public synchronized static PatchProLog getInstance( )
	{
		if( log == null )
		{
			log = new PatchProLog( );
		} 
		return log;
	}
	
	/**
	 * Sets a Log to delegate printing to, before printing any information, this
	 * method should be called.
	 */
	public synchronized void setLogger( Log logger )
	{
		this.logger = logger;
	}

	/**
	 * Print the message with the given level.
	 * 
	 * @param o The source object
	 * @param level the logging level
	 * @param message The trace message
	 */
	public void print( Object o, int level, String message )
	{
		// Messages are silently dropped until setLogger is called.
		if( logger != null )
		{
			logger.print( o, level, message );
		}
	}

	/**
	 * Print the message followed by a newline with the given level.
	 * 
	 * @param o The source object
	 * @param level the logging level
	 * @param message The trace message
	 */
	public void println( Object o, int level, String message )
	{
		print( o, level, message + "\n" );
	}

	/**
	 * Print the stack trace.
	 *
	 * @param o the source object
	 * @param level the level of trace.
	 * @param t the throwable
	 */
	public void printStackTrace( Object o, int level, Throwable t )
	{
		if( logger != null )
		{
			PrintWriter pw;
			StringWriter sw = new StringWriter( );
			pw = new PrintWriter( sw );
			t.printStackTrace( pw );
			logger.print( o, level, sw.toString( ) );
		}
	}

	/**
	 * Format a string with the appropriate level and return it
	 * @param level
	 * @param message
	 * @return the string
	 */
	public static String createMessage( int level, String message )
	{
		// EMERGENCY and DEBUG fall outside the switch and get no prefix.
		String s = "";

		switch( level )
		{
			case ALERT:
				s = s + "ALERT: ";
				break;
			case CRITICAL:
				s = s + "CRITICAL: ";
				break;
			case WARNING:
				s = s + "WARNING: ";
				break;
			case ERROR:
				s = s + "ERROR: ";
				break;
			case NOTICE:
				s = s + "NOTICE: ";
				break;
			case INFO:
				s = s + "INFO: ";
				break;
		}

		return s + message;
	}

	/**
	 * Print EMERGENCY message to trace log
	 * @param o the source object
	 * @param message the message
	 */
	public void emergency( Object o, String message )
	{
		// These helpers go through the static singleton rather than this, which is the same object
		// once getInstance has been called.
		log.println( o, PatchProLog.EMERGENCY, message );
	}

	/**
	 * Print ALERT message to trace log
	 * @param o the source object
	 * @param message the message
	 */
	public void alert( Object o, String message )
	{
		log.println( o, PatchProLog.ALERT, message );
	}

	/**
	 * Print CRITICAL message to trace log
	 * @param o the source object
	 * @param message the message
	 */
	public void critical( Object o, String message )
	{
		log.println( o, PatchProLog.CRITICAL, message );
	}

	/**
	 * Print ERROR message to trace log
	 * @param o the source object
	 * @param message the message
	 */
	public void error( Object o, String message )
	{
		log.println( o, PatchProLog.ERROR, message );
	}

	/**
	 * Print WARNING message to trace log
	 * @param o the source object
	 * @param message the message
	 */
	public void warning( Object o, String message )
	{
		log.println( o, PatchProLog.WARNING, message );
	}

	/**
	 * Print NOTICE message to trace log
	 * @param o the source object
	 * @param message the message
	 */
	public void notice( Object o, String message )
	{
		log.println( o, PatchProLog.NOTICE, message );
	}

	/**
	 * Print INFO message to trace log
	 * @param o the source object
	 * @param message the message
	 */
	public void info( Object o, String message )
	{
		log.println( o, PatchProLog.INFO, message );
	}

	/**
	 * Print DEBUG message to trace log
	 * @param o the source object
	 * @param message the message
	 */
	public void debug( Object o, String message )
	{
		log.println( o, PatchProLog.DEBUG, message );
	}

	/**
	 * Print Stack Trace to trace log
	 * 
	 * Note: For Stack Trace, the level is given the value PatchProlog.DEBUG
	 */
	public void printStackTrace( Object o, Throwable t )
	{
		log.printStackTrace( o, PatchProLog.DEBUG, t );
	}

	/**
	 * Message to trace log and to Standard Output, 
	 * the assumption is that this message is appropriate
	 * for a customer to see
	 * @param o the source object
	 * @param message the message
	 */
	public void message( Object o, String message )
	{
		// The message always goes to stdout, whether or not a logger is set or the level is
		// enabled.
		System.out.println( "\n" + message );
		info( o, message );
	}

	private Log logger;
	
	private static PatchProLog log;
}
