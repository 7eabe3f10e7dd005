package com.soldanor.ls_client.mpn;

import java.util.Date;

/**
 * The status of an MPN subscription and of its device, each with the time it was reached.
 */
public class MpnStatusInfo {

  private final MpnSubscriptionStatus status;
  private final Date statusTimestamp;
  private final MpnDeviceStatus deviceStatus;
  private final Date deviceStatusTimestamp;

  public MpnStatusInfo(MpnSubscriptionStatus status, Date statusTimestamp,
                       MpnDeviceStatus deviceStatus, Date deviceStatusTimestamp) {
    this.status = status;
    this.statusTimestamp = statusTimestamp;
    this.deviceStatus = deviceStatus;
    this.deviceStatusTimestamp = deviceStatusTimestamp;
  }

  public MpnSubscriptionStatus getStatus() {
    return status;
  }

  public Date getStatusTimestamp() {
    return statusTimestamp;
  }

  public MpnDeviceStatus getDeviceStatus() {
    return deviceStatus;
  }

  public Date getDeviceStatusTimestamp() {
    return deviceStatusTimestamp;
  }
}
