/*
 * Holds one system-level firmware revision string on top of Host; the no-argument constructor
 * leaves it null until setSysLevelFirmware is called.
 */
package com.sun.patchpro.host;

public class DSP extends Host{

  

    public DSP( String sysLevelFirmwareRev )
    {
        setSysLevelFirmware( sysLevelFirmwareRev );
    }

  

    public DSP()
    {
        this( null );
    }

    public void setSysLevelFirmware( String firmwareLevel )
    {
        sysLevelFirmwareRev = firmwareLevel;
    }
  
    public String getSysLevelFirmware()
    {
        return sysLevelFirmwareRev;
    }

    private String sysLevelFirmwareRev;
}
