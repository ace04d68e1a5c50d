/*
 * Runs when a home-screen widget is added: it shows a dialog listing the Widget setup pages sorted
 * by name, and OK links the chosen page to the widget id. The link is stored in the
 * "IRControlSettings" preferences under "WidgetID" plus the id. The activity then returns
 * RESULT_OK with that id so the widget is kept, while Cancel or a missing id only finishes. If the
 * application is not yet initialised, a pool thread polls until it is and then loads the pages on
 * the UI thread.
 */
package ch.cec.ircontrol.homewidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.PageView;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;
import java.util.Comparator;

public class WidgetSetupActivity extends AppCompatActivity implements PageView {

	
	private PageBuilder mainController;

	
	
	
	// widget id
	private int widgetId;
	
	private ListPanel selectionDialog;
	private SelectableArrayAdapter<SetupPage2> pageAdapter;

	@Override
	public PageBuilder getController() {
		return mainController;
	}

	@Override
	public View getView() {
		
		return mainController.getRootView();
	}

	@Override
	public void setBackClickListener(View.OnClickListener listener) {
		
	}
	
	@Override
	public void setTitle(String caption) {
		
	}

	@Override
	public boolean isPageAvailable(String pageName) {
		return false;
	}
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application startup and the screen metrics come first, since the dialog sizes below are
        // computed with ScreenLayout.applyScale.
        IRControlApplication.getInstance().startup(false);
        ScreenLayout.updateMetrics(this);
        
        Log.logVerbose("Start Widget Setup Activity",LogCategory.REMOTEVIEW);
        
        Bundle extras = getIntent().getExtras();
        // Without extras the field keeps its default 0, which equals INVALID_APPWIDGET_ID, so the
        // check below also finishes the activity.
        if(extras !=null) {
        	  widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
        			  AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
        	// invalid intent, because no widgetId is provided
        	finish();
        	return;
        }
        
        
        RelativeLayout layout = new RelativeLayout(this);
    	RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
    	layout.setLayoutParams(par);
    	setContentView(layout);
    	
        // The dialog is 450 by 500 before scaling on large screens, and 600 by 600 otherwise.
        final SetupDialog setupDialog = new SetupDialog(this, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 450 : 600), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 500 : 600)) {
    		
    		// Binds the adapter to the list and fills it with Widget pages sorted by lower-cased
    		// name, so "alpha" comes before "Beta". fillContent must already have created
    		// selectionDialog and pageAdapter.
    		private void loadPages() {
    			selectionDialog.setDataAdapter(pageAdapter);
    			SetupPage2[] pages = DeviceStore.getInstance().getSetupsOfType(PageType2.Widget);
    			Arrays.sort(pages, new Comparator<SetupPage2>() {
                    @Override
                    public int compare(SetupPage2 pageA, SetupPage2 pageB) {
                        return pageA.getPageName().toLowerCase().compareTo(pageB.getPageName().toLowerCase());
                    }
                });
    			pageAdapter.addAll(pages);
    		}
    		
			@Override
			public void fillContent(RelativeLayout panel, Object data) {
				
				panel.setBackgroundColor(Color.BLACK);
				selectionDialog = new ListPanel("Select Widget") {
					@Override
					public void onItemSelected(Object item) {
						super.onItemSelected(item);
						// OK is enabled only while an item is selected, and the OK handler depends
						// on this when it casts the selection.
						getOk().setEnabled(item!=null);
					}

				};
				selectionDialog.build(panel, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				selectionDialog.hideButtons();
				selectionDialog.resetListTopMargin();
				
				
				pageAdapter = new SelectableArrayAdapter<SetupPage2>(WidgetSetupActivity.this, R.layout.listitem) {

					@Override
					public View createItemView(int position, ViewGroup parent) {
						SetupPage2 page = getItem(position);
						RelativeLayout result = new RelativeLayout(parent.getContext());		
						// Rows are 50 high with text size 20 on large screens, and 62 with size 30
						// otherwise, all before scaling.
						int height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 50 : 62);
						AbsListView.LayoutParams par = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
						result.setLayoutParams(par);
					
						TextView text = new TextView(result.getContext());
						text.setText(page.getPageName());	
						text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
						text.setTextColor(getSelectedTextColor());
						RelativeLayout.LayoutParams textpar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						textpar.setMargins(ScreenLayout.applyScale(3), ScreenLayout.applyScale(6), 0, 0);
						text.setLayoutParams(textpar);
						result.addView(text);
						
						return result;
					

					}

				};
				
				// When initialisation is already done the pages load at once; otherwise a progress
				// indicator shows while the poller waits.
				if(IRControlApplication.getInstance().isInitialised()) {
				    loadPages();
				} else {
					showProgress();
				    ThreadPool.execute(new NoOpTask() {
						@Override
						public void run() {
							// Checks every 500 ms and stops after 40 tries, about 20 seconds. On
							// timeout nothing is posted, so the list stays empty.
							int count = 0;
							do {
								if(IRControlApplication.getInstance().isInitialised()) {
									// The list and its adapter belong to the UI thread, so loading
									// is posted there instead of running on the pool thread.
									ThreadPool.postToUiThread(new NoOpTask() {
										@Override
										public void run() {	
											loadPages();
											hideProgress();
										}
									});
									break;
								} else {
									try {
									  Thread.sleep(500);
									} catch (Exception e) {
										
									}
								}
								count = count + 1;
								if(count >= 40) {
									break;
								}
							} while(true);
						}
				    }, "Widgetsetup Startup poller");
				}
			
			}	
		};
		
		setupDialog.setTitle("IRControl Widget");
		
		
		setBackClickListener(null);
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()? 400 : 560), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 500 : 600));
		layout.addView(setupDialog);
		setupDialog.getOk().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				Context context = WidgetSetupActivity.this;
				final AppWidgetManager appManager = AppWidgetManager.getInstance(context);
				SetupPage2 selected = (SetupPage2) selectionDialog.getSelectedItem();
				Log.log("Link Widget "+widgetId+" to Page "+selected.getFileName(), LogCategory.REMOTEVIEW);
				
			    // The page's file name is saved under "WidgetID" plus the widget id, for example
			    // "WidgetID17", and commit writes it before the activity finishes.
			    SharedPreferences.Editor preference = getSharedPreferences("IRControlSettings",Context.MODE_PRIVATE).edit();
			    preference.putString("WidgetID"+widgetId,selected.getFileName());
			    preference.commit();

				
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// RESULT_OK with the widget id tells the host to keep the widget. Cancel finishes
				// with the default canceled result, so the host drops the new widget.
				setResult(RESULT_OK, resultValue);
				finish();
			}	
		});
		
		setupDialog.getCancel().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				finish();
			}
		});
		
	}
}
