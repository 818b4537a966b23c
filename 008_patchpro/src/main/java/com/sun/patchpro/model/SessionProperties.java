/*
 * Exposes a PatchProProperties instance as a Properties object: reads, listing, saving and storing
 * go straight to that backing instance. Writes through setProperty, and therefore through load,
 * change it only for keys outside a fixed read-only list. By default the backing instance is the
 * shared singleton, so writes made here are seen by every other holder of it.
 */
package com.sun.patchpro.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public final class SessionProperties extends Properties {

    /**
     * These are the keys setProperty refuses to change; load depends on this too, since it routes
     * each entry through setProperty.
     */
    private String[] readOnlyArray = {
        "patchpro.control.reboot.allowed",
        "patchpro.control.reboot.at.time",
        "SunOS.command.get.pkg.data",
        "SunOS.command.get.patch.data",
        "patchpro.command.schedule.script",
        "patchpro.messagefile.path",
        "patchpro.locale",
        "patchpro.patch.download.authenticate",
        "patchpro.patch.install.authenticate",
        "patchpro.security.patch.signingcert.alias",
        "patchpro.security.kslocation",
        "patchpro.rules.file",
        "patchpro.sun.user",
        "patchpro.patch.server",
        "patchpro.patch.source",
        "patchpro.hdw.save.path",
        "patchpro.hdw.read.path",
        "patchpro.default.conf.file",
        "patchpro.contract.patch.bundle.url",
        "patchpro.contract.patch.url",
        "patchpro.public.patch.bundle.url",
        "patchpro.public.patch.url",
        "patchpro.public.readme.url",
        "patchpro.contract.readme.url",
        "patchpro.confirmation.bundle.url",
        "patchpro.installdir.sdb",
        "patchpro.installdir.apcy",
        "patchpro.installdir.ppro",
        };

    /**
     * This holds a copy of readOnlyArray, searched with contains on every setProperty call; the
     * no-argument constructor sizes it with five spare slots.
     */
    private Vector readOnlyProperties;

    private PatchProProperties properties;

    public SessionProperties() {
        // getInstance may construct the singleton here, which throws an Error if the default
        // configuration cannot be read.
        properties = PatchProProperties.getInstance();
        readOnlyProperties = new Vector(readOnlyArray.length + 5);
        for (int i = 0; i < readOnlyArray.length; i++) {
            readOnlyProperties.add(readOnlyArray[i]);
        }
    }

    public SessionProperties(PatchProProperties ppproperties) {
        properties = ppproperties;
        readOnlyProperties = new Vector(readOnlyArray.length);
        for (int i = 0; i < readOnlyArray.length; i++) {
            readOnlyProperties.add(readOnlyArray[i]);
        }
    }


    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void list(PrintStream out){
        properties.list(out);
    }

    public void list(PrintWriter out) {
        properties.list(out);
    }

    /**
     * The stream is parsed into a scratch Properties first, and each entry then goes through
     * setProperty, so read-only keys in the stream are dropped rather than loaded.
     */
    public void load(InputStream inStream) throws IOException {
        // read in the properties from the stream
        Properties inputProps = new Properties();
        inputProps.load(inStream);

        // transfer the properties to the session properties
        Enumeration names = inputProps.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            setProperty(key, inputProps.getProperty(key));
        }
    }

    public Enumeration propertyNames(){
        return properties.propertyNames();
    }

    public void save(OutputStream out, java.lang.String comments){
        properties.save(out, comments);
    }

    /**
     * This returns null both for a new key and for a skipped read-only key; for example,
     * setProperty("patchpro.locale", "fr") changes nothing and returns null.
     */
    public Object setProperty(String key,String value){
        Object previous = null;
        if (!(readOnlyProperties.contains(key))) {
            previous = properties.setProperty(key,value);
        }
        return previous;
    }

    /**
     * The backing properties are written here, so the output includes the read-only keys as well.
     */
    public void store(OutputStream out, String comments)
        throws IOException{

        properties.store(out, comments);

    }
}
