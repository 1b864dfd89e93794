/*
 * Stand-in for the land-records server (www.land-records.example), which can't be had here.
 * It answers the two pages the app calls, apps/getData.php and apps/new_track_file.php, from the
 * land files in files.json beside it. The hosts file stubs/hosts points the server's name at
 * 127.0.0.1, where this listens on port 80.
 */
package landrecords;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LandRecordsServer {

    /** The pages start with two characters before their JSON; both clients drop them. */
    private static final String LEAD = "\r\n";

    private final JSONObject files;

    private LandRecordsServer(JSONObject files) {
        this.files = files;
    }

    /** Starts the server unless one already listens on port 80 of this machine. */
    public static void start() throws IOException, JSONException {
        JSONObject files;
        try (InputStream in = LandRecordsServer.class.getResourceAsStream("files.json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            files = new JSONObject(scanner.useDelimiter("\\A").next());
        }
        LandRecordsServer records = new LandRecordsServer(files);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/apps/getData.php", exchange -> answer(exchange, () -> records.signedFile(fileNumber(exchange))));
        server.createContext("/apps/new_track_file.php", exchange -> answer(exchange, () -> records.history(fileNumber(exchange))));
        server.setExecutor(null);
        server.start();
    }

    private static String fileNumber(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("txtSearchFile=")) {
                    return URLDecoder.decode(pair.substring("txtSearchFile=".length()), "UTF-8");
                }
            }
        }
        return "";
    }

    /** getData.php: a signed file's details, or an error for a number that is unknown or not signed. */
    private JSONObject signedFile(String number) throws JSONException {
        JSONObject file = files.optJSONObject(number);
        if (file == null || !file.optBoolean("signed")) {
            return new JSONObject().put("error", "TRUE").put("error_msg", "File " + number + " is not signed");
        }
        JSONObject details = new JSONObject();
        for (String field : new String[] {"name", "date_of_application", "purpose", "location", "size"}) {
            details.put(field, file.getString(field));
        }
        return new JSONObject().put("error", "FALSE").put("file_msg", new JSONArray().put(details));
    }

    /** new_track_file.php: the file's history entries, or an error for an unknown number. */
    private JSONObject history(String number) throws JSONException {
        JSONObject file = files.optJSONObject(number);
        if (file == null) {
            return new JSONObject().put("error", true);
        }
        return new JSONObject().put("error", false).put("history", file.getJSONArray("history"));
    }

    private interface Page {
        JSONObject answer() throws IOException, JSONException;
    }

    private static void answer(HttpExchange exchange, Page page) throws IOException {
        byte[] bytes;
        try {
            bytes = (LEAD + page.answer()).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
