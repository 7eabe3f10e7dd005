package com.elrario.sdk;

public interface DiscoveryCallback {

  void onReady();

  void onSessionStarted(SessionType sessionType);

  void onMatch(SessionType sessionType, String result);

  void onSessionEnded(SessionType sessionType);

  void onFailure(SessionType sessionType, FailureType failureType);
}
