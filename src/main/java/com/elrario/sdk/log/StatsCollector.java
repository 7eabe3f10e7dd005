package com.elrario.sdk.log;

import com.elrario.sdk.config.SdkSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// Counts the exceptions logged, by class name, for UploadThread to report with the remote config.
public final class StatsCollector {

  public static final StatsCollector INSTANCE = new StatsCollector();

  private final HashMap<String, Integer> counts = new HashMap<String, Integer>();

  private StatsCollector() {
  }

  public final synchronized void record(Throwable t) {
    String name = t.getClass().getName();
    Integer count = counts.get(name);
    counts.put(name, count == null ? 1 : count + 1);
  }

  public final synchronized HashMap<String, Integer> getCounts() {
    return new HashMap<String, Integer>(counts);
  }

  public final JSONObject getInfo() throws JSONException {
    String rawJson = SdkSettings.INSTANCE.getRemoteConfig().rawJson;
    return "".equals(rawJson) ? new JSONObject() : new JSONObject(rawJson);
  }
}
