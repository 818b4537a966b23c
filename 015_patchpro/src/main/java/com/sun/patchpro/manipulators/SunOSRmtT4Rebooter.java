package com.sun.patchpro.manipulators;

import com.sun.patchpro.util.TelnetSession;

/**
 * This class is responsible for rebooting a 6120 partner pair after
 * controller images have been <strong>uploaded</strong>.  A reboot is only
 * performed when a controller image or a level 2 image has been bound to
 * this rebooter.
 *
 * The reboot does the following:
 *
 *   1. "set bootmode auto"
 *   2. "reset -y"
 *   3. try to connect to the storage array again, up to 60 times with
 *      10 seconds between attempts, until it is reachable.
 */

public class SunOSRmtT4Rebooter
    extends Rebooter
    {

    private static final String CR = "\r";

    /**
     * Reboot the storage array if a reboot is required.
     */
    public void boot()
		{
		try
			{
			// With no controller or level 2 image bound, boot returns without connecting.
			if ( rebootRequired() )
				{
				telnetSession = new TelnetSession();
				telnetSession.connect(hostname, username, password);
	
				// Set the boot mode to auto
				telnetSession.send("set bootmode auto\r", 10000);

				// Reboot the controller
				telnetSession.send("reset -y\r", 30000);

				// After the reset, the old session is closed before the array comes back.
				telnetSession.disconnect();

				// Wait for the System Alive test to pass
				int tryCount = 0;
				// Up to 60 connect attempts with 10 seconds of sleep after each, so roughly ten
				// minutes plus connect time before giving up.
				do
					{
					try
						{
						telnetSession = new TelnetSession();
						telnetSession.connect(hostname, username, password);
						telnetSession.disconnect();
						// The first connect that succeeds counts as the array being back.
						return;
						}
					catch (Exception e)
						{
						if ( telnetSession != null )
							{
							telnetSession.disconnect();
							telnetSession = null;
							}
						System.gc();
						}
					tryCount++;
					Thread.sleep(10000);
					} while (tryCount < 60);
				// Reached only after all 60 attempts have failed.
				throw new RuntimeException("Storage array " + hostname + " did not come back after reboot");
				}
			}

        catch (Exception e)
			{
			// RuntimeExceptions, including the timeout above, are rethrown unchanged; checked
			// ones, such as an interrupted sleep or a failed first connect, are wrapped.
			if ( e instanceof RuntimeException )
				{
				throw (RuntimeException) e;
				}
			throw new RuntimeException("Reboot of " + hostname + " failed", e);
			}
		}


    /**
     * A reboot is required when a level 2 image or a controller image is present.
     */
    private boolean rebootRequired()
		{
		// A loop card image alone never triggers a reboot.
		return this.level2Image != null || this.controllerImage != null ? true : false;
		}


    /**
     * Assign the hostname to this rebooter.
     *
     * @param  hostname - String
     */
    public void setHostName(String hostname)
        {
        this.hostname = hostname;
        }


    /**
     * Assign the username to this rebooter.
     *
     * @param  username - String
     */
    public void setUserName(String username)
        {
        this.username = username;
        }


    /**
     * Assign the password to this rebooter.
     *
     * @param  password - String
     */
    public void setPassWord(String password)
        {
        this.password = password;
        }


    /**
     * Bind the level 2 image to this object (in order to know that a reboot is really needed).
     *
     * @param  level2Image - String
     */
    public void setLevel2Image(String level2Image)
        {
        this.level2Image = level2Image;
        }


    /**
     * Bind the controller image to this object (in order to know that a reboot is really needed).
     *
     * @param  controllerImage - String
     */
    public void setControllerImage(String controllerImage)
        {
        this.controllerImage = controllerImage;
        }


    /**
     * Bind the loop card image to this object.
     *
     * @param  loopCardImage - String
     */
    public void setLoopCardImage(String loopCardImage)
        {
        this.loopCardImage = loopCardImage;
        }


    /**
     * Local data elements.
     */
    private TelnetSession telnetSession = null;
    private String hostname = null;
    private String username = null;
    private String password = null;
    private String level2Image = null;
    private String controllerImage = null;
    private String loopCardImage = null;

    } // End class SunOSRmtT4Rebooter
