/*
 * Turns server JSON responses into MPN subscription descriptors: extractMap reads an object keyed
 * by MPN key strings into an MpnKey-to-MpnInfo map, extractList reads a sequence of descriptors
 * into a list, and both hand each descriptor map to mpnInfoFromJson. An IOException while decoding
 * is logged and rethrown as a PushServerException with code 7.
 */
package com.soldanor.ls_client;

import com.cedarsoftware.util.io.JsonReader;
import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Converter to use when the JSON format is used for interactions with the server.
 */
class MpnJsonTranslator implements MpnTranslator {

    static private Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");

    @Override
    @SuppressWarnings("unchecked")
    public Map<MpnKey, MpnInfo> extractMap(String str) throws SubscrException, PushServerException {
        Map<MpnKey, MpnInfo> ret = new HashMap<MpnKey, MpnInfo>();

        try {
            Map<Object, Object> decodedMap = (Map<Object, Object>) JsonReader.jsonToMaps(str);

            for (Map.Entry<Object, Object> entry : decodedMap.entrySet()) {
                // Each top-level key becomes an MpnKey, and each value must itself be a JSON
                // object describing one subscription.
                MpnKey mpnKey = new MpnKey((String) entry.getKey());
                MpnInfo mpnInfo = mpnInfoFromJson((Map<Object, Object>) entry.getValue());
                ret.put(mpnKey, mpnInfo);
            }

            return ret;

        } catch (IOException e) {
            protLogger.finer("Exception while decoding JSON response: " + e.getMessage());
            throw new PushServerException(7);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MpnInfo> extractList(String str) throws SubscrException, PushServerException {
        List<MpnInfo> ret = new ArrayList<MpnInfo>();

        try {
            Map<Object, Object> decodedMap = (Map<Object, Object>) JsonReader.jsonToMaps(str);

            // Elements are read from the @items entry of the decoded map, each one a descriptor
            // map.
            for (Object o : (Object[]) decodedMap.get("@items")) {
                ret.add(mpnInfoFromJson((Map<Object, Object>) o));
            }

            return ret;

        } catch (IOException e) {
            protLogger.finer("Exception while decoding JSON response: " + e.getMessage());
            throw new PushServerException(7);
        }
    }

    @SuppressWarnings("unchecked")
    private MpnInfo mpnInfoFromJson(Map<Object, Object> jsonDescriptor) throws SubscrException {
        // Every field is read as a string, or as a string map for data; a key absent from the
        // descriptor yields null.
        String group          = (String) jsonDescriptor.get("groupId");
        String mode           = (String) jsonDescriptor.get("mode");
        String schema         = (String) jsonDescriptor.get("schemaName");
        String adapterSet     = (String) jsonDescriptor.get("adapterSetName");
        String dataAdapter    = (String) jsonDescriptor.get("dataAdapterName");
        String collapseKey    = (String) jsonDescriptor.get("collapseKey");
        Map<String, String> dataMap = (Map<String, String>) jsonDescriptor.get("data");
        String delayWhileIdle = (String) jsonDescriptor.get("delayWhileIdle");
        String timeToLive     = (String) jsonDescriptor.get("timeToLive");
        String triggerExpression = (String) jsonDescriptor.get("triggerExpression");
        
        // The table is built with unfiltered dispatching off, and the adapter names are set on its
        // fields directly afterwards.
        SimpleTableInfo tableInfo = new SimpleTableInfo(group, mode, schema, false);
        tableInfo.adapterSet = adapterSet;
        tableInfo.dataAdapter = dataAdapter;
        MpnInfo mpnInfo = new MpnInfo(tableInfo, collapseKey, dataMap, delayWhileIdle, timeToLive);
        // The trigger expression is not a constructor argument, so it is set separately; null when
        // absent.
        mpnInfo.setTriggerExpression(triggerExpression);
        return mpnInfo;
    }

}
