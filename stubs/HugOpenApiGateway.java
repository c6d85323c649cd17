// Stand-in for the 58.com HugOpenAPI token gateway (token/get_token, token/refresh_token), on 127.0.0.1.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

public class HugOpenApiGateway {

    public static void main(String[] args) throws Exception {
        Map<String, String> secrets = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            String[] client = args[i].split(":", 2);
            secrets.put(client[0], client[1]);
        }
        Map<String, String> tokens = new HashMap<String, String>();
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(args[0])), 0);
        server.createContext("/gateway/token/", exchange -> {
            Map<String, String> query = new HashMap<String, String>();
            for (String part : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] pair = part.split("=", 2);
                query.put(pair[0], URLDecoder.decode(pair[pair.length - 1], StandardCharsets.UTF_8));
            }
            String clientId = query.get("clientId");
            String secret = secrets.get(clientId);
            boolean get = exchange.getRequestURI().getPath().endsWith("/get_token");
            String body;
            if (secret == null || !HexFormat.of().formatHex(sha.digest((secret + "hugopenapi.58.com"
                    + query.get("timeSign")).getBytes(StandardCharsets.UTF_8))).equals(query.get("signature"))) {
                body = "{\"code\":400101,\"msg\":\"wrong clientId or signature\"}";
            } else if (get && tokens.containsKey(clientId)) {
                body = "{\"code\":400102,\"msg\":\"token exists, refresh it\"}";
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(clientId, token);
                body = "{\"code\":0,\"access_token\":\"" + token + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("gateway stand-in at http://127.0.0.1:" + args[0] + "/gateway");
    }
}
