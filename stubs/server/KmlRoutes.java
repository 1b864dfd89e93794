/*
 * Stand-in for a web server of KML files, which can't be had here. Under /kml/ it serves the files
 * in data/kml/ (KML, KMZ and the images they link to) with their content types; the query of a
 * request, such as the view a network link sends, is not used. A file that is not there gets 404.
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class KmlRoutes {

	private static final String KML = "/kml/";

	private KmlRoutes() {
	}

	static void register(StandInServer server) {
		server.route(KML, KmlRoutes::file);
	}

	private static void file(StandInServer.Call call) throws IOException {
		String name = call.path.substring(KML.length());
		InputStream in = name.contains("..") ? null : KmlRoutes.class.getResourceAsStream("data/kml/" + name);
		if (in == null) {
			call.send(404, "text/plain", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Any other ending, a JPEG image say, is sent as application/octet-stream rather than its
		// real type.
		String type = name.endsWith(".kml") ? "application/vnd.google-earth.kml+xml"
				: name.endsWith(".kmz") ? "application/vnd.google-earth.kmz"
				: name.endsWith(".png") ? "image/png" : "application/octet-stream";
		call.send(200, type, StandInServer.read(in));
	}
}
