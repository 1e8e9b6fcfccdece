/*
 * Checks how UEProbAgent.InitialConfig copies a ConfigJSON into the static fields of
 * PublicResource. Every value that is set lands in its field, and an empty service address makes
 * the call return false. A session timer below the floor, and values left unset, fall back to
 * defaults. This class does not extend AgentTestBase, so no collection service or Activity is set
 * up here.
 */
package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {

	@Test
	public void initialConfigPutsEveryValueInPlace() throws Exception {
		ConfigJSON config = new ConfigJSON();
		config.set_service_api("http://collector.example/TRACEProbeService/accept");
		config.set_session_timer(45000);
		config.set_proxy_addr("proxy.example");
		config.set_proxy_port(3128);
		config.set_batch_policy(ReportPolicy.BATCH_ON_REALTIME);
		config.set_upload_policy(ReportPolicy.ONLY_FLUSH);
		config.set_flag_get_location(true);

		assertTrue(UEProbAgent.InitialConfig(config));
		assertEquals("http://collector.example/TRACEProbeService/accept", PublicResource.webservice_log_api);
		assertEquals(45000, PublicResource.new_session_timer);
		assertEquals("proxy.example", PublicResource.wifi_proxy_addr);
		assertEquals(3128, PublicResource.wifi_proxy_port);
		assertEquals(ReportPolicy.BATCH_ON_REALTIME, PublicResource.flag_batch_policy);
		assertEquals(ReportPolicy.ONLY_FLUSH, PublicResource.flag_upload_policy);
		assertTrue(PublicResource.flag_user_location_open);
	}

	@Test
	public void emptyServiceApiIsRefused() throws Exception {
		ConfigJSON config = new ConfigJSON();
		config.set_service_api("");
		// Only the return value is checked; the test does not look at what PublicResource holds
		// afterwards.
		assertFalse(UEProbAgent.InitialConfig(config));
	}

	@Test
	public void shortSessionTimerAndMissingValuesTakeTheirDefaults() throws Exception {
		ConfigJSON config = new ConfigJSON();
		config.set_service_api("http://collector.example/TRACEProbeService/accept");
		config.set_session_timer(1000);

		assertTrue(UEProbAgent.InitialConfig(config));
		// 1000 ms is raised to 3000, the same value AgentTestBase.configure sets.
		assertEquals(3000, PublicResource.new_session_timer);
		assertEquals(ReportPolicy.BATCH_AT_TERMINATE, PublicResource.flag_batch_policy);
		assertEquals(ReportPolicy.ONLY_WIFI, PublicResource.flag_upload_policy);
		assertNull(PublicResource.wifi_proxy_addr);
		assertEquals(0, PublicResource.wifi_proxy_port);
		assertFalse(PublicResource.flag_user_location_open);
	}
}
