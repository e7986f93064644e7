// Part of the stand-in for the parking backend (see BackendServer): one HTTP request, with its
// query, form, JSON or multipart body read by the body's shape rather than by its header.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Req {

    /** One part of a multipart body. */
    static final class Part {
        String name = "";
        String filename;
        byte[] data = new byte[0];
    }

    private static final Pattern SESSION = Pattern.compile("SESSION=([^;\\s]+)");

    final String method;
    final String path;
    final Map<String, String> query;
    final Map<String, String> form = new HashMap<>();
    final Map<String, Part> parts = new HashMap<>();
    final List<String> cookieHeaders;
    JSONObject json;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getPath();
        query = parsePairs(ex.getRequestURI().getRawQuery());
        cookieHeaders = ex.getRequestHeaders().get("Cookie");
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        parseBody(body, ex.getRequestHeaders().getFirst("Content-Type"));
    }

    private void parseBody(byte[] body, String contentType) {
        if (body.length == 0) {
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("--")) {
            parseMultipart(body, contentType);
        } else if (text.startsWith("{")) {
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                json = null;
            }
        } else if (!text.startsWith("[")) {
            form.putAll(parsePairs(text));
        }
    }

    private void parseMultipart(byte[] body, String contentType) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = null;
        if (contentType != null) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (m.find()) {
                boundary = m.group(1);
            }
        }
        if (boundary == null || !raw.contains("--" + boundary)) {
            int eol = raw.indexOf("\r\n");
            if (eol < 3) {
                return;
            }
            boundary = raw.substring(2, eol);
        }
        String delim = "--" + boundary;
        int pos = raw.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (raw.startsWith("--", start)) {
                break;
            }
            if (raw.startsWith("\r\n", start)) {
                start += 2;
            }
            int next = raw.indexOf("\r\n" + delim, start);
            if (next < 0) {
                break;
            }
            String chunk = raw.substring(start, next);
            int headEnd = chunk.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                String head = new String(chunk.substring(0, headEnd).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
                Part part = new Part();
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    part.name = name.group(1);
                }
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (file.find()) {
                    part.filename = file.group(1);
                }
                part.data = chunk.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(part.name, part);
            }
            pos = next + 2;
        }
    }

    private static Map<String, String> parsePairs(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A named value from the query, the form, the JSON body or a text part; null when absent. */
    String param(String name) {
        if (query.containsKey(name)) {
            return query.get(name);
        }
        if (form.containsKey(name)) {
            return form.get(name);
        }
        if (json != null && json.has(name) && !json.isNull(name)) {
            return json.opt(name).toString();
        }
        Part part = parts.get(name);
        if (part != null && part.filename == null) {
            return new String(part.data, StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Like param, with "" for an absent value. */
    String str(String name) {
        String value = param(name);
        return value == null ? "" : value.trim();
    }

    /** The uploaded file of the given part name, or null. */
    Part file(String name) {
        Part part = parts.get(name);
        return part != null && part.data.length > 0 ? part : null;
    }

    /** Every SESSION value the Cookie headers carry. */
    List<String> sessionValues() {
        List<String> values = new java.util.ArrayList<>();
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                Matcher m = SESSION.matcher(header);
                while (m.find()) {
                    values.add(m.group(1));
                }
            }
        }
        return values;
    }
}
