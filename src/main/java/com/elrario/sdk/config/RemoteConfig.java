package com.elrario.sdk.config;

import java.util.ArrayList;
import java.util.List;

import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.util.SdkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteConfig {

  private List<PlatformConfig> primaryConfigs = new ArrayList<PlatformConfig>();

  public final List<PlatformConfig> getPrimaryConfigs() {
    return this.primaryConfigs;
  }

  private List<PlatformConfig> secondaryConfigs = new ArrayList<PlatformConfig>();

  public final List<PlatformConfig> getSecondaryConfigs() {
    return this.secondaryConfigs;
  }

  public int intervalSec = 60;

  public int retryDelay = 30;

  public int maxBatch = 5;

  public int maxItems = 10;

  private int limitItems = this.maxItems;

  public int timeoutSec = 30;

  public int bufferSize = 500;

  public int pollMs = 2000;

  public int windowSec = 240;

  public int cacheSec = 600;

  public int[] backoffMs = {4, 6, 2};

  public int[] pauseMs = {2, 6, 2};

  public int[] rates = {6, 4, 4};

  public int[] limits = {6, 4, 4};

  public int[] weights = {1, 6, 2};

  public int[] thresholds = {1, 4, 0};

  public int[] fallbackOrder = {6, 6, 2};

  public int[] bucketSizes = {6, 4, 0};

  public int streamCount = 3;

  public int uploadRetries = 8;

  public int refreshSec = 60;

  public boolean autoStart = true;

  public boolean sendEnabled = true;

  public boolean logEnabled = true;

  public int tier = 3;
  public int sessionCount = 6;
  public int burstCount = 4;
  // seconds of audio a buffer holds (named for the recorder's parameter)
  public int BitsPerSample = 16;

  public String endpointUrl = "";
  private String fallbackUrl = "";
  public boolean secure = true;
  public String rawJson = "";

  // table from which decode() builds the key strings
  private static final byte[] encoded = {};
  private static int shift = 197;
  private JSONArray extras;

  public final boolean parseJson(String json) {
    try {
      primaryConfigs.clear();
      secondaryConfigs.clear();
      Logger2.debug(decode(encoded[120], encoded[120] & 0xed, encoded[58]), decode(297, 39, encoded[4]));
      if ("".equals(json) || json == null) {
        return false;
      }
      json = json.replace(decode(440, 110, encoded[23]), "");
      json = json.replace(decode(440, 106, encoded[23]), "");
      json = json.replace(decode(440, 109, encoded[23]), "");

      JSONObject jsonObject = new JSONObject(json);
      intervalSec = jsonObject.getInt(decode(188, encoded[6], encoded[65]));

      retryDelay = jsonObject.getInt(decode(shift & 0x17e, encoded[6], encoded[15]));
      maxBatch = jsonObject.getInt(decode(393, encoded[6], encoded[58]));
      maxItems = jsonObject.getInt(decode(212, encoded[6], encoded[15]));
      limitItems = maxItems;
      timeoutSec = jsonObject.getInt(decode(440, encoded[6], encoded[10]));
      bufferSize = jsonObject.getInt(decode(286, encoded[23], encoded[11]));
      pollMs = jsonObject.getInt(decode(270, encoded[23], encoded[65]));
      windowSec = jsonObject.getInt(decode(shift + 1, encoded[19], encoded[10]));
      cacheSec = jsonObject.getInt(decode(417, encoded[23], encoded[58]));
      backoffMs = SdkUtils.getIntArray(jsonObject, decode(142, encoded[6], encoded[8]));
      pauseMs = SdkUtils.getIntArray(jsonObject, decode(encoded[23], encoded[6], encoded[6] | 0x12));
      rates = SdkUtils.getIntArray(jsonObject, decode(104, encoded[6], encoded[8]));

      limits = SdkUtils.getIntArray(jsonObject, decode(42, encoded[6], encoded[6] | 0x12));
      weights = SdkUtils.getIntArray(jsonObject, decode(353, encoded[6], encoded[15]));
      thresholds = SdkUtils.getIntArray(jsonObject, decode(367, encoded[6], encoded[15]));
      fallbackOrder = SdkUtils.getIntArray(jsonObject, decode(173, encoded[6], encoded[106]));
      bucketSizes = SdkUtils.getIntArray(jsonObject, decode(121, encoded[6], encoded[106]));
      secure = jsonObject.getBoolean(decode(83, encoded[6], encoded[65]));
      tier = jsonObject.getInt(decode(339, encoded[108], encoded[4]));
      sessionCount = backoffMs[1];
      burstCount = rates[1];
      streamCount = jsonObject.getInt(decode(381, encoded[45] - 1, encoded[15]));
      uploadRetries = jsonObject.getInt(decode(encoded[219], encoded[10], encoded[219]));
      refreshSec = jsonObject.getInt(decode(309, encoded[8], encoded[58]));
      autoStart = jsonObject.getBoolean(decode(156, encoded[10], encoded[15]));
      sendEnabled = jsonObject.getBoolean(decode(shift | 0x3a, encoded[6], encoded[72]));
      logEnabled = SdkUtils.getBooleanOrFalse(jsonObject, decode(236, encoded[76], encoded[84]));
      endpointUrl = jsonObject.getString(decode(430, encoded[15], encoded[108]));
      fallbackUrl = jsonObject.getString(decode(405, encoded[219], encoded[58]));
      extras = jsonObject.getJSONArray(decode(423, encoded[6], encoded[43]));
      rawJson = jsonObject.toString();
      Logger2.debug(decode(encoded[120], encoded[120] & 0xed, encoded[58]), rawJson);
      return true;
    } catch (Exception ex) {
      Logger2.logExceptionWithMessage(decode(encoded[120], encoded[120] & 0xed, encoded[58]), decode(328, encoded[2], encoded[72]) + json, ex);
    }
    return false;
  }

  public final JSONArray getExtras() {
    return extras;
  }

  public final void setPrimaryConfigs(ArrayList primaryConfig) {
    primaryConfigs = primaryConfig;
  }

  public final void setSecondaryConfigs(ArrayList secondaryConfig) {
    secondaryConfigs = secondaryConfig;
  }

  private static String decode(int swap, int index, int offset) {

    int i = 119 - index;
    int position = 443 - swap;
    byte[] buf = new byte[offset + 1];
    buf[0] = (byte) i;
    for (int k = 0; k < offset; k++) {
      i = i - encoded[++position] + 4;
      byte b = (byte) i;
      buf[k + 1] = b;

    }
    String decoded = new String(buf, 0).intern();
    return decoded;
  }

}
