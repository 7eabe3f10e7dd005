// Stand-in for WebRTC's org.webrtc.MediaConstraints (the native library can't load here). See README, "Stand-ins".
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** True when the key is set to "true" among the mandatory or optional pairs. */
    boolean isTrue(String key) {
        for (List<KeyValuePair> list : new List[]{mandatory, optional}) {
            for (KeyValuePair pair : list) {
                if (pair.getKey().equals(key) && "true".equals(pair.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
