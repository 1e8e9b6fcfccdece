/*
 * Holds a fixed key and token; a null argument leaves that field as an empty string.
 */
package cmcc.ueprob.agent;

class token_pair {
	public token_pair(String k, String t) {
		if (k != null) {
			key = k;
		}
		if (t != null) {
			token = t;
		}
	}
	
	public String getKey() {
		return key;
	}
	
	public String getToken() {
		return token;
	}
	
	private String key = "";
	private String token = "";
}
