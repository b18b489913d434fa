package com.evdedor.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Single WebView shell for the site. It loads the mobile login, keeps site URLs inside, routes
 * downloads, and registers the device for push once the user is logged in.
 */
public class MainActivity extends CommonActivity {
    private final String TAG = "DASHBOARD";

    private ValueCallback<Uri> mUploadMessage;
    private static final int FILECHOOSER_RESULTCODE = 1;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private String csrfToken = "";

    Context context;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Get current version code
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception ex) {
            Log.e(TAG, "Could not get package info: " + ex.toString());
        }
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // createInstance must run before setDefaultCookies and any CookieSyncManager.getInstance
        // call.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        setDefaultCookies();

        setContentView(R.layout.fragment_main);

        final WebView webView = findViewById(R.id.web_engine);

        WebSettings webSettings = webView.getSettings();

        //set the geo location configurations.
        webView.getSettings().setGeolocationDatabasePath(context.getFilesDir().getPath() );

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        final ProgressBar progressBar = findViewById(R.id.progressbar);

        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.setWebViewClient(new FixedWebViewClient() {
            /**
             * Show the progress bar and log the cookies for the URL being loaded.
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap loadedIcon) {
                progressBar.setVisibility(View.VISIBLE);
                String cookies = CookieManager.getInstance().getCookie(url);
                Log.d(TAG, "All the cookies in a string:" + cookies);
            }

            /**
             * Detect if the user has logged in. In this case we should
             * send the GCM registration ID to the server.
             * @param view The WebView component.
             * @param url The URL loaded.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);

                //User may be logged in, so see if we need to register the device.
                String cookies = CookieManager.getInstance().getCookie(url);
                // Registration runs after any page load while the device is unregistered and a GCM
                // ID is stored.
                String registrationId = RegistrationService.getRegistrationId(context);

                //If we are not registered and a registration ID is available...
                if (!RegistrationService.isRegistered(context) && !TextUtils.isEmpty(registrationId)) {
                    //remove all cookies before sync with cookie from webview cookie manager.
                    if (CookieManager.getInstance().hasCookies()) {
                        // Clears every stored cookie, then re-adds the loaded page's cookies under
                        // the base host. Cookies for other hosts are dropped.
                        CookieManager.getInstance().removeAllCookie();
                    }
                    //post the registration ID to the server
                    CommonActivity.syncCookiesToAppCookieManagerFromString(cookies);
                    String registerUrl = Helper.getBaseUri() + "/mobile/register_device";

                    // extract the csrf token from html meta tag.
                    webView.loadUrl("javascript:window.HTMLOUT.showHTML($('meta[name=\"csrf-token\"]').attr('content'));");

                    // The JavaScript call returns before the page script runs. showHTML sets
                    // csrfToken later on a WebView thread, so this check sees a token from an
                    // earlier call, if any. The page needs jQuery for $.
                    if (!TextUtils.isEmpty(csrfToken)) {
                        RegistrationService.startRegisterWithWM(context, registerUrl, registrationId, csrfToken);
                    }
                }
            }
        });

	    //always load the base URL at first.
        Log.d(TAG, "Initial URI: " + Helper.getBaseUri().toString());
        // The name "HTMLOUT" must match window.HTMLOUT in the injected script.
        webView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
        webView.getSettings().setJavaScriptEnabled(true);

        //set the download listener
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Every WebView download goes through DownloadFileAsync, which reuses the WebView
                // cookies.
                new DownloadFileAsync(context).execute(url);
            }
        });

        // Matches the SITE_PREFERENCE=MOBILE cookie set in setDefaultCookies.
        webView.loadUrl(Helper.getBaseUri().toString() + "/login?site_preference=mobile");
    }

    private class JavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String csrf) {
            // Called from JavaScript on a WebView thread, not the UI thread.
            csrfToken = csrf;
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services
     * APK. If it doesn't, display a dialog that allows users to download
     * the APK from the Google Play Store or enable it in the device's
     * system settings.
     */
    private boolean checkPlayServices() {
        // 9000 is only the request code for the error dialog. A recoverable error shows a
        // resolution dialog and any other error finishes the activity; both return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Override back button to go back in the WebView browsing history.
     */
    @Override
    public void onBackPressed() {
        WebView webview = findViewById(R.id.web_engine);
        // Back never leaves the activity. With no history, goBack does nothing.
        webview.goBack();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces getIntent so later reads see the newest push's "action" extra.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            String regId = RegistrationService.getRegistrationId(context);
            // Starts GCM registration only while no registration ID is stored.
            if (TextUtils.isEmpty(regId)) {
                RegistrationService.startRegisterWithGcm(context);
            }
        }
        // Load a push's "action" URL once: the extra is removed so a later resume does not reload it.
        String actionUrl = getIntent().getStringExtra("action");
        if (!TextUtils.isEmpty(actionUrl)) {
            getIntent().removeExtra("action");
            ((WebView) findViewById(R.id.web_engine)).loadUrl(actionUrl);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // Null when the chooser is cancelled or returns no data. The same request code also
            // covers ViewExternalUrlActivity; then mUploadMessage is null and nothing happens.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            // Cleared so this callback is answered once and the next chooser gets a fresh one.
            mUploadMessage = null;
        }
    }

    /**
     * Clear the cached URL on app termination.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        storeSavedUrl("");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Store the current URL for returning to this activity later
        WebView webview = findViewById(R.id.web_engine);
        String savedURL = webview.getUrl();
        // Stored only when the URL passes Helper.isUrlSafe.
        storeSavedUrl(savedURL);
    }

    /**
     * Override the WebViewClient to allow us to muck around with some bits.
     */
    private class FixedWebViewClient extends WebViewClient {
        /**
         * Override the load of new URLs. Basically determine if we are allowing the URL to load
         * inside the app or not. For example, allow site URLs to load in the app, but external
         * ones to open in a separate activity.
         * @param view The webview.
         * @param url The URL to potentially load.
         * @return true if we don't allow the URL, false otherwise
         */
        @Override
        public  boolean shouldOverrideUrlLoading(WebView view, String url) {
            //load any external URLs outside of this WebView
            boolean overrideBrowser = true;

            // Returning false lets the WebView load the URL itself. true, including for an empty
            // URL, means it was handled here.
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (Helper.isUrlSafe(uri) &&
                    !(uri.getQuery() != null && uri.getQuery().contains("site_preference=normal"))) {
                    overrideBrowser = false;
                } else if (uri.getScheme() != null && (uri.getScheme().contains("mailto") || uri.getScheme().contains("tel"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if ((uri.getHost() != null && uri.getHost().contains("s3.amazonaws.com")) || (uri.getPath() != null && uri.getPath().startsWith("/mobile/assignments/generate_pdf"))) {
                    new DownloadFileAsync(context).execute(url);
                } else {
                    Intent openBrowser = new Intent(MainActivity.this, ViewExternalUrlActivity.class);
                    openBrowser.putExtra("url", url);
                    // Everything else opens in ViewExternalUrlActivity.
                    startActivityForResult(openBrowser, FILECHOOSER_RESULTCODE);
                }
            }
            return overrideBrowser;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            Toast.makeText(MainActivity.this, "An error occurred while loading the page.", Toast.LENGTH_LONG).show();
        }
    }

    protected class CustomWebChromeClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = getDefaultFileChooser();
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = getDefaultFileChooser();
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = getDefaultFileChooser();
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        private Intent getDefaultFileChooser() {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            return i;
        }
    }
}
