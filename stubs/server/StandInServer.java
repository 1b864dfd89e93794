/*
 * Stand-in for the map, feature, geocode, geoprocessing, portal, WMTS and KML servers that the
 * map SDK part talks to, which can't be had here. One HTTP and one HTTPS listener on free ports
 * of localhost serve the routes that the route classes beside this file register, from the data
 * files under stubs/server/data. The HTTPS certificate is in standin.jks, which the tests trust
 * through javax.net.ssl.trustStore.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public final class StandInServer {

	/** The JSON library of the stand-ins. */
	public static final ObjectMapper JSON = new ObjectMapper();

	private static final String HTTP_PORT = "standin.http.port";
	private static final String HTTPS_PORT = "standin.https.port";

	/** Something that answers the requests under one path. */
	public interface Route {
		void answer(Call call) throws IOException;
	}

	private final HttpServer http;
	private final HttpsServer https;

	private StandInServer() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = StandInServer.class.getResourceAsStream("standin.jks")) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		http.setExecutor(Executors.newCachedThreadPool());
		https.setExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Starts the server once for this JVM (tests in other class loaders find its ports in the
	 * system properties) and returns the base URL of the HTTP listener, e.g. http://localhost:4711.
	 */
	public static synchronized String http() {
		start();
		return "http://localhost:" + System.getProperty(HTTP_PORT);
	}

	/** The base URL of the HTTPS listener. */
	public static synchronized String https() {
		start();
		return "https://localhost:" + System.getProperty(HTTPS_PORT);
	}

	private static void start() {
		if (System.getProperty(HTTP_PORT) != null)
			return;
		try {
			StandInServer server = new StandInServer();
			// the routes of the route classes beside this file
			TokenRoutes.register(server);
			PortalRoutes.register(server);
			ServiceRoutes.register(server);
			GeocodeRoutes.register(server);
			KmlRoutes.register(server);
			GpRoutes.register(server);
			ReplicaRoutes.register(server);
			WmtsRoutes.register(server);
			server.http.start();
			server.https.start();
			System.setProperty(HTTP_PORT, String.valueOf(server.http.getAddress().getPort()));
			System.setProperty(HTTPS_PORT, String.valueOf(server.https.getAddress().getPort()));
		} catch (Exception e) {
			throw new IllegalStateException("the stand-in server did not start", e);
		}
	}

	/** Serves the route under the path on both listeners. */
	void route(String path, final Route route) {
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route.answer(new Call(exchange));
				} catch (RuntimeException e) {
					new Call(exchange).error(500, String.valueOf(e));
				} finally {
					exchange.close();
				}
			}
		};
		http.createContext(path, handler);
		https.createContext(path, handler);
	}

	/** All the bytes of the stream, which is then closed. */
	public static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Reads a data file under stubs/server/data. */
	public static JsonNode data(String name) throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream("data/" + name)) {
			return JSON.readTree(in);
		}
	}

	/** One request and its answer. */
	public static final class Call {

		public final HttpExchange exchange;
		public final String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			this.path = exchange.getRequestURI().getPath();
			parse(exchange.getRequestURI().getRawQuery());
			body = read(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			// Only a form-urlencoded body is parsed into params, so param() never sees the text
			// fields of a multipart/form-data body (only part() reads those), whereas the real
			// REST endpoints also take their other parameters from such a body's fields.
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.UTF_8));
		}

		private void parse(String query) throws IOException {
			if (query == null || query.isEmpty())
				return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		public String param(String name) {
			return params.get(name);
		}

		/**
		 * The file part of the name in a multipart/form-data body: {file name, content type, bytes
		 * (ISO-8859-1 text)}; null when there is none.
		 */
		public String[] part(String name) {
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
					.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
			if (!boundary.find())
				return null;
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
				int end = part.indexOf("\r\n\r\n");
				String headers = end < 0 ? "" : part.substring(0, end);
				Matcher file = Pattern.compile("name=\"" + Pattern.quote(name) + "\"; filename=\"([^\"]*)\"").matcher(headers);
				Matcher type = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(headers);
				if (file.find())
					return new String[] { file.group(1), type.find() ? type.group(1) : "application/octet-stream",
							part.substring(end + 4, part.length() - 2) };
			}
			return null;
		}

		public void send(int status, String contentType, byte[] bytes) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}

		/** Answers with the JSON of the value (a JsonNode, a Map, a List, ...). */
		public void json(Object value) throws IOException {
			send(200, "text/plain;charset=UTF-8", JSON.writeValueAsBytes(value));
		}

		/** Answers with the REST error object, which services send with status 200. */
		public void error(int code, String message) throws IOException {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("code", code);
			error.put("message", message);
			error.put("details", new String[0]);
			Map<String, Object> body = new LinkedHashMap<String, Object>();
			body.put("error", error);
			json(body);
		}
	}
}
