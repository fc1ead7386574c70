// Stand-in for DeepSeek's chat-completions service, which can't be reached here: a small loopback server.
package com.sx.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers each chat-completions request from its prompt: the decision JSON held in the player's
 * latest line of the prompt's conversation section, if that line holds one, else a reply to that line;
 * nothing to say when the hive already answered the latest line.
 */
public final class ModelServer {

    private static final String SECTION_START = "========== 最近对话 ==========";
    private static final String SECTION_END = "========== 长期记忆";
    private static final String PLAYER_PREFIX = "玩家：";

    private final HttpServer http;
    private volatile String lastPrompt;

    private ModelServer(HttpServer http) {
        this.http = http;
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static ModelServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ModelServer server = new ModelServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The prompt of the latest request, or null. */
    public String lastPrompt() {
        return lastPrompt;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        String out;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            out = "{\"error\":{\"message\":\"POST only\"}}";
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            status = 401;
            out = "{\"error\":{\"message\":\"missing API key\"}}";
        } else {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray messages = request.getAsJsonArray("messages");
            String prompt = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
            lastPrompt = prompt;
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", answer(prompt));
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject response = new JsonObject();
            response.addProperty("object", "chat.completion");
            response.add("model", request.get("model"));
            response.add("choices", choices);
            status = 200;
            out = response.toString();
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    /** The decision the model gives for this prompt, as JSON text. */
    static String answer(String prompt) {
        String line = latestPlayerLine(prompt);
        if (line == null) {
            return decision(false, "");
        }
        int start = line.indexOf('{');
        int end = line.lastIndexOf('}');
        if (start != -1 && end > start) {
            try {
                return JsonParser.parseString(line.substring(start, end + 1)).getAsJsonObject().toString();
            } catch (RuntimeException notJson) {
                // falls through to a spoken reply
            }
        }
        String reply = line.endsWith("?") || line.endsWith("？")
                ? "你问“" + line + "”……哼，答案你自己来菌毯深处找。"
                : "“" + line + "”……我听见了。别以为说几句话，我就会放过你。";
        return decision(true, reply);
    }

    private static String latestPlayerLine(String prompt) {
        int from = prompt.indexOf(SECTION_START);
        if (from < 0) {
            return null;
        }
        int to = prompt.indexOf(SECTION_END, from);
        String section = prompt.substring(from + SECTION_START.length(), to < 0 ? prompt.length() : to);
        // Only a line the hive has not answered yet: the section's last line must be the player's.
        String last = section.strip();
        last = last.substring(last.lastIndexOf('\n') + 1);
        return last.startsWith(PLAYER_PREFIX) ? last.substring(PLAYER_PREFIX.length()).trim() : null;
    }

    private static String decision(boolean respond, String response) {
        JsonObject d = new JsonObject();
        d.addProperty("respond", respond);
        d.addProperty("response", response);
        d.addProperty("mood", "CALM");
        d.addProperty("action", "OBSERVE");
        return d.toString();
    }

    /** Runs the stand-in until killed; the port is the first argument (default 8765). */
    public static void main(String[] args) throws IOException {
        ModelServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("model stand-in: http://127.0.0.1:" + server.port() + "/chat/completions");
    }
}
