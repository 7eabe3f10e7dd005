package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;

/**
 * A connected client, through which the registrar moves the MPN subscriptions to a new
 * registration ID.
 */
interface MpnClient {

  MpnRegistrationIdChangeInfo changeMpnRegistrationId()
      throws SubscrException, PushServerException, PushUserException, PushConnException;
}
