/*
 * Holds a dotted version split into major, minor, patch and beta numbers. fromVersionString splits
 * the text on dots, parses each segment and stores how many segments there were in len. A part
 * that fails to parse becomes 0. An "a" or "b" prefix on the fourth segment clears isOfficial.
 * toString always prints four parts.
 */
package com.selbezo.pesdk.util;

public class LauncherMcVersion {
	private Integer major = 0;
	private Integer minor = 0;
	private Integer patch = 0;
	private Integer beta = 0;
	private int len = 0;
	public boolean isOfficial = true;
	public LauncherMcVersion(){}
	
	public LauncherMcVersion(Integer major, Integer minor, Integer patch, Integer beta) {
	    this.major = major;
	    this.minor = minor;
	    this.patch = patch;
	    this.beta = beta;
	    this.isOfficial = true;
	}
	
	/**
	 * Strips only a "b" prefix and leaves isOfficial unchanged, so "b3" gives 3 and "x" gives 0.
	 */
	private Integer parseNumber(String s){
		try{
			if(s.startsWith("b"))
				s = s.substring(1);
			 return Integer.parseInt(s);
		}catch(Exception e){
			return 0;
		}
	}
	
	// a leading "a" or "b" marks a non-official build
	private Integer parseBeta(String s){
		try{
			if(s.startsWith("b") || s.startsWith("a")){
				s = s.substring(1);
				isOfficial = false;
			}
			// Trimming handles trailing spaces in the last segment, so "a2 " gives 2 and sets
			// isOfficial to false.
			return Integer.parseInt(s.trim());
		}catch(Exception e){
			return 0;
		}
	}
	
  public static LauncherMcVersion fromVersionString(String versionString ){
	  if(versionString == null || versionString.length() == 0){
		  return new LauncherMcVersion();
	  }
	  LauncherMcVersion launcherMcVersion = new LauncherMcVersion();
	  // The regex class escapes the dot. For example, "1.2.3.b4" gives 1, 2, 3 and 4, clears
	  // isOfficial and sets len to 4.
	  String[] versionStrings = versionString.split("[.]");
	  if(versionStrings.length > 0)launcherMcVersion.setMajor(launcherMcVersion.parseNumber(versionStrings[0]));
	  if(versionStrings.length > 1)launcherMcVersion.setMinor(launcherMcVersion.parseNumber(versionStrings[1]));
	  if(versionStrings.length > 2)launcherMcVersion.setPatch(launcherMcVersion.parseNumber(versionStrings[2]));
	  if(versionStrings.length > 3)launcherMcVersion.setBeta(launcherMcVersion.parseBeta(versionStrings[3]));
	  // This counts every segment, including any past the fourth. For example, "1.2" gives len 2,
	  // and patch and beta stay 0.
	  launcherMcVersion.setLen(versionStrings.length);
	  return launcherMcVersion; 
  }

	public Integer getBeta() {
		return beta;
	}
	
	public int getLen() {
		return len;
	}
	
	public Integer getMajor() {
		return major;
	}
	
	public Integer getMinor() {
		return minor;
	}
	
	public Integer getPatch() {
		return patch;
	}
	
	public void setBeta(Integer beta) {
		this.beta = beta;
	}
	
	public void setLen(int len) {
		this.len = len;
	}
	
	public void setMajor(Integer major) {
		this.major = major;
	}
	
	public void setMinor(Integer minor) {
		this.minor = minor;
	}
	
	public void setPatch(Integer patch) {
		this.patch = patch;
	}
	
	@Override
	public String toString() {
		// The setters can store null, so a null field prints as "0".
		return String.format("%s.%s.%s.%s", getMajor() ==null ? "0" : getMajor(),getMinor() ==null ? "0" : getMinor(),getPatch() ==null ? "0" : getPatch(),getBeta() !=null ? getBeta() : "0");
	  
	}
}
