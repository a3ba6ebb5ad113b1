/*
 * Builds and reads text for 3D float coordinates. getLocationString writes the compact "x,y,z"
 * form, and getLocationDesc(String) turns that form into the labelled "X:…, Y:…, Z:…" form. The
 * parse helpers return 0 instead of throwing.
 */
package com.selbezo.pesdk.mcfloat.util;

public class McFloatUtil {
	/**
	 * Formatting and splitting both use this mutable value, so changing it changes both.
	 */
	public static String LOC_SEPARATOR = ",";
	
	
	//X:1537.0, Y:231.0, Z:23.0
	public static String getLocationDesc(float x,float y,float z){
		StringBuilder sb = new StringBuilder();
		sb.append("X:").append(x);
		sb.append(LOC_SEPARATOR).append(" Y:").append(y);
		sb.append(LOC_SEPARATOR).append(" Z:").append(z);
		return sb.toString();
	}
	
	public static String getLocationDesc(String loc){
		if(loc == null || loc.length() == 0){
			return "";
		}
		// Expects at least three parts, as getLocationString writes them. For example,
		// "1.0,2.0,3.0" gives "X:1.0, Y:2.0, Z:3.0".
		String[] locStr = loc.split(LOC_SEPARATOR);
		StringBuilder sb = new StringBuilder();
		sb.append("X:").append(locStr[0]);
		sb.append(LOC_SEPARATOR).append(" Y:").append(locStr[1]);
		sb.append(LOC_SEPARATOR).append(" Z:").append(locStr[2]);
		return sb.toString();
	}
	
	public static String getLocationString(float x,float y,float z){
		StringBuilder sb = new StringBuilder();
		sb.append(x).append(LOC_SEPARATOR).append(y).append(LOC_SEPARATOR).append(z);
		return sb.toString();
	}
	
	public static float parseFloat(String s){
		// Null or unparseable text, such as "abc", falls through to this 0.
		float f = 0F;
		try {
			f = Float.valueOf(s);
		}catch(Exception e){
			
		}
		return f;
	}
	
	public static Integer parseInt(String s){
		// Null or unparseable text returns 0, so a real 0 can't be told apart from a failed parse.
		Integer f = 0;
		try {
			f = Integer.valueOf(s);
		}catch(Exception e){
			
		}
		return f;
	}
	
}
