package com.evdedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: starts the site stand-in on 127.0.0.1, points the app at it, launches
 * MainActivity under Robolectric (the app's host here) and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    System.out.println("Site stand-in: " + TestSite.start().url());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.web_engine);
    System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("Cookies for " + Helper.getBaseUri() + ": "
        + CookieManager.getInstance().getCookie(Helper.getBaseUri().toString()));
    System.out.println("WebView visible: " + (webView.getVisibility() == View.VISIBLE));
    System.out.println("Progress bar visible: "
        + (activity.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE));
  }
}
