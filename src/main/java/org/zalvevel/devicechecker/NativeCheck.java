/*
 * Gathers one device report for the DC server: the native security report, the root and hooking
 * tools found by RootToolScanner and the installed-apps inventory. native_check_state is the
 * native report's own state, or UNAVAILABLE when the native engine fails.
 */
package org.zalvevel.devicechecker;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

abstract class NativeCheck {
    static JSONObject collect(Context context, ProjectConfig config) throws JSONException {
        JSONObject report = new JSONObject();
        report.put("project_key", config.projectKey);
        try {
            JSONObject nativeReport = NativeSecurityBridge.buildSecurityReport(context);
            report.put("native_check_state", nativeReport.getString("state"));
            report.put("native_report", nativeReport);
        } catch (JSONException | RuntimeException failure) {
            Log.w("PCC-DeviceChecker", "Native checks unavailable: " + failure.getClass().getSimpleName());
            report.put("native_check_state", "UNAVAILABLE");
        }
        report.put("installed_review_apps", RootToolScanner.findRootAndHookingTools(context));
        report.put("installed_apps", InstalledAppsInventory.buildReport(context));
        return report;
    }
}
