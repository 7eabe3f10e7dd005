/*
 * Shared singleton that relays session events (ready, started, match, ended, failure) in two ways:
 * as a broadcast Intent limited to the app's own package, and to one registered DiscoveryCallback.
 * Each notify method logs when a session type is given, hands the event to broadcast, then calls
 * the callback only for owning session types, catching anything it throws. setContext must be
 * called first, or broadcasts are only logged. On the receiving side, isSameApp checks the package
 * hash carried in the Intent, and dispatch maps the event tag back onto a DiscoveryReceiver. Every
 * action, key, tag and log text comes from decode.
 */
package com.elrario.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrario.sdk.DiscoveryCallback;
import com.elrario.sdk.DiscoveryReceiver;
import com.elrario.sdk.FailureType;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.log.Logger2;

public final class SessionNotifier {
    /**
     * Single listener. setCallback replaces it, and null turns off direct callbacks while
     * broadcasts continue.
     */
    private DiscoveryCallback callback = null;
    public static final SessionNotifier instance = new SessionNotifier();
    /**
     * Supplies the package name, the package hash and sendBroadcast. While it is null, broadcast
     * only logs.
     */
    private Context context = null;
    private static final byte[] encodedStrings = {};
    /**
     * Read only through mask & 0xae, which is 115 & 174 = 34. That value is the size argument for
     * the ended-event tag, so decode builds a 6-byte string.
     */
    private static int mask = 115;
    private SessionNotifier() {}

    public final void setCallback(DiscoveryCallback callback) {
        this.callback = callback;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * With a null session type nothing happens: the log is skipped, broadcast returns early and
     * isSessionOwner(null) is false.
     */
    public final void notifyReady(SessionType sessionType) {
        if (sessionType != null) {
            Logger2.debug(decode(encodedStrings[9], -encodedStrings[33], encodedStrings[115] - 1),
                    decode(encodedStrings[12], encodedStrings[91], encodedStrings[91] | 0x85));
        }
        broadcast(sessionType, decode(encodedStrings[65], -encodedStrings[56], -encodedStrings[56] | 0xe4), "");
        if (this.callback != null) {
            if (isSessionOwner(sessionType)) {
                try {
                    this.callback.onReady();
                } catch (Throwable throwable) {
                    Log.e(
                            decode(encodedStrings[5], encodedStrings[76], 106), decode(encodedStrings[65], -encodedStrings[56], 126),
                            throwable);
                }
            }
        }
    }

    public final void notifySessionStarted(SessionType sessionType) {
        if (sessionType != null) {
            Logger2.debug(decode(encodedStrings[9], -encodedStrings[33], encodedStrings[115] - 1),
                    decode(encodedStrings[12], encodedStrings[129], 90));
        }
        // The decode arguments for each event tag here must match the ones dispatch compares
        // against, or receivers will not recognise the event.
        broadcast(sessionType, decode(encodedStrings[6], encodedStrings[179], 205), "");
        if (this.callback != null) {
            if (isSessionOwner(sessionType)) {
                try {
                    this.callback.onSessionStarted(sessionType);
                } catch (Throwable throwable) {
                    Log.e(
                            decode(encodedStrings[5], encodedStrings[76], 106), decode(encodedStrings[65], encodedStrings[127], encodedStrings[9]),
                            throwable);
                }
            }
        }
    }

    /**
     * The result goes into the log line, travels as the broadcast's result extra and is passed to
     * onMatch.
     */
    public final void notifyMatch(SessionType sessionType, String result) {
        if (sessionType != null) {
            Logger2.debug(decode(encodedStrings[9], -encodedStrings[33], encodedStrings[115] - 1),
                    new StringBuilder(decode(encodedStrings[12], encodedStrings[40], 289)).append(result.toString()).toString());
        }
        broadcast(sessionType, decode(encodedStrings[6], encodedStrings[179], 133), result);
        if (this.callback != null) {
            if (isSessionOwner(sessionType)) {
                try {
                    this.callback.onMatch(sessionType, result);
                } catch (Throwable throwable) {
                    Log.e(
                            decode(encodedStrings[5], encodedStrings[76], 106), decode(encodedStrings[65], -encodedStrings[56], encodedStrings[12]),
                            throwable);
                }
            }
        }
    }

    public final void notifySessionEnded(SessionType sessionType) {
        if (sessionType != null) {
            Logger2.debug(decode(encodedStrings[9], -encodedStrings[33], encodedStrings[115] - 1),
                    decode(encodedStrings[12], -encodedStrings[56], 326));
        }
        broadcast(sessionType, decode(encodedStrings[6], mask & 0xae, 138), "");
        if (this.callback != null) {
            if (isSessionOwner(sessionType)) {
                try {
                    this.callback.onSessionEnded(sessionType);
                } catch (Throwable throwable) {
                    Log.e(
                            decode(encodedStrings[5], encodedStrings[76], 106), decode(encodedStrings[65], encodedStrings[6], encodedStrings[145] - 1),
                            throwable);
                }
            }
        }
    }

    /**
     * failureType.name() serves as both the log suffix and the broadcast's result string; dispatch
     * turns it back into a FailureType with valueOf.
     */
    public final void notifyFailure(SessionType sessionType, FailureType failureType) {
        if (sessionType != null) {
            Logger2.debug(decode(encodedStrings[9], -encodedStrings[33], encodedStrings[115] - 1),
                    new StringBuilder(decode(encodedStrings[12], -encodedStrings[50], 306)).append(failureType.name())
                            .toString());
        }
        broadcast(sessionType, decode(encodedStrings[6], encodedStrings[6] | 0x12, 256),
                failureType.name());
        if (this.callback != null) {
            if (isSessionOwner(sessionType)) {
                try {
                    this.callback.onFailure(sessionType, failureType);
                } catch (Throwable throwable) {
                    Log.e(
                            decode(encodedStrings[5], encodedStrings[76], 106), decode(encodedStrings[65], encodedStrings[129], 227),
                            throwable);
                }
            }
        }
    }

    /**
     * A null type sends nothing. setPackage keeps delivery inside the app's own package, and the
     * result string goes under the same key that dispatch reads for both the match result and the
     * failure name.
     */
    private void broadcast(SessionType sessionType, String extra, String result) {
        if (sessionType != null) {
            if (this.context == null) {
                Logger2.debug(decode(encodedStrings[9], -encodedStrings[33], encodedStrings[115] - 1),
                        decode(encodedStrings[9], encodedStrings[255], 270));
            } else {
                Intent intent = createIntent(sessionType, extra);
                intent.putExtra(decode(encodedStrings[5], encodedStrings[49] - 1, encodedStrings[38]), result);
                intent.setPackage(this.context.getPackageName());
                this.context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Builds the action plus three extras: the package hash (the key isSameApp reads), the session
     * type name (read back with SessionType.valueOf) and the event tag (what dispatch names
     * result).
     */
    private Intent createIntent(SessionType sessionType, String extra) {
        Intent intent = new Intent(decode(encodedStrings[179], encodedStrings[9], encodedStrings[9] | 0xc6));
        intent.putExtra(decode(encodedStrings[9], encodedStrings[12], 146), packageHash(this.context));
        intent.putExtra(decode(encodedStrings[9], encodedStrings[12], encodedStrings[16]),
                sessionType.name());
        intent.putExtra(decode(encodedStrings[65], -encodedStrings[256], 274), extra);
        return intent;
    }

    /**
     * Only FORCED, FOREGROUND and GENERIC return true; every other type and null are seen only by
     * broadcast listeners.
     */
    private static boolean isSessionOwner(SessionType sessionType) {
        if ((sessionType == SessionType.FORCED) || (sessionType == SessionType.FOREGROUND)
                || (sessionType == SessionType.GENERIC))
            return true;
        return false;
    }

    /**
     * A missing hash extra reads as 0, so such an Intent matches only if the local hash is 0. With
     * no context on either side, both hashes are -1 and they match.
     */
    public static boolean isSameApp(Context context, Intent intent) {
        return packageHash(context) == intent.getIntExtra(decode(encodedStrings[9], encodedStrings[12], 146), 0);
    }

    /**
     * Uses String.hashCode of the package name. The result is -1 when context is null, or when
     * getPackageName throws, in which case the exception is logged.
     */
    private static int packageHash(Context context) {
        int hash = -1;
        if (context != null) {
            try {
                hash = context.getPackageName().hashCode();
            } catch (Exception exception) {
                Logger2.logException(decode(encodedStrings[9], -encodedStrings[33], encodedStrings[115] - 1), exception);
            }
        }
        return hash;
    }

    /**
     * Reads the session type, the event tag and the result string. failureName and extra come from
     * the same key, so they always hold the same value. SessionType.valueOf throws for a missing
     * or unknown name. The first matching tag notifies the receiver, if any, and returns; an
     * unknown or missing tag does nothing, because equals against null is false.
     */
    public static void dispatch(Intent intent, DiscoveryReceiver receiver) {
        String value = intent.getStringExtra(decode(encodedStrings[9], encodedStrings[12], encodedStrings[16]));
        String result = intent.getStringExtra(decode(encodedStrings[65], -encodedStrings[256], 274));
        String failureName = intent.getStringExtra(decode(encodedStrings[5], encodedStrings[49] - 1, encodedStrings[38]));
        String extra = intent.getStringExtra(decode(encodedStrings[5], encodedStrings[49] - 1, encodedStrings[38]));
        SessionType type = SessionType.valueOf(value);
        if (decode(encodedStrings[6], encodedStrings[179], 205).equals(result)) {
            if (receiver != null) {
                receiver.onSessionStarted(type);
            }
            return;
        }
        if (decode(encodedStrings[6], encodedStrings[179], 133).equals(result)) {
            if (receiver != null) {
                receiver.onMatch(type, extra);
            }
            return;
        }
        if (decode(encodedStrings[6], mask & 0xae, 138).equals(result)) {
            if (receiver != null) {
                receiver.onSessionEnded(type);
            }
            return;
        }
        if (decode(encodedStrings[6], encodedStrings[6] | 0x12, 256).equals(result)) {
            if (receiver != null) {
                receiver.onFailure(type, FailureType.valueOf(failureName));
            }
            return;
        }
        if (decode(encodedStrings[65], -encodedStrings[56], -encodedStrings[56] | 0xe4).equals(result)) {
            if (receiver != null) {
                receiver.onReady();
            }
        }
    }

    // Rebuilds an obfuscated string from the encoded byte table.
    private static String decode(int start, int size, int position) {
        // The output has 40 - size bytes. The first byte is start + 67, and each later byte
        // subtracts table[index] + 2 from the previous one, with index starting at 330 - position.
        // Example: size 34 with position 138 gives 6 bytes and reads table indices 192 to 196.
        int length = 40 - size;
        byte[] table = encodedStrings;
        byte[] chars = new byte[length];
        int index = 330 - position;
        int value = start + 67;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            chars[pos] = (byte) value;
            if (next == length) {
                return new String(chars, 0).intern();
            }
            value = value - table[index] - 2;
            index++;
            pos = next;
        }
    }

}
