// Stand-in for the game's version and package server (a game's server, not rebuilt here). On
// 127.0.0.1 port 443 (HTTPS, key store from -Dserver.keystore) it answers
// /game/entry/verCheck with {"data":{"version","size"}} for the newest <version>.zip in its folder
// (version "" when there is none) and serves /packages/<version>.zip from that folder.
// The hosts file and trust store given in surefire's argLine point the game's host names here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VersionServer implements HttpHandler {
    private static final List<HttpServer> running = new ArrayList<>();
    private final File folder;

    private VersionServer(File folder) {
        this.folder = folder;
    }

    /** Serves folder, in place of any folder served before. */
    public static synchronized void serve(File folder) throws Exception {
        stop();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        running.add(https);
        for (HttpServer server : running) {
            server.createContext("/", new VersionServer(folder));
            server.start();
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : running) {
            server.stop(0);
        }
        running.clear();
    }

    /** The newest package, comparing versions number by number; null when there is none. */
    private File newest() {
        List<File> zips = new ArrayList<>();
        for (File f : folder.listFiles()) {
            if (f.getName().endsWith(".zip")) {
                zips.add(f);
            }
        }
        return zips.isEmpty() ? null : Collections.max(zips, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                String[] x = a.getName().split("\\D+"), y = b.getName().split("\\D+");
                for (int i = 0; i < Math.min(x.length, y.length); i++) {
                    int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(x.length, y.length);
            }
        });
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/game/entry/verCheck")) {
            File zip = newest();
            String version = zip == null ? "" : zip.getName().replace(".zip", "");
            long size = zip == null ? 0 : zip.length();
            body = ("{\"data\":{\"version\":\"" + version + "\",\"size\":" + size + "}}").getBytes("UTF-8");
        } else if (path.startsWith("/packages/") && new File(folder, path.substring(10)).isFile()) {
            body = Files.readAllBytes(new File(folder, path.substring(10)).toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
