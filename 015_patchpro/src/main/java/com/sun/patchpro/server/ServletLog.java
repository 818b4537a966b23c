/*
 * Writes messages to the servlet container's log, each tagged with a timestamp, a severity name
 * and the source object's text, keeping only messages whose level is below the ignore level.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.log.Log;

import java.util.Date;

import javax.servlet.ServletContext;

public class ServletLog implements Log
{

    private ServletContext context;
    private int ignoreLevel;

    public ServletLog(ServletContext context)
    {
        this.context = context;
        // With Integer.MAX_VALUE as the threshold, every level below it is logged, so nothing is
        // filtered.
        setIgnoreLevel(Integer.MAX_VALUE);
    }

    public ServletLog(ServletContext context, int ignoreLevel)
    {
        this.context = context;
        setIgnoreLevel(ignoreLevel);
    }

    public void setIgnoreLevel(int ignoreLevel)
    {
        this.ignoreLevel = ignoreLevel;
    }

    public void print(Object source, int level, String message) {
		String levelString = "<unknown>";
		// Levels 0 to 7 get names; any other level keeps "<unknown>".
		switch (level) {
			case 0:
				levelString = "EMERGENCY";
				break;
			case 1:
				levelString = "ALERT";
				break;
			case 2:
				levelString = "CRITICAL";
				break;
			case 3:
				levelString = "ERROR";
				break;
			case 4:
				levelString = "WARNING";
				break;
			case 5:
				levelString = "NOTICE";
				break;
			case 6:
				levelString = "INFO";
				break;
			case 7:
				levelString = "DEBUG";
				break;
			default:
				break;
		}

		// Strip a single trailing newline
		int length = message.length();
		// Only one newline is removed, so "done\n\n" is logged as "done\n".
		if (message.endsWith("\n")) {
			message = message.substring(0, length - 1);
		}

		// With ignoreLevel 4, levels 0 to 3 are logged and levels 4 and up are dropped.
		if (level < ignoreLevel)
		{
		    context.log((new java.util.Date()).toString() + "(" + levelString + ")" + " => " +
					source.toString() + " <=" + message);
		}

    }
}
