/*
 * Static helpers for gating log output by level, reading device, network and manifest data, and
 * building identifiers. The class holds no mutable state: its only fields are the three level
 * constants, and each method reads the Context it is given. Network helpers query
 * ConnectivityManager and WifiManager on every call. The proxy address and port lookups branch
 * first on whether the active network is Wi-Fi, then on the mobile APN name, and take their Wi-Fi
 * values from PublicResource. Session IDs join a millisecond timestamp, a device token and the app
 * key.
 */
package cmcc.ueprob.agent;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utilities 
{
	/**
	 * Logs with the stack trace when PublicResource.LOG_LEVEL is below 103, so at the debug or
	 * test level but not at release.
	 */
	public static void Log_Exception(String text, Throwable e)
	{
		if (PublicResource.LOG_LEVEL < LOG_LEVEL_RELEASE)
			Log.e(PublicResource.LOG_TAG, text, e);
	}
	/**
	 * Logs only below 102, that is, only at the debug level of 101.
	 */
	public static void Log_Error(String text)
	{
		if (PublicResource.LOG_LEVEL < LOG_LEVEL_TEST)
			Log.e(PublicResource.LOG_TAG,text);		
	}
	public static void Log_Info(String text)
	{
		if (PublicResource.LOG_LEVEL < LOG_LEVEL_TEST)
			Log.i(PublicResource.LOG_TAG,text);		
	}
	/**
	 * Uses <= rather than <, so warnings also appear at the test level 102, where info and error
	 * lines are suppressed.
	 */
	public static void Log_Warning(String text)
	{
		if (PublicResource.LOG_LEVEL <= LOG_LEVEL_TEST)
			Log.w(PublicResource.LOG_TAG,text);
	}
	
	/**
	 * Returns true only when the package manager reports PERMISSION_GRANTED for this app's own
	 * package name.
	 */
	public static boolean CheckPermision(Context ctx, String permission)
	{
		PackageManager pm = ctx.getPackageManager(); 
   	    if ( PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, ctx.getPackageName()))
   		     return true;
           
   	    return false;  
	}
	
	
	
	/**
	 * Returns the trimmed value from the first line of /proc/cpuinfo, or null if the file cannot
	 * be opened or read.
	 */
	public static String GetCPUInfo()
	{
    	String CPUInfo = null;
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try 
		{
			fileReader = new FileReader("/proc/cpuinfo");
			if (fileReader != null) {
				try {
					bufferedReader = new BufferedReader(fileReader, 1024);
					CPUInfo = bufferedReader.readLine();
					bufferedReader.close();
					fileReader.close();
				} catch (IOException e) {
					Log_Exception("Could not read from file /proc/cpuinfo", e);
				}
			}
		} catch (FileNotFoundException e) {
			Log_Exception("Could not open file /proc/cpuinfo", e);
		}
		if (CPUInfo != null)
		{
		     // If there is no colon, indexOf gives -1, so start becomes 0 and the whole line is
		     // kept. For "Processor : ARMv7", start points past the colon and trimming yields
		     // "ARMv7".
		     int start = CPUInfo.indexOf(':')+1;  
		     CPUInfo = CPUInfo.substring(start);		  
		}
	       
        return CPUInfo == null ? null : CPUInfo.trim();
	}
	
	
		
	/**
	 * Returns 80 unless the active network is Wi-Fi. With no active network, the default is
	 * returned immediately.
	 */
	public static int GetNetworkProxyPort(Context ctx)
	{
		
		 int port = 80;
		 ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
	     NetworkInfo netInfo = conMan.getActiveNetworkInfo();
	     if (netInfo == null)
	    	 return port;
	     
	     // On Wi-Fi, the SSID "devlab_wifi" (ignoring case) gets port 8080 and any other the
	     // configured proxy port. Every other path returns 80.
	     if (netInfo.getType() == ConnectivityManager.TYPE_WIFI )
	     {
	    	 WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	    	 WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    	 String ssid = wifiInfo.getSSID();
	    	 if (ssid.equalsIgnoreCase("devlab_wifi"))
	    	 {
	    		 port = 8080;
	    		 return port;
	    	 }
	    	 else
	    	 {
	    		 return PublicResource.wifi_proxy_port;
	    	 }   		 
	     }
	     
	     // The APN name is logged only at the debug level. Each branch below yields the same
	     // default.
	     String keyType = netInfo.getExtraInfo();	    
  		 Log_Info("net type:" + keyType);
	     if (keyType == null)
	    	 return port;
	     	    	     
	     if (keyType.equals("cmnet"))
	     {		        	  
	    	 return port;
	     }
	     else if (keyType.equals("cmwap"))
	     {		        	  
	    	 return port;
	     }
	     else if (keyType.equals("3gwap"))
	     {		        	  
	    	 return port;
	     }
	     else if (keyType.equals("3gnet"))
	     {		        	  
	    	 return port;
	     }
	     else if (keyType.equals("uninet"))
	     {		        	  
	    	 return port;
	     }
	     else if (keyType.equals("uniwap"))
	     {		        	  
	    	 return port;
	     }
	     else if (keyType.equals("ctwap"))
	     {		        	  
	    	 return port;
	     }	     	            
        
         return port;
 	}
	
	
	/**
	 * Reports mobile before Wi-Fi. Only the CONNECTED state counts, so CONNECTING or SUSPENDED
	 * networks give false.
	 */
	public static boolean CheckIfNetworkConnected(Context ctx)
	{			
		ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return false;
		
		//on mobile network(2G/3G)
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		State s1 = mobileInfo == null ? null : mobileInfo.getState();		
		if (s1 == State.CONNECTED)
			return true;
		
		//on wifi
		NetworkInfo WifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		State s2 = WifiInfo.getState();		
		if (s2 == State.CONNECTED)
			return true;
		
		return false;
	}
	
	public static String GetDateFormatStr()
	{
		Date date = Calendar.getInstance().getTime();
		// A new formatter is built on each call, in the default locale and time zone, giving a
		// ten-character day string.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(date);
	}
	
	public static String GetTimeString(Date date)
	{
		// Produces 17 digits, from the four-digit year down to milliseconds. GenerateSessionID
		// uses this as its leading timestamp part.
		SimpleDateFormat df =   new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return df.format(date);
	}
	
	/**
	 * Reads the "prob_appkey" meta-data entry. Any exception while reading is logged and turned
	 * into a null result.
	 */
	public static String GetAppKey(Context ctx)
	{
		String APPKEY = null;
		try
		{
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null) 
    		{
    		    String apikey = ai.metaData.getString("prob_appkey");
    		    if (apikey != null) 
    		    	APPKEY = apikey;    		    
    		    else
    		    	Log_Info("Could not read _APPKEY meta-data from AndroidManifest.xml.");
    		} 
		} 
		catch (Exception e)
		{
			Log_Exception("Could not read _APPKEY meta-data from AndroidManifest.xml.", e);
		}		
		
		return APPKEY == null ? null : APPKEY.trim();
	}
	
	
	/**
	 * Reads "prob_app_channel", a different key from the "_CHANNEL" entry read by
	 * GetDeliverChannel. Returns null rather than "Unknown" when the value is absent.
	 */
	public static String GetChannel(Context ctx)
	{
		String Channel = null;
		try
		{
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null) 
    		{
    		    String channel = ai.metaData.getString("prob_app_channel");
    		    if (channel != null) 
    		    	Channel = channel;  	
    		    else
    		    	Log_Info("Could not read _CHANNEL meta-data from AndroidManifest.xml.");
    		    
    		} 
		} 
		catch (Exception e)
		{
			Log_Exception("Could not read  _CHANNEL meta-data from AndroidManifest.xml.", e);
		}			
		
		return Channel == null ? null : Channel.trim();
	}
	
		
	/**
	 * The appkey argument must be non-null because it is upper-cased. The device part is chosen in
	 * order: the Wi-Fi MAC, then the IMSI when READ_PHONE_STATE is granted, then a random token.
	 */
	public static String GenerateSessionID(String appkey, Context ctx)
	{
		String ID = null;
	    String p1 = GetTimeString(Calendar.getInstance().getTime()); 
		String p2 = GetWifiMACAddress(ctx);
		if (p2 == null)
		{
			try {
				  TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);	   
				  if (tm != null && CheckPermision(ctx, Manifest.permission.READ_PHONE_STATE)) 
				  { 
					  String imsi = tm.getSubscriberId();  
					  if (imsi != null)
					     p2 = imsi;  
				  }			  
			}
			catch(Exception e)
			{
				Log_Exception("Can NOT get imsi for session id", e);
			}
			// neither MAC nor IMSI available: fall back to a random id
			if (p2 == null)
			{
				// Math.random()*100000 + Math.random() lies in [0, 100001). For example, "RID"
				// plus "12345.678901234" is 18 characters, which is cut to 16.
				p2 = "RID" + String.valueOf(Math.random()*100000 + Math.random());
				if (p2.length() > 16)
					p2 = p2.substring(0, 16);
			}
		}
		
		// For example, timestamp_MAC_APPKEY, with the device token and key upper-cased. The result
		// is capped at 128 characters, so a long app key gets truncated.
		ID = p1 + "_" + p2.toUpperCase() + "_" + appkey.toUpperCase();
		if (ID.length() > 128)
			ID = ID.substring(0, 128);
		
		return ID;
	}
	
	/**
	 * Defaults to "Unknown" and keeps that value when the meta-data bundle or the "_CHANNEL" entry
	 * is missing or reading fails.
	 */
	public static String GetDeliverChannel(Context ctx)
	{
		String Channel = "Unknown";
		try
		{
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null) 
    		{
				if (ai.metaData != null)
				{					
					String channel = ai.metaData.getString("_CHANNEL");
					if (channel != null)
					{					
						Channel = channel;  			    			    		    
					}  
					else 
		    		{
		    			Log_Error("Could not read _CHANNEL meta-data from AndroidManifest.xml.");
		    		}
				}
    		} 
		} 
		catch (Exception e)
		{
			Log_Exception("Could not read _CHANNEL meta-data from AndroidManifest.xml.", e);
		}					
		
		return Channel;
	}
		
	
	/**
	 * Returns a two-element array of the network kind and the mobile subtype name, both defaulting
	 * to "Unknown". The subtype is filled only for mobile connections.
	 */
	public static String[] GetNetworkTypeInfo(Context ctx)
	{
		String[] NetworkTypeInfo = {"Unknown", "Unknown"};
		
		String NetworkType = "Unknown";
				
		PackageManager pm = ctx.getPackageManager();		
		if (pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, ctx.getPackageName()) != PackageManager.PERMISSION_GRANTED) 
		{
			NetworkTypeInfo[0] = "Unknown";
			return NetworkTypeInfo;		     	       	                
		}
		
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) 
		{
			NetworkTypeInfo[0] = "Unknown";
			return NetworkTypeInfo;	                
		}
			
		//on wifi
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi is tested first, so a device connected to both Wi-Fi and mobile reports "Wi-Fi"
		// with no subtype.
		State s = netInfo.getState();		
		if (s == State.CONNECTED)
		{
			NetworkType = "Wi-Fi";
			NetworkTypeInfo[0] = NetworkType;
			return NetworkTypeInfo;
		}
		
		//on mobile network(2G/3G)
		netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		s = netInfo == null ? null : netInfo.getState();		
		if (s == State.CONNECTED)
		{	
		   NetworkType = "2G/3G";
		   NetworkTypeInfo[0] = NetworkType;
		   NetworkTypeInfo[1] = netInfo.getSubtypeName();
		   return NetworkTypeInfo;   
		}
		
		return NetworkTypeInfo;
	}
	
	/**
	 * Creates a fresh UserLocation on each call and returns whatever its GetLocation yields.
	 */
	public static Location GetLocation(Context ctx)
	{			
		UserLocation mylocation = new UserLocation(ctx);
		return mylocation.GetLocation();
	}
	
	
	/**
	 * Returns null when the Wi-Fi service or its connection info throws. Any other result is the
	 * raw value from getMacAddress.
	 */
	public static String GetWifiMACAddress(Context ctx)
	{
		String Mac = null;
		try
		{		
			WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    Mac = wifiInfo.getMacAddress();
		}
		catch(Exception e)
		{
			Log_Exception("Could not read MAC, forget to include ACCESS_WIFI_STATE permission?", e);
			return null;
		}
		
		return Mac;
	}
	
	/**
	 * The levels rise from debug to release. At 101 every Log_ method prints, at 102 only
	 * exceptions and warnings print, and at 103 none do.
	 */
	public static final int LOG_LEVEL_DEBUG = 101;
	public static final int LOG_LEVEL_TEST = 102;
	public static final int LOG_LEVEL_RELEASE = 103;	
	
	/**
	 * Returns the MD5 digest of the seed's default-charset bytes as 32 lowercase hex characters.
	 * If MD5 is unavailable, it returns an empty string.
	 */
	public static String GetMD5Hash(String seed) 
	{
		try 
		{
			java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
			md5.update(seed.getBytes());
			byte digest[] = md5.digest();
			StringBuffer buf = new StringBuffer("");
			for (int i=0; i<digest.length; i++) 
			{
			   // The do-while runs twice per byte: first for the high nibble, then for the low one
			   // set at the loop end. For example, the byte 0xA3 gives 10 and then 3, which append
			   // "a3".
			   int halfbyte = (digest[i] >>> 4) & 0x0F;
			   int two_halfs = 0;
			   do 
			   {
			         if (0 <= halfbyte && halfbyte <= 9)
			               buf.append((char) ('0' + halfbyte));
			         else
			               buf.append((char) ('a' + (halfbyte - 10)));
			         halfbyte = digest[i] & 0x0F;
		       } while (two_halfs++ < 1);
			}  
			seed = buf.toString();			
		} 
		catch (NoSuchAlgorithmException e) 
		{
			seed = "";
			e.printStackTrace();
		}
		return seed;
	}
	
		
	/**
	 * Returns the proxy host for the active network, or null when there is none or no proxy
	 * applies.
	 */
	public static String GetNetworkProxyAddr(Context ctx)
	{
		 ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);		
	     NetworkInfo netInfo = conMan.getActiveNetworkInfo();
	     if (netInfo == null)
	    	 return null;
	     
	     // Wi-Fi gets the configured proxy host, null when none is configured, whatever the SSID.
	     if (netInfo.getType() == ConnectivityManager.TYPE_WIFI )
	     {
	    	 WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	    	 WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    	 String ssid = wifiInfo.getSSID();
	    	 if (ssid.equalsIgnoreCase("devlab_wifi"))
	    	 {
	    		 return PublicResource.wifi_proxy_addr;
	    	 }
	    	 else
	    	 {
	    		 return PublicResource.wifi_proxy_addr;
	    	 }   		 
	     }
	     
	     String keyType = netInfo.getExtraInfo();	    
  		 Log_Info("net type:" + keyType);  		
  		
  		
	     // On mobile, the proxy host is picked by the APN name from getExtraInfo. No name, or names
	     // not listed, give null, meaning no proxy.
	     if (keyType == null)
	    	 return null;
	     if (keyType.equals("cmnet")) 
	     {
           return null;
         } 
	     else if (keyType.equals("cmwap")) 
	     {           
           return "10.0.0.172";
         } 
	     else if (keyType.equals("3gwap")) 
	     {           
           return "10.0.0.172";           
         }
	     else if (keyType.equals("3gnet")) 
	     { 
	       return null;	           
	     } 
	     else if (keyType.equals("uninet")) 
	     {          
	       return null;	           
	     } 
	     else if (keyType.equals("uniwap")) 
	     {           
	       return null;	          
	     }  	        
	     else if (keyType.equals("ctwap")) 
	     {           
           return "10.0.0.200";	           
         }      
         else
           return null;
  	
	}
	
		
}
