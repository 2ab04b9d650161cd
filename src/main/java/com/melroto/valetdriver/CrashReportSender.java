/*
 * Serialises the report to UTF-8 bytes before the connection opens, so the exact body length is
 * known. It then streams the body in one fixed-length POST and judges success by the status code
 * alone. Every I/O or JSON error and every non-2xx answer ends as a ReportSenderException, and the
 * connection is released in every case.
 */
package com.melroto.valetdriver;

import com.melroto.valetdriver.widget.myLog;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends each ACRA crash report to the crash server: one POST of a JSON object whose keys are the
 * report field names (or the names given in mapping) and whose values are the collected texts.
 * ACRA calls send() off the main thread; a failure throws, so ACRA keeps the report for a later try.
 */
public class CrashReportSender implements ReportSender {
    private static final String TAG = CrashReportSender.class.getSimpleName();
    /**
     * Thirty seconds, used for both connecting and reading the answer; a timeout surfaces as an
     * IOException.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final String formUri;
    /**
     * Optional renames of report fields. When this is null, or a field has no entry, the field
     * keeps its own name.
     */
    private final Map<ReportField, String> mapping;

    public CrashReportSender(String formUri, Map<ReportField, String> mapping) {
        this.formUri = formUri;
        this.mapping = mapping;
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        HttpURLConnection conn = null;
        try {
            byte[] body = toJson(report).toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(formUri).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");
            // Fixed-length mode sends a Content-Length header and streams the body without
            // buffering another copy. Writing a byte count that differs from body.length makes the
            // write or close fail.
            conn.setFixedLengthStreamingMode(body.length);

            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.flush();
            out.close();

            // This call is where the request actually waits for the server. A 500 answer, for
            // example, is logged and then thrown as a failure.
            int status = conn.getResponseCode();
            myLog.d(TAG, "*** crash report sent: " + status);
            if (status < 200 || status >= 300) {
                throw new ReportSenderException("Crash server answered HTTP " + status + " for " + formUri);
            }
            // The stream is opened and closed without reading it; the answer's content is ignored.
            InputStream in = conn.getInputStream();
            in.close();
        } catch (IOException e) {
            throw new ReportSenderException("Error while sending the crash report to " + formUri, e);
        } catch (JSONException e) {
            throw new ReportSenderException("Error while building the crash report JSON", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private JSONObject toJson(CrashReportData report) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<ReportField, String> entry : report.entrySet()) {
            String key = entry.getKey().toString();
            // A field mapped to "msg" is written under "msg", and an unmapped field uses its own
            // toString(). If two fields map to the same name, the later put replaces the earlier
            // value in the JSON.
            if (mapping != null && mapping.get(entry.getKey()) != null) {
                key = mapping.get(entry.getKey());
            }
            json.put(key, entry.getValue());
        }
        return json;
    }
}
