/*
 * Holds a version name and a numeric level and answers feature questions by comparing a normalized
 * form of the name with fixed version strings. Every isV…OrLater check calls versionTag and
 * compares the result lexically. Most support checks also require a minimum level.
 */
package unlimited.ftp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a version name and level.
 */
public class Version {

  private String name = null;
  private int level = 1;

  public Version(String name, int level){
    this.name = name;
    this.level = level;
    
  }

  private String versionTag(){
    // Adds a "v" prefix so names with and without it compare alike, and writes each number as
    // one character counted from '0', so that a part such as 10 sorts after 2 (v3.10 after v3.2).
    Matcher number = Pattern.compile("\\d{1,4}").matcher(name.startsWith("v") ? name : "v"+name);
    StringBuffer tag = new StringBuffer();
    while (number.find()) {
      number.appendReplacement(tag, Matcher.quoteReplacement(String.valueOf((char) ('0' + Integer.parseInt(number.group())))));
    }
    // For single-digit parts each number maps back to the same digit, so "3.2" becomes "v3.2" and
    // equals the literal. "3.10" becomes "v3.:" because '0'+10 is ':', which sorts above '2'.
    return number.appendTail(tag).toString();
  }
  
  public boolean isV3_2OrLater() {
    // The comparison is per character, and a shorter prefix sorts first: "v3.0" is below "v3.0.1".
    return versionTag().compareTo("v3.2") >= 0;
  }

  public boolean isV2_7_7OrLater() {
    return versionTag().compareTo("v2.7.7") >= 0;
  }

  public boolean isV2_6_5OrLater() {
    return versionTag().compareTo("v2.6.5") >= 0;
  }

  public boolean isV2_7OrLater() {
    return versionTag().compareTo("v2.7") >= 0;
  }

  public boolean supportsLevel10() {
    return isV3_0_1OrLater() && level >= 10;
  }

  public boolean isV2_8OrLater() {
    return versionTag().compareTo("v2.8") >= 0;
  }

  public boolean isV2_9OrLater() {
    return versionTag().compareTo("v2.9") >= 0;
  }

  public boolean isV2_4_2OrLater() {
    return versionTag().compareTo("v2.4.2") >= 0;
  }

  public boolean isV2_7_3OrLater() {
    return versionTag().compareTo("v2.7.3") >= 0;
  }

  public boolean hasExtendedSupport(){
    // Version 3.2 or later qualifies at any level; 3.1 needs level 15 or more.
    return (isV3_1OrLater() && level >= 15) || (isV3_2OrLater());
  }


  public boolean isV2_4_3OrLater() {
    return versionTag().compareTo("v2.4.3") >= 0;
  }

  public boolean isV2_4OrLater() {
    return versionTag().compareTo("v2.4") >= 0;
  }

  public boolean isV3_0OrLater(){
    return versionTag().compareTo("v3.0") >= 0;
  }
  
  public boolean hasBasicSupport(){
    return isV2_7_7OrLater() && level >= 6;
  }

  public boolean isV2_8_1OrLater() {
    return versionTag().compareTo("v2.8.1") >= 0;
  }

  public int getLevel(){
    return level;
  }

  public boolean isV3_1OrLater(){
    return versionTag().compareTo("v3.1") >= 0;
  }

  public boolean isV2_7_6OrLater(){
    return versionTag().compareTo("v2.7.6") >= 0;
  }

  public String getName(){
    return name;
  }

  public boolean hasFullSupport(){
    // This is the highest level required here: 21, against 6, 10 and 15 in the other support
    // checks.
    return isV3_0_1OrLater() && level >= 21;
  }

  public boolean isV3_0_1OrLater() {
    return versionTag().compareTo("v3.0.1") >= 0;
  }

  
    
}
