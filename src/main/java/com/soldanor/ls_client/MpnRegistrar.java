package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnRegistrationListener;

/**
 * Keeps the device's registration for mobile push notifications and tells the connected clients
 * when its ID changes.
 */
interface MpnRegistrar {

  String getPreviousRegistrationId();

  String getRegistrationId();

  String getPackageName();

  boolean isPendingRegistrationIdChange();

  void addListener(MpnRegistrationListener listener);

  void removeListener(MpnRegistrationListener listener);

  void addConnectedClient(MpnClient client);

  void removeConnectedClient(MpnClient client);
}
