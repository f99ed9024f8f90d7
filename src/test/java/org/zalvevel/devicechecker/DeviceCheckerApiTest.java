/*
 * Runs signed calls against the stub DC server over TLS, with a freshly enrolled identity under
 * the pcc-9-android policy before each test. One test walks the accepted path: report, release,
 * download-endpoint check and browser inventory. The other sends a signature over the wrong text,
 * which must get 403, and then switches delivery off on the server so that the policy held by the
 * client is stale, which must get 409.
 */
package org.zalvevel.devicechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.PhoneStart;

@RunWith(RobolectricTestRunner.class)
public class DeviceCheckerApiTest {
    private CheckerIdentity identity;
    private DeviceCheckerApi api;
    private ProjectConfig config;

    /**
     * Runs before each test, so every test starts with an identity that the server reports as
     * ENROLLED.
     */
    @Before
    public void enroll() throws Exception {
        PhoneStart.dcServer();
        identity = new CheckerIdentity(RuntimeEnvironment.getApplication());
        api = new DeviceCheckerApi();
        config = api.fetchPolicy("pcc-9-android");
        assertEquals("ENROLLED", api.enrollChecker(identity, config).getString("status"));
    }

    @Test
    public void signedCallsSucceedOverTls() throws Exception {
        // The report comes from NativeCheck.collect, and the stub answers PASS_PRELIMINARY for it.
        JSONObject decision = api.submitReport(identity, config, NativeCheck.collect(RuntimeEnvironment.getApplication(), config));
        assertEquals("PASS_PRELIMINARY", decision.getString("decision"));
        // The release is requested after the report, in the same order InstallFlowTest uses.
        JSONObject release = api.requestRelease(identity, config);
        assertEquals("PUBLISHED_AUTHORIZED", release.getString("release_state"));
        assertEquals(null, ApkVerifier.checkDownloadEndpoint(release));
        // An empty browsers array is still RECEIVED here, although BrowserSetupActivity returns
        // before sending an empty list.
        JSONObject inventory = new JSONObject().put("browsers", new org.json.JSONArray());
        assertEquals("RECEIVED", api.submitBrowserInventory(identity, config, inventory).getString("status"));
    }

    /** A refusal carries the "API <code>:" prefix that MainActivity's messages read. */
    @Test
    public void wrongSignatureAndStalePolicyAreRefused() throws Exception {
        // The challenge is real, but the signature covers text that the release call does not
        // sign, so only the signature is wrong.
        JSONObject challenge = api.requestChallenge("release", identity, config, null);
        JSONObject forged = new JSONObject().put("checker_id", identity.getCheckerId())
                .put("challenge_id", challenge.getString("challenge_id")).put("signature_b64", identity.sign("RELEASE_V1\nsomething else"));
        // sendRequest posts the body as built here, without the signing that requestRelease does.
        Exception refused = assertThrows(Exception.class, () -> api.sendRequest("release", forged, config.projectKey));
        // This "API " prefix is what BrowserSetupActivity checks to tell a refusal from an
        // unreachable server.
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("API 403:"));

        // The config fetched in enroll still carries the old policy, so the next signed call is
        // bound to a stale policy.
        PhoneStart.dcServer().setDeliveryEnabled(false);
        Exception stale = assertThrows(Exception.class, () -> api.requestRelease(identity, config));
        assertTrue(stale.getMessage(), stale.getMessage().startsWith("API 409:"));
    }
}
