package com.elrario.sdk;

public final class ElrarioSDK {

  // PRIMARY matches against the primary servers, SECONDARY against the secondary ones.
  public enum MatchingMode {
    PRIMARY,
    SECONDARY
  }
}
