/*
 * Turns the base dialog into a yes/no question by hiding its OK button and adding Yes and No
 * buttons along the bottom of the content area. Each button calls its hook, onYesClicked or
 * onNoClicked, and then closes the dialog. Both hooks do nothing here, so subclasses override them
 * to act on the answer.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

public class YesNoDialog extends BaseDialog {

    public YesNoDialog(Activity owner, int imageId, int headerId, int contentId, int dialogLayoutId) {
        super(owner, imageId, headerId, contentId, dialogLayoutId);
    }

    @Override
    public void fillContent(RelativeLayout parentLayout, Object data) {
        // Hide Ok Button
        getOkButton().setVisibility(View.INVISIBLE);

        ShiftButton yesButton = new ShiftButton(parentLayout.getContext());
        yesButton.setLabel("Yes", 16);
        yesButton.setBackgroundResource(R.drawable.setupbutton);
        // Both buttons are 90 by 60 before scaling. Yes sits at the bottom left, 60 in from the
        // left edge and 40 up from the bottom, with a top margin of 120.
        RelativeLayout.LayoutParams yesButtonLayoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(90), ScreenLayout.applyScale(60));
        yesButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        yesButtonLayoutParams.setMargins(ScreenLayout.applyScale(60), ScreenLayout.applyScale(120), 0, ScreenLayout.applyScale(40));
        yesButton.setLayoutParams(yesButtonLayoutParams);
        parentLayout.addView(yesButton);
        yesButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // The hook runs before close, so a subclass sees the answer while the dialog is
                // still open.
                onYesClicked();
                close();
            }
        });

        ShiftButton noButton = new ShiftButton(parentLayout.getContext());
        noButton.setLabel("No", 16);
        noButton.setBackgroundResource(R.drawable.setupbutton);
        RelativeLayout.LayoutParams noButtonLayoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(90), ScreenLayout.applyScale(60));
        // No is anchored to the bottom right, 60 in from the right edge, mirroring Yes.
        noButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        noButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        noButtonLayoutParams.setMargins(ScreenLayout.applyScale(26), ScreenLayout.applyScale(120), ScreenLayout.applyScale(60), ScreenLayout.applyScale(40));
        noButton.setLayoutParams(noButtonLayoutParams);
        parentLayout.addView(noButton);
        noButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                onNoClicked();
                close();
            }
        });


    }

    /**
     * Empty by default; a subclass overrides it to act on Yes, and onNoClicked likewise for No.
     */
    public void onYesClicked() {
    }

    public void onNoClicked() {
    }
}
