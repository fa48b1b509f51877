// Stand-in for the theme server https://themes.example/simpletheme/ (theme_list.json read by ThemeListLoader, and the
// theme images DefaultThemeDetailActivity downloads), which cannot be had. On 127.0.0.1 it serves
// /simpletheme/theme_list.json: a JSON array of {"themeId","imageUrl"} built from the .jpg/.jpeg/.png files of a folder,
// id "N_" + the file name before its first dot (a file already named N_3.jpg keeps id N_3), and /simpletheme/<file>:
// any file of that folder, with Content-Length; anything else is 404.
// Start (JDK 11+, no build needed): java stubs/app/lock/themeserver/ThemeServer.java FOLDER PORT
package app.lock.themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

public class ThemeServer {
    private final HttpServer server;
    private final File folder;

    /**
     * Port 0 takes any free port.
     */
    public ThemeServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/simpletheme/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/simpletheme/".length());
                File file = new File(ThemeServer.this.folder, name);
                if (name.equals("theme_list.json")) {
                    reply(exchange, themeList().getBytes(Charset.forName("UTF-8")));
                } else if (!name.contains("/") && file.isFile()) {
                    reply(exchange, Files.readAllBytes(file.toPath()));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/simpletheme/";
    }

    public String getListUrl() {
        return getBaseUrl() + "theme_list.json";
    }

    public void stop() {
        server.stop(0);
    }

    private String themeList() {
        String[] names = folder.list();
        Arrays.sort(names);
        StringBuilder json = new StringBuilder("[");
        for (String name : names) {
            if (!name.toLowerCase().matches(".+\\.(jpe?g|png)")) {
                continue;
            }
            String id = name.split("\\.")[0];
            if (!id.startsWith("N_")) {
                id = "N_" + id;
            }
            String url;
            try {
                url = new URI(null, null, name, null).toASCIIString();
            } catch (URISyntaxException e) {
                continue;
            }
            json.append(json.length() > 1 ? "," : "").append("{\"themeId\":\"").append(id.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"imageUrl\":\"").append(getBaseUrl()).append(url).append("\"}");
        }
        return json.append("]").toString();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        ThemeServer server = new ThemeServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Theme list: " + server.getListUrl());
    }
}
