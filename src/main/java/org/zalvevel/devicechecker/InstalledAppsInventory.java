/*
 * Produces a JSON report of the packages that PackageManager returns, unless the stored consent
 * preference is exactly "no". The application list is copied and sorted by package name, ignoring
 * case. Entries with malformed names are dropped, and each remaining one becomes an entry with a
 * label, a system flag and a category. Collection stops once 1500 entries or about 170,000
 * serialized bytes would be exceeded, and truncated is then set. collection_status is NOT_SHARED,
 * COLLECTED or UNAVAILABLE, the last when any exception escapes collection.
 */
package org.zalvevel.devicechecker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the user-visible app inventory observed by PackageManager.
 */
abstract class InstalledAppsInventory {
    /**
     * The apps array is attached to the report before it is filled, so entries added in the loop
     * appear in the returned object. system_app_count is written only on the COLLECTED path.
     */
    static JSONObject buildReport(Context context) throws JSONException {
        JSONObject report = new JSONObject();
        report.put("schema", 1);
        report.put("visibility_scope", "ANDROID_PACKAGE_MANAGER_VISIBLE_PACKAGES");
        report.put("purpose", "ADMIN_COMPATIBILITY_REVIEW_ONLY");
        JSONArray apps = new JSONArray();
        report.put("apps", apps);
        // Only an explicit "no" withholds the list; the default "unset" or any other stored value
        // goes on to collect.
        if (hasDeniedAppsConsent(context)) {
            report.put("collection_status", "NOT_SHARED");
            report.put("app_count", 0);
            report.put("truncated", false);
            return report;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // A null result is treated as an empty list, which yields COLLECTED with app_count 0.
            List<ApplicationInfo> applications = pm.getInstalledApplications(0);
            if (applications == null) {
                applications = Collections.emptyList();
            }
            // Copying gives a mutable list that this method owns, so sorting never touches the
            // list PackageManager returned.
            List<ApplicationInfo> orderedApplications = new ArrayList<>(applications);
            Collections.sort(orderedApplications, new Comparator<ApplicationInfo>() {
                @Override
                public int compare(ApplicationInfo left, ApplicationInfo right) {
                    // A fixed order makes output deterministic, so when truncation happens the
                    // entries kept are always the alphabetically first valid ones.
                    return left.packageName.compareToIgnoreCase(right.packageName);
                }
            });
            int prepared = 0;
            int serializedBytes = 0;
            int systemAppCount = 0;
            boolean truncated = false;
            for (ApplicationInfo application : orderedApplications) {
                // Rejected entries do not count toward the limits. A name must start with a letter
                // or underscore and contain only letters, digits, underscores and dots, up to 160
                // characters: "com.example.app" passes, while "1app" or "a-b" are skipped.
                if (application == null || application.packageName == null
                        || application.packageName.length() > 160
                        || !application.packageName.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                    continue;
                }
                String packageName = application.packageName;
                String appName;
                try {
                    // Label loading may throw, and a null label also falls back to the package
                    // name. Trimming applies only to a loaded label.
                    CharSequence loadedName = pm.getApplicationLabel(application);
                    appName = loadedName != null ? loadedName.toString().trim() : packageName;
                } catch (RuntimeException ignored) {
                    appName = packageName;
                }
                // Control characters are stripped before the 80-character cap, so the cap counts
                // only the characters that remain.
                appName = stripControlChars(appName);
                if (appName.length() > 80) {
                    appName = appName.substring(0, 80);
                }
                boolean systemApp = (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                JSONObject entry = new JSONObject();
                entry.put("package_name", packageName);
                entry.put("app_name", appName);
                entry.put("system_app", systemApp);
                entry.put("category", categoryName(application));
                // Size is the UTF-8 length of this entry's JSON plus one byte as a separator
                // allowance; an entry serializing to 120 bytes counts as 121.
                int entryBytes = entry.toString().getBytes(StandardCharsets.UTF_8).length + 1;
                // The limits are checked before adding. At most 1500 entries are kept, and the
                // first entry that would push the total past 170,000 bytes ends the loop; smaller
                // entries later in the order are not tried.
                if (prepared >= 1500 || serializedBytes + entryBytes > 170_000) {
                    truncated = true;
                    break;
                }
                apps.put(entry);
                serializedBytes += entryBytes;
                prepared++;
                if (systemApp) {
                    systemAppCount++;
                }
            }
            report.put("collection_status", "COLLECTED");
            report.put("app_count", apps.length());
            report.put("system_app_count", systemAppCount);
            report.put("truncated", truncated);
            return report;
        } catch (Exception ignored) {
            report.put("collection_status", "UNAVAILABLE");
            report.put("app_count", 0);
            report.put("truncated", false);
            return report;
        }
    }

    private static boolean hasDeniedAppsConsent(Context context) {
        String consent = context
                .getSharedPreferences("earnu_checker_privacy", Context.MODE_PRIVATE)
                .getString("installed_apps_consent", "unset");
        return "no".equals(consent);
    }

    /**
     * Character.isISOControl matches U+0000 to U+001F and U+007F to U+009F, so tabs and newlines
     * in a label are removed rather than replaced.
     */
    private static String stripControlChars(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character)) {
                out.append(character);
            }
        }
        return out.toString();
    }

    private static String categoryName(ApplicationInfo application) {
        // ApplicationInfo.category exists only from API 26 (O), so older devices always report
        // UNSPECIFIED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "UNSPECIFIED";
        }
        // CATEGORY_IMAGE is reported as PHOTOGRAPHY. Any category not listed here, including an
        // undefined one, falls to UNSPECIFIED.
        switch (application.category) {
            case ApplicationInfo.CATEGORY_GAME:
                return "GAMES";
            case ApplicationInfo.CATEGORY_AUDIO:
                return "AUDIO";
            case ApplicationInfo.CATEGORY_VIDEO:
                return "VIDEO";
            case ApplicationInfo.CATEGORY_IMAGE:
                return "PHOTOGRAPHY";
            case ApplicationInfo.CATEGORY_SOCIAL:
                return "SOCIAL";
            case ApplicationInfo.CATEGORY_NEWS:
                return "NEWS";
            case ApplicationInfo.CATEGORY_MAPS:
                return "MAPS";
            case ApplicationInfo.CATEGORY_PRODUCTIVITY:
                return "PRODUCTIVITY";
            default:
                return "UNSPECIFIED";
        }
    }
}
