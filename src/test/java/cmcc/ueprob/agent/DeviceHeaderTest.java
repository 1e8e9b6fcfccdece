/*
 * Checks the header JSON that Util_JsonTools.CreateHeaderJson builds from the app's metadata and
 * the Robolectric device. It covers the app key and channel, network access, device model and
 * screen size, the last known location when the location flag is set, and an MD5 device id when
 * flag_imei_md5 is set. Without the app key metadata, no header is built and the result is null.
 */
package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import java.math.BigInteger;
import java.security.MessageDigest;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceHeaderTest extends AgentTestBase {

	@Test
	public void headerCarriesTheAppAndTheDevice() throws Exception {
		JSONObject header = Util_JsonTools.CreateHeaderJson(context);

		assertEquals("testappkey", header.getString("appkey"));
		assertEquals("testchannel", header.getString("channel"));
		// Access reads Wi-Fi because AgentTestBase puts the device on Wi-Fi before each test. With
		// no subtype and no user id set, both fields read unknown.
		assertEquals("Wi-Fi", header.getString("access"));
		assertEquals("unknown", header.getString("access_subtype"));
		assertEquals("unknown", header.getString("user_id"));
		assertEquals(android.os.Build.MODEL, header.getString("device_model"));
		assertEquals(35, header.getInt("sdk_version"));
		assertEquals("Android", header.getString("os"));
		// The resolution is two numbers joined by a literal asterisk, which the regex escapes.
		assertTrue(header.getString("resolution").matches("\\d+\\*\\d+"));
		assertTrue(header.has("device_mac") && header.has("timezone") && header.has("carrier"));
	}

	@Test
	public void headerCarriesTheLastKnownLocationWhenFlagged() throws Exception {
		ConfigJSON config = new ConfigJSON();
		config.set_service_api(serviceApi(servicePort));
		config.set_flag_get_location(true);
		UEProbAgent.InitialConfig(config);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(39.9042);
		location.setLongitude(116.4074);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		JSONObject header = Util_JsonTools.CreateHeaderJson(context);

		// Latitude and longitude come back as strings equal to the text of the doubles that were
		// set.
		assertEquals("39.9042", header.getString("lat"));
		assertEquals("116.4074", header.getString("lng"));
	}

	@Test
	public void deviceIdIsItsMd5WhenFlagged() throws Exception {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		// flag_imei_md5 is static and seen by other tests, so the finally block resets it even
		// when an assert fails.
		PublicResource.flag_imei_md5 = true;
		try {
			JSONObject header = Util_JsonTools.CreateHeaderJson(context);

			byte[] digest = MessageDigest.getInstance("MD5").digest("490154203237518".getBytes("UTF-8"));
			// The expected id is the MD5 of the device id's UTF-8 bytes, written as 32 lowercase
			// hex digits; %032x keeps any leading zeros.
			assertEquals(String.format("%032x", new BigInteger(1, digest)), header.getString("device_id"));
		} finally {
			PublicResource.flag_imei_md5 = false;
		}
	}

	@Test
	public void noHeaderWithoutTheAppKey() throws Exception {
		// Removes prob_appkey from the package's stored metadata, so the header builder finds no
		// app key.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.remove("prob_appkey");

		assertNull(Util_JsonTools.CreateHeaderJson(context));
	}
}
