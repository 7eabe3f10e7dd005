package com.soldanor.ls_client.mpn;

/**
 * Told the outcome of a registration for mobile push notifications and of registration ID
 * changes.
 */
public interface MpnRegistrationListener {

  void registrationSucceeded(String registrationId, MpnRegistrationIdStatus status);

  void registrationFailed(Exception e);

  void registrationIdChangeSucceeded(MpnRegistrationIdChangeInfo info);

  void registrationIdChangeFailed(Exception e);
}
