/*
 * Hosts the game as a single Android activity: a full-screen SurfaceView passes its surface and
 * touch events to NativeBindings, and each lifecycle callback goes out to the native side, the SKU
 * base class and a set of third-party service wrappers. Native code asks for platform work by
 * posting named messages through SendMessage. The nested MessageHandler keeps each message's
 * arguments in a Bundle and delivers it after its delay, and ProcessBundle picks the action by
 * name, falling back to registered MRBInterface consumers. One static instance is published by
 * SetActivity in onCreate and cleared in onDestroy, so static callers reach whichever activity is
 * current. The class also gathers device, display and storage facts once per process, records
 * runtime permission results, and runs HTTP requests on their own threads, streaming each body to
 * native code in chunks.
 */
package com.privera.android.horque;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privera.android.horque.thirdparty.AndroidAdColony;
import com.privera.android.horque.thirdparty.AndroidChartboost;
import com.privera.android.horque.thirdparty.AndroidCrashlyticsImpl;
import com.privera.android.horque.thirdparty.AndroidFacebookImpl;
import com.privera.android.horque.thirdparty.AndroidFlurry;
import com.privera.android.horque.thirdparty.AndroidFyberImpl;
import com.privera.android.horque.thirdparty.AndroidHelpshiftImpl;
import com.privera.android.horque.thirdparty.AndroidKamcord;
import com.privera.android.horque.thirdparty.AndroidKiipImpl;
import com.privera.android.horque.thirdparty.AndroidKochavaImpl;
import com.privera.android.horque.thirdparty.AndroidKontagent;
import com.privera.android.horque.thirdparty.AndroidMoPubImpl;
import com.privera.android.horque.thirdparty.AndroidSponsorPay;
import com.privera.android.horque.thirdparty.AndroidSwrveImpl;
import com.privera.android.horque.thirdparty.AndroidTapjoyImpl;
import com.privera.android.horque.thirdparty.AndroidVungle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.fmod.FMODAudioDevice;

/**
 * Lifecycle callbacks mostly call super first and then each wrapper in a fixed order; the two
 * flags mPaused and mHorquePaused together decide when native code is told to pause and resume.
 */
public class HorqueActivity extends HorqueSKUActivity implements SurfaceHolder.Callback
{
    //=======================================================================================
    // Public
    //=======================================================================================
    public static synchronized HorqueActivity GetActivity() { return sActivity; }
    /**
     * Static entry point for posting a named message with typed arguments to the current
     * activity's handler; with no activity the message is dropped and only a warning is logged.
     */
    public static void SendMessage(String message, long delay, Object ... args){
        if(sActivity!=null)
        {
            sActivity.mMessageHandler.PostMessage(message, delay, args);
        }
        else
        {
            Log.w("Horque-SendMessage", "No activity to recieve message: " + message);
        }
    }

    /**
     * Runs, on the calling thread, every queued message whose delay has already passed; messages
     * still waiting keep their scheduled delivery.
     */
    public static void FlushMessageHandler() {
        if(sActivity != null) {
            sActivity.mMessageHandler.Flush(false);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The SKU base class sees each result first; only when it reports that it did not consume
        // the result do the three wrappers and the default Activity handling receive it.
        if( !onSKUActivityResult(requestCode, resultCode, data) )
        {
            mFacebook.OnActivityResult(requestCode, resultCode, data);
            mSponsorPay.OnActivityResult(requestCode, resultCode, data);
            mFyber.OnActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Forwards a broadcast to the two wrappers that take them, in this order.
     */
    public void onBroadcastReceive(Context context, Intent intent)
    {
        mFyber.OnBroadcastReceive(context, intent);
        mKochava.OnBroadcastReceive(context, intent);
    }

    @Override
    public void Complain(String a_tag, String a_string, boolean a_developmentServerOnly, boolean a_forceComplain) {
        // The error is always logged and sent to the crash reporter. The toast appears only when
        // the activity is in the foreground or the call forces it, and a development-only
        // complaint appears only when NativeBindings reports a development server.
        LogError(1, a_tag, a_string);

        if((!mPaused || a_forceComplain) && (!a_developmentServerOnly || NativeBindings.IsDevServer()))
        {
            // Cancelling the previous toast first means rapid complaints replace each other
            // instead of queueing one after another.
            if(mComplainToast != null) {
                mComplainToast.cancel();
            }

            mComplainToast = Toast.makeText(HorqueActivity.this, a_string, Toast.LENGTH_LONG);
            mComplainToast.show();
        }
    }

    /**
     * Fills the shared mMemInfo and returns total minus available system memory in bytes; if
     * reading totalMem throws, zero is returned.
     */
    public long GetAllocatedMemory(){
       mActivityManager.getMemoryInfo(mMemInfo);
       long allocatedMemory = 0;
       try{ allocatedMemory = (mMemInfo.totalMem - mMemInfo.availMem); }catch(Throwable e){}
       return allocatedMemory;
    }

    /**
     * Available system memory in bytes, read into the same shared mMemInfo object.
     */
    public long GetAvailableMemory(){
        mActivityManager.getMemoryInfo(mMemInfo);
        return mMemInfo.availMem;
    }

    @Override
    public boolean IsPaused(){
        return mPaused;
    }

    @Override
    public String GetIMEI()
    {
        // Starts empty so callers get an empty string, not null, when the permission is missing,
        // the telephony service is absent or it reports no id.
        String imei = "";
        // On API 23 and later this is true only after a RequestPermissions round has recorded
        // READ_PHONE_STATE as granted.
        if(HasPermission(android.Manifest.permission.READ_PHONE_STATE))
        {
            TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

            if(manager != null)
            {
                imei = manager.getDeviceId();
            }

            if(imei == null)
            {
                imei = "";
            }
        }
        return imei;
    }

    @Override
    public String BuildDeviceId()
    {
        // The id is NativeBindings.GetMD5 of the IMEI followed by the MAC, so the same device
        // gives the same id as long as both values stay the same.
        String imei = GetIMEI();
        // Missing parts become "0" so the hash input is never empty; with neither IMEI nor MAC the
        // hashed string is "00".
        if(imei == null || imei.length() <= 0) {imei = "0";}

        String mac = GetDeviceMAC();
        if (mac == null || mac.length() <= 0) {mac = "0";}

        return NativeBindings.GetMD5(imei+mac);
    }

    /**
     * Uses the static GetActivity rather than this, so it reads the display of whichever activity
     * is current.
     */
    public boolean IsTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        GetActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Dividing pixels by dots per inch gives each side in inches. For example, 1080 by 1920
        // pixels at 480 dpi gives 2.25 and 4.0 inches, whose squares sum to about 21.1, under 25,
        // so it is not a tablet.
        float x = dm.heightPixels/dm.ydpi;
        float y = dm.widthPixels/dm.xdpi;
        // compute the screen diagonal in inches; consider android devices with Diagonal> = 5 inches as tablets
        return (x*x)+(y*y) >= 25;
    }

    /**
     * True once available memory falls to or below the threshold the system reports for low-memory
     * conditions.
     */
    public boolean IsAvailableMemoryLow(){
        mActivityManager.getMemoryInfo(mMemInfo);
        return mMemInfo.availMem <= mMemInfo.threshold;
    }

    /**
     * The list is created on first registration. The same observer may be added more than once,
     * and consumers are asked in registration order when a message matches no built-in name.
     */
    public void RegisterForMRBMessages(MRBInterface observer){
        if(mRegisteredMRBConsumers == null){
            mRegisteredMRBConsumers = new ArrayList<MRBInterface>();
        }
        mRegisteredMRBConsumers.add(observer);
    }

    /**
     * Removes one occurrence of the observer; a call before any registration does nothing.
     */
    public void UnregisterForMRBMessages(MRBInterface observer){
        if(mRegisteredMRBConsumers != null){
            mRegisteredMRBConsumers.remove(observer);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean HasPermission(String permission){
        // Before API 23 permissions are granted at install time, so every permission counts as
        // held.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }

        // Only permissions that went through RequestPermissions have an entry, and the answer is
        // the last status recorded for it.
        if(permissionStatuses.containsKey(permission)){
            return permissionStatuses.get(permission).IsPermissionGranted();
        }

        /**
         * We didn't ask for the permission, so return false
         */
        return false;
    }

    /**
     * Asks the system only for permissions whose status is still unknown and that are not already
     * held. A permission with a recorded status, granted or denied, is skipped, so it is not asked
     * again while this activity instance lives.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void RequestPermissions(String[] permissions, int requestCode){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return;
        }

        List<String> needToAsk = new ArrayList<>();
        // Example: if A is recorded as granted and B has never been seen and is not held, A is
        // skipped and B gets a new unknown entry and is the only one sent to the system.
        for(String pName : permissions) {

            if(permissionStatuses.containsKey(pName)){
                if (permissionStatuses.get(pName).IsValid()) {
                    continue;
                }
            }else{
                permissionStatuses.put(pName, new PermissionStatus());
            }

            // A permission already held is recorded as granted here, so it needs no system dialog.
            if (checkSelfPermission(pName) != PackageManager.PERMISSION_GRANTED) {
                if (!permissionStatuses.get(pName).IsValid()) {
                    needToAsk.add(pName);
                }
            } else {
                permissionStatuses.get(pName).SetPermissionGranted(true);
            }
        }

        if (needToAsk.size() != 0) {
            Log.d("Horque", "Requesting some permissions!");
            // The system answers later through onRequestPermissionsResult, covering only the
            // subset that was asked.
            requestPermissions(needToAsk.toArray(new String[needToAsk.size()]), requestCode);
        }else{
            // Nothing needed asking. The callback is run directly with each entry's known status,
            // so callers always get a result for requestCode.
            int grantResults[] = new int[permissions.length];
            for(int i=0;i<permissions.length;i++){
                grantResults[i] = HasPermission(permissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        /**
         * Update all of our permissions statuses
         */
        for(int i = 0; i < permissions.length; i++){
            // Only permissions that already have an entry are updated; results for names never
            // passed to RequestPermissions are ignored here but still reach the base class.
            String permission = permissions[i];
            if(permissionStatuses.containsKey(permission)){
                permissionStatuses.get(permission).SetPermissionGranted(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }

        // The statuses are known before the SKU layer reads them, so a granted READ_PHONE_STATE
        // gives GetIMEI its device id.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void LogKeyValue(String a_key, String a_value){
        // Attaches a key and value to the crash reporter so that later reports carry it.
        mCrashlytics.SetKey(a_key, a_value);
    }

    @Override
    public void LogError(int a_logLevel, String a_tag, String a_message) {
        // Each error goes to logcat at error level, whatever a_logLevel says, and to the crash
        // reporter together with that level.
        Log.e(a_tag, a_message);
        mCrashlytics.LogError(a_logLevel, a_tag, a_message);
    }
    
    //=======================================================================================
    // Protected
    //=======================================================================================
    @Override
    protected void StaticInit() {
        // Runs once per process from onCreate, guarded by sBootstrap, and fills the static
        // NativeBindings fields that native code reads; a missing directory becomes an empty
        // string rather than null.
        NativeBindings.internalDir    = ((getFilesDir() != null) ? getFilesDir().getAbsolutePath() : "");

        // With the external filesystem switch on, the external paths need mounted storage;
        // otherwise the external and cache paths fall back to app-internal storage, so externalDir
        // then equals internalDir.
        if (HorqueGameSwitches.HORQUE_EXTERNAL_FILESYSTEM == 1)
        {
            // setup android paths
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File external_files_dir = getExternalFilesDir(null);
                NativeBindings.externalDir = ((external_files_dir != null) ? external_files_dir.getAbsolutePath() : "");
                NativeBindings.externalCacheDir = (getExternalCacheDir() != null ? getExternalCacheDir().getAbsolutePath() : "");
            }
            else{
                NativeBindings.externalDir = "";
                NativeBindings.externalCacheDir = "";
            }
        }
        else
        {
            NativeBindings.externalDir    = ((getFilesDir() != null) ? getFilesDir().getAbsolutePath() : "");
            NativeBindings.externalCacheDir = ((getCacheDir() != null) ? getCacheDir().getAbsolutePath() : "");
        }

        // Locale.toString gives a form such as en_US; "en" is used only when there is no default
        // locale.
        NativeBindings.language = (Locale.getDefault() != null ? Locale.getDefault().toString() : "en");
        // set device identifiers
        NativeBindings.deviceMAC   = GetDeviceMAC();
        // deviceId and imei start empty; on API 23 and later they stay empty here because
        // HasPermission reports false until READ_PHONE_STATE has been requested and granted.
        NativeBindings.deviceId = "";
        NativeBindings.imei  = "";
        NativeBindings.deviceSerial = GetDeviceSerial();
        NativeBindings.androidID    = GetAndroidID();
        NativeBindings.appVersion   = GetAppVersion();
        NativeBindings.userName     = GetUserName();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            NativeBindings.deviceId = BuildDeviceId();
            NativeBindings.imei = GetIMEI();
        }

        // Pixel size and horizontal and vertical dpi of the default display, stored with the other
        // static fields.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        NativeBindings.dpiWidth = dm.xdpi;
        NativeBindings.dpiHeight = dm.ydpi;
        NativeBindings.displayWidth = dm.widthPixels;
        NativeBindings.displayHeight = dm.heightPixels;

        mCrashlytics.SetKey("internalDir", NativeBindings.internalDir);
        mCrashlytics.SetKey("externalDir", NativeBindings.externalDir);
        mCrashlytics.SetKey("externalCacheDir", NativeBindings.externalCacheDir);
        mCrashlytics.SetKey("android_sdk_int", Integer.toString(Build.VERSION.SDK_INT));

        // The base class initialises only after every NativeBindings field above is set, and the
        // FMOD audio device is created last; onStart and onStop use that static device.
        super.StaticInit();

        sFMODAudioDevice = new FMODAudioDevice();
    }
    
    @Override
    protected void PostMessage(String message, long delay, Object ... args) {
        // Lets the base class post through the same handler that SendMessage uses.
        mMessageHandler.PostMessage(message, delay, args);
    }
    
    /**
     * Keeps each posted message's arguments in mMessages under a unique int key and sends only
     * that key through the handler queue. Whichever of handleMessage or Flush removes the key
     * first processes the bundle, so each message runs at most once.
     */
    protected class MessageHandler extends SKUMessageHandler {
        
        /**
         * Insertion order is kept so that Flush processes due messages in the order they were
         * posted; every access happens inside synchronized(this).
         */
        private LinkedHashMap<Integer, Bundle> mMessages = new LinkedHashMap<Integer, Bundle>();
        /**
         * Keys count up from Integer.MIN_VALUE, so the first message is keyed -2147483648, the
         * next -2147483647, and so on.
         */
        private int mKey = Integer.MIN_VALUE;
        /**
         * Text field of the keyboard dialog currently shown, read when the user confirms.
         */
        private EditText inputEntry;
        /**
         * Shared by every in-app web view: it is set true when one opens and cleared when that
         * view reports a load error, and its value is sent with IN_APP_WEB_CLOSED.
         */
        private boolean mWebViewOK;
        
        protected MessageHandler() {
            mWebViewOK = false;
        }
        
        /**
         * The SKU layer gets the first chance, then the built-in names below, then registered
         * MRBInterface consumers. Arguments are read back from the keys arg0, arg1 and so on, in
         * the order they were passed to PostMessage.
         */
        protected void ProcessBundle(Bundle data) {
            String message = data.getString("what");
            
            if(message == null){
                Log.d("Horque-MessageHandler", "ERROR: WHAT IS NULL??!?!!");
                
            }else{
                if(super.SKUProcessBundle(data)) {
                    // Do nothing
                } else if(message.equals("LAUNCH_WEBBROWSER") == true) {
                    String arg0 = data.getString("arg0"); //URL

                    // The URL is handed to whichever app handles ACTION_VIEW for it, outside this
                    // activity.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(arg0));
                    HorqueActivity.this.startActivity(i);

                } else if(message.equals("LAUNCH_WEB_IN_APP") == true) {

                    // arg1 is an opaque callback value that is passed back unchanged with
                    // IN_APP_WEB_CLOSED.
                    final String callback = data.getString("arg1");
                    mWebViewOK = true;
                    String arg0 = data.getString("arg0"); //URL

                    final WebView webView = new WebView(HorqueActivity.this) {

                        @Override
                        protected void onDetachedFromWindow() { //called on main thread
                            // The back key removes the view, which detaches it, so closing reports
                            // the callback together with whether the page loaded without error.
                            super.onDetachedFromWindow();
                            NativeBindings.SendNativeMessage("IN_APP_WEB_CLOSED", callback, mWebViewOK);
                        }

                        @Override
                        public boolean onKeyUp ( int keyCode, KeyEvent event ) {
                            // Every key-up is consumed; only Back closes the page, by removing the
                            // view from the root layout.
                            if (keyCode == KeyEvent.KEYCODE_BACK){
                                HorqueActivity.this.mViewGroup.removeView(this);
                            }
                            return true;
                        }
                    };

                    webView.setWebViewClient(new WebViewClient() {
                        // Older error callback; only errors from this particular web view clear
                        // the flag.
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            if (view == webView) {
                                mWebViewOK = false;
                            }
                        }

                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr){
                            // On API 23 and later the default implementation forwards main-frame
                            // errors to the older overload above, so they still clear mWebViewOK;
                            // the error is also logged here.
                            super.onReceivedError(view, req, rerr);
                            LogError(Log.DEBUG, "Horque", "WebViewClient Error: " + rerr.getDescription().toString());
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Every link loads inside the same web view rather than going to a
                            // separate browser.
                            view.loadUrl(url);
                            return false;
                        }
                    });

                    webView.loadUrl(arg0);
                    // Added on top of the game surface, filling the root layout, and given focus
                    // so that it receives the back key.
                    HorqueActivity.this.mViewGroup.addView(webView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    webView.requestFocus();

                } else if(message.equals("LAUNCH_EMAILCLIENT") == true) {

                    String emailAddress = data.getString("arg0");
                    String subject = data.getString("arg1");
                    String body = data.getString("arg2");

                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    // The body is parsed as HTML and sent as the text extra; the chooser lets the
                    // user pick an email app.
                    i.setType("text/html");
                    i.putExtra(Intent.EXTRA_EMAIL  , new String[] {emailAddress});
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT   , Html.fromHtml(body));

                    // Set before launching so that onResume, when the user returns, reports
                    // EMAIL_CLIENT_FINISHED with true; if starting the chooser throws, false is
                    // sent straight away.
                    mLaunchedEmailClient = true;
                    try {
                        HorqueActivity.this.startActivity(Intent.createChooser(i, "Email:"));

                    } catch (Exception e){
                        NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", false);
                    }

                } else if(message.equals("CAN_LAUNCH_SMS") == true) {

                    // The answer goes back as a CAN_DEVICE_LAUNCH_SMS native message, true only
                    // when the device declares the telephony feature.
                    if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
                        NativeBindings.SendNativeMessage("CAN_DEVICE_LAUNCH_SMS", true);
                    } else {
                        NativeBindings.SendNativeMessage("CAN_DEVICE_LAUNCH_SMS", false);
                    }

                } else if(message.equals("LAUNCH_SMS") == true) {

                    String smsBody = data.getString("arg0");
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    // The empty sms: URI opens a messaging app with no recipient, and sms_body
                    // pre-fills the text.
                    sendIntent.setData(Uri.parse("sms:"));
                    sendIntent.putExtra("sms_body", smsBody);
                    startActivity(sendIntent);

                } else if(message.equals("COMMERCE_COMMIT") == true) {
                    // Reaching this point means the SKU layer did not take the commit; it is only
                    // logged.
                    Log.w("Horque-MessageHandler", "COMMERCE_COMMIT not consumed!");

                } else if(message.equals("COMMERCE_PURCHASE") == true) {
                      // With no billing backend enabled, every purchase is answered at once: a
                      // fresh id is posted with PostNativeResult and then reported as canceled
                      // under that id.
                      if (HorqueGameSwitches.HORQUE_GOOGLE_BILLING != 1 && HorqueGameSwitches.HORQUE_AMAZON_BILLING != 1) {
                        String nid = NativeBindings.GetUUID();
                        NativeBindings.PostNativeResult(nid);
                        NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", nid, true, false);
                    }

                } else if(message.equals("WHATSAPP_CAN_SEND_MESSAGE") == true) {

                    // The result is true when the package manager knows the messaging app's
                    // package, and false when the lookup throws NameNotFoundException.
                    boolean val = true;
                    PackageManager pm = getPackageManager();
                    try {
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                    } catch (PackageManager.NameNotFoundException e) {
                        val = false;
                    }
                    NativeBindings.PostNativeResult(val);

                } else if(message.equals("WHATSAPP_SEND_MESSAGE") == true) {

                    String text = data.getString("arg0");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    // Restricting the intent to that one package skips the share chooser.
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);

                } else if(message.equals("SHOW_MESSAGEBOX") == true) {
                    String title = data.getString("arg0");
                    String msg = data.getString("arg1");

                    AlertDialog.Builder builder = new AlertDialog.Builder(HorqueActivity.this);
                    builder.setTitle(title);
                    builder.setMessage(msg);
                    // The dialog cannot be cancelled, so the user must pick a button: Break posts
                    // 0 and Skip posts 1 as the native result.
                    builder.setCancelable(false);

                    builder.setPositiveButton("Break", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            NativeBindings.PostNativeResult(0);
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            NativeBindings.PostNativeResult(1);
                            dialog.dismiss();
                        }
                    });


                    AlertDialog alert = builder.create();
                    alert.setOwnerActivity(HorqueActivity.this);
                    alert.show();



                } else if(message.equals("DOWNLOAD_IMAGE") == true) {

                    Log.e("Horque", "Horque Java Message DOWNLOAD_IMAGE is deprecated!");

                } else if(message.equals("SHOW_KEYBOARD") == true) {
                    String cur = data.getString("arg0"); //current
                    String placeholder = data.getString("arg1"); //placeholder
                    int maxCharacters = data.getInt("arg2"); //maxCharacters
                    // arg2 caps the length through the first filter, and arg3 limits entry to
                    // digits.
                    boolean integerOnly = data.getBoolean("arg3"); //integerOnly

                    InputFilter[] FilterArray = new InputFilter[2];
                    FilterArray[0] = new InputFilter.LengthFilter(maxCharacters);
                    // Rejects a whole insertion if it holds a backslash, double quote, newline,
                    // carriage return or any of the four listed code points; typing or pasting a"b
                    // inserts nothing, while abc passes.
                    FilterArray[1] = new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end,
                                                   Spanned dest, int dstart, int dend)
                        {
                            for (int i = start; i < end; i++) {
                                char ch = source.charAt(i);
                                if (ch == '\\'
                                || ch == '\"'
                                || ch == 0x2022
                                || ch == 0x00A5
                                || ch == 0x00A3
                                || ch == 0x20AC
                                || ch == '\n'
                                || ch == '\r'
                                ) {
                                    // An empty string replaces the whole inserted range with
                                    // nothing, whereas the null returned below keeps it as typed.
                                    return "";
                                }
                            }
                            return null;
                        }
                    };

                    // Catches Back before the input method does, so pressing it cancels the dialog
                    // and tells native code instead of only hiding the keyboard.
                    inputEntry = new EditText(HorqueActivity.this) {
                        @Override
                        public boolean onKeyPreIme(int keyCode, android.view.KeyEvent event) {
                            if(event.getAction() == KeyEvent.ACTION_UP
                            && keyCode == KeyEvent.KEYCODE_BACK) {
                                NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
                                mInputDialog.dismiss();
                                mInputDialog = null;
                            } else {
                                // Every other key event goes through the normal dispatch path, and
                                // its result is returned.
                                return super.dispatchKeyEvent(event);
                            }
                            return true;
                        }
                    };

                    inputEntry.setFilters(FilterArray);

                    if(integerOnly == true) {
                        // DigitsKeyListener(false, false) allows only digits, with no sign or
                        // decimal point.
                        inputEntry.setKeyListener(new DigitsKeyListener(false, false));
                    }
                    inputEntry.setHint(placeholder);
                    inputEntry.setText(cur);
                    // The cursor starts after the current text, so typing appends to it.
                    inputEntry.setSelection(inputEntry.getText().length());
                    inputEntry.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    inputEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Done, a null action from a hardware key, or Enter completes the
                            // entry; the mInputDialog check stops a second completion once the
                            // dialog has already closed.
                            if (((actionId == EditorInfo.IME_ACTION_DONE)
                            || (actionId == EditorInfo.IME_NULL)
                            || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            && mInputDialog != null) {
                                NativeBindings.SendNativeMessage("KEYBOARD_COMPLETED", inputEntry.getText().toString());
                                mInputDialog.dismiss();
                                mInputDialog = null;
                                return true;
                            }
                            return false;
                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(HorqueActivity.this);
                    builder.setView(inputEntry);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Both buttons clear mInputDialog, so onPause does not send
                            // KEYBOARD_CANCELED for a dialog that is already closed.
                            NativeBindings.SendNativeMessage("KEYBOARD_COMPLETED", inputEntry.getText().toString());
                            dialog.dismiss();
                            mInputDialog = null;
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
                            dialog.dismiss();
                            mInputDialog = null;
                        }
                    });

                    // Held in the activity field so that onPause can cancel it; touching outside
                    // the dialog does not dismiss it.
                    mInputDialog = builder.create();
                    mInputDialog.setOwnerActivity(HorqueActivity.this);
                    mInputDialog.setCanceledOnTouchOutside(false);
                    mInputDialog.show();

                } else if(message.equals("DISABLE_IDLE_TIMER") == true) {
                    boolean disable = data.getBoolean("arg0"); //disable
                    // True keeps the screen on while the game surface is visible.
                    mView.setKeepScreenOn(disable);

                } else if(message.equals("APPEND_LOCAL_NOTIFICATION_SECONDS") == true) {
                    String msg = data.getString("arg0"); //message
                    int time = data.getInt("arg1"); //seconds from now
                    int gameNotificationKey = data.getInt("arg2"); //gameNotificationKey
                    String deepLink = data.getString("arg3"); //deepLink
                    Calendar cal = Calendar.getInstance();
                    // Example: an arg1 of 3600 schedules the notification one hour from now.
                    cal.add(Calendar.SECOND, time);

                    PostNotification(msg, cal, gameNotificationKey, deepLink);

                } else if(message.equals("APPEND_LOCAL_NOTIFICATION_TIME") == true) {
                    String msg = data.getString("arg0"); //message
                    int days = data.getInt("arg1"); //days
                    int hour = data.getInt("arg2"); //hour
                    int minute = data.getInt("arg3"); //minute
                    String deepLink = data.getString("arg4"); //deepLink
                    Calendar cal = Calendar.getInstance();
                    // Example: days 1, hour 9 and minute 30 give tomorrow at 09:30:00.000 local
                    // time; days 0 with an hour already past give a time earlier today.
                    cal.add(Calendar.DAY_OF_MONTH, days);
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    // A game key of 0 is not negative, so every notification scheduled this way
                    // carries id 0.
                    PostNotification(msg, cal, 0, deepLink);

                } else if(message.equals("COMPLAIN") == true) {
                    String tag = data.getString("arg0"); //tag
                    String complaint = data.getString("arg1"); //complaint
                    // Forced, so the toast shows even while the activity is paused.
                    Complain("Horque-" + tag, complaint, false, true);
                } else if(message.equals("FINISH") == true) {
                    // Sends the task to the background rather than finishing the activity.
                    HorqueActivity.this.moveTaskToBack(true);
                } else if(message.equals("GET_ADVERTISING_ID") == true) {
                    NativeBindings.PostNativeResult(GetAdvertisingId());
                } else if(message.equals("IS_AD_TRACKING_LIMITED") == true) {
                    NativeBindings.PostNativeResult(IsAdTrackingLimited());
                } else if(message.equals("COPY_TO_CLIPBOARD") == true) {
                    String arg0 = data.getString("arg0"); //clipboard
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Replaces the primary clip with plain text labelled "text".
                    ClipData clip = ClipData.newPlainText("text", arg0);
                    clipboard.setPrimaryClip(clip);
                } else  {
                    // Let other registed MRBInterface consumers have a chance at message.
                    boolean consumed = false;
                    // Stops at the first consumer that returns true; with none registered, or none
                    // consuming, the message is only logged.
                    int i = 0;
                    while(!consumed && mRegisteredMRBConsumers != null && i < mRegisteredMRBConsumers.size()){
                        MRBInterface consumer = mRegisteredMRBConsumers.get(i);
                        consumed = consumer.RespondToMessage(data);
                        i++;
                    }
                    if(!consumed){
                        Log.w("Horque-MessageHandler", "   *** Not consumed! *** - " + message);
                    }
                }
            }
        }
        
        /**
         * Builds the bundle on the caller's thread, turning arguments into arg0, arg1 and so on,
         * each typed by its runtime class. An unsupported type is logged and its key left absent,
         * so the reader gets that getter's default, such as null or 0. Example: ("SHOW_KEYBOARD",
         * 0, "abc", "hint", 20, true) stores arg0 and arg1 as strings, arg2 as int 20 and arg3 as
         * boolean true.
         */
        public void PostMessage(String message, long delay, Object ... args) {
            Bundle data = new Bundle();
            // Post time and delay are stored so that Flush can tell whether the message is already
            // due; elapsedRealtime does not change when the wall clock is set.
            data.putLong("postTime", SystemClock.elapsedRealtime());
            data.putString("what", message);
            data.putLong("delay", delay);
            
            for(int i = 0; i < args.length; i++) {
                if(args[i] instanceof String) {
                    data.putString("arg" + i, (String)args[i]);
                    
                } else if(args[i] instanceof Integer) {
                    data.putInt("arg" + i, (Integer)args[i]);
                    
                } else if(args[i] instanceof Float) {
                    data.putFloat("arg" + i, (Float)args[i]);
                    
                } else if(args[i] instanceof Double) {
                    data.putDouble("arg" + i, (Double)args[i]);
                    
                } else if(args[i] instanceof Boolean) {
                    data.putBoolean("arg" + i, (Boolean)args[i]);
                
                } else if(args[i] instanceof byte[]) {
                    data.putByteArray("arg" + i, (byte[])args[i]);
                    
                } else if(args[i] instanceof Long) {
                    data.putLong("arg" + i, (Long)args[i]);
                    
                } else {
                    HorqueActivity.this.LogError(2, "Horque-MessageHandler", "Message: " + message + " argument: " + i + " type not supported.");
                }
            }
            
            int key;
            // The key is reserved and the bundle stored before the message is queued, so
            // handleMessage finds the bundle unless Flush has taken it first.
            synchronized(this) {
                key = mKey;
                mKey++;
                mMessages.put(key, data);
            }
            // Only the key travels as msg.what; the bundle stays in mMessages.
            this.sendMessageDelayed(obtainMessage(key), delay);
        }
        
        /**
         * With a_ignoreTime set, every stored message runs now; otherwise only those whose delay
         * has passed. Example: a message posted at 1000 ms with a 500 ms delay stays at 1300 ms,
         * where the difference is 200, and runs at 1600 ms, where it is -100.
         */
        public void Flush(boolean a_ignoreTime) {
            Vector<Bundle> flush = new Vector<Bundle>();
        
            // Due bundles are moved out under the lock and processed after it is released, so
            // handlers that post new messages do not change the map while it is being iterated.
            synchronized(this) {
                Iterator<Bundle> it = mMessages.values().iterator();
                while(it.hasNext()) {
                    Bundle message = it.next();
                    long postTime = message.getLong("postTime");
                    long elapsed = SystemClock.elapsedRealtime() - postTime;
                    long difference = message.getLong("delay") - elapsed;
                    
                    if(a_ignoreTime || difference <= 0) {
                        flush.add(message);
                        it.remove();
                    }
                }
            }
            
            if(flush.size() > 0) {
                Log.w("Horque-MessageHandler", "NDK_EGL >>> Flushing " + flush.size() + " messages");
            }
            
            // They run in posting order; their queued handler messages later find no bundle and do
            // nothing.
            for(int i = 0; i < flush.size(); i++) {
                ProcessBundle(flush.elementAt(i));
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // The bundle is removed under the lock and processed outside it; a missing key means
            // Flush already handled that message.
            Bundle data = null;
            
            synchronized(this) {
                if(mMessages.containsKey(msg.what)) {
                    data = mMessages.get(msg.what);
                    mMessages.remove(msg.what);
                }
            }

            if(data != null) {
                ProcessBundle(data);
            }
        }
    }

    //=======================================================================================
    // Private
    //=======================================================================================
    private String GetUserName()
    {
        // Returns the part before the first @ of the first account name that has one, such as name
        // for name@host, or an empty string when no account name has one.
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (account.name.contains("@")) {
                String[] parts = account.name.split("@");
                return parts[0];
            }
        }
        return "";
    }

    private String GetAppVersion()
    {
        // "?" is returned if the package lookup fails.
        String version = "?";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private String GetAndroidID()
    {
        // ANDROID_ID from secure settings, with null turned into an empty string.
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null)
            id = "";
        return id;
    }

    private String GetDeviceSerial()
    {
        String serial = null;
        // Build.SERIAL is read only when the OS version string does not start with 2.2; otherwise,
        // or on any exception, an empty string is returned.
        if(!(NativeBindings.GetOS().startsWith("2.2")))
        {
            try
            {
                serial = android.os.Build.SERIAL;
            }
            catch(Exception ex) {}
        }
        if (serial == null)
            serial = "";
        return serial;
    }

    private String GetDeviceMAC()
    {
        String mac = "";
        // Reads the MAC from the current Wi-Fi connection info; a missing service or a null
        // address gives an empty string.
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wm != null) {
            mac = wm.getConnectionInfo().getMacAddress();
        }
        if (mac == null)
            mac = "";
        return mac;
    }
    
    /**
     * Checks free space against fixed minimums and, on failure, shows a blocking dialog whose only
     * button finishes the activity; it returns false in that case and true otherwise.
     */
    private boolean ValidateStorage(){
        String msg = null;

        if (HorqueGameSwitches.HORQUE_EXTERNAL_FILESYSTEM == 1)
        {
            // make sure that the sdcard is mounted
            if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
                msg = "External storage not available, please ensure external storage is mounted.";
            }

            // make sure that there is enough space
            long[] space = new long[2];
            if (GetStorageSpace(space)) {
                // 1<<24 bytes is 16 MB for internal storage and 1<<28 bytes is 256 MB for external
                // storage. Example: 10 MB of free internal space produces "Internal avail:
                // 10.00MB, req: 16.00MB".
                if(space[0] < (1<<24) || space[1] < (1<<28)) {
                    msg = "More free storage space required.\n"
                            + "Internal "+String.format("avail: %.2fMB, req: %.2fMB",(float)(space[0])/(1<<20),(float)(1<<24)/(1<<20)) + "\n"
                            + "External "+String.format("avail: %.2fMB, req: %.2fMB",(float)(space[1])/(1<<20),(float)(1<<28)/(1<<20));
                }
            }
            else
            {
                msg = "External storage not available, please ensure external storage is mounted.";
            }
        }
        else
        {
            long[] space = new long[2];
            if (GetStorageSpace(space)) {
                // Without external storage all data lives internally, so the internal partition
                // must hold 256 MB.
                if(space[0] < (1<<28)) {
                    msg = "More free storage space required.\n"
                            + "Internal "+String.format("avail: %.2fMB, req: %.2fMB",(float)(space[0])/(1<<20),(float)(1<<28)/(1<<20));
                }
            }
            else
            {
                // Reached when GetStorageSpace returned false because StatFs rejected a path.
                msg = "External storage not available, please ensure external storage is mounted.";
            }
        }

        // show an error and exit if storage is not usable
        if(msg != null) {
            // The dialog cannot be cancelled, so the only way out is Exit, which finishes the
            // activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(msg);
            builder.setCancelable(false);

            builder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                    HorqueActivity.this.finish();
                }
            });

            AlertDialog alert = builder.create();
            alert.setOwnerActivity(this);
            alert.show();
            return false;
        }
        return true;
    }
    
    /**
     * Fills space[0] with the free bytes of the data partition and space[1] with the free bytes of
     * external storage, or -1 when the external filesystem switch is off; returns false if StatFs
     * throws IllegalArgumentException.
     */
    private boolean GetStorageSpace(long[] space){
        try{
            File dataRoot = Environment.getDataDirectory();
            StatFs dataStat = new StatFs(dataRoot.getPath());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                space[0] = dataStat.getAvailableBlocksLong() * dataStat.getBlockSizeLong();
            } else {
                // Both factors are widened to long before multiplying; 1,000,000 free blocks of
                // 4096 bytes is 4,096,000,000 bytes, beyond the int range.
                space[0] = (long)dataStat.getAvailableBlocks() * (long)dataStat.getBlockSize();
            }

            if (HorqueGameSwitches.HORQUE_EXTERNAL_FILESYSTEM == 1)
            {
                File storageRoot = Environment.getExternalStorageDirectory();
                StatFs storageStat = new StatFs(storageRoot.getPath());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    space[1] = storageStat.getAvailableBlocksLong() * storageStat.getBlockSizeLong();
                } else {
                    space[1] = (long) storageStat.getAvailableBlocks() * (long) storageStat.getBlockSize();
                }
            }
            else
            {
                space[1] = -1;
            }

            return true;
        }catch(IllegalArgumentException e) {
            // The toast shows only on a development server, and the detail goes to the debug log.
            Complain("Horque", "Getting Storage Space Error! LOG ME!", true, false);
            Log.d("Horque", "GetStorageSpace Error: " + (e.getMessage() != null ? e.getMessage() : "NULL MESSAGE"));
            return false;
        }
    }
    
    /**
     * Schedules a one-shot broadcast to AlarmReceiver at cal's time and records its request code
     * in the notifications preferences; onResume uses that record to cancel every pending alarm
     * and then clears it.
     */
    private void PostNotification(String msg, Calendar cal, int gameNotificationKey, String deepLink)
    {
        // Each notification takes its own request code from the counter, so its PendingIntent is
        // distinct and does not replace an earlier one.
        int key = mNotificationKey;
        mNotificationKey++;

        SharedPreferences prefs = getSharedPreferences("notifications", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Key and value are both the request code; commit writes synchronously before the alarm is
        // set.
        editor.putInt(String.valueOf(key), key);
        editor.commit();

        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("com.privera.android.horque.LOCAL_NOTIFICATION");
        Bundle notificationBundle = new Bundle();
        notificationBundle.putString("message", msg);

        // A negative game key falls back to the request code: for example -1 with request code
        // 12345 gives id 12345, while 7 stays 7.
        notificationBundle.putInt("id", gameNotificationKey < 0 ? key : gameNotificationKey);

        if(!deepLink.isEmpty())
        {
            // Uses the same DeepLink extra name that onCreate reads from the launching intent.
            notificationBundle.putString("DeepLink", deepLink);
        }

        intent.putExtras(notificationBundle);

        // The action and component match the intent rebuilt in onResume, and extras take no part
        // in PendingIntent matching, so that rebuilt intent with this request code finds and
        // cancels this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, key, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }
    
    /**
     * Each call runs one HTTP request on a new thread. It applies the headers, writes any POST
     * body and reads the response body, or the error body for status 400 and up. The body is
     * decompressed if needed and streamed in tagged chunks to NativeBindings.HTTPPostData. Unless
     * native code stops the stream early, HTTPPostComplete then reports the error flag and status.
     */
    public static void HTTPSendJSONRequest(final int tag, final String server, final String url, final String method, final byte[] postBuffer, final String[] headerStrings){
        Runnable runnable = new Runnable() {
            public void run() {

                boolean error = false;
                int responseCode = 0;
                HttpURLConnection conn = null;
                InputStream resultStream = null;
                OutputStream os = null;

                try{
                    Log.d("Horque", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CONNECTING TO [" + server + "] [" + url + "]");

                    URL sURL = new URL(server + "/" + url);
                    conn = (HttpURLConnection) sURL.openConnection();
                    conn.setDoInput(true);
                    conn.setReadTimeout( 300000 ); // 5 minutes
                    conn.setConnectTimeout( 300000 ); // 5 minutes

                    // SET THE PROPER HEADERS HERE \\
                    for(String headerLine : headerStrings) {
                        // Each header line is split at its first colon, and lines with no colon or
                        // a leading colon are skipped; the value keeps everything after the colon,
                        // so "Accept: x" sets Accept to " x" with the leading space.
                        int dpos = headerLine.indexOf(":");
                        if(dpos > 0) {
                            conn.setRequestProperty(headerLine.substring(0, dpos), headerLine.substring(dpos+1));
                        }
                    }

                    // Set after the caller's headers, so it replaces any Accept-Encoding the
                    // caller supplied.
                    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

                    boolean isPost = method.equals("POST");
                    if(isPost)
                    {
                        conn.setDoOutput(true);
                        // Content-Type is likewise forced for POST, and the body is written before
                        // getResponseCode sends the request.
                        conn.setRequestProperty("Content-Type", "application/json");
                        os = conn.getOutputStream();
                        os.write(postBuffer);
                    }

                    conn.connect();
                    responseCode = conn.getResponseCode();

                    // Only non-POST 301 and 302 replies are followed, once, by opening a
                    // connection to the Location URL; responseCode keeps the redirect status, and
                    // that is the value HTTPPostComplete reports.
                    if(!isPost && (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                        String redirectUrl = conn.getHeaderField("Location");
                        // Need to reopen connection to grab data with redirectUrl

                        URL rURL = new URL(redirectUrl);
                        conn.disconnect();
                        conn = (HttpURLConnection) rURL.openConnection();
                        conn.setReadTimeout( 300000 ); // 5 minutes
                        conn.setConnectTimeout( 300000 ); // 5 minutes
                    }

                    // For status 400 and above the body comes from the error stream, so error
                    // pages still reach native code while error stays false.
                    if(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        resultStream = conn.getErrorStream();
                    }
                    else
                    {
                        resultStream = conn.getInputStream();
                    }

                    String enc = conn.getContentEncoding();
                    // The body is unwrapped for both encodings that the request accepts.
                    if (enc != null && enc.equals("gzip")) {
                        resultStream = new GZIPInputStream(new BufferedInputStream(resultStream));
                    } else if (enc != null && enc.equals("deflate")) {
                        resultStream = new InflaterInputStream(new BufferedInputStream(resultStream));
                    }

                    // Load the request in chunks and process as it comes in \\
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    // The same buffer is reused for every chunk, so each call covers only its
                    // first bytesRead bytes; the loop ends when read returns -1 at the end of the
                    // stream.
                    while((bytesRead = resultStream.read(buffer)) > 0)
                    {
                        if(!NativeBindings.HTTPPostData(tag, buffer, bytesRead))
                        {
                            // native side stopped accepting data; close up without reporting completion
                            conn.disconnect();

                            if(resultStream != null)
                            {
                                resultStream.close();
                            }

                            if(os != null)
                            {
                                os.close();
                            }
                            return;
                        }
                    }
                }
                catch(MalformedURLException ex)
                {
                    error = true;
                    Log.e("Horque", "***ERROR: Malformed URL sent to HTTPSendJSONRequest  :  " + server + "\n" + (ex.getMessage() != null ? ex.getMessage() : "NULL EXCEPTION") );
                    ex.printStackTrace();
                }
                catch(SocketTimeoutException ex)
                {
                    error = true;
                    // After a read or connect timeout of five minutes, 703 is reported in place of
                    // a server status.
                    responseCode = 703; // socket timed out
                    Log.e("Horque", "HTTPSendJSONRequest ERROR: " + (ex.getMessage() != null ? ex.getMessage() : "NULL EXCEPTION") );
                    ex.printStackTrace();
                }
                catch(Exception ex)
                {
                    // Any other failure keeps whatever responseCode was read before it, or 0.
                    error = true;
                    Log.e("Horque", "HTTPSendJSONRequest ERROR: " + (ex.getMessage() != null ? ex.getMessage() : "NULL EXCEPTION") );
                    ex.printStackTrace();
                }

                // Cleanup runs on every path that reaches this point; a failure while closing also
                // marks the request as an error.
                try
                {
                    if(conn != null)
                    {
                        conn.disconnect();
                    }

                    if(resultStream != null)
                    {
                        resultStream.close();
                    }

                    if(os != null)
                    {
                        os.close();
                    }
                }
                catch(Exception ex)
                {
                    error = true;
                    Log.e("Horque", "Connection Close ERROR: " + (ex.getMessage() != null ? ex.getMessage() : "NULL EXCEPTION") );
                    ex.printStackTrace();
                }

                Log.d("Horque", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RESULTS: " + error + ", " + responseCode);

                // tell Native code we're done processing this one. \\
                NativeBindings.HTTPPostComplete(tag, error, responseCode);
            }
        };

        // Each request gets its own new thread, so parallel calls start parallel threads.
        new Thread(runnable).start();
    }
    
    public void onLowMemory(){
        // Tells native code and the mSwrve wrapper to release memory, and logs the event.
        NativeBindings.SendNativeMessage("LOW_MEMORY");
        LogError(1, "Horque", "Device is low on memory!");
        mSwrve.OnLowMemory();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level){
        // Every trim level is treated the same as onLowMemory.
        NativeBindings.SendNativeMessage("LOW_MEMORY");
        LogError(1, "Horque", "Device is trimming memory!");
        mSwrve.OnLowMemory();
    }

    /** Called when the activity is first created. */
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the activity is published and the once-per-process StaticInit runs
        // before the handler, views and wrappers are created, and NativeBindings.OnCreate comes
        // last, after every wrapper and the storage check.
        super.onCreate(savedInstanceState);

        HorqueReceiver.StaticInit(this);

        mCrashlytics.OnCreate(this);

        //--------------------------------------------------------
        // set up pointer to parent and validate
        //--------------------------------------------------------
        SetActivity(this);
        
        // sBootstrap is static, so an activity recreated in the same process skips StaticInit and
        // keeps the values gathered the first time.
        if(sBootstrap) {
            StaticInit();
            sBootstrap = false;
        }

        mMemInfo = new ActivityManager.MemoryInfo();
        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        
        //--------------------------------------------------------
        // setup assets manager for asset io
        //--------------------------------------------------------
        NativeBindings.SetAssetManager(getAssets());
        
        //--------------------------------------------------------
        // setup Message handler
        //--------------------------------------------------------
        mMessageHandler = new MessageHandler();
        
        //--------------------------------------------------------
        // setup Immersive mode if KitKat or higher
        //--------------------------------------------------------
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Kept so that onKeyDown can re-apply the same flags after a volume key press; before
            // KitKat it stays null and onKeyDown does not post it.
            mImmersiveRunnable = new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                          | View.SYSTEM_UI_FLAG_FULLSCREEN
                          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            };
        }
        
        //--------------------------------------------------------
        // dynamically create SurfaceView
        //--------------------------------------------------------
        mView = new SurfaceView(this) {
        
            // Every touch event is consumed and reported to native code in view pixels, truncated
            // to int, together with the pointer id so that fingers can be tracked.
            public boolean onTouchEvent(MotionEvent event) {
                
                // For down and up, the action index picks the finger that changed; for example, a
                // second finger landing gives ACTION_POINTER_DOWN with index 1 and that finger's
                // id.
                int idx = event.getActionIndex();
                int id      = event.getPointerId(idx);
                int mouseX  = (int)event.getX(idx);
                int mouseY  = (int)event.getY(idx);
                
                // on move, report every active pointer
                if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // A move event carries all pointers, so each one is reported, not only the
                    // indexed one.
                    for(int i = 0; i < event.getPointerCount(); i++) {
                        id      = event.getPointerId(i);
                        mouseX  = (int)event.getX(i);
                        mouseY  = (int)event.getY(i);

                        NativeBindings.SendNativeMessage("TOUCH_MOVE", mouseX, mouseY, id);
                    }
                
                } else if(event.getActionMasked() == MotionEvent.ACTION_DOWN ||
                        event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    NativeBindings.SendNativeMessage("TOUCH_TOUCH", mouseX, mouseY, id, true);
                
                } else if(event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    NativeBindings.SendNativeMessage("TOUCH_TOUCH", mouseX, mouseY, id, false);
                }

                return true;
            }
        };
        
        mView.setBackgroundColor(Color.TRANSPARENT);
        // The activity is the surface callback, so size changes and destruction of the surface
        // reach surfaceChanged and surfaceDestroyed.
        mView.getHolder().addCallback(this);
        
        //--------------------------------------------------------
        // create the root layout
        //--------------------------------------------------------
        mViewGroup = new FrameLayout(this);
        // Full-size layout params for the root; in-app web views are later added to this same
        // FrameLayout, above the surface.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        
        // add in the view itself
        mViewGroup.addView(mView);
        
        //set some special flags
        mViewGroup.setKeepScreenOn(false);
        
        // set as the base of the UI
        setContentView(mViewGroup, params);
        
        // toss over the deep link URL...
        Intent intent = getIntent();
        // A data URI on the launching intent wins; otherwise a non-empty DeepLink extra is used.
        // The shared buffer is emptied before each write, so it holds a single link.
        if(intent != null) {
            Uri data = intent.getData();
            Bundle extras = intent.getExtras();
            if(data != null) {
                NativeBindings.deepLinkString.delete(0, NativeBindings.deepLinkString.length());
                NativeBindings.deepLinkString.append(data.toString());
            } else if( extras != null ){
                String message = extras.getString("DeepLink");
                if( message != null && !message.isEmpty() ) {
                    NativeBindings.deepLinkString.delete(0, NativeBindings.deepLinkString.length());
                    NativeBindings.deepLinkString.append(message);
                }
            }
        }

        mAdColony.OnCreate(this, savedInstanceState);
        mChartboost.OnCreate(this, savedInstanceState);
        mMoPub.OnCreate(this, savedInstanceState);
        mFacebook.OnCreate(this, savedInstanceState);
        mFlurry.OnCreate(this, savedInstanceState);
        mHelpshift.OnCreate(this, savedInstanceState);
        mKamcord.OnCreate(this, savedInstanceState);
        mKiip.OnCreate(this, savedInstanceState);
        mKochava.OnCreate(this, savedInstanceState);
        mKontagent.OnCreate(this, savedInstanceState);
        mSwrve.OnCreate(this, savedInstanceState);
        mTapjoy.OnCreate(this, savedInstanceState);
        mSponsorPay.OnCreate(this, savedInstanceState);
        mVungle.OnCreate(this, savedInstanceState);
        mFyber.OnCreate(this, savedInstanceState);

        QueryAdvertisingId();
        
        ValidateStorage();
        
        NativeBindings.OnCreate(this);
    }

    @Override
    public void onBackPressed(){
        // If the ad wrapper does not take the back press, native code gets TOUCH_BACK; super is
        // not called, so Back does not finish the activity.
        if(!mChartboost.OnBackPressed()){
            NativeBindings.SendNativeMessage("TOUCH_BACK");
        }
    }
    
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        mSwrve.OnNewIntent(intent);
    }

    protected void onStart(){
        mCrashlytics.LogError(Log.DEBUG, "Horque-Activity", "onStart()");
        super.onStart();
        // The audio device runs between onStart and onStop.
        sFMODAudioDevice.start();
        mChartboost.OnStart();
        mMoPub.OnStart();
        mFlurry.OnStart();
        mKiip.OnStart();
        mTapjoy.OnStart();
        mKontagent.OnStart();
        NativeBindings.OnStart();
    }

    protected void onRestart(){
        mCrashlytics.LogError(Log.DEBUG, "Horque-Activity", "onRestart()");
        super.onRestart();
        mFacebook.OnRestart();
        NativeBindings.OnRestart();
    }

    protected void onResume(){
        // mPaused is cleared first, so Complain can show toasts during the rest of resume.
        mPaused = false;
        mCrashlytics.LogError(Log.DEBUG, "Horque-Activity", "onResume()");
        super.onResume();

        mFacebook.OnResume();
        mKochava.OnResume();
        mTapjoy.OnResume();
        mVungle.OnResume();
        mSwrve.OnResume();
        mChartboost.OnResume();
        mMoPub.OnResume();
        mFyber.OnResume();
        // The email chooser was launched earlier, so returning here counts as the email flow
        // finishing.
        if(mLaunchedEmailClient) {
            NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", true);
            mLaunchedEmailClient = false;
        }
        
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Resuming the game clears shown notifications and then cancels every alarm recorded by
        // PostNotification before forgetting the record.
        notificationManager.cancelAll();
        
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("com.privera.android.horque.LOCAL_NOTIFICATION");
        SharedPreferences prefs = getSharedPreferences("notifications", MODE_PRIVATE);

        Set<? extends Map.Entry<String, ?>> messages = prefs.getAll().entrySet();
        for(Map.Entry<String, ?> message : messages) {
            // Each stored value is a request code; rebuilding the PendingIntent with that code and
            // an equal intent identifies the alarm to cancel.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (Integer)message.getValue(), intent, PendingIntent.FLAG_ONE_SHOT);
            try {
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                Log.e("Horque-Notification", message.getValue() + " not cleared, " + e.toString());
            }
        }
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        
        // Native code resumes only when the activity is resumed and the window already has focus;
        // otherwise onWindowFocusChanged resumes it when focus arrives.
        if(mHorquePaused && mHasFocus){
            NativeBindings.OnResume();
            mHorquePaused = false;
        }
    }

    protected void onPause() {
        mPaused = true;
        super.onPause();
        
        // An open keyboard dialog is closed and reported, so native code gets KEYBOARD_CANCELED
        // rather than a dialog left open while paused.
        if(mInputDialog != null) {
            NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
            mInputDialog.dismiss();
            mInputDialog = null;
        }
        
        // mHorquePaused keeps native OnPause from being sent twice without a resume in between.
        if(!mHorquePaused){
            NativeBindings.OnPause();
            mHorquePaused = true;
        }

        mKochava.OnPause();
        mTapjoy.OnPause();
        mVungle.OnPause();
        mFacebook.OnPause();
        mSponsorPay.OnPause();
        mSwrve.OnPause();
        mChartboost.OnPause();
        mMoPub.OnPause();
        mFyber.OnPause();
    }
    
    protected void onStop() {
        super.onStop();
        NativeBindings.OnStop();

        mChartboost.OnStop();
        mMoPub.OnStop();
        mFlurry.OnStop();
        mKiip.OnStop();
        mFacebook.OnStop();
        mTapjoy.OnStop();
        mKontagent.OnStop();

        sFMODAudioDevice.stop();
    }
    
    protected void onDestroy() {
        super.onDestroy();
        NativeBindings.OnDestroy();
        // Flush(true) runs every queued message at once, whatever its delay, while the activity is
        // still published; SetActivity(null) at the end makes later SendMessage calls only log a
        // warning.
        mMessageHandler.Flush(true);
        mAdColony.OnDestroy();
        mChartboost.OnDestroy();
        mMoPub.OnDestroy();
        mFacebook.OnDestroy();
        mFlurry.OnDestroy();
        mHelpshift.OnDestroy();
        mKamcord.OnDestroy();
        mKiip.OnDestroy();
        mKochava.OnDestroy();
        mKontagent.OnDestroy();
        mSwrve.OnDestroy();
        mTapjoy.OnDestroy();
        mSponsorPay.OnDestroy();
        mVungle.OnDestroy();
        mFyber.OnDestroy();
        SetActivity(null);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On KitKat and later a volume key press re-applies the immersive flags 500 ms later
        // through mImmersiveRunnable; the key itself still goes to the default handling.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            getWindow().getDecorView().postDelayed(mImmersiveRunnable, 500);
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only real changes are handled: gaining focus re-enters immersive mode and resumes native
        // code if the activity is resumed but native code was left paused.
        if(hasFocus != mHasFocus){
            if(hasFocus) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                          | View.SYSTEM_UI_FLAG_FULLSCREEN
                          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

                if(mHorquePaused && !mPaused){
                    NativeBindings.OnResume();
                    mHorquePaused = false;
                }
            }
            mHasFocus = hasFocus;
        }
    }

    /**
     * Nothing happens on creation; native code first receives the surface and its size in
     * surfaceChanged.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        NativeBindings.OnSurfaceChanged(holder.getSurface(), w, h);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // A null surface with zero size tells native code to stop using the old surface.
        NativeBindings.OnSurfaceChanged(null, 0, 0);
    }

    /**
     * Synchronized with GetActivity so the static instance changes atomically.
     */
    public static synchronized void SetActivity(HorqueActivity activity) {
        sActivity = activity;
    }

    //=======================================================================================
    // Variables
    //=======================================================================================
    private static boolean sBootstrap = true;
    /**
     * Created in StaticInit and shared by every activity instance in the process.
     */
    private static FMODAudioDevice sFMODAudioDevice  = null;
    /**
     * The instance published by SetActivity; it is null before onCreate and after onDestroy.
     */
    private static HorqueActivity sActivity = null;
    private ArrayList<MRBInterface> mRegisteredMRBConsumers = null;
    private MessageHandler mMessageHandler = null;
    public FrameLayout mViewGroup = null;
    private SurfaceView mView = null;
    /**
     * Non-null only while a keyboard dialog from SHOW_KEYBOARD is open.
     */
    private AlertDialog mInputDialog = null;
    private boolean mLaunchedEmailClient = false;
    /**
     * Seeded from the wall clock truncated to int and incremented for each notification, giving
     * each PendingIntent its own request code.
     */
    private int mNotificationKey = (int)System.currentTimeMillis();
    /**
     * True between onPause and onResume.
     */
    private boolean mPaused = false;
    private ActivityManager.MemoryInfo mMemInfo = null;
    private ActivityManager mActivityManager = null;
    private Toast mComplainToast = null;
    private Runnable mImmersiveRunnable = null;
    /**
     * Last window focus state seen by onWindowFocusChanged.
     */
    private boolean mHasFocus = false;
    /**
     * Whether native code was last told OnPause; it starts true, so the first native OnResume
     * waits for both onResume and window focus.
     */
    private boolean mHorquePaused = true;
    private AndroidAdColony mAdColony = new AndroidAdColony();
    private AndroidChartboost mChartboost = new AndroidChartboost();
    private AndroidMoPubImpl mMoPub = new AndroidMoPubImpl();
    private AndroidFacebookImpl mFacebook = new AndroidFacebookImpl();
    private AndroidFlurry mFlurry = new AndroidFlurry();
    private AndroidHelpshiftImpl mHelpshift = new AndroidHelpshiftImpl();
    private AndroidKamcord mKamcord = new AndroidKamcord();
    private AndroidKiipImpl mKiip = new AndroidKiipImpl();
    private AndroidKochavaImpl mKochava = new AndroidKochavaImpl();
    private AndroidKontagent mKontagent = new AndroidKontagent();
    private AndroidSwrveImpl mSwrve = new AndroidSwrveImpl();
    private AndroidTapjoyImpl mTapjoy = new AndroidTapjoyImpl();
    private AndroidSponsorPay mSponsorPay = new AndroidSponsorPay();
    private AndroidVungle mVungle = new AndroidVungle();
    private AndroidCrashlyticsImpl mCrashlytics = new AndroidCrashlyticsImpl();
    private AndroidFyberImpl mFyber = new AndroidFyberImpl();
    /**
     * Per-activity record, keyed by permission name, of the permissions that went through
     * RequestPermissions.
     */
    private Map<String, PermissionStatus> permissionStatuses = new HashMap<>();

    /**
     * Three-state status: unknown until a result is known, then granted or denied; IsValid means
     * that a result has been recorded.
     */
    public class PermissionStatus {
        public final int PERMISSION_UNKNOWN = 0;
        public final int PERMISSION_DENIED  = 1;
        public final int PERMISSION_GRANTED = 2;

        public int status;
        public PermissionStatus(){
            status = PERMISSION_UNKNOWN;
        }

        public boolean IsPermissionGranted(){
            return status == PERMISSION_GRANTED;
        }

        public boolean IsValid(){
            return status != PERMISSION_UNKNOWN;
        }

        public void SetPermissionGranted(boolean isGranted){
            status = isGranted ? PERMISSION_GRANTED : PERMISSION_DENIED;
        }
    }
}
