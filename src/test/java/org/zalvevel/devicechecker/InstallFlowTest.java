/*
 * Drives MainActivity's Earn-U install, update and uninstall paths against the stub DC server. The
 * tests cover asking for the unknown-sources permission, handing the downloaded file to the
 * package installer through a content URI, and re-checking when the activity resumes. They also
 * cover choosing between update, up to date and blocked from the installed version code and
 * signer, and rejecting an APK whose bytes changed after it was published.
 */
package org.zalvevel.devicechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phone.PhoneStart.archiveFacts;
import static phone.PhoneStart.dcServer;
import static phone.PhoneStart.earnuApk;
import static phone.PhoneStart.parserKnows;
import static phone.PhoneStart.settle;
import static phone.PhoneStart.text;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import resources.Ids;

@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * Verified downloads land in this directory, and the failure test checks that it is left
     * empty.
     */
    private final File apks = new File(app.getFilesDir(), "apks");

    /**
     * setup() starts the activity and settle follows, after which the tests read the check's
     * outcome from the views.
     */
    private static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Android's installer has put this APK in place as com.yoga, signed by the release signer unless another is given. */
    private void installEarnu(File apk, long versionCode, long lastUpdateTime, Signature signer) throws Exception {
        // Package facts come from the test APK itself; only the version, source path and update
        // time are overridden.
        PackageInfo info = archiveFacts(earnuApk());
        info.setLongVersionCode(versionCode);
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.lastUpdateTime = lastUpdateTime;
        // With a null signer, the signatures read from the archive are kept.
        if (signer != null) shadowOf(info.signingInfo).setSignatures(new Signature[]{signer});
        packages.installPackage(info);
    }

    @Test
    public void installGoesThroughPermissionDownloadAndInstaller() throws Exception {
        dcServer();
        parserKnows(earnuApk());
        // With installs from this app not allowed, the Install tap must first open the
        // unknown-sources settings screen.
        packages.setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(Ids.install_button).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // Granting the permission and then pausing and resuming acts like returning from settings,
        // which continues the install.
        packages.setCanRequestPackageInstalls(true);
        controller.pause().resume();
        settle(activity);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the app's file provider for
        // apks/target-verified.apk, not a file path.
        assertEquals("content://org.zalvevel.devicechecker.fileprovider/apks/target-verified.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // Android's installer is simulated as having put version 7 at the verified file's path, so
        // on resume the check finds the approved release.
        installEarnu(new File(apks, "target-verified.apk"), 7, System.currentTimeMillis(), null);
        controller.pause().resume();
        assertEquals("Earn-U is up to date", text(activity, Ids.title_text));
        assertEquals("Your installed Earn-U matches the approved release.", text(activity, Ids.message_text));
    }

    @Test
    public void uninstallOpensAndroidThenRechecks() throws Exception {
        dcServer();
        // 86_400_000 ms is 24 × 60 × 60 × 1000, one day, so the installed copy was updated
        // yesterday.
        installEarnu(earnuApk(), 7, System.currentTimeMillis() - 86_400_000L, null);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(Ids.uninstall_button).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.yoga", uninstall.getDataString());

        // The state saved while Android's uninstall screen is in front records that an uninstall
        // is pending.
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved);
        assertTrue(saved.getBoolean("awaitingEarnuUninstall"));
        packages.removePackage("com.yoga");
        // On resume the check restarts at once, before settle, because the pending uninstall flag
        // was set.
        controller.resume();
        assertEquals("Checking your phone...", text(activity, Ids.title_text));
        settle(activity);
        // With com.yoga gone, Uninstall is hidden and the button offers a fresh install.
        assertEquals(View.GONE, activity.findViewById(Ids.uninstall_button).getVisibility());
        assertEquals("Install Earn-U", text(activity, Ids.install_button));
    }

    /**
     * Each step replaces com.yoga and launches a new MainActivity, so each decision is made from
     * the installed package alone.
     */
    @Test
    public void installedEarnuDecidesUpdateUpToDateOrBlocked() throws Exception {
        dcServer();
        long yesterday = System.currentTimeMillis() - 86_400_000L;
        // Version 6 is lower than the published 7, so an enabled update is offered.
        installEarnu(new File(earnuApk().getParentFile(), "unsigned.apk"), 6, yesterday, null);
        MainActivity older = launch().get();
        assertEquals("Update Earn-U", text(older, Ids.install_button));
        assertTrue(older.findViewById(Ids.install_button).isEnabled());

        installEarnu(earnuApk(), 7, yesterday, null);
        MainActivity same = launch().get();
        assertEquals("Earn-U is up to date", text(same, Ids.title_text));
        assertFalse(same.findViewById(Ids.install_button).isEnabled());

        // Same version 7, but signed with a Signature built from the truststore file's bytes,
        // which is not the release signer, so the update is blocked.
        installEarnu(earnuApk(), 7, yesterday, new Signature(Files.readAllBytes(new File("stubs/dc-server/truststore.p12").toPath())));
        MainActivity otherSigner = launch().get();
        assertEquals("Update blocked", text(otherSigner, Ids.install_button));
    }

    /** The file changed after it was published: both transfers fail their SHA-256 check and keep no file. */
    @Test
    public void changedDownloadIsBlockedAndLeavesNoFile() throws Exception {
        File published = File.createTempFile("earnu", ".apk");
        Files.copy(earnuApk().toPath(), published.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        dcServer().publish(published, 7);
        // XOR with 0xff flips every bit of the byte at offset 100 after publishing, so the served
        // bytes no longer match the published hash.
        try (RandomAccessFile file = new RandomAccessFile(published, "rw")) {
            file.seek(100);
            file.write(file.read() ^ 0xff);
        }
        parserKnows(earnuApk());
        packages.setCanRequestPackageInstalls(true);
        MainActivity activity = launch().get();
        activity.findViewById(Ids.install_button).performClick();
        settle(activity);
        assertEquals("The downloaded Earn-U APK could not be verified safely. Installation has been blocked.", text(activity, Ids.message_text));
        // The failed download leaves no file in apks.
        assertEquals(0, apks.list().length);

        // Repeats the server steps by hand so that downloadVerifiedApk can be called directly.
        CheckerIdentity identity = new CheckerIdentity(app);
        DeviceCheckerApi api = new DeviceCheckerApi();
        ProjectConfig config = api.fetchPolicy("pcc-9-android");
        api.enrollChecker(identity, config);
        api.submitReport(identity, config, NativeCheck.collect(app, config));
        JSONObject release = api.requestRelease(identity, config);
        // With apk_bytes removed, the release answer itself holds no APK bytes, and the downloaded
        // file must still fail the SHA-256 check and be deleted.
        release.remove("apk_bytes");
        Exception single = assertThrows(SecurityException.class, () -> ApkVerifier.downloadVerifiedApk(app, config, release, null));
        assertEquals("Downloaded APK hash mismatch", single.getMessage());
        assertEquals(0, apks.list().length);
    }
}
