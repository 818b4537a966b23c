package com.sun.patchpro.model;

/**
 * Test hook that creates PatchPro properties and installs them as the
 * PatchProProperties singleton instance.
 */
public class PatchProPropertiesTestPoint extends PatchProProperties {

    /**
     ** Unique sccs identifier.
     **/
    private static final String sccsID = "1.1";


    public PatchProPropertiesTestPoint()
    {
        // An empty name loads only the bundled properties, with no configuration file or
        // required-property checks.
        // The superclass constructor makes this object the singleton, so later getInstance
        // calls return it.
        super ("");
    }


    public PatchProPropertiesTestPoint (String conf) {
        super (conf);
    }

    public PatchProProperties getPatchProProperties () {
        return PatchProProperties.getInstance();
    }    

}
