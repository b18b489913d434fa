package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client (the play-services-gcm client is not served, and
 * the push service behind it is not reachable here). It issues registration IDs of its own making
 * and reads a push's message type from the received intent.
 */
public class GoogleCloudMessaging {
  public static final String MESSAGE_TYPE_MESSAGE = "gcm";

  private final Context context;

  private GoogleCloudMessaging(Context context) {
    this.context = context;
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging(context.getApplicationContext());
  }

  /** A push names its type in the "message_type" extra; one without it is a plain message. */
  public String getMessageType(Intent intent) {
    String type = intent.getStringExtra("message_type");
    return type == null ? MESSAGE_TYPE_MESSAGE : type;
  }

  /** Issues a new registration ID for this app and the given senders. */
  public String register(String... senderIds) throws IOException {
    if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
      throw new IOException("INVALID_SENDER");
    }
    return context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
  }
}
