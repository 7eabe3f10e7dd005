package com.soldanor.ls_client.mpn;

import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;
import com.soldanor.ls_client.SubscrException;

/**
 * An MPN subscription known to a client.
 */
public interface MpnSubscription {

  LSClient getClient();

  MpnKey getMpnKey();

  MpnInfo getMpnInfo();

  boolean isDeactivated();

  MpnStatusInfo checkStatus() throws SubscrException, PushServerException, PushUserException, PushConnException;

  void modify(MpnInfo mpnInfo) throws SubscrException, PushServerException, PushUserException, PushConnException;

  void deactivate() throws SubscrException, PushServerException, PushUserException, PushConnException;
}
