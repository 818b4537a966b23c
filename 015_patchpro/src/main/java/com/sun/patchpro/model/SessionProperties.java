/*
 * Wraps a PatchProProperties store as a Properties object for one session, sending lookups, name
 * listing and writes through to that store while refusing writes to a fixed list of key names.
 * Both constructors copy that list into a Vector, and every write, whether a direct setProperty
 * call or each entry read by load, is checked against it, so listed keys keep whatever value the
 * wrapped store already has.
 */
package com.sun.patchpro.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

    /**
     * A Simple Properties implementation which is read-only appropriate for a session:
     * attempts to set preDefined properties have no effect
     */
    public final class SessionProperties extends Properties {


        /**
         * Names whose values setProperty will not change; matching is exact and case-sensitive,
         * because Vector.contains compares with equals.
         */
        private String[] readOnlyArray = {"patchpro.control.reboot.allowed",
                                            "patchpro.control.reboot.at.time",
                                            "patchpro.control.reboot.duration",
                                            "SunOS.command.get.pkg.data",
                                            "SunOS.command.get.patch.data",
                                            "patchpro.command.schedule.script",
                                            "patchpro.messagefile.path",
                                            "patchpro.locale",
                                            "patchpro.patch.download.authenticate",
                                            "patchpro.patch.install.authenticate",
                                            "patchpro.security.patch.signingcert.alias",
                                            "patchpro.security.kslocation",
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
                                            "patchpro.confirmation.bundle.url"};


        private Vector         readOnlyProperties;
        /**
         * Backing store for every read and write below; this object's own inherited Properties
         * table is not used by the shown methods.
         */
        private PatchProProperties properties;


        /**
         * Uses the store returned by PatchProProperties.getInstance() rather than a
         * caller-supplied one.
         */
        public SessionProperties() {
            properties = PatchProProperties.getInstance();
            readOnlyProperties = new Vector(readOnlyArray.length + 5);

            for (int i = 0; i < readOnlyArray.length; i++) {
                readOnlyProperties.add(readOnlyArray[i]);
            }

        }

        /**
         * Lets the caller choose the backing store; the read-only list is the same as in the
         * no-argument constructor.
         */
        public SessionProperties(PatchProProperties    properties) {
            this.properties = properties;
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


        /**
         * Parses the stream into a temporary Properties, then writes each entry through
         * setProperty so read-only keys are dropped. For example, a stream holding
         * patchpro.locale=fr and other.key=x stores only other.key.
         */
        public void load(InputStream inStream) throws IOException {

            Properties properties = new Properties();
            properties.load(inStream);

            for (Enumeration enumeration = properties.propertyNames(); enumeration.hasMoreElements(); ) {

                String propertyName = (String) enumeration.nextElement();

                setProperty(propertyName, properties.getProperty(propertyName));
            }
        }

        /**
         * Lists the wrapped store's names, so keys written through this object appear here.
         */
        public Enumeration propertyNames() {
            return properties.propertyNames();
        }


    // read-only properties are left unchanged; otherwise the previous value is returned
        public Object setProperty(String key, String value) {

            Object oldValue = null;

            // For a read-only key nothing is written and null is returned, the same result a
            // caller gets when adding a key that had no earlier value.
            if (! readOnlyProperties.contains(key) ) {
                oldValue = properties.setProperty(key, value);
            }

            return oldValue;
        }

    }
