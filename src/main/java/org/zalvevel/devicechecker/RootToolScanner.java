/*
 * Queries PackageManager for each name in a fixed table and returns a JSON array describing only
 * those found, so nothing outside the table is looked up or reported.
 */
package org.zalvevel.devicechecker;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects installed root/hooking packages without revealing the wider inventory.
 */
abstract class RootToolScanner {
    /**
     * Each row holds a package name, a display name and a category, and row order sets the order
     * of the output array.
     */
    private static final String[][] SUSPICIOUS_PACKAGES = new String[][]{
        {"com.topjohnwu.magisk", "Magisk", "ROOT_MANAGEMENT"},
        {"org.lsposed.manager", "LSPosed Manager", "HOOKING_FRAMEWORK"},
        {"de.robv.android.xposed.installer", "Xposed Installer", "HOOKING_FRAMEWORK"},
        {"com.saurik.substrate", "Cydia Substrate", "HOOKING_FRAMEWORK"},
    };

    static JSONArray findRootAndHookingTools(Context context) {
        JSONArray tools = new JSONArray();
        PackageManager pm = context.getPackageManager();
        for (String[] candidate : SUSPICIOUS_PACKAGES) {
            try {
                // Success of the lookup is the only signal used; the returned info is discarded,
                // and a missing or invisible package throws NameNotFoundException.
                pm.getPackageInfo(candidate[0], 0);
                JSONObject tool = new JSONObject();
                tool.put("package_name", candidate[0]);
                tool.put("display_name", candidate[1]);
                tool.put("category", candidate[2]);
                tools.put(tool);
            } catch (PackageManager.NameNotFoundException ignored) {
                // Package is not installed or not visible.
            } catch (RuntimeException | JSONException ignored) {
                // Skip a package that fails to resolve and continue the scan.
            }
        }
        return tools;
    }

    /**
     * Uses a linear scan of the same table and returns null for any package not listed in it.
     */
    static String displayNameFor(String packageName) {
        for (String[] candidate : SUSPICIOUS_PACKAGES) {
            if (candidate[0].equals(packageName)) {
                return candidate[1];
            }
        }
        return null;
    }
}
