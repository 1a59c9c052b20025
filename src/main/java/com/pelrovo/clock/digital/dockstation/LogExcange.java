/*
 * Sends debug messages to Android's log only while showLogs is set.
 */
package com.pelrovo.clock.digital.dockstation;

import android.util.Log;

public abstract class LogExcange { 
	public static Boolean showLogs = false;
	public static String tag = "DEBUG";
	public static void log(String msg){
		if(showLogs){
			Log.d(tag, msg);
		}
	}
	
}
