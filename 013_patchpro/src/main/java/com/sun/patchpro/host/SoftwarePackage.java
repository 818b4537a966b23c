/*
 * Describes one installed software package. setName splits an instance name such as pkg.2 into a
 * base name and an instance number. setVersion splits a revision into a version and a patch level,
 * and pkginfo collects key/value parameters. Those parameters come from a given file, or from a
 * command whose output goes to a temporary file; populateFileBasedPkginfo parses both.
 */
package com.sun.patchpro.host;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LineParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

public class SoftwarePackage implements Serializable
{
	PatchProProperties properties = null;
	
	/**
	 * Leaves pkginfo and properties null, so the populate methods need an object built by the
	 * two-argument constructor.
	 */
	public SoftwarePackage()
	{
	}
	
	public SoftwarePackage( String instanceName, String revision )
	{
		setInstanceName( instanceName );

		// The instance name is kept whole while name and instance are derived from it here.
		setName( instanceName );
	
		setVersion( revision );
		
		pkginfo = new java.util.Properties();
		
		properties = PatchProProperties.getInstance();
	}
	
	public SoftwarePackage( String instanceName, String revision, File pkgparamInputFile ) throws Exception
	{
		this( instanceName, revision );
		try {
		// Any failure is rethrown as a plain Exception carrying only the original message.
		populateFileBasedPkginfo(pkgparamInputFile);
		} catch(Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	public void populateInstalledPkginfo() throws Exception {
		String prefix = "pkgparam";
		String suffix = "";
		File dir = new File("/tmp");
		File pkgparamInputFile = null;
		try {
			pkgparamInputFile = File.createTempFile(prefix, suffix, dir);
		} catch (IOException e) {
		}

		String pkgparamcmd = properties.getProperty(
			"SunOS.command.get.pkg.info", "/usr/bin/pkgparam -v");
		String cmdLine = pkgparamcmd + " " + getInstanceName() + " >> "
			+ pkgparamInputFile.getPath();
		// The command runs through ksh -c because Runtime.exec does not itself interpret the >>
		// redirection.
		String cmd[] = { "ksh", "-c", cmdLine };

		java.lang.Process process;
		Runtime rtime = java.lang.Runtime.getRuntime();
		int exitStatus = -1;
		try {
			process = rtime.exec(cmd);
			// Waiting for the process makes sure the output file is complete before it is parsed.
			exitStatus = process.waitFor();
		} catch (IOException e1) {
			System.out.println(e1.getMessage());
		} catch (InterruptedException e2) {
			System.out.println(e2.getMessage());
		}
		try {
			populateFileBasedPkginfo(pkgparamInputFile);
		} catch(Exception e) {
			throw new Exception(e.getMessage());
		}
		// The temporary file is removed only when the JVM exits, not here.
		pkgparamInputFile.deleteOnExit();
	}
	
	public void populateFileBasedPkginfo(File pkgparamInputFile) throws Exception
	{
		FileReader fileReader = null;
		BufferedReader bufferedReader= null;
		try
		{
			fileReader = new FileReader( pkgparamInputFile );
			bufferedReader = new BufferedReader( fileReader );
			String line;
			LineParser p = new LineParser( );
			String token = "";
			String key;
			String value;
			while( ( line = bufferedReader.readLine() ) != null )
			{
				try 
				{
					key = p.getTokenPrefix( line, "=" );
					try
					{
						value = p.getTokenSuffix( line, "=" );
						// Quotes become spaces and are then trimmed, so "/opt" yields /opt, while
						// a"b yields a b.
						value = value.replace( '"', ' ' );
						value = value.replace( '\'', ' ' );
						value = value.trim();
					}
					catch( StringIndexOutOfBoundsException e1 )
					{
						value = "";
					}
				}
				catch( StringIndexOutOfBoundsException e2 )
				{
					// When no key can be split off, the whole line becomes the key with an empty
					// value.
					key = new String( line );
					value = "";
				}
				pkginfo.setProperty( key, value );
			}
		}
		catch( java.io.IOException e)
		{
			System.out.println(e.getMessage());
			throw new Exception(e.getMessage());
		}
		finally
		{
			try
			{
				// Closing the BufferedReader also closes the FileReader it wraps, so the latter is
				// closed directly only when the wrapper was never created.
				if( bufferedReader != null )
				{
					bufferedReader.close();
				}
				else if( fileReader != null )
				{
					fileReader.close();
				}
			}
			catch( java.io.IOException e3 )
			{
			}
		}
	}
	
	public void setName( String name )
	{
		int dotIndex;
		// For example, pkg.2 gives name pkg and instance 2, while pkg.x gives name pkg and
		// instance 0.
		if( ( dotIndex = name.indexOf( '.' ) ) > -1 )
		{
			this.name = name.substring( 0, dotIndex );
			
			try
			{
				this.instance = new Integer (name.substring( dotIndex + 1 ));
			}
			catch( Exception e )
			{
				instance = 0;
			}
		}
		else
		{
			this.name = name;
			instance = 0;
		}
	}

	public void setInstanceName( String name )
	{
		instanceName = name;
	}
	
	public void setVersion( String revision )
	{
		String revisionLevel = revision;
		String rlabel = ",PATCH=";
		String rl;

		int patchIdx;
		// The label must appear after index 0: 11.9,PATCH=3 gives version 11.9 and patch level 3.
		// A non-numeric tail sets level 0 but still cuts the version.
		if( ( patchIdx = revisionLevel.indexOf( rlabel ) ) > 0 )
		{
			rl = revisionLevel.substring( patchIdx + rlabel.length() );
			
			try
			{
				patchLevel = new Integer (rl);
			}
			catch( Exception e )
			{			
				patchLevel = 0;
			}
			version = revisionLevel.substring( 0, patchIdx );
		}
		else
		{
			version = revision; // was original
		}
  	}
	
	public void setProcessorArch( String processorArch )
	{
		processor = processorArch;
	}

	public void setDescription( String descr )
	{
		description = descr;
	}

	public String getBasecode( )
	{
		return name;
	}
		
	public Properties getPkginfo( )
	{
		return pkginfo;
	}
		
	/**
	 * Only name and version are compared; instance and patch level are ignored.
	 */
	public boolean matches( SoftwarePackage pkg )
	{
		if( pkg.getName().compareTo( getName() ) != 0 )
		{
			return false;
		}

		if( pkg.getVersion().compareTo( getVersion() ) != 0 )
		{
			return false;
		}
		return true;
	}
	
	public String getFullName( )
	{
		// With name pkg, instance 2 and version 1.0 this gives pkg.2-1.0; with instance 0 it gives
		// pkg-1.0.
		if( instance > 0 )
		{
			return name + "." + instance + "-" + version;
		}
		else
		{
			return name + "-" + version;
		}
	}
	
	public String getName( )
	{
		return name;
	}

	public String getInstanceName( )
	{
		return instanceName;
	}
	
	public String getVersion( )
	{
		return version;
	}

	public int getPatchLevel( )
	{
		return patchLevel;
	}
	
	public int getInstance( )
	{
		return instance;
	}

	private String name;
	private String instanceName;
	private String version;
	private String processor;
	private String description;
	/**
	 * Stays at its current value when setVersion finds no patch label.
	 */
	private int patchLevel = 0;
	private int instance = 0;

	private Properties pkginfo;
	static final String REVLEVELPREAMBLE = ",PATCH=";
}
