/*
 * Checks the WebView download path against the local test site. launch() starts the site, makes
 * AsyncTask work run inline and builds MainActivity. download() fires the WebView's
 * DownloadListener and drains the main looper, so saving, the dialog dismissal and the
 * notification are all done before any assertion. Tests seed files through siteFile() and look for
 * results in the public Downloads folder and the NotificationManager shadow. Routes under
 * /asset/download/ need a session, so a test that expects a file there first fetches /login and
 * copies its Set-Cookie into CookieManager.
 */
package com.evdedor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Downloads with the page's cookies, saved in Downloads, with a notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  private String base;
  private MainActivity activity;
  private WebView webView;
  private NotificationManager notifications;
  /**
   * Each saved file is looked for here under its expected name.
   */
  private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

  @Before
  public void launch() throws Exception {
    // TestSite.start() only starts the site on its first call, so the site, its files folder and
    // Helper.WM_PROD_URL are shared by every test in the run.
    base = TestSite.start().url();
    // Runs each download in place; its result is then posted to the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // setup() takes the activity through create, start and resume before its WebView is looked up.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.findViewById(R.id.web_engine);
    notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private void download(String url) {
    // Calls the listener that MainActivity set on the WebView, as a download link would. The user
    // agent is arbitrary and no disposition, MIME type or length is passed, so the expected name
    // and type can't come from these arguments.
    shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, null, 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The site looks a file up by the last path segment only, so this one file answers
   * /asset/download/<name> and /files/<name> alike.
   */
  private static File siteFile(String name, String text) throws Exception {
    File file = new File(TestSite.files, name);
    Files.write(file.toPath(), text.getBytes());
    return file;
  }

  @Test
  public void downloadListenerSavesFileWithSessionCookieAndNotifies() throws Exception {
    siteFile("report.pdf", "%PDF report");
    // The /login response opens a session on the site and sets its cookie. Storing that header for
    // the base URL is what lets /asset/download/ answer 200 instead of 403.
    HttpURLConnection login = (HttpURLConnection) new URL(base + "/login").openConnection();
    CookieManager.getInstance().setCookie(base, login.getHeaderField("Set-Cookie"));

    download(base + "/asset/download/report.pdf");
    File saved = new File(downloads, "report.pdf");
    assertArrayEquals("%PDF report".getBytes(), Files.readAllBytes(saved.toPath()));
    // The latest dialog shown during the download must already be dismissed.
    assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());

    Notification notification = shadowOf(notifications).getNotification(DownloadFileAsync.NOTIFICATION_ID);
    assertEquals("WM File Download", shadowOf(notification).getContentTitle());
    assertEquals("report.pdf", shadowOf(notification).getContentText());
    // The last saved intent is the one checked, which covers a PendingIntent that holds a stack of
    // intents as well as one that holds a single intent.
    Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
    Intent view = opened[opened.length - 1];
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.fromFile(saved), view.getData());
    assertEquals("application/pdf", view.getType());
  }

  /** Names from a filename= parameter (of a routed generate_pdf link) and from the path. */
  @Test
  public void downloadNamingRules() throws Exception {
    siteFile("generate_pdf", "assignment 3");
    // A generate_pdf link is taken over rather than loaded (true is returned). The file is named
    // from its filename= parameter, while the site serves it by the segment generate_pdf and
    // ignores the query.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
        base + "/mobile/assignments/generate_pdf?filename=assignment-3.pdf&id=3"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("assignment 3", new String(Files.readAllBytes(new File(downloads, "assignment-3.pdf").toPath())));

    siteFile("data.bin", "data");
    // The parameter decodes to ../../escaped.txt. Only its last segment may be used, so the file
    // lands in Downloads and nothing is written two folders above it.
    download(base + "/files/data.bin?filename=..%2F..%2Fescaped.txt&id=4");
    assertTrue(new File(downloads, "escaped.txt").isFile());
    assertFalse(new File(downloads.getParentFile().getParentFile(), "escaped.txt").exists());

    // With no filename parameter, the name is the path's last segment.
    download(base + "/files/data.bin");
    assertEquals("data", new String(Files.readAllBytes(new File(downloads, "data.bin").toPath())));
  }

  @Test
  public void failedDownloadPostsNoNotification() throws Exception {
    // closedUrl() gives a port that nothing listens on, so the connection fails. No notification
    // may follow, and the activity must keep running.
    download(TestSite.closedUrl() + "/asset/download/report.pdf");
    assertNull(shadowOf(notifications).getNotification(DownloadFileAsync.NOTIFICATION_ID));
    assertFalse(activity.isFinishing());

    // Refused without a session: no file is left behind and nothing is announced.
    siteFile("payslip.pdf", "payslip");
    // No login is done here, so the site answers 403 although payslip.pdf exists in its folder.
    download(base + "/asset/download/payslip.pdf");
    assertFalse(new File(downloads, "payslip.pdf").exists());
    assertNull(shadowOf(notifications).getNotification(DownloadFileAsync.NOTIFICATION_ID));
  }
}
