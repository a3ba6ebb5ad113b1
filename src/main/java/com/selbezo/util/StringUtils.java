package com.selbezo.util;

import com.selbezo.model.Constant;
import com.selbezo.model.entity.DomainItem;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static final String EMPTY = "";

	public static final String SPECIAL_CHARACTERS = "[$,'%&_*+\\-?=!:|\\/(){\\}]";

	public static final String CONTAINS_CHARACTERS = "^[\\u4e00-\\u9fa5a-zA-Z0-9.！，：_]+$";

	public static String ensureNotNull(String s) {
		return s == null ? EMPTY : s;
	}

	public static boolean isNull(String temp) {
		if (temp == null || temp.trim().length() == 0) {
			return true;
		} else
			return false;
	}

	public static String getCustomTime(String str) {
		String strResult = "未知";
		if (str != null && !"".equals(str)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long lt = 0;
			if (!str.contains("-")) {
				try {
					lt = Long.valueOf(str);
				} catch (NumberFormatException e) {
					return strResult;
				}
			} else {
				Date d;
				try {
					d = sdf.parse(str);
					lt = d.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
					return strResult;
				}
			}
			StringBuffer sb = new StringBuffer();
			long time = System.currentTimeMillis() - (lt);
			long mill = (long) Math.ceil(time / 1000);
			long minute = (long) Math.ceil(time / 60 / 1000.0f);
			long hour = (long) Math.ceil(time / 60 / 60 / 1000.0f);
			long day = (long) Math.ceil(time / 24 / 60 / 60 / 1000.0f);
			long year = (long) Math.ceil(time / 365 / 24 / 60 / 60 / 1000.0f);
			if (year - 1 > 0)
				sb.append(year + "年");
			else if (day - 1 > 0)
				sb.append(day + "天");
			else if (hour - 1 > 0)
				if (hour >= 24)
					sb.append("1天");
				else
					sb.append(hour + "小时");
			else if (minute - 1 > 0)
				if (minute == 60)
					sb.append("1小时");
				else
					sb.append(minute + "分钟");
			else if (mill - 1 > 0)
				if (mill == 60)
					sb.append("1分钟");
				else
					sb.append(mill + "秒");
			else
				sb.append("刚刚");
			if (!sb.toString().equals("刚刚"))
				sb.append("前");
			strResult = sb.toString();
		} else {
			strResult = "未知";
		}

		return strResult;
	}

	public static int calculateStringLength(String val) {
		int length = 0;
		for (char c : val.toCharArray()) {
			if (c >= '\u0391' && c <= '\uFFE5') {
				length = length + 2;
			} else if (c >= '\u0000' && c <= '\u00FF') {
				length = length + 1;
			}
		}
		return length;
	}

	public static Long toLongSafe(String val, Long defVal) {
		if (!StringUtils.isNull(val)) {
			try {
				return Long.parseLong(val);
			} catch (Exception e) {
			}
		}
		return defVal;
	}

	public static Integer toIntegerSafe(String val, Integer defVal) {
		if (!StringUtils.isNull(val)) {
			try {
				return Integer.parseInt(val);
			} catch (Exception e) {
			}
		}
		return defVal;
	}

	public static boolean isNumeric(String str) {
		boolean result = false;
		int i = str.length();
		while (--i >= 0) {

			int chr = str.charAt(i);
			if (chr < '0' || chr > '9') {
				result = false;
				return result;
			}
		}
		result = true;
		return result;
	}

	public static boolean isSpecialCharacters(String str){
		boolean isContain = false;
		try
		{
			Pattern p = Pattern.compile(SPECIAL_CHARACTERS);
			Matcher m = p.matcher(str);
			isContain = m.find();
			if (isContain)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static boolean onlyContainsCharacters(String str){
		boolean result=false;
		try
		{
			Pattern p=Pattern.compile(CONTAINS_CHARACTERS);
			Matcher m=p.matcher(str);
			boolean isContain = m.matches();
			if(isContain){
				result=true;
				return result;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}


	public static String toUrlEncode(String str) {
		String result = str;
		try {
			result = URLEncoder.encode(str, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	public static List<String> getOperatorIps(String url) {
		List<String> ips = new ArrayList<String>();
		if (Constant.ip_option > 0 && Constant.domainConfigList != null && Constant.domainConfigList.size() > 0) {
			for (DomainItem item : Constant.domainConfigList) {
				if (item != null && !StringUtils.isNull(item.domain) && url.contains(item.domain)) {

					switch (Constant.ip_option) {
					case 1:
						if (item.ips.telecom != null && item.ips.telecom.size() > 0) {
							ips.addAll(item.ips.telecom);
						}
						break;

					case 2:
						if (item.ips.mobile != null && item.ips.mobile.size() > 0) {
							ips.addAll(item.ips.mobile);
						}
						break;

					case 3:
						if (item.ips.unicom != null && item.ips.unicom.size() > 0) {
							ips.addAll(item.ips.unicom);
						}
						break;

					default:
						break;
					}
				}
			}
		}
		return ips;
	}

	public static String unicode2String(String dataStr) {
		int start = 0;
		int end = 0;
		final StringBuffer buffer = new StringBuffer();
		while (start > -1) {
			try {
				end = dataStr.indexOf("\\u", start + 2);
				String charStr = "";
				if (end == -1)
					charStr = dataStr.substring(start + 2, dataStr.length());
				else
					charStr = dataStr.substring(start + 2, end);

				try {
					char letter = (char) Integer.parseInt(charStr, 16);
					buffer.append(new Character(letter).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				start = end;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}

		}
		return buffer.toString();
	}
	
	public static String string2Unicode(String gbString) {
		char[] utfBytes = gbString.toCharArray();
		String unicodeBytes = "";
		for (int byteIndex = 0; byteIndex < utfBytes.length; byteIndex++) {
			String hexB = Integer.toHexString(utfBytes[byteIndex]);
			while (hexB.length() < 4) {
				hexB = "0" + hexB;
			}
			unicodeBytes = unicodeBytes + "\\u" + hexB;
		}
		return unicodeBytes;
	}

}
