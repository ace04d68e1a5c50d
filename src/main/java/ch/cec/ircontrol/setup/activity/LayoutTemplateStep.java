/*
 * Drives a two-stage setup page that creates a page from a predefined template. In the first stage
 * the user picks a page type and fills in its form. For a layout template, continue commits the
 * template on a worker thread and then slides in a second stage. That stage lists each control and
 * its IR actions, built by TemplateRowAdapter. Back slides the first stage in again, and continue
 * on the second stage reports the template name and finishes through onOk. currentPage tells which
 * stage is visible and decides what continue does.
 */
package ch.cec.ircontrol.setup.activity;

import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.layouttemplate.BluesoundPage;
import ch.cec.ircontrol.setup.layouttemplate.LayoutTemplatePage;
import ch.cec.ircontrol.setup.layouttemplate.PageContent;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.HashMap;

public class LayoutTemplateStep extends SetupPageBase {
	private SetupPage2 owner;
	
	private RelativeLayout previewLayout;
	private RelativeLayout controlsLayout;
	
	private RelativeLayout pageLayout;
	private RelativeLayout templateContainer;
	private PageContent selectedItem;
	private LayoutTemplatePage layoutTemplate;
	private PageState currentPage;
	
	/**
	 * TemplateRowAdapter fills this map for each row that has bindings. The picker and learn
	 * dialogs look up the row's item here to tick its box after binding a command. Keys are layout
	 * items, so a rebuilt row view replaces the earlier box for the same item.
	 */
	final HashMap<LayoutTemplatePage.LayoutItem, CheckBox> commandCheckBoxes = new HashMap<LayoutTemplatePage.LayoutItem, CheckBox>();
	
	/**
	 * Which of the two stages is showing; advancePage uses it to choose between analysing the
	 * template and finishing.
	 */
	private enum PageState {
		selectPage,
		matchCommandPage
	}
	
	/**
	 * Undoes the slide from advancePage over the same 700 ms. The preview returns to offset 0 and
	 * the controls panel moves one screen width to the right, off the edge. The state goes back to
	 * selectPage, so the next continue analyses the template again.
	 */
	private void returnToSelectPage() {
		previewLayout.animate().translationX(0).setDuration(700).start();
		controlsLayout.animate().x(ScreenLayout.getScreenWidth()).setDuration(700).start();
		setFinishState(false);
		currentPage = PageState.selectPage;
	}
	
	private void advancePage() {
		if (currentPage.equals(PageState.selectPage)) {
			//here we analyze the template and build a list of controls that we can transfer to a layout page.
			setBusy(true);
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					try {
						// currentPage moves to matchCommandPage only when commit returns normally;
						// a thrown exception is logged and leaves it at selectPage.
						layoutTemplate.commit();
						currentPage = PageState.matchCommandPage;
					}
					catch (final Exception ex) {
						Log.logThrowable("Error while generate Page Template matching table", LogCategory.CORE, ex);
					}
					
					// Views may only be changed on the UI thread, so building the matching page,
					// the slide animations and the button updates are posted there.
					ThreadPool.postToUiThread(new NoOpTask() {
						@Override
						public void run() {
							try {
								buildMatchingPage(pageLayout);
								
								// The preview slides left by one screen width. The controls panel
								// is placed at the right edge and slides to x 0, both over 700 ms.
								previewLayout.animate().translationX(-ScreenLayout.getScreenWidth()).setDuration(700).start();
								controlsLayout.setX(ScreenLayout.getScreenWidth());
								controlsLayout.animate().x(0).setDuration(700).start();
								
								setBusy(false);
								// Back was disabled when the layout template was chosen and
								// becomes usable only now that the second stage is visible.
								getBackButton().setEnabled(true);
								setFinishState(true);
							}
							catch (final Exception ex) {
								Log.logThrowable("Error while analyzing template page", LogCategory.CORE, ex);
								// Nothing after the failing call runs, so the slide and the button
								// changes are skipped; only the busy state is cleared.
								setBusy(false);
							}
						}
					});
					
				}
			}, "Template Page Analyzer");
		} else if (currentPage.equals(PageState.matchCommandPage)) {
	        // In the second stage, the chosen template's name is reported before the page finishes
	        // through onOk and closes.
	        String pageTemplate = layoutTemplate.getSelectedTemplate().getName();
			CccReporter.reportMessage(pageTemplate);
			onOk();
			
			closePage();
		}
	}
	
	/**
	 * Builds the second stage inside the given layout: a header, a list panel of template items
	 * and the column titles. Positions depend on screen size and orientation. Each call creates a
	 * new controlsLayout and adds it to the layout.
	 */
	private void buildMatchingPage(RelativeLayout layout) {
		//mapping controls to commands:
		
		
		controlsLayout = new RelativeLayout(layout.getContext());
		LayoutParams controlsLayoutLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		controlsLayout.setLayoutParams(controlsLayoutLp);
		
		layout.addView(controlsLayout);
		
		//add header line
		TextView tmp = new TextView(controlsLayout.getContext());
		tmp.setText("Select the controls to transfer to your layout page");
		tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		tmp.setTextColor(NamedColors.defaultColor);
		LayoutParams tmpLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tmpLp.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(10), 0, 0);
		tmp.setLayoutParams(tmpLp);
		controlsLayout.addView(tmp);
		
		final ListPanel listPanel = new ListPanel("Controls") {};
		
        final TemplateRowAdapter rowAdapter = new TemplateRowAdapter(this, layout.getContext(), R.drawable.listitem);
        
        // Large screens place the list at y 50. Small portrait screens place it at y 70. Landscape
        // uses a fixed width of 740 (large) or 1100 (small) scaled units instead of the full
        // width.
        if (ScreenLayout.isLargeScreen()) {
        	if (ScreenLayout.isPortrait()) {
        		listPanel.build(controlsLayout, ScreenLayout.applyScale(10), ScreenLayout.applyScale(50), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        	} else {
        		listPanel.build(controlsLayout, ScreenLayout.applyScale(10), ScreenLayout.applyScale(50), ScreenLayout.applyScale(740), LayoutParams.MATCH_PARENT, true);
        	}
        } else {
        	if (ScreenLayout.isPortrait()) {
        		listPanel.build(controlsLayout, ScreenLayout.applyScale(10), ScreenLayout.applyScale(70), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        	} else {
        		listPanel.build(controlsLayout, ScreenLayout.applyScale(10), ScreenLayout.applyScale(50), ScreenLayout.applyScale(1100), LayoutParams.MATCH_PARENT, true);
        	}
        }
		LayoutParams listLp = (LayoutParams)listPanel.getContainer().getLayoutParams();
		listLp.bottomMargin = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 90);
		listPanel.resetListTopMargin();
        
        listPanel.hideButtons();
        
        listPanel.setDataAdapter(rowAdapter);
        
        RelativeLayout listContainer = listPanel.getContainer();
        
        // The Action column title is left out on small portrait screens, where each row places the
        // action under the control name instead of in its own column.
        if (ScreenLayout.isLargeScreen() || !ScreenLayout.isPortrait()) {
	        tmp = new TextView(listContainer.getContext());
	        tmpLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        tmp.setText("Action (Control)");
	        tmpLp.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 200 : 330), ScreenLayout.applyScale(12), 0, 0);
	        tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
	        tmp.setTextColor(NamedColors.defaultColor);
	        tmp.setLayoutParams(tmpLp);
	        listContainer.addView(tmp);
        }
        
        tmp = new TextView(listContainer.getContext());
        tmp.setText("Command (Device)");
        tmpLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The x positions match the command cell in TemplateRowAdapter: 250 on small portrait, 350
        // on large screens and 600 on small landscape. Small portrait screens are caught by the
        // first branch, so the last branch is reached only on small landscape.
        if (!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait()) {
        	tmpLp.setMargins(ScreenLayout.applyScale(250), ScreenLayout.applyScale(16), 0, 0);
        } else if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait()) {
        	tmpLp.setMargins(ScreenLayout.applyScale(350), ScreenLayout.applyScale(12), 0, 0);
        } else {
        	tmpLp.setMargins(ScreenLayout.applyScale(600), ScreenLayout.applyScale(16), 0, 0);
        }
        tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        tmp.setTextColor(NamedColors.defaultColor);
        tmp.setLayoutParams(tmpLp);
        listContainer.addView(tmp);
        
		// Rows are filled from getAllItems in a later UI-thread pass via post, after the list
		// panel and headers have been added.
		layout.post(new Runnable() {
			@Override
			public void run() {
				rowAdapter.addAll(layoutTemplate.getAllItems());
			}
		});
	}
	
	public PageContent getSelectedPage() {
		return selectedItem;
	}
	
	/**
	 * Used by the row adapter and the click listeners to reach the template's target device.
	 */
	LayoutTemplatePage getLayoutTemplate() {
		return layoutTemplate;
	}
	
	@Override
	public String getHelpUrl(String langCode) {
		if ("de".equals(langCode)) {
			return "http://docs.example/handbuch/layout-editor/layout-vorlagen/";
		}
		return "http://docs.example/manual/layout-editor/layout-templates/";
	}
	
	@Override
	public void buildContent(RelativeLayout layout) {
		// Each build starts at the first stage, and pageLayout is kept so advancePage can later
		// build the matching page into it.
		currentPage = PageState.selectPage;
		
		pageLayout = layout;
	
		//we build two pages: the first one is to select the template, and then we replace this by a page for mapping
		//controls onto commands.
		
		previewLayout = new RelativeLayout(layout.getContext());
		LayoutParams previewLayoutLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		previewLayout.setLayoutParams(previewLayoutLp);
		
		layout.addView(previewLayout);
		
		final FormBuilder builder = new FormBuilder(previewLayout, 3);
	    
	    builder.setDarkTheme();
	    
	    builder.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
	    if (ScreenLayout.isLargeScreen()) {
	        builder.setColumnWidths(new int[] {
	        		ScreenLayout.applyScale(200),
	        		ScreenLayout.applyScale(300),
	        		ScreenLayout.applyScale(100)
	        });
	    } else {
	        builder.setColumnWidths(new int[] {
	        		ScreenLayout.applyScale(280),
	        		ScreenLayout.applyScale(350),
	        		ScreenLayout.applyScale(100)
	        });
	    }
	    builder.setCurrentY(ScreenLayout.applyScale(20));
	    
	    builder.addSimpleLabel("Page Type");
	    ComboBox pageTypeBox = builder.addComboBoxInline();
	    
	    // An owner of the View page type may only choose a layout template; other owners get every
	    // page type from PageContent.
	    if (PageType2.View.name().equals(owner.getPageType())) {
		    pageTypeBox.setInput(new PageContent.PageType[] {
		                new PageContent.PageType(LayoutTemplatePage.class, "Layout Template")
		            });
	    } else {
		    pageTypeBox.setInput(PageContent.createPageTypes());
	    }
	    builder.nextRow();
	    
	    // The selected page's form is built into this fixed-height holder of 350 scaled units
	    // under the page type row, so switching type only needs to clear the holder.
	    templateContainer = new RelativeLayout(builder.getContainer().getContext());
	    LayoutParams templateContainerLp = new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenLayout.applyScale(350));
	    templateContainerLp.setMargins(0, builder.getCurrentY(), 0, 0);
	    templateContainer.setLayoutParams(templateContainerLp);
	    builder.getContainer().addView(templateContainer);
	    
	    // From here on the builder adds rows into templateContainer, not into the preview layout.
	    builder.setContainer(templateContainer);
	    
	    pageTypeBox.addSelectionListener(new ComboBox.SelectionListener() {
			@Override
			public void onSelectionChanged(Object newSelection, int position) {
				// Removes the previous page's fields before the new page is attached at y 0.
				templateContainer.removeAllViews();
		          
	            selectedItem = ((PageContent.PageType)newSelection).createPage();
	            selectedItem.setEditState(EditMode.create);
	            
	            builder.setCurrentY(0);
	            selectedItem.attach(builder);
	            builder.setValidator(selectedItem);
	            
	            builder.refresh();
	            
	            // A layout template uses the two-stage flow. OK stays disabled, and back and
	            // continue start disabled and are rewired to returnToSelectPage and advancePage.
	            // The form's state listener later enables continue once the input is valid.
	            if (selectedItem instanceof LayoutTemplatePage) {
	            	layoutTemplate = (LayoutTemplatePage)selectedItem;
	            	
	            	setSystemNavigationVisible(false);

				    hideKeyboard();
				    showNavigationBar();

	            	getOkButton().setEnabled(false);
					
					getBackButton().setEnabled(false);
					getBackButton().setOnClickListener(new ThrottledClickListener() {
						@Override
						public void onThrottledClick(View v) {
							returnToSelectPage();
						}
					});
					
					getContinueButton().setEnabled(false);
					getContinueButton().setOnClickListener(new ThrottledClickListener() {
						@Override
						public void onThrottledClick(View v) {
							advancePage();
						}
					});
	            } else {
		            // Other page types finish in one step, with the system navigation shown.
		            setSystemNavigationVisible(true);
		            
				    reset();
	            }

	            builder.nextRow();
			}
	    });
	    addOkButton();
	    
	    setTitle("Use predefined Page Template");
	    
	    // Validation decides which button becomes usable. A Bluesound page finishes directly
	    // through OK. Every other page type keeps OK disabled and enables continue instead, which
	    // is null-checked because it may be absent.
	    builder.setStateListener(new FormBuilder.StateChangeListener() {
	        @Override
	        public void onStateChanged(Validator sender, boolean isValid) {
	        	//must enable ok button when bluesound template is selected
	        	if (selectedItem instanceof BluesoundPage) {
		            getOkButton().setEnabled(isValid);
	        	} else {
		            getOkButton().setEnabled(false);
	        		if (getContinueButton() != null) {
	        			getContinueButton().setEnabled(isValid);
	        		}
	        	}
	        }
	    });
	    
	    // OK finishes the step directly; the state listener enables it only for a valid Bluesound
	    // page.
	    getOkButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				onOk();
			}
	    });
	}
	
    public void setOwner(SetupPage2 owner) {
    	this.owner = owner;
    }
    
    @Override
    public void onOk() {
    	super.onOk();
    }
    
}
