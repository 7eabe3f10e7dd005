package com.elrario.sdk.c.storage;

import com.elrario.sdk.config.SdkSettings;

public final class SessionManager {

  // The setup is incomplete: the SDK stays inactive.
  public static void reportNotInitialized() {
    SdkSettings.INSTANCE.setActive(false);
  }
}
