/*
 * Checks the route an upload takes. With a proxy configured on Wi-Fi, the request goes to the
 * proxy, which receives the service address in absolute form. Without a proxy it goes straight to
 * the service, including on mobile with no APN name and on a device with no mobile network.
 */
package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

public class ProxyTest extends AgentTestBase {

	@Test
	public void configuredProxyCarriesTheReportOnWifi() throws Exception {
		ConfigJSON config = new ConfigJSON();
		// The host in this address is never contacted. The report can only arrive because the
		// proxy address and port point at the local collection service, which accepts absolute
		// request targets.
		config.set_service_api("http://trace.example:8080/TRACEProbeService/accept");
		config.set_proxy_addr("127.0.0.1");
		config.set_proxy_port(servicePort);
		config.set_upload_policy(ReportPolicy.ANYTIME);
		config.set_batch_policy(ReportPolicy.BATCH_ON_REALTIME);
		UEProbAgent.InitialConfig(config);

		UEProbAgent.onEvent(activity, "proxied");

		assertEquals("proxied", body(awaitReports(1).get(0), "event").getJSONObject(0).getString("tag"));
	}

	@Test
	public void withoutProxyTheRequestGoesDirect() throws Exception {
		configure(serviceApi(servicePort), ReportPolicy.ANYTIME, ReportPolicy.BATCH_ON_REALTIME);

		// On Wi-Fi with no proxy configured, no proxy address is found.
		assertNull(Utilities.GetNetworkProxyAddr(context));
		UEProbAgent.onEvent(activity, "direct");

		assertEquals("direct", body(awaitReports(1).get(0), "event").getJSONObject(0).getString("tag"));

		// mobile with no APN name, then a Wi-Fi-only device with no mobile network at all
		onNetwork(ConnectivityManager.TYPE_MOBILE, null);
		UEProbAgent.onEvent(activity, "no apn");
		assertEquals("no apn", body(awaitReports(2).get(1), "event").getJSONObject(0).getString("tag"));
		onNetwork(ConnectivityManager.TYPE_WIFI, null);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		UEProbAgent.onEvent(activity, "no radio");
		assertEquals("no radio", body(awaitReports(3).get(2), "event").getJSONObject(0).getString("tag"));
	}
}
