/*
 * Runs NativeCheck.collect under Robolectric with a hand-built ProjectConfig and no server, and
 * expects all six native detectors to complete and the installed-apps inventory to be collected.
 * It also feeds readExecutionLedger hand-made ledgers. A duplicate, an unknown or a missing
 * detector, or an unrecognised state, must throw IllegalStateException. A full set of six in any
 * order is accepted, and FAILED or NOT_RUN entries leave it incomplete.
 */
package org.zalvevel.devicechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSecurityBridgeTest {
    @Test
    public void collectRunsAllSixNativeDetectors() throws Exception {
        // collect reads only projectKey from the config, so the policy_sha256 value is never used;
        // enabled and delivery_enabled default to false.
        ProjectConfig config = new ProjectConfig(new JSONObject()
                .put("project_key", "pcc-9-android").put("package_name", "com.yoga").put("policy_sha256", "0"));
        JSONObject report = NativeCheck.collect(RuntimeEnvironment.getApplication(), config);
        // COMPLETED is the native report's own state; UNAVAILABLE would mean the bridge threw.
        assertEquals("COMPLETED", report.getString("native_check_state"));
        JSONObject nativeReport = report.getJSONObject("native_report");
        assertEquals(6, nativeReport.getInt("detector_count_completed"));
        assertEquals(6, nativeReport.getJSONArray("detector_executions").length());
        assertEquals("COLLECTED", report.getJSONObject("installed_apps").getString("collection_status"));
    }

    /**
     * Arguments must come in name and state pairs; an odd count fails at namesAndStates[i + 1].
     */
    private static JSONObject ledger(String... namesAndStates) throws Exception {
        JSONArray executions = new JSONArray();
        for (int i = 0; i < namesAndStates.length; i += 2) {
            executions.put(new JSONObject().put("detector", namesAndStates[i]).put("state", namesAndStates[i + 1]));
        }
        return new JSONObject().put("detector_executions", executions);
    }

    @Test
    public void ledgerRejectsDuplicateUnknownMissingAndBadStates() throws Exception {
        // Root appears twice and Emulator is absent.
        assertThrows(IllegalStateException.class, () -> NativeSecurityBridge.readExecutionLedger(ledger(
                "Root", "COMPLETED", "Root", "COMPLETED", "Frida", "COMPLETED", "Hook", "COMPLETED", "InlineHook", "COMPLETED", "Debugger", "COMPLETED")));
        // Xposed replaces InlineHook, so one name is unknown.
        assertThrows(IllegalStateException.class, () -> NativeSecurityBridge.readExecutionLedger(ledger(
                "Root", "COMPLETED", "Emulator", "COMPLETED", "Frida", "COMPLETED", "Hook", "COMPLETED", "Xposed", "COMPLETED", "Debugger", "COMPLETED")));
        // Only five entries; Debugger is missing.
        assertThrows(IllegalStateException.class, () -> NativeSecurityBridge.readExecutionLedger(ledger(
                "Root", "COMPLETED", "Emulator", "COMPLETED", "Frida", "COMPLETED", "Hook", "COMPLETED", "InlineHook", "COMPLETED")));
        // SKIPPED is not an accepted state, even for a single detector.
        assertThrows(IllegalStateException.class, () -> NativeSecurityBridge.readExecutionLedger(ledger(
                "Root", "COMPLETED", "Emulator", "SKIPPED", "Frida", "COMPLETED", "Hook", "COMPLETED", "InlineHook", "COMPLETED", "Debugger", "COMPLETED")));
        // The order differs from the other ledgers, so validation does not depend on order.
        NativeSecurityBridge.DetectorLedger partial = NativeSecurityBridge.readExecutionLedger(ledger(
                "Debugger", "COMPLETED", "Emulator", "FAILED", "Frida", "COMPLETED", "Hook", "NOT_RUN", "InlineHook", "COMPLETED", "Root", "COMPLETED"));
        assertFalse(partial.isComplete());
        // Six detectors minus Emulator (FAILED) and Hook (NOT_RUN) leaves 4 completed.
        assertEquals(4, partial.completedCount);
    }
}
