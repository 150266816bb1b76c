// Stand-in for the ads server, which can't be had here: a plain HTTP server (JDK only) that answers
// /ads/ads.php with the JSON array in the file given as the first argument, and /ads/<package>/banner.png
// with the placeholder banner.png beside that file. It listens on 127.0.0.1 at the port given as the
// second argument; the app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so requests
// come with the absolute URL as their target.
// Run: java stubs/AdsServer.java stubs/ads.json 8099

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdsServer {
    public static void main(String[] args) throws Exception {
        Path json = Paths.get(args[0]);
        Path banner = json.resolveSibling("banner.png");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/ads/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            Path file = path.equals("/ads/ads.php") ? json : path.endsWith("/banner.png") ? banner : null;
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", file == json ? "application/json" : "image/png");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Ads server stand-in on 127.0.0.1:" + args[1]);
    }
}
