package com.elrario.sdk.config;

public final class Metrics {

  public double latitude = 0;
  public double longitude = 0;
  public String provider = "";
  public long timestamp = 0;
  public int accuracy = -1;
}
