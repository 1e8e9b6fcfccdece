/*
 * Keeps one private cache file per app package, named from a fixed prefix plus the package name.
 * Write2CacheFile overwrites the file with a JSON object's text, and DelCacheFile removes it. I/O
 * errors are logged, not thrown.
 */
package cmcc.ueprob.agent;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class Util_FileCache {
	
	private final static String PREFIX_FILE_CACHE = "TRACE_FC_";

	public static String GetCacheFileName(Context c)
	{
		return PREFIX_FILE_CACHE + c.getPackageName();
	}
	
	public static void Write2CacheFile(Context c, JSONObject json_obj)
	{
		String cache_file_name = GetCacheFileName(c);		
		Utilities.Log_Info("Write JSON 2 CacheFile : " + json_obj);
		// MODE_PRIVATE replaces any existing content instead of appending, so the file holds only
		// the last object written.
		try (FileOutputStream fOut = c.openFileOutput(cache_file_name, Context.MODE_PRIVATE))
		{
			String st_to_file = json_obj.toString();
			// getBytes uses the platform default charset.
			fOut.write(st_to_file.getBytes());		
			fOut.close();
		} catch (FileNotFoundException e)
		{
			Utilities.Log_Exception("Write2CacheFile: FileNotFoundException", e);
		} catch (IOException e)
		{

			Utilities.Log_Exception("Write2CacheFile: IOException", e);
		}
	}	
	
	public static void DelCacheFile(Context c){
		c.deleteFile(GetCacheFileName(c));
	}
}
