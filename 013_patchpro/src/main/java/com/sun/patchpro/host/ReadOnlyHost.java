/*
 * A read-only query contract for a host. It covers the host's identity (name, address, type), its
 * operating system and platform, and its installed software packages with their revisions. It also
 * covers the patches applied to it, its associated hosts and hardware components, and XML
 * rendering of its patch list set.
 */
package com.sun.patchpro.host;

import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.patchpro.patch.PatchListImpl;

import java.io.PrintWriter;
import java.util.Enumeration;

public interface ReadOnlyHost extends ReluctantHost
{
	public String getPatchRev( String patchName );
	
	public String getName( );

	public Enumeration getAllRealizations( );
	
	public Enumeration getRealizations( );
	
	public Realization getRealizationByName( String name );
	
	public String getType( );
	
	public boolean isAddress( String address );
	
	public String getAddress( );

	public boolean hasAssociates( );

	public boolean hasAssociateByAddress( String address );

	public String getOperatingSystem( );

	public String getOSRelease( );

	public String getPlatform( );

	public String getArchitecture( );
	
	public Enumeration getSoftwarePackages( );
	
	public String getSoftwarePackageRev( String packageName );
	
	public boolean hasPatchID( String patchID );
	
	/**
	 * Returns all the Patches Applied to a Host, include associates. 
	 */
	public Enumeration getAppliedPatches( );
	/**
	 * Unlike getAppliedPatches, this hands back the concrete PatchListImpl rather than an
	 * Enumeration.
	 */
	public PatchListImpl getPatchesDtl();
	
	public boolean isAssociate( );

	public SessionData getSessionData( );
	
	public int getAssociateCount( );

	public Enumeration getAssociates( );

	/**
	 * Callers must handle both declared exceptions for an address with no matching associate.
	 */
	public Host getAssociateByAddress( String address ) 
		throws NoSuchFieldException, NoSuchObjectException;

	/**
	 * These overloads differ only in whether a starting indentation, a target PrintWriter or a
	 * portPart string is supplied.
	 */
	public String getXMLPatchListSet( int indentationLevel );
	
	public void printXMLPatchListSet( int indentationLevel );
	
	public void printXMLPatchListSet( int indentationLevel, PrintWriter out );
	
	public String getXMLPatchListSet( int indentStartLevel, int indentationLevel, String portPart );

	public void printXMLPatchListSet( int indentStartLevel, int indentationLevel );
	
	public void printXMLPatchListSet( int indentStartLevel, int indentationLevel, PrintWriter out );
	
	public void printXMLPatchListSet( int indentStartLevel, int indentationLevel, PrintWriter out,String portPart );

    /**
     *  get the Hostname of this host.
     */
    public String getHostName();

    /**
     *  get the Hardware Components of this host.
     */
    public Enumeration getHardwareComponents();

    /*
     *  return true if this is our component
     */
    public boolean hasExactHardwareComponent( String hardwareVendor, String hardwareProduct );

}
