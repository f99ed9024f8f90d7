/*
 * Talks to the checker server over HTTPS, first fetching the project policy and then making
 * enroll, release, report and browser-inventory calls, each of which needs a fresh server
 * challenge. Every signed call first posts a challenge request, then builds a newline-joined
 * canonical string from the project key, checker ID, challenge ID, nonce, policy hash and
 * action-specific fields. It signs that string with the CheckerIdentity and posts the signature
 * with the request. All traffic goes through sendRequest, which validates the path and key, caps
 * request and response sizes, and accepts only HTTP 200 with ok set to true.
 */
package org.zalvevel.devicechecker;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceCheckerApi {
	private final String baseUrl = "https://dc.acme.example/api/v1/";
	/**
	 * Validates the fixed base URL once, at construction. A non-HTTPS scheme, user info, empty
	 * host, query, fragment or wrong suffix throws SecurityException, and the trailing slash
	 * matters because sendRequest appends index.php directly.
	 */
	DeviceCheckerApi() throws MalformedURLException {
		final URL parsed = new URL(baseUrl);
		if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null
				|| parsed.getHost().isEmpty() || parsed.getQuery() != null
				|| parsed.getRef() != null || !baseUrl.endsWith("/api/v1/")) {
			throw new SecurityException("Checker API base must use HTTPS and end with /api/v1/");
		}
		Log.i("PCC-DeviceChecker", "Checker API host=" + parsed.getHost());
	}

	/**
	 * Sends a GET because no request body is passed. sendRequest checks the key against the
	 * project-key pattern before any connection is made.
	 */
	ProjectConfig fetchPolicy(final String key) throws Exception {
		return new ProjectConfig(sendRequest("policy", null, key));
	}

	JSONObject enrollChecker(final CheckerIdentity identity, final ProjectConfig config) throws Exception {
		final String publicKeyB64 = identity.getPublicKeyB64();
		final JSONObject challenge = requestChallenge("enroll", identity, config, publicKeyB64);

		// The enroll signature covers the SHA-256 hex of the base64 key string, binding the key
		// sent in public_key_b64 to the signed text.
		final String publicKeyHash = HashUtils.sha256Hex(publicKeyB64);
		// The ENROLL_V1 tag, the field order and the newline separators are all part of the signed
		// bytes, so changing any of them changes the signature.
		final String canonicalPayload = "ENROLL_V1\n"
				+ config.projectKey + "\n"
				+ identity.getCheckerId() + "\n"
				+ challenge.getString("challenge_id") + "\n"
				+ challenge.getString("nonce") + "\n"
				+ publicKeyHash + "\n"
				+ config.policySha256;

		final JSONObject request = new JSONObject();
		request.put("checker_id", identity.getCheckerId());
		request.put("challenge_id", challenge.getString("challenge_id"));
		request.put("public_key_b64", publicKeyB64);
		request.put("signature_b64", identity.sign(canonicalPayload));
		return sendRequest("enroll", request, config.projectKey);
	}

	JSONObject requestRelease(final CheckerIdentity identity, final ProjectConfig config) throws Exception {
		final JSONObject challenge = requestChallenge("release", identity, config, null);
		final String canonicalPayload = "RELEASE_V1\n"
				+ config.projectKey + "\n"
				+ identity.getCheckerId() + "\n"
				+ challenge.getString("challenge_id") + "\n"
				+ challenge.getString("nonce") + "\n"
				+ config.policySha256;
		final JSONObject request = new JSONObject();
		request.put("checker_id", identity.getCheckerId());
		request.put("challenge_id", challenge.getString("challenge_id"));
		request.put("signature_b64", identity.sign(canonicalPayload));
		return sendRequest("release", request, config.projectKey);
	}

	JSONObject submitReport(final CheckerIdentity identity, final ProjectConfig config,
			final JSONObject reportCore) throws Exception {
		final JSONObject challenge = requestChallenge("report", identity, config, null);
		// The payload string is built once and used both for the hash in the signed text and as
		// report_json, so the signed hash matches the exact string sent.
		final String payload = reportCore.toString();
		final String canonicalPayload = "REPORT_V1\n"
				+ config.projectKey + "\n"
				+ identity.getCheckerId() + "\n"
				+ challenge.getString("challenge_id") + "\n"
				+ challenge.getString("nonce") + "\n"
				+ config.policySha256 + "\n"
				+ HashUtils.sha256Hex(payload);
		final JSONObject request = new JSONObject();
		request.put("checker_id", identity.getCheckerId());
		request.put("challenge_id", challenge.getString("challenge_id"));
		request.put("report_json", payload);
		request.put("signature_b64", identity.sign(canonicalPayload));
		return sendRequest("report", request, config.projectKey);
	}

	JSONObject submitBrowserInventory(final CheckerIdentity identity, final ProjectConfig config,
			final JSONObject inventoryPayload) throws Exception {
		final JSONObject challenge = requestChallenge("browser_inventory", identity, config, null);
		final String payload = inventoryPayload.toString();
		final String canonicalPayload = "BROWSER_INVENTORY_V1\n"
				+ config.projectKey + "\n"
				+ identity.getCheckerId() + "\n"
				+ challenge.getString("challenge_id") + "\n"
				+ challenge.getString("nonce") + "\n"
				+ config.policySha256 + "\n"
				+ HashUtils.sha256Hex(payload);
		final JSONObject request = new JSONObject();
		request.put("checker_id", identity.getCheckerId());
		request.put("challenge_id", challenge.getString("challenge_id"));
		request.put("inventory_json", payload);
		request.put("signature_b64", identity.sign(canonicalPayload));
		// The endpoint action drops the underscore because sendRequest accepts only lowercase
		// letters. The challenge mode browser_inventory travels in the JSON body, which that
		// pattern does not check.
		return sendRequest("browserinventory", request, config.projectKey);
	}

	/**
	 * Every signed call fetches a new challenge first, costing an extra round trip. Only enroll
	 * adds the public key to the challenge request.
	 */
	JSONObject requestChallenge(final String action, final CheckerIdentity identity,
			final ProjectConfig config, final String publicKeyB64) throws Exception {
		final JSONObject request = new JSONObject();
		request.put("mode", action);
		request.put("checker_id", identity.getCheckerId());
		request.put("policy_sha256", config.policySha256);
		if ("enroll".equals(action)) {
			request.put("public_key_b64", publicKeyB64);
		}
		return sendRequest("challenge", request, config.projectKey);
	}

	JSONObject sendRequest(final String action, final JSONObject request, final String projectKey) throws Exception {
		// For example, action report with key pcc-12-android passes, while browser_inventory or
		// pcc-012-android throws before any URL is built.
		if (!action.matches("[a-z]+") || !projectKey.matches("pcc-[1-9][0-9]*-android")) {
			throw new IllegalArgumentException("Invalid API path or project key");
		}
		final URL url = new URL(baseUrl + "index.php?action=" + action
				+ "&project_key=" + URLEncoder.encode(projectKey, "UTF-8"));
		final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		// A null request means a GET with no body; any request object means a POST.
		connection.setRequestMethod(request == null ? "GET" : "POST");
		// Redirects are not followed, so a redirect response is read as-is and, not being 200, is
		// rejected.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(20000);
		connection.setRequestProperty("Accept", "application/json");

		if (request != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			final byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
			// Report bodies may reach 384 KiB (393216 bytes) and others 12000 bytes. The check
			// runs before the output stream is opened, so an oversized body is never written.
			final int bodyLimit = "report".equals(action) ? 384 * 1024 : 12000;
			if (body.length > bodyLimit) throw new IllegalArgumentException("Request exceeds size limit");
			try (OutputStream output = connection.getOutputStream()) {
				output.write(body);
			}
		}

		try {
			final int code = connection.getResponseCode();
			// Responses of 400 and above are read from the error stream, which may be null. In
			// that case the body is empty, fails JSON parsing and is recorded.
			final InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			final ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
			if (input != null) {
				try (InputStream source = input) {
					final byte[] buffer = new byte[4096];
					int n;
					while ((n = source.read(buffer)) >= 0) {
						// The running total is checked before each write, capping the response at
						// 128 KiB (131072 bytes). A larger body throws instead of being truncated.
						if (responseBytes.size() + n > 128 * 1024) {
							throw new Exception("API response exceeds limit");
						}
						responseBytes.write(buffer, 0, n);
					}
				}
			}

			final JSONObject json;
			try {
				json = new JSONObject(responseBytes.toString("UTF-8"));
			} catch (final JSONException exception) {
				// Parse failures are recorded with no JSON and with the X-Request-ID header, then
				// rethrown.
				DownloadDiagnostics.record(action, code, null,
						connection.getHeaderField("X-Request-ID"));
				Log.w("PCC-DeviceChecker", "API " + action + " returned non-JSON or invalid JSON; HTTP=" + code);
				throw exception;
			}
			Log.i("PCC-DeviceChecker", "API " + action + " HTTP " + code
					+ " ok=" + json.optBoolean("ok", false));

			// Success needs both HTTP 200 and ok true. For example, HTTP 200 with ok false, or
			// HTTP 201 with ok true, is recorded and thrown as "API <code>: ...", the prefix that
			// MainActivity.releaseErrorMessage reads.
			if (code != 200 || !json.optBoolean("ok", false)) {
				DownloadDiagnostics.record(action, code, json,
						connection.getHeaderField("X-Request-ID"));
				throw new Exception("API " + code + ": DC_SERVER_REQUEST_REJECTED");
			}
			return json;
		} finally {
			// The connection is closed on every path once the response is being read, including
			// size and parse failures.
			connection.disconnect();
		}
	}
}
