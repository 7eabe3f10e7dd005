package com.elrario.sdk.parser;

import java.util.Locale;

public enum EMatchType {
  NO_MATCH,
  MUSIC,
  MOVIES,
  TVSERIES,
  DVR,
  TVLIVE,
  AD;

  // The kind named by a result's type value, whatever its case; NO_MATCH for any other value.
  public EMatchType parseString(String value) {
    if (value != null) {
      for (EMatchType type : values()) {
        if (type.name().equals(value.toUpperCase(Locale.US))) {
          return type;
        }
      }
    }
    return NO_MATCH;
  }
}
