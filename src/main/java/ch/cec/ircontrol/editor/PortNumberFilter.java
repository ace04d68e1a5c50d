/*
 * Input filter that keeps an insertion only if the resulting text is 1 to 5 digits worth at most
 * 65535: typing 0 after 6553 gives 65530 and is kept; 65536 would be rejected. Deletions always
 * pass via null.
 */
package ch.cec.ircontrol.editor;

import android.text.InputFilter;
import android.text.Spanned;

public class PortNumberFilter implements InputFilter {

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (end > start) {
            String destTxt = dest.toString();
            String resultingTxt =
                    destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
            if (!resultingTxt.matches("^\\d{1,5}$")) {
                return "";
            } else {
                int x = Integer.valueOf(resultingTxt).intValue();
                if (x > 65535) {
                    return "";
                }
            }
        }
        return null;
    }
}
