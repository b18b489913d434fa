/*
 * Moves session cookies between the WebView's cookie manager and an Apache HTTP client, seeds the
 * WebView with identifying cookies, and saves the last visited URL for subclasses. All cookie work
 * is scoped to Helper.getBaseUri(): cookies are written for its URL or host with a Domain
 * attribute of its host, and read back by its host. Methods that call
 * CookieSyncManager.getInstance() expect CookieSyncManager.createInstance to have run first, as
 * MainActivity does before setDefaultCookies.
 */
package com.evdedor.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.RFC2109Spec;
import org.apache.http.message.BasicHeader;

public class CommonActivity extends Activity {

  public static final String TAG = "COMMON";

  public static final String PROPERTY_SAVED_URL = "savedURL";
  /**
   * Package info of the running app, shared statically; it stays null until a subclass assigns it,
   * and setDefaultCookies omits the version cookie while it is null.
   */
  public static PackageInfo pInfo = null;

  /**
   * Splits a header-style cookie string on ';' and copies each name=value piece into the WebView
   * cookie manager for the base URI, then syncs; a null or empty string does nothing.
   */
  public static void syncCookiesToAppCookieManagerFromString(String cookies) {
    if (!TextUtils.isEmpty(cookies)) {
      CookieSyncManager syncManager = CookieSyncManager.getInstance();
      CookieManager appCookieManager = CookieManager.getInstance();

      if (appCookieManager != null && syncManager != null) {
        String[] cookiesArray = cookies.split(";");

        for (String cookieString : cookiesArray) {
          //if the string contains an = then it is probably a cookie
          if (TextUtils.indexOf(cookieString, "=") != -1) {
            //get the name and value
            String [] cookieNameValue = cookieString.split("=");
            // Only pieces with exactly one '=' are kept: "a=1; b=2" stores "a=1" and " b=2", while
            // "t=x=y" splits into three parts and is skipped.
            if (cookieNameValue.length == 2) {

              /*
               * Re-build the cookie to a string that the cookie manager understands.
               */
              appCookieManager.setCookie(Helper.getBaseUri().toString(),
                      cookieString + ";Domain=" + Helper.getBaseUri().getHost());
            }
          }
        }

        //sync the cookies to the database
        syncManager.sync();
      }
    }
  }

  /**
   * Replaces the client's whole cookie store, so cookies it held before are dropped in favour of
   * the WebView's.
   */
  public static void syncCookiesFromAppCookieManager(DefaultHttpClient httpClient) {
    httpClient.setCookieStore(getBasicCookieStoreFromApp());
  }

  /**
   * Builds a fresh store from the WebView cookies for the base URI's host; on a malformed URL or
   * cookie the error is logged and the store comes back empty.
   */
  private static BasicCookieStore getBasicCookieStoreFromApp() {
    BasicCookieStore appBasicCookieStore = new BasicCookieStore();

    // Use the RFC 2109 Spec to parse the cookie
    RFC2109Spec rfc2109Spec = null;

    CookieManager appCookieManager = CookieManager.getInstance();

    if (appCookieManager != null) {
      rfc2109Spec = new RFC2109Spec();
      try {
          // Get the cookies from the app's cookie manager.
          URL myURL = new URL(Helper.getBaseUri().toString());
          String appCookieString = appCookieManager.getCookie(myURL.getHost());
          if (appCookieString != null) {
            // One Set-Cookie header parsed by the RFC 2109 spec separates cookies with ',', so
            // "a=1; b=2" becomes "a=1, b=2" and yields two cookies rather than one with a
            // parameter.
            appCookieString = appCookieString.replace(";", ",");

            // Configure a cookie origin to pass to the spec.
            int port = 80;
            // getPort() is -1 when the URL names no port, so an https base URI uses 443 here.
            if (myURL.getPort() == -1) {
              port = myURL.getDefaultPort();
            } else {
              port = myURL.getPort();
            }
            CookieOrigin origin = new CookieOrigin(myURL.getHost(), port, "/", false);

            // Prepend the cookie into a cookie header and parse it.
            List<org.apache.http.cookie.Cookie> cookies = rfc2109Spec.parse(new BasicHeader("Set-Cookie", appCookieString), origin);

            // Add each cookie to the basic cookie store.
            appBasicCookieStore.addCookies(cookies.toArray(new org.apache.http.cookie.Cookie[cookies.size()]));
          }
      } catch (MalformedURLException e) {
          Log.e(TAG, e.toString());
      } catch (MalformedCookieException e) {
          Log.e(TAG, e.toString());
      }
    }

    return appBasicCookieStore;
  }

  /**
   * Writes the site-preference cookie for the base URL and the platform, version, SDK level, model
   * and manufacturer cookies for its host, then syncs if a sync manager exists.
   */
  public static void setDefaultCookies() {
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setCookie(Helper.getBaseUri().toString(),
            "org.springframework.mobile.device.site.CookieSitePreferenceRepository.SITE_PREFERENCE=MOBILE;Domain=" + Helper.getBaseUri().getHost());
    cookieManager.setCookie(Helper.getBaseUri().getHost(),
            "wm-app-platform=android;Domain=" + Helper.getBaseUri().getHost());

    if (pInfo != null) {
      cookieManager.setCookie(Helper.getBaseUri().getHost(),
              "wm-app-version=" + pInfo.versionName + ";Domain=" + Helper.getBaseUri().getHost());
    }
    cookieManager.setCookie(Helper.getBaseUri().getHost(),
            "wm-app-platform-version=" + android.os.Build.VERSION.SDK_INT + ";Domain=" + Helper.getBaseUri().getHost());
    cookieManager.setCookie(Helper.getBaseUri().getHost(),
            "wm-app-device-name=" + android.os.Build.MODEL + ";Domain=" + Helper.getBaseUri().getHost());
    cookieManager.setCookie(Helper.getBaseUri().getHost(),
            "wm-app-device-manufacturer=" + android.os.Build.MANUFACTURER + ";Domain=" + Helper.getBaseUri().getHost());

    CookieSyncManager syncManager = CookieSyncManager.getInstance();
    if (syncManager != null) {
      syncManager.sync();
    }
  }

  /**
   * Returns "" when no URL has been stored.
   */
  protected String getSavedUrl() {
    return DataPersistenceHelper.getStringProperty(this, PROPERTY_SAVED_URL);
  }

  /**
   * Only URLs passing Helper.isUrlSafe are written; an empty or off-site URL leaves the stored
   * value unchanged.
   */
  protected void storeSavedUrl(String url) {
    if (Helper.isUrlSafe(url)) {
      DataPersistenceHelper.storeProperty(this, PROPERTY_SAVED_URL, url);
    }
  }
}
