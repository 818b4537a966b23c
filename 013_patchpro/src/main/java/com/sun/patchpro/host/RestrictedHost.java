/*
 * A narrower host view than ReadOnlyHost: it verifies realizations, reports type and hardware
 * components, and reaches the primary host and associates.
 */
package com.sun.patchpro.host;

import java.util.Enumeration;

public interface RestrictedHost extends ReluctantHost
{
	/**
	 * A failed check is signalled by the exception, not a return value.
	 */
	public void verifyRealization( Realization realization ) throws NoSuchRealizationException;

	public String getType( );

	/*
	 *  return true if this is our component
	 */
	public boolean hasExactHardwareComponent( String hardwareVendor, String hardwareProduct );

	public boolean hasHardwareComponent( String substringOfName );

    public Enumeration getHardwareComponents( );

	public Host getPrimaryHost( );

    public Enumeration getAssociates( );

}
