/*
 * Builds a framed dialog panel in code and hands it to DialogActivity for display. The constructor
 * creates the frame, the corner picture, the title, the content area and the cancel, help and Ok
 * buttons. It wires those buttons to the overridable hooks onCancel, isValid, onOkClicked and
 * resolveHelpUrl. show records the owner window's soft input mode before passing the panel on, and
 * restoreInputMode puts that mode back. setDialogActivity, populateContent and onResultReceived
 * are package-private links for the dialog activity. The filled flag makes fillContent run at most
 * once, whichever of prepare, onAttachedToWindow or populateContent comes first.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

/**
 * A dialog panel shown by DialogActivity: a frame with a corner picture, a title, a cancel button
 * (top right), an Ok button (bottom right) and a content area that subclasses fill in fillContent.
 * The panel is either centred (left/top -1) or placed at the given position.
 */
public abstract class BaseDialog extends RelativeLayout {

    /**
     * The owner activity: it is the context of every child view, and its window's soft input mode
     * is saved by show and restored by restoreInputMode.
     */
    private final Activity activity;
    /**
     * A negative left or top makes populateContent centre the panel instead of placing it at these
     * margins.
     */
    private final int left;
    private final int top;
    /**
     * The pixel size of the panel; maximize replaces both with MATCH_PARENT, which only takes
     * effect at the next populateContent.
     */
    private int dialogWidth;
    private int dialogHeight;
    protected RelativeLayout contentLayout;
    private final TextView titleView;
    private final ImageView cornerPicture;
    private final ShiftButton okButton;
    private final IconButton cancelButton;
    private final IconButton helpButton;
    /**
     * Null until setDialogActivity runs; while it is null, close and setResult do nothing towards
     * an activity.
     */
    private DialogActivity dialogActivity;
    /**
     * True from populateContent until close.
     */
    private boolean showing;
    /**
     * Guards fillContent so the content is built once per panel, even though prepare, attachment
     * and populateContent all ask for it.
     */
    private boolean filled;
    /**
     * -1 means no mode was recorded, and restoreInputMode then leaves the owner window alone.
     */
    private int ownerInputMode = -1;

    /**
     * Passes -1 for left and top, which selects CENTER_IN_PARENT in populateContent.
     */
    public BaseDialog(Activity activity, int width, int height) {
        this(activity, -1, -1, width, height);
    }

    public BaseDialog(Activity activity, int left, int top, int width, int height) {
        super(activity);
        this.activity = activity;
        this.left = left;
        this.top = top;
        this.dialogWidth = width;
        this.dialogHeight = height;

        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.parseColor("#f0f0f0"));
        frame.setStroke(2, Color.parseColor("#7090f0"));
        frame.setCornerRadius(ScreenLayout.applyScale(8));
        setBackground(frame);

        // Every pixel size goes through ScreenLayout.applyScale; iconSize is shared by the corner
        // picture and the cancel and help buttons.
        int iconSize = ScreenLayout.applyScale(40);
        cornerPicture = new ImageView(activity);
        cornerPicture.setImageResource(R.drawable.ircontrol);
        RelativeLayout.LayoutParams cornerParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        cornerParams.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), 0, 0);
        cornerPicture.setLayoutParams(cornerParams);
        addView(cornerPicture);

        titleView = new TextView(activity);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A left margin of 56 is the corner margin 6 plus the icon 40 plus 10, so the title starts
        // just right of the corner picture.
        titleParams.setMargins(ScreenLayout.applyScale(56), ScreenLayout.applyScale(10), 0, 0);
        titleView.setLayoutParams(titleParams);
        addView(titleView);

        // The content area covers the whole panel and is added after the header views, so it can
        // draw over them; populateContent brings the buttons back to the front.
        contentLayout = new RelativeLayout(activity);
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentLayout);

        cancelButton = new IconButton(activity);
        cancelButton.setBackgroundResource(R.drawable.delete);
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelParams.setMargins(0, ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), 0);
        cancelButton.setLayoutParams(cancelParams);
        addView(cancelButton);
        // Cancel runs onCancel and then close, so onDismiss always follows onCancel.
        cancelButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onCancel();
                close();
            }
        });

        helpButton = new IconButton(activity);
        helpButton.setBackgroundResource(R.drawable.systemhelp);
        RelativeLayout.LayoutParams helpParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        helpParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // A right margin of 56 (6 + 40 + 10) puts the help button just left of the cancel button.
        helpParams.setMargins(0, ScreenLayout.applyScale(6), ScreenLayout.applyScale(56), 0);
        helpButton.setLayoutParams(helpParams);
        addView(helpButton);
        helpButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The URL is resolved again on each press with the current language; a null URL
                // opens nothing.
                String url = resolveHelpUrl(IRControlApplication.getLanguageCode());
                if (url != null) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

        okButton = new ShiftButton(activity);
        okButton.setLabel("Ok", ScreenLayout.isLargeScreen() ? 20 : 30);
        okButton.setBackgroundResource(R.drawable.setupbutton);
        RelativeLayout.LayoutParams okParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(100), ScreenLayout.applyScale(60));
        okParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        okParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        okParams.setMargins(0, 0, ScreenLayout.applyScale(13), ScreenLayout.applyScale(13));
        okButton.setLayoutParams(okParams);
        addView(okButton);
        okButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // An invalid dialog stays open and onOkClicked is not called; any message to the
                // user is up to the subclass's isValid.
                if (isValid()) {
                    onOkClicked();
                    close();
                }
            }
        });
    }

    /**
     * Fills the content area; called each time DialogActivity shows the dialog.
     */
    public abstract void fillContent(RelativeLayout content, Object data);

    /**
     * Shows the dialog in a new DialogActivity on top of the current activity.
     */
    public DialogActivity.DialogEntry show() {
        return show(null);
    }

    public DialogActivity.DialogEntry show(Object data) {
        // With no window, the mode keeps its previous value: -1, or what an earlier show recorded.
        Window window = activity.getWindow();
        if (window != null) {
            ownerInputMode = window.getAttributes().softInputMode;
        }
        return DialogActivity.show(this, data);
    }

    /**
     * Links the panel to the dialog activity that close and setResult talk to.
     */
    void setDialogActivity(DialogActivity dialogActivity) {
        this.dialogActivity = dialogActivity;
        // a dialog activity created again (after a configuration change) takes the panel over
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public DialogActivity getDialogActivity() {
        return dialogActivity;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Lays the frame out in the dialog activity and lets the subclass fill the content area once;
     * content added after show (before the activity is up) stays.
     */
    void populateContent(Object data) {
        // The panel is sized from dialogWidth and dialogHeight as they stand now, so maximize must
        // come before this.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
        // Either coordinate negative centres the panel; for example, left 20 with top -1 is still
        // centred and is not placed at x 20.
        if (left < 0 || top < 0) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.setMargins(left, top, 0, 0);
        }
        setLayoutParams(params);
        // data only reaches fillContent when nothing filled the content before; after prepare or
        // an earlier attachment it is ignored.
        fill(data);
        showing = true;
        // the buttons stay above the content
        helpButton.setVisibility(resolveHelpUrl(IRControlApplication.getLanguageCode()) == null ? View.INVISIBLE : View.VISIBLE);
        okButton.bringToFront();
        cancelButton.bringToFront();
        helpButton.bringToFront();
    }

    /**
     * Builds the content ahead of showing.
     */
    public void prepare() {
        // Fills with null data, so data given to a later show never reaches fillContent.
        fill(null);
    }

    /**
     * A dialog added straight into a layout (not shown through DialogActivity) fills its content
     * once it is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Does nothing when the content was already built, because fill checks filled.
        fill(null);
    }

    /**
     * Lets the dialog fill the dialog activity's screen; call before show.
     */
    public void maximize() {
        dialogWidth = LayoutParams.MATCH_PARENT;
        dialogHeight = LayoutParams.MATCH_PARENT;
    }

    public void clearContent() {
        // filled stays set, so fillContent will not run again to rebuild the removed views.
        contentLayout.removeAllViews();
    }

    /**
     * Hides the title line and the corner picture, leaving more room for the content.
     */
    public void hideHeader() {
        titleView.setVisibility(View.GONE);
        cornerPicture.setVisibility(View.GONE);
    }

    /**
     * filled is set before fillContent runs, so a fillContent that causes attachment or calls
     * prepare does not re-enter.
     */
    private void fill(Object data) {
        if (!filled) {
            filled = true;
            fillContent(contentLayout, data);
        }
    }

    /**
     * Runs on a pool thread once the dialog activity is created.
     */
    public void onShown() {
    }

    /**
     * Passes a result the dialog activity received on to the dialog's onActivityResult.
     */
    void onResultReceived(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    void restoreInputMode() {
        Window window = activity.getWindow();
        // Only a mode that show actually recorded is put back.
        if (ownerInputMode >= 0 && window != null) {
            window.setSoftInputMode(ownerInputMode);
        }
    }

    /**
     * Closes the dialog activity; onDismiss runs first.
     */
    public void close() {
        // onDismiss runs even when no dialog activity is linked, and showing drops before the
        // activity is asked to close.
        onDismiss();
        showing = false;
        if (dialogActivity != null) {
            dialogActivity.closeDialog();
        }
    }

    /**
     * Lays the dialog out again after its buttons or content changed; may be called from any
     * thread.
     */
    public void refresh() {
        // post queues the layout pass on the view's UI thread, which is why other threads may call
        // this.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                invalidate();
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public Activity getActivity() {
        return activity;
    }

    public ShiftButton getOkButton() {
        return okButton;
    }

    public IconButton getCancelButton() {
        return cancelButton;
    }

    public ImageView getCornerpicture() {
        return cornerPicture;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * The Ok button only closes the dialog when this returns true.
     */
    public boolean isValid() {
        // The default accepts every Ok press.
        return true;
    }

    /**
     * Called when Ok is pressed on a valid dialog, before it closes.
     */
    public void onOkClicked() {
    }

    public void onCancel() {
    }

    /**
     * Called by close, before the dialog activity finishes.
     */
    public void onDismiss() {
    }

    /**
     * A help button is shown when this returns a URL for the app's language.
     */
    public String resolveHelpUrl(String language) {
        // The default null keeps the help button invisible.
        return null;
    }

    /**
     * Hands a result to the callback set on the entry show returned.
     */
    public void setResult(Object result) {
        // Without a linked dialog activity, the result is dropped.
        if (dialogActivity != null) {
            dialogActivity.deliverResult(result);
        }
    }

    public void onItemSelected(Object item) {
    }
}
