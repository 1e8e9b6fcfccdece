/*
 * Stand-in for the collection service that the agent reports to: a small working replacement,
 * JDK only, for local runs and the tests. It is not the real service.
 *
 *   java stubs/CollectionService.java <port> <report-file>
 *
 * For each POST to /TRACEProbeService/accept it takes the form field "content", decodes its
 * Base64, prints the report (the JSON {header, body}) on a line of its own, appends it to the
 * report file and answers 200. A request without that field, or whose field is not Base64, gets
 * 400. The request target may be in absolute form, as a proxy receives it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

public class CollectionService {

	private static final String FIELD = "content";

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path reportFile = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/TRACEProbeService/accept", exchange -> accept(exchange, reportFile));
		server.start();
		System.out.println("collection service stand-in on port " + port + ", reports to " + reportFile);
	}

	private static void accept(HttpExchange exchange, Path reportFile) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String report = null;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && FIELD.equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8))) {
				try {
					byte[] decoded = Base64.getDecoder().decode(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
					report = new String(decoded, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException notBase64) {
					report = null;
				}
			}
		}
		int status = 400;
		if (report != null) {
			synchronized (CollectionService.class) {
				System.out.println(report);
				Files.writeString(reportFile, report + "\n", StandardCharsets.UTF_8,
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			status = 200;
		}
		byte[] answer = (status == 200 ? "OK" : "Bad Request").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
