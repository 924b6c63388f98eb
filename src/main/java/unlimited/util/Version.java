package unlimited.util;

import java.io.Serializable;
import java.util.StringTokenizer;

public class Version implements Comparable, Serializable {

  private static final long   serialVersionUID       = 880856974685975573L;

  public static final int     EDITION_UNKNOWN = 0;
  public static final int     EDITION_EXPRESS = 1;
  public static final int     EDITION_FTP = 2;
  public static final int     EDITION_BANDWIDTH = 4;
  public static final int     EDITION_BANDWIDTH_CONNECTION = 4;
  public static final int     EDITION_ENTERPRISE_FTP = 2;
  public static final int     EDITION_ENTERPRISE = 3;
  
  public static final int     STAGE_ALPHA = 1;
  public static final int     BUILD_DEFAULT_EDITION = EDITION_ENTERPRISE;
  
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

    Version v = (Version) o;
    String v1 = version.trim();
    String v2 = v.version.trim();
    StringTokenizer s1 = new StringTokenizer(v1, ".");
    StringTokenizer s2 = new StringTokenizer(v2, ".");
    int min = 0, max = 0;

    min = s1.countTokens();
    max = s2.countTokens();

    if (min != max) {
      if (min > max) {
        for (int i = 0; i < (min - max); i++) {
          v2 += ".0";
        }
      } else if (max > min) {
        for (int i = 0; i < (max - min); i++) {
          v1 += ".0";
        }
      }
    }

    v1 = v1 + "." + stage + "." + build;
    v2 = v2 + "." + v.stage+ "." + v.build;

    if (!v1.equalsIgnoreCase(v2)) {

      s1 = new StringTokenizer(v1, ".");
      s2 = new StringTokenizer(v2, ".");

      while (s1.hasMoreTokens() && s2.hasMoreTokens()) {

        int tmp1 = Integer.parseInt(s1.nextToken());
        int tmp2 = Integer.parseInt(s2.nextToken());

        if (tmp1 > tmp2) {
          return 1;
        } else if (tmp1 < tmp2) {
          return -1;
        }
      }
    } else {
      return 0;
    }

    return 0;
  }

  public boolean equals(Object o) {
    return compareTo(o) == 0;
  }

  public String toString() {
    
    String edString = "";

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
    
    if( getStage() == 2){
      edString += " Beta";
    } else if (getStage() == STAGE_ALPHA) {
      edString += " Alpha";
    } else if (getStage() == 4){
      edString += " FC Web (4.4.4 build 7)";
    } 

    if((getStage() == 3 && getBuild() > 1) || getStage() != 3){
      edString += " Build " + getBuild();
    }
    return edString + " (" + BuildInfo.getBuildDate() + ")";
  }

}
