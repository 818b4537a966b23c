package com.sun.swup.client.common;

import com.sun.patchpro.util.CCRCmdLine;

/**
 * Reads the system's registration values from the client configuration registry (CCR).
 */
public class CCRUtils {

    /**
     * Returns the value of a registry property, such as "cns.assetid", or the empty string if
     * it has none or cannot be read.
     */
    public static String getCCRValue(String name) {
        try {
            return CCRCmdLine.getInstance().get(name);
        } catch (Exception e) {
            // The failure reason is printed only when debug output is on.
            if (UMData.getDebug()) {
                System.out.println("getCCRValue(" + name + "): " + e.getMessage());
            }
            return "";
        }
    }
}
