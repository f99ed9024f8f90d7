/*
 * Writes what went wrong at a DC server or download stage to Logcat under PCC-DeviceChecker: the
 * stage, the exception type, or the HTTP status with the server's error and X-Request-ID.
 */
package org.zalvevel.devicechecker;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

abstract class DownloadDiagnostics {
    private static final String TAG = "PCC-DeviceChecker";

    static void record(String stage, Exception failure) {
        Log.w(TAG, "Diagnostics: stage=" + stage + " type=" + failure.getClass().getSimpleName());
    }

    static void record(String stage, int httpStatus, JSONObject response, String requestId) {
        String error = response == null ? "NON_JSON_RESPONSE" : response.optString("error", "NONE");
        Log.w(TAG, "Diagnostics: stage=" + stage + " http=" + httpStatus + " error=" + error
                + " request_id=" + (requestId == null ? "NONE" : requestId));
    }

    /**
     * Reads at most 4 KiB of the error body; a body that is missing or not JSON is recorded as
     * NON_JSON_RESPONSE.
     */
    static void reportHttpFailure(String stage, HttpsURLConnection connection, int httpStatus) {
        JSONObject response = null;
        try (InputStream input = connection.getErrorStream()) {
            if (input != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; body.size() < 4096 && (n = input.read(buffer, 0, 4096 - body.size())) > 0;) body.write(buffer, 0, n);
                response = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // The status and request ID are still recorded.
        }
        record(stage, httpStatus, response, connection.getHeaderField("X-Request-ID"));
    }
}
