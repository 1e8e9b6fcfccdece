package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProxyTest extends AgentTestBase {

	@Test
	public void configuredProxyCarriesTheReportOnWifi() throws Exception {
		ConfigJSON config = new ConfigJSON();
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

		assertNull(Utilities.GetNetworkProxyAddr(context));
		UEProbAgent.onEvent(activity, "direct");

		assertEquals("direct", body(awaitReports(1).get(0), "event").getJSONObject(0).getString("tag"));
	}
}
