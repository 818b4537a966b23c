/*
 * Declares read-only queries a caller can make about a host: patch and package revisions,
 * realizations, operating system and hardware facts, associated hosts, and XML output of its patch
 * list set. It adds these on top of ReluctantHost and declares no call order of its own.
 */
package com.sun.patchpro.host;

import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.patchpro.patch.PatchListImpl;

import java.io.PrintWriter;
import java.util.Enumeration;

/**
 *  The ReadOnlyHost interface is a close approximation to the old 
 *  Host methods.
 */

public interface ReadOnlyHost extends ReluctantHost {

	// Installed software information by patch
        public String getPatchRev(String patchID);

	// Information returned via realizations
        public Enumeration getAllRealizations();
        public Enumeration getRealizations();
        public Realization getRealizationByName(String name);


	// host information
        public String getType();
        public boolean isAddress(String name);
        public String getAddress();
        public boolean hasAssociates();
        /**
         * Checks for an associate by address; getAssociateByAddress below returns that associate
         * as a Host instead.
         */
        public boolean hasAssociateByAddress(String name);

	// system basics
        public String getOperatingSystem();
        public String getOSRelease();
        public String getPlatform();
        public String getArchitecture();

	// software packages
        public Enumeration getSoftwarePackages();
        public String getSoftwarePackageRev(String packageName);

	// Interfaces for data usable by the patch calculator.
        public boolean hasPatchID(String patchID);
        public Enumeration getAppliedPatches();
        public PatchListImpl getPatchesDtl();
        public boolean isAssociate();
        public SessionData getSessionData();
        public int getAssociateCount();
        public Enumeration getAssociates();
        /**
         * The only method in this interface that declares checked exceptions, so callers looking
         * up an associate by address must handle both lookup failures.
         */
        public Host getAssociateByAddress(String address)
            throws NoSuchFieldException, NoSuchObjectException;

        /**
         * Every XML method takes an indent level; the overloads add a realization level and, for
         * the print forms, an explicit PrintWriter target.
         */
        public String getXMLPatchListSet(int indentLevel);
        public void printXMLPatchListSet(int indentLevel);
        public void printXMLPatchListSet(int indentLevel, PrintWriter pw);
        public String getXMLPatchListSet(int indentLevel, int realzLevel);
        public void printXMLPatchListSet(int indentLevel, int realzLevel);
        public void printXMLPatchListSet(int indentLevel, int realzLevel, PrintWriter pw);

        // host name information
        public String getHostName();

        // Hardware components
        public Enumeration getHardwareComponents();
        public boolean hasExactHardwareComponent(String fullProduct, String revision);
}
