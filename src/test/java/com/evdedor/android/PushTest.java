/*
 * Follows a push from broadcast to opened page. receivePush() sends the RECEIVE broadcast and
 * drains the main looper so that GcmBroadcastReceiver starts its service. It then checks that the
 * service is GcmIntentService and handles the intent by hand, since Robolectric only records
 * started services. The notification's content intent is then used to start MainActivity both cold
 * and while it is running, to check that the push's action URL is loaded.
 */
package com.evdedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A push is received, notified, and its action URL opened in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private String base;
  private Application app;
  private NotificationManager notifications;

  @Before
  public void startSite() throws Exception {
    base = TestSite.start().url();
    app = RuntimeEnvironment.getApplication();
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** Sends a push broadcast to the app and runs the service that the receiver starts. */
  private void receivePush(String messageType, String message, String action) {
    // The category is the app's package. message_type is read by
    // GoogleCloudMessaging.getMessageType, and message and action become the notification text and
    // the URL it opens.
    app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .addCategory("com.evdedor.android")
        .putExtra("message_type", messageType)
        .putExtra("message", message)
        .putExtra("action", action));
    shadowOf(Looper.getMainLooper()).idle();
    // The receiver's start is only recorded, so the recorded intent is checked, built and handled
    // here.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
    Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
  }

  private static String loadedUrl(MainActivity activity) {
    return shadowOf((WebView) activity.findViewById(R.id.web_engine)).getLastLoadedUrl();
  }

  @Test
  public void pushIsNotifiedAndOpensItsActionUrl() {
    String actionUrl = base + "/mobile/assignments/details/42";
    receivePush("gcm", "New assignment near you", actionUrl);

    Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
    assertEquals("Field Jobs", shadowOf(notification).getContentTitle());
    assertEquals("New assignment near you", shadowOf(notification).getContentText());
    // The full message is also set as the big text shown when the notification is expanded.
    assertEquals("New assignment near you", shadowOf(notification).getBigText());
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();

    // A cold start from the saved intent must load the action URL instead of the login page.
    MainActivity cold = Robolectric.buildActivity(MainActivity.class, new Intent(open)).setup().get();
    assertEquals(actionUrl, loadedUrl(cold));

    ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
    // For a running activity the intent arrives through onNewIntent between pause and resume.
    running.pause().newIntent(new Intent(open)).resume();
    assertEquals(actionUrl, loadedUrl(running.get()));
    ((WebView) running.get().findViewById(R.id.web_engine)).loadUrl(base + "/home");
    running.pause().resume();
    assertEquals(base + "/home", loadedUrl(running.get()));
  }

  @Test
  public void pushOfAnotherTypeIsNotNotified() {
    // deleted_messages is not MESSAGE_TYPE_MESSAGE ("gcm"), so no notification may be posted.
    receivePush("deleted_messages", "5 messages deleted", null);
    assertNull(shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID));
  }
}
