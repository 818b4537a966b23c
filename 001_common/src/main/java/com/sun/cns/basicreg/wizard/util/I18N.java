package com.sun.cns.basicreg.wizard.util;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Gives the wizard its localized texts, from the bundle
 * com/sun/cns/basicreg/wizard/resources/wizard.properties, and its images, from the
 * images folder beside that bundle.
 */
public class I18N {

    private static final String BUNDLE = "com.sun.cns.basicreg.wizard.resources.wizard";
    private static final String IMAGES = "/com/sun/cns/basicreg/wizard/resources/images/";

    /**
     * The bundle is loaded once, for the default locale, when the class is initialized. If it is
     * missing, the class cannot be used at all.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);

    /**
     * Returns the text for a key of the bundle.
     */
    public static String getString(String key) {
        // This throws MissingResourceException for a key the bundle lacks.
        return bundle.getString(key);
    }

    /**
     * Returns the image of the given file name, or null if there is none.
     */
    public static Icon getIcon(String name) {
        // The leading slash in IMAGES makes the path absolute rather than relative to this class's
        // package.
        URL url = I18N.class.getResource(IMAGES + name);
        if (url == null) {
            return null;
        }
        return new ImageIcon(url);
    }
}
