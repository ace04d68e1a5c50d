/*
 * Input filter that keeps an insertion only if the whole resulting text is a partial lower-case
 * MAC address: at most six colon-separated hex groups, each two long except the last, which may
 * hold up to two. Accepted text is returned lower-cased; deletions pass via null. isValidMac
 * checks a complete address, colon or dash separated.
 */
package ch.cec.ircontrol.editor;

import android.text.InputFilter;
import android.text.Spanned;

public class MacAddressFilter implements InputFilter {

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (end > start) {
            String destTxt = dest.toString();
            String resultingTxt =
                    destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
            // The -1 limit keeps a trailing empty group, so "ab:" yields ["ab", ""] and is
            // accepted, while "abc" fails.
            String[] segments = resultingTxt.toLowerCase().split("[:]", -1);

            if (segments.length > 6)
                return "";
            for (int i = 0; i < segments.length; i++) {
                if (i + 1 == segments.length) {
                    if (segments[i].length() > 2)
                        return "";
                } else {
                    if (segments[i].length() != 2)
                        return "";
                }

                if (!segments[i].matches("[\\da-f]{0,2}"))
                    return "";
            }
            return source.toString().toLowerCase();
        }
        return null;
    }

    public static boolean isValidMac(String mac) {
        return mac.matches("^([0-9a-f]{2}[:-]){5}([0-9a-f]{2})$");
    }
}
