/*
 * Runs a single-screen flow that checks this phone against a server policy, reports the result,
 * and then installs or updates one target app (package com.yoga) from a verified download. A Check
 * tap, or the start of the activity, resets the cached state and runs runDeviceCheck on a
 * single-thread executor. That worker posts its outcome back through runOnUi to showCheckResult
 * and updateInstallButton. An install tap goes through onInstallTapped and tryInstallUpdate to
 * runInstallFlow, which re-fetches the release authorization, downloads and verifies the APK, and
 * hands it to the Android installer. The worker and the UI thread share the policy, decision and
 * cached release fields, checkRunning allows one job at a time, and onResume finishes whichever
 * permission, install or uninstall round trip is pending.
 */
package org.zalvevel.devicechecker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import resources.Ids;
import resources.Layouts;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All check and install state lives in instance fields that both the background worker and UI
 * callbacks read. Every view change must happen on the UI thread, so worker code posts its view
 * updates through runOnUi.
 */
public final class MainActivity extends Activity {
    /**
     * Screen states that drive the badge in setCheckState and the text chosen by statusMessage and
     * updateInstallButton. CHECKING is also what the default branches of those switches cover.
     */
    enum CheckState {
        CHECKING, COMPATIBLE, SETUP_REQUIRED, REVIEW, BLOCKED, INCOMPLETE, ERROR
    }

    /**
     * Text colors for the good, warning and failure states, plus the dark body text. The paler
     * background tints are written inline as separate rgb values wherever they are used.
     */
    private static final int COLOR_GREEN=Color.rgb(15,111,77),COLOR_AMBER=Color.rgb(162,99,12),COLOR_RED=Color.rgb(179,51,51),COLOR_INK=Color.rgb(31,46,42);
    /**
     * View references are bound once in onCreate. onResume treats a null installButton as a sign
     * that the views are not bound yet.
     */
    private TextView titleView,messageView,subtitleView,stateLabelView,stateIconView,summaryView,footerTitleView,footerBodyView;private View progressView,stateBadgeView,appsPanel;private LinearLayout appsList;
    /**
     * awaitingUninstall is true while the system uninstall screen is open. It survives activity
     * recreation through onSaveInstanceState and makes onResume re-check whether the app is still
     * present.
     */
    private Button checkButton,installButton,uninstallButton;private boolean awaitingUninstall;
    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel; for
     * example 9 dp at density 2.75 gives round(24.75) = 25 px.
     */
    private int dpToPx(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Builds a solid rounded background. The corner radius is scaled by density without rounding,
     * so 20 dp at density 3 becomes a 60 px radius.
     */
    private GradientDrawable roundedBackground(int color,float radiusDp){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(radiusDp*getResources().getDisplayMetrics().density);return drawable;}
    /**
     * identity and apiClient are created in onCreate and stay null if startup fails, which turns
     * startCheck into a no-op. reportSubmitted and releaseAuthorized are the two gates most
     * install paths test. checkRunning is volatile; the worker clears it in a finally block while
     * UI code reads it.
     */
    private CheckerIdentity identity;private DeviceCheckerApi apiClient;private ProjectConfig policy;private boolean reportSubmitted,releaseAuthorized;private volatile boolean checkRunning;private CheckState checkState=CheckState.CHECKING;
    /**
     * The single-thread executor runs checks and install flows one at a time. launchInstaller
     * fills the expected* fields just before the installer opens, and onResume compares against
     * them. startCheck resets the two messages to these same texts.
     */
    private final ExecutorService executor=Executors.newSingleThreadExecutor();private long expectedVersionCode=-1;private String expectedSigner="",expectedApkSha256="",installAvailabilityMessage="Installation availability has not been confirmed.",setupMessage="Complete the required Earn-U setup, then tap Check again.";
    /**
     * policyDecision holds the server's decision string, empty until a report is accepted. The
     * install gates compare it with PASS_PRELIMINARY.
     */
    private long releaseVersionCode=-1;private String releaseSigner="",policyDecision="";
    /**
     * Trusted published-release metadata cached by cacheRelease; -1, empty and 0 mean unknown.
     * updateInstallButton evaluates releaseAction only when all four values are valid, and a null
     * releaseAction means no decision was made.
     */
    private long publishedVersionCode=-1;private String publishedSigner="",publishedApkSha256="";private long publishedAtEpochMs;private ReleaseUpdatePolicy.ReleaseDecision releaseAction;
    /**
     * The awaiting flags tell onResume which round trip through another screen it has to finish.
     * installTapPending records an install tap that arrived during a check or started one;
     * finishInstallTap consumes it once.
     */
    private boolean awaitingInstallPermission,awaitingInstallResult,earnuInstalled,installTapPending;private long installedVersionCode=-1;

    /**
     * Maps a code from classifyError to user text. It groups network failures, endpoint and token
     * problems, digest or signer mismatches, and bad range segments. Any other code, including
     * UNCLASSIFIED_EXCEPTION, gets the generic retry message.
     */
    private static String downloadErrorMessage(String code){if("DOWNLOAD_TIMEOUT".equals(code)||"DOWNLOAD_SEGMENT_FAILED".equals(code)||"DOWNLOAD_DNS_FAILED".equals(code)||"DOWNLOAD_TLS_FAILED".equals(code)||"DOWNLOAD_SERVICE_UNAVAILABLE".equals(code))return"Earn-U APK download could not complete. Check your connection and tap Check again. See Logcat for the failed segment and HTTP status.";if("DOWNLOAD_ENDPOINT_MISMATCH".equals(code))return"The approved APK download address does not match this Device Checker's DC server. Contact support.";if("DOWNLOAD_TOKEN_INVALID".equals(code)||"LIVE_RELEASE_NOT_AUTHORIZED".equals(code))return"The DC server could not authorize this download. Tap Check again to refresh your verification.";if("APK_SHA_MISMATCH".equals(code)||"RANGE_SHA_MISMATCH".equals(code)||"APK_SIGNER_MISMATCH".equals(code)||"SIGNER_NOT_PINNED".equals(code))return"The downloaded Earn-U APK could not be verified safely. Installation has been blocked.";if("RANGE_RESPONSE_INVALID".equals(code)||"RANGE_SEGMENT_OVERSIZED".equals(code)||"RANGE_SEGMENT_LENGTH_INVALID".equals(code))return"The DC server returned an invalid APK download segment. Installation has been blocked.";return"Earn-U installation couldn't complete. Tap Check again; diagnostic details are in Device Checker Logcat.";}

    /**
     * Text for the current checkState. SETUP_REQUIRED returns the reason-specific setupMessage,
     * and CHECKING falls into the default.
     */
    private String statusMessage(){switch(checkState){case COMPATIBLE:return"Your latest device compatibility check passed.";case SETUP_REQUIRED:return setupMessage;case REVIEW:return"A device security review is still required before updates.";case BLOCKED:return"Device security checks have not cleared this phone for updates.";case ERROR:return"The device check was interrupted. Tap Check again.";case INCOMPLETE:return"The device check is incomplete. Tap Check again to refresh it.";default:return"The device check is still in progress.";}}

    /**
     * Probes for the target package with getPackageInfo. A missing package is the normal false
     * case; any other failure is recorded in diagnostics and is also reported as not installed.
     */
    private boolean isEarnUInstalled(){try{getPackageManager().getPackageInfo("com.yoga",0);return true;}catch(PackageManager.NameNotFoundException ignored){return false;}catch(Exception e){DownloadDiagnostics.record("earnu-uninstall-presence",e);return false;}}

    /**
     * Clears the conflict-app list before switching to ERROR, so rows from an earlier review
     * result are not left on screen. updateInstallButton(false) then shows the interrupted-check
     * button.
     */
    private void showCheckFailed(String message){appsPanel.setVisibility(View.GONE);appsList.removeAllViews();setCheckState(CheckState.ERROR);titleView.setText("Check not completed");subtitleView.setText("");messageView.setText(message);updateInstallButton(false);}
    /**
     * Used when the freshly fetched release is neither an install nor an update.
     * updateInstallButton reassigns releaseAction from the cached published fields, and the
     * message is read after that call so it reflects the recomputed decision.
     */
    private void showReleaseDecision(long versionCode,String signer,ReleaseUpdatePolicy.ReleaseDecision action){releaseVersionCode=versionCode;releaseSigner=signer;releaseAction=action;updateInstallButton(releaseAuthorized&&reportSubmitted);messageView.setText(installedStatusMessage());progressView.setVisibility(View.GONE);}
    /**
     * Shown on each progress callback. The install button text doubles as the busy label while
     * showDownloadStarted keeps the button disabled.
     */
    private void showDownloading(String message){subtitleView.setText(message);installButton.setText("Downloading Earn-U...");messageView.setText("Secure APK transfer in progress. Keep Device Checker open.");}
    /**
     * Called on the download thread, so the text is formatted there and only the post touches
     * views. With a known total, 5,242,880 of 20,971,520 bytes shows 25% (5.0 / 20.0 MB). The
     * percent is capped at 100, and a total of 0 or less shows only the received size.
     */
    private void onDownloadProgress(long downloaded,long total){String message=total>0?String.format(Locale.US,"Downloading Earn-U: %d%% (%.1f / %.1f MB)",(int)Math.min(100,downloaded*100/total),downloaded/1048576d,total/1048576d):String.format(Locale.US,"Downloading Earn-U: %.1f MB received",downloaded/1048576d);runOnUi(()->showDownloading(message));}

    /**
     * Stores the expected version, signer and APK digest before opening the installer, because
     * onResume compares the installed package with them after Android returns. A missing install
     * permission switches to the settings screen instead. Any other failure clears
     * awaitingInstallResult and restores the button so the user can tap again.
     */
    private void launchInstaller(long versionCode,String signer,JSONObject release,File apk){progressView.setVisibility(View.GONE);try{expectedVersionCode=versionCode;expectedSigner=signer;expectedApkSha256=release.getString("apk_sha256");awaitingInstallResult=true;ApkVerifier.installApk(this,apk);installButton.setText("Waiting for Android installer...");messageView.setText("Confirm installation in Android. Return to Device Checker afterward.");}catch(ApkVerifier.InstallPermissionException e){awaitingInstallResult=false;requestInstallPermission();}catch(Exception e){Log.w("PCC-DeviceChecker","Install launch failure: type="+e.getClass().getSimpleName()+" code="+classifyError(e));DownloadDiagnostics.record("install-launch",e);awaitingInstallResult=false;updateInstallButton(releaseAuthorized&&reportSubmitted);messageView.setText("Could not open Android installer. Tap Install/Update Earn-U to retry.");}}
    /**
     * Disables install after a failed flow. runInstallFlow has already cleared releaseAuthorized,
     * so a later tap goes through a fresh check.
     */
    private void showInstallFailed(String message){updateInstallButton(false);progressView.setVisibility(View.GONE);messageView.setText(message);}
    /**
     * Posted from the install flow's finally block. Uninstall availability is re-read because the
     * installer may have changed the package.
     */
    private void enableCheckButton(){checkButton.setEnabled(true);updateUninstallButton();}

    /**
     * Runs on the executor. It asks for a fresh authorization instead of reusing the check's
     * result, then validates and caches it. Before any download it decides the action against the
     * installed package. The phase string names the last step reached, so a download failure is
     * logged and recorded as install-DOWNLOAD_AND_VERIFY_APK. Any failure clears
     * releaseAuthorized, and the finally block always clears checkRunning and re-enables Check.
     */
    private void runInstallFlow(){String phase="REFRESH_RELEASE_AUTHORIZATION";try{JSONObject authorization=apiClient.requestRelease(requireIdentity(),requirePolicy());phase="VALIDATE_LIVE_RELEASE";if(!isReleaseAuthorized(authorization))throw new SecurityException("Earn-U APK release no longer authorized or trusted");long version=authorization.getLong("version_code");String signer=authorization.getString("signer_cert_sha256");cacheRelease(authorization);phase="CHECK_INSTALLED_EARNU_VERSION";ReleaseUpdatePolicy.ReleaseDecision action=decideReleaseAction(authorization);if(action!=ReleaseUpdatePolicy.ReleaseDecision.INSTALL&&action!=ReleaseUpdatePolicy.ReleaseDecision.UPDATE){runOnUi(()->showReleaseDecision(version,signer,action));return;}phase="DOWNLOAD_AND_VERIFY_APK";File apk=ApkVerifier.downloadVerifiedApk(this,requirePolicy(),authorization,(done,total)->onDownloadProgress(done,total));releaseVersionCode=version;releaseSigner=signer;runOnUi(()->launchInstaller(version,signer,authorization,apk));}catch(Exception e){String code=classifyError(e);Log.w("PCC-DeviceChecker","Install failure: phase="+phase+" type="+e.getClass().getSimpleName()+" code="+code);DownloadDiagnostics.record("install-"+phase,e);releaseAuthorized=false;String message=downloadErrorMessage(code);runOnUi(()->showInstallFailed(message));}finally{checkRunning=false;runOnUi(this::enableCheckButton);}}

    /**
     * Locks both buttons during the download. The progress indicator is shown directly here
     * because setCheckState shows it only in CHECKING.
     */
    private void showDownloadStarted(){checkButton.setEnabled(false);installButton.setEnabled(false);installButton.setText("Downloading verified APK...");progressView.setVisibility(View.VISIBLE);subtitleView.setText("Verifying and downloading Earn-U");messageView.setText("Downloading the approved Earn-U package securely...");}
    /**
     * Entering CHECKING also shows the progress indicator. Check stays disabled until
     * finishInstallTap re-enables it.
     */
    private void showCheckStarted(){setCheckState(CheckState.CHECKING);titleView.setText("Checking your phone...");subtitleView.setText("Preparing your check");messageView.setText("We'll check your phone automatically. Keep this app open.");checkButton.setEnabled(false);}

    /**
     * Picks the state from the compatibility flag and the decision string; a non-pass decision
     * other than BLOCKED, REVIEW_REQUIRED or ACTION_REQUIRED becomes INCOMPLETE. The compatible
     * message is set only after updateInstallButton, because installedStatusMessage depends on the
     * releaseAction that call computes. updateInstalledStatus can then replace the title and
     * message when the app is already installed.
     */
    private void showCheckResult(boolean compatible,JSONObject report,boolean releaseAvailable,String releaseMessage,JSONObject nativeReport){subtitleView.setText("Phone check completed");if(compatible){setCheckState(CheckState.COMPATIBLE);titleView.setText("Your phone is compatible with Earn-U");}else if("BLOCKED".equals(policyDecision)){setCheckState(CheckState.BLOCKED);titleView.setText("Your phone is not compatible");messageView.setText("This phone does not meet the current Earn-U requirements.");}else if("REVIEW_REQUIRED".equals(policyDecision)){setCheckState(CheckState.REVIEW);titleView.setText("Your phone needs review");messageView.setText("We have received your check. Installation is not available yet.");}else if("ACTION_REQUIRED".equals(policyDecision)){setupMessage=setupMessageFrom(report.optJSONArray("reasons"));setCheckState(CheckState.SETUP_REQUIRED);titleView.setText("Additional Earn-U setup needed");messageView.setText(setupMessage);}else{setCheckState(CheckState.INCOMPLETE);titleView.setText("Your phone check is incomplete");messageView.setText("The server has not cleared this device. Tap Check again for an updated result.");}updateInstallButton(releaseAvailable);if(compatible)messageView.setText(releaseAvailable?installedStatusMessage():"Your phone passed the check. "+releaseMessage);updateInstalledStatus();showConflictApps(policyDecision,report.optJSONArray("reasons"),nativeReport.optJSONArray("installed_review_apps"));}

    /**
     * Runs on the UI thread after every check, whether it succeeded or not. A pending install tap
     * continues only if every gate that onInstallTapped uses still holds and the cached action is
     * INSTALL or UPDATE. Otherwise the flag is still cleared and the reason is shown.
     */
    private void finishInstallTap(){checkButton.setEnabled(true);updateUninstallButton();if(!installTapPending)return;installTapPending=false;if(reportSubmitted&&releaseAuthorized&&policy!=null&&policy.deliveryEnabled&&"PASS_PRELIMINARY".equals(policyDecision)&&checkState==CheckState.COMPATIBLE&&(releaseAction==ReleaseUpdatePolicy.ReleaseDecision.INSTALL||releaseAction==ReleaseUpdatePolicy.ReleaseDecision.UPDATE)){Log.i("PCC-DeviceChecker","Signed check authorized; continuing Earn-U installation");tryInstallUpdate();}else{String reason=checkState==CheckState.COMPATIBLE?installAvailabilityMessage:statusMessage();messageView.setText("Earn-U update available. Installation stopped: "+reason);Log.w("PCC-DeviceChecker","Earn-U one-tap update not authorized: decision="+policyDecision+" publishedKnown="+(publishedVersionCode>=0)+" deliveryEnabled="+(policy!=null&&policy.deliveryEnabled));}}

    /**
     * Runs on the executor. It loads the policy and rejects one for another project or package,
     * gates on the native checks, enrolls, collects a fresh native report, submits it, and only
     * then asks for the release. releaseAuthorized needs a pass, delivery enabled and
     * isReleaseAuthorized. When not authorized, the nested published_release is still cached so
     * update status can show, and the message is chosen in this order: device not passed, delivery
     * off, signer not locally trusted, endpoint problem, release state. A failed release lookup
     * does not fail the check.
     */
    private void runDeviceCheck(){try{postProgress(0,"Getting Earn-U requirements...");ProjectConfig loadedPolicy=apiClient.fetchPolicy("pcc-9-android");if(!"pcc-9-android".equals(loadedPolicy.projectKey)||!"com.yoga".equals(loadedPolicy.packageName))throw new SecurityException("Published policy is not for Earn-U Android");policy=loadedPolicy;Log.i("PCC-DeviceChecker","Policy loaded; deliveryEnabled="+policy.deliveryEnabled);postProgress(0,"Checking device compatibility...");requireNativeChecksCompleted(NativeCheck.collect(this,requirePolicy()));postProgress(1,"Securing your check...");JSONObject enrollment=apiClient.enrollChecker(requireIdentity(),requirePolicy());if(!"ENROLLED".equals(enrollment.optString("status")))throw new SecurityException("Checker enrollment was not confirmed");postProgress(2,"Confirming your result...");JSONObject nativeReport=NativeCheck.collect(this,requirePolicy());requireNativeChecksCompleted(nativeReport);JSONObject accepted=apiClient.submitReport(requireIdentity(),requirePolicy(),nativeReport);reportSubmitted=true;policyDecision=accepted.optString("decision","UNKNOWN");Log.i("PCC-DeviceChecker","Signed report decision="+policyDecision);boolean compatible="PASS_PRELIMINARY".equals(policyDecision);final String[] releaseMessageHolder={"Earn-U installation is being prepared."};postProgress(3,"Checking Earn-U version and installation availability...");try{JSONObject authorization=apiClient.requestRelease(requireIdentity(),requirePolicy());Log.i("PCC-DeviceChecker","Release response: state="+authorization.optString("release_state","MISSING")+" available="+authorization.optBoolean("available",false));releaseAuthorized=compatible&&policy.deliveryEnabled&&isReleaseAuthorized(authorization);if(releaseAuthorized){releaseVersionCode=authorization.getLong("version_code");releaseSigner=authorization.getString("signer_cert_sha256");cacheRelease(authorization);}else{cacheRelease(authorization.optJSONObject("published_release"));if(!compatible)releaseMessageHolder[0]="Device verification is required before an update can be installed.";else if(!policy.deliveryEnabled)releaseMessageHolder[0]=releaseStateMessage("POLICY_DELIVERY_DISABLED");else if(authorization.optBoolean("available",false)&&"PUBLISHED_AUTHORIZED".equals(authorization.optString("release_state"))){String signer=authorization.optString("signer_cert_sha256");if(HashUtils.isSha256Hex(signer)&&!ApkVerifier.isTrustedSigner(this,"pcc-9-android",signer))releaseMessageHolder[0]="This Device Checker version cannot verify Earn-U's signing certificate. Update Device Checker.";else{String endpointError=ApkVerifier.checkDownloadEndpoint(authorization);releaseMessageHolder[0]="DOWNLOAD_ENDPOINT_MISMATCH".equals(endpointError)?"Earn-U's published download is configured for a different DC server. Contact support.":endpointError!=null?"The DC server did not provide valid download authorization. Please check again.":"The published release does not match this Earn-U installation policy.";}}else releaseMessageHolder[0]=releaseStateMessage(authorization.optString("release_state","UNKNOWN"));}}catch(Exception e){Log.w("PCC-DeviceChecker","Release lookup failed: "+e.getClass().getSimpleName());DownloadDiagnostics.record("release-lookup",e);releaseAuthorized=false;releaseMessageHolder[0]=releaseErrorMessage(e);}boolean releaseAvailable=compatible&&releaseAuthorized;installAvailabilityMessage=releaseMessageHolder[0];runOnUi(()->showCheckResult(compatible,accepted,releaseAvailable,releaseMessageHolder[0],nativeReport));}catch(Exception e){Log.e("PCC-DeviceChecker","Device check interrupted: "+e.getClass().getSimpleName());releaseAuthorized=false;showCheckError("We couldn't finish checking your phone. Check your internet connection and tap Check again.");}catch(LinkageError e){Log.e("PCC-DeviceChecker","Device check linkage failure: "+e.getClass().getSimpleName());releaseAuthorized=false;showCheckError("We couldn't finish checking your phone. Please tap Check again.");}finally{checkRunning=false;runOnUi(this::finishInstallTap);}} 

    /**
     * Can be called from the worker, since the view change is posted through runOnUi.
     */
    private void postProgress(int index,String message){runOnUi(()->showCheckProgress(message));}
    /**
     * Leaves the title and badge unchanged; only the subtitle and message follow each step.
     */
    private void showCheckProgress(String message){subtitleView.setText(message);messageView.setText("Please keep this app open.");}
    /**
     * Does nothing while a check or install runs, or when startup failed. It clears every cached
     * policy, decision and published-release field before starting, so values from a previous
     * check cannot feed the install gates. checkRunning is set on the UI thread before the job is
     * queued, so a second tap cannot queue another.
     */
    private void startCheck(){if(checkRunning||identity==null||apiClient==null)return;policy=null;reportSubmitted=false;releaseAuthorized=false;releaseVersionCode=-1;releaseSigner="";publishedVersionCode=-1;publishedSigner="";publishedApkSha256="";publishedAtEpochMs=0;releaseAction=null;policyDecision="";setupMessage="Complete the required Earn-U setup, then tap Check again.";installAvailabilityMessage="Installation availability has not been confirmed.";appsList.removeAllViews();appsPanel.setVisibility(View.GONE);resetToChecking();checkRunning=true;updateUninstallButton();runOnUi(this::showCheckStarted);executor.execute(this::runDeviceCheck);}
    /**
     * Activity.runOnUiThread runs the action at once when already on the UI thread and posts it
     * otherwise, so the same helper serves both worker and UI callers.
     */
    private void runOnUi(Runnable action){runOnUiThread(action);} 
    /**
     * Opens system settings only for packages that RootToolScanner can label, the same filter that
     * decides which rows showConflictApps draws. A phone without that settings screen gets a
     * message instead.
     */
    private void openAppSettings(String packageName){if(RootToolScanner.displayNameFor(packageName)==null)return;Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);intent.setData(Uri.parse("package:"+packageName));try{startActivity(intent);}catch(RuntimeException ignored){messageView.setText("Could not open app settings on this phone. You can find the app in Android Settings.");}}
    /**
     * The button is visible exactly when the target app is present. It is enabled only when no
     * check, download, permission, installer or uninstall round trip is pending. The null check
     * covers calls made before onCreate binds the button.
     */
    private void updateUninstallButton(){if(uninstallButton==null)return;boolean installed=isEarnUInstalled();uninstallButton.setVisibility(installed?View.VISIBLE:View.GONE);uninstallButton.setEnabled(installed&&!checkRunning&&!awaitingInstallPermission&&!awaitingInstallResult&&!awaitingUninstall);}
    /**
     * Picks the text from the status prefix at the start of the exception message, such as API 429
     * for too many requests. A null or unmatched message gives the generic text.
     */
    private static String releaseErrorMessage(Exception e){String message=e.getMessage();if(message!=null&&message.startsWith("API 429:"))return"Too many recent verification requests. Try again in a minute.";if(message!=null&&message.startsWith("API 409:"))return"The server policy or release changed. Tap Check again to refresh.";if(message!=null&&message.startsWith("API 403:"))return"The latest device authorization is no longer valid. Tap Check again.";return"Installation availability could not be confirmed. Tap Check again.";}
    /**
     * Maps the server's release_state to user text; unknown or missing states get the generic
     * not-available text.
     */
    private static String releaseStateMessage(String state){if("PCC_BUILD_PENDING".equals(state))return"Your Earn-U app has not been built for this installation yet.";if("POLICY_DELIVERY_DISABLED".equals(state))return"Secure Earn-U installation is not activated yet.";if("DEVICE_CHECK_NOT_APPROVED".equals(state))return"The latest phone check was not accepted under the current requirements. Tap Check again.";if("FRESH_REPORT_REQUIRED".equals(state))return"A new device check is required before installation.";if("APPROVAL_REQUIRED".equals(state))return"Earn-U installation is awaiting approval.";if("APK_STAGED_PENDING_PROOFS".equals(state))return"Earn-U APK prepared; awaiting device verification and activation.";if("PCC_BUILD_POLICY_CHANGED".equals(state))return"The approved Earn-U release needs to be republished for the current server policy. This does not require phone-by-phone approval.";if("RELEASE_NOT_PUBLISHED".equals(state))return"No approved Earn-U APK is published for this server policy yet.";return"Installation is not available yet. Check again later.";}

    /**
     * Order matters. A tap during a running check is parked in installTapPending. Without a
     * confirmed INSTALL or UPDATE the tap stops here. With every gate passing it installs now.
     * Otherwise it restarts the check with the tap pending, so finishInstallTap can continue the
     * install once a signed pass arrives.
     */
    private void onInstallTapped(){if(checkRunning){installTapPending=true;messageView.setText("Preparing your secure Earn-U update. Please keep Device Checker open.");return;}if(releaseAction!=ReleaseUpdatePolicy.ReleaseDecision.UPDATE&&releaseAction!=ReleaseUpdatePolicy.ReleaseDecision.INSTALL){messageView.setText("No installable Earn-U update is currently confirmed. "+installedStatusMessage());return;}if(reportSubmitted&&releaseAuthorized&&policy!=null&&policy.deliveryEnabled&&"PASS_PRELIMINARY".equals(policyDecision)&&checkState==CheckState.COMPATIBLE){Log.i("PCC-DeviceChecker","Earn-U install tapped: using authorized published release");tryInstallUpdate();return;}if(identity!=null&&apiClient!=null){installTapPending=true;Log.i("PCC-DeviceChecker","Earn-U install tapped: refreshing signed authorization automatically");messageView.setText("Preparing your secure Earn-U update...");startCheck();return;}messageView.setText("Device Checker cannot start secure installation. Reopen Device Checker.");}

    /**
     * Refuses while any other flow is pending. awaitingUninstall is set before the system
     * uninstall screen opens, so onResume re-checks presence and restarts the check if the app is
     * gone. If the screen cannot open, the flag is cleared again.
     */
    private void requestUninstall(){if(checkRunning||awaitingInstallPermission||awaitingInstallResult||awaitingUninstall||!isEarnUInstalled())return;try{awaitingUninstall=true;updateUninstallButton();startActivity(new Intent(Intent.ACTION_DELETE,Uri.parse("package:com.yoga")));}catch(Exception e){awaitingUninstall=false;updateUninstallButton();DownloadDiagnostics.record("earnu-uninstall-request",e);Toast.makeText(this,"Couldn't open Android uninstall. Please try again.",Toast.LENGTH_LONG).show();}}

    /**
     * Sets the flag before leaving for settings, so onResume knows to re-check the permission and
     * retry the install tap. If the settings intent fails, the flag is cleared and the install
     * button is restored.
     */
    private void requestInstallPermission(){awaitingInstallPermission=true;updateUninstallButton();progressView.setVisibility(View.GONE);installButton.setEnabled(false);installButton.setText("Waiting for permission...");messageView.setText("Allow installs from Device Checker in Android Settings, then return to this app.");try{startActivity(ApkVerifier.unknownSourcesSettingsIntent(this));}catch(Exception e){awaitingInstallPermission=false;updateUninstallButton();updateInstallButton(releaseAuthorized&&reportSubmitted);messageView.setText("Could not open installation settings. Allow installs from Device Checker in Android Settings.");}}
    /**
     * Throws a checked exception instead of returning null, so worker code lands in its catch
     * block and shows an error.
     */
    private CheckerIdentity requireIdentity()throws Exception{if(identity==null)throw new Exception("Checker installation identity unavailable");return identity;}
    /**
     * Any state other than COMPLETED, including a missing key, stops the flow before a report is
     * signed or submitted.
     */
    private static void requireNativeChecksCompleted(JSONObject nativeReport){if(!"COMPLETED".equals(nativeReport.optString("native_check_state")))throw new SecurityException("Native security checks unavailable; signed report not submitted");}
    /**
     * policy is null until runDeviceCheck accepts a policy for the expected project, and
     * startCheck clears it again.
     */
    private ProjectConfig requirePolicy()throws Exception{if(policy==null)throw new Exception("Earn-U requirements have not loaded");return policy;}
    /**
     * Passing false keeps install disabled whatever release data is cached.
     */
    private void resetToChecking(){setCheckState(CheckState.CHECKING);updateInstallButton(false);}

    /**
     * Walks the cause chain first, so a timeout, DNS or TLS error wrapped deeper wins over any
     * message match. For example, a wrapped SocketTimeoutException gives DOWNLOAD_TIMEOUT.
     * Otherwise only the outer exception's exact message is matched, and a null or unknown message
     * gives UNCLASSIFIED_EXCEPTION. Changing a thrown message elsewhere silently changes the code
     * returned here.
     */
    private static String classifyError(Exception e){for(Throwable cause=e;cause!=null;cause=cause.getCause()){if(cause instanceof SocketTimeoutException)return"DOWNLOAD_TIMEOUT";if(cause instanceof UnknownHostException)return"DOWNLOAD_DNS_FAILED";if(cause instanceof SSLException)return"DOWNLOAD_TLS_FAILED";}String message=e.getMessage();if(message==null)return"UNCLASSIFIED_EXCEPTION";switch(message){case"No authorized production release":return"RELEASE_NOT_AUTHORIZED";case"DC release endpoint did not return an exact authorized range":return"RANGE_RESPONSE_INVALID";case"Invalid authorized release metadata":return"RANGE_METADATA_INVALID";case"APK download must come from the authenticated DC API":return"DOWNLOAD_ENDPOINT_MISMATCH";case"Oversized APK segment":return"RANGE_SEGMENT_OVERSIZED";case"Reassembled APK SHA-256 mismatch":return"RANGE_SHA_MISMATCH";case"Earn-U APK release no longer authorized or trusted":return"LIVE_RELEASE_NOT_AUTHORIZED";case"APK package does not match project":return"APK_PACKAGE_MISMATCH";case"Installed APK signing identity could not be verified":return"INSTALLED_SIGNER_NOT_VERIFIABLE";case"Installed Earn-U signer differs from approved release":return"INSTALLED_SIGNER_MISMATCH";case"Invalid release SHA-256":return"RELEASE_HASH_INVALID";case"Version already installed":return"VERSION_ALREADY_INSTALLED";case"Downgrade refused":return"DOWNGRADE_BLOCKED";case"DC signed release download token unavailable":return"DOWNLOAD_TOKEN_INVALID";case"APK transfer segment failed":return"DOWNLOAD_SEGMENT_FAILED";case"APK range service unavailable":return"DOWNLOAD_SERVICE_UNAVAILABLE";case"Downloaded APK hash mismatch":return"APK_SHA_MISMATCH";case"APK version mismatch":return"APK_VERSION_MISMATCH";case"Untrusted signer; populate checker trusted_apk_signers.json from PCC-approved release signing identity":return"SIGNER_NOT_PINNED";case"APK signing certificate mismatch":return"APK_SIGNER_MISMATCH";case"Unexpected APK signers":return"APK_SIGNER_COUNT_INVALID";case"Release package mismatch":return"RELEASE_PACKAGE_MISMATCH";case"APK segment exceeds range":return"RANGE_SEGMENT_LENGTH_INVALID";default:return"UNCLASSIFIED_EXCEPTION";}}

    /**
     * Returns true when a reason equals one of two exact strings. A null array, or reasons that
     * merely contain these words, give false.
     */
    private static boolean hasRootIndicators(JSONArray reasons){if(reasons==null)return false;for(int i=0;i<reasons.length();i++){String code=reasons.optString(i,"");if("Root indicators were reported".equals(code)||"Potentially conflicting tools were reported".equals(code))return true;}return false;}
    /**
     * installEnabled means installation is offered now; app presence is earnuInstalled. The
     * button is enabled for an eligible INSTALL or UPDATE, or for a known UPDATE that is not
     * eligible while a check can still start (autoAuthorizeOnTap).
     * releaseAction is reset and recomputed only when the published version, signer, digest and
     * time are all valid. A lookup failure shows the cannot-verify label. Example: app installed,
     * UPDATE, not eligible, state REVIEW gives an amber Update label offering a verification
     * retry.
     */
    private void updateInstallButton(boolean releaseAvailable){boolean eligible=releaseAvailable&&reportSubmitted&&"PASS_PRELIMINARY".equals(policyDecision)&&policy!=null&&policy.deliveryEnabled&&checkState==CheckState.COMPATIBLE;releaseAction=null;earnuInstalled=false;installedVersionCode=-1;boolean statusLookupFailed=false;try{ApkVerifier.InstalledPackageInfo installed=ApkVerifier.getInstalledPackageInfo(this,"com.yoga");earnuInstalled=installed!=null;if(installed!=null)installedVersionCode=installed.versionCode;if(publishedVersionCode>=0&&HashUtils.isSha256Hex(publishedSigner)&&HashUtils.isSha256Hex(publishedApkSha256)&&publishedAtEpochMs>0)releaseAction=ReleaseUpdatePolicy.evaluate(installed==null?-1:installed.versionCode,installed==null?null:installed.signerSha256,installed==null?null:installed.apkSha256,installed==null?0:installed.lastUpdateTime,publishedVersionCode,publishedSigner,publishedApkSha256,publishedAtEpochMs);}catch(Exception e){statusLookupFailed=true;DownloadDiagnostics.record("installed-earnu-status",e);}boolean installEnabled=eligible&&!statusLookupFailed&&(releaseAction==ReleaseUpdatePolicy.ReleaseDecision.INSTALL||releaseAction==ReleaseUpdatePolicy.ReleaseDecision.UPDATE);boolean autoAuthorizeOnTap=!installEnabled&&!statusLookupFailed&&releaseAction==ReleaseUpdatePolicy.ReleaseDecision.UPDATE&&identity!=null&&apiClient!=null;Log.i("PCC-DeviceChecker","Earn-U screen: installed="+earnuInstalled+" authorized="+eligible+" publishedVersionKnown="+(publishedVersionCode>=0)+" action="+(releaseAction==null?"NONE":releaseAction.name())+" installEnabled="+installEnabled+" autoAuthorizeOnTap="+autoAuthorizeOnTap);installButton.setEnabled(installEnabled||autoAuthorizeOnTap);String label;String summary;int background;int text;if(installEnabled){background=COLOR_GREEN;text=Color.WHITE;if(releaseAction==ReleaseUpdatePolicy.ReleaseDecision.UPDATE){label="Update Earn-U";summary="A newer approved version is available. Android will ask you to confirm the update.";}else{label="Install Earn-U";summary="Installation is available. Android will ask for your confirmation.";}}else if(statusLookupFailed){background=Color.rgb(253,231,229);text=COLOR_RED;label="Cannot verify Earn-U";summary="Android could not verify the installed app. Check Android Apps settings and try again.";}else if(earnuInstalled&&releaseAction==ReleaseUpdatePolicy.ReleaseDecision.UP_TO_DATE){background=Color.rgb(221,244,231);text=COLOR_GREEN;label="Earn-U is up to date";summary=eligible?"No update needed.":("No newer published version. "+statusMessage());}else if(earnuInstalled&&releaseAction==ReleaseUpdatePolicy.ReleaseDecision.UPDATE){background=autoAuthorizeOnTap&&checkState==CheckState.COMPATIBLE?COLOR_GREEN:Color.rgb(255,239,210);text=autoAuthorizeOnTap&&checkState==CheckState.COMPATIBLE?Color.WHITE:COLOR_AMBER;label="Update Earn-U";summary=autoAuthorizeOnTap?(checkState==CheckState.COMPATIBLE?"Tap to verify and install the latest published Earn-U APK.":"Update available. Tap to retry secure verification automatically. "+statusMessage()):("Update available, but secure installation cannot start. "+statusMessage());}else if(earnuInstalled&&releaseAction==ReleaseUpdatePolicy.ReleaseDecision.NEWER_INSTALLED){background=Color.rgb(221,244,231);text=COLOR_GREEN;label="Newer Earn-U installed";summary="The installed version is newer than the published release. No downgrade offered.";}else if(earnuInstalled&&releaseAction==ReleaseUpdatePolicy.ReleaseDecision.NO_NEWER_PUBLISHED){background=Color.rgb(221,244,231);text=COLOR_GREEN;label="Earn-U installed";summary="No APK published later than this installation; no update offered.";}else if(earnuInstalled&&releaseAction==ReleaseUpdatePolicy.ReleaseDecision.HASH_UNAVAILABLE){background=Color.rgb(255,239,210);text=COLOR_AMBER;label="Update check unavailable";summary="The installed APK or its installation date could not be verified. Tap Check again.";}else if(earnuInstalled&&releaseAction==ReleaseUpdatePolicy.ReleaseDecision.SIGNER_MISMATCH){background=Color.rgb(253,231,229);text=COLOR_RED;label="Update blocked";summary="The installed Earn-U signer differs from the approved release. Do not uninstall as an automatic fix.";}else if(earnuInstalled){background=Color.rgb(221,244,231);text=COLOR_GREEN;label="Earn-U installed";summary="Installed version "+installedVersionCode+". Latest version not confirmed; check again to refresh its status.";}else switch(checkState){case COMPATIBLE:background=Color.rgb(221,244,231);text=COLOR_GREEN;label="Installation not yet available";summary=installAvailabilityMessage;break;case REVIEW:background=Color.rgb(255,239,210);text=COLOR_AMBER;label="Awaiting review";summary="Installation and updates remain unavailable during review.";break;case BLOCKED:background=Color.rgb(253,231,229);text=COLOR_RED;label="Not compatible";summary="Earn-U installation and updates are not available for this phone.";break;case ERROR:background=Color.rgb(253,231,229);text=COLOR_RED;label="Check interrupted";summary="Tap Check again to retry your device check.";break;case INCOMPLETE:background=Color.rgb(255,239,210);text=COLOR_AMBER;label="Verification pending";summary="Installation can be offered after verification is complete.";break;default:background=Color.rgb(229,235,231);text=COLOR_INK;label="Checking device...";summary="Installation is unavailable until the check finishes.";break;}installButton.setText(label);installButton.setBackgroundTintList(ColorStateList.valueOf(background));installButton.setTextColor(text);summaryView.setText(summary);if(checkState==CheckState.CHECKING||!earnuInstalled){footerTitleView.setText("Get your phone ready");footerBodyView.setText("A secure check helps confirm when Earn-U can be installed.");}else{footerTitleView.setText(releaseAction==ReleaseUpdatePolicy.ReleaseDecision.UPDATE?"Update Earn-U":"Earn-U is installed");footerBodyView.setText("Manage your installed app and check for secure updates.");}}

    /**
     * Only the accessibility-service reason gets specific text. Any other reason, or none, keeps
     * the default, which matches startCheck's reset value.
     */
    private static String setupMessageFrom(JSONArray reasons){if(reasons!=null)for(int i=0;i<reasons.length();i++){String reason=reasons.optString(i,"");if(reason.contains("Accessibility Service must be enabled"))return"Turn on Earn-U Accessibility Service in Android Settings, then tap Check again.";}return"Complete the required Earn-U setup, then tap Check again.";}
    /**
     * Rows appear only for REVIEW_REQUIRED with a root or conflicting-tools reason and a non-null
     * app list. At most 8 labeled rows are drawn, and unlabeled entries are skipped without
     * counting, so 10 apps with 3 unlabeled give 7 rows. The panel is shown only if at least one
     * row was added.
     */
    private void showConflictApps(String decision,JSONArray reasons,JSONArray apps){appsList.removeAllViews();appsPanel.setVisibility(View.GONE);if(!"REVIEW_REQUIRED".equals(decision)||!hasRootIndicators(reasons)||apps==null)return;int shown=0;for(int i=0;i<apps.length()&&shown<8;i++){JSONObject app=apps.optJSONObject(i);if(app==null)continue;String pkg=app.optString("package_name","");String label=RootToolScanner.displayNameFor(pkg);if(label==null)continue;LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,dpToPx(9),0,dpToPx(9));TextView name=new TextView(this);name.setText(label);name.setTextSize(14);name.setTextColor(COLOR_INK);name.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button manageButton=new Button(this);manageButton.setText("Manage");manageButton.setAllCaps(false);manageButton.setTextSize(12);manageButton.setTextColor(COLOR_AMBER);manageButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(255,239,210)));manageButton.setOnClickListener(v->openAppSettings(pkg));row.addView(name);row.addView(manageButton);appsList.addView(row);shown++;}if(shown>0)appsPanel.setVisibility(View.VISIBLE);}

    /**
     * Applies only to an installed app after a check. authorized mirrors the install gate without
     * re-reading the decision string. A null releaseAction is treated as INSTALL, which matches
     * none of the branches and falls to the last one: the installed version with the latest
     * version unconfirmed.
     */
    private void updateInstalledStatus(){if(!earnuInstalled||checkState==CheckState.CHECKING)return;boolean authorized=checkState==CheckState.COMPATIBLE&&releaseAuthorized&&reportSubmitted;ReleaseUpdatePolicy.ReleaseDecision action=releaseAction==null?ReleaseUpdatePolicy.ReleaseDecision.INSTALL:releaseAction;if(action==ReleaseUpdatePolicy.ReleaseDecision.UP_TO_DATE){titleView.setText("Earn-U is up to date");messageView.setText(authorized?"Your installed Earn-U matches the approved release.":"Earn-U matches the latest published version. "+statusMessage());}else if(action==ReleaseUpdatePolicy.ReleaseDecision.UPDATE){titleView.setText("Earn-U update available");messageView.setText(authorized?"A newer approved Earn-U version is ready to install.":"A newer APK is published, but secure installation is not yet authorized. "+(checkState==CheckState.COMPATIBLE?installAvailabilityMessage:statusMessage()));}else if(action==ReleaseUpdatePolicy.ReleaseDecision.NEWER_INSTALLED){titleView.setText("Earn-U is installed");messageView.setText("Your installed version is newer than the published release. Downgrades are blocked.");}else if(action==ReleaseUpdatePolicy.ReleaseDecision.NO_NEWER_PUBLISHED){titleView.setText("Earn-U is installed");messageView.setText("This APK was published before Earn-U was last installed or updated on this phone. No later published build is available.");}else if(action==ReleaseUpdatePolicy.ReleaseDecision.HASH_UNAVAILABLE){titleView.setText("Earn-U update status unavailable");messageView.setText("The installed APK hash or installation date could not be verified. Tap Check again.");}else if(action==ReleaseUpdatePolicy.ReleaseDecision.SIGNER_MISMATCH){titleView.setText("Earn-U installed — update blocked");messageView.setText("The installed app has a different signing certificate. Updates are blocked to protect app data.");}else{titleView.setText("Earn-U is installed");messageView.setText("Installed version "+installedVersionCode+". The latest approved version could not be confirmed. Device verification remains separate.");}}

    /**
     * Sets the badge icon, label and colors for each state; CHECKING keeps the defaults set at the
     * top. The progress indicator is shown for CHECKING and hidden for every other state.
     */
    private void setCheckState(CheckState state){checkState=state;String icon="·";String label="CHECKING SECURELY";int color=COLOR_GREEN;int background=Color.rgb(225,247,236);switch(state){case CHECKING:break;case COMPATIBLE:icon="✓";label="COMPATIBLE";break;case SETUP_REQUIRED:icon="!";label="ADDITIONAL SETUP";color=COLOR_AMBER;background=Color.rgb(255,242,220);break;case REVIEW:icon="!";label="REVIEW IN PROGRESS";color=COLOR_AMBER;background=Color.rgb(255,242,220);break;case BLOCKED:icon="×";label="NOT COMPATIBLE";color=COLOR_RED;background=Color.rgb(255,232,230);break;case INCOMPLETE:icon="…";label="PENDING VERIFICATION";color=COLOR_AMBER;background=Color.rgb(255,242,220);break;case ERROR:icon="!";label="CHECK INTERRUPTED";color=COLOR_RED;background=Color.rgb(255,232,230);break;default:break;}titleView.setTextColor(COLOR_INK);stateLabelView.setText(label);stateLabelView.setTextColor(color);stateLabelView.setBackground(roundedBackground(background,20));stateIconView.setText(icon);stateIconView.setTextColor(color);stateBadgeView.setBackground(roundedBackground(background,20));progressView.setVisibility(state==CheckState.CHECKING?View.VISIBLE:View.GONE);}

    /**
     * All metadata checks run before any trust lookup: published state, project key, package, both
     * digests as hex, a non-negative version and a positive publish time. The local signer pin and
     * the download-endpoint preflight are then both evaluated and logged before the combined
     * result is returned, so both appear in the log even when one fails.
     */
    private boolean isReleaseAuthorized(JSONObject response)throws IOException,JSONException{boolean available=response.optBoolean("available",false)&&"PUBLISHED_AUTHORIZED".equals(response.optString("release_state"));boolean projectMatches="pcc-9-android".equals(response.optString("project_key"));boolean packageMatches="com.yoga".equals(response.optString("package_name"));boolean digestValid=HashUtils.isSha256Hex(response.optString("apk_sha256"));boolean signerValid=HashUtils.isSha256Hex(response.optString("signer_cert_sha256"));boolean identityValid=response.optLong("version_code",-1)>=0&&response.optLong("published_at_epoch_ms",0)>0;if(!available||!projectMatches||!packageMatches||!digestValid||!signerValid||!identityValid){Log.w("PCC-DeviceChecker","Release rejected: published="+available+" projectMatches="+projectMatches+" packageMatches="+packageMatches+" metadataValid="+(digestValid&&signerValid&&identityValid));return false;}boolean trusted=ApkVerifier.isTrustedSigner(this,"pcc-9-android",response.getString("signer_cert_sha256"));Log.i("PCC-DeviceChecker","Published APK locally trusted="+trusted);String endpointError=ApkVerifier.checkDownloadEndpoint(response);Log.i("PCC-DeviceChecker","Release download authorization preflight="+(endpointError==null?"PASS":endpointError));return trusted&&endpointError==null;}

    /**
     * Compares the installed package's version, signer, digest and last update time with the
     * release. An absent package is passed as version -1, null digests and time 0. The response
     * must contain all four release fields, or getLong or getString throws.
     */
    private ReleaseUpdatePolicy.ReleaseDecision decideReleaseAction(JSONObject response)throws IOException,NoSuchAlgorithmException,JSONException{ApkVerifier.InstalledPackageInfo installed=ApkVerifier.getInstalledPackageInfo(this,"com.yoga");ReleaseUpdatePolicy.ReleaseDecision decision=ReleaseUpdatePolicy.evaluate(installed==null?-1:installed.versionCode,installed==null?null:installed.signerSha256,installed==null?null:installed.apkSha256,installed==null?0:installed.lastUpdateTime,response.getLong("version_code"),response.getString("signer_cert_sha256"),response.getString("apk_sha256"),response.getLong("published_at_epoch_ms"));Log.i("PCC-DeviceChecker","Earn-U published release decision: installedVersionCode="+(installed==null?"NOT_INSTALLED":Long.toString(installed.versionCode))+" publishedVersionCode="+response.optLong("version_code",-1)+" installedHashMatchesPublished="+(installed!=null&&installed.apkSha256.equalsIgnoreCase(response.optString("apk_sha256","")))+" action="+decision.name());return decision;}
    /**
     * Maps the cached action to user text. A null action, meaning none was evaluated, gets the
     * cannot-verify text.
     */
    private String installedStatusMessage(){ReleaseUpdatePolicy.ReleaseDecision action=releaseAction;if(action==ReleaseUpdatePolicy.ReleaseDecision.UPDATE)return"A newer Earn-U version is available. Tap Update Earn-U to install it.";if(action==ReleaseUpdatePolicy.ReleaseDecision.UP_TO_DATE)return"Earn-U is installed and already up to date.";if(action==ReleaseUpdatePolicy.ReleaseDecision.NEWER_INSTALLED)return"Your installed Earn-U version is newer than the published release. No downgrade will be offered.";if(action==ReleaseUpdatePolicy.ReleaseDecision.NO_NEWER_PUBLISHED)return"No APK published after your last Earn-U installation is available.";if(action==ReleaseUpdatePolicy.ReleaseDecision.HASH_UNAVAILABLE)return"The installed APK hash could not be verified. Tap Check again.";if(action==ReleaseUpdatePolicy.ReleaseDecision.SIGNER_MISMATCH)return"Installed Earn-U uses a different signing certificate. Update is blocked to protect app data.";if(action==ReleaseUpdatePolicy.ReleaseDecision.INSTALL)return"Earn-U is ready. Tap Install Earn-U to continue.";return"The installed Earn-U version could not be verified safely. Installation is unavailable.";}
    /**
     * Ignores responses for another project or package, or with any invalid field or untrusted
     * signer, and leaves the previous cached values in place. startCheck clears them first, so
     * within one check only valid, locally pinned data reaches them.
     */
    private void cacheRelease(JSONObject response)throws IOException,JSONException{if(response==null||!"pcc-9-android".equals(response.optString("project_key"))||!"com.yoga".equals(response.optString("package_name")))return;long version=response.optLong("version_code",-1);String signer=response.optString("signer_cert_sha256","");String hash=response.optString("apk_sha256","");long publishedAt=response.optLong("published_at_epoch_ms",0);if(version<0||!HashUtils.isSha256Hex(signer)||!HashUtils.isSha256Hex(hash)||publishedAt<=0||!ApkVerifier.isTrustedSigner(this,"pcc-9-android",signer))return;publishedVersionCode=version;publishedSigner=signer;publishedApkSha256=hash;publishedAtEpochMs=publishedAt;}
    /**
     * Can be called from any thread; the failure screen is posted through runOnUi.
     */
    private void showCheckError(String message){runOnUi(()->showCheckFailed(message));}
    /**
     * Refuses while a job runs. If every gate passes but there is no INSTALL or UPDATE, it
     * refreshes the button and explains instead of downloading. On Android 8 and later, installing
     * needs the install-unknown-apps permission, so without it the settings path runs first.
     * checkRunning is set before runInstallFlow is queued, and that flow's finally block clears
     * it.
     */
    private void tryInstallUpdate(){if(checkRunning){messageView.setText("The previous phone check or download is still finishing. Please try again.");return;}if(releaseAuthorized&&reportSubmitted&&"PASS_PRELIMINARY".equals(policyDecision)&&policy!=null&&policy.deliveryEnabled){if(releaseAction!=ReleaseUpdatePolicy.ReleaseDecision.INSTALL&&releaseAction!=ReleaseUpdatePolicy.ReleaseDecision.UPDATE){updateInstallButton(releaseAuthorized&&reportSubmitted);messageView.setText(installedStatusMessage());return;}if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&!getPackageManager().canRequestPackageInstalls()){requestInstallPermission();return;}checkRunning=true;updateUninstallButton();runOnUi(this::showDownloadStarted);executor.execute(this::runInstallFlow);return;}Log.w("PCC-DeviceChecker","Update tap denied: releaseAvailable="+releaseAuthorized+" reportSubmitted="+reportSubmitted+" signedPass="+"PASS_PRELIMINARY".equals(policyDecision)+" policyDelivery="+(policy!=null&&policy.deliveryEnabled));messageView.setText("Earn-U update is published, but this phone is not authorized to install it. "+("PASS_PRELIMINARY".equals(policyDecision)?installAvailabilityMessage:statusMessage()));updateInstallButton(false);}

    /**
     * Binds the views, restores the uninstall flag and starts the first check automatically.
     */
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_main);
        titleView=findViewById(Ids.title_text);
        messageView=findViewById(Ids.message_text);
        subtitleView=findViewById(Ids.subtitle_text);
        stateLabelView=findViewById(Ids.state_label);
        stateIconView=findViewById(Ids.state_icon);
        progressView=findViewById(Ids.check_progress);
        appsPanel=findViewById(Ids.review_apps_panel);
        appsList=findViewById(Ids.review_apps_list);
        stateBadgeView=findViewById(Ids.state_badge);
        summaryView=findViewById(Ids.install_summary);
        footerTitleView=findViewById(Ids.footer_title);
        footerBodyView=findViewById(Ids.footer_body);
        checkButton=findViewById(Ids.check_button);
        // Opens the separate browser setup screen, which does not depend on any check state.
        findViewById(Ids.browser_setup_button).setOnClickListener(v->startActivity(new Intent(this,BrowserSetupActivity.class)));
        installButton=findViewById(Ids.install_button);
        uninstallButton=findViewById(Ids.uninstall_button);
        uninstallButton.setOnClickListener(v->requestUninstall());
        // Restores the flag saved in onSaveInstanceState, so a recreated activity still re-checks
        // presence when the uninstall screen returns.
        awaitingUninstall=savedInstanceState!=null&&savedInstanceState.getBoolean("awaitingEarnuUninstall");
        // Done here because the uninstall button depends only on package presence, not on a check.
        updateUninstallButton();
        // A null tint list removes the theme tint so the button's own background shows.
        checkButton.setBackgroundTintList(null);
        // A polite live region lets accessibility services announce title changes after each check
        // without interrupting speech.
        titleView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        checkButton.setOnClickListener(v->startCheck());
        // resetToChecking runs before the identity is built, so the screen starts in CHECKING. If
        // building the identity or API client throws, at least apiClient stays null, Check is
        // disabled, and startCheck would return at once.
        installButton.setOnClickListener(v->onInstallTapped());resetToChecking();try{identity=new CheckerIdentity(this);apiClient=new DeviceCheckerApi();startCheck();}catch(Exception e){checkButton.setEnabled(false);Log.e("PCC-DeviceChecker","Checker startup failed: "+e.getClass().getSimpleName());showCheckError("We could not start the phone check. Please reopen the app.");}
    }

    /**
     * shutdownNow stops accepting work and interrupts a running check or download.
     */
    @Override protected void onDestroy(){executor.shutdownNow();super.onDestroy();}

    /**
     * Re-reads uninstall state first; returning from uninstall with the app gone restarts the
     * check and skips the rest. Only one pending round trip is then handled. A permission return
     * retries the install tap if permission is now granted. An installer return compares the
     * installed package with the version, signer and digest stored by launchInstaller. Otherwise a
     * finished check just refreshes the button and status, since the app may have changed while
     * the user was away.
     */
    @Override protected void onResume(){super.onResume();if(installButton==null)return;updateUninstallButton();if(awaitingUninstall){awaitingUninstall=false;updateUninstallButton();if(!isEarnUInstalled()){startCheck();return;}}if(awaitingInstallPermission){awaitingInstallPermission=false;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&!getPackageManager().canRequestPackageInstalls()){updateInstallButton(releaseAuthorized&&reportSubmitted);messageView.setText("Android installation permission is still off. Tap Install Earn-U to open Settings again.");}else{messageView.setText("Installation permission granted. Checking the approved Earn-U release...");onInstallTapped();}}else if(awaitingInstallResult){awaitingInstallResult=false;progressView.setVisibility(View.GONE);try{if(ApkVerifier.isInstalledPackageMatching(this,"com.yoga",expectedVersionCode,expectedSigner,expectedApkSha256)){updateInstallButton(releaseAuthorized&&reportSubmitted);messageView.setText("Earn-U installation or update verified. Open Earn-U from your Apps screen. Device Checker cannot verify whether it runs successfully.");updateInstalledStatus();}else{updateInstallButton(releaseAuthorized&&reportSubmitted);messageView.setText("Android installation was not completed or could not be verified. Use the Install/Update button to retry.");}}catch(Exception e){DownloadDiagnostics.record("installed-earnu-confirmation",e);updateInstallButton(releaseAuthorized&&reportSubmitted);messageView.setText("Could not confirm installation. Check Android's Apps list or try installing again.");}}else if(!checkRunning&&reportSubmitted&&policy!=null){updateInstallButton(releaseAuthorized&&policy.deliveryEnabled);updateInstalledStatus();}updateUninstallButton();}

    /**
     * Only awaitingUninstall is persisted; every other flag and the cached check result are
     * rebuilt by a new check.
     */
    @Override protected void onSaveInstanceState(Bundle outState){outState.putBoolean("awaitingEarnuUninstall",awaitingUninstall);super.onSaveInstanceState(outState);}
}
