package com.soldanor.ls_client.mpn;

/**
 * How a registration ID compares with the one stored before.
 */
public enum MpnRegistrationIdStatus {
  FirstUse,
  NotChanged,
  Changed
}
