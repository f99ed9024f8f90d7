/*
 * The project policy as the DC server publishes it: which project and package it covers, the
 * SHA-256 of the policy text that every signed call binds to, and whether checks and APK delivery
 * are switched on.
 */
package org.zalvevel.devicechecker;

import org.json.JSONException;
import org.json.JSONObject;

final class ProjectConfig {
    final String projectKey;
    final String packageName;
    final String policySha256;
    final boolean enabled;
    final boolean deliveryEnabled;

    ProjectConfig(JSONObject policy) throws JSONException {
        projectKey = policy.getString("project_key");
        packageName = policy.getString("package_name");
        policySha256 = policy.getString("policy_sha256");
        enabled = policy.optBoolean("enabled", false);
        deliveryEnabled = policy.optBoolean("delivery_enabled", false);
    }
}
