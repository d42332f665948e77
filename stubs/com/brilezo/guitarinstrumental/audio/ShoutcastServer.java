// A stand-in for a SHOUTcast live-stream server (outside code, not part of the app): it streams
// filler audio bytes at "/" to its listeners, serves "/7.html" with the status line computed from
// its own state, and serves the files of a folder by name. Bound to 127.0.0.1 only.
package com.brilezo.guitarinstrumental.audio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShoutcastServer {

    private final int port;
    private final File folder;
    private final String song;
    private final int maxListeners, bitrate;
    /** The address of each listener connected to the stream now, one entry per connection. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;

    /** A server on the given port (0: any free one) serving the files of folder (may be null). */
    public ShoutcastServer(int port, File folder) {
        this(port, folder, "", 32, 128);
    }

    public ShoutcastServer(int port, File folder, String song, int maxListeners, int bitrate) {
        this.port = port;
        this.folder = folder;
        this.song = song;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port bound, for a server started on port 0. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private synchronized String statusLine() {
        return listeners.size() + "," + (running ? 1 : 0) + "," + peakListeners + "," + maxListeners
                + "," + new HashSet<>(listeners).size() + "," + bitrate + "," + song;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html",
                        ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/") || path.equals("/;")) {
                stream(exchange);
            } else {
                File file = folder == null ? null : new File(folder, path.substring(1));
                if (file != null && file.isFile() && !path.contains("..")) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    send(exchange, 200, type != null ? type : "application/octet-stream",
                            Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Streams silence at the bitrate, in tenths of a second, while the listener stays connected. */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            // Listeners are never turned away here, even past maxListeners, which only appears in
            // the status line; a real SHOUTcast server refuses new listeners once it is full.
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // This sends a plain HTTP 200 with only the icy-br header, whereas a SHOUTcast v1
            // server answers with an "ICY 200 OK" status line and more icy- headers.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Each chunk holds zero bytes, not encoded audio frames. At 128 kbps, 128*1000/8/10
            // gives 1600 bytes every 100 ms.
            byte[] chunk = new byte[bitrate * 1000 / 8 / 10];
            while (running) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException disconnected) {
            // The listener went away or the server stopped.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }
}
