/*
 * Drives MainActivity under Robolectric against the local test site. Its WebView, WebViewClient
 * and WebChromeClient are reached through shadows, and their callbacks are called directly instead
 * of through real page loads. launch() starts the shared site before building the activity, so the
 * first URL the activity loads is on that site. The tests cover the first load and its cookies,
 * back and pause handling, how shouldOverrideUrlLoading routes each kind of link, the rules in
 * Helper.isUrlSafe, and the file chooser handing its result to the page's callback.
 */
package com.evdedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launch, link routing and file upload. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private String base;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void launch() throws Exception {
    base = TestSite.start().url();
    // The controller is kept so that tests can pause and resume the same activity.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.findViewById(R.id.web_engine);
    client = shadowOf(webView).getWebViewClient();
  }

  @Test
  public void launchLoadsMobileLoginWithDefaultCookiesAndShowsProgress() {
    // The first page is the login page with site_preference=mobile. The cookies below are read for
    // the base URL, where the site receives them.
    assertEquals(base + "/login?site_preference=mobile", shadowOf(webView).getLastLoadedUrl());
    String cookies = CookieManager.getInstance().getCookie(base);
    assertTrue(cookies.contains("CookieSitePreferenceRepository.SITE_PREFERENCE=MOBILE"));
    assertTrue(cookies.contains("wm-app-platform=android"));
    assertTrue(cookies.contains("wm-app-version=1.0"));
    assertTrue(cookies.contains("wm-app-device-name=" + android.os.Build.MODEL));

    ProgressBar progressBar = activity.findViewById(R.id.progressbar);
    // The bar shows when a page starts and hides when it finishes. A load error raises a toast.
    client.onPageStarted(webView, base + "/home", null);
    assertEquals(View.VISIBLE, progressBar.getVisibility());
    client.onPageFinished(webView, base + "/home");
    assertEquals(View.GONE, progressBar.getVisibility());
    client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", base + "/home");
    assertEquals("An error occurred while loading the page.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backGoesBackAndPauseSavesOnlySiteUrls() {
    // Two history entries are pushed, so back moves to the earlier entry instead of finishing the
    // activity.
    shadowOf(webView).pushEntryToHistory(base + "/login?site_preference=mobile");
    shadowOf(webView).pushEntryToHistory(base + "/home");
    activity.onBackPressed();
    assertEquals(base + "/login?site_preference=mobile", webView.getUrl());

    // The first pause saves the site URL. After an off-site load, a second pause keeps that
    // earlier value, so only site URLs are ever saved.
    controller.pause();
    assertEquals(base + "/login?site_preference=mobile", activity.getSavedUrl());
    controller.resume();
    webView.loadUrl("https://elsewhere.example/page");
    controller.pause();
    assertEquals(base + "/login?site_preference=mobile", activity.getSavedUrl());
  }

  @Test
  public void linksAreRouted() {
    // A site URL returns false, so the WebView loads it itself and no activity is started.
    assertFalse(client.shouldOverrideUrlLoading(webView, base + "/mobile/assignments"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // A mailto link is handed to the system as ACTION_VIEW with the link as its data.
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:jobs@example.com"));
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, mail.getAction());
    assertEquals("mailto:jobs@example.com", mail.getDataString());

    // Any other off-site URL opens ViewExternalUrlActivity. Building that activity from the
    // captured intent shows it loads the "url" extra in its own WebView, which is the only child
    // of the content view.
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example.com/place"));
    Intent external = shadowOf(activity).getNextStartedActivity();
    assertEquals(ViewExternalUrlActivity.class.getName(), external.getComponent().getClassName());
    Activity shown = Robolectric.buildActivity(ViewExternalUrlActivity.class, external).setup().get();
    WebView page = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("https://maps.example.com/place", shadowOf(page).getLastLoadedUrl());
  }

  /** The site rules that routing rests on. */
  @Test
  public void siteUrlRules() {
    assertTrue(Helper.isUrlSafe(base + "/homepage"));
    assertTrue(Helper.isUrlSafe(base + "/asset/download/a.pdf"));
    assertFalse(Helper.isUrlSafe(base.replace("127.0.0.1", "localhost") + "/home"));
    assertFalse(Helper.isUrlSafe("http://127.0.0.1:1/home"));
    assertFalse(Helper.isUrlSafe(base + "/admin"));
    assertFalse(Helper.isUrlSafe(base + "/mobile/assignments/generate_pdf"));
    assertFalse(Helper.isUrlSafe(""));
  }

  @Test
  public void uploadHandsPickedFileToPageAndNullOnCancel() {
    List<Uri> received = new ArrayList<>();
    // The page's callback records every value it receives, nulls included, so the order and number
    // of answers can be checked.
    ValueCallback<Uri> page = received::add;
    MainActivity.CustomWebChromeClient chrome = (MainActivity.CustomWebChromeClient) shadowOf(webView).getWebChromeClient();

    // The chooser wraps an ACTION_GET_CONTENT pick of any type. A RESULT_OK carrying a data URI
    // must reach the callback as that URI.
    chrome.openFileChooser(page);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("*/*", pick.getType());
    Uri picked = Uri.parse("content://media/external/file/7");
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

    // The second chooser is cancelled with no data, and the callback must still be called, with
    // null. Exactly two values in order show that each chooser answered once.
    chrome.openFileChooser(page, "image/*");
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertEquals(2, received.size());
    assertEquals(picked, received.get(0));
    assertNull(received.get(1));
  }
}
