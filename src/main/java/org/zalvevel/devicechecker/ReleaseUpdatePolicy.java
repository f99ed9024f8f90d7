/*
 * Chooses a release decision from installed and published metadata. Invalid published metadata
 * throws, while installed-side problems are reported as decisions. The checks run in a fixed
 * order: not installed, signer, version downgrade, installed hash, identical hash, and finally
 * publish time against the installed package's last update time.
 */
package org.zalvevel.devicechecker;

/**
 * Pure release comparison that requires the same signing identity as the
 * installed application before comparing versions.
 */
abstract class ReleaseUpdatePolicy {
    enum ReleaseDecision { INSTALL, UPDATE, UP_TO_DATE, NEWER_INSTALLED, SIGNER_MISMATCH, NO_NEWER_PUBLISHED, HASH_UNAVAILABLE }

    static ReleaseDecision evaluate(
        long installedVersionCode,
        String installedSignerSha256,
        String installedApkSha256,
        long installedLastUpdateTime,
        long currentVersionCode,
        String currentSignerSha256,
        String currentApkSha256,
        long currentPublishedAtEpochMs
    ) {
        if (currentVersionCode < 0 || !isValidSha256(currentApkSha256)
            || !isValidSha256(currentSignerSha256) || currentPublishedAtEpochMs <= 0) {
            throw new IllegalArgumentException("Invalid current published release metadata");
        }
        // -1 means not installed and returns before the installed signer or hash is looked at; any
        // value below -1 is rejected.
        if (installedVersionCode == -1) return ReleaseDecision.INSTALL;
        if (installedVersionCode < -1) throw new IllegalArgumentException("Invalid installed version");
        // A missing or malformed installed signer is reported as a mismatch, not as an error.
        if (!isValidSha256(installedSignerSha256) || !installedSignerSha256.equalsIgnoreCase(currentSignerSha256)) {
            return ReleaseDecision.SIGNER_MISMATCH;
        }
        // If the installed version is 12 and the published one is 10, the result is
        // NEWER_INSTALLED; equal version codes go on to the hash checks.
        if (currentVersionCode < installedVersionCode) return ReleaseDecision.NEWER_INSTALLED;
        if (!isValidSha256(installedApkSha256) || installedLastUpdateTime <= 0) return ReleaseDecision.HASH_UNAVAILABLE;
        if (installedApkSha256.equalsIgnoreCase(currentApkSha256)) return ReleaseDecision.UP_TO_DATE;
        // The hashes differ here. A release published after the installed package was last
        // updated gives UPDATE, while one published at or before that time gives NO_NEWER_PUBLISHED.
        return currentPublishedAtEpochMs > installedLastUpdateTime ? ReleaseDecision.UPDATE : ReleaseDecision.NO_NEWER_PUBLISHED;
    }

    private static boolean isValidSha256(String value) {
        return value != null && value.matches("(?i)[0-9a-f]{64}");
    }
}
