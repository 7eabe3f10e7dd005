package com.elrario.sdk.config;

public final class DeviceInfo {

  public String appKey = "";
  public String platform = "";
  public String osVersion = "";
  public String deviceModel = "";
  public String timeZoneOffset = "";
  public String language = "";
  public String androidId = "";
  public String apiLevel = "";
  public String deviceName = "";
  public String productName = "";
  public String packageName = "";
  public String appVersion = "";
  public String adId = "";
  public boolean limitAdTracking = false;
}
