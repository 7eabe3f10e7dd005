/*
 * Reads the timestamp attribute of a data element in the tok:timestamp namespace as microseconds
 * since the epoch and turns it into a TimestampElement. register() installs the single instance
 * with ProviderManager. Blank, non-numeric, out-of-range or negative values are logged and leave
 * the element's timestamp null instead of failing the parse.
 */
package tv.tok.xmpp.timestamp;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.TokTvConfig;
import tv.tok.util.StringUtils;

/**
 * XMPP Provider for parsing data tok:timestamp tags.
 * The timestamp attribute is read in microseconds.
 */
@SuppressLint("LongLogTag")
public class TimestampProvider extends ExtensionElementProvider {

    private static final String TAG = TokTvConfig.logTagPrefix + ".TimestampProvider";

    @Override
    public Element parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        return parseTimestamp(parser, initialDepth);
    }

    public static void register() {
        ProviderManager.addExtensionProvider("data", "tok:timestamp", new TimestampProvider());
    }

    private TimestampProvider() {
    }

    public TimestampElement parseTimestamp(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        // The attribute is taken from the current start tag; the value is trimmed and an empty one
        // becomes null before the checks below.
        String value = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "timestamp")));
        TimestampElement element = new TimestampElement();
        if (value != null) {
            try {
                // parseLong throws for non-numeric or out-of-range text; the catch below logs it.
                long micros = Long.parseLong(value);
                if (micros >= 0L) {
                    // Integer division drops the sub-millisecond part: 1500999 microseconds
                    // becomes 1500 ms.
                    element.timestamp = new Date(micros / 1000L);
                } else {
                    Log.w(TAG, "invalid timestamp received in data tok:timestamp tag: " + value);
                }
            } catch (Exception e) {
                Log.w(TAG, "invalid timestamp received in data tok:timestamp tag: " + value);
            }
        } else {
            Log.w(TAG, "null timestamp received in data tok:timestamp tag");
        }
        // An element is returned in every case, so callers must expect a null timestamp.
        return element;
    }
}
