package cmcc.ueprob.agent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a string's UTF-8 bytes, on one line, as the upload form carries it.
 */
class Base64Encoder {

	private final String m_Content;

	Base64Encoder(String content) {
		m_Content = content;
	}

	public String processString() {
		return Base64.getEncoder().encodeToString(m_Content.getBytes(StandardCharsets.UTF_8));
	}
}
