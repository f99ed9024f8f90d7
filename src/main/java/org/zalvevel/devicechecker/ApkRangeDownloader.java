/*
 * Downloads an APK of known size over HTTPS in 2 MiB byte-range requests. Each segment is written
 * to the destination and fed into a running SHA-256. Each segment gets up to three attempts, but a
 * SecurityException aborts the whole transfer at once while other exceptions are retried. After
 * the last segment the file is synced, its digest is compared with the expected one, and the file
 * is deleted on any failure or mismatch.
 */
package org.zalvevel.devicechecker;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads an authorized APK release through bounded, retryable range
 * requests and verifies the SHA-256 of the reassembled file.
 */
abstract class ApkRangeDownloader {
    /**
     * Each segment is buffered fully in memory before being written, so this also bounds the
     * memory used per request.
     */
    private static final long SEGMENT_SIZE = 2L * 1024 * 1024;
    static final long MAX_APK_SIZE = 250L * 1024 * 1024;
    private static final int MAX_SEGMENT_ATTEMPTS = 3;

    interface ProgressListener {
        void onProgress(long transferredBytes, long totalBytes);
    }

    /**
     * The progress listener may be null, and it is called once after each segment is written.
     */
    static void download(
        URL url,
        File destination,
        long expectedBytes,
        String apkSha256,
        String bearerToken,
        ProgressListener progressListener
    ) throws IOException, NoSuchAlgorithmException {
        // Only HTTPS with no user info is allowed, and the size must be between 1024 bytes and
        // MAX_APK_SIZE. The digest must be 64 hex characters in either case, and the token must be
        // two parts of letters, digits, underscores or hyphens joined by a single dot.
        if (!"https".equalsIgnoreCase(url.getProtocol())
            || url.getUserInfo() != null
            || expectedBytes < 1024
            || expectedBytes > MAX_APK_SIZE
            || apkSha256 == null
            || !apkSha256.matches("[a-fA-F0-9]{64}")
            || bearerToken == null
            || !bearerToken.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
            throw new SecurityException("Invalid authorized release metadata");
        }
        // Any existing file is removed so that the output always starts empty and is never
        // appended to.
        if (destination.exists() && !destination.delete()) {
            throw new IOException("Cannot reset partial release");
        }
        // This is ceiling division. For 5,000,000 bytes it gives (5,000,000 + 2,097,151) /
        // 2,097,152 = 3 segments.
        long totalSegments = (expectedBytes + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
        Log.i("PCC-DeviceChecker", "APK range transfer: START expected_bytes=" + expectedBytes + " segments=" + totalSegments);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileOutputStream output = new FileOutputStream(destination)) {
            long next = 0;
            long segmentNumber = 0;
            while (next < expectedBytes) {
                segmentNumber++;
                // last is inclusive. For 5,000,000 bytes the third segment starts at 4,194,304 and
                // ends at min(4,999,999, 6,291,455) = 4,999,999.
                long last = Math.min(expectedBytes - 1, next + SEGMENT_SIZE - 1);
                byte[] segment = null;
                Exception lastSegmentFailure = null;
                // segment stays null if every attempt fails; there is no delay between attempts.
                for (int attempt = 1; attempt <= MAX_SEGMENT_ATTEMPTS; attempt++) {
                    long started = System.nanoTime();
                    Log.i("PCC-DeviceChecker", "APK range request: segment=" + segmentNumber + "/" + totalSegments + " attempt=" + attempt + "/" + MAX_SEGMENT_ATTEMPTS);
                    try {
                        segment = fetchSegment(url, next, last, expectedBytes, bearerToken, segmentNumber, totalSegments);
                        break;
                    } catch (SecurityException rejection) {
                        Log.e("PCC-DeviceChecker", "APK range rejected: segment=" + segmentNumber + "/" + totalSegments + " type=" + rejection.getClass().getSimpleName());
                        throw rejection;
                    } catch (Exception failure) {
                        lastSegmentFailure = failure;
                        Log.w("PCC-DeviceChecker", "APK range retry: segment=" + segmentNumber + "/" + totalSegments + " attempt=" + attempt + "/" + MAX_SEGMENT_ATTEMPTS
                            + " type=" + failure.getClass().getSimpleName() + " elapsed_ms=" + ((System.nanoTime() - started) / 1_000_000L));
                    }
                }
                if (segment == null) {
                    Log.e("PCC-DeviceChecker", "APK range exhausted: segment=" + segmentNumber + "/" + totalSegments + " attempts=" + MAX_SEGMENT_ATTEMPTS);
                    throw new IOException("APK transfer segment failed", lastSegmentFailure);
                }
                // Writing and hashing happen in the same segment order, so the digest covers
                // exactly the bytes in the file.
                output.write(segment);
                digest.update(segment);
                next = last + 1;
                // The long multiplication keeps 100 * next from overflowing; as an int it would
                // overflow for files above about 21 MB.
                Log.i("PCC-DeviceChecker", "APK range progress: segment=" + segmentNumber + "/" + totalSegments + " transferred_bytes=" + next + " total_bytes=" + expectedBytes + " percent=" + (int) ((100L * next) / expectedBytes));
                if (progressListener != null) {
                    progressListener.onProgress(next, expectedBytes);
                }
            }
            // Forces the written bytes to storage before the hash result is trusted and returned.
            output.getFD().sync();
        } catch (Exception failure) {
            destination.delete();
            throw failure;
        }
        byte[] hashBytes = digest.digest();
        StringBuilder actual = new StringBuilder(64);
        for (byte value : hashBytes) actual.append(String.format(Locale.US, "%02x", value & 0xff));
        // The comparison ignores case because the expected digest may be supplied in uppercase.
        if (!apkSha256.equalsIgnoreCase(actual.toString())) {
            destination.delete();
            throw new SecurityException("Reassembled APK SHA-256 mismatch");
        }
        Log.i("PCC-DeviceChecker", "APK range transfer: COMPLETE HASH_VERIFIED");
    }

    private static byte[] fetchSegment(URL immutableUrl, long start, long last, long totalBytes, String bearerToken, long segmentNumber, long totalSegments) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) immutableUrl.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        // Redirects are not followed, so a 3xx response counts as a non-206 status below 500 and
        // is rejected as a SecurityException.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Range", "bytes=" + start + "-" + last);
        // Requesting identity encoding keeps the body byte count equal to the requested range.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
        try {
            int status = connection.getResponseCode();
            Log.i("PCC-DeviceChecker", "APK range HTTP response: segment=" + segmentNumber + "/" + totalSegments + " status=" + status);
            // Only 206 Partial Content is accepted. A full 200 response or a 4xx throws
            // SecurityException and ends the transfer, while a 5xx throws IOException and is
            // retried.
            if (status != HttpsURLConnection.HTTP_PARTIAL) {
                DownloadDiagnostics.reportHttpFailure("apk-range-download", connection, status);
                if (status < 500) throw new SecurityException("DC release endpoint did not return an exact authorized range");
                throw new IOException("APK range service unavailable");
            }
            // The header must match exactly, for example "bytes 0-2097151/5000000" for the first
            // segment of a 5,000,000-byte file.
            String expectedRange = "bytes " + start + "-" + last + "/" + totalBytes;
            if (!expectedRange.equals(connection.getHeaderField("Content-Range"))) {
                Log.e("PCC-DeviceChecker", "APK range invalid Content-Range: segment=" + segmentNumber + "/" + totalSegments);
                throw new SecurityException("DC release endpoint did not return an exact authorized range");
            }
            long segmentSize = last - start + 1;
            // An unknown length is reported as -1 and passes this check; the read loop still
            // enforces the limit.
            if (connection.getContentLengthLong() > segmentSize) {
                throw new SecurityException("Oversized APK segment");
            }
            // The int cast is in range because a segment never exceeds SEGMENT_SIZE.
            ByteArrayOutputStream segment = new ByteArrayOutputStream((int) segmentSize);
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never grows past the requested range.
                    if (segment.size() + count > segmentSize) {
                        throw new SecurityException("APK segment exceeds range");
                    }
                    segment.write(buffer, 0, count);
                }
            }
            // A short body is an IOException rather than a SecurityException, so the segment is
            // retried.
            if (segment.size() != segmentSize) {
                Log.w("PCC-DeviceChecker", "APK range truncated: segment=" + segmentNumber + "/" + totalSegments + " received_bytes=" + segment.size() + " expected_bytes=" + segmentSize);
                throw new IOException("Truncated APK segment");
            }
            return segment.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Performs the same exact string comparison that fetchSegment does inline on the Content-Range
     * header.
     */
    static boolean isExactContentRange(String header, long start, long last, long totalBytes) {
        return ("bytes " + start + "-" + last + "/" + totalBytes).equals(header);
    }
}
