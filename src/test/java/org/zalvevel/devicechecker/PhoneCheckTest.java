/*
 * Checks each outcome of the check that MainActivity runs on launch against the stub DC server.
 * The phone is compatible and install is offered; it needs review when a root tool package is
 * installed, listed with a button that opens its app settings; it needs additional setup when
 * installed-apps consent is "no"; it is not compatible when a frida library is memory-mapped into
 * the test process; and the check is interrupted when the server is stopped. Install stays
 * disabled in every outcome but the compatible one.
 */
package org.zalvevel.devicechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phone.PhoneStart.dcServer;
import static phone.PhoneStart.settle;
import static phone.PhoneStart.text;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.PhoneStart;
import resources.Ids;
import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class PhoneCheckTest {
    /**
     * The views are read only after settle, so they show the finished check rather than its start.
     */
    private static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    @Test
    public void checkOnStartPassesAndOffersInstall() throws Exception {
        dcServer();
        MainActivity activity = launch();
        assertEquals("Your phone is compatible with Earn-U", text(activity, Ids.title_text));
        assertEquals("COMPATIBLE", text(activity, Ids.state_label));
        assertEquals("Install Earn-U", text(activity, Ids.install_button));
        assertTrue(activity.findViewById(Ids.install_button).isEnabled());
    }

    @Test
    public void reviewListsConflictAppsWithManage() throws Exception {
        dcServer();
        // The PackageInfo has nothing but the package name, and that is enough for the scanner to
        // report it.
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(magisk);
        MainActivity activity = launch();
        assertEquals("Your phone needs review", text(activity, Ids.title_text));
        assertEquals("REVIEW IN PROGRESS", text(activity, Ids.state_label));
        ViewGroup rows = activity.findViewById(Ids.review_apps_list);
        assertEquals(View.VISIBLE, activity.findViewById(Ids.review_apps_panel).getVisibility());
        assertEquals(1, rows.getChildCount());
        // Each review row holds the app name at index 0 and its button at index 1.
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        assertEquals("Magisk", ((TextView) row.getChildAt(0)).getText().toString());
        ((Button) row.getChildAt(1)).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.topjohnwu.magisk", settings.getDataString());
        assertFalse(activity.findViewById(Ids.install_button).isEnabled());
    }

    @Test
    public void withheldAppListNeedsSetup() throws Exception {
        dcServer();
        // commit() writes synchronously, so the "no" is stored before launch starts the check.
        RuntimeEnvironment.getApplication().getSharedPreferences("earnu_checker_privacy", Context.MODE_PRIVATE)
                .edit().putString("installed_apps_consent", "no").commit();
        MainActivity activity = launch();
        assertEquals("Additional Earn-U setup needed", text(activity, Ids.title_text));
        assertEquals("ADDITIONAL SETUP", text(activity, Ids.state_label));
        assertFalse(activity.findViewById(Ids.install_button).isEnabled());
    }

    /** A frida library mapped into the process is what the native engine reads; the server blocks the phone. */
    @Test
    public void hookingToolInMemoryBlocksThePhone() throws Exception {
        dcServer();
        // A 4096-byte file with this name, mapped read-only, puts the library name in the
        // process's memory mappings.
        File library = new File(Files.createTempDirectory("maps").toFile(), "frida-agent-64.so");
        Files.write(library.toPath(), new byte[4096]);
        MappedByteBuffer mapped;
        try (RandomAccessFile file = new RandomAccessFile(library, "r")) {
            // The mapping stays valid after the file is closed, and it must remain in place while
            // launch runs the check.
            mapped = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, 4096);
        }
        try {
            MainActivity activity = launch();
            assertEquals("Your phone is not compatible", text(activity, Ids.title_text));
            assertEquals("NOT COMPATIBLE", text(activity, Ids.state_label));
            assertFalse(activity.findViewById(Ids.install_button).isEnabled());
        } finally {
            // invokeCleaner unmaps the buffer at once rather than at garbage collection, so the
            // frida mapping does not reach later tests in the same JVM.
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            ((Unsafe) unsafe.get(null)).invokeCleaner(mapped);
        }
    }

    @Test
    public void unreachableServerShowsCheckNotCompleted() throws Exception {
        // The server is stopped before launch, so the check cannot reach it.
        PhoneStart.stopDcServer();
        MainActivity activity = launch();
        assertEquals("Check not completed", text(activity, Ids.title_text));
        assertEquals("CHECK INTERRUPTED", text(activity, Ids.state_label));
        assertEquals("Check interrupted", text(activity, Ids.install_button));
    }
}
