package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (not served): registering gives the app a new registration
 * ID made on the device, for the given sender; no message is ever delivered.
 */
public class GoogleCloudMessaging {

  private final Context context;

  private GoogleCloudMessaging(Context context) {
    this.context = context;
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging(context);
  }

  public String register(String... senderIds) throws IOException {
    if (senderIds.length == 0 || senderIds[0].isEmpty()) {
      throw new IOException("INVALID_SENDER");
    }
    return senderIds[0] + ":" + context.getPackageName() + ":" + UUID.randomUUID();
  }
}
