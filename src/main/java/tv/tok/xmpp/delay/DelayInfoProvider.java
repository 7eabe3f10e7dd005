/*
 * Parses jabber:x:delay elements into DelayInfo once register has added the provider to Smack's
 * ProviderManager under x in that namespace. Parse failures never propagate: a missing or
 * unparseable stamp is logged as a warning, and a DelayInfo with a null stamp is returned.
 */
package tv.tok.xmpp.delay;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.TokTvConfig;
import tv.tok.util.StringUtils;

/**
 * The prefix plus the suffix can exceed Android's log tag length limit, which is why LongLogTag is
 * suppressed.
 */
@SuppressLint("LongLogTag")
public class DelayInfoProvider extends ExtensionElementProvider {

    private static final String LOG_TAG = TokTvConfig.logTagPrefix + ".DelayedDeliveryProvider";

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseStamp(parser, initialDepth);
    }

    public static void register() {
        ProviderManager.addExtensionProvider("x", "jabber:x:delay", new DelayInfoProvider());
    }

    private DelayInfoProvider() {
    }

    public DelayInfo parseStamp(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        // The value is trimmed first, so surrounding whitespace does not break matching against
        // the fixed pattern.
        String delayStampString = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "stamp")));

        DelayInfo delayInfo = new DelayInfo();

        if(delayStampString != null) {
            try {
                // A string that does not match yyyyMMdd'T'HH:mm:ss makes parse throw a
                // ParseException, which is caught below and leaves stamp null.
                delayInfo.stamp = DelayFormats.formatter.parse(delayStampString);
            } catch (Exception e) {
                Log.w(LOG_TAG, "invalid timestamp received in x jabber:x:delay tag: " + delayStampString);
            }
        }
        else {
            Log.w(LOG_TAG, "null timestamp received in x jabber:x:delay tag");
        }

        return delayInfo;
    }
}
