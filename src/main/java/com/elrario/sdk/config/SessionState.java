package com.elrario.sdk.config;

import com.elrario.sdk.util.SdkUtils;

public final class SessionState {

  public boolean enabled = false;
  public int retryCount = 0;
  public boolean locked = false;
  public boolean cached = false;
  public float ratio = 0;
  private String userAgent = "";
  private String appVersion = "";

  public final void setUserAgent(String str) {
    userAgent = SdkUtils.xorBase64Encode(str);
  }

  public final String getUserAgent() {
    return userAgent;
  }

  public final void setAppVersion(String str) {
    appVersion = SdkUtils.xorBase64Encode(str);
  }

  public final String getAppVersion() {
    return appVersion;
  }

}
