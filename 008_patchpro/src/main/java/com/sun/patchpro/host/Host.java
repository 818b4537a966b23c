package com.sun.patchpro.host;

import com.sun.database.simpleadapter.memory.MemoryAdapter;
import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.database.simpledatabase.SimpleDatabase;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.util.InvalidVersionException;
import com.sun.patchpro.util.Version;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A host inventory of OS identity, hardware, drivers, software packages, realizations and patch
 * IDs, each kept in its own in-memory database. The equality-style checks (isOperatingSystem,
 * isPlatform, isArchitecture, isOSRelease) throw NullPointerException if the field they read was
 * never set.
 */
public class Host implements RestrictedHost, ReadOnlyHost {
    // fields
    private String memorySizeString = "0";
    private int memorySize = 0;
    private Version bootFirmware = null;
    private String platform;
    private String architecture;
    private String operatingSystem = null;
    private String osRelease = null;
    private SimpleDatabase realizationsDatabase;
    private SimpleDatabase softwareDatabase;
    private SimpleDatabase patchIDDatabase;
    private SimpleDatabase hardwareDatabase;
    private Vector driverDatabase;
    /**
     * Transient, so a deserialized Host has a null log until it is set again, and any logging path
     * would then fail.
     */
    private transient PatchProLog log;

    /**
     * Default constructor that creates an empty host. This host
     * has no operating system, no realizations, no software
     * packages and no patches.
     */
    public Host() {
        this.operatingSystem = null;
        this.platform = null;
        // Each init method builds an empty store; a failure inside one is only printed and leaves
        // that store null, so later lookups on it throw NullPointerException.
        this.initRealizations();
        this.initSoftwarePackages();
        this.initPatches();
        this.initDrivers();
        this.initHardwareComponents();
        // The log is fetched after the stores are built, so any init failure before this point is
        // printed to standard output, not logged.
        log = PatchProLog.getInstance();
    }

    /**
     * Create a host populated with the provided operating system, realizations,
     * software packages, and patches.
     *
     * @param operatingSystem  The operating system that this host is running
     * (i.e. Solaris, SunOS)
     * @param osRelease The release version of the operating system
     * @param platform  the platform (i.e., sun4d, sun4m, i86pc)
     * @param realizations An <code>Enumeration</code> of <code>Realization</code>
     * objects
     * @param softwarePackages An <code>Enumeration</code> of <code>SoftwarePackage</code>
     * objects
     * @param patches An <code>Enumeration</code> of <code>PatchID</code>
     * objects
     */
    public Host(String operatingSystem,
            String osRelease,
            String platform,
            Enumeration realizations,
            Enumeration softwarePackages,
            Enumeration patches) {
        // The no-arg constructor must run first so the stores exist before the add calls below
        // fill them.
        this();
        this.platform = platform;
        this.operatingSystem = operatingSystem;
        this.osRelease = osRelease;
        this.addRealizations(realizations);
        this.addSoftwarePackages(softwarePackages);
        this.addPatches(patches);
    }

    public static String getOSName() {
        String osname = null;
        osname = System.getProperty("os.name");
        // Maps the JVM name "Solaris" to "SunOS" so it matches the naming used by host data.
        // Throws NullPointerException if the property is absent.
        if (osname.compareTo("Solaris") == 0)
            osname = "SunOS";
        return osname;
    }

    public static String getOSArchitectureName() {
        String arch = null;
        arch = System.getProperty("os.arch");
        // Maps the JVM's "x86" to "i386"; all other values pass through unchanged.
        if (arch.compareTo("x86") == 0) {
            arch = "i386";
        }
        return arch;
    }

    /**
     * Returns the operating system name of this machine.
     * A <code>String</code> representation of the name of this operating system.
     */
    public String getOperatingSystem() {
        return this.operatingSystem;
    }

    /**
     * Compares the operating system of this host with the given name.
     *
     * @param os the operating system desired.
     * @return true if the operating system of this host matches the string
     * <code>os</code>, false otherwise.
     */
    public boolean isOperatingSystem(String os) {
        // Exact, case-sensitive match; throws NullPointerException when the operating system is
        // unset or os is null.
        return (this.operatingSystem.compareTo(os) == 0);
    }

    /**
     * Set the operating system based on a specific value
     */
    public void setOperatingSystem(String os) {
        this.operatingSystem = os;
    }

    /**
     * Returns the operating system release of this machine.
     * A <code>String</code> representation of the operating system release of this machine.
     */
    public String getOSRelease() {
        return this.osRelease;
    }

    /**
     * Compares the operating system release of this host with the given release.
     *
     * @param release the release desired
     * @return true if the osrelease of this host matches the string
     * <code>release</code>, false otherwise.
     */
    public boolean isOSRelease(String release) {
        return (this.osRelease.compareTo(release) == 0);
    }

    /**
     * Set the operating system release based on a specific value
     */
    public void setOSRelease(String release) {
        this.osRelease = release;
    }

    /**
     * Returns the model of this machine.  For example "SUNW,Ultra-1".
     * A <code>String</code> representation of the model of this machine.
     */
    public String getPlatform() {
        return (platform);
    }

    /**
     * Compares the platform of this host with the given platform.
     *
     * @param platform the desired platform
     * @return true if platform for this host matches the string
     * <code>platform</code>, false otherwise.
     */
    public boolean isPlatform(String platform) {
        return (this.platform.compareTo(platform) == 0);
    }

    /**
     * Sets the installed boot code (OpenBoot PROM) version.
     * For example, "4.0".
     * @param version A <code>String</code> representation of a version number
     * @throws InvalidVersionException if the given version String
     * cannot be represented as a legal version
     */
    public void setBootFirmware(String version) throws InvalidVersionException {
        this.bootFirmware = new Version(version);
    }

    /**
     * Sets the physical memory (RAM) size of this host.  To be consistent,
     * use megabytes.
     */
    public void setMemorySize(String megabytes) {
        // Integer.parseInt runs after the string is stored, so a non-numeric value such as "512MB"
        // throws NumberFormatException yet leaves memorySizeString updated and memorySize at its
        // old value.
        memorySizeString = new String(megabytes);
        memorySize = Integer.parseInt(megabytes);
    }

    /**
     * Sets the platform value of this host.  For example,
     * "SUNW,Ultra-1" or "sun4c+CDROM+SCSI" or "i86pc".
     */
    public void setPlatform(String platformName) {
        this.platform = platformName;
    }

    /**
     * Returns the hardware architecture of this machine.
     * For example "sparc" or "x86".
     * A <code>String</code> representation of the hardware architecture of this machine.
     */
    public String getArchitecture() {
        return (this.architecture);
    }

    /**
     * Compares the architecture of this host with the given architecture.
     *
     * @param arch the architecture desired
     * @return true if the architecture for this host matches the string
     * <code>arch</code>, false otherwise
     */
    public boolean isArchitecture(String arch) {
        return (this.architecture.compareTo(arch) == 0);
    }

    /**
     * Sets the architecture of this host.
     */
    public void setArchitecture(String arch) {
        this.architecture = arch;
    }

    /**
     * Returns the installed boot code (OpenBoot PROM) version.
     * For example, "4.0".
     * @return A <code>Version</code> object representation of a version number
     */
    public Version getBootFirmware() {
        return (this.bootFirmware);
    }

    /**
     * Returns the physical memory (RAM) size on this machine.
     * To be consistent, use megabytes.
     * @return An integer representation of the size of this hosts memory
     * in megabytes
     */
    public int getMemorySizeMegabytes() {
        return (this.memorySize);
    }

    public Enumeration getDrivers() {
        return driverDatabase.elements();
    }

    /**
     * Stops at the first element that is not a String; later elements are skipped and the cause is
     * logged at level 4. Null elements are skipped.
     */
    public void addDrivers(Enumeration list) {
        if (list != null) {
            try {
                while (list.hasMoreElements()) {
                    String e = (String) list.nextElement();
                    if (e != null) {
                        this.addDriver(e);
                    }
                }
            } catch (Exception exception) {
                log.println(this, 4,
                        "Host.addDrivers(Enumeration list): " + exception.getMessage());
            }
        }
    }

    /**
     * Preconditions - name is a valid driver name string
     * Postconditions - name is added to the internal vector of
     * device drivers unless it is already there
     */
    synchronized public void addDriver(String name) {
        // Duplicates are ignored, so each driver name appears once, in first-added order.
        if (!driverDatabase.contains(name))
            driverDatabase.addElement(name);
    }

    public void initDrivers() {
        driverDatabase = new Vector();
    }

    public boolean hasDriver(String name) {
        return (driverDatabase.contains(name));
    }

    public Enumeration getHardwareComponents() {
        return hardwareDatabase.elements();
    }

    public void addHardwareComponents(Enumeration hw) {
        if (hw != null) {
            try {
                while (hw.hasMoreElements()) {
                    HardwareComponent e = (HardwareComponent) hw.nextElement();
                    if (e != null) {
                        this.addHardwareComponent(e);
                    }
                }
            } catch (Exception exception) {
                log.println(this, 4,
                        "Host.addHardwareComponents(Enumeration list): " + exception.getMessage());
            }
        }
    }

    /**
     * Duplicate entries and access errors are dropped silently, so adding the same component twice
     * is a no-op.
     */
    synchronized public void addHardwareComponent(HardwareComponent component) {
        try {
            hardwareDatabase.addObject(component);
        } catch (DuplicateEntryException dee) {
            // If it already exists, then no big deal.
        } catch (IllegalAccessException iae) {
            // Shouldn't happen. If it does, then we're in trouble.
        }
    }

    public void initHardwareComponents() {
        // Index keys are method names evaluated on each stored object. Both allow duplicates, so
        // two components may share a product or a full name.
        String fields[] = { "getProduct()", "getFullName()" };

        try {
            Class c = Class.forName("com.sun.patchpro.host.HardwareComponent");
            hardwareDatabase = new MemoryAdapter(c, fields);
            hardwareDatabase.allowDuplicates("getProduct()", true);
            hardwareDatabase.allowDuplicates("getFullName()", true);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Couldn't create hardware component database.");
        }
    }

    public boolean hasExactHardwareComponent(String product, String rev) {
        boolean result = false;
        if (hardwareDatabase != null
                && product != null
                && rev != null) {
            try {
                // The full-name key is expected in the form product + "~" + rev, for example
                // "X~01" for product "X" at revision "01".
                hardwareDatabase.findObject("getFullName()",
                        product + "~" + rev);
                result = true;
            } catch (NoSuchObjectException noe) {
                result = false;
            } catch (NoSuchFieldException nfe) {
                result = false;
            }
        }
        return (result);
    }

    public String getHardwareComponentRev(String name) {
        String result = null;
        if (hardwareDatabase != null
                && name != null) {
            try {
                // Products may repeat, so this returns the revision of whichever match findObject
                // yields first, not the highest.
                result = ((HardwareComponent) hardwareDatabase.findObject("getProduct()", name)).getRevision();
            } catch (NoSuchObjectException e) {
            } catch (Exception e) {
                log.println(this, 4,
                        "Host.getHardwareComponentRev(String name): " + e.getMessage());
            }
        }
        return (result);
    }

    /**
     * Every failure, a null product or a missing store included, reads as absent.
     */
    public boolean hasHardwareComponent(String product) {
        boolean result = false;

        try {
            hardwareDatabase.findObject("getProduct()", product);
            result = true;
        } catch (NoSuchObjectException noe) {
            result = false;
        } catch (Exception e) {
            result = false;
        }

        return (result);
    }

    /**
     * Returns an Enumeration of all realizations known to this host,
     * installed or not.
     */
    public Enumeration getAllRealizations() {
        // Covers installed and uninstalled statuses alike.
        return new RealizationEnumerator(realizationsDatabase.elements());
    }

    /**
     * Same as getAllRealizations, but filters the database so that only installed
     * realizations appear
     */
    public Enumeration getRealizations() {
        Vector tmp = new Vector();
        Enumeration e = realizationsDatabase.elements();
        while (e.hasMoreElements()) {
            RealizationStatus status = (RealizationStatus) e.nextElement();
            // Only entries whose isInstalled flag is set are kept, in database order.
            if (status.isInstalled)
                tmp.addElement(status);
        }
        return new RealizationEnumerator(tmp.elements());
    }

    public void addRealizations(Enumeration list) {
        if (list != null) {
            try {
                while (list.hasMoreElements()) {
                    Realization e = (Realization) list.nextElement();
                    if (e != null) {
                        this.addRealization(e);
                    }
                }
            } catch (Exception exception) {
                log.println(this, 4,
                        "Host.addRealizations(Enumeration list): " + exception.getMessage());
            }
        }
    }

    /**
     * Preconditions - realization is a valid name
     * Postconditions - If the realization is not already in the history, it is
     * added
     */
    public void addRealization(Realization realization) {
        addRealization(realization, true);
    }

    /**
     * An existing entry with the same realization string is updated in place; a new status is
     * inserted only when modifyRealization reports none, so each realization string stays unique.
     */
    synchronized public void addRealization(Realization realization,
            boolean isInstalled) {
        RealizationStatus status =
                new RealizationStatus(realization, isInstalled);
        try {
            // If it already exists, use/change the old status
            // to match what the user just added.
            modifyRealization(realization, isInstalled);
        } catch (NoSuchRealizationException nsre) {
            try {
                realizationsDatabase.addObject(status);
            } catch (DuplicateEntryException e) {
                // This should not happen.  But so what?
                // It just means we're already here.
            } catch (IllegalAccessException e) {
                // Should not happen. If it does, we've got big-time trouble
            } catch (Exception e) {
                // Shouldn't get here at all.
                log.println(this, 3,
                        "Host.addRealization()" +
                                "Unexpected Exception - " +
                                e.getMessage() +
                                ".");
            }
        }
    }

    /**
     * Sets the realization's installed field to true.
     * Basically, this marks the realization as known to this host.
     */
    public void verifyRealization(Realization realization)
            throws NoSuchRealizationException {
        modifyRealization(realization, true);
    }

    /**
     * Sets the realization's installed field to the user
     * provided value.
     * Basically, this marks the realization as known to this
     * host or not installed.
     */
    public void verifyRealization(Realization realization, boolean flag)
            throws NoSuchRealizationException {
        modifyRealization(realization, flag);
    }

    public void initRealizations() {
        // Basename may repeat across versions, but the full realization string may not.
        String fields[] =
                { "realization.getBasename()",
                        "realization.getRealizationString()" };
        try {
            Class c = Class.forName("com.sun.patchpro.host.RealizationStatus");
            realizationsDatabase = new MemoryAdapter(c, fields);
            realizationsDatabase.allowDuplicates("realization.getBasename()", true);
        } catch (Exception e) {
            System.out.println("Couldn't create Realization database.");
        }
    }

    /**
     * Answers true if an exact realization of realization is present on this Host
     */
    public boolean hasExactRealization(Realization realization)
            throws UnknownRealizationException {
        if (realization == null) {
            throw new UnknownRealizationException("Host.hasExactRealization(): " +
                    "The null realization is meaningless.");
        } else if (realizationsDatabase == null) {
            throw new UnknownRealizationException("Host.hasExactRealization(): " +
                    "No realizations are present.");
        } else {
            String realizationString = realization.getRealizationString();
            try {
                // Returns the installed flag, so a known but uninstalled realization answers
                // false. Any lookup failure, including an unknown string, becomes
                // UnknownRealizationException.
                return ((RealizationStatus) realizationsDatabase.findObject("realization.getRealizationString()",
                        realizationString)).isInstalled;
            } catch (Exception e) {
                throw new UnknownRealizationException("Host.hasExactRealization(): " +
                        "The realization provided has" +
                        "not been tested.");
            }
        }
    }

    /**
     * Answers true if a realization of realization is present on this Host.
     * It returns true if an exact realization is there or if an installed one
     * with the same basename and an equal or higher version exists, otherwise false.
     * Exactness is based on the full realization string.
     */
    public boolean hasRealization(Realization realization)
            throws UnknownRealizationException {
        boolean result = false;

        if (realization == null) {
            throw new UnknownRealizationException("Host.hasExactRealization(): " +
                    "The null realization is meaningless.");
        } else if (realizationsDatabase == null) {
            throw new UnknownRealizationException("Host.hasExactRealization(): " +
                    "No realizations are present.");
        } else {
            // try and see if the exact realization is present
            try {
                // An unknown exact string throws and is handled by the catch below, while a known
                // but uninstalled one returns false and falls into the version search here.
                result = hasExactRealization(realization);
                if (!result) {
                    // Since it wasn't exact, now look for higher
                    // revisions/versions!
                    boolean found = false;
                    Enumeration realizations = null;
                    try {
                        realizations = getRealizationStatusByName(realization.getBasename());
                    } catch (NoSuchObjectException e) {
                        throw new UnknownRealizationException("Host.hasExactRealization(): " +
                                "No such Realization.");
                    }
                    while (realizations.hasMoreElements() && !found) {
                        RealizationStatus newStatus = (RealizationStatus) realizations.nextElement();
                        // Any installed entry with the same basename at an equal or higher version
                        // is enough.
                        if (newStatus.isInstalled &&
                                newStatus.realization.getVersion().compareTo(realization.getVersion()) >= 0) {
                            found = true;
                        }
                    }
                    result = found;
                }
            } catch (UnknownRealizationException uni) {
                // Since it wasn't exact, now look for higher
                // revisions/versions!
                Enumeration realizations = null;
                RealizationStatus highest, current;
                try {
                    // getRealizationStatusByName returns installed entries only, so an empty
                    // result means nothing installed under this basename.
                    realizations = getRealizationStatusByName(realization.getBasename());
                } catch (NoSuchObjectException e1) {
                    throw new UnknownRealizationException("Host.hasExactRealization(): " +
                            "No such Realization.");
                }
                // First take care of nonexistence
                if (!realizations.hasMoreElements()) {
                    throw new UnknownRealizationException("Host.hasRealization(): " +
                            "Realization " +
                            realization.getBasename() +
                            " is not present.");
                }
                // For what follows, there's at least one item in the
                // status list.
                if (realizations.hasMoreElements()) {
                    highest = (RealizationStatus) realizations.nextElement();
                    // This does the "find the highest version" shuffle
                    while (realizations.hasMoreElements()) {
                        current = (RealizationStatus) realizations.nextElement();
                        // Keeps the highest installed version. The first element is accepted
                        // without a check, but it is already installed because of the filtering
                        // above.
                        if (highest.realization.getVersion()
                                .compareTo(current.realization.getVersion()) < 0 &&
                                current.isInstalled) {
                            highest = current;
                        }
                    }
                    // If the highest found is equal to or greater than the
                    // given realization, answer its installed flag.
                    if (highest.realization.getVersion().
                            compareTo(realization.getVersion())
                            >= 0) {
                        result = highest.isInstalled;
                    }
                }
            }
        }
        return (result);
    }

    /*
     * Returns the highest installed Realization for the given basename,
     * or null if there is none.
     */
    public Realization getRealizationByName(String name) {
        Realization result = null;

        // Returns null on a null name, a missing store, or when nothing with this basename is
        // installed.
        if (realizationsDatabase != null && name != null) {
            try {
                Enumeration l = getRealizationStatusByName(name);
                if (l.hasMoreElements()) {
                    RealizationStatus highest = (RealizationStatus) l.nextElement();
                    RealizationStatus current;
                    // This does the "find the highest version" shuffle
                    while (l.hasMoreElements()) {
                        current = (RealizationStatus) l.nextElement();
                        if (highest.realization.getVersion()
                                .compareTo(current.realization.getVersion()) < 0 &&
                                current.isInstalled) {
                            highest = current;
                        }
                    }
                    if (highest.isInstalled) {
                        result = highest.realization;
                    }
                }
            } catch (NoSuchObjectException e) {
                result = null;
            } catch (Exception e) {
                // Any failure other than a missing object is turned into an Error, which ends
                // normal handling for the caller.
                throw new Error("Critical internal error in Host:\n " + e.getMessage());
            }
        }

        return (result);
    }

    public Enumeration getSoftwarePackages() {
        return softwareDatabase.elements();
    }

    public void addSoftwarePackages(Enumeration list) {
        if (list != null) {
            try {
                while (list.hasMoreElements()) {
                    SoftwarePackage sp = (SoftwarePackage) list.nextElement();
                    if (sp != null) {
                        this.addSoftwarePackage(sp);
                    }
                }
            } catch (Exception exception) {
                log.println(this, 4,
                        "Host.addSoftwarePackages(Enumeration list): " + exception.getMessage());
            }
        }
    }

    /**
     * Preconditions - sp is a valid SoftwarePackage object
     * Postconditions - the SoftwarePackage is added to the internal
     * database of software packages
     */
    public void addSoftwarePackage(SoftwarePackage sp) {
        try {
            softwareDatabase.addObject(sp);
        } catch (DuplicateEntryException dee) {
            // If the package already exists, then no issue
        } catch (IllegalAccessException iae) {
            // Shouldn't happen. If it does, then we're in trouble.
        }
    }

    public void initSoftwarePackages() {
        // Name and full name both allow duplicates, so several versions of one package can
        // coexist.
        String fields[] = { "getName()", "getFullName()" };

        try {
            Class c = Class.forName("com.sun.patchpro.host.SoftwarePackage");
            softwareDatabase = new MemoryAdapter(c, fields);
            softwareDatabase.allowDuplicates("getName()", true);
            softwareDatabase.allowDuplicates("getFullName()", true);
        } catch (Exception e) {
            System.out.println("Couldn't create software database.");
        }
    }

    public boolean hasExactSoftwarePackage(SoftwarePackage pkg) {
        boolean result = false;

        if (softwareDatabase != null &&
                pkg != null) {
            try {
                softwareDatabase.findObject("getFullName()", pkg.getFullName());
                result = true;
            } catch (NoSuchObjectException noe) {
                result = false;
            } catch (NoSuchFieldException nfe) {
                result = false;
            }
        }

        return (result);
    }

    public String getSoftwarePackageRev(String name) {
        String result = null;
        if (softwareDatabase != null &&
                name != null) {
            try {
                // With duplicate names allowed, this gives the version of the first match only.
                result = ((SoftwarePackage) softwareDatabase.findObject("getName()",
                        name)).getVersion();
            } catch (NoSuchObjectException e) {
            } catch (Exception e) {
                log.println(this, 4,
                        "Host.getSoftwarePackageRev(String name): " + e.getMessage());
            }
        }
        return (result);
    }

    public boolean hasSoftwarePackage(String name) {
        boolean result = false;

        try {
            softwareDatabase.findObject("getName()", name);
            result = true;
        } catch (NoSuchObjectException noe) {
            result = false;
        } catch (Exception e) {
            result = false;
        }

        return (result);
    }

    // Wraps each applied PatchID in an IPatch and returns them as a patch list.
    public PatchListImpl getPatchesDtl() {
        // Builds a new list on each call, so changes to it do not reach this host's store.
        PatchListImpl pList = new PatchListImpl();
        Enumeration e = patchIDDatabase.elements();

        while (e.hasMoreElements())
            pList.addIPatch(new IPatch(new PatchImpl((PatchID) e.nextElement())));

        return (pList);
    }

    /**
     * Returns the PatchID objects, which contain the minimal
     * amount of information that it takes to distinguish a patch from the
     * others.
     * A <code>Enumeration</code> naming a list of patches (by patchID)
     * currently applied to this machine
     */
    public Enumeration getAppliedPatches() {
        return (patchIDDatabase.elements());
    }

    public PatchList getPatches() {
        return (getPatchesDtl());
    }

    public void addPatches(Enumeration list) {
        if (list != null) {
            try {
                while (list.hasMoreElements()) {
                    PatchID p = (PatchID) list.nextElement();
                    if (p != null) {
                        this.addPatchID(p);
                    }
                }
            } catch (Exception exception) {
                log.println(this, 4,
                        "Host.addPatches(String name): " + exception.getMessage());
            }
        }
    }

    /**
     * Preconditions - pid is a valid PatchID
     * Postconditions - the PatchID is added to the internal database of
     * PatchIDs, as long as this is not a duplicate PatchID.
     */
    public void addPatchID(PatchID pid) {
        try {
            patchIDDatabase.addObject(pid);
        } catch (DuplicateEntryException dee) {
            // If the patchID already exists, then no issue
        } catch (IllegalAccessException iae) {
            // Shouldn't happen. If it does, then we're in trouble.
        }
    }

    public void initPatches() {
        // Basecode may repeat across revisions, while the full patch ID must be unique, so
        // re-adding the same ID is ignored by addPatchID.
        String fields[] = { "getBasecode()", "getPatchID()" };

        try {
            Class c = Class.forName("com.sun.patchpro.patch.PatchID");
            patchIDDatabase = new MemoryAdapter(c, fields);
            patchIDDatabase.allowDuplicates("getBasecode()", true);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Couldn't create patch ID database.");
        }
    }

    public boolean hasExactPatchID(PatchID pid) {
        boolean result = false;

        if (patchIDDatabase != null && pid != null) {
            pid.getPatchID();
            try {
                patchIDDatabase.findObject("getPatchID()", pid.getPatchID());
                result = true;
            } catch (NoSuchObjectException noe) {
                result = false;
            } catch (Exception e) {
                result = false;
            }
        }

        return (result);
    }

    public String getPatchRev(String name) {
        String result = null;
        if (patchIDDatabase != null &&
                name != null) {
            try {
                // Returns the first match's revision for the basecode, which need not be the
                // highest installed one.
                result = ((PatchID) patchIDDatabase.findObject("getBasecode()",
                        name)).getRevision();
            } catch (NoSuchObjectException e) {
            } catch (Exception e) {
                log.println(this, 4,
                        "Host.getPatchRev(String name): " + e.getMessage());
            }
        }
        return (result);
    }

    public boolean hasPatchID(String basecode) {
        boolean result = false;

        try {
            patchIDDatabase.findObject("getBasecode()", basecode);
            result = true;
        } catch (NoSuchObjectException noe) {
            result = false;
        } catch (Exception e) {
            result = false;
        }

        return (result);
    }

    /**
     * Preconditions - patch is a revision-level qualified patch name (i.e.
     * 101924-05).
     * Postconditions - returns true if a patch with the same basecode is
     * installed at a revision equal to or higher than the given one,
     * false otherwise.
     */
    public boolean hasPatch(PatchID patch) throws NoSuchPatchException {
        boolean result = false;
        String basecode = patch.getBasecode();
        String revision = patch.getRevision();
        int revCheck;
        try {
            // The revision must parse as a decimal int, for example "05" gives 5. Otherwise
            // NoSuchPatchException is thrown.
            revCheck = (new Integer(revision)).intValue();
        } catch (NumberFormatException e) {
            log.println(this, 4,
                    "Host.hasPatch(" + basecode + "-" + revision + "): could not " +
                            "convert the provided patch " +
                            "version to an int.");
            throw new NoSuchPatchException("Host.hasPatch(" +
                    basecode +
                    "-" + revision + "): could not convert " +
                    "the provided patch version to an int.");
        }
        String revisionOut;
        Enumeration matches = new Vector().elements();
        try {
            if (patchIDDatabase != null && basecode != null)
                matches = patchIDDatabase.findList("getBasecode()", basecode);
        } catch (Exception e) {
            log.println(this, 4,
                    "Host.hasPatch(" + basecode + "-" + revision + "): " + e.getMessage());
        }
        while (!result && matches.hasMoreElements()) {
            try {
                revisionOut = ((PatchID) patchIDDatabase.getObject((Integer) matches.nextElement())).getRevision();
            } catch (NoSuchObjectException e) {
                continue;
            }
            if (revisionOut == null)
                continue;
            int revOutCheck;
            try {
                revOutCheck = (new Integer(revisionOut)).intValue();
            } catch (NumberFormatException e) {
                log.println(this, 4,
                        "Host.hasPatch(" + basecode + "-" + revision + "): could not " +
                                "convert the installed patch " +
                                "version, " + revisionOut +
                                ", to an int.");
                throw new NoSuchPatchException("Host.hasPatch(" +
                        basecode +
                        "-" + revision + "): could not convert " +
                        "the installed patch version, " +
                        revisionOut +
                        ", to an int.");
            }
            // Numeric comparison: installed "10" satisfies requested "05". When no patch with this
            // basecode is present, the result is false.
            if (revOutCheck >= revCheck)
                result = true;
        }
        return (result);
    }

    private Enumeration getRealizationStatusByName(String basename)
            throws NoSuchObjectException {
        Enumeration allRealizations = null;
        Enumeration realizations = null;
        Vector result = new Vector();

        if (basename != null) {
            try {
                // findList yields Integer indices into the database, not the objects, so each one
                // is resolved through getObject.
                allRealizations = realizationsDatabase.findList("realization.getBasename()",
                        basename);
            } catch (NoSuchFieldException nfe) {
                log.println(this, 3,
                        "Host.getRealizationStatusByName(" +
                                basename +
                                "): " +
                                "Nonexistent database field.");
                throw new NoSuchObjectException("Host.hasExactRealization(): " +
                        "The null realization is meaningless.");
            }
            // findList yields database indices; only installed statuses are kept
            while (allRealizations.hasMoreElements()) {
                try {
                    RealizationStatus tempRS = (RealizationStatus) realizationsDatabase.getObject((Integer) allRealizations.nextElement());
                    if (tempRS.isInstalled) {
                        result.addElement(tempRS);
                    }
                } catch (NoSuchObjectException noe) {
                    // Rethrown with only the message, so the stack of the original failure is
                    // dropped.
                    throw new NoSuchObjectException(noe.getMessage());
                }
            }
            realizations = result.elements();
        } else {
            throw new NoSuchObjectException("Host.hasExactRealization(): " +
                    "The null realization is meaningless.");
        }

        return (realizations);
    }

    private void modifyRealization(Realization realization, boolean verified)
            throws NoSuchRealizationException {
        try {
            ((RealizationStatus) realizationsDatabase.findObject("realization.getRealizationString()",
                    realization.getRealizationString())).isInstalled =
                    verified;
        } catch (NoSuchObjectException noe) {
            throw new NoSuchRealizationException("The realization " +
                    realization.getRealizationString() +
                    " is not known to this host.");
        } catch (NoSuchFieldException nfe) {
            // A missing index field is logged but not thrown, so callers take it as success.
            log.println(this, 3,
                    "Host.modifyRealization(" +
                            realization.getRealizationString() +
                            "): could not modify database.");
        }
    }

    /**
     * Answers true if the receiver is equivalent to other;
     * otherwise answers false.
     * @return returns true if this host is identical to other, else returns
     * false
     */
    public boolean isIdentical(Host other) {
        // Checks only that every entry of other exists here; extra entries on this host do not
        // make the result false.
        boolean result = true;

        if (!other.isOperatingSystem(this.operatingSystem) ||
                !other.isOSRelease(this.osRelease) ||
                !other.isArchitecture(this.architecture) ||
                !other.isPlatform(this.platform)) {
            result = false;
        }

        // Stops at the first realization that is missing here or whose installed flag differs.
        for (Enumeration r = other.getAllRealizations();
             r.hasMoreElements();
               ) {
            try {
                Realization real = (Realization) r.nextElement();
                if (hasExactRealization(real) != other.hasExactRealization(real)) {
                    result = false;
                    break;
                }
            } catch (UnknownRealizationException e) {
                result = false;
                break;
            }
        }

        for (Enumeration pkgs = other.getSoftwarePackages();
             pkgs.hasMoreElements();
               ) {
            if (!hasExactSoftwarePackage((SoftwarePackage) pkgs.nextElement())) {
                result = false;
                break;
            }
        }

        for (Enumeration pb = other.getAppliedPatches();
             pb.hasMoreElements();
               ) {
            if (!hasExactPatchID((PatchID) pb.nextElement())) {
                result = false;
                break;
            }
        }

        return (result);
    }
}
