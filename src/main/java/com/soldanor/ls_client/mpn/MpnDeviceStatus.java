package com.soldanor.ls_client.mpn;

/**
 * The state of the device on the Server: active, or suspended (its notifications are not sent).
 */
public enum MpnDeviceStatus {
  Active,
  Suspended
}
