/*
 * Stand-in for the DC server, which can't be had here. A small working replacement on the JDK's
 * HttpsServer at 127.0.0.1:443, answering both dc.acme.example (the checker API) and
 * dc.fabrikam.example (the APK download) at /api/v1/index.php?action=<a>&project_key=<key>.
 * Every answer is computed from the request and from what it publishes: policy, single-use
 * challenges, signed enroll/report/release/browserinventory calls checked against the enrolled
 * key, a decision from the submitted report, HMAC download tokens bound to the published release,
 * and ranged downloads of the published APK file.
 *
 * Alone: java -cp <test class path> dcserver.DcServer <apk file> <version code>
 * (key store from -Ddcserver.keystore, password dc-stand-in).
 */
package dcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DcServer {
    static final String PROJECT_KEY = "pcc-9-android";
    static final long CHALLENGE_TTL_MS = 120_000, DECISION_TTL_MS = 600_000, TOKEN_TTL_MS = 600_000;

    /** An answer with its HTTP status, thrown to end a request early. */
    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenKey = new byte[32];
    private final Map<String, JSONObject> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> enrolledKeys = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> decisions = new ConcurrentHashMap<>();
    private volatile boolean deliveryEnabled = true;
    private volatile File apkFile;
    private volatile JSONObject release;

    private DcServer(File keyStore, char[] password) throws Exception {
        random.nextBytes(tokenKey);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // No provider is named: under Robolectric Conscrypt comes first and serves TLS.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/index.php", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static DcServer start(File keyStore) throws Exception {
        return new DcServer(keyStore, "dc-stand-in".toCharArray());
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        DcServer dc = start(new File(System.getProperty("dcserver.keystore", "stubs/dc-server/keystore.p12")));
        dc.publish(new File(args[0]), Long.parseLong(args[1]));
        System.out.println("DC server stand-in on https://127.0.0.1:443 publishing " + dc.release);
    }

    /** Publishes an APK: its SHA-256, size and signer are read from the file as it is now. */
    public void publish(File apk, long versionCode) throws Exception {
        JSONObject published = new JSONObject();
        published.put("project_key", PROJECT_KEY);
        published.put("package_name", "com.yoga");
        published.put("version_code", versionCode);
        published.put("apk_sha256", sha256Hex(Files.readAllBytes(apk.toPath())));
        published.put("signer_cert_sha256", sha256Hex(signerCertificate(apk).getEncoded()));
        published.put("published_at_epoch_ms", System.currentTimeMillis());
        published.put("apk_bytes", apk.length());
        apkFile = apk;
        release = published;
    }

    public void unpublish() {
        release = null;
    }

    public void setDeliveryEnabled(boolean enabled) {
        deliveryEnabled = enabled;
    }

    /** The certificate in the APK's v1 signature block (META-INF/*.RSA, *.EC or *.DSA). */
    public static Certificate signerCertificate(File apk) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String name = entry.getName().toUpperCase(Locale.US);
                if (name.startsWith("META-INF/") && (name.endsWith(".RSA") || name.endsWith(".EC") || name.endsWith(".DSA"))) {
                    try (InputStream block = zip.getInputStream(entry)) {
                        return CertificateFactory.getInstance("X.509").generateCertificates(block).iterator().next();
                    }
                }
            }
        }
        throw new IllegalArgumentException("APK has no v1 signature block");
    }

    private JSONObject policy() throws Exception {
        JSONObject policy = new JSONObject();
        policy.put("project_key", PROJECT_KEY);
        policy.put("package_name", "com.yoga");
        policy.put("enabled", true);
        policy.put("delivery_enabled", deliveryEnabled);
        policy.put("policy_sha256", sha256Hex(policy.toString().getBytes(StandardCharsets.UTF_8)));
        return policy;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = hex(bytes(8));
        exchange.getResponseHeaders().set("X-Request-ID", requestId);
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!PROJECT_KEY.equals(query.get("project_key"))) throw new Refusal(404, "UNKNOWN_PROJECT");
            String action = String.valueOf(query.get("action"));
            if ("download".equals(action)) {
                download(exchange);
                return;
            }
            JSONObject body = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(readBody(exchange)) : new JSONObject();
            JSONObject answer;
            switch (action) {
                case "policy": answer = policy(); break;
                case "challenge": answer = challenge(body); break;
                case "enroll": answer = enroll(body); break;
                case "report": answer = report(body); break;
                case "release": answer = release(body); break;
                case "browserinventory": answer = browserInventory(body); break;
                default: throw new Refusal(404, "UNKNOWN_ACTION");
            }
            respondJson(exchange, 200, answer.put("ok", true));
        } catch (Refusal refusal) {
            respondJson(exchange, refusal.status, error(refusal.getMessage()));
        } catch (JSONException malformed) {
            respondJson(exchange, 400, error("MALFORMED_REQUEST"));
        } catch (Exception failure) {
            respondJson(exchange, 500, error("SERVER_ERROR"));
        } finally {
            exchange.close();
        }
    }

    private JSONObject challenge(JSONObject body) throws Exception {
        String mode = body.getString("mode");
        if (!mode.matches("enroll|report|release|browser_inventory")) throw new Refusal(400, "UNKNOWN_MODE");
        if (!policy().getString("policy_sha256").equals(body.getString("policy_sha256"))) throw new Refusal(409, "POLICY_CHANGED");
        JSONObject challenge = new JSONObject();
        challenge.put("mode", mode);
        challenge.put("checker_id", body.getString("checker_id"));
        challenge.put("nonce", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(24)));
        challenge.put("expires_at_epoch_ms", System.currentTimeMillis() + CHALLENGE_TTL_MS);
        if ("enroll".equals(mode)) challenge.put("public_key_b64", body.getString("public_key_b64"));
        String id = hex(bytes(16));
        challenges.put(id, challenge);
        return new JSONObject().put("challenge_id", id).put("nonce", challenge.getString("nonce"))
                .put("expires_at_epoch_ms", challenge.getLong("expires_at_epoch_ms"));
    }

    /** Takes a challenge once; it must be unexpired and issued for this mode and checker. */
    private JSONObject takeChallenge(JSONObject body, String mode) throws Exception {
        JSONObject challenge = challenges.remove(body.getString("challenge_id"));
        if (challenge == null || !mode.equals(challenge.getString("mode"))
                || !body.getString("checker_id").equals(challenge.getString("checker_id"))
                || challenge.getLong("expires_at_epoch_ms") < System.currentTimeMillis()) {
            throw new Refusal(403, "CHALLENGE_INVALID");
        }
        return challenge;
    }

    /** The signed text's common head: tag, project, checker, challenge and nonce. */
    private String head(String tag, JSONObject body, JSONObject challenge) throws JSONException {
        return tag + "\n" + PROJECT_KEY + "\n" + body.getString("checker_id") + "\n"
                + body.getString("challenge_id") + "\n" + challenge.getString("nonce") + "\n";
    }

    private void verify(String publicKeyB64, String text, String signatureB64) throws Exception {
        boolean valid;
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            valid = signature.verify(Base64.getDecoder().decode(signatureB64));
        } catch (Exception malformed) {
            valid = false;
        }
        if (!valid) throw new Refusal(403, "SIGNATURE_INVALID");
    }

    private String enrolledKey(JSONObject body) throws Exception {
        String key = enrolledKeys.get(body.getString("checker_id"));
        if (key == null) throw new Refusal(403, "CHECKER_NOT_ENROLLED");
        return key;
    }

    private JSONObject enroll(JSONObject body) throws Exception {
        JSONObject challenge = takeChallenge(body, "enroll");
        String key = body.getString("public_key_b64");
        if (!key.equals(challenge.getString("public_key_b64"))) throw new Refusal(403, "KEY_NOT_CHALLENGED");
        verify(key, head("ENROLL_V1", body, challenge) + sha256Hex(key.getBytes(StandardCharsets.UTF_8)) + "\n"
                + policy().getString("policy_sha256"), body.getString("signature_b64"));
        enrolledKeys.put(body.getString("checker_id"), key);
        return new JSONObject().put("status", "ENROLLED").put("checker_id", body.getString("checker_id"));
    }

    private JSONObject report(JSONObject body) throws Exception {
        JSONObject challenge = takeChallenge(body, "report");
        String payload = body.getString("report_json");
        verify(enrolledKey(body), head("REPORT_V1", body, challenge) + policy().getString("policy_sha256") + "\n"
                + sha256Hex(payload.getBytes(StandardCharsets.UTF_8)), body.getString("signature_b64"));
        JSONObject report = new JSONObject(payload);
        JSONObject nativeReport = report.optJSONObject("native_report");
        JSONArray alerts = nativeReport == null ? null : nativeReport.optJSONArray("alerts");
        JSONArray reasons = new JSONArray();
        String decision = "PASS_PRELIMINARY";
        boolean root = false;
        for (int i = 0; alerts != null && i < alerts.length(); i++) {
            String detector = alerts.getJSONObject(i).optString("detector");
            if ("Root".equals(detector)) {
                root = true;
            } else {
                decision = "BLOCKED";
                reasons.put(detector + " indicators were reported");
            }
        }
        if (!"BLOCKED".equals(decision)) {
            if (root) {
                decision = "REVIEW_REQUIRED";
                reasons.put("Root indicators were reported");
            }
            JSONArray tools = report.optJSONArray("installed_review_apps");
            if (tools != null && tools.length() > 0) {
                decision = "REVIEW_REQUIRED";
                reasons.put("Potentially conflicting tools were reported");
            }
        }
        JSONObject apps = report.optJSONObject("installed_apps");
        if ("PASS_PRELIMINARY".equals(decision) && (apps == null || !"COLLECTED".equals(apps.optString("collection_status")))) {
            decision = "ACTION_REQUIRED";
            reasons.put("The installed app list must be shared for the compatibility review");
        }
        decisions.put(body.getString("checker_id"), new JSONObject().put("decision", decision).put("at", System.currentTimeMillis()));
        return new JSONObject().put("decision", decision).put("reasons", reasons);
    }

    private JSONObject release(JSONObject body) throws Exception {
        JSONObject challenge = takeChallenge(body, "release");
        verify(enrolledKey(body), head("RELEASE_V1", body, challenge) + policy().getString("policy_sha256"), body.getString("signature_b64"));
        JSONObject latest = decisions.get(body.getString("checker_id"));
        JSONObject published = release;
        String state;
        if (latest == null || latest.getLong("at") < System.currentTimeMillis() - DECISION_TTL_MS) state = "FRESH_REPORT_REQUIRED";
        else if (!"PASS_PRELIMINARY".equals(latest.getString("decision"))) state = "DEVICE_CHECK_NOT_APPROVED";
        else if (!deliveryEnabled) state = "POLICY_DELIVERY_DISABLED";
        else if (published == null) state = "RELEASE_NOT_PUBLISHED";
        else state = "PUBLISHED_AUTHORIZED";
        if (!"PUBLISHED_AUTHORIZED".equals(state)) {
            JSONObject answer = new JSONObject().put("available", false).put("release_state", state);
            return published == null ? answer : answer.put("published_release", new JSONObject(published.toString()));
        }
        JSONObject answer = new JSONObject(published.toString()).put("available", true).put("release_state", state);
        answer.put("download_url", "https://dc.fabrikam.example/api/v1/index.php?action=download&project_key=" + PROJECT_KEY
                + "&version_code=" + published.getLong("version_code"));
        JSONObject grant = new JSONObject().put("checker_id", body.getString("checker_id"))
                .put("apk_sha256", published.getString("apk_sha256"))
                .put("expires_at_epoch_ms", System.currentTimeMillis() + TOKEN_TTL_MS);
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(grant.toString().getBytes(StandardCharsets.UTF_8));
        return answer.put("download_token", claims + "." + tokenMac(claims));
    }

    private JSONObject browserInventory(JSONObject body) throws Exception {
        JSONObject challenge = takeChallenge(body, "browser_inventory");
        String payload = body.getString("inventory_json");
        verify(enrolledKey(body), head("BROWSER_INVENTORY_V1", body, challenge) + policy().getString("policy_sha256") + "\n"
                + sha256Hex(payload.getBytes(StandardCharsets.UTF_8)), body.getString("signature_b64"));
        JSONArray browsers = new JSONObject(payload).getJSONArray("browsers");
        return new JSONObject().put("status", "RECEIVED").put("browser_count", browsers.length());
    }

    /** Serves the published file for a valid token: 206 for a Range, 200 for the whole file. */
    private void download(HttpExchange exchange) throws Exception {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        JSONObject published = release;
        String[] token = authorization.startsWith("Bearer ") ? authorization.substring(7).split("\\.", -1) : new String[0];
        if (published == null || token.length != 2 || !MessageDigest.isEqual(tokenMac(token[0]).getBytes(StandardCharsets.UTF_8), token[1].getBytes(StandardCharsets.UTF_8))) {
            throw new Refusal(403, "DOWNLOAD_TOKEN_INVALID");
        }
        JSONObject grant = new JSONObject(new String(Base64.getUrlDecoder().decode(token[0]), StandardCharsets.UTF_8));
        if (grant.getLong("expires_at_epoch_ms") < System.currentTimeMillis()
                || !published.getString("apk_sha256").equals(grant.getString("apk_sha256"))) {
            throw new Refusal(403, "DOWNLOAD_TOKEN_EXPIRED");
        }
        byte[] apk = Files.readAllBytes(apkFile.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (range == null) {
            send(exchange, 200, apk, 0, apk.length);
            return;
        }
        java.util.regex.Matcher bounds = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
        if (!bounds.matches() || Long.parseLong(bounds.group(1)) >= apk.length || Long.parseLong(bounds.group(1)) > Long.parseLong(bounds.group(2))) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
            throw new Refusal(416, "RANGE_NOT_SATISFIABLE");
        }
        int first = Integer.parseInt(bounds.group(1));
        int last = (int) Math.min(Long.parseLong(bounds.group(2)), apk.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + apk.length);
        send(exchange, 206, apk, first, last - first + 1);
    }

    private String tokenMac(String claims) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(claims.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject error(String error) {
        try {
            return new JSONObject().put("ok", false).put("error", error);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void respondJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        send(exchange, status, bytes, 0, bytes.length);
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, int offset, int length) throws IOException {
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, offset, length);
        }
    }

    private static String readBody(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                if (body.size() + n > 512 * 1024) throw new Refusal(413, "REQUEST_TOO_LARGE");
                body.write(buffer, 0, n);
            }
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    static String sha256Hex(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }
}
