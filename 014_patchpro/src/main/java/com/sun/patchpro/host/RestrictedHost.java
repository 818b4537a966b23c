/*
 * Declares a host, extending ReluctantHost, that can verify a realization, report its type and
 * look up hardware components by name or version.
 */
package com.sun.patchpro.host;

import java.util.Enumeration;

public interface RestrictedHost extends ReluctantHost {
  public abstract void verifyRealization(Realization realization) throws NoSuchRealizationException;
  public abstract String getType();
  public abstract boolean hasExactHardwareComponent(String name, String version);
  public abstract boolean hasHardwareComponent(String name);
  public abstract Enumeration getHardwareComponents();
}
