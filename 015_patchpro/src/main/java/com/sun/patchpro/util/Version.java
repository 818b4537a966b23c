package com.sun.patchpro.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/** This class encapsulate a four level numeric versioning scheme.
 */

public class Version implements Serializable
{
  /** The significant versions encoded in the first four digits.
   */
  
  private int[] versions = new int[LEVELS];

  /** The number of significant versions.
   */
  
  private int numVersions;
  
  //--------------------------------------------------------------
  /** Version constructor with a version string.
   * 
   * This constructor parses a version string.
   * @param versionString A string that encodes the version.
   * @exception InvalidVersionException Thrown if the version string is 
   *     incorrect.
   */
  
  public Version(String versionString)
    throws InvalidVersionException
  {
    parseString(versionString);
  }

  //----------------------------------------------------------
  /** Compare with another version.
   * 
   * This compares with another version by stepping through 
   * the four significant digits one-by-one.  The version with
   * fewer significant digits is younger if all the common digits
   * are equal.  For example, 2.5.4 is younger than 2.5.4.1.
   * @param v Another version.
   * @return The result of the comparison (-1, 0, 1) corresponding to
   *    (younger, equal, older)
   */
  public int compareTo(Version v)
  {

    if (v == null)
      return(1);

    for (int i = 0; i < LEVELS; i++)
    {
      if (numVersions == i && v.numVersions > i)
        return -1;
      if (v.numVersions == i && numVersions > i)
        return 1;
      if (versions[i] > v.versions[i])
        return 1;
      if (versions[i] < v.versions[i])
        return -1;
    }
    return 0;
  }

  //----------------------------------------------------------
  /**
   * This takes the parsed versions and outputs the
   * full version string.
   *  @return Version string.
   */

  public String getVersion()
  {
      // Built from the parsed numbers, so "1.02" comes back as "1.2", and compareTo treats the two
      // as equal.
      StringBuffer s = new StringBuffer(Integer.toString(versions[0]));

      for (int i=1; i < numVersions; i++)
      {
          s.append("." + versions[i]);
      }

      return(s.toString());
  }

  //----------------------------------------------------------
  /**
   * This is equivalent to getVersion().
   *
   * @return   a String representing the value in standard
   *           human readable format: major.minor.micro.nano.
   */
  public String toString()
  {
      return(getVersion());
  }


  //----------------------------------------------------------
  /** Parse a string of the format: <br>
    x.y.z.w where x,y,z,w is the first through fourth significant version.
    @param versionString 
    @exception InvalidVersionException Thrown if the versionString is null
      or not of this format.
   */
  private void parseString(String versionString)
    throws InvalidVersionException
  {
    if (versionString == null)
      throw new InvalidVersionException("Null version string.");

    // At least one dot is required: "5" is rejected, while "5.0" is accepted.
    if (versionString.indexOf(".") == -1)
      throw new InvalidVersionException("Too few dots in version string: \"" +
                                        versionString + "\"");

    // StringTokenizer skips empty tokens, so "1..2" and "1.2." both parse as two levels.
    StringTokenizer st = new StringTokenizer (versionString, ".");

    // More than four tokens is rejected, so "1.2.3.4.5" fails. Four is LEVELS, the size of
    // versions.
    if (st.countTokens() > 4)
      throw new InvalidVersionException("Too many dots in version string: \"" +
                                        versionString + "\"");
    numVersions = st.countTokens();

    int i=0;
    while (st.hasMoreElements()) 
    {
      String number = st.nextToken();
      try
      {
        // parseInt accepts a leading sign, so "-1.0" parses. Digits beyond int range fail as a
        // parse error.
        versions[i] = Integer.parseInt(number);
        i++;
      }
      catch (NumberFormatException e) 
      {
        throw new InvalidVersionException("Parse error on version. " +
                                          "\"" + versionString + "\"" +
                                          " on substring \"" + 
                                          number + "\"");
      }
    }

    return;
  }

  /** Maximum number of version levels.
   */
  private static int LEVELS = 4;

  //--------------------------------------------------------------
  // Exceptions and Errors used with this class.
  //--------------------------------------------------------------
  private NumberOutOfRangeException lnkNumberOutOfRangeException;
  private InvalidVersionException lnkInvalidVersionException;
  private IncompatibleVersionException lnkIncompatibleVersionException;
}
