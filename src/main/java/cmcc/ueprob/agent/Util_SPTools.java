/*
 * Names and opens the private SharedPreferences files the agent uses, each name built from a
 * prefix plus the app's package name so every host app keeps its own stores. The header JSON is
 * kept as one string under the header key, and update statuses are kept one per formatted date.
 */
package cmcc.ueprob.agent;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class Util_SPTools {
	
	private final static String PREFIX_HEADER_FILE= "ueprob_header_name_";
	private final static String PREFIX_APP_STATEMENT= "ueprob_app_statement_";
	
	private final static String PREFIX_UPDATE_STATUS= "ueprob_update_status_";
	
	public static String GetHeaderFileName(Context context) {
		return new StringBuilder(PREFIX_HEADER_FILE).append(context.getPackageName()).toString();
	}
	
	public static SharedPreferences GetHeaderFileSP(Context context)
	{
		// The package name is appended twice, once inside GetHeaderFileName and again here:
		// package a.b gives "ueprob_header_name_a.ba.b".
		return  context.getSharedPreferences(new StringBuilder(GetHeaderFileName(context)).append(context.getPackageName()).toString(), Context.MODE_PRIVATE);
	}
	
	public static void WriteHeaderFileSP(Context context, JSONObject json)
	{
		if(null == json)
		{
			// A null header leaves the previously saved one untouched.
			return;
		}
		SharedPreferences preference = GetHeaderFileSP(context);        	
      	SharedPreferences.Editor editor = preference.edit();
      	
      	editor.putString(JSONUtilities.tkn_header.getKey(), json.toString());        
      	// commit writes synchronously, so the header is stored before the caller continues.
      	editor.commit(); 
	}
	
	public static void DelHeaderFileSP(Context context)
	{
		// Clears every key in the header store, not only the header entry.
		GetHeaderFileSP(context).edit().clear().commit();
	}
	
	
	public static SharedPreferences GetUpdateStatus(Context context)
	{		
		String name = new StringBuilder(PREFIX_UPDATE_STATUS).append(context.getPackageName()).toString();

		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	

	public static void SetUpdateStatus(Context context, String status)
	{
		SharedPreferences preference = GetUpdateStatus(context);        	
      	SharedPreferences.Editor editor = preference.edit();
      	
      	String date = Utilities.GetDateFormatStr();
      	
      	// The formatted date is the key, so a later status with the same date string replaces the
      	// earlier one.
      	editor.putString(date, status);
      	editor.commit(); 
	}
	
	public static SharedPreferences GetAppStatement(Context context) {
		// CreateHeaderJson reads the user id from this store.
		return  context.getSharedPreferences(new StringBuilder(PREFIX_APP_STATEMENT).append(context.getPackageName()).toString(), Context.MODE_PRIVATE);
	}	
}
