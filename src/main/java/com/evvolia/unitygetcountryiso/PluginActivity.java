/*
 * Reads the country code of the current mobile network through the telephony service of the given
 * Context.
 */
package com.evvolia.unitygetcountryiso;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PluginActivity{
	
	public PluginActivity() {
	}
 
	public String GetCountryISO(Context MainContext) {
		TelephonyManager tm = (TelephonyManager)MainContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkCountryIso();
	} 
	
 }
