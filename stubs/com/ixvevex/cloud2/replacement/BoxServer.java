/*
 * Replacement: Box's REST server, which can't be had here. A BoxConfig whose serverUrl points at
 * it (http://127.0.0.1:port) reaches it. It keeps the uploaded files of its root folder in a local
 * folder and answers the calls BoxCloudClient makes: upload a file, list the root folder, delete a
 * file; a request without the access token it was given is refused (401).
 */
package com.ixvevex.cloud2.replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class BoxServer extends NanoHTTPD {
    private final File folder;
    private final String token;

    public BoxServer(File folder, String token) {
        super("127.0.0.1", 0);
        this.folder = folder;
        this.token = token;
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    private Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json", body.toString());
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!("Bearer " + token).equals(session.getHeaders().get("authorization"))) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "");
        }
        String uri = session.getUri();
        try {
            if (session.getMethod() == Method.POST && uri.equals("/api/2.0/files/content")) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                String name = new JSONObject(session.getParms().get("attributes")).getString("name");
                Files.copy(new File(files.get("file")).toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return json(Response.Status.CREATED, new JSONObject().put("entries", new JSONArray().put(entry(name))));
            }
            if (session.getMethod() == Method.GET && uri.equals("/api/2.0/folders/0/items")) {
                JSONArray entries = new JSONArray();
                for (String name : folder.list()) {
                    entries.put(entry(name));
                }
                return json(Response.Status.OK, new JSONObject().put("entries", entries));
            }
            if (session.getMethod() == Method.DELETE && uri.startsWith("/api/2.0/files/")) {
                File file = new File(folder, uri.substring("/api/2.0/files/".length()));
                return newFixedLengthResponse(file.delete() ? Response.Status.NO_CONTENT : Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
            }
        } catch (IOException | ResponseException | org.json.JSONException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }

    /** A file's entry; its id is its name in the folder. */
    private static JSONObject entry(String name) throws org.json.JSONException {
        return new JSONObject().put("type", "file").put("id", name).put("name", name);
    }
}
