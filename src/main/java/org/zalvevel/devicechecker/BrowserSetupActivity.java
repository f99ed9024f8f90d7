/*
 * Lists the browsers installed on this phone (apps that open https addresses) and, on the share
 * tap, sends that list to the DC server as a signed browser inventory. The server call runs on a
 * single-thread executor and its outcome is posted back to the status text.
 */
package org.zalvevel.devicechecker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import resources.Ids;
import resources.Layouts;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BrowserSetupActivity extends Activity {
    private LinearLayout browserList;private TextView statusView;private Button shareButton;private final JSONArray browsers=new JSONArray();private final ExecutorService executor=Executors.newSingleThreadExecutor();

    /**
     * One row per package that resolves a VIEW intent for an https address, even when it has several such activities.
     */
    private void listBrowsers()throws Exception{PackageManager pm=getPackageManager();Intent view=new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.example.com/"));view.addCategory(Intent.CATEGORY_BROWSABLE);Set<String> seen=new HashSet<>();for(ResolveInfo info:pm.queryIntentActivities(view,PackageManager.MATCH_ALL)){String pkg=info.activityInfo.packageName;if(!seen.add(pkg))continue;String label=String.valueOf(info.loadLabel(pm));browsers.put(new JSONObject().put("package_name",pkg).put("label",label));TextView row=new TextView(this);row.setText(label);row.setTextSize(16);row.setPadding(0,12,0,12);browserList.addView(row);}statusView.setText(browsers.length()==0?"No browser is installed on this phone.":browsers.length()+" browser(s) found. Tap Share to send this list to the DC server.");shareButton.setEnabled(browsers.length()>0);}

    /**
     * Enrolls this install's identity, then submits the list. A server answer that is not ok is a refusal; any other failure means the server was not reached.
     */
    private void shareBrowsers(){if(browsers.length()==0)return;shareButton.setEnabled(false);statusView.setText("Sharing the browser list with the DC server...");executor.execute(()->{String result;try{CheckerIdentity identity=new CheckerIdentity(this);DeviceCheckerApi api=new DeviceCheckerApi();ProjectConfig config=api.fetchPolicy("pcc-9-android");api.enrollChecker(identity,config);api.submitBrowserInventory(identity,config,new JSONObject().put("browser_count",browsers.length()).put("browsers",browsers));result="The DC server accepted the browser list.";}catch(Exception e){String message=e.getMessage();result=message!=null&&message.startsWith("API ")?"The DC server refused the browser list ("+message+").":"The DC server could not be reached. Check your connection and try again.";DownloadDiagnostics.record("browser-inventory",e);}String shown=result;runOnUiThread(()->{statusView.setText(shown);shareButton.setEnabled(true);});});}

    @Override public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);setContentView(Layouts.activity_browser_setup);browserList=findViewById(Ids.browser_list);statusView=findViewById(Ids.browser_status);shareButton=findViewById(Ids.share_button);shareButton.setOnClickListener(v->shareBrowsers());try{listBrowsers();}catch(Exception e){DownloadDiagnostics.record("browser-list",e);statusView.setText("The installed browsers could not be listed.");shareButton.setEnabled(false);}}

    @Override protected void onDestroy(){executor.shutdownNow();super.onDestroy();}
}
