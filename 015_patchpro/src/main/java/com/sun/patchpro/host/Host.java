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
import com.sun.patchpro.util.NoResultException;
import com.sun.patchpro.util.Version;
import com.sun.patchpro.util.XMLFormatUtilities;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

public class Host implements RestrictedHost, ReadOnlyHost {

    static final long serialVersionUID = 7266014287079093105L;

    private String hostType;
	private String hostName;
	private String hostAddress;
	private String operatingSystem;
	private String platform;
	private String architecture;
	private String osRelease;
	private String memorySizeString = "0";
	private int memorySize = 0;
	private Version bootFirmware = null;
	private SimpleDatabase associateDatabase;
	private SimpleDatabase realizationsDatabase;
	private SimpleDatabase softwareDatabase;
	private SimpleDatabase patchIDDatabase;
	private SimpleDatabase hardwareDatabase;
	private Vector driverDatabase;
	private boolean isAssociate = false;
	private transient PatchProLog log;
	private int totalAssociates = 0;
	private SessionData sessionData;
	private Host primaryHost = null;


    /**
	 * Default Host constructor.
	 */
	public Host() {

		// Initialize all databases.
		hostType = hostAddress = hostName = platform = operatingSystem = osRelease = null;
		initRealizations();
		initSoftwarePackages();
		initPatches();
		initDrivers();
		initHardwareComponents();
		initAssociates();

		// Get operating system information.
		hostType = operatingSystem = getOSName();

		// Get network information.
		try {
			// The address is filled with the local host name, not its IP, and stays null if the
			// lookup fails.
			hostAddress = InetAddress.getLocalHost().getHostName();
		}
		catch ( UnknownHostException e ) {
			hostAddress = null;
		}


		// log is set only after the init methods, so failures logged by those methods through log
		// would throw NullPointerException. Those methods print to the console instead.
		log = PatchProLog.getInstance();
		sessionData = new SessionData(this);

	}

	/**
	 * Host constructor for general cases.
	 *
	 * @param		String		The operating system of this host.
	 * @param		String		The OS release of this host.
	 * @param		String		The platform of this host.
	 * @param		Enumeration		An enumeration of the realizations present on the host.
	 * @param		Enumeration		An enumeration of the software packages installed.
	 * @param		Enumeration		An enumeration of the patches present on the host.
	 */
	public Host(String operatingSystem, String osRelease, String platform, Enumeration realizations, Enumeration softwarePackages, Enumeration patches) {
		// The default constructor probes the local machine first, and the given values then
		// override the OS fields.
		this();
		this.platform = platform;
		this.operatingSystem = operatingSystem;
		this.osRelease = osRelease;
		if (realizations != null) addRealizations(realizations);
		if (softwarePackages != null) addSoftwarePackages(softwarePackages);
		if (patches != null) addPatches(patches);
	}

	/**
	 * The most specific Host constructor.
	 *
	 * @param		String		The operating system of this host.
	 * @param		String		The OS release of this host.
	 * @param		String		The hardware platform.
	 * @param		String		The type of this host.
	 * @param		String		The host name.
	 * @param		String		The address of the host.
	 * @param		Enumeration		The enumeration of realizations installed on the host.
	 * @param		Enumeration		The enumeration of software packages installed on the host.
	 * @param		Enumeration		The enumeration of patches installed on the host.
	 */
	public Host(String operatingSystem, String osRelease, String platform, String hostType, String hostName, String hostAddress,
					Enumeration realizations, Enumeration softwarePackages, Enumeration patches) {
		// The type, name and address passed in replace the locally detected values.
		this(operatingSystem, osRelease, platform, realizations, softwarePackages, patches);
		this.hostType = hostType;
		this.hostName = hostName;
		this.hostAddress = hostAddress;
	}

   /*
	Administrative methods.
  */
	/**
	 * Marks this host as an associate of another host.
	 */
	public void markAsAssociate(boolean a) {
		isAssociate = a;
		// Only marking a host as an associate creates its session properties; unmarking leaves
		// them in place.
		if (isAssociate) {
			getSessionData().createProperties();
		}
	}

	/**
	 * Returns true if this host is an associate.
	 */
	public boolean isAssociate() {
		return(isAssociate);
	}

   /*
	*
	* Nullary arguments.
	*
   */

	/**
	 * Gets the type of this host.
	 */
	public String getType() {
		return(hostType);
	}
	/**
	 * True if this host is of the specified type.
	 */
	public boolean isType(String t) {
		// Throws NullPointerException when hostType or t is null. The isXxx methods below with
		// null checks treat two nulls as equal.
		boolean x;
		x = false;
		if ( hostType.compareTo(t) == 0 ) x = true;
		return(x);
	}
	/**
	 * Sets the type of this host.
	 */
	public void setType(String t) {
		hostType = t;
	}

	/**
	 * Gets the normalized OS name for the build environment.
	 */
	public static String getOSName () {
		String normal;
		normal = System.getProperty("os.name");
		if ( normal.compareTo("Solaris") == 0 ) normal = "SunOS";
		return(normal);
	}

	/**
	 * Gets the normalized OS architecture for the build environment.
	 */
	public static String getOSArchitectureName() {
		String normal;
		normal = System.getProperty("os.arch");
		if ( normal.compareTo("x86") == 0 ) normal = "i386";
		return(normal);
	}

	/**
	 * Gets the name of this host.
	 */
	public String getName() {
		return(hostName);
	}
	/**
	 * True if this host has the specified name.
	 */
	public boolean isName(String n) {
		boolean x;
		x = false;
		// Throws NullPointerException when hostName or n is null. isHostName does the same check
		// with null handling.
		if ( hostName.compareTo(n) == 0 ) {
			x = true;
		}
		return(x);
	}
	/**
	 * Sets the name of this host.
	 */
	public void setName(String n) {
		hostName = n;
	}

	/**
	 * Gets the address of this host.
	 */
	public String getAddress() {
		return(hostAddress);
	}
	/**
	 * True if this host has the specified address.
	 */
	public boolean isAddress(String a) {
		boolean x;
		x = false;
		// Throws NullPointerException when hostAddress or a is null.
		if ( hostAddress.compareTo(a) == 0 ) {
			x = true;
		}
		return(x);
	}
	/**
	 * Sets the address of this host.
	 */
	public void setAddress(String a) {
		hostAddress = a;
	}

	/**
	 * Gets the operating system of this host.
	 */
	public String getOperatingSystem() {
		return(operatingSystem);
	}
	/**
	 * True if this host has the specified operating system.
	 */
	public boolean isOperatingSystem(String n) {
		boolean x;
		x = false;
	if (operatingSystem == null) {
	    if (n == null) {
		x = true;
	    } else {
		x = false;
	    }
	} else {
	  if ( operatingSystem.compareTo(n) == 0 ) {
		x = true;
	  }
	}
		return(x);
	}
	/**
	 * Sets the operating system of this host.
	 */
	public void setOperatingSystem(String n) {
		operatingSystem = n;
	}


	/**
	 * Gets the OS Release of this host.
	 */
	public String getOSRelease() {
		return(osRelease);
	}
	/**
	 * True if this host has the specified OS release.
	 */
	public boolean isOSRelease(String n) {
		boolean x;
		x = false;
	if (osRelease == null) {
	    if (n == null) {
		x = true;
	    } else {
		x = false;
	    }
	} else {
  	    if ( osRelease.compareTo(n) == 0 ) {
		x = true;
	    }
	}	

		return(x);
	}
	/**
	 * Sets the OS release of this host.
	 */
	public void setOSRelease(String n) {
		osRelease = n;
	}


	/**
	 * Gets the platform of this host.
	 */
	public String getPlatform() {
		return(platform);
	}
	/**
	 * True if this host has the specified platform.
	 */
	public boolean isPlatform(String n) {
		boolean x;
		x = false;
	if (platform == null) {
	    if (n == null) {
		x = true;
	    } else {
		x = false;
	    }
	} else {
	  if ( platform.compareTo(n) == 0 ) {
		x = true;
	  }
	}
		return(x);
	}

	/**
	 * Gets the host name of this host.
	 */
	public String getHostName() {
		return(hostName);
	}
	/**
	 * True if this host has the specified hostName.
	 */
	public boolean isHostName(String n) {
		boolean x;
		x = false;
	if (hostName == null) {
	    if (n == null) {
		x = true;
	    } else {
		x = false;
	    }
	} else {
	    if ( hostName.compareTo(n) == 0 ) {
		x = true;
	    }
	}
		return(x);
	}
	/**
	 * Sets the name of this host.
	 */
	public void setHostName(String n) {
		hostName = n;
	}

	/**
	 * Sets the bootfirmware of this host.
	 */
	public void setBootFirmware(String bfstring) throws InvalidVersionException {
		bootFirmware = new Version(bfstring);
	}

	/**
	 * Sets the memsize of this host.
	 */
	public void setMemorySize(String ms) {
		// Throws NumberFormatException for non-numeric input. The string field is set before
		// parsing, so after a failure the two fields disagree.
		memorySizeString = new String(ms);
		memorySize = Integer.parseInt(ms);
	}

	/**
	 * Sets the platform.
	 */
	public void setPlatform(String n) {
		platform = n;
	}

   /*
	*
	* Null/boolean queries.
	*
    */
	/**
	 * Gets the architecture of this host.
	 */
	public String getArchitecture() {
		return(architecture);
	}
	/**
	 * True if this host has the specified architecture.
	 */
	public boolean isArchitecture(String n) {
		boolean x;
		x = false;
	if (architecture == null) {
	    if (n == null) {
		x = true;
	    } else {
		x = false;
	    }
	} else {
	  if ( architecture.compareTo(n) == 0 ) {
		x = true;
	  }
	}
		return(x);
	}
	/**
	 * Sets the architecture of this host.
	 */
	public void setArchitecture(String n) {
		architecture = n;
	}

	/**
	 * Gets the boot PROM firmware revision for this host.
	 */
	public Version getBootFirmware() {
		return(bootFirmware);
	}

	/**
	 * Gets the total memory of this host.
	 */
	public int getMemorySizeMegabytes() {
		return(memorySize);
	}

	/**
	 * Gets enumeration of all installed drivers.
	 * No initialization check nor coordinated access.
	 */
	public Enumeration getDrivers() {
		return(driverDatabase.elements());
	}

	/**
	 * Add an Enumeration of Drivers to the host.
	 */
	public void addDrivers(Enumeration list) {
		String driver;

		try {
			if ( list != null ) {
				while ( list.hasMoreElements() == true ) {
					driver = (String)list.nextElement();
					if ( driver != null ) {
						addDriver(driver);
					}
				}
			};
		}
		catch ( Exception e ) {
			log.println(this, 4, "Host.addDrivers(Enumeration list): " + e.getMessage());
		}

		return;
	}

	/*
	 * Add a driver to the host.
	 */
	synchronized public void addDriver(String driver) {
		// Uses equals on the Vector, so the same driver name is stored only once.
		if ( driverDatabase.contains(driver) == false )
			driverDatabase.addElement(driver);
	}


    public void initDrivers() {
		driverDatabase = new Vector();
	}

	/*
	 * Query presence of a driver.
	 */
	public boolean hasDriver(String driver) {

		return(driverDatabase.contains(driver));

	}


   /*
	*
	* Associate operations.
	*
    */
	/**
	 * True if this host has associates.
	 */
	public boolean hasAssociates() {
		boolean has;
		has = true;
		if ( getAssociateCount() == 0 ) {
			has = false;
		}
		return(has);
	}

	/**
	 * Gets the number of associates this host has.
	 */
	public int getAssociateCount() {
		return totalAssociates;
	}

	/**
	 * Gets an Enumeration of the associates of this host.
	 */
	public Enumeration getAssociates() {
		return(associateDatabase.elements());
	}

	/**
	 * Add an Enumeration of Hosts to be associates.
	 */
	public void addAssociates(Enumeration list) {
		Host host;

		try {
			if ( list != null ) {
				while ( list.hasMoreElements() == true ) {
					host = (Host)list.nextElement();
					if ( host != null ) {
						addAssociate(host);
					}
				}
			};
		}
		catch ( Exception e ) {
			log.println(this, 4, "Host.addAssociates(Enumeration list): " + e.getMessage());
		}

		return;
	}


	/**
	 * Add a host to be an associate.
	 */
	synchronized public void addAssociate(Host host) throws IllegalAccessException {
		// Both the address and the type must be set, because they are database keys. A duplicate
		// address is ignored, but the host is still marked as an associate and totalAssociates is
		// not incremented.
		if (associateDatabase != null && host != null) {
			// Both database keys (address and type) are required;
			// the name is not used.
			if (host.getAddress() == null || host.getType() == null) {
				throw (new IllegalAccessException("Associate has a null key and may not be inserted."));
			}
			try {
				// The host is marked as an associate before insertion, so it stays marked even if
				// the add is rejected as a duplicate.
				host.markAsAssociate(true);
				associateDatabase.addObject(host);
				totalAssociates++;
			} catch (DuplicateEntryException e) {
				// it's okay if it's already there
			}
		}
	}

	/**
	 * Initializes the associates database.
	 */
	public void initAssociates() {
		// The address is the unique key. The type allows duplicates, so several associates can
		// share one type.
		String keys[] = { "getAddress()", "getType()" };
		try {

			associateDatabase = new MemoryAdapter( Class.forName("com.sun.patchpro.host.Host"),
											keys);
			associateDatabase.allowDuplicates("getType()", true);

		}

		catch ( Exception e ) {
			e.printStackTrace();
			System.out.println("Couldn't create associates database.");
		}
		return;
	}

	/**
	 * Returns true if an associate with the given address exists.
	 */
	public boolean hasAssociateByAddress(String address) {
		if (associateDatabase != null && address != null) {
			try {
				associateDatabase.findObject("getAddress()", address);
			} catch (NoSuchObjectException e1) {
				return false;
			} catch (NoSuchFieldException e2) {
				return false;
			}
			// ...in which case we found one.
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns true of at least one associate of the selected type exists.
	 */
	public boolean hasAssociateByType(String type) {
   		boolean has;
		has = false;
		// This host counts as having the type itself. hostType must be non-null here, or isType
		// throws NullPointerException.
		if ( isType(type) ) {
			has = true;
		} else {
			// Otherwise, it's off to the database to find it.
			if (associateDatabase != null && type != null) {
				try {
					associateDatabase.findObject("getType()", type);
					has = true;
				} catch (NoSuchObjectException e1) {
					has = false;
				} catch (NoSuchFieldException e2) {
					has = false;
				}
			}
		}
		return(has);
    }

	public Host getAssociateByAddress(String address) throws NoSuchFieldException, NoSuchObjectException {
	  Host associate;
	  // This host matches its own address. hostAddress is null when the local lookup failed, and
	  // isAddress then throws NullPointerException.
	  if ( isAddress(address) ) {
		associate = this;
	  }
	  else {
		if (associateDatabase != null && address != null) {
			associate = (Host)associateDatabase.findObject("getAddress()", address.toString());
		} else {
			throw (new NoSuchObjectException("getAssociate: bad arguments."));
		}
      }
	  return(associate);
    }

	/*
	 * @param type	the type of associate desired
	 * @return		an enumeration of this host, if it has the given type,
				and of all of the associates of this host with the given type
	 */
	public Enumeration getAssociatesByType(String type) throws NoSuchObjectException, NoSuchFieldException {
		Vector m = new Vector();
		Enumeration matches = associateDatabase.findList("getType()", type);
		if (isType(type)) {
			m.add(this);
		}
		while (matches.hasMoreElements()) {
			m.add(associateDatabase.getObject(((Integer) matches.nextElement()).intValue()));
		}
		return(m.elements());
	}

    public Enumeration getHardwareComponents() {
		return(hardwareDatabase.elements());
    }

	public void addHardwareComponents(Enumeration list) {
		HardwareComponent component;

		try {
			if ( list != null ) {
				while ( list.hasMoreElements() == true ) {
					component = (HardwareComponent)list.nextElement();
					if ( component != null ) {
						addHardwareComponent(component);
					}
				}
			};
		}
		catch ( Exception e ) {
			log.println(this, 4, "Host.addHardwareComponents(Enumeration list): " + e.getMessage());
		}

		return;
	}

    synchronized public void addHardwareComponent(HardwareComponent component) {
		try {
			hardwareDatabase.addObject(component);
		}
		catch ( DuplicateEntryException e ) {}
		catch (IllegalAccessException e) {
			// nothing happens
		}
		return;
	}

	public void initHardwareComponents() {
		// Duplicates are allowed on both keys, so no hardware entry is ever rejected as a
		// duplicate.
		String keys[] = { "getProduct()", "getFullName()" };
		try {
			hardwareDatabase = new MemoryAdapter( Class.forName("com.sun.patchpro.host." +
												"HardwareComponent"), keys);
			hardwareDatabase.allowDuplicates("getProduct()", true);
			hardwareDatabase.allowDuplicates("getFullName()", true);

		}

		catch ( Exception e ) {
			e.printStackTrace();
			System.out.println("Couldn't create hardware component database.");
		}
		return;
	}

	public boolean hasExactHardwareComponent(String product, String version) {
		if ( (hardwareDatabase != null) && (product != null) && (version != null) ) {
		   	try {
			   	// Full names are looked up as product + "~" + version. For example, product "X"
			   	// with version "2" gives the key "X~2".
			   	hardwareDatabase.findObject("getFullName()", product + "~" + version);
			}
		   	catch (NoSuchObjectException e1) {
		   		return(false);
			}
		   	catch (NoSuchFieldException e2) {
				return(false);
			}
		}
		else {
			return(false);
		}
		return(true);
    }

	public String getHardwareComponentRev(String product) throws NoSuchObjectException, NoSuchFieldException {
	  if ( (hardwareDatabase != null) && (product != null) ) {
		// Duplicate products are allowed, so this returns the first match found by the database.
		HardwareComponent component = (HardwareComponent)hardwareDatabase.findObject("getProduct()", product);
		return( component.getRevision() );
	  }
	  else throw(new NoSuchObjectException("getHardwareComponent: bad argument"));
    }


	public boolean hasHardwareComponent(String product) {
		boolean found;
		found = true;
		try {
			hardwareDatabase.findObject("getProduct()", product);
		} catch (NoSuchObjectException e1) {
			found = false;
		} catch (Exception e2) {
			found = false;
		}
		return(found);
	}

	public Enumeration getAllRealizations() {
		return ( new RealizationEnumerator(realizationsDatabase.elements()));
	}

	/**
	 * Only installed entries are returned; getAllRealizations also includes the ones marked as not
	 * installed.
	 */
	public Enumeration getRealizations()	{
		Vector list = new Vector();
		RealizationStatus item;
		Enumeration e = realizationsDatabase.elements();
		while (e.hasMoreElements() == true) {
			item = (RealizationStatus)e.nextElement();
			if ( item.isInstalled ) list.addElement(item);
		}
		return ( new RealizationEnumerator(list.elements()));
	}

	public void addRealizations(Enumeration list) {
		Realization realization;

		try {
			if ( list != null ) {
				while ( list.hasMoreElements() == true ) {
					realization = (Realization)list.nextElement();
					if ( realization != null ) {
						addRealization(realization);
					}
				}
			};
		}
		catch ( Exception e ) {
			log.println(this, 4, "Host.addRealizations(Enumeration list): " + e.getMessage());
		}

		return;
	}

	public void addRealization(Realization realization) {
		addRealization(realization, true);
	}

    /**
     * Tries to update an existing entry first, and adds a new entry only when the realization
     * string is unknown. Adding the same realization again just overwrites its installed flag.
     */
    synchronized public void addRealization(Realization realization, boolean isInstalled) {
		RealizationStatus item;

		item = new RealizationStatus( realization, isInstalled );
		try {
			modifyRealization(realization, isInstalled);
		} catch (NoSuchRealizationException e1) {
			try {
				realizationsDatabase.addObject(item);
			} catch (DuplicateEntryException e2) {
				// do nothing
			} catch (IllegalAccessException e3) {
				// nothing happens
			} catch (Exception e) {
				log.println(this, 3, "Host.addRealization()" + "Unexpected Exception - " + e.getMessage() + ".");
			}
		}
		return;
	}

	public void verifyRealization(Realization realization) throws NoSuchRealizationException {
		modifyRealization(realization, true);
	}

	public void verifyRealization(Realization realization, boolean isInstalled) throws NoSuchRealizationException {
		modifyRealization(realization, isInstalled);
	}

	public void initRealizations() {
		// Keys are resolved through the nested realization field. The realization string is
		// unique, and the basename may repeat.
		String keys[] = { "realization.getBasename()", "realization.getRealizationString()" };
		try {
			realizationsDatabase = new MemoryAdapter( Class.forName("com.sun.patchpro.host." +
												"RealizationStatus"), keys);
			realizationsDatabase.allowDuplicates("realization.getBasename()", true);
		}
		catch ( Exception e ) {
			System.out.println("Couldn't create Realization database.");
		}
		return;
	}


	public boolean hasExactRealization(Realization nugget) throws UnknownRealizationException {
		RealizationStatus item;
		String key;
		boolean val;
		val = false;
		if ( nugget == null ) throw(new UnknownRealizationException("Host.hasExactRealization(): The null realization is meaningless."));
		if ( realizationsDatabase == null ) throw(new UnknownRealizationException("Host.hasExactRealization(): No realizations are present."));

		key = nugget.getRealizationString();
		try {
			item = (RealizationStatus)realizationsDatabase.findObject("realization.getRealizationString()", key);
			val = item.isInstalled;
		}
		catch ( Exception e ) {
			throw(new UnknownRealizationException("Host.hasExactRealization(): The realization provided has" +
		"not been tested."));
		}

		return(val);
	}

	/**
	 * Returns true if the exact realization is installed, or if some installed realization with
	 * the same basename has a version at least as new. Throws UnknownRealizationException when
	 * nothing with that basename is known.
	 */
	public boolean hasRealization(Realization nugget) throws UnknownRealizationException {
		Enumeration realizationEnum;
		RealizationStatus current, next;
		RealizationStatus highest = null;
		boolean y;
		boolean newest = false;
		y = false;

		// Sanity checking.
		if ( nugget == null ) throw(new UnknownRealizationException("Host.hasExactRealization(): The null realization is meaningless."));
		if ( realizationsDatabase == null ) throw(new UnknownRealizationException("Host.hasExactRealization(): No realizations are present."));

		// Check for exact realizations.
		try {
			// hasExactRealization throws when the exact realization string is not in the database.
			// That case goes to the catch block below, while a known but uninstalled entry stays
			// on the path below.
			y = hasExactRealization(nugget);

			// Not installed at this exact version; look for an installed one at least as new.
			if ( !y ) {
				try {
					// getRealizationStatusByName returns only installed entries, so the
					// isInstalled test in the loop always holds here.
					realizationEnum = getRealizationStatusByName(nugget.getBasename());
					newest = false;
					while ( realizationEnum.hasMoreElements() && (newest == false) ) {
						current = (RealizationStatus)realizationEnum.nextElement();
						if(current.isInstalled && (current.realization.getVersion().compareTo(nugget.getVersion()) >= 0) )
						newest = true;
					}
					y = newest;
				}
				catch ( NoSuchObjectException e2 ) {
					throw(new UnknownRealizationException("Host.hasExactRealization(): No such Realization."));
				}
			}
		}

		// The exact realization is unknown; compare against the newest
		// installed realization with the same basename.
		catch ( UnknownRealizationException e1 ){

			// Only installed entries come back, so an empty enumeration means none with this
			// basename is installed, even when uninstalled ones exist.
			try {
				realizationEnum = getRealizationStatusByName(nugget.getBasename());
			}
			catch ( NoSuchObjectException e2 ) {
				throw(new UnknownRealizationException("Host.hasExactRealization(): No such Realization."));
			}


			// If there are no realizations with this basename...
			if ( realizationEnum.hasMoreElements() == false ) {

				throw(new UnknownRealizationException("Host.hasRealization(): Realization " +
													nugget.getBasename() + " is not present."));
			}

			// If there are some of that realization.
			else {

				// Initialize 'highest' to the first.
				if ( realizationEnum.hasMoreElements() ) {
					highest = (RealizationStatus)realizationEnum.nextElement();
				}

				// Compare the first with the rest.
				while ( realizationEnum.hasMoreElements() ) {
					next = (RealizationStatus)realizationEnum.nextElement();
					if ((highest.realization.getVersion().compareTo(next.realization.getVersion()) < 0 ) && (next.isInstalled)) {
						highest = next;
					}
				}

				// Is it newer or the same?
				if ( (highest.realization.getVersion().compareTo(nugget.getVersion()) >= 0) ) {
					y = highest.isInstalled;
				}

			}
		}
		return(y);
	}

	/**
	 * Returns the installed realization with the highest version for this basename, or null when
	 * none is installed or the name or database is null. Any other failure becomes an Error.
	 */
	public Realization getRealizationByName(String name) {
		RealizationStatus newest, next;
		Enumeration realizationEnum;
		Realization realization;
		newest = null;
		realization = null;

		if ( realizationsDatabase == null ) return(realization);
		if ( name == null ) return(realization);
		try {
			realizationEnum = getRealizationStatusByName(name);

			// If there are no realizations with this basename...
			if ( realizationEnum.hasMoreElements() == false ) {
				return(null);
			}

			// If there are some of that realization.
			else {

				// Initialize 'newest' to the first.
				if ( realizationEnum.hasMoreElements() ) {
					newest = (RealizationStatus) realizationEnum.nextElement();
				}

				// Compare the first with the rest.
				while ( realizationEnum.hasMoreElements() ) {
					next = (RealizationStatus)realizationEnum.nextElement();
					if ((newest.realization.getVersion().compareTo(next.realization.getVersion()) < 0) && (next.isInstalled)) {
						newest = next;
					}
				}

				// Only an installed realization is returned.
				if ( newest.isInstalled == true ) return(newest.realization);
				else return(null);
			}
		}
		catch ( NoSuchObjectException e3 ) {
			return(null);
		}
		catch ( Exception e4 ) {
			throw(new Error("Critical internal error in Host:\n " + e4.getMessage()));
		}
	}

	/**
	 * Returns all of the software packages this host has.
	 */
    public Enumeration getSoftwarePackages() {
		return(softwareDatabase.elements());
    }

	public void addSoftwarePackages(Enumeration list) {
		SoftwarePackage sp;

		try {
			if ( list != null ) {
				while ( list.hasMoreElements() == true ) {
					sp = (SoftwarePackage)list.nextElement();
					if ( sp != null ) {
						addSoftwarePackage(sp);
					}
				}
			};
		}
		catch ( Exception e ) {
			log.println(this, 4, "Host.addSoftwarePackages(Enumeration list): " + e.getMessage());
		}

		return;
	}

	public void addSoftwarePackage(SoftwarePackage sp) {
	  try {
	   	softwareDatabase.addObject(sp);
	  } catch (DuplicateEntryException e1) {
		// Do nothing.
	  } catch (IllegalAccessException e2) {
		// Do nothing.
	  }
	}

   public void initSoftwarePackages() {
		// Duplicates are allowed on both keys, so identical packages can be stored more than once.
		String keys[] = { "getName()", "getFullName()" };
		try {
			softwareDatabase = new MemoryAdapter( Class.forName( "com.sun.patchpro.host." +
												 "SoftwarePackage" ), keys);
			softwareDatabase.allowDuplicates("getName()", true);
			softwareDatabase.allowDuplicates("getFullName()", true);
		}

		catch ( Exception e ) {
			System.out.println("Couldn't create software database.");
		}
		return;
	}

	public boolean hasExactSoftwarePackage(SoftwarePackage sp) {
		boolean x;
		x = false;

		if ( (softwareDatabase != null) && (sp != null) ) {
			try {
			  softwareDatabase.findObject("getFullName()", sp.getFullName());
			  x = true;
			} catch (NoSuchObjectException e1) {
				// do not change x
			} catch (NoSuchFieldException e2) {
				// do not change x
			}
		}
		return(x);
	}

	public String getSoftwarePackageRev(String key) {
		SoftwarePackage sp;
		sp = null;
		if ( (softwareDatabase != null) && ( key != null ) ) {
			try {
				// Names may repeat, so this returns the version of the first matching package
				// only.
				sp = (SoftwarePackage)softwareDatabase.findObject("getName()", key);
				return( sp.getVersion() );
			} catch (NoSuchObjectException e1) {
				return( null );
			} catch (Exception e2) {
				log.println(this, 4, "Host.getSoftwarePackageRev(String name): " + e2.getMessage());
				return(null);
			}
		}
		else {
			return(null);
		}
	}

	public boolean hasSoftwarePackage(String key) {
		boolean x;
		x = true;
		try {
			softwareDatabase.findObject("getName()", key);
		} catch (NoSuchObjectException e1) {
			x = false;
		} catch (Exception e2) {
			x = false;
		}
		return(x);
	}

	public SoftwarePackage getSoftwarePackage(String key) {

		SoftwarePackage sp;
		sp = null;
		try {
			sp = (SoftwarePackage)(softwareDatabase.findObject("getName()", key));
		} catch (NoSuchObjectException e1) {
			// do not change sp
		} catch (Exception e2) {
			// do not change sp
		}
		return(sp);
	}

	public PatchListImpl getPatchesDtl() {
		PatchID obj;
		PatchImpl pImpl;
		PatchListImpl patchList;
		Enumeration patchesList;

	    patchList = new PatchListImpl();
	    patchesList = patchIDDatabase.elements();
	    while (patchesList.hasMoreElements() == true) {
		obj = (PatchID)patchesList.nextElement();
		pImpl = new PatchImpl(obj);
		patchList.addIPatch(new IPatch(pImpl));
	    }
		return(patchList);
	}


	/*
	 * @return An Enumeration of the patches on the host.
	 */
	public Enumeration getAppliedPatches() {
		return(patchIDDatabase.elements());
	}

	public PatchList getPatches() {
		return (getPatchesDtl());
	}

   /**
	* Add an Enumeration of Patch Ids.
	* @param		Enumeration		Enumeration of patch ids. Can be null.
	*/
	public void addPatches(Enumeration list) {
		PatchID patch;

		try {
			if ( list != null ) {
				while ( list.hasMoreElements() == true ) {
					patch = (PatchID)list.nextElement();
					if ( patch != null ) {
						addPatchID(patch);
					}
				}
			};
		}
		catch ( Exception e ) {
			log.println(this, 4, "Host.addPatches(String name): " + e.getMessage());
		}

		return;
	}

	/**
	 * Adds the patch only if no patch with the same full ID is already stored. A bad field name
	 * skips the add without any notice.
	 */
	public void addPatchID(PatchID nugget) {
		try {
			patchIDDatabase.findObject("getPatchID()", nugget.getPatchID());
		} catch (NoSuchFieldException e2) {
			// nothing happens
		} catch (NoSuchObjectException e1) {
			// add it
			try {
				patchIDDatabase.addObject(nugget);
			} catch (DuplicateEntryException e3) {
				// nothing happens
			} catch (IllegalAccessException e4) {
				// nothing happens
			}
		}
	}

	public void initPatches() {
		// The full patch ID is a unique key. Basecodes may repeat, so one basecode can have
		// several revisions.
		String keys[] = { "getBasecode()", "getPatchID()" };
		try {
	   		patchIDDatabase = new MemoryAdapter( Class.forName("com.sun.patchpro.patch.PatchID"), keys);
			patchIDDatabase.allowDuplicates("getBasecode()", true);
		}

		catch ( Exception e ) {
			e.printStackTrace();
			System.out.println("Couldn't create patch ID database.");
		}
		return;
	}

	public boolean hasExactPatchID(PatchID nugget) {
		boolean x;
		x = false;
		String key;
		if ( (patchIDDatabase != null) && (nugget != null) ) {
			key = nugget.getPatchID();
			try {
				patchIDDatabase.findObject("getPatchID()", nugget.getPatchID());
				x = true;
			} catch (NoSuchObjectException e1) {
				// do NOT change x
			} catch (Exception e2) {
				// do NOT change x
			}
		}
		return(x);
	}

	public String getPatchRev(String key) {
		PatchID patch;
		patch = null;
		if ( (patchIDDatabase != null) && ( key != null ) ) {
			try {
				// Returns the revision of the first patch found for the basecode, which is not
				// necessarily the latest one; see getLatestPatchRev.
				patch = (PatchID)patchIDDatabase.findObject("getBasecode()", key);
				return( patch.getRevision() );
			} catch (NoSuchObjectException e1) {
				return( null );
			} catch (Exception e2) {
				log.println(this, 4, "Host.getPatchRev(String name): " + e2.getMessage());
				return(null);
			}
		}
		else {
			return(null);
		}
	}

	/**
	 * Returns the highest revision among all patches with this basecode, compared by length and
	 * then as strings, or
	 * null when there are none or the database or key is null.
	 */
	public String getLatestPatchRev(String key) {
		PatchID patch;
		Object obj;
		patch = null;
		String newestVersion;
		if ( (patchIDDatabase != null) && ( key != null ) ) {
			try {
				obj = null;
				Enumeration matches = patchIDDatabase.findList("getBasecode()", key);
				int temp;
				newestVersion = null;
				while ( matches.hasMoreElements() == true ) {
					temp = ((Integer)matches.nextElement()).intValue();
					patch = (PatchID)patchIDDatabase.getObject(temp);
					if ( (newestVersion == null) || (newestVersion.length() < patch.getRevision().length()) ||
							((newestVersion.length() == patch.getRevision().length()) && (newestVersion.compareTo(patch.getRevision()) < 0)) ) {
						newestVersion = patch.getRevision();
					}
				}
				return( newestVersion );
			} catch (NoSuchObjectException e1) {
				return( null );
			} catch (Exception e2) {
				log.println(this, 4, "Host.getPatchLatestRev(String name): " + e2.getMessage());
				return(null);
			}
		}
		else {
			return(null);
		}
	}

	public boolean hasPatchID(String key) {
		boolean x;
		x = true;
		try {
			patchIDDatabase.findObject("getBasecode()", key);
		} catch (NoSuchObjectException e1) {
			x = false;
		} catch (Exception e2) {
			x = false;
		}
		return(x);
	}

	/**
	 * Compares revisions as integers. Installed 10 satisfies required 9, which a string compare
	 * would rank the other way. Throws NoSuchPatchException if either revision is not numeric.
	 */
	public boolean hasPatch(PatchID patch) throws NoSuchPatchException {
		String installedRevisionString;
		String providedRevisionString;
	  	String basecode;
	  	boolean x;
	  	int installedRevisionNumber;
	  	int providedRevisionNumber;

	  	x = false;

	  	basecode = patch.getBasecode();
	  	providedRevisionString = patch.getRevision();
	  	try {
		   	providedRevisionNumber = (new Integer(providedRevisionString)).intValue();
		}
	  	catch ( NumberFormatException e1 ) {
			log.println(this, 4, "Host.hasPatch(" + basecode + "-" +providedRevisionString +
		   ")" + ": could not convert the provided patch " + "version to an int.");
			throw(new NoSuchPatchException("Host.hasPatch(" + basecode + "-" + providedRevisionString +
					  "): could not convert " + "the provided patch version to an int."));
		}

	  	// Takes the revision from getLatestPatchRev, which ranks a longer revision above a shorter
	  	// one. With revisions "9" and "10" stored, it returns "10", and that value is what gets
	  	// converted here.
	  	if ( (installedRevisionString = getLatestPatchRev(basecode)) != null ) {
			try {
		  		installedRevisionNumber = (new Integer(installedRevisionString)).intValue();
			}

			catch ( NumberFormatException ex ) {
		  		log.println(this, 4, "Host.hasPatch(" + basecode + "-" + providedRevisionString +
							   ")" + ": could not convert the installed patch version, " + installedRevisionString +
			 		", to an int.");
		  		throw(new NoSuchPatchException("Host.hasPatch(" + basecode + "-" + providedRevisionString + "): could not convert " +
						"the installed patch version, " + installedRevisionString + ", to an int."));
			}

			 if ( installedRevisionNumber >= providedRevisionNumber ) {
		  		x = true;
			}
	 	}
	  	return(x);


   }


	/**
	 * Gets an enumeration of the installed realization statuses with the given basename.
	 */
	private Enumeration getRealizationStatusByName(String name) throws NoSuchObjectException {
		Enumeration idList;
		Vector matchList;
		RealizationStatus status;

		if ( name == null ) throw(new NoSuchObjectException("Host.hasExactRealization(): The null realization is meaningless."));

		try {
			idList = realizationsDatabase.findList("realization.getBasename()", name );
		}
		catch ( NoSuchFieldException e1 ) {
		 	log.println(this, 3, "Host.getRealizationStatusByName(" + name + "): Nonexistent database field.");
		 	throw(new NoSuchObjectException("Host.hasExactRealization(): The null realization is meaningless."));
		}
		matchList = new Vector();
		while ( idList.hasMoreElements() ) {
			try {
				status = (RealizationStatus)realizationsDatabase.getObject((Integer)idList.nextElement());
				if ( status.isInstalled == true ) matchList.addElement(status);
			}
			catch ( NoSuchObjectException e ) {
				throw(new NoSuchObjectException(e.getMessage()));
			}
		}
		return( matchList.elements() );
	}



	/**
	 * Changes the stored entry in place, so the change is seen by every enumeration that shares
	 * that RealizationStatus. Throws NoSuchRealizationException only when the realization string
	 * is unknown; a bad field name is logged and ignored.
	 */
	private void modifyRealization(Realization nugget, boolean isInstalled) throws NoSuchRealizationException {
		try {
			String key = nugget.getRealizationString();
			RealizationStatus status = (RealizationStatus)realizationsDatabase.findObject("realization.getRealizationString()", key );
			status.isInstalled = isInstalled;
		}

		catch ( NoSuchObjectException e1 ) {
			String exceptionNewString = new String("The realization ");
			exceptionNewString = exceptionNewString.concat(nugget.getRealizationString());
			exceptionNewString = exceptionNewString.concat(" is not known to this host.");
		 	throw(new NoSuchRealizationException(exceptionNewString));
		}

		catch ( NoSuchFieldException e2 ) {
			String exceptionNewString = new String("Host.modifyRealization(");
			exceptionNewString = exceptionNewString.concat(nugget.getRealizationString());
			exceptionNewString = exceptionNewString.concat("): could not modify database.");
		 	log.println(this, 3, exceptionNewString);
		}

	}

	/**
	 * True if the host provided is an exact duplicate of this one.
	 */
	public boolean isIdentical(Host candidate) {
		// Comparison is one-way: every realization, package and patch of the candidate must exist
		// exactly on this host, but extras on this host are not checked. Associates are compared
		// only by type, as a multiset.
		boolean still;
		int i, j;
		still = true;
		Realization nugget;
		SoftwarePackage sp;
		PatchID patch;
		Enumeration list;

		// Compare the common elements.
		if ( !( candidate.isOperatingSystem(operatingSystem) &&
			candidate.isOSRelease(osRelease) &&
			candidate.isArchitecture(architecture) &&
			candidate.isPlatform(platform)
		)) still = false;

		// Compare the realization lists.
		list = candidate.getAllRealizations();
		while ( list.hasMoreElements() ) {
			nugget = (Realization)list.nextElement();
			try {
				if ( hasExactRealization(nugget) != candidate.hasExactRealization(nugget) ) {
					still = false;
					break;
				}
			}
			catch ( UnknownRealizationException e ) {
				still = false;
				break;
			}
		}

		// Compare the software packages.
		list = candidate.getSoftwarePackages();
		while ( list.hasMoreElements() ) {
			sp = (SoftwarePackage)list.nextElement();
			if ( !hasExactSoftwarePackage(sp) ) {
				still = false;
				break;
			}
		}

		// Compare the appliedPatches.
		list = candidate.getAppliedPatches();
		while ( list.hasMoreElements() ) {
			patch = (PatchID)list.nextElement();
			if ( !hasExactPatchID(patch) ) {
				still = false;
				break;
			}
		}

		// Compare the {types of} associates.
		Enumeration candidateEnum;
		Enumeration myEnum;
		int k = 0;
		int l = 0;
		String tempString;
		Vector first = new Vector();
		Vector second = new Vector();
		candidateEnum = candidate.getAssociates();
		myEnum = getAssociates();

		// Right, first we build a list of all the types
		// we could find in both hosts (with repetition).
		while ( candidateEnum.hasMoreElements() ) {
			k++;
			tempString = ((Host)candidateEnum.nextElement()).getType();
			second.add(tempString);

		}

		while ( myEnum.hasMoreElements() ) {
			l++;
			tempString = ((Host)myEnum.nextElement()).getType();
			first.add(tempString);
		}

		// Now we compare the two to see they are,
		// say, the same.
		if ( k == l ) {

			// Okay, they're the same number.
			// Now we compare the contents, making sure
			// each element in the first can be matched
			// to an element in the second.
			for ( i = 0; i < k; i++ ) {
				tempString = (String)first.elementAt(i);
				// Matched entries are blanked so they are not matched twice.
				boolean fixer = false;
				for ( j = 0; j < l; j++ ) {
					if ( tempString.compareTo((String)second.elementAt(j)) == 0 ) {
						// Matched entries are set to the empty string so they cannot be matched
						// twice. A real associate type of "" would also be matched against these
						// blanks.
						first.setElementAt("", i);
						second.setElementAt("", j);
						fixer = true;
						break;
					}
				}
				// If we didn't find a match, give the boot.
				if ( fixer == false ) return(false);
			}
			// They are the same then.
			return(still);

		}
		else {
			still = false;
		}

		return(still);
	}


	/**
	 * Gets the session data for this host.
	 */
	public SessionData getSessionData() {
		return (sessionData);
	}



	private PatchList getAppropriatePatchList(ReadOnlyHost h, int n) throws NoResultException, IndexOutOfBoundsException {
		PatchList rawPatchList = h.getSessionData().getPatchList(n);
		return(rawPatchList);
	}


	/**
	 * Uses patch list 1 of each host's session data. An out-of-range index results in an empty
	 * string.
	 */
	public String getXMLPatchListSet(int indent) {
		String res = "";
		try {
			res = getXMLPatchListSet(1, indent);
		}
		catch ( IndexOutOfBoundsException e ) {}
		return(res);
	}

	public void printXMLPatchListSet(int indent) {
		printXMLPatchListSet(1, indent);
		return;
	}

	public void printXMLPatchListSet(int indent, PrintWriter pw) {
		printXMLPatchListSet(1, indent, pw);
		return;
	}

	/**
	 * Builds one document containing this host's summary followed by one summary per associate.
	 * Hosts with no result for list n are left out, and the tabs come before the XML declaration.
	 */
	public String getXMLPatchListSet(int n, int indent) {
		PatchList patchListSummary;
		Host host;
		String name;
		String address;
		String tabs = XMLFormatUtilities.indent(indent);
		String type;
		StringBuffer listString = new StringBuffer();
		Enumeration associates;

		type = getType();
		address = getAddress();


		listString.append(tabs + "<?xml version=\"1.0\"?>");
		listString.append(tabs + "<!DOCTYPE patchlistset SYSTEM " +
 							   "\"../lib/hostspatchlist.dtd\">\n");
		listString.append(tabs + "<patchlistset>\n" );

		try {
		patchListSummary = getAppropriatePatchList(this, n);
		if ( patchListSummary != null ) {
		   listString.append(patchListSummary.toSummaryXML(indent + 1 , type, address) );
		}
		}
		catch ( NoResultException e ) {}

		associates = getAssociates();
		while ( associates.hasMoreElements() ) {
		   patchListSummary = null;
		   host = (Host)associates.nextElement();
		   // The associate's type, not its name, is used as the summary label, which matches what
		   // is used for this host.
		   name = host.getType();
		   address = host.getAddress();
		   try {
		   patchListSummary = getAppropriatePatchList(host, n);
		   }
		   catch ( NoResultException e ) {}
		   if ( patchListSummary != null ) {
			  listString.append(patchListSummary.toSummaryXML(indent + 1, name, address));
		   }
		}

		listString.append(tabs + "</patchlistset>\n" );

		return(listString.toString());
	}

	public void printXMLPatchListSet(int n, int indent) {
		System.out.println(getXMLPatchListSet(n, indent));
		return;
	}

	public void printXMLPatchListSet(int n, int indent, PrintWriter pw) {
		pw.print(getXMLPatchListSet(n, indent));
		return;
	}

	/**
	 * Sets the primary host.
	 */	
	public void setPrimaryHost(Host primaryHost) {
	        this.primaryHost = primaryHost;
	}
	/**
	 * Gets the primary host.
	 */
	public Host getPrimaryHost () {
	        return(primaryHost);
	}
}
