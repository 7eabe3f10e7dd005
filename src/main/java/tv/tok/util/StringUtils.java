package tv.tok.util;

import android.text.Html;
import android.util.Patterns;

import java.text.Normalizer;

/**
 * Null-safe string helpers used by the parsers and the screens of the SDK.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * True for null and for text made only of whitespace.
     */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().length() == 0;
    }

    public static boolean hasText(CharSequence s) {
        return !isBlank(s);
    }

    public static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Trims the text; null stays null.
     */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Unicode NFC form of the text, with null as the empty string. It does not trim.
     */
    public static String normalize(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /**
     * Drops control characters and surrounding whitespace; null stays null.
     */
    public static String sanitize(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isISOControl(c) || c == '\n') {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Resolves the XML entities left in an attribute value that was escaped twice.
     */
    public static String decode(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Text with simple HTML markup (links, bold) as styled text for a TextView.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence formatText(String s) {
        return Html.fromHtml(nullToEmpty(s));
    }

    public static String wrapHtml(String body) {
        String s = nullToEmpty(body);
        if (s.trim().toLowerCase().startsWith("<html")) {
            return s;
        }
        return "<html><head><meta charset=\"utf-8\"/></head><body>" + s + "</body></html>";
    }

    public static boolean isValidUrl(String s) {
        return !isBlank(s) && Patterns.WEB_URL.matcher(s.trim()).matches();
    }

    public static boolean isValidEmail(String s) {
        return !isBlank(s) && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }

    /**
     * A trimmed URL, or null when it is empty. A scheme-relative URL gets https.
     */
    public static String normalizeUrl(String s) {
        String url = emptyToNull(trim(s));
        if (url != null && url.startsWith("//")) {
            url = "https:" + url;
        }
        return url;
    }

    /**
     * The bare JID (user@domain) of a bare or full JID, or null when the text is not one.
     */
    public static String toJid(String s) {
        String jid = emptyToNull(trim(s));
        if (jid == null || jid.indexOf('@') <= 0) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }
}
