package com.elrario.sdk.config;

import android.text.TextUtils;

import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.util.SdkUtils;

import org.json.JSONObject;

public final class PlatformConfig {

  public String endpoint = "";
  public int timeout = 0;
  public int retryCount = 0;
  public String title = "";
  private String status = "";
  public String label = "";
  public int priority = 0;
  public boolean enabled = false;
  public int version = 0;
  public boolean visible = false;

  private String key = "";
  public String description = "";

  // table from which decode() builds the key strings
  private static final byte[] encoded = {};
  private static int shift = 99;

  public PlatformConfig(String key) {
    this.key = key;
  }

  public final boolean loadFrom(JSONObject jsonObject, String key) throws Exception {
    if ((key == null) || (TextUtils.isEmpty(key))) {
      Logger2.warn(decode(encoded[18], 41, 113), decode(30, -encoded[3], 90) + key);
      return false;
    }

    status = jsonObject.getString(decode(encoded[31], encoded[31] | 0x31, encoded[7] - 1));
    if ((status.equals(decode(encoded[21], encoded[21], encoded[21] | 0x13))) || (status.contains(key))) {
      if (!jsonObject.has(this.key)) {
        return false;
      }
      timeout = jsonObject.getInt(decode(encoded[5], encoded[5] | 0x3e, encoded[0]));
      endpoint = jsonObject.getString(decode(encoded[118], shift & 0x1de, encoded[98]));
      retryCount = jsonObject.getInt(decode(encoded[1], 60, 108));
      title = jsonObject.getString(decode(encoded[71], 74, 60));
      label = SdkUtils.getStringPrefix(jsonObject, this.key);
      priority = SdkUtils.parseIntSuffix(jsonObject, this.key);

      description = jsonObject.getString(decode(encoded[12], shift & 0x1de, (shift & 0x1de) | 0x24));

      enabled = jsonObject.getBoolean(decode(encoded[15], 57, encoded[15]));

      if (jsonObject.has(decode(encoded[18], 75, encoded[21])))
        visible = jsonObject.getBoolean(decode(encoded[18], 75, encoded[21]));

      if (this.key.equals(decode(encoded[71], encoded[71] | 0x34, 116))) {
        version = jsonObject.getInt(decode(encoded[114], 55, 32));
      }
      return true;
    } else {
      Logger2.warn(decode(encoded[18], 41, 113), decode(encoded[100], -encoded[3], -encoded[3] | 0x20) + status);
    }
    return false;
  }

  private static String decode(int offset, int index, int swap) {
    int i = 42 + index;
    int position = 120 - swap;
    byte[] buf = new byte[offset + 1];
    buf[0] = (byte) i;
    for (int k = 0; k < offset; k++) {
      i = i + encoded[position++] - 2;
      byte b = (byte) i;
      buf[k + 1] = b;
    }
    String decoded = new String(buf, 0).intern();
    return decoded;
  }

}
