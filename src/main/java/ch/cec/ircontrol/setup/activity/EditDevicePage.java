/*
 * Edits a gateway's own settings in a scrollable form built from the gateway's edit item, and
 * keeps the Ok button in step with the form's validity. It runs either as a page of its own
 * through buildContent or embedded through buildEditor, and in both cases setGateway has to run
 * first. On Ok it commits the form, asks the gateway to refresh and raises pending flag 1 in the
 * setup data.
 */
package ch.cec.ircontrol.setup.activity;

import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.DeviceRegistry;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.widget.ScreenLayout;

public class EditDevicePage extends SetupPageBase {
	private BaseGateway2 gateway;
	private EditItem editItem;
	private LockableScrollView scrollView;
	private RelativeLayout contentLayout;
	private FormBuilder fb;
	/**
	 * The value is not changed in this class, so the edit item is always put in edit state.
	 */
	private EditMode editMode = EditMode.edit;

	public BaseGateway2 getGateway() {
		return gateway;
	}

	@Override
	public String getHelpUrl(String fieldName) {
		return DeviceRegistry.getManualUrl(gateway, fieldName);
	}

	@Override
	public void buildContent(RelativeLayout pageLayout) {
		setTitle("Edit Device");
		addOkButton();
		buildEditor(pageLayout);
	}

	public void setGateway(BaseGateway2 gateway) {
		this.gateway = gateway;
	}

	public void buildEditor(RelativeLayout pageLayout) {
		scrollView = new LockableScrollView(pageLayout.getContext());
		// The scroll view is a fixed 700 scaled units wide, with scaled margins of 13 on the left
		// and 20 on top.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(700),
				LayoutParams.MATCH_PARENT);
		lp.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(20), 0, 0);
		scrollView.setLayoutParams(lp);
		pageLayout.addView(scrollView);

		contentLayout = new RelativeLayout(pageLayout.getContext());
		scrollView.addView(contentLayout);
		editItem = gateway.getEditItem();
		editItem.setEditState(editMode);
		if(editItem instanceof ButtonBuilderAware) {
			((ButtonBuilderAware) editItem).setButtonBuilder(this);
		}

		fb = new FormBuilder(contentLayout, 3);
		fb.setDarkTheme();
		fb.setStateListener(new FormBuilder.StateChangeListener() {
			@Override
			public void onStateChanged(Validator validator, boolean isValid) {
				getOkButton().setEnabled(isValid);
			}
		});
		if(ScreenLayout.isLargeScreen()) {
			fb.setColumnWidths(new int[] { ScreenLayout.applyScale(175), ScreenLayout.applyScale(350), ScreenLayout.applyScale(46) });
			fb.setTextSize(ScreenLayout.textSize(20));
		} else {
			fb.setColumnWidths(new int[] { ScreenLayout.applyScale(260), ScreenLayout.applyScale(460), ScreenLayout.applyScale(46) });
			fb.setTextSize(ScreenLayout.textSize(28));
		}
		editItem.attach(fb);
		editItem.reset();
		fb.setValidator(editItem);
		// This listener checks for a missing Ok button before enabling it, which the earlier one
		// does not.
		fb.setStateListener(new FormBuilder.StateChangeListener() {
			@Override
			public void onStateChanged(Validator validator, boolean isValid) {
				if(getOkButton() != null)
					getOkButton().setEnabled(isValid);
            }
        });
		fb.refresh();
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
	}

	@Override
	public void onOk() {
		// Values are committed before the gateway is asked to refresh and before the pending flag
		// is raised.
		editItem.commit();
		gateway.requestRefresh();
		SetupDataManager.getInstance().addPendingFlag(1);
		super.onOk();
	}
}
