package com.elrario.sdk.config;

import android.content.Context;

import com.elrario.sdk.ElrarioSDK;
import com.elrario.sdk.c.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;

public final class SdkSettings {

  private String token = null;
  private String sessionId = null;

  private boolean debug = false;
  private int mode = 0;

  public boolean enabled = false;
  private boolean active = false;

  private byte[] ivBytes = null;
  private byte[] keyBytes = null;

  private SessionState sessionState = new SessionState();
  private ParamMap params = new ParamMap();

  private DeviceInfo deviceInfo = new DeviceInfo();

  private RemoteConfig remoteConfig = new RemoteConfig();

  // table from which decode() builds the key strings
  private static final byte[] encoded = {};
  private static int shift = 38;

  private Metrics metrics = new Metrics();

  public static final SdkSettings INSTANCE = new SdkSettings();

  private MovingAverage movingAverage = new MovingAverage();
  private SdkSettings() {
  }


  public final DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public final void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  public final RemoteConfig getRemoteConfig() {
    return remoteConfig;
  }

  public final void setRemoteConfig(RemoteConfig remoteConfig) {
    this.remoteConfig = remoteConfig;
  }

  public final SessionState getSessionState() {
    return sessionState;
  }



  public final ParamMap getParams() {
    return params;
  }

  public final MovingAverage getMovingAverage() {
    return movingAverage;
  }

  public final Metrics getMetrics() {
    return metrics;
  }

  public final void setMetrics(Metrics metrics) {
    this.metrics = metrics;
  }

  public final void setSessionState(SessionState sessionState) {
    this.sessionState = sessionState;
  }

  public final void initFlags(Context context) {
    String value = PreferenceStore.getKeyValue(context, decode(encoded[95], encoded[41], 50));
    if (value.equals(decode(shift - 3, encoded[27], 100))) {
      debug = true;
      mode = 1;
    }
    value = PreferenceStore.getKeyValue(context, decode(encoded[95], encoded[55], encoded[55] | 0x50));
    if (!"".equals(value)) {
      try {
        int testMode = Integer.parseInt(value);
        if (testMode == 9876) {
          mode = 9876;
        }
      } catch (Exception e) {
      }
    }
  }


  public final boolean getActive() {
    return active;
  }

  public final void setActive(boolean active) {
    this.active = active;
  }

  public final boolean getDebug() {
    return debug;
  }

  public final void applyMatchingMode(Context context, ElrarioSDK.MatchingMode mode) {
    if (mode == ElrarioSDK.MatchingMode.PRIMARY) {
      PreferenceStore.setMaxRetries(context, remoteConfig.maxBatch);
    } else {
      PreferenceStore.setMaxRetries(context, remoteConfig.maxItems);
    }
  }

  public final byte[] getIvBytes() {
    return this.ivBytes;
  }

  public final byte[] getKeyBytes() {
    return this.keyBytes;
  }

  public final void setKeys(byte[] keyBytes, byte[] ivBytes) {
    this.keyBytes = keyBytes;
    this.ivBytes = ivBytes;
  }

  public final ArrayList buildParams() {
    ArrayList params = new ArrayList();

    params.add(new BasicNameValuePair(decode(encoded[11], encoded[5], encoded[5] | 0x64), metrics.longitude + ""));
    params.add(new BasicNameValuePair(decode(encoded[11], encoded[5], -encoded[12]), metrics.latitude + ""));
    // these two values are always sent as the text "null"
    params.add(new BasicNameValuePair(decode(encoded[2], encoded[10], encoded[10] | 0x32), null + ""));
    params.add(new BasicNameValuePair(decode(encoded[22], encoded[10], encoded[98]), null + ""));
    try {
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(decode(shift - 4, encoded[13], encoded[13] | 0x71)));
      params.add(new BasicNameValuePair(decode(encoded[27], encoded[13], 56), (calendar.getTimeInMillis()) + ""));
    } catch (NumberFormatException ex) {
      params.add(new BasicNameValuePair(decode(encoded[27], encoded[13], 56), System.currentTimeMillis() + ""));
    }
    params.add(new BasicNameValuePair(decode(encoded[71], encoded[13], encoded[13] | 0x34), deviceInfo.appKey));
    params.add(new BasicNameValuePair(decode(encoded[101], encoded[13], encoded[13] | 0x4d), deviceInfo.platform));
    params.add(new BasicNameValuePair(decode(encoded[101], encoded[13], encoded[13] | 0x40), deviceInfo.osVersion));
    params.add(new BasicNameValuePair(decode(encoded[95], encoded[13], 61), deviceInfo.deviceModel));
    params.add(new BasicNameValuePair(decode(encoded[27], encoded[13], 52), deviceInfo.timeZoneOffset));
    params.add(new BasicNameValuePair(decode(encoded[11], encoded[13], encoded[13] | 0x38), deviceInfo.language));
    params.add(new BasicNameValuePair(decode(encoded[98] - 1, encoded[13], encoded[98]), metrics.provider));
    params.add(new BasicNameValuePair(decode(encoded[95], -encoded[12], encoded[95]), deviceInfo.androidId));
    params.add(new BasicNameValuePair(decode(encoded[41], encoded[13], encoded[41]), decode(68, encoded[13], encoded[101])));
    params.add(new BasicNameValuePair(decode(encoded[61], encoded[27], 64), decode(71, encoded[13], encoded[123])));
    params.add(new BasicNameValuePair(decode(encoded[101], encoded[11], encoded[3]), deviceInfo.apiLevel));
    params.add(new BasicNameValuePair(decode(encoded[98], encoded[11], 77), deviceInfo.deviceName));
    params.add(new BasicNameValuePair(decode(encoded[98], encoded[71], encoded[71] | 0x20), deviceInfo.productName));
    params.add(new BasicNameValuePair(decode(encoded[2], encoded[123], encoded[123] | 0x65), deviceInfo.packageName));
    params.add(new BasicNameValuePair(decode(encoded[2], encoded[123], 125), deviceInfo.appVersion));
    params.add(new BasicNameValuePair(decode(encoded[2], encoded[41], encoded[60]), deviceInfo.adId));
    params.add(new BasicNameValuePair(decode(encoded[2], encoded[101], 97), deviceInfo.limitAdTracking + ""));
    params.add(new BasicNameValuePair(decode(encoded[98], encoded[13], encoded[13] | 0x2c), sessionState.ratio + ""));
    params.add(new BasicNameValuePair(decode(encoded[10], encoded[13], encoded[0]), sessionState.enabled + ""));
    params.add(new BasicNameValuePair(decode(encoded[61], encoded[5], encoded[33]), sessionState.cached + ""));
    params.add(new BasicNameValuePair(decode(encoded[41], encoded[13], encoded[13]), movingAverage.computeAverage() + ""));
    params.add(new BasicNameValuePair(decode(encoded[10], encoded[13], encoded[10]), sessionState.retryCount + ""));
    params.add(new BasicNameValuePair(decode(encoded[123], encoded[5], encoded[5] | 0x3a), this.sessionState.getUserAgent() + ""));
    params.add(new BasicNameValuePair(decode(encoded[10], encoded[5], 80), this.sessionState.getAppVersion() + ""));
    addCustomParams(params);

    return params;
  }

  private void addCustomParams(ArrayList params) {
    if (!this.params.isEmpty()) {
      for (String key : this.params.keys()) {
        params.add(new BasicNameValuePair(key, this.params.get(key)));
      }
    }
  }

  private static String decode(int index, int offset, int swap) {
    int i = 119 - index;
    int position = 128 - swap;
    byte[] buf = new byte[offset + 1];
    buf[0] = (byte) i;
    for (int k = 0; k < offset; k++) {
      i = i - encoded[++position] + 1;
      byte b = (byte) i;
      buf[k + 1] = b;
    }
    String decoded = new String(buf, 0).intern();
    return decoded;
  }
}
