/*
 * Describes a product version as a dotted version string plus a stage, a build number and an
 * edition. compareTo pads the shorter dotted string with ".0" parts and appends stage and build,
 * then compares the parts numerically from left to right; the edition is ignored. equals relies on
 * compareTo. toString builds a label from the edition, version, stage and build, followed by
 * BuildInfo.getBuildDate().
 */
package unlimited.util;

import java.io.Serializable;
import java.util.StringTokenizer;

public class Version implements Comparable, Serializable {

  private static final long   serialVersionUID       = 880856974685975573L;

  public static final int     EDITION_UNKNOWN = 0;
  public static final int     EDITION_EXPRESS = 1;
  public static final int     EDITION_FTP = 2;
  public static final int     EDITION_BANDWIDTH = 4;
  /**
   * Shares the value 4 with EDITION_BANDWIDTH, just as EDITION_ENTERPRISE_FTP shares 2 with
   * EDITION_FTP, so toString labels both editions of each pair the same way.
   */
  public static final int     EDITION_BANDWIDTH_CONNECTION = 4;
  public static final int     EDITION_ENTERPRISE_FTP = 2;
  public static final int     EDITION_ENTERPRISE = 3;
  
  public static final int     STAGE_ALPHA = 1;
  public static final int     BUILD_DEFAULT_EDITION = EDITION_ENTERPRISE;
  
  /**
   * These constants use the default stage 3 and build 1, so for example new Version("2.7.0")
   * compares equal to VERSION_2_7.
   */
  public static final Version VERSION_2_7 = new Version("2.7");
  public static final Version VERSION_2_8 = new Version("2.8");
  public static final Version VERSION_3_0 = new Version("3.0");
  public static final Version VERSION_3_1 = new Version("3.1");
  
  // Compared in order: version, stage, build
  private int                 stage = 3; 
  private int                 build = 1;
  private String              version = "";
  private int  

  edition = BUILD_DEFAULT_EDITION;

  public Version() {
  }

  public Version(String version) {
    this.version = version;
  }

  public Version(String version, int stage) {
    this(version);
    this.stage = stage;
  }
  
  public Version(String version, int stage, int build) {
    this(version, stage);
    this.build = build;
  }
  
  public Version(String version, int stage, int build, int edition) {
    this(version, stage);
    this.build = build;
    this.edition = edition;
  }
  
  public static Version current() {
    // Stage 3 with build 26, so toString gives "Enterprise v3.1 Build 26" followed by the build
    // date.
    return new Version("3.1", 3, 26, Version.BUILD_DEFAULT_EDITION);
  }

  public String getVersion() {
    return version;
  }

  public void setStage(int stage) {
    this.stage = stage;
  }
  
  public void setVersion(String version) {
    this.version = version;
  }

  public int getEdition() {
    return edition;
  }

  public void setBuild(int build) {
    this.build = build;
  }

  public int getBuild() {
    return build;
  }

  public void setEdition(int edition) {
    this.edition = edition;
  }

  public int getStage() {
    return stage;
  }

  public int compareTo(Object o) {

    Version other = (Version) o;
    String thisVersion = version.trim();
    String otherVersion = other.version.trim();
    StringTokenizer thisParts = new StringTokenizer(thisVersion, ".");
    StringTokenizer otherParts = new StringTokenizer(otherVersion, ".");
    int thisCount = 0, otherCount = 0;

    thisCount = thisParts.countTokens();
    otherCount = otherParts.countTokens();

    // Padding lines up the parts. For example, "3.1" against "3.0.5" becomes "3.1.0" against
    // "3.0.5".
    if (thisCount != otherCount) {
      if (thisCount > otherCount) {
        for (int i = 0; i < (thisCount - otherCount); i++) {
          otherVersion += ".0";
        }
      } else if (otherCount > thisCount) {
        for (int i = 0; i < (otherCount - thisCount); i++) {
          thisVersion += ".0";
        }
      }
    }

    // Continuing that example, with this at stage 3 build 26 and the other at stage 2 build 1:
    // "3.1.0.3.26" against "3.0.5.2.1", which returns 1 at the second part because 1 > 0.
    thisVersion = thisVersion + "." + stage + "." + build;
    otherVersion = otherVersion + "." + other.stage+ "." + other.build;

    if (!thisVersion.equalsIgnoreCase(otherVersion)) {

      thisParts = new StringTokenizer(thisVersion, ".");
      otherParts = new StringTokenizer(otherVersion, ".");

      while (thisParts.hasMoreTokens() && otherParts.hasMoreTokens()) {

        // Every part must be a plain integer, or Integer.parseInt throws NumberFormatException.
        // Parts such as "01" and "1" count as equal, so strings that differ can still compare as
        // 0.
        int thisPart = Integer.parseInt(thisParts.nextToken());
        int otherPart = Integer.parseInt(otherParts.nextToken());

        if (thisPart > otherPart) {
          return 1;
        } else if (thisPart < otherPart) {
          return -1;
        }
      }
    } else {
      return 0;
    }

    return 0;
  }

  public boolean equals(Object o) {
    // The argument is cast to Version, so any other type throws ClassCastException, and editions
    // are not compared.
    return compareTo(o) == 0;
  }

  public String toString() {
    
    String edString = "";

    // EDITION_UNKNOWN, or any value without a label, adds nothing, so the text starts with " v".
    if( getEdition() == EDITION_ENTERPRISE){
	  edString += "Enterprise";
    } else if (getEdition() == EDITION_BANDWIDTH_CONNECTION) {
  	  edString += "Enterprise (bandwidth per connection)";
    } else if (getEdition() == EDITION_ENTERPRISE_FTP) {
    	edString +="Enterprise (FTP Only)";
    } else if (getEdition() == EDITION_EXPRESS) {
	  edString += "Express";
	} 
	
	edString += " v" + version;
    
    // Stage 2 is labelled Beta, STAGE_ALPHA is labelled Alpha, and stage 4 adds a fixed label;
    // stage 3 adds none.
    if( getStage() == 2){
      edString += " Beta";
    } else if (getStage() == STAGE_ALPHA) {
      edString += " Alpha";
    } else if (getStage() == 4){
      edString += " FC Web (4.4.4 build 7)";
    } 

    // The build is shown unless the stage is 3 and the build is 1 or lower, for example "Express
    // v2.8" for a default build.
    if((getStage() == 3 && getBuild() > 1) || getStage() != 3){
      edString += " Build " + getBuild();
    }
    return edString + " (" + BuildInfo.getBuildDate() + ")";
  }

}
