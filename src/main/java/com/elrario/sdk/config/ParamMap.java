package com.elrario.sdk.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ParamMap {

  private HashMap entries = new HashMap();

  public final void put(String key, String value) {
    entries.put(key, value);
  }

  public final void clear() {
    entries.clear();
  }

  public final boolean isEmpty() {
    return entries.size() == 0;
  }

  public final String[] keys() {
    String[] keys = new String[entries.size()];
    int i = 0;
    Set set = entries.entrySet();
    Iterator iterator = set.iterator();
    while (iterator.hasNext()) {
      Map.Entry me = (Map.Entry) iterator.next();
      keys[i] = ((String) me.getKey());
      i++;
    }
    return keys;
  }

  public final String get(String paramString) {
    String localString = (String) entries.get(paramString);
    if (localString == null) {
      localString = "";
    }
    return localString;
  }
}
