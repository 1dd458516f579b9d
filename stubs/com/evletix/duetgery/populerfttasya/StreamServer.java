/*
 * Small replacement for the live stream's server, which cannot be had here: started on 127.0.0.1
 * by the tests and the start command. "/stream" plays its audio to each listener, "/7.html" is
 * the status page that counts them ("current,status,peak,max,unique,bitrate,song"), and any other
 * path serves a file that was added to it, for downloads.
 */
package com.evletix.duetgery.populerfttasya;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One handler on the loopback address serves every path and updates its counters under the
 * instance lock. A "/stream" listener counts only while its whole body is being written, and the
 * status field is always 1.
 */
public class StreamServer {
    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Set<InetAddress> listenerAddresses = new HashSet<InetAddress>();
    private final int maxListeners;
    private final int bitrate;
    private final String song;
    private int listeners;
    private int peakListeners;
    private int requests;

    public StreamServer(int port, int maxListeners, int bitrate, String song, byte[] audio) throws IOException {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.song = song;
        addFile("/stream", "audio/mpeg", audio);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void addFile(String path, String type, byte[] data) {
        types.put(path, type);
        files.put(path, data);
    }

    /** How many requests the server has answered. */
    public synchronized int requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            // Every request is counted before routing, including status reads and 404s.
            requests++;
        }
        if (path.equals("/7.html")) {
            String status;
            synchronized (this) {
                status = listeners + ",1," + peakListeners + "," + maxListeners + "," + listenerAddresses.size() + "," + bitrate + "," + song;
            }
            send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes("UTF-8"));
        } else if (path.equals("/stream")) {
            synchronized (this) {
                listeners++;
                peakListeners = Math.max(peakListeners, listeners);
                listenerAddresses.add(exchange.getRemoteAddress().getAddress());
            }
            try {
                send(exchange, types.get(path), files.get(path));
            } finally {
                synchronized (this) {
                    listeners--;
                }
            }
        } else if (files.containsKey(path)) {
            send(exchange, types.get(path), files.get(path));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
