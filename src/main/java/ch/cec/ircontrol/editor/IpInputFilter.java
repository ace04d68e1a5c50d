/*
 * Android input filter that rebuilds the field's text as it would read after the edit. It rejects
 * the edit unless the result can still grow into a dotted IPv4 address.
 */
package ch.cec.ircontrol.editor;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only text through that can still become an IPv4 address: up to four dot-separated groups
 * of at most three digits, each no greater than 255.
 */
public class IpInputFilter implements InputFilter {

    /**
     * Checks the text as it would be after the edit; inserts that break the pattern are dropped.
     */
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // A deletion has an empty source and always passes, whatever text it leaves.
        if (end > start) {
            String destTxt = dest.toString();
            String resultingTxt =
                    destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
            // Limit -1 keeps trailing empty groups. "10.0." ends in an empty group that is
            // allowed; "1..2" has an empty middle group that is refused.
            String[] segments = resultingTxt.split("[.]", -1);
            if (segments.length > 4)
                return "";
            for (int i = 0; i < segments.length; i++) {
                // Only the last group may still be empty.
                if (!segments[i].matches("\\d{0,3}") || (segments[i].isEmpty() && i + 1 < segments.length))
                    return "";
                if (!segments[i].isEmpty() && Integer.parseInt(segments[i]) > 255)
                    return "";
            }
            // null accepts the source unchanged, while the empty strings above discard it.
            return null;
        }
        return null;
    }
}
