/*
 * Stand-in for the phone: Robolectric plays Android and starts Device Checker the way a launcher
 * does, against the DC server stand-in publishing the stand-in Earn-U release, then prints what
 * the screen shows once the automatic check has finished. Run it with
 * mvn test -Dtest=PhoneStart (see README). Its helpers also give Android's package parser the
 * archive facts that Robolectric can't read from an APK (the signer), and wait for the app's
 * background work the way a person waits for the screen.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.widget.TextView;

import dcserver.DcServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.zalvevel.devicechecker.MainActivity;

import resources.Ids;

@RunWith(RobolectricTestRunner.class)
public final class PhoneStart {
    private static DcServer dcServer;

    /** The DC stand-in, started once per JVM, set back to publishing the built Earn-U release with delivery on. */
    public static synchronized DcServer dcServer() throws Exception {
        if (dcServer == null) dcServer = DcServer.start(new File(System.getProperty("dcserver.keystore")));
        dcServer.setDeliveryEnabled(true);
        dcServer.publish(earnuApk(), 7);
        return dcServer;
    }

    /** Takes the DC server off the network, as when the phone can't reach it; dcServer() starts it again. */
    public static synchronized void stopDcServer() {
        if (dcServer != null) dcServer.stop();
        dcServer = null;
    }

    public static File earnuApk() {
        return new File(System.getProperty("earnu.apk"));
    }

    /** Package name and version as Robolectric parses them from the file, the signer from its signature block. */
    public static PackageInfo archiveFacts(File apk) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[]{new Signature(DcServer.signerCertificate(apk).getEncoded())});
        info.signingInfo = signing;
        return info;
    }

    /** Tells the package parser what the app's download of this APK holds. */
    public static void parserKnows(File apk) throws Exception {
        File partial = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apks/download.partial");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(partial.getAbsolutePath(), archiveFacts(apk));
    }

    /** Runs the UI thread's posted work until the condition holds, for at most 60 seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("The app did not finish in time");
            Thread.sleep(20);
        }
    }

    /** Waits until the check or install flow gives the Check button back. */
    public static void settle(Activity activity) throws InterruptedException {
        waitUntil(() -> activity.findViewById(Ids.check_button).isEnabled());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        dcServer();
        parserKnows(earnuApk());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        System.out.println("title:    " + text(activity, Ids.title_text));
        System.out.println("subtitle: " + text(activity, Ids.subtitle_text));
        System.out.println("message:  " + text(activity, Ids.message_text));
        System.out.println("badge:    " + text(activity, Ids.state_label));
        System.out.println("install:  " + text(activity, Ids.install_button)
                + (activity.findViewById(Ids.install_button).isEnabled() ? " (enabled)" : " (disabled)"));
    }
}
