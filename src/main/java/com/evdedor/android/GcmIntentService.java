package com.evdedor.android;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles each push on a worker thread. The wake lock taken by the receiver is released at the end
 * of every call.
 */
public class GcmIntentService extends IntentService {
  public static final int NOTIFICATION_ID = 1;
  public static final String PROPERTY_ACTION_URL = "actionURL";

  private NotificationManager mNotificationManager;
  NotificationCompat.Builder builder;

  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);

    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
      /**
       * Filter messages based on message type. Since it is likely that GCM
       * will be extended in the future with new message types, just ignore
       * any message types you're not interested in, or that you don't
       * recognize.
       **/
      if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        // Reads the "message" text and the "action" URL extras. Other message types are dropped.
        sendNotification(extras.getString("message"), extras.getString("action"));
      }
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  // Put the message into a notification and post it.
  private void sendNotification(String msg, String actionUrl) {
    mNotificationManager = (NotificationManager)
            this.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent actionIntent = new Intent(getBaseContext(), MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP delivers to a running MainActivity through onNewIntent instead of
    // creating a new instance.
    actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    actionIntent.putExtra("action", actionUrl);

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its "action"
    // extra with the newest URL.
    PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
            actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Field Jobs")
                    .setLights(0xffa500, 1500, 500)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setContentText(msg);

    mBuilder.setContentIntent(contentIntent);
    // The ID is fixed at 1, so each new push replaces the previous one in the tray.
    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
  }
}
