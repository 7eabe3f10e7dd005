package com.elrario.sdk.state;

import com.elrario.sdk.log.Logger2;

public final class PlaybackState2 {

  public enum AdRequest {
    DEFAULT
  }

  private final AdRequest adRequest;
  private final int requests;
  private final long timestamp;

  public PlaybackState2(AdRequest adRequest, int requests, long timestamp) {
    this.adRequest = adRequest;
    this.requests = requests;
    this.timestamp = timestamp;
  }

  public final AdRequest getAdRequest() {
    return adRequest;
  }

  public final int getRequests() {
    return requests;
  }

  public final long getTimestamp() {
    return timestamp;
  }

  public final void log(String message) {
    Logger2.debug(PlaybackState2.class.getSimpleName(), message + ' ' + adRequest + ' ' + requests + ' ' + timestamp);
  }
}
