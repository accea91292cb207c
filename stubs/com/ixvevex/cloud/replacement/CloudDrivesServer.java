// Replacement for the Dropbox, Google Drive and OneDrive servers (they can't be had here), for
// tries and tests: it answers the calls the app's clients make (Dropbox's upload and delete_v2;
// Drive v3's folder lookup, a file's name by its id, folder create, resumable upload and delete;
// OneDrive's put and delete by path) and keeps the uploaded files under a folder on this machine,
// each in the folder it was sent to. It listens over HTTP on 127.0.0.1; while refusing, it answers every call 503.
package com.ixvevex.cloud.replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class CloudDrivesServer implements HttpHandler, Closeable {
    private static final Pattern DRIVE_QUERY = Pattern.compile("name='((?:[^'\\\\]|\\\\.)*)' and '([^']*)' in parents");
    private final File root;
    private final HttpServer http;
    /** Drive's ids of the folders and files it holds. */
    private final Map<String, File> items = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    /** How many Drive ids were made: ids are never given twice, even after a delete. */
    private int made;
    public volatile boolean refusing;

    public CloudDrivesServer(File root) throws IOException {
        this.root = root;
        items.put("root", root);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    /** The address of the replacement, for each client's address setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        http.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
            if (refusing) {
                reply(exchange, 503, "");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8"));
            }
            if (path.equals("/2/files/upload")) {
                String to = new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getString("path");
                save(new File(root, to), body);
                reply(exchange, 200, new JSONObject().put("name", new File(to).getName()).put("id", "id:" + to).put("rev", "000000001")
                        .put("client_modified", "2000-01-01T00:00:00Z").put("server_modified", "2000-01-01T00:00:00Z").put("size", body.length).toString());
            } else if (path.equals("/2/files/delete_v2")) {
                String to = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("path");
                delete(new File(root, to));
                reply(exchange, 200, new JSONObject().put("metadata", new JSONObject().put(".tag", "folder").put("name", new File(to).getName()).put("id", "id:" + to)).toString());
            } else if (path.startsWith("/me/drive/root:/") && method.equals("PUT")) {
                save(new File(root, path.substring(16, path.length() - ":/content".length())), body);
                reply(exchange, 201, "{}");
            } else if (path.startsWith("/me/drive/root:/") && method.equals("DELETE")) {
                delete(new File(root, path.substring(16).replaceAll(":$", "")));
                reply(exchange, 204, "");
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                JSONArray files = new JSONArray();
                Matcher match = DRIVE_QUERY.matcher(query.get("q"));
                File found = match.find() && items.containsKey(match.group(2)) ? new File(items.get(match.group(2)), match.group(1).replace("\\'", "'")) : null;
                if (found != null && found.exists()) {
                    files.put(driveFile(found));
                }
                reply(exchange, 200, new JSONObject().put("files", files).toString());
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                File folder = driveTarget(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                folder.mkdirs();
                reply(exchange, 200, driveFile(folder).toString());
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                String id = String.valueOf(uploads.size());
                uploads.put(id, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                reply(exchange, 200, "");
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) {
                File file = driveTarget(uploads.get(query.get("upload_id")));
                save(file, body);
                reply(exchange, 200, driveFile(file).toString());
            } else if (path.startsWith("/drive/v3/files/") && method.equals("GET") && items.containsKey(path.substring(16))) {
                reply(exchange, 200, driveFile(items.get(path.substring(16))).toString());
            } else if (path.startsWith("/drive/v3/files/") && method.equals("DELETE")) {
                delete(items.remove(path.substring(16)));
                reply(exchange, 204, "");
            } else {
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private File driveTarget(JSONObject metadata) throws Exception {
        return new File(items.get(metadata.getJSONArray("parents").getString(0)), metadata.getString("name"));
    }

    private JSONObject driveFile(File file) throws Exception {
        String id = null;
        for (Map.Entry<String, File> item : items.entrySet()) {
            id = item.getValue().equals(file) ? item.getKey() : id;
        }
        if (id == null) {
            id = "id" + ++made;
            items.put(id, file);
        }
        return new JSONObject().put("id", id).put("name", file.getName());
    }

    private static void save(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static void delete(File file) {
        File[] children = file == null ? null : file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        if (file != null) {
            file.delete();
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
