/*
 * Shows the setup screen as three tabs, Devices, Pages and Macros, each backed by its own fragment
 * in the content area. onSetupTabs builds the tab buttons, checks Devices and shows its fragment.
 * Every tab click then goes through onTabClicked, which restyles the old and new tab, keeps
 * exactly one button checked and swaps in a new fragment. currentFragment records which fragment
 * is shown and drives both the help link and the forwarding of configuration changes. Back either
 * invokes the last registered click listener or saves pending setup data and leaves.
 */
package ch.cec.ircontrol.setup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import ch.cec.ircontrol.PageView;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.activity.SetupBaseActivity;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftToggleButton;

import java.util.ArrayList;

public class SetupActivity extends SetupBaseActivity implements PageView {

	/**
	 * Set on each tab switch before the transaction commits, and null until the first fragment is
	 * shown.
	 */
	private Fragment currentFragment;
    private PageBuilder document;
    private ShiftToggleButton devicesButton;
    private ToggleButton selectedButton;
    private ShiftToggleButton pagesButton;
    private ShiftToggleButton macrosButton;
    private ToggleButton[] tabButtons;
    private SetupDataManager settings;
    /**
     * Back handling calls the last element of this list, so it acts like a stack with its top at
     * the end.
     */
    private ArrayList<View.OnClickListener> clickListeners = new ArrayList<View.OnClickListener>();

    
    @Override
    public View getView() {
        return null;
    }

    @Override
    public void setBackClickListener(View.OnClickListener listener) {
    }

    private void onTabClicked(View view) {
    	// The previous tab returns to silver text at the normal size: 18 on large screens and 26
    	// otherwise, before scaling.
    	if (selectedButton != null) {
            selectedButton.setTextColor(Color.parseColor("silver"));
            if (ScreenLayout.isLargeScreen()) {
                selectedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(18));
            } else {
                selectedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(26));
            }
        }
    	ToggleButton button = (ToggleButton) view;
        // Clicking a toggle that is already checked unchecks it, and selectMacrosTab passes a
        // button without any click; this forces the chosen tab back on.
        if (!button.isChecked()) button.setChecked(true);

        uncheckOthers(button);

        // Re-clicking the current tab still creates a fresh fragment and replaces the one shown.
        if (button.equals(devicesButton)) {
            showDevicesFragment();
        }
        if (button.equals(pagesButton)) {
            showPagesFragment();
        }
        if (button.equals(macrosButton)) {
            showMacrosFragment();
        }
        
        selectedButton = button;
        selectedButton.setTextColor(Color.WHITE);
        // The selected tab is drawn white and slightly larger than the others: 20 instead of 18 on
        // large screens, 30 instead of 26 otherwise.
        if (ScreenLayout.isLargeScreen()) {
            selectedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(20));
        } else {
            selectedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(30));
        }
    }

    private void uncheckOthers(ToggleButton selectedButton) {
        for (ToggleButton button: tabButtons) {
            if (!button.equals(selectedButton)) {
                button.setChecked(false);
            }
        }
    }

    @Override
    public void onSetupContent(RelativeLayout ContentLayout) {

    }

    private void showDevicesFragment() {
        GatewaySetupFragment setupFragment = new GatewaySetupFragment();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        // The first fragment must be added because there is nothing to replace yet; later ones
        // replace the current fragment in the content container.
        if (currentFragment != null) {
            t.replace(R.id.content, setupFragment);
        }
        else {
            t.add(R.id.content, setupFragment);
        }
        currentFragment = setupFragment;
        // commit is asynchronous, so the new fragment appears only once the transaction runs, and
        // it throws IllegalStateException if called after the activity state was saved.
        t.commit();
    }

    private void showMacrosFragment() {
    	
    	MacroSetupFragment macroFragment = new MacroSetupFragment();

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        if (currentFragment != null) {
            t.replace(R.id.content, macroFragment);
        }
        else {
            t.add(R.id.content, macroFragment);
        }
        currentFragment = macroFragment;
        // This commits allowing state loss, while the devices and pages tabs use commit().
        t.commitAllowingStateLoss();
    }
    
    private void showPagesFragment() {
    	
        PageSetupFragment pagesFragment = new PageSetupFragment();

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        if (currentFragment != null) {
            t.replace(R.id.content, pagesFragment);
        }
        else {
            t.add(R.id.content, pagesFragment);
        }
        currentFragment = pagesFragment;
        t.commit();
    }    

    @Override
    public void onSetupTabs(RelativeLayout TabLayout, int height) {
        // The tab width is 180 before scaling on both large and small screens.
        int width = ScreenLayout.applyScale(180);
        if (!ScreenLayout.isLargeScreen()) {
            width = ScreenLayout.applyScale(180);
        }
        devicesButton = addTab("Devices", R.drawable.modem, width);
        // Devices starts checked and selected, matching the fragment shown at the end of this
        // method.
        setTabChecked(devicesButton, true);
        selectedButton = devicesButton;
        pagesButton = addTab("Pages", R.drawable.layout, width);
        macrosButton = addTab("Macros", R.drawable.rec_on, width);
        addBlankTab();
        addGearTitle("Setup");
        // Only these three buttons take part in tab selection; the blank tab and the title are not
        // included.
        tabButtons = new ToggleButton[] {devicesButton, pagesButton, macrosButton};

        for (ToggleButton button: tabButtons) {
            button.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    onTabClicked(view);
                }
            });
        }

        // Runs while currentFragment is still null, so the Devices fragment is added rather than
        // replaced.
        showDevicesFragment();
        settings = SetupDataManager.getInstance();
        // An empty controller with no page source, and the one that getController returns.
        document = new PageBuilder(null);

        MacroRecorder.getInstance().showIndicator(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public PageBuilder getController() {
        return document;
    }

    @Override
    public boolean isPageAvailable(String pageName) {
        return false;
    }

    @Override
    public String getHelpUrl(String language) {
        // For "de" this returns the German manual page of the current tab. Every other language,
        // and "de" with no matching fragment, falls through to the English pages; the result is
        // null when no tab fragment is shown.
        if ("de".equals(language)) {
            if (currentFragment instanceof GatewaySetupFragment) {
                return "http://help.example/handbuch/devices-targets";
            } else if (currentFragment instanceof PageSetupFragment) {
                return "http://help.example/handbuch/layoutseiten";
            } else if (currentFragment instanceof MacroSetupFragment) {
                return "http://help.example/handbuch/macros/";
            }
        }
        if (currentFragment instanceof GatewaySetupFragment) {
            return "http://help.example/manual/devices-targets";
        } else if (currentFragment instanceof PageSetupFragment) {
            return "http://help.example/manual/layout-pages";
        } else if (currentFragment instanceof MacroSetupFragment) {
            return "http://help.example/manual/macros/";
        }
        return null;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public SetupDataManager getSettings() {
        return settings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A registered listener takes over back and is passed a null view; nothing is saved on
        // this path.
        if (clickListeners.size() > 0) {
            clickListeners.get(clickListeners.size() - 1).onClick(null);
        } else {
            // Pending setup data is saved before the default back handling closes the activity.
            SetupDataManager.getInstance().saveIfNeeded();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ScreenLayout.updateMetrics(this);

        // Only the pages fragment is told about the change; the devices and macros fragments are
        // not.
        if (currentFragment instanceof PageSetupFragment) {
			currentFragment.onConfigurationChanged(newConfig);
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared on destroy, so getSettings and getController return null afterwards.
        settings = null;
        document = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    public void selectMacrosTab() {
        // Calls the tab handler directly, with no click, so the macros tab is checked and its
        // fragment shown the same way as on a user click.
        onTabClicked(macrosButton);
    }
}
