/*
 * Builds a one-message chat-completions request from a prompt and posts it with the configured
 * model, endpoint and bearer key. It returns the response body unparsed. One shared HttpClient
 * with a 10-second connect limit serves every call, and each request also gets a 60-second overall
 * timeout. With no key set, callers get a plain message string instead of a body. Transport
 * errors, interruption and non-2xx statuses reach them as unchecked exceptions.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class DeepSeekClient {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private DeepSeekClient() {
    }

    /**
     * Sends one chat-completions request and returns the raw body. Without a key no request is made.
     */
    public static String ask(String prompt) {
        // A key of only whitespace counts as unset, and the trimmed key is what goes into the
        // header.
        String key = HiveConfig.API_KEY.get().trim();
        if (key.isEmpty()) {
            // Returned in place of a response body, so the caller gets this text rather than JSON.
            return "[Spore AI] API KEY没有设置";
        }

        JsonObject message = new JsonObject();
        message.addProperty("role", "user");
        message.addProperty("content", prompt);
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject format = new JsonObject();
        // The json_object response format asks the model for a JSON object reply; the prompt
        // travels as the only, user-role message.
        format.addProperty("type", "json_object");
        JsonObject body = new JsonObject();
        body.addProperty("model", HiveConfig.MODEL.get());
        body.add("messages", messages);
        body.add("response_format", format);

        HttpRequest request = HttpRequest.newBuilder(URI.create(HiveConfig.API_URL.get().trim()))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + key)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        try {
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division accepts any 200–299 status: 204 / 100 = 2 passes, while 429 / 100 =
            // 4 throws with the body in the message.
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("HTTP " + response.statusCode() + "：" + response.body());
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so code further up the stack can
            // still see the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
