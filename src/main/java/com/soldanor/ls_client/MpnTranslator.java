package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;

import java.util.List;
import java.util.Map;

/**
 * Decodes the MPN subscriptions listed in the Server's answers.
 */
interface MpnTranslator {

  Map<MpnKey, MpnInfo> extractMap(String str) throws SubscrException, PushServerException;

  List<MpnInfo> extractList(String str) throws SubscrException, PushServerException;
}
