/*
 * Covers the two registration steps: getting a registration ID from GoogleCloudMessaging when
 * MainActivity resumes, and posting that ID to the site's /mobile/register_device once a logged-in
 * page has handed over its CSRF token. runStartedService() takes the service the app started last,
 * checks its action and handles it on RegistrationService in the same thread. The state lives in
 * the stored properties PROPERTY_REG_ID and PROPERTY_REGISTERED: tests write them through
 * DataPersistenceHelper before a step and read them back through RegistrationService afterwards.
 * logIn() fetches a login page directly to get a session cookie and that session's token.
 */
package com.evdedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import site.FieldJobsSite;

/** Push registration, and registering the device with the site. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
  private FieldJobsSite site;
  private Application app;

  @Before
  public void startSite() throws Exception {
    site = TestSite.start();
    app = RuntimeEnvironment.getApplication();
  }

  /** Runs the service that the app started last, as Android would. */
  private void runStartedService(String action) {
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(action, intent.getAction());
    Robolectric.buildIntentService(RegistrationService.class, intent).create().handleIntent();
  }

  @Test
  public void resumeRegistersWithGcmOnceAndNewIdResetsRegistered() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // These are stored after resume has already queued the GCM service, to show that a fresh ID
    // replaces the old one and clears the registered flag.
    DataPersistenceHelper.storeProperty(app, RegistrationService.PROPERTY_REG_ID, "earlier-id");
    DataPersistenceHelper.storeProperty(app, RegistrationService.PROPERTY_REGISTERED, true);

    runStartedService("com.evdedor.android.action.REGISTER_WITH_GCM");
    String regId = RegistrationService.getRegistrationId(app);
    // The GCM client issues IDs from the package name, the sender IDs and a random UUID, so the
    // new ID is non-empty and differs from earlier-id.
    assertFalse(regId.isEmpty());
    assertNotEquals("earlier-id", regId);
    assertFalse(RegistrationService.isRegistered(app));

    // With an ID now stored, a later resume must start no service.
    controller.pause().resume();
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void loggedInPageRegistersDeviceWithSite() throws Exception {
    // The site step sends the stored ID as regid, so one must exist beforehand.
    DataPersistenceHelper.storeProperty(app, RegistrationService.PROPERTY_REG_ID, "device-6");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.web_engine);
    String loginUrl = site.url() + "/login?site_preference=mobile";
    String token = logIn(loginUrl);

    // The page's script hands the CSRF token to the HTMLOUT interface.
    Object htmlOut = shadowOf(webView).getJavascriptInterface("HTMLOUT");
    // The interface is held only as Object, so showHTML is called by reflection.
    // setAccessible(true) lets the call through even if its class is not public.
    java.lang.reflect.Method showHtml = htmlOut.getClass().getMethod("showHTML", String.class);
    showHtml.setAccessible(true);
    showHtml.invoke(htmlOut, token);
    // Once the token is held, finishing a site page must start REGISTER_WITH_WM. peek leaves that
    // intent queued for runStartedService.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, loginUrl);

    Intent register = shadowOf(app).peekNextStartedService();
    assertEquals(site.url() + "/mobile/register_device", register.getStringExtra("com.evdedor.android.extra.URL"));
    runStartedService("com.evdedor.android.action.REGISTER_WITH_WM");
    assertTrue(RegistrationService.isRegistered(app));
    // The site keeps regid under the session only when _tk matches that session's own token.
    assertTrue(site.registeredIds().contains("device-6"));
  }

  /** The site refuses a wrong token, a reply without "successful" and a failed request. */
  @Test
  public void registrationErrorPaths() throws Exception {
    logIn(site.url() + "/login");
    DataPersistenceHelper.storeProperty(app, RegistrationService.PROPERTY_REGISTERED, true);
    // A wrong _tk makes the site reply "successful": false, which must clear the flag that was set
    // true just before.
    RegistrationService.startRegisterWithWM(app, site.url() + "/mobile/register_device", "device-7", "wrong-token");
    runStartedService("com.evdedor.android.action.REGISTER_WITH_WM");
    assertFalse(RegistrationService.isRegistered(app));

    // Served as a plain file, this JSON has no successful field, and that too must count as not
    // registered.
    Files.write(new File(TestSite.files, "status.json").toPath(), "{\"status\": \"down\"}".getBytes());
    DataPersistenceHelper.storeProperty(app, RegistrationService.PROPERTY_REGISTERED, true);
    RegistrationService.startRegisterWithWM(app, site.url() + "/status.json", "device-7", "t");
    runStartedService("com.evdedor.android.action.REGISTER_WITH_WM");
    assertFalse(RegistrationService.isRegistered(app));

    DataPersistenceHelper.storeProperty(app, RegistrationService.PROPERTY_REGISTERED, true);
    // A failed connection must leave the flag true. Unlike a refusal, a network failure does not
    // undo an earlier registration.
    RegistrationService.startRegisterWithWM(app, TestSite.closedUrl() + "/mobile/register_device", "device-7", "t");
    runStartedService("com.evdedor.android.action.REGISTER_WITH_WM");
    assertTrue(RegistrationService.isRegistered(app));
  }

  @Test
  public void cookieStringSyncKeepsOnlyNameValuePairs() throws Exception {
    CookieManager.getInstance().removeAllCookie();
    // c=d=e and f= are dropped. Only a=1 and b=2 reach CookieManager, in their original order.
    CommonActivity.syncCookiesToAppCookieManagerFromString("a=1; b=2; c=d=e; f=");
    assertEquals("a=1; b=2", CookieManager.getInstance().getCookie(site.url()));
  }

  /** Opens the site's login page as the WebView would: its cookie is stored, its token returned. */
  private String logIn(String loginUrl) throws Exception {
    HttpURLConnection login = (HttpURLConnection) new URL(loginUrl).openConnection();
    CookieManager.getInstance().setCookie(site.url(), login.getHeaderField("Set-Cookie"));
    String page = new String(login.getInputStream().readAllBytes());
    // Takes the csrf-token meta content from the page. For example, name="csrf-token"
    // content="ab12" gives ab12. (?s) lets .* run across line breaks.
    return page.replaceFirst("(?s).*name=\"csrf-token\" content=\"([^\"]+)\".*", "$1");
  }
}
