/*
 * An image button that works as a two-state checkbox and swaps its background drawable to show the
 * checked, unchecked or disabled state, in a light or dark variant. Taps on the button, and on any
 * label bound with bindLabel, are throttled. Each accepted tap flips the checked flag, redraws,
 * and notifies every registered OnCheckedChangeListener with a null button argument. Only taps on
 * the button itself also reach the listener given to setOnClickListener. setChecked and setEnabled
 * redraw but notify no one.
 */
package ch.cec.ircontrol.editor;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.cec.ircontrol.trial.R;

import java.util.ArrayList;

public class CheckBox extends ImageButton {

	protected boolean checked = false;
    protected boolean dark = false;
    protected ArrayList<CompoundButton.OnCheckedChangeListener> checkedListeners = new ArrayList<>();
    protected OnClickListener clickListener;

	public CheckBox(Context context) {
		super(context);
        // At this point dark is still false, so the light unchecked drawable is always chosen;
        // makeDark redraws it later.
        setBackgroundResource(dark ? R.drawable.checkbox_unchecked_black: R.drawable.checkbox_unchecked);
        // This uses super because the override below only stores the listener, so calling it here
        // would register nothing on the view.
        super.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (isEnabled()) {
                    checked = !checked;
                    updateBackground();
                    if (checkedListeners != null) {
                        for (CompoundButton.OnCheckedChangeListener listener : checkedListeners) {
                            // The button argument is null because this class is not a
                            // CompoundButton, so listeners can rely only on the boolean.
                            listener.onCheckedChanged(null, checked);
                        }
                    }
                    if (clickListener != null) {
                        // The user listener runs after the flag has flipped and the checked
                        // listeners have run, so isChecked already returns the new state.
                        clickListener.onClick(CheckBox.this);
                    }
                }
            }
        });
	}

    public void release() {
	    checkedListeners.clear();
	    checkedListeners = null;
	    clickListener = null;
    }

    public void addCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedListeners.add(listener);
    }

    /**
     * Tapping the label toggles and notifies exactly like the button, but it never calls the
     * listener set through setOnClickListener.
     */
    public void bindLabel(TextView label) {
        label.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (isEnabled()) {
                    checked = !checked;
                    updateBackground();
                    if (checkedListeners != null) {
                        for (CompoundButton.OnCheckedChangeListener listener : checkedListeners) {
                            listener.onCheckedChanged(null, checked);
                        }
                    }
                }
            }
        });
    }

    public boolean isChecked() {
		return checked;
	}

    public void makeDark() {
        this.dark = true;
        updateBackground();
    }

    protected void updateBackground() {
        // Disabled takes precedence over checked: a checked but disabled box shows the disabled
        // drawable.
        setBackgroundResource(!isEnabled() ? (dark ? R.drawable.checkbox_disabled_black : R.drawable.checkbox_disabled)
                : isChecked() ? (dark ? R.drawable.checkbox_checked_black : R.drawable.checkbox_checked)
                : dark ? R.drawable.checkbox_unchecked_black: R.drawable.checkbox_unchecked);
    }

	/**
	 * This only redraws; no checked listener is notified of the change.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
        updateBackground();
	}

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateBackground();
    }

    /**
     * The listener is stored rather than attached, and the internal throttled handler calls it
     * only when the box is enabled.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }


}
