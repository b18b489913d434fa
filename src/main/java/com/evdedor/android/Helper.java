package com.evdedor.android;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class Helper {
  private final static String TAG = "HELPER";

  // Update here to go to production
  private static Uri baseUri = null;
  public static String GENYMOTION_LOCALHOST_URL = "http://192.168.56.1:8080";
  public static String WM_PROD_URL = "https://www.app-portal.example";
  public static String YOUR_LOCAL_IP = "http://192.168.41.248:8080";

  /**
   * Get the base URI of the application.
   * @return The base URI of the application.
   */
  public static Uri getBaseUri() {
    // Parsed once. Changing WM_PROD_URL after the first call has no effect.
    if (baseUri == null) {
      baseUri = Uri.parse(WM_PROD_URL);
      Log.d(TAG, "Setting baseUri to: " + baseUri.toString());
    }

    return baseUri;
  }

  /**
   * Check if a URL is safe to load in this app.
   * @param url The URL to check.
   * @return true if safe, false otherwise.
   */
  public static boolean isUrlSafe(String url) {
    // Null or empty is never safe.
    if (TextUtils.isEmpty(url)) {
      return false;
    }
    Uri uri = Uri.parse(url);
    return isUrlSafe(uri);
  }

  /**
   * Check if a URL is safe to load in this app.
   * @param uri The URL to check.
   * @return true if safe, false otherwise.
   */
  public static boolean isUrlSafe(Uri uri) {
    Log.d(TAG, "Path: " + uri.getPath());
    // The authority is compared first and exactly, port included, so a URI with another or no
    // authority fails before its path is read. Prefixes are plain string matches: "/homepage"
    // passes as "/home". generate_pdf paths are refused here even under /mobile.
    return (getBaseUri().getAuthority().equals(uri.getAuthority()) &&
            !(uri.getPath().contains("/mobile/assignments/generate_pdf")) &&
            (uri.getPath().startsWith("/mobile") ||
             uri.getPath().startsWith("/login") ||
             uri.getPath().startsWith("/logout") ||
             uri.getPath().startsWith("/signup") ||
             uri.getPath().startsWith("/home") ||
             uri.getPath().startsWith("/assignments/details") ||
             uri.getPath().startsWith("/onboarding") ||
             uri.getPath().startsWith("/asset/download")));
  }
}
