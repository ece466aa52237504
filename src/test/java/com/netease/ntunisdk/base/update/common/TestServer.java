/*
 * Logs each request, then serves it from files. A missing path gets 404, and cutPath gets half its
 * body before the handler throws. Any other path gets the whole body with 200, or with a Range
 * header the bytes from its start offset with 206.
 */
package com.netease.ntunisdk.base.update.common;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helper: an update server on 127.0.0.1 that serves {@link #files} by path and honours "Range: bytes=N-". */
public class TestServer {
    public final Map<String, byte[]> files = new HashMap<>();
    /** Each request as "path Range-header". */
    public final List<String> requests = new ArrayList<>();
    /** A path whose body is cut off halfway: the connection drops. */
    public String cutPath;
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(path + " " + range);
            byte[] body = files.get(path);
            if (null == body) {
                // A length of -1 sends the headers with no body.
                ex.sendResponseHeaders(404, -1);
            } else if (path.equals(cutPath)) {
                // Length 0 declares a chunked body, so the client cannot tell the body is short
                // until the connection breaks.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(body, 0, body.length / 2);
                ex.getResponseBody().flush();
                throw new IOException("connection dropped");
            } else {
                // Stripping non-digits from "bytes=6000-" leaves 6000. Only a start offset is
                // supported, so any end in the range is ignored.
                int start = null == range ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                ex.sendResponseHeaders(null == range ? 200 : 206, body.length - start);
                ex.getResponseBody().write(body, start, body.length - start);
            }
            ex.close();
        });
        server.start();
    }

    public String url(String pPath) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pPath;
    }

    public void stop() {
        server.stop(0);
    }
}
