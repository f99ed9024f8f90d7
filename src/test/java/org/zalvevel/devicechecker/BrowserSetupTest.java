/*
 * Robolectric tests of the browser list screen, reached the way a user reaches it, through the
 * main screen's browser setup button. addBrowser registers fake packages whose activity answers an
 * https VIEW intent, and the screen must then show one row for each of them. Tapping Share must
 * end with the server's acceptance text. With no browser installed, the screen must show the empty
 * message, add no rows and keep Share disabled.
 */
package org.zalvevel.devicechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static phone.PhoneStart.dcServer;
import static phone.PhoneStart.text;
import static phone.PhoneStart.waitUntil;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import resources.Ids;

@RunWith(RobolectricTestRunner.class)
public class BrowserSetupTest {
    /**
     * Shadow of the shared Robolectric application's package manager; the packages installed
     * through it here are the ones the screen's browser query is expected to find.
     */
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    /**
     * Installs a package and gives one of its activities a filter for VIEW with the BROWSABLE
     * category and the https scheme, which is what listBrowsers asks for. The label set here is
     * the text that the row is expected to show.
     */
    private void addBrowser(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".BrowserActivity");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(activity, filter);
    }

    /**
     * Opens the screen with whatever intent MainActivity actually starts, replayed into a new
     * controller; setup() runs onCreate, so the list is already built when this returns.
     */
    private static BrowserSetupActivity openFromMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(Ids.browser_setup_button).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(BrowserSetupActivity.class, opened).setup().get();
    }

    @Test
    public void listsInstalledBrowsersAndSharesThem() throws Exception {
        // The stub DC server must be running before Share is tapped; the empty-list test does not
        // start it, since Share stays disabled there.
        dcServer();
        addBrowser("org.example.alpha", "Alpha Browser");
        addBrowser("org.example.beta", "Beta Browser");
        BrowserSetupActivity screen = openFromMainScreen();
        ViewGroup rows = screen.findViewById(Ids.browser_list);
        // Two packages give two rows, because listBrowsers adds one row per package, not one per
        // activity.
        assertEquals(2, rows.getChildCount());
        assertEquals("Alpha Browser", ((TextView) rows.getChildAt(0)).getText().toString());
        // The click disables Share and hands the server calls to the executor.
        screen.findViewById(Ids.share_button).performClick();
        // Share is enabled again only in the runOnUiThread callback, after success or failure, so
        // polling for it waits for the final status text.
        waitUntil(() -> screen.findViewById(Ids.share_button).isEnabled());
        assertEquals("The DC server accepted the browser list.", text(screen, Ids.browser_status));
    }

    @Test
    public void noBrowserSharesNothing() throws Exception {
        BrowserSetupActivity screen = openFromMainScreen();
        // An empty query result sets this message, adds no rows and disables Share.
        assertEquals("No browser is installed on this phone.", text(screen, Ids.browser_status));
        assertEquals(0, ((ViewGroup) screen.findViewById(Ids.browser_list)).getChildCount());
        assertFalse(screen.findViewById(Ids.share_button).isEnabled());
    }
}
