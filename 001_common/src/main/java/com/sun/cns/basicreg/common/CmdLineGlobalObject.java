package com.sun.cns.basicreg.common;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Singleton class to hold global level data
 */
public class CmdLineGlobalObject {

    /**
     * Created lazily by getInstance without synchronization, so only the first caller's thread
     * should be trusted to build it; two racing first calls could each create an object.
     */
    static CmdLineGlobalObject instance = null;

    public static HashMap forms = null;
    public static Properties prop = null;

    public static Logger LOG;
    public static FileHandler fh;

    /**
     * Datetime stamp to put in the log file
     */
    private static String dateTimeStamp = null;

    /**
     * Default url for running swup. 
     */
    public static final String SWUP_PROPERTY_KEY = "swup.url";
    public static final String SWUP_DEFAULT_VALUE = 
        "http://www.vendor.example/applink?SunDispatchService=SunUpdateManager&SunDispatchSubService=LaunchUpdateConnection&SunDispatchVersion=1.0&SunDispatchType=REDIR";

    public static boolean assetRegistered = false;

    /**
     * Single instance of global object.
     */
    public static CmdLineGlobalObject getInstance(){
        // The logger and timestamp are set only on the first call, so LOG is null until
        // getInstance has run once and every getPropertyValue call depends on that.
        if (instance == null) {
            instance = new CmdLineGlobalObject();
            LOG = Logger.getLogger("com.sun.cns.basicreg");
            // Records go only to handlers added here, so with logging disabled or the file handler
            // failing nothing is printed to the console.
            LOG.setUseParentHandlers(false);
            // Captured once per run, so every log file written in this process shares the same
            // stamp.
            dateTimeStamp = CommonUtil.getDateTimeStamp();
        }

        return instance;
    }

    /**
     * Setup the log file for the Basic Registration app.
     */
    public void setUpLogFile(){
        // check to see if user wants to use the log file or not
        if ( !(new Boolean(getPropertyValue("log.enabled",
                                            "true")).booleanValue()) ) {
            // the user does NOT want to use a log file
            return;
        }


        // get log info
        String logLocation = getPropertyValue("log.location",
                                              "/tmp/");
        // Any value other than "true" (case ignored) turns the stamp off, since Boolean parsing
        // treats unknown text as false.
        boolean logDateTimeStamp = ( (new Boolean
                                      (getPropertyValue("log.datetimestamp",
                                                        "true"))).
                                     booleanValue() );
        String logFileNamePrefix =
            getPropertyValue("log.filename.prefix",
                             "basicreg");
        String logFileNameSuffix =
            getPropertyValue("log.filename.suffix",
                             ".log");

        // The location is joined with no separator, so log.location must end with a slash; "/tmp/"
        // plus "basicreg" plus ".log" gives "/tmp/basicreg.log".
        String logFilePattern = null;
        if (logDateTimeStamp) {
            logFilePattern = logLocation + logFileNamePrefix + dateTimeStamp + logFileNameSuffix;
        } else {
            logFilePattern = logLocation + logFileNamePrefix + logFileNameSuffix;
        }
        // A non-numeric log.size throws NumberFormatException here, outside the try block, so it
        // aborts setup instead of being logged.
        int logFileLimit = (new Integer(getPropertyValue("log.size", "1000000"))).intValue();

        // A single file with a size limit means the file is reused and truncated when the limit is
        // reached rather than rotated through several.
        int numLogFiles = 1;

        //create a FileHandler
        try {
            // Create a file handler that writes log records to a file
            fh = new FileHandler(logFilePattern, logFileLimit, numLogFiles);
            //Set the handler's formatter
            fh.setFormatter(new SimpleFormatter());
            //Add the handler
            LOG.addHandler(fh);
        } catch (Exception ex) {
            // Shouldn't break the registration due to log file exceptions
            LOG.warning(CommonUtil.getStackTrace(ex));
        }
    }


    /**
     * Interrogate the property file and return the requested value.
     *
     * @param propertyKey - the key value in the property file
     * @param defaultValue - default or fallback value if property key does not exist
     *
     * @return the value associated with the passed in property key.
     */
    public String getPropertyValue(String propertyKey, String defaultValue) {
        // Each lookup is logged at the finest level, so LOG must already exist; calling this
        // before getInstance fails with a null pointer.
        String propertyValue  = getPropertyValue(propertyKey);
        LOG.finest("config property key: " + propertyKey);
        LOG.finest("config property value: " + propertyValue);
        // Only a missing key falls back; a key present with an empty value returns the empty
        // string.
        return (propertyValue != null) ? propertyValue : defaultValue;
    }

    /**
     * Interrogate the property file and return the requested value.
     *
     * @param propertyKey - the key value in the property file
     *
     * @return the value associated with the passed in property key.
     */
    public String getPropertyValue(String propertyKey) {

        // A null properties object is reported once per lookup and treated as if every key were
        // absent.
        if (prop == null) {
            LOG.warning("WARNING - null properties object");
            return null;
        }

        return prop.getProperty(propertyKey);
    }
}
