/*
 * Stand-in for the crash report server (not part of the app), served by StandInServer: POST
 * /creport/<anything> takes one ACRA report as a JSON object (the app's crash_report_url setting)
 * and keeps it (reports()); anything else is refused with a reason.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInCrashSink {

    private final List<JsonObject> received = new ArrayList<>();

    void register(HttpServer http) {
        http.createContext("/creport/", this::report);
    }

    /** The reports received so far, oldest first. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(received);
    }

    private void report(HttpExchange ex) throws IOException {
        String answer;
        int code = 400;
        if (!"POST".equals(ex.getRequestMethod())) {
            answer = "POST required";
        } else {
            JsonObject report = null;
            try {
                report = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                // not a JSON object
            }
            if (report == null || report.size() == 0) {
                answer = "a report must be a non-empty JSON object";
            } else {
                synchronized (this) {
                    received.add(report);
                    answer = "report " + received.size() + " received";
                }
                code = 200;
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
