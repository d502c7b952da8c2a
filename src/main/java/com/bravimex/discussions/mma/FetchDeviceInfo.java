/*
 * Collects the Wi-Fi MAC address and the ANDROID_ID and stores them trimmed under "mac_address"
 * and "android_id" in the "prefs" preferences. Any failure, including a null from either call,
 * which makes contentEquals throw, falls back to "n/a". A literal "null" string is mapped to "n/a"
 * as well.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;

public class FetchDeviceInfo {
	static void fetch(Activity mActivity){
		SharedPreferences app_preferences=mActivity.getSharedPreferences("prefs", 0);
		
		//grab the wifi mac address***************************
		String mac_address;
		try{
			WifiManager wifiMan = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInf = wifiMan.getConnectionInfo();
			mac_address=wifiInf.getMacAddress();

			if(mac_address.contentEquals("null")){
				mac_address="n/a";
			}
		}
		catch(Exception e){
			mac_address="n/a";
		}
		
		
		String android_id;
		//now to grab a uniquely identifiable device id
		try{
			android_id = Secure.getString(mActivity.getContentResolver(), Secure.ANDROID_ID);
			
			if(android_id.contentEquals("null")){
				android_id="n/a";
			}
		}
		catch(Exception e){
			android_id="n/a";
		}
				
		SharedPreferences.Editor editor = app_preferences.edit();
    	editor.putString("mac_address", mac_address.trim());
    	editor.putString("android_id", android_id.trim());
    	editor.commit();
	}
}
