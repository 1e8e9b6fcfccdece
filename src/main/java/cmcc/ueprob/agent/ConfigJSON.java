/*
 * A JSONObject subclass that holds the agent's configuration under fixed key names. Each setter
 * stores one typed value under its key constant, replaces any earlier value for that key, and
 * passes on any JSONException from put.
 */
package cmcc.ueprob.agent;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJSON extends JSONObject {

	/**
	 * These constants are also the JSON field names, so renaming one changes the serialized
	 * configuration.
	 */
	public static final String service_api = "service_api";
	public static final String session_timer = "session_timer";
	public static final String proxy_addr = "proxy_addr";
	public static final String proxy_port = "proxy_port";
	public static final String batch_policy = "batch_policy";
	public static final String upload_policy = "upload_policy";
	public static final String flag_get_location = "flag_get_location";

	public void set_service_api(String serviceAPI) throws JSONException {
		this.put(service_api, serviceAPI);
	}
	
	public void set_session_timer(long sessionTimer) throws JSONException {
		this.put(session_timer, sessionTimer);
	}
	
	public void set_proxy_addr(String proxyAddr) throws JSONException {
		this.put(proxy_addr, proxyAddr);
	}
	
	public void set_proxy_port(int proxyPort) throws JSONException {
		this.put(proxy_port, proxyPort);
	}
	
	public void set_batch_policy(int batchPolicy) throws JSONException {
		this.put(batch_policy, batchPolicy);
	}
	
	public void set_upload_policy(int uploadPolicy) throws JSONException {
		this.put(upload_policy, uploadPolicy);
	}
	
	public void set_flag_get_location(boolean isFlag) throws JSONException {
		this.put(flag_get_location, isFlag);
	}
}
