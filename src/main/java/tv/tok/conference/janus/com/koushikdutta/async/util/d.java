/*
 * Wraps a synchronized Hashtable as a key-to-object store; lookups cast unchecked to whatever type
 * the caller assigns.
 */
package tv.tok.conference.janus.com.koushikdutta.async.util;

import java.util.Hashtable;

public class d {
    private Hashtable<String, Object> a = new Hashtable<String, Object>();

    public void a(String key, Object val) {
        a.put(key, val);
    }

    public <T> T a(String key) {
        return (T)a.get(key);
    }
}
