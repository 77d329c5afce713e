/*
 * Common part of the stand-in servers in stubs/server (the real servers can't be had): plain HTTP on
 * 127.0.0.1 through the JDK's HttpServer, one request at a time, with the query, a url-encoded form and
 * the fields of a multipart form decoded for the subclass, which keeps the server's state (the body as
 * it came is there too).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StandInServer implements HttpHandler {

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        /** Query, url-encoded form and multipart text fields. */
        public final Map<String, String> params = new HashMap<String, String>();
        /** Multipart file fields. */
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();
        /** The body as it came. */
        public byte[] body;

        Request(String method, String path, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.headers = headers;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    public static class Response {
        final int status;
        final String contentType;
        final byte[] body;
        String location;

        public Response(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json);
        }

        public static Response redirect(String location) {
            Response response = new Response(302, "text/plain", "");
            response.location = location;
            return response;
        }
    }

    private HttpServer server;

    /** Handles one decoded request; an exception answers 500. */
    protected abstract Response handle(Request request) throws Exception;

    /** Starts listening on 127.0.0.1 at the port, once. */
    public synchronized void start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this);
            server.start();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            decodeForm(exchange.getRequestURI().getRawQuery(), request.params);
            byte[] body = request.body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                decodeMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
            } else if (body.length > 0 && (type == null || !type.startsWith("application/json"))) {
                decodeForm(new String(body, StandardCharsets.UTF_8), request.params);
            }
            synchronized (this) {
                response = handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.json(500, "{\"error\":" + org.json.JSONObject.quote(String.valueOf(e)) + "}");
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.location != null) {
            exchange.getResponseHeaders().set("Location", response.location);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
    }

    private static void decodeForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void decodeMultipart(byte[] body, String boundary, Request into) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int end = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (end < 0 || nameAt < 0 || nameAt > end) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            byte[] value = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, end).contains("filename=")) {
                into.files.put(name, value);
            } else {
                into.params.put(name, new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
