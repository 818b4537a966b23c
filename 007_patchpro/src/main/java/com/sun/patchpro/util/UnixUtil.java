package com.sun.patchpro.util;

import java.util.StringTokenizer;

public class UnixUtil {

    public UnixUtil() {
    }


   /**
    * Runs /usr/bin/sum on a file and returns the first two output tokens
    * joined together, or null if there are fewer than two.
    */
    public static String getCheckSum(String fileName) throws InteractiveSessionException {
        CommandSession cs = new CommandSession();
        cs.start( "/usr/bin/sum " + fileName);
        String retval = cs.getAllSessionMessages();
        StringTokenizer st = new StringTokenizer(retval);
        String checksum = null;

        if (st != null) {
            if ( st.countTokens() > 1 ) {
                checksum = st.nextToken() + st.nextToken();
            }
        }
        cs.cleanup();
        return checksum;
    }

}
