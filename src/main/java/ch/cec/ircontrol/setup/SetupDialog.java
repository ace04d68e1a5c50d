/*
 * Extends BaseDialog with an indeterminate progress spinner centred over the panel and with short
 * names for the Ok and cancel buttons. The spinner starts GONE. showProgress and hideProgress post
 * the change to the view's UI thread, so worker threads may call them, and the posted calls run in
 * the order they were made.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

/**
 * The dialog the setup screens use: a BaseDialog, centred when only a size is given, with a
 * progress indicator that can be shown and hidden from any thread.
 */
public abstract class SetupDialog extends BaseDialog {

    private final ProgressBar progressBar;

    public SetupDialog(Activity activity, int width, int height) {
        this(activity, -1, -1, width, height);
    }

    public SetupDialog(Activity activity, int left, int top, int width, int height) {
        super(activity, left, top, width, height);
        // Added after the content area, so it draws above it.
        progressBar = new ProgressBar(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(60), ScreenLayout.applyScale(60));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);
    }

    public ShiftButton getOk() {
        return getOkButton();
    }

    public IconButton getCancel() {
        return getCancelButton();
    }

    public void hideCancel() {
        // INVISIBLE keeps the layout unchanged; the button stops showing and no longer receives
        // taps.
        getCancelButton().setVisibility(View.INVISIBLE);
    }

    public void showProgress() {
        setProgressVisible(true);
    }

    public void hideProgress() {
        setProgressVisible(false);
    }

    private void setProgressVisible(final boolean visible) {
        post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Brought to the front again each time, because populateContent raises the buttons
                // after this view was added.
                progressBar.bringToFront();
            }
        });
    }
}
