import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/*
 * Stand-in for the distributor's ad server, on the loopback address only: /page answers a page
 * text in GameClient's plain format (the first page, asked with server id 0, also lists items),
 * /item answers item bytes of its own. Run: java -cp target/classes AdServer [port]
 */
public class AdServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/page", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                boolean first = ("&" + exchange.getRequestURI().getRawQuery() + "&").indexOf("&ca=0&") >= 0;
                answer(exchange, ("ids=42,a,b,c,d,e,2,f\n" + (first ? "items=7,8\n" : "") + "row=1,0,21,22\nrow=2,0,23,-1").getBytes("UTF-8"));
            }
        });
        server.createContext("/item", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, ("item " + exchange.getRequestURI().getRawQuery()).getBytes("UTF-8"));
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ad server on http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
    }
}
