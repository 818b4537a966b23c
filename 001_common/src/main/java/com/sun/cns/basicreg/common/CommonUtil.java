package com.sun.cns.basicreg.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers shared by the registration classes.
 */
public class CommonUtil {

    /**
     * Returns the current date and time as one token, such as "20050131235959", to put in file
     * names.
     */
    public static String getDateTimeStamp() {
        // A new SimpleDateFormat is made on each call because one instance must not be shared
        // between threads. It uses local time and a 24-hour clock, so 11:59:59 pm gives "235959".
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * Returns the stack trace of an exception as text, to write it to the log.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        // Makes sure all the printed trace has reached stringWriter before it is read.
        printWriter.flush();
        return stringWriter.toString();
    }
}
