/*
 * Checks when cached reports are sent under each upload policy. ONLY_FLUSH holds everything until
 * flush, and a failed send keeps the body for the next send. ONLY_WIFI holds reports while on
 * mobile until Wi-Fi returns, and ONLY_DAILY sends only the first launch of the day. One test
 * writes the cache file directly, so these tests depend on the agent's cache file name and its
 * JSON body layout.
 */
package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import java.io.OutputStream;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class UploadTest extends AgentTestBase {

	@Test
	public void onlyFlushKeepsReportsCachedUntilFlush() throws Exception {
		configure(serviceApi(servicePort), ReportPolicy.ONLY_FLUSH, ReportPolicy.BATCH_ON_REALTIME);
		// a cached body over the 16 KiB read chunk, with a three-byte character across its end
		String wide = repeat('\u6c49', 6000);
		try (OutputStream cache = context.openFileOutput(Util_FileCache.GetCacheFileName(context), Context.MODE_PRIVATE)) {
			cache.write(("{\"event\":[{\"tag\":\"wide\",\"label\":\"" + wide + "\"}]}").getBytes("UTF-8"));
		}

		UEProbAgent.onResume(activity);
		UEProbAgent.onEvent(activity, "cached");
		settle();
		awaitCached("cached");
		// Under ONLY_FLUSH nothing is sent until this call, so the single report holds the launch,
		// the seeded event and the new one, with the events in cache order.
		UEProbAgent.flush(activity);

		List<JSONObject> reports = awaitReports(1);
		assertEquals(1, reports.size());
		assertEquals(1, body(reports.get(0), "launch").length());
		assertEquals(wide, body(reports.get(0), "event").getJSONObject(0).getString("label"));
		assertEquals("cached", body(reports.get(0), "event").getJSONObject(1).getString("tag"));
		// the sent report's stored header is deleted
		for (long end = System.currentTimeMillis() + 20000; !Util_SPTools.GetHeaderFileSP(context).getAll().isEmpty()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertTrue(Util_SPTools.GetHeaderFileSP(context).getAll().isEmpty());
	}

	@Test
	public void failedSendKeepsTheBodyForTheNextSend() throws Exception {
		// freePort gives a port with no listener, so this first send fails.
		configure(serviceApi(freePort()), ReportPolicy.ANYTIME, ReportPolicy.BATCH_ON_REALTIME);
		UEProbAgent.onEvent(activity, "first");
		settle();
		awaitCached("first");

		configure(serviceApi(servicePort), ReportPolicy.ANYTIME, ReportPolicy.BATCH_ON_REALTIME);
		UEProbAgent.onEvent(activity, "second");
		// Both events arrive together because the failed body was kept and the new event was added
		// to it.
		assertEquals(2, body(awaitReports(1).get(0), "event").length());
		UEProbAgent.onEvent(activity, "third");
		// The next report holds only the third event, so the body that was sent was not kept.
		assertEquals(1, body(awaitReports(2).get(1), "event").length());
	}

	@Test
	public void onlyWifiHoldsReportsWhileOnMobile() throws Exception {
		// Mobile with an APN name, so ONLY_WIFI holds the event.
		onNetwork(ConnectivityManager.TYPE_MOBILE, "cmnet");
		configure(serviceApi(servicePort), ReportPolicy.ONLY_WIFI, ReportPolicy.BATCH_ON_REALTIME);
		UEProbAgent.onEvent(activity, "held");
		settle();
		awaitCached("held");

		onNetwork(ConnectivityManager.TYPE_WIFI, null);
		UEProbAgent.onEvent(activity, "sent");
		List<JSONObject> reports = awaitReports(1);
		assertEquals(1, reports.size());
		assertEquals(2, body(reports.get(0), "event").length());
	}

	@Test
	public void onlyDailySendsTheFirstLaunchOfTheDay() throws Exception {
		configure(serviceApi(servicePort), ReportPolicy.ONLY_DAILY, ReportPolicy.BATCH_ON_REALTIME);
		UEProbAgent.onResume(activity);
		awaitReports(1);

		// a second resume without a pause starts another session
		UEProbAgent.onResume(activity);
		settle();
		awaitCached("terminate");
		awaitCached("launch");
		// Still exactly one report, so the later terminate and launch stayed in the cache.
		assertEquals(1, awaitReports(1).size());
	}
}
