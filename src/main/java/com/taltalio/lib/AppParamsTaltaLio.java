/*
 * Exposes named values from the app-parameters CSV setting, parsed once into a cached CsvMap;
 * refresh drops the cache so the next accessor re-reads SettingsNew.appParams().
 */
package com.taltalio.lib;

import com.fentavik.lib.data.CsvMap;

public class AppParamsTaltaLio {
	static CsvMap instance;
	static CsvMap csvMap(){
		if(instance == null){
			instance = new CsvMap(SettingsNew.appParams().get());
		}
		return instance;
	}
	public static void refresh(){
		instance = null;
	}
	public static String tutorialVideoUrl(){
		return csvMap().get("tutorial_video_url");
	}
	public static String tutorialReadUrl(){
		return csvMap().get("tutorial_read_url");
	}
	public static String whatsnewVideoUrl(){
		return csvMap().get("whatsnew_video_url");
	}
	public static String whatsnewReadUrl(){
		return csvMap().get("whatsnew_read_url");
	}
	/**
	 * Returns 0 when the key is absent or its value does not parse as an integer.
	 */
	public static int adAmazonProbability(){
		String value = csvMap().get("adamazon_probability");
		int result = 0;
		try{
			result = Integer.parseInt(value);
		}catch(Exception e){}
		return result;
	}
}
