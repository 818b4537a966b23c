package com.sun.swup.client.common;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the localized texts of a resource bundle named relative to a class's package, as
 * "resources/strings/application" for com/sun/swup/client/common/resources/strings/application.properties.
 */
public class I18NHelper {

    private ResourceBundle bundle;

    public I18NHelper(Class owner, String bundleName) {
        String packagePath = owner.getPackage().getName().replace('.', '/');
        // The bundle is fixed to the default locale of construction time; a missing bundle throws
        // MissingResourceException here.
        bundle = ResourceBundle.getBundle(packagePath + "/" + bundleName, Locale.getDefault(),
                                          owner.getClassLoader());
    }

    public String getString(String key) {
        // A missing key throws MissingResourceException rather than returning null.
        return bundle.getString(key);
    }
}
