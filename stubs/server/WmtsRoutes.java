/*
 * Stand-in for a WMTS of a map server, which can't be had here. Under
 * /gis/rest/services/Cadastral/MapServer/WMTS it serves the capabilities document in
 * data/wmts/Cadastral.xml, with {server} made the listener's base URL, both at the REST path
 * (/1.0.0/WMTSCapabilities.xml) and for the KVP request (?SERVICE=WMTS&REQUEST=GetCapabilities,
 * names in any case). Any other KVP request gets an OGC exception report; other paths get 404.
 * It serves no tiles.
 */
package server;

import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class WmtsRoutes {

	private static final String WMTS = "/gis/rest/services/Cadastral/MapServer/WMTS";

	private WmtsRoutes() {
	}

	static void register(StandInServer server) {
		server.route(WMTS, WmtsRoutes::answer);
	}

	private static void answer(StandInServer.Call call) throws IOException {
		String rest = call.path.substring(WMTS.length());
		if ("/1.0.0/WMTSCapabilities.xml".equals(rest)) {
			capabilities(call);
		} else if (!rest.isEmpty() && !"/".equals(rest)) {
			call.send(404, "text/plain", ("No such resource: " + call.path).getBytes(StandardCharsets.UTF_8));
		} else if ("WMTS".equalsIgnoreCase(param(call, "SERVICE")) && "GetCapabilities".equalsIgnoreCase(param(call, "REQUEST"))) {
			capabilities(call);
		} else {
			String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows/1.1\" version=\"1.1.0\">"
					+ "<ows:Exception exceptionCode=\"OperationNotSupported\" locator=\"REQUEST\"/></ows:ExceptionReport>";
			call.send(400, "application/xml", report.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A KVP parameter, whose name may come in any case. */
	private static String param(StandInServer.Call call, String name) {
		for (Map.Entry<String, String> param : call.params.entrySet())
			if (param.getKey().equalsIgnoreCase(name))
				return param.getValue();
		return null;
	}

	private static void capabilities(StandInServer.Call call) throws IOException {
		byte[] document = StandInServer.read(WmtsRoutes.class.getResourceAsStream("data/wmts/Cadastral.xml"));
		String server = call.exchange instanceof HttpsExchange ? StandInServer.https() : StandInServer.http();
		String xml = new String(document, StandardCharsets.UTF_8).replace("{server}", server);
		call.send(200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
	}
}
