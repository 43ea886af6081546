// LiteLLM stand-in (stubs/litellm): not the LiteLLM proxy; serves its model list for the plug-in on loopback.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * LiteLLM stand-in (stubs/litellm), not the LiteLLM proxy: serves on loopback the one call the
 * plug-in's ModelService makes, {@code GET /models} with {@code Authorization: Bearer <key>},
 * answering the model ids it was started with as {@code {"data":[{"id":...},...]}}, and 401 for
 * any other key. Each request is printed as "METHOD path status".
 *
 * <p>Run: {@code java stubs/litellm/LiteLlmStub.java <port> <key> <model id>...} (port 0 takes a
 * free one; the first line printed names the address).
 */
public class LiteLlmStub {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/litellm/LiteLlmStub.java <port> <key> <model id>...");
            System.exit(2);
        }
        String authorization = "Bearer " + args[1];
        List<String> ids = List.of(args).subList(2, args.length);
        String models = ids.stream()
                .map(id -> "{\"id\":\"" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"object\":\"model\"}")
                .collect(Collectors.joining(",", "{\"object\":\"list\",\"data\":[", "]}"));

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        // HttpServer contexts match by path prefix, so /models/x also gets the list; the LiteLLM
        // proxy also serves /v1/models, which gets 404 here.
        server.createContext("/models", exchange -> {
            int status = 200;
            String body = models;
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "{\"error\":{\"message\":\"Method not allowed\"}}";
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = "{\"error\":{\"message\":\"Invalid API key\"}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        });
        server.start();
        System.out.println("LiteLLM stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
