/*
 * CheckBox variant with radio images that a tap can turn on but not off. Taps go through a
 * ThrottledClickListener; when the button is enabled and unchecked it becomes checked, redraws,
 * tells each checked listener and then the click listener. Backgrounds come from the dark or light
 * set according to the inherited dark flag.
 */
package ch.cec.ircontrol.editor;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import ch.cec.ircontrol.trial.R;

public class RadioButton extends CheckBox {

    public RadioButton(Context context) {
        super(context);
        this.setBackgroundResource(dark ? R.drawable.radioblack_unchecked : R.drawable.radio_unchecked);
        super.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!isEnabled()) {
                    return;
                }
                // Already checked: a further tap changes nothing and notifies no one.
                if (checked) {
                    return;
                }
                checked = !checked;
                updateBackground();
                if (checkedListeners != null) {
                    for (CompoundButton.OnCheckedChangeListener listener : checkedListeners) {
                        // Listeners get null instead of the button, so they must not use that
                        // argument.
                        listener.onCheckedChanged(null, checked);
                    }
                }
                if (clickListener != null) {
                    clickListener.onClick(RadioButton.this);
                }
            }
        });
    }

    @Override
    public void makeDark() {
        dark = true;
        this.setBackgroundResource(R.drawable.radioblack_unchecked);

    }

    @Override
    protected void updateBackground() {
        // Disabled takes precedence: its image shows whether or not the button is checked.
        int resId = 0;
        if (!isEnabled()) {
            resId = dark ? R.drawable.radioblack_disabled : R.drawable.radio_disabled;

        } else {
            if (isChecked()) {
                resId = dark ? R.drawable.radioblack_checked : R.drawable.radio_checked;

            } else {
                resId = dark ? R.drawable.radioblack_unchecked : R.drawable.radio_unchecked;

            }
        }
        setBackgroundResource(resId);

    }
}
