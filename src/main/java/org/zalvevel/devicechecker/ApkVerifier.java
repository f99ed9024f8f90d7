/*
 * Downloads a release APK described by a server JSON object and checks it before handing it to the
 * system package installer. The checks cover the project configuration, a bundled signer
 * allow-list, the release hashes and the download URL. downloadVerifiedApk drives the whole flow.
 * It validates the release fields, streams the file into a partial file, reads the archive's
 * package name, signer and version code, and asks ReleaseUpdatePolicy whether the installed
 * package may be replaced. Only then does it rename the partial file to its final name.
 * getInstalledPackageInfo describes the installed package, and its APK digest is memoized in
 * static fields shared by all callers under the class lock. installApk runs after a successful
 * download, and unknownSourcesSettingsIntent gives the settings screen to show when installApk
 * throws InstallPermissionException.
 */
package org.zalvevel.devicechecker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated here.
 */
abstract class ApkVerifier
{
    /**
     * Snapshot of one installed package as read by getInstalledPackageInfo; both digests are
     * lowercase hex SHA-256 strings because they are formatted with %02x.
     */
    static final class InstalledPackageInfo
    {
        final long versionCode;
        final String signerSha256;
        final String apkSha256;
        /**
         * Taken from PackageInfo.lastUpdateTime; it is passed to ReleaseUpdatePolicy and is also
         * part of the key of the installed-APK digest cache.
         */
        final long lastUpdateTime;

        InstalledPackageInfo(long versionCode, String signerSha256, String apkSha256, long lastUpdateTime)
        {
            this.versionCode = versionCode;
            this.signerSha256 = signerSha256;
            this.apkSha256 = apkSha256;
            this.lastUpdateTime = lastUpdateTime;
        }
    }

    // ==================== APK Download & Verify ====================

    static File downloadVerifiedApk(Context context, ProjectConfig appConfig, JSONObject release, ApkRangeDownloader.ProgressListener progressListener) throws Exception
    {
        // The checks run in order and throw on the first failure. getBoolean and getString throw
        // JSONException when a field is missing, while optString yields "" and so fails the state
        // comparison.
        if (!appConfig.enabled || !release.getBoolean("available") || !"PUBLISHED_AUTHORIZED".equals(release.optString("release_state")) || !appConfig.projectKey.equals(release.getString("project_key")))
            throw new SecurityException("No authorized production release");
        // Lowercasing lets the later comparisons against locally computed %02x hex use plain
        // equals.
        String expectedSha = release.getString("apk_sha256").toLowerCase(Locale.US);
        if (!HashUtils.isSha256Hex(expectedSha))
            throw new SecurityException("Invalid release SHA-256");
        if (!appConfig.packageName.equals(release.getString("package_name")))
            throw new SecurityException("Release package mismatch");
        String signerSha = release.getString("signer_cert_sha256").toLowerCase(Locale.US);
        // The signer must be well-formed hex and must also be listed for this project key in the
        // bundled asset.
        if (!HashUtils.isSha256Hex(signerSha) || !isTrustedSigner(context, appConfig.projectKey, signerSha))
            throw new SecurityException("Untrusted signer; populate checker trusted_apk_signers.json from PCC-approved release signing identity");
        // A null result means both the token and the URL passed; a token failure gets its own
        // message so it can be told apart from an endpoint failure.
        String downloadEndpointStatus = checkDownloadEndpoint(release);
        if (downloadEndpointStatus != null) {
            if ("DOWNLOAD_TOKEN_INVALID".equals(downloadEndpointStatus)) {
                throw new SecurityException("DC signed release download token unavailable");
            }
            throw new SecurityException("APK download must come from the authenticated DC API");
        }
        String downloadToken = release.getString("download_token");
        URL url = new URL(release.getString("download_url"));
        // The URL must use https, carry no user info, have the same host ignoring case, use the
        // default or 443 port, have the exact path, have no fragment, and have a query starting
        // with action=download&. For example, a URL on port 8443 or ending in #x is rejected.
        URL downloadEndpoint = new URL("https://dc.fabrikam.example/api/v1/index.php");
        if (!"https".equals(url.getProtocol())
                || url.getUserInfo() != null
                || !downloadEndpoint.getHost().equalsIgnoreCase(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443)
                || !downloadEndpoint.getPath().equals(url.getPath())
                || url.getRef() != null
                || url.getQuery() == null
                || !url.getQuery().startsWith("action=download&")) {
            throw new SecurityException("APK download must come from the authenticated DC API");
        }
        // The app-private files directory, which FileProvider later exposes to the installer.
        File apkDir = new File(context.getFilesDir(), "apks");
        if (!apkDir.isDirectory() && !apkDir.mkdirs())
            throw new Exception("Cannot create app-private download directory");
        Log.i("Contoso-DeviceChecker", "APK verification: DOWNLOAD_AUTHORITY_OK");
        // The file names are fixed, so a leftover partial file from an interrupted run is deleted
        // first; if it cannot be removed the download aborts rather than writing over stale bytes.
        File temp = new File(apkDir, "download.partial");
        File apk = new File(apkDir, "target-verified.apk");
        if (temp.exists() && !temp.delete())
            throw new Exception("Pending download cannot be deleted");
        try {
            Log.i("Contoso-DeviceChecker", "APK verification: TRANSFER_START");
            // A present apk_bytes field selects the ranged transfer with a known length; otherwise
            // a single GET is made. downloadSingleHttps compares the SHA-256 itself, and the
            // ranged path is handed expectedSha as well.
            if (release.has("apk_bytes")) {
                long expectedTransferBytes = release.getLong("apk_bytes");
                Log.i("Contoso-DeviceChecker", "APK verification: transfer_mode=RANGE expected_bytes=" + expectedTransferBytes);
                ApkRangeDownloader.download(url, temp, expectedTransferBytes, expectedSha, downloadToken, progressListener);
            } else {
                Log.i("Contoso-DeviceChecker", "APK verification: transfer_mode=SINGLE_HTTPS");
                downloadSingleHttps(url, temp, expectedSha, downloadToken, progressListener);
            }
            Log.i("Contoso-DeviceChecker", "APK verification: TRANSFER_COMPLETE_HASH_VERIFIED");
            PackageManager pm = context.getPackageManager();
            // Before Android 11 the signatures come from GET_SIGNATURES; from Android 11 on they
            // come from signingInfo.getApkContentsSigners.
            boolean legacySigning = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
            int flags = legacySigning ? PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNING_CERTIFICATES;
            // Parses the downloaded archive on disk; the result is null when the file cannot be
            // parsed as a package.
            PackageInfo info = pm.getPackageArchiveInfo(temp.getAbsolutePath(), flags);
            if (info == null || !appConfig.packageName.equals(info.packageName))
                throw new SecurityException("APK package does not match project");
            Signature[] signers = null;
            if (legacySigning) {
                signers = info.signatures;
            } else if (info.signingInfo != null) {
                signers = info.signingInfo.getApkContentsSigners();
            }
            Log.i("Contoso-DeviceChecker", "APK verification: archive_signer_api="
                    + (legacySigning ? "GET_SIGNATURES" : "GET_SIGNING_CERTIFICATES")
                    + " sdk=" + Build.VERSION.SDK_INT
                    + " signer_count=" + (signers == null ? "unavailable" : String.valueOf(signers.length)));
            // Exactly one signing certificate is required; archives with none or with several are
            // rejected.
            if (signers == null || signers.length != 1)
                throw new SecurityException("Unexpected APK signers");
            // Hashes the certificate bytes and formats them as lowercase hex, the same form as
            // signerSha, so equals is an exact comparison.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
            StringBuilder signerHex = new StringBuilder();
            for (byte b : digest)
                signerHex.append(String.format(Locale.US, "%02x", b & 0xff));
            if (!signerSha.equals(signerHex.toString()))
                throw new SecurityException("APK signing certificate mismatch");
            Log.i("Contoso-DeviceChecker", "APK verification: ARCHIVE_SIGNER_VERIFIED");
            // getLongVersionCode exists from Android 9 (P); older versions widen the int
            // versionCode.
            long targetVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                    : info.versionCode;
            if (targetVersion != release.getLong("version_code"))
                throw new SecurityException("APK version mismatch");
            // When the package is not installed, the values -1, null, null and 0 are passed as the
            // installed state.
            InstalledPackageInfo installed = getInstalledPackageInfo(context, appConfig.packageName);
            ReleaseUpdatePolicy.ReleaseDecision decision = ReleaseUpdatePolicy.evaluate(
                    installed == null ? -1L : installed.versionCode,
                    installed == null ? null : installed.signerSha256,
                    installed == null ? null : installed.apkSha256,
                    installed == null ? 0L : installed.lastUpdateTime,
                    targetVersion,
                    signerSha,
                    expectedSha,
                    release.getLong("published_at_epoch_ms"));
            // Only INSTALL and UPDATE let the file be finalized; any other decision is named in
            // the exception message.
            if (decision != ReleaseUpdatePolicy.ReleaseDecision.INSTALL && decision != ReleaseUpdatePolicy.ReleaseDecision.UPDATE)
                throw new SecurityException("Installed APK does not qualify for published update: " + decision.name());
            // The previous final file is removed first because renameTo can fail when the target
            // already exists.
            if (apk.exists() && !apk.delete())
                throw new Exception("Cannot replace verified file");
            if (!temp.renameTo(apk))
                throw new Exception("Cannot finalize verified APK");
            Log.i("Contoso-DeviceChecker", "APK verification: READY_FOR_INSTALLER");
        } finally {
            // On any failure the partial file is removed. After a successful rename the partial
            // file no longer exists, so nothing is deleted.
            if (temp.exists()) temp.delete();
        }
        return apk;
    }

    /**
     * Returns null when both checks pass, or else one of three status strings. Missing fields
     * default to "": an empty token fails the regex, and an empty URL throws
     * MalformedURLException, which maps to DOWNLOAD_ENDPOINT_INVALID.
     */
    static String checkDownloadEndpoint(JSONObject release) {
        try {
            String token = release.optString("download_token", "");
            // matches tests the whole string: two segments of letters, digits, _ or - joined by
            // exactly one dot, at most 1200 characters. For example, "abc.def" passes, while "abc"
            // or "a.b.c" fails.
            if (!token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+") || token.length() > 1200) return "DOWNLOAD_TOKEN_INVALID";
            URL actual = new URL(release.optString("download_url", ""));
            URL expected = new URL("https://dc.fabrikam.example/api/v1/index.php");
            if ("https".equals(actual.getProtocol())
                    && actual.getUserInfo() == null
                    && expected.getHost().equalsIgnoreCase(actual.getHost())
                    && (actual.getPort() == -1 || actual.getPort() == 443)
                    && expected.getPath().equals(actual.getPath())
                    && actual.getRef() == null
                    && actual.getQuery() != null
                    && actual.getQuery().startsWith("action=download&")) return null;
            return "DOWNLOAD_ENDPOINT_MISMATCH";
        } catch (Exception e) {
            return "DOWNLOAD_ENDPOINT_INVALID";
        }
    }

    /**
     * Makes one bearer-authenticated GET. Redirects are not followed, so any 3xx response ends in
     * the non-200 exception. Timeouts are 15 s to connect and 30 s per read.
     */
    private static void downloadSingleHttps(URL url, File file, String expectedSha, String downloadToken, ApkRangeDownloader.ProgressListener progressListener) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + downloadToken);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                // The failure is reported before throwing; the message embeds the status code, for
                // example APK_DOWNLOAD_HTTP_404.
                DownloadDiagnostics.reportHttpFailure("apk-download", connection, responseCode);
                throw new Exception("APK_DOWNLOAD_HTTP_" + responseCode);
            }
            // The cap is the ranged transfer's 250 MiB. An unknown length (-1) passes this check,
            // and the loop then enforces the same cap on the bytes actually read.
            if (connection.getContentLengthLong() > ApkRangeDownloader.MAX_APK_SIZE) throw new Exception("APK too large");
            MessageDigest apkDigest = MessageDigest.getInstance("SHA-256");
            // May be -1 when the server sends no length, and that value is forwarded to the
            // listener as is.
            long expectedBytes = connection.getContentLengthLong();
            long transferred = 0L;
            long nextProgressLog = 0L;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16_384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    transferred += read;
                    if (transferred > ApkRangeDownloader.MAX_APK_SIZE) throw new Exception("APK exceeds maximum size");
                    apkDigest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    // nextProgressLog holds the byte count at the last report, so reports come
                    // about once per MiB. With 16 KiB reads, the first report is at 1,048,576
                    // bytes and the next at 2,097,152.
                    if (transferred - nextProgressLog >= 1_048_576L) {
                        Log.i("Contoso-DeviceChecker", "APK single HTTPS progress: transferred_bytes=" + transferred + " expected_bytes=" + expectedBytes);
                        if (progressListener != null) progressListener.onProgress(transferred, expectedBytes);
                        nextProgressLog = transferred;
                    }
                }
                // Flushes the file to storage before the archive is parsed. The final progress
                // call reports the total even when the last stretch was under 1 MiB.
                out.getFD().sync();
                if (progressListener != null) progressListener.onProgress(transferred, expectedBytes);
            }
            // The hash covers exactly the bytes written. On a mismatch the file is left in place,
            // and the caller's finally block deletes it.
            StringBuilder transferredSha = new StringBuilder();
            for (byte b : apkDigest.digest()) transferredSha.append(String.format(Locale.US, "%02x", b & 0xff));
            if (!expectedSha.equals(transferredSha.toString())) throw new SecurityException("Downloaded APK hash mismatch");
        } finally {
            connection.disconnect();
        }
    }

    // Cache of the last installed-APK digest, keyed by path, install time, size and modification time.
    private static String cachedApkPath;
    private static long cachedInstallTime;
    private static long cachedApkLength;
    private static long cachedApkModified;
    /**
     * Null until the first successful hash; these fields are read and written only inside the
     * synchronized installedApkSha256.
     */
    private static String cachedApkDigest;

    /**
     * Returns the cached digest when path, lastUpdateTime, length and modification time all match;
     * otherwise it rehashes in 64 KiB chunks and replaces the single cache entry. Alternating
     * between two packages therefore rehashes every time. An unreadable or zero-length file throws
     * IOException.
     */
    private static synchronized String installedApkSha256(File apk, long lastUpdateTime) throws IOException, NoSuchAlgorithmException {
        if (!apk.isFile() || !apk.canRead()) throw new IOException("Installed APK source is not readable");
        long length = apk.length();
        long modified = apk.lastModified();
        if (length <= 0L) throw new IOException("Installed APK is empty");
        String path = apk.getAbsolutePath();
        if (path.equals(cachedApkPath) && lastUpdateTime == cachedInstallTime
                && length == cachedApkLength && modified == cachedApkModified && cachedApkDigest != null) {
            return cachedApkDigest;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(apk)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = in.read(buffer)) != -1;) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        cachedApkPath = path;
        cachedInstallTime = lastUpdateTime;
        cachedApkLength = length;
        cachedApkModified = modified;
        cachedApkDigest = result.toString();
        return cachedApkDigest;
    }

    /**
     * Returns null only when the package is not installed. Other failures throw: SecurityException
     * unless there is exactly one signer, and IOException when the APK path is missing or
     * unreadable.
     */
    static InstalledPackageInfo getInstalledPackageInfo(Context context, String packageName) throws IOException, NoSuchAlgorithmException {
        PackageManager pm = context.getPackageManager();
        try {
            boolean legacySigning = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
            int flags = legacySigning ? PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNING_CERTIFICATES;
            PackageInfo info = pm.getPackageInfo(packageName, flags);
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
            Signature[] signers = null;
            if (legacySigning) {
                signers = info.signatures;
            } else if (info.signingInfo != null) {
                signers = info.signingInfo.getApkContentsSigners();
            }
            Log.i("Contoso-DeviceChecker", "Installed Fabrikam verification: sdk=" + Build.VERSION.SDK_INT
                    + " signer_api=" + (legacySigning ? "GET_SIGNATURES" : "GET_SIGNING_CERTIFICATES")
                    + " signer_count=" + (signers == null ? "unavailable" : String.valueOf(signers.length)));
            if (signers == null || signers.length != 1) throw new SecurityException("Installed APK signing identity could not be verified");
            // The same certificate-digest formatting as in downloadVerifiedApk, so the two digests
            // compare directly.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b & 0xff));
            if (info.applicationInfo == null || info.applicationInfo.sourceDir == null) {
                throw new IOException("Installed APK location unavailable");
            }
            // sourceDir is the base APK path, so only that file is hashed.
            String apkDigest = installedApkSha256(new File(info.applicationInfo.sourceDir), info.lastUpdateTime);
            return new InstalledPackageInfo(versionCode, hex.toString(), apkDigest, info.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException notInstalled) {
            return null;
        }
    }

    static boolean isInstalledPackageMatching(Context context, String packageName, long versionCode, String signerSha, String apkSha) throws IOException, NoSuchAlgorithmException {
        // Rejects a negative version code or malformed hex before querying the package manager.
        if (versionCode < 0L || !HashUtils.isSha256Hex(signerSha) || !HashUtils.isSha256Hex(apkSha)) return false;
        InstalledPackageInfo installed = getInstalledPackageInfo(context, packageName);
        // The hex comparisons ignore case because the caller's values may be uppercase; a package
        // that is not installed yields false.
        return installed != null && installed.versionCode == versionCode
                && signerSha.equalsIgnoreCase(installed.signerSha256)
                && apkSha.equalsIgnoreCase(installed.apkSha256);
    }

    /**
     * Thrown on Android 8 and later when this app may not request package installs.
     */
    static class InstallPermissionException extends Exception {}

    static void installApk(Context context, File apk) throws InstallPermissionException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls())
            throw new InstallPermissionException();
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException unless a provider with that authority covers the apks
        // directory.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Gives the installer read access to the content URI for this intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Opens the per-app setting where the user can allow this package to install unknown apps.
     */
    static Intent unknownSourcesSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
    }

    // ==================== Trusted Signer Check ====================

    static boolean isTrustedSigner(Context context, String projectKey, String signerSha) throws IOException, JSONException {
        // Reads at most 8192 bytes of the asset. The buffer is one byte larger, so a file that
        // fills all 8193 bytes counts as oversized and is rejected.
        try (InputStream in = context.getAssets().open("trusted_apk_signers.json")) {
            byte[] buffer = new byte[8_193];
            int total = 0;
            while (total < buffer.length) {
                int read = in.read(buffer, total, buffer.length - total);
                if (read <= 0) break;
                total += read;
            }
            // An empty or oversized asset returns false; malformed JSON throws JSONException to
            // the caller.
            if (total == 0 || total > 8_192) return false;
            String text = new String(buffer, 0, total, "UTF-8");
            JSONObject trusted = new JSONObject(text);
            // The asset is expected to map each project key to an array of hex digests; a missing
            // key returns false.
            JSONArray array = trusted.optJSONArray(projectKey);
            if (array == null) return false;
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not valid SHA-256 hex are skipped, and matching ignores case.
                if (HashUtils.isSha256Hex(array.optString(i)) && signerSha.equalsIgnoreCase(array.optString(i))) return true;
            }
            return false;
        } catch (FileNotFoundException ignored) {
            // A missing asset returns false, so every signer is rejected.
            return false;
        }
    }
}
