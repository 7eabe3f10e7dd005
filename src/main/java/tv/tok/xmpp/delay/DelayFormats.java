/*
 * Holds one shared GMT formatter for jabber:x:delay stamps in the yyyyMMdd'T'HH:mm:ss pattern. Its
 * format and parse overrides are synchronized so that DelayInfo and DelayInfoProvider can share
 * the single instance across threads.
 */
package tv.tok.xmpp.delay;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared format for jabber:x:delay stamps, in GMT.
 */
abstract class DelayFormats {
    final static SimpleDateFormat formatter;

    static {
        // Under GMT, the epoch instant formats as 19700101T00:00:00.
        formatter = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US) {
            @Override
            public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
                return super.format(date, toAppendTo, pos);
            }

            @Override
            public synchronized Date parse(String text, ParsePosition pos) {
                return super.parse(text, pos);
            }
        };
        // Without this, the formatter would use the device's default time zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

}
