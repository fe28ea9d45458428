package com.norvelia.client;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's update server: serves the files of one folder by GET on 127.0.0.1,
 * and 404 for a file that is not there.
 */
public class UpdateServer implements AutoCloseable {
    private final HttpServer mServer;

    /**
     * A port of 0 takes a free one.
     */
    public UpdateServer(File folder, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    /**
     * The root address to give to norvelia.update.root.
     */
    public String root() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @Override public void close() {
        mServer.stop(0);
    }
}
