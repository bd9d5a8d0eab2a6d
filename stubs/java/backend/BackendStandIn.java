package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the library's backend (api.backend.example), which can't be had here: a small HTTP
 * server on 127.0.0.1 that answers the paths InternetHelper calls from each request and from its
 * data file (stubs/backend-data.json: per appId the config, the promotions and the setting IAA),
 * serves the promotion images beside that file under /prod/static/, and records every request.
 */
public class BackendStandIn {
    /** One request as received. */
    public static class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final JSONObject body;

        Hit(String method, String path, String query, JSONObject body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final File dataFile;
    private final JSONObject data;
    private final List<Hit> hits = new ArrayList<>();
    private HttpServer server;

    public BackendStandIn(File dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        this.data = new JSONObject(new String(read(dataFile), "UTF-8"));
    }

    /** Starts the server on a free port of 127.0.0.1 and answers that port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (JSONException e) {
                    answer(exchange, 500, "application/json", "{}".getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data of one app; changes to it shape the later answers. */
    public JSONObject app(String appId) throws JSONException {
        synchronized (data) {
            return data.getJSONObject("apps").getJSONObject(appId);
        }
    }

    /** The requests received so far on the given path. */
    public List<Hit> hits(String path) {
        List<Hit> found = new ArrayList<>();
        synchronized (hits) {
            for (Hit hit : hits) {
                if (hit.path.equals(path)) {
                    found.add(hit);
                }
            }
        }
        return found;
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] raw = read(exchange.getRequestBody());
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, "UTF-8"));
        synchronized (hits) {
            hits.add(new Hit(exchange.getRequestMethod(), path, query, body));
        }

        if (path.startsWith("/prod/static/")) {
            File image = new File(dataFile.getParentFile(), path.substring("/prod/static/".length()));
            if (image.isFile() && image.getParentFile().equals(dataFile.getParentFile())) {
                answer(exchange, 200, "image/png", read(image));
            } else {
                answer(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }

        JSONObject reply;
        synchronized (data) {
            reply = reply(path, query, body);
        }
        answer(exchange, reply == null ? 404 : 200, "application/json",
                (reply == null ? "{}" : reply.toString()).getBytes("UTF-8"));
    }

    private JSONObject reply(String path, String query, JSONObject body) throws JSONException {
        if (path.equals("/prod/client/register")) {
            return new JSONObject().put("success", !body.isNull("uuid") && !body.isNull("appId"));
        }
        if (path.equals("/prod/client/getconfig")) {
            JSONObject app = findApp(body.optString("appId"));
            return app == null ? new JSONObject() : new JSONObject(app.getJSONObject("config").toString());
        }
        if (path.equals("/prod/client/getiaa")) {
            return promotionAnswer(body);
        }
        if (path.startsWith("/prod/client/getiaa/")) {
            JSONObject app = findApp(queryValue(query, "appId"));
            int id = Integer.parseInt(path.substring("/prod/client/getiaa/".length()));
            JSONArray promotions = app == null ? new JSONArray() : app.getJSONArray("promotions");
            for (int i = 0; i < promotions.length(); i++) {
                if (promotions.getJSONObject(i).getInt("id") == id) {
                    return promotions.getJSONObject(i);
                }
            }
            return null;
        }
        // The action log and the first-open link are only recorded.
        return new JSONObject();
    }

    /**
     * The first promotion of the app not yet in the history and whose target app is not
     * installed, the app's setting IAA, and the target apps to check on the device.
     */
    private JSONObject promotionAnswer(JSONObject body) throws JSONException {
        JSONObject app = findApp(body.optString("appId"));
        JSONObject reply = new JSONObject();
        if (app == null) {
            return reply;
        }
        String history = body.optString("iaaHistory");
        List<String> seen = Arrays.asList(history.split(","));
        JSONArray installedApps = body.optJSONArray("installedApps");
        List<String> installed = new ArrayList<>();
        for (int i = 0; installedApps != null && i < installedApps.length(); i++) {
            installed.add(installedApps.getString(i));
        }
        JSONArray promotions = app.getJSONArray("promotions");
        JSONArray appsToCheck = new JSONArray();
        for (int i = 0; i < promotions.length(); i++) {
            JSONObject promotion = promotions.getJSONObject(i);
            String appTo = promotion.optString("appTo");
            if (!appTo.isEmpty()) {
                appsToCheck.put(appTo);
            }
            String id = String.valueOf(promotion.getInt("id"));
            if (!reply.has("iaa") && !seen.contains(id) && !installed.contains(appTo)) {
                JSONObject iaa = new JSONObject(promotion.toString());
                iaa.put("iaaHistory", history.isEmpty() ? id : history + "," + id);
                reply.put("iaa", iaa);
            }
        }
        if (app.has("settingIaa")) {
            reply.put("settingIaa", app.getJSONObject("settingIaa"));
        }
        reply.put("needCheckInstallApps", appsToCheck.toString());
        return reply;
    }

    private JSONObject findApp(String appId) throws JSONException {
        return data.getJSONObject("apps").optJSONObject(appId);
    }

    private static String queryValue(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
