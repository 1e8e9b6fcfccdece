/*
 * Builds a JSON header describing the user, device, app, locale, screen, network and optional
 * location, and reloads a cached body JSON from a private file. CreateHeaderJson reads the stored
 * user id from the app-statement preferences and gathers identifiers through TelephonyManager and
 * the Utilities helpers. On success it saves the header through Util_SPTools before returning it.
 * A missing telephony service, appkey or channel, or all three device identifiers missing, yields
 * null and nothing is saved. CreateBodyJsonFormFileCache reads the whole cache file named by
 * Util_FileCache, and on a parse failure deletes both the saved header and that cache file.
 */
package cmcc.ueprob.agent;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Util_JsonTools {
	
    public static JSONObject CreateHeaderJson(Context context) {
    	JSONObject header_json = new JSONObject();
    	try {
    		SharedPreferences preference = Util_SPTools.GetAppStatement(context);
    		// Falls back to "unknown" when no user id has been stored yet in the app-statement
    		// preferences.
    		String user_id = preference.getString(JSONUtilities.tkn_userid.getKey(), "unknown");
    		header_json.put(JSONUtilities.tkn_userid.getKey(), user_id);
    		
    		// 1 : device (mac , device id(imei), model,  manufacture, imsi,app_version)
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		// Without the telephony service the method stops here, before the MAC is even tried.
    		if(tm==null){
    			Utilities.Log_Error("No IMEI & IMSI");
    			return null;
    		}
    		////    ImeNO
    		String imeiNo = null;
    		String imsi = null; 
    		// These flags record whether a real value was read; a value replaced by the unknown
    		// token counts as missing.
    		boolean imeiRet = false;
    		boolean imsiRet = false;
    		try{ 
    			// Without READ_PHONE_STATE both values stay null and both flags false; org.json's
    			// put with a null value leaves the key out of the header.
    			if(Utilities.CheckPermision(context, Manifest.permission.READ_PHONE_STATE)){
    				imeiNo = tm.getDeviceId();        	      
    				if (imeiNo == null){       	
    					imeiNo = JSONUtilities.tkn_unknown.getToken();
    					imeiRet = false;
    				}else{
    					imeiRet = true;
    					// Hashing happens only after the null check, so the unknown token is never
    					// hashed.
    					if(PublicResource.flag_imei_md5){
    						imeiNo = Utilities.GetMD5Hash(imeiNo);
    					}
    				}
    				imsi = tm.getSubscriberId();
    				if(imsi == null){
    					imsi = JSONUtilities.tkn_unknown.getToken();
    					imsiRet = false;
    				}else{
    					imsiRet = true;
    					if(PublicResource.flag_imsi_md5){
    						imsi = Utilities.GetMD5Hash(imsi);
    					}
    				}
    			}
    		}catch(Exception e){
    			// An exception after the IMEI was read keeps imeiRet true while imsi stays null.
    			Utilities.Log_Exception("Exception: No IMEI & IMSI", e);
    		}

    		////  Get Mac
    		String macAddress = null;
    		boolean macRet = false;
    		try{
    			String mac = Utilities.GetWifiMACAddress(context);
    			if(mac==null){
    				mac = JSONUtilities.tkn_unknown.getToken();  
    				macAddress = mac;
    				Utilities.Log_Error("Failed to GET mac");				
    				// PublicResource.wifi_mac_addr is shared state mirroring the latest MAC
    				// result, so it is cleared whenever reading fails.
    				PublicResource.wifi_mac_addr =null;
    				macRet = false;
    			}else{
    				macAddress = mac;
    				macRet = true;
    				PublicResource.wifi_mac_addr = macAddress;
    			}
    		}catch(Exception e){
    			Utilities.Log_Exception("Exception: No MAC", e);
    			PublicResource.wifi_mac_addr =null;
    			macRet = false;
    		}

    		//// No IMEI, NO IMSI, NO MAC: no header is built
    		if(macRet == false && imsiRet == false && imeiRet == false){
    			Utilities.Log_Error("No IMEI, NO MAC, NO IMSI");
    			return null;
    		}

    		header_json.put(JSONUtilities.tkn_device_mac.getKey(), macAddress);
    		header_json.put(JSONUtilities.tkn_device_id.getKey(), imeiNo);
    		header_json.put(JSONUtilities.tkn_device_imsi.getKey(), imsi);
    		header_json.put(JSONUtilities.tkn_device_model.getKey(), android.os.Build.MODEL);
    		header_json.put(JSONUtilities.tkn_device_manufacture.getKey(), android.os.Build.MANUFACTURER);

    		// 2 : appkey,channel
    		//// appkey	
    		String appkey = Utilities.GetAppKey(context);
    		// Appkey and channel are both required; if either is null, everything gathered so far
    		// is discarded.
    		if (appkey == null){
    			Utilities.Log_Error("No appkey");
    			return null;
    		}else{
    			header_json.put(JSONUtilities.tkn_appkey.getKey(), appkey);
    		}

    		//// channel
    		String channel = Utilities.GetChannel(context);
    		if (channel == null){
    			Utilities.Log_Error("No appChannel");
    			return null;
    		}else{
    			header_json.put(JSONUtilities.tkn_channel.getKey(), channel);
    		}

    		try { 
    			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);        	
    			String versionName = pinfo.versionName;
    			int versionCode = pinfo.versionCode;
    			header_json.put(JSONUtilities.tkn_app_version.getKey(), versionName);
    			header_json.put(JSONUtilities.tkn_version_code.getKey(), versionCode);
    		} catch (android.content.pm.PackageManager.NameNotFoundException e)
    		{
    			// On this fallback the version code becomes the unknown token string instead of an
    			// int.
    			header_json.put(JSONUtilities.tkn_app_version.getKey(), JSONUtilities.tkn_unknown.getToken());
    			header_json.put(JSONUtilities.tkn_version_code.getKey(), JSONUtilities.tkn_unknown.getToken());
    		}
    		//android
    		header_json.put(JSONUtilities.tkn_sdk_type.getKey(), PublicResource.SYSTEM_NAME);   //android
    		//Android API level
    		header_json.put(JSONUtilities.tkn_sdk_version.getKey(), android.os.Build.VERSION.SDK_INT);

    		//OS
    		header_json.put(JSONUtilities.tkn_os.getKey(), PublicResource.SYSTEM_NAME); // Android

    		//version
    		header_json.put(JSONUtilities.tkn_os_version.getKey(), android.os.Build.VERSION.RELEASE);

    		////Country, language, timezone
    		Configuration config = new Configuration();
    		// Fills config from system settings; config was created just above, so the locale
    		// check is what decides.
    		Settings.System.getConfiguration(context.getContentResolver(), config);
    		////Country
    		if(config != null && config.locale != null){
    			header_json.put(JSONUtilities.tkn_country.getKey(), config.locale.getCountry());	
    			header_json.put(JSONUtilities.tkn_language.getKey(), config.locale.toString());	        	
    			Calendar cal = Calendar.getInstance(config.locale);
    			if(cal!=null) {
    				TimeZone tz = cal.getTimeZone();	        		
    				if(tz!=null) {
    					// Raw offset in milliseconds divided by 3,600,000 with integer truncation,
    					// ignoring daylight saving: UTC+5:30 gives 19,800,000 / 3,600,000 = 5.
    					// Missing values fall back to 8.
    					header_json.put(JSONUtilities.tkn_timezone.getKey(), tz.getRawOffset()/(60*60*1000));
    				}else {
    					header_json.put(JSONUtilities.tkn_timezone.getKey(), 8);	        	
    				}
    			}else{
    				header_json.put(JSONUtilities.tkn_timezone.getKey(), 8);	        		
    			}
    		} else{
    			header_json.put(JSONUtilities.tkn_country.getKey(), JSONUtilities.tkn_unknown.getToken());	
    			header_json.put(JSONUtilities.tkn_language.getKey(), JSONUtilities.tkn_unknown.getToken());
    			header_json.put(JSONUtilities.tkn_timezone.getKey(), 8);	        		
    		}

    		//resolution 高*宽
    		try {     		
    			DisplayMetrics dm = new DisplayMetrics();    		
    			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    			wm.getDefaultDisplay().getMetrics(dm);
    			int screenWidth = dm.widthPixels;			
    			int screenHeight = dm.heightPixels;
    			// Height comes first, so a 1080 by 1920 portrait screen gives "1920*1080".
    			int[] resolutionArray = {screenHeight, screenWidth}; 
    			String resolution = new StringBuilder(String.valueOf(resolutionArray[0])).append("*").append(String.valueOf(resolutionArray[1])).toString();
    			header_json.put(JSONUtilities.tkn_resolution.getKey(), resolution);   		
    		} catch (Exception e) {
    			header_json.put(JSONUtilities.tkn_resolution.getKey(), JSONUtilities.tkn_unknown.getToken());   
    		}

    		//Access and access subtype (subtype only for 2G/3G)
    		try {
    			String[] accessInfo = Utilities.GetNetworkTypeInfo(context);

    			header_json.put(JSONUtilities.tkn_access.getKey(),accessInfo[0]);
    			// The subtype is only meaningful when the access type is exactly "2G/3G"; on any
    			// exception only the access key is set to unknown and the subtype key is left out.
    			if(accessInfo[0].equals("2G/3G")){
    				header_json.put(JSONUtilities.tkn_access_subtype.getKey(),accessInfo[1]);
    			}else
    			{
    				header_json.put(JSONUtilities.tkn_access_subtype.getKey(), JSONUtilities.tkn_unknown.getToken());
    			}
    		} catch (Exception e){
    			header_json.put(JSONUtilities.tkn_access.getKey(), JSONUtilities.tkn_unknown.getToken());
    		}

    		//Carrier
    		try {
    			header_json.put(JSONUtilities.tkn_carrier.getKey(), tm.getNetworkOperatorName());
    		} catch (Exception e) 	{	
    			header_json.put(JSONUtilities.tkn_carrier.getKey(), JSONUtilities.tkn_unknown.getToken());

    		}
    		//latitude and longitude of the device's physical location
    		if(PublicResource.flag_user_location_open){
    			Location location = Utilities.GetLocation(context);
    			// A real fix is stored as strings while a missing fix stores numeric 0.0, so
    			// readers must accept both types.
    			if(location != null){
    				header_json.put(JSONUtilities.tkn_lat.getKey(),String.valueOf(location.getLatitude()));
    				header_json.put(JSONUtilities.tkn_lng.getKey(),String.valueOf(location.getLongitude()));    		
    			}else{
    				header_json.put(JSONUtilities.tkn_lat.getKey(),0.0);
    				header_json.put(JSONUtilities.tkn_lng.getKey(),0.0);    		
    			}
    		}

    		//the CPU information on user's device
    		String tempCpu = Utilities.GetCPUInfo();
    		header_json.put(JSONUtilities.tkn_cpu.getKey(), tempCpu);
    	} catch (JSONException e) {
    		// A JSON failure anywhere discards the whole header.
    		return null;
    	}  catch (SecurityException e) {
    		// Catches a SecurityException that escapes the inner handlers.
    		Utilities.Log_Exception("Failed to get IMEI. Forget to add permission READ_PHONE_STATE", e);
    		return null;
    	}	           
    	// Reached only on the success path, so a failed build never overwrites the saved header.
    	Util_SPTools.WriteHeaderFileSP(context, header_json);

    	return header_json;
     }
    
    	/**
    	 * Returns null for a missing, empty, unreadable or non-JSON cache file.
    	 */
    	public static JSONObject CreateBodyJsonFormFileCache(Context context) {
    	String file_name = Util_FileCache.GetCacheFileName(context);
    	try (FileInputStream input_stream = context.openFileInput(file_name)) {//FileNotFoundException
    		// Read file
    		byte[] buffer = new byte[16 * 1024];
    		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    		int size = 0; 
    		// Reads in 16 KiB chunks and decodes the whole file at once, so that a character split
    		// between two chunks stays whole.
    		while((size = input_stream.read(buffer)) != -1) {
    			bytes.write(buffer, 0, size);
    		}
    		// Decodes with the platform default charset.
    		String sbuffer = bytes.toString();

    		if(sbuffer.length() == 0)
    		{
    			return null;
    		}

    		try {
    			return new JSONObject(sbuffer);//JSONException
    		} catch (JSONException e) {
    			// A corrupt cache removes both the saved header and the cache file.
    			Util_SPTools.DelHeaderFileSP(context);
    			Util_FileCache.DelCacheFile(context);
    			return null;
    		}finally {
    			input_stream.close();//IOException
    		}
    	} catch (FileNotFoundException e) {
    		return null;
    	} catch (IOException e) {
    		return null;
    	}
    }
}
