/*
 * Runs a setup screen with two list panels: the pages, sorted case-insensitively by name, and the
 * fragments (sections) of the selected page. On large screens it adds a live preview pane with an
 * on/off switch. Selecting a page loads its sections on a worker thread through loadFragments and,
 * when the pane exists, rebuilds the preview through showPreview, which renders the header, the
 * page and the first subpage with PageBuilder on another worker thread. Page and fragment changes
 * run through dialog and editor subclasses whose OK or Yes callbacks update the adapters and then
 * call markPagesChanged and savePages. The activity field set in onAttach is read by nearly every
 * method. The preview fields are shared state between showPreview, clearPreview and
 * onConfigurationChanged.
 */
package ch.cec.ircontrol.setup;

import androidx.fragment.app.Fragment;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.activity.CopyPageActivity;
import ch.cec.ircontrol.setup.activity.PageEditActivity;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/** Setup fragment listing the pages and their fragments, with a page preview on large screens. */
public class PageSetupFragment extends Fragment
{
	/**
	 * Host activity, assigned in onAttach only when the context is not a SetupHost. Dialogs,
	 * editors, the busy spinner and the settings lookup all go through it.
	 */
	private SetupActivity activity;
	
  /**
   * Root container inflated from fragment_page_setup; both list panels and every preview view are
   * added into it.
   */
  private RelativeLayout contentLayout;
  /**
   * Title layout looked up on the host activity. Its context builds both adapters, and its
   * postDelayed schedules the main page editor.
   */
  private RelativeLayout titleLayout;
  
  /**
   * Left or top panel listing every setup page; its selection drives the fragment list and the
   * preview.
   */
  private ListPanel pageList;
  private SelectableArrayAdapter<SetupPage2> pageAdapter;
  
  /**
   * Extra button inserted into the page list's button row; it is enabled only while a page is
   * selected.
   */
  private IconButton copyButton;

  /**
   * Panel listing the sections of the page currently selected in pageList.
   */
  private ListPanel fragmentList;
  private SelectableArrayAdapter<SetupPage> fragmentAdapter;

  /**
   * Orientation recorded at the last layout pass; onConfigurationChanged compares against it and
   * redoes the layout only when it has flipped.
   */
  private boolean portrait;

  /**
   * Dark gray preview pane, created only on large screens. Callers test it for null to know
   * whether a preview exists at all.
   */
  private RelativeLayout previewLayout;
  /**
   * Child of previewLayout, rebuilt on every showPreview call and removed again by clearPreview;
   * it holds the header, page and subpage layouts.
   */
  private RelativeLayout previewContainer;
  /**
   * Transparent overlay for the first subpage, added last so it draws above pageLayout.
   */
  private RelativeLayout subpageLayout;
  private RelativeLayout pageLayout;
  /**
   * Header strip of the preview; it stays null for page types without a title, and the render
   * thread tests it before drawing the header.
   */
  private RelativeLayout headerLayout;
  /**
   * Overlay placed exactly over previewLayout that swallows every touch. It shows a gray border
   * with a "Preview" label while rendering and turns transparent once rendering completes.
   */
  private RelativeLayout previewFrame;
  private RelativeLayout switchContainer; 
  private TextView previewStatus;
  
  /**
   * Switch whose state is stored as the PagePreview setting; showPreview returns at once while it
   * is unchecked.
   */
  private ShiftToggleButton previewSwitch;
  /**
   * PageBuilder of the current preview; clearPreview destroys it and nulls it before a new one is
   * made.
   */
  private PageBuilder previewRenderer;
  /**
   * Progress counter for the preview render. showPreview increments it by 100 before starting the
   * worker, the worker decrements it by 100, and its onComplete callback clears the frame.
   */
  private Loader previewAnimator;
  /**
   * PageScaler for the selected page, shared by the header size calculation and the render thread.
   */
  private ScreenLayout previewScale;
    
  /** Suggests to create an initial page navigation on main page. */
  private void promptNavigation()
  {
    // On Yes, the main page is loaded, its content is reset and its load is finished before the
    // change is flagged and saved.
    YesNoDialog2 yesNoDialog = new YesNoDialog2(getActivity())
    {
      @Override
      public void onYesClicked()
      {
        super.onYesClicked();
        // "Main.xml" is the main page's file name, the same name the delete handler checks to
        // protect the main page.
        SetupPage2 mainPage = SetupDataManager.getInstance().getSetup("Main.xml");
        // Sections must be loaded before resetMainPageContent touches the page; 2 is the argument
        // used by every initialize call here.
        mainPage.initialize(2);
        SetupDataManager.getInstance().resetMainPageContent(false);
        mainPage.finishLoad();
        markPagesChanged();
        savePages();
      }
    };
    yesNoDialog.setTitle("Navigation");
    yesNoDialog.addMessage("Do you want to create a page navigation on main page?");
    yesNoDialog.show();
  }
  
  /** Tells the user that the main page can't be deleted and offers to rebuild it. */
  private void confirmDeleteMainPage()
  {
    // The main page cannot be removed, so this dialog only explains that and offers to rebuild it
    // through the page editor.
    YesNoDialog2 dlg = new YesNoDialog2(this.activity)
    {
      @Override
      public void fillContent(RelativeLayout panel, Object data)
      {
        super.fillContent(panel, data);
        
        TextView text = new TextView(panel.getContext());     
        text.setText("You can't delete the main page!");
        text.setTextColor(NamedColors.defaultColor);
        // Text size is 20 on large screens and 30 otherwise, scaled through ScreenLayout.textSize
        // and given in pixels.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen()? 20: 30));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(26), ScreenLayout.applyScale(13), 0);
        text.setLayoutParams(params);
        
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        
        panel.addView(text);
        
        text = new TextView(panel.getContext());     
        text.setText("Creating a new one instead?");
        text.setTextColor(NamedColors.defaultColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen()? 20: 30));
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The second line sits 82 scaled units from the top, below the first line at 26, so the
        // two texts do not overlap.
        params.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(82), ScreenLayout.applyScale(13), 0);
        text.setLayoutParams(params);
        
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        
        panel.addView(text);
        
        setTitle("Delete Main Page");
      }
      
      @Override
      public void onYesClicked()
      {
        // Stores TRUE as the dialog result before the base handler runs.
        setResult(Boolean.TRUE);   
        super.onYesClicked();
      }
    };

    // The callback ignores the result value and opens the editor for any result it receives.
    dlg.show().setCallback(new DialogActivity.ResultCallback()
    {
      @Override
      public void onResult(Object result)
      {
        // The editor is opened 200 ms later on the title layout's message queue, not inline in the
        // callback.
        titleLayout.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            SetupPage2 page = activity.getSettings().getSetup("Main.xml");              
            // The main page's base size is reset to the current screen size before editing, so the
            // rebuilt default matches this device.
            page.setBasePageHeight(ScreenLayout.getScreenHeight());
            page.setBasePageWidth(ScreenLayout.getScreenWidth());
    
            PageEditActivity editor = new PageEditActivity()
            {
              @Override
              public void onOk()
              {
                super.onOk();
                // Only on OK is the page rebuilt from defaults and finished, and only then is the
                // change flagged and saved.
                page.rebuildDefault();
                page.finishLoad();
                
                markPagesChanged();
                
                // The fragment adapter is only notified here, not cleared or refilled.
                fragmentAdapter.notifyDataSetChanged();
                savePages();
              }
            };
            editor.setPage(page);
            editor.openDataPage();
          }            
        }, 200);              
      }
    }); 
  }

  /** Copy a page as new page. */
  private void copyPage(final SetupPage2 page)
  {
    // On OK the copy is registered through movePage and addPage, reported, loaded with
    // initialize(2), saved, and finally inserted in sorted position in the page list.
    final CopyPageActivity editor = new CopyPageActivity()
    {
      @Override
      public void onOk()
      {
        super.onOk();
        SetupPage2 newPage = getCopyPage();
   
        SetupDataManager.getInstance().movePage(page, newPage);
        SetupDataManager.getInstance().addPage(newPage);
        CccReporter.reportSetup(newPage);
        
        // The fragment list is emptied because insertPageSorted changes the selection to the new
        // page.
        fragmentAdapter.clear();
        newPage.initialize(2);
          
        markPagesChanged();
        savePages();
        
        insertPageSorted(newPage);
      }
    };    
    editor.setSourcePage(page);
    editor.openDataPage();
  }

  @Override
  public void onAttach(Context activity)
  {
    super.onAttach(activity);

    // A SetupHost context leaves activity unset, since the cast only fills an unused local. Any
    // other context must be a SetupActivity, or the cast throws ClassCastException.
    if (activity instanceof SetupHost)
    {
      @SuppressWarnings("unused")
      SetupHost flipActivity = (SetupHost)activity;
    }
    else
      this.activity = (SetupActivity)activity;    
  }
  
  /**
   * Called from onDetach. The only resources it frees are the preview views and the renderer.
   */
  private void releaseResources()
  {
    clearPreview();
  }
  
  /** Adds a fragment to current page. */
  private void addFragment(final SetupPage2 page)
  {
    // Notification pages are later stripped down to NOTIFICATION and BIGNOTIFICATION types only.
    boolean isNotification = "Notification".equals(page.getPageType());
    
    // Determine available fragment types.
    ArrayList<PageType> types = new ArrayList<PageType>();
    
    // Walks every PageType and keeps those the page may still receive. A type is kept only if the
    // page lacks it and it is not COMPOSITE or ELEMENT, and then only if the type rule below
    // allows it.
    for (PageType type: PageType.values())
    {
      if (page.getSection(type) == null 
      && (!type.equals(PageType.COMPOSITE))
      && (!type.equals(PageType.ELEMENT)))
        
      {
        // CONTEXT and the subpage contexts CONTEXT1 to CONTEXT3 exclude each other. Example: a
        // page with SUBPAGE1 and CONTEXT1 is not offered CONTEXT.
        if (type.equals(PageType.CONTEXT))
          if (page.getSection(PageType.CONTEXT1) == null && page.getSection(PageType.CONTEXT2) == null && page.getSection(PageType.CONTEXT3) == null)
            types.add(type);
          else
            ; // No context while subpages 1-3 have one.
        else if (type.equals(PageType.CONTEXT1))
        {
          // CONTEXTn needs its SUBPAGEn and no page-wide CONTEXT. Example: with SUBPAGE1 and
          // SUBPAGE2 present, CONTEXT1 and CONTEXT2 are offered but CONTEXT3 is not.
          if (page.getSection(PageType.CONTEXT) == null && page.getSection(PageType.SUBPAGE1) != null)
            types.add(type);
        }
        else if (type.equals(PageType.CONTEXT2))
        {
          if (page.getSection(PageType.CONTEXT) == null && page.getSection(PageType.SUBPAGE2) != null)
            types.add(type);
        }
        else if (type.equals(PageType.CONTEXT3))
        {
          if (page.getSection(PageType.CONTEXT) == null && page.getSection(PageType.SUBPAGE3) != null)
            types.add(type);
        }
        else
        if (type.equals(PageType.SUBPAGE2))
        {
          // SUBPAGE2 is offered only once subpage 1 exists.
          if (page.getSection(PageType.SUBPAGE1) != null)
            types.add(type);
        }
        else
        if (type.equals(PageType.SUBPAGE3))
        {
          // SUBPAGE3 requires both earlier subpages, so subpages are always offered in order 1, 2,
          // 3.
          if (page.getSection(PageType.SUBPAGE1) != null && page.getSection(PageType.SUBPAGE2) != null)
            types.add(type);
        }
        else
        if (type.equals(PageType.VIEW))
        {
          // Must not add view key again.
        }
        else if (type.equals(PageType.WIDGET))
        {
          // A WIDGET section is offered only on Widget pages. NOTIFICATION and BIGNOTIFICATION
          // reach the last branch and are offered only on Notification pages; every other absent
          // type is offered unconditionally.
          if ("Widget".equals(page.getPageType()))
            types.add(type);
        }
        else if (!type.equals(PageType.NOTIFICATION)
              && !type.equals(PageType.BIGNOTIFICATION))
          types.add(type);
        else if ("Notification".equals(page.getPageType()))
          types.add(type);
      }
      
      // Notification pages only take notification fragments.
      if (isNotification)
      {
        // Runs for every type, present or not. ArrayList.remove with a type that was never added
        // leaves the list unchanged.
        if (!type.equals(PageType.NOTIFICATION)
        &&  !type.equals(PageType.BIGNOTIFICATION))
          types.remove(type);
      }
    }   
    
    // With nothing left to add, no dialog appears and the click has no visible effect.
    if (types.size() == 0)
      return;
        
    // Let user pick the type.
    SetupDialog dlg = new SetupDialog(this.activity, 
        ScreenLayout.applyScale(ScreenLayout.isLargeScreen()? 450: 680), 
        ScreenLayout.applyScale(ScreenLayout.isLargeScreen()? 280: 400))
    {
      // Combo box of the dialog, filled with the allowed types and read in onOkClicked.
      private ComboBox typeCombo;
      
      @Override
      public void fillContent(RelativeLayout panel, Object data)
      {
        FormBuilder form = new FormBuilder(panel, 2);
        
        form.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen()? 20: 30));
        form.setDarkTheme();
        
        form.setCurrentY(ScreenLayout.applyScale(50));
        form.setMarginLeft(ScreenLayout.applyScale(30));
        
        if (ScreenLayout.isLargeScreen())
          form.setColumnWidths(new int[] { ScreenLayout.applyScale(150), ScreenLayout.applyScale(200) });
        else
          form.setColumnWidths(new int[] { ScreenLayout.applyScale(220), ScreenLayout.applyScale(320) });
        
        form.addSimpleLabel("Fragment Type");
        typeCombo = form.addComboBoxInline();
        // The combo lists exactly the types computed above, in PageType declaration order.
        typeCombo.setInput(types.toArray());
        form.setFocusStyle(typeCombo, true);
      }
      
      @Override
      public void onOkClicked()
      {
        // Without a selection nothing happens, and the dialog stays open because super.onOkClicked
        // is not reached.
        if (typeCombo.getSelectedItem() != null)
        {
          PageType type = (PageType)typeCombo.getSelectedItem();

          // The section is created on the page first and then fetched back, so the adapter holds
          // the page's own section object.
          page.addSection(type);
          fragmentAdapter.add(page.getSection(type));
          
          // Subpage 1 is added together with subpage 2.
          if (type.equals(PageType.SUBPAGE1))
          {
            // Choosing SUBPAGE1 also creates SUBPAGE2, since SUBPAGE2 is otherwise only offered
            // after SUBPAGE1 exists.
            page.addSection(PageType.SUBPAGE2);
            fragmentAdapter.add(page.getSection(PageType.SUBPAGE2));
          }
          
          // finishLoad follows each change to the section set, as in the delete and rebuild paths.
          page.finishLoad();
          markPagesChanged();
          
          super.onOkClicked();
      
          savePages();
        }
      }
    };
    dlg.show();
    dlg.setTitle("Create Fragment");
    // OK is enabled once the dialog is shown, since the combo already holds at least one type.
    dlg.getOk().setEnabled(true);
  }
  
  /** Remove current preview content. */
  private void clearPreview()
  {
    // The renderer is destroyed first, then the container is taken out of the pane, then the page
    // and subpage layouts are emptied. Every field is nulled, so a repeated call is a no-op. The
    // header layout goes with the container.
    if (previewRenderer != null)
    {
      previewRenderer.destroy();
      previewRenderer = null;
    }
    
    if (previewContainer != null)
    {
      previewContainer.removeAllViews();
      previewLayout.removeView(previewContainer);

      previewContainer = null;
    }

    if (pageLayout != null)
    {
      pageLayout.removeAllViews();
      pageLayout = null;
    }
      
    if (subpageLayout != null)
    {
      subpageLayout.removeAllViews();
      subpageLayout = null;
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // Only the orientation matters here; other configuration changes fall through without touching
    // the layout.
    super.onConfigurationChanged(newConfig);
    
    // portrait holds the last isPortrait(); layouts are only redone when orientation
    // has flipped since the last check.
    if (portrait != ScreenLayout.isPortrait())
    {
      portrait = ScreenLayout.isPortrait();
      // Large screens reposition both lists, the switch and the preview pane, using the same
      // bounds that onCreateView uses for the new orientation.
      if (ScreenLayout.isLargeScreen())
      {
        RelativeLayout.LayoutParams params;
        
        if (ScreenLayout.isPortrait())
        {
          pageList.setContainerBounds(0, ScreenLayout.applyScale(13), ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(570));
          fragmentList.setContainerBounds(ScreenLayout.applyScale(13), ScreenLayout.applyScale(630), ScreenLayout.applyScale(400), ViewGroup.LayoutParams.MATCH_PARENT);

          params = (RelativeLayout.LayoutParams)switchContainer.getLayoutParams();
          params.setMargins(ScreenLayout.applyScale(360), ScreenLayout.applyScale(840), 0, 0);
          // In portrait the switch is also bottom-aligned; the landscape branch removes that rule
          // so the margin alone places it.
          params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          switchContainer.setLayoutParams(params);

          params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(300), ScreenLayout.applyScale(480));
          params.setMargins(ScreenLayout.applyScale(460), ScreenLayout.applyScale(630), 0, 0);
        }
        else
        {
          pageList.setContainerBounds(0, ScreenLayout.applyScale(13), ScreenLayout.applyScale(650), ViewGroup.LayoutParams.MATCH_PARENT);
          fragmentList.setContainerBounds(ScreenLayout.applyScale(700), ScreenLayout.applyScale(13), ScreenLayout.applyScale(550), ScreenLayout.applyScale(300));   
          
          params = (RelativeLayout.LayoutParams)switchContainer.getLayoutParams();
          params.setMargins(ScreenLayout.applyScale(1220), ScreenLayout.applyScale(330), 0, 0);
          params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          switchContainer.setLayoutParams(params);
          
          params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(480), ScreenLayout.applyScale(300));
          params.setMargins(ScreenLayout.applyScale(700), ScreenLayout.applyScale(320), 0, 0);   
        }

        // The same params object sizes both the pane and its touch-blocking frame, so the frame
        // keeps covering the pane exactly.
        previewLayout.setLayoutParams(params);
        previewFrame.setLayoutParams(params);
          
        // Rebuild the preview once layout is finished.
        if (pageList.getSelectedItem() != null)
        {
          // The preview is rebuilt only after the next global layout pass, so it renders into the
          // resized pane. The listener removes itself, so it fires once per orientation change.
          ViewTreeObserver observer = previewLayout.getRootView().getViewTreeObserver();
          observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
          {
            @Override
            public void onGlobalLayout()
            {
              ViewTreeObserver obs = previewLayout.getRootView().getViewTreeObserver();
              
              obs.removeOnGlobalLayoutListener(this);
              
              showPreview();
            }
          });  
        }        
      }
      else
      if (ScreenLayout.isPortrait())
      {
        pageList.setContainerBounds(0, ScreenLayout.applyScale(13), ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(700));
        fragmentList.setContainerBounds(ScreenLayout.applyScale(13), ScreenLayout.applyScale(730), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);            
      }
      else
      {
        pageList.setContainerBounds(0, ScreenLayout.applyScale(13), ScreenLayout.applyScale(700), ViewGroup.LayoutParams.MATCH_PARENT);
        fragmentList.setContainerBounds(ScreenLayout.applyScale(750), ScreenLayout.applyScale(13), ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(300));   
      }
      
      // Invalidating forces new item views, since row heights and fonts depend on screen class;
      // the page list is then scrolled back to its selection.
      pageAdapter.notifyDataSetInvalidated();
      pageList.scrollToPosition(pageList.getSelectedPosition());
      
      fragmentAdapter.notifyDataSetInvalidated();
    }
  }  

  /** Reads in all page fragments. */
  private void loadFragments(final SetupPage2 page)
  {
    // A null page, as sent when the selection is cleared, leaves the list and the spinner
    // untouched.
    if (page != null)
    {
      // The spinner is turned off again inside the UI-thread post once the sections are in the
      // adapter.
      this.activity.setWheelSpinning(true);

      // Cleared at once so the previous page's sections disappear while the new ones load.
      fragmentAdapter.clear();

      final NoOpTask loadTask = new NoOpTask()
      {
        @Override
        public void run()
        {
          // Page initialization runs on a worker thread; the adapter is filled afterwards through
          // postToUiThread.
          page.initialize(2);
  
          ThreadPool.postToUiThread(new NoOpTask()
          {
            @Override
            public void run()
            {
              // Runs on the UI thread after initialize(2) has finished on the worker, so
              // getSections returns the loaded sections.
              SetupPage[] elements = page.getSections();
  
              // Cleared again right before filling, so when two loads overlap, the adapter holds
              // the sections of only one load.
              fragmentAdapter.clear();
              fragmentAdapter.addAll(elements);
  
              // Runs after the page list's own add-button logic in onItemSelected and overrides
              // it: the button ends up enabled for every type except Widget.
              fragmentList.getAddButton().setEnabled(!PageType2.Widget.name().equals(page.getPageType()));
              
              activity.setWheelSpinning(false);
            }
          });
        }
      };
      
      ThreadPool.execute(loadTask, "Page Builer");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  /** Opens the page editor for the given page. */
  public void editPage(final SetupPage2 page)
  {
    // On OK the page list is redrawn, the page's loaded sections are released and reloaded through
    // loadFragments, and the page is selected again before saving.
    final PageEditActivity editor = new PageEditActivity()
        {
          @Override
          public void onOk()
          {
            super.onOk();
            
            pageAdapter.notifyDataSetChanged();
            
            // release drops the loaded sections; loadFragments below calls initialize(2) again to
            // reload them.
            page.release();
            fragmentAdapter.clear();
            
            markPagesChanged();
            
            // Reselect the page.
            pageList.selectItem(page);
            
            loadFragments(page);
            savePages();
          }
        };   
        
        editor.setPage(page);
        editor.openDataPage();
  }

  /** Inserts the page as item sorted. */
  public void insertPageSorted(SetupPage2 page)
  {
    // Stays -1 when no existing name sorts after the new one, which sends the page to the end.
    int index = -1;
    
    // Insert before the first page sorted after the new one.
    for (int n = 0; n < pageAdapter.getCount(); ++n)
    {
      // The comparison is case-insensitive, as in the startup sort. Example: for "alpha", "Delta",
      // "omega", inserting "beta" stops at "delta" and inserts at index 1. An equal name lands
      // after the existing one.
      if (pageAdapter.getItem(n).getPageName().toLowerCase().compareTo(page.getPageName().toLowerCase()) > 0)
      {
        pageAdapter.insert(page, n);
        index = n;
        break;
      } 
    }
            
    // An empty adapter, or a name sorting after all others, falls through to add at the end.
    if (index == -1)
      pageAdapter.add(page);
        
    // Select new page in list.
    pageList.selectItem(page);
  }

  @Override
  public android.view.View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = layoutInflater.inflate(R.layout.fragment_page_setup, container, false);

    contentLayout = (RelativeLayout)view.findViewById(R.id.fragmentcontent);
    titleLayout = (RelativeLayout)activity.findViewById(R.id.titlelayout);
    // Baseline for onConfigurationChanged's flip check.
    portrait = ScreenLayout.isPortrait();
          
    // Page list.
    pageList = new ListPanel("Pages")
    {
      @Override
      public void onItemSelected(Object selection)
      {
        // Page-level buttons follow the selection, and the fragment list is reloaded for the new
        // page; a null selection loads nothing.
        super.onItemSelected(selection);
        
        // Page buttons need a selection.
        getEditButton().setEnabled(selection != null);
        getDeleteButton().setEnabled(selection != null);
        copyButton.setEnabled(selection != null);
              
        loadFragments((SetupPage2)selection);
        
        // Disable + button for widgets.
        if (selection != null && PageType2.Widget.name().equals(((SetupPage2)selection).getPageType()))
          fragmentList.getAddButton().setEnabled(false);
        else 
        if (selection != null && PageType2.Notification.name().equals(((SetupPage2)selection).getPageType()))
        {
          // A Notification page may hold a single BIGNOTIFICATION, so the add button is disabled
          // once one exists.
          SetupPage2 page = (SetupPage2)selection;
          
          if (page.getSection(PageType.BIGNOTIFICATION) != null)
            fragmentList.getAddButton().setEnabled(false);
          else
            fragmentList.getAddButton().setEnabled(true);
        }
        else
          fragmentList.getAddButton().setEnabled(selection != null);
          
        // Update preview.
        if (selection != null && previewLayout != null)
        {
          // Small screens have no pane, so no preview is built there.
          showPreview();               
        }              
      }
    };

    pageAdapter = new SelectableArrayAdapter<SetupPage2>(titleLayout.getContext(), R.layout.listitem) 
    {
      @Override
      public View createItemView(int index, ViewGroup parent)
      {
        // Large screens use smaller rows and fonts: for example, rows 65 scaled units high instead
        // of 110.
        final int itemHeight = ScreenLayout.isLargeScreen() ? 65 : 110;
        final int horMargin = ScreenLayout.isLargeScreen() ? 55 : 100;
        final int stdFontSize = ScreenLayout.isLargeScreen() ? 20 : 26;
        final int smallFontSize = ScreenLayout.isLargeScreen() ? 18 : 12;
        final int summaryHeight = ScreenLayout.isLargeScreen() ? 18 : 54;
        final int startX = ScreenLayout.isLargeScreen() ? 280 : 20;
        
        SetupPage2 content = getItem(index);
    
        RelativeLayout panel = new RelativeLayout(parent.getContext());        
        panel.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(itemHeight)));
    
        // The name's horizontal value is 16 + 55 = 71 on large screens and 20 + 100 = 120
        // otherwise.
        addText(panel, content.getPageName(),  (ScreenLayout.isLargeScreen()? 16: 20) + horMargin, smallFontSize);
        
        // Summary line.
        setTextSize(stdFontSize);
        // Font size is switched to stdFontSize before the base-name line; its position is 280 + 55
        // = 335 on large screens and 20 + 100 = 120 otherwise.
        addText(panel,  content.getBaseName(), startX + horMargin, summaryHeight);
    
        // Default icon for ordinary pages; View, Widget and Notification page types each get their
        // own icon.
        int resourceId = R.drawable.layout;

        if (PageType2.View.name().equals(content.getPageType()))    
          resourceId = R.drawable.preferences_plugin;
        else if (PageType2.Widget.name().equals(content.getPageType()))    
          resourceId = R.drawable.user_desktop;
        else if (PageType2.Notification.name().equals(content.getPageType()))    
          resourceId = R.drawable.knotes;
          
        addImage(panel, resourceId, 10, 3, horMargin);  
            
        return panel;
      }   
    };
    
    // Initial bounds depend on screen class and orientation and match the values
    // onConfigurationChanged applies later.
    if (ScreenLayout.isLargeScreen())
    {
      if (!ScreenLayout.isPortrait())
        pageList.createDefault(contentLayout, 0, ScreenLayout.applyScale(13), ScreenLayout.applyScale(650), ViewGroup.LayoutParams.MATCH_PARENT); 
      else
        pageList.createDefault(contentLayout, 0, ScreenLayout.applyScale(13), ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(570));    
    }
    else
    {
      if (!ScreenLayout.isPortrait())
        pageList.createDefault(contentLayout, 0, ScreenLayout.applyScale(13), ScreenLayout.applyScale(700), ViewGroup.LayoutParams.MATCH_PARENT); 
      else
        pageList.createDefault(contentLayout, 0, ScreenLayout.applyScale(13), ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(700));    
    }
    // The adapter starts empty; the background task below fills it.
    pageList.setDataAdapter(pageAdapter);
    
    // Create the copy button.
    RelativeLayout panel = pageList.getContainer(); 
    // Created disabled and enabled by onItemSelected when a page is selected.
    copyButton = new IconButton(panel.getContext());
    copyButton.setBackgroundResource(R.drawable.copy);
    
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
    params.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(203), 0);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    copyButton.setLayoutParams(params);
    copyButton.setEnabled(false);
        
    panel.addView(copyButton);    

    // The copy button joins the panel's button row at position 3; resetButtons then refreshes the
    // row.
    pageList.insertButtonView(copyButton, 3);
    pageList.resetButtons();
        
    pageList.getAddButton().setOnClickListener(new ThrottledClickListener()
    {
      @Override
      public void onThrottledClick(View v)
      {
        createNewPage();
      }      
    });

    pageList.getEditButton().setOnClickListener(new ThrottledClickListener()
    {
      @Override
      public void onThrottledClick(View v)
      {
        // The edit button is enabled only with a selection, so editPage receives the selected
        // page.
        SetupPage2 selection = (SetupPage2)pageList.getSelectedItem();
        editPage(selection);
      }      
    });     

    pageList.getDeleteButton().setOnClickListener(new ThrottledClickListener()
    {
      @Override
      public void onThrottledClick(View v)
      {
        final SetupPage2 page = (SetupPage2)pageList.getSelectedItem();
        
        // The main page is never deleted; its handler offers to rebuild it instead.
        if ("Main.xml".equals(page.getFileName()))
        {
          confirmDeleteMainPage();
        }        
        else
        {
          YesNoDialog2 dlg = new YesNoDialog2(activity)
          {
            @Override
            public void onYesClicked()
            {
              // The adapter entry is removed first, then the page is removed from the settings,
              // then its files are deleted.
              pageAdapter.remove((SetupPage2)pageList.getSelectedItem());
              
              markPagesChanged();
              
              activity.getSettings().removePage(page);
              String fileName = page.getFileName();
              
              // Each subpage stores its tab in a separate file named by tabFileName. Only files
              // for existing subpages are deleted, and File.delete results are ignored.
              if (page.getSection(PageType.SUBPAGE1) != null)
              {  
                String tabFileName = page.tabFileName(fileName, PageType.SUBPAGE1);
                File file = new File(tabFileName);
                file.delete();
              }
              
              if (page.getSection(PageType.SUBPAGE2) != null)
              {  
                String tabFileName = page.tabFileName(fileName, PageType.SUBPAGE2);
                File file = new File(tabFileName);
                file.delete();
              }

              if (page.getSection(PageType.SUBPAGE3) != null)
              {  
                String tabFileName = page.tabFileName(fileName, PageType.SUBPAGE3);
                File file = new File(tabFileName);
                file.delete();
              }
              
              // The page file itself is resolved against the app's files directory.
              File desktopFile = new File(MainActivity.getAppContext().getFilesDir(), fileName);
              desktopFile.delete();
              
              // The fragment list is emptied and its edit and delete buttons are disabled.
              fragmentAdapter.clear();
              fragmentList.getEditButton().setEnabled(false);
              fragmentList.getDeleteButton().setEnabled(false);
              
              // savePages runs after the base handler so the saved state no longer contains the
              // page.
              super.onYesClicked();
              savePages();
            }
          };
          dlg.show();
          dlg.setTitle("Delete Page");
          dlg.addMessage("Delete Page " + page.getPageName() + "?");
        }
      }      
    });     

    pageList.resetButtons();
    
    copyButton.setOnClickListener(new ThrottledClickListener()
    {
      @Override
      public void onThrottledClick(View v)
      {
        copyPage((SetupPage2)pageList.getSelectedItem());
      }
    });

    fragmentList = new ListPanel("Fragments")
    {
      @Override
      public void onItemSelected(Object selection)
      {
        super.onItemSelected(selection);
        getEditButton().setEnabled(selection != null);
        
				// Delete permission depends on the section type and on its neighbours on the page.
				updateDeleteState();
      }

			// WIDGET, NOTIFICATION, unlisted types and no selection are never deletable;
			// BIGNOTIFICATION, CONTEXT and CONTEXT1 to CONTEXT3 always are. Each SUBPAGEn is
			// deletable only when no later subpage and no CONTEXTn depend on it.
			protected void updateDeleteState()
			{
			  // The page is read only in the SUBPAGE branches, which are reached only with a
			  // selected section and thus a selected page.
			  SetupPage2 page = (SetupPage2)pageList.getSelectedItem();
			  SetupPage section = (SetupPage)getSelectedItem();
			  
			  // Cannot delete mandatory fragments.
			  
        if (section == null
        || section.getType().equals(PageType.WIDGET)
        || section.getType().equals(PageType.NOTIFICATION))
          getDeleteButton().setEnabled(false);
        else if (section.getType().equals(PageType.BIGNOTIFICATION))
          getDeleteButton().setEnabled(true);
        else if (section.getType().equals(PageType.CONTEXT))
          getDeleteButton().setEnabled(true);
        else if (section.getType().equals(PageType.SUBPAGE1))
        {  
          // Example: with SUBPAGE1, SUBPAGE2 and CONTEXT2, the delete order must be CONTEXT2, then
          // SUBPAGE2, then SUBPAGE1.
          if (page.getSection(PageType.SUBPAGE2) != null)
            getDeleteButton().setEnabled(false);
          else
          if (page.getSection(PageType.CONTEXT1) != null)
            getDeleteButton().setEnabled(false);
          else
            getDeleteButton().setEnabled(true);
        }
        else if (section.getType().equals(PageType.SUBPAGE2))
        {
          if (page.getSection(PageType.SUBPAGE3) != null)
            getDeleteButton().setEnabled(false);
          else
          if (page.getSection(PageType.CONTEXT2) != null)
            getDeleteButton().setEnabled(false);
          else
            getDeleteButton().setEnabled(true);
        }
        else if (section.getType().equals(PageType.SUBPAGE3))
        {
          // Can only be deleted if its context3 is gone as well.
          if (page.getSection(PageType.CONTEXT3) != null)
            getDeleteButton().setEnabled(false);
          else
            getDeleteButton().setEnabled(true);
        }
        else if (section.getType().equals(PageType.CONTEXT1)
              || section.getType().equals(PageType.CONTEXT2)
              || section.getType().equals(PageType.CONTEXT3)
             )
        {
          // Contexts of subpages 1-3 can be removed.
          getDeleteButton().setEnabled(true);
        }
        else
          getDeleteButton().setEnabled(false);
      
			}
    };
    
    fragmentAdapter = new SelectableArrayAdapter<SetupPage>(titleLayout.getContext(), R.layout.listitem) 
    {
      @Override
      public View createItemView(int index, ViewGroup parent)
      {
        SetupPage content = getItem(index);
    
        RelativeLayout panel = new RelativeLayout(parent.getContext());        
        // Rows are 52 scaled units high on large screens and 72 otherwise; each shows only the
        // section title.
        panel.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen()? 52: 72)));
        
        addText(panel, content.getTitle(), 12, 10);
        return panel;
      }   
    };

    // Same bounds as in onConfigurationChanged for the current screen class and orientation.
    if (ScreenLayout.isLargeScreen())
    {
      if (!ScreenLayout.isPortrait())
        fragmentList.build(contentLayout, ScreenLayout.applyScale(700), ScreenLayout.applyScale(13), ScreenLayout.applyScale(550), ScreenLayout.applyScale(300), true);
      else
        fragmentList.build(contentLayout, ScreenLayout.applyScale(13), ScreenLayout.applyScale(630), ScreenLayout.applyScale(400), ViewGroup.LayoutParams.MATCH_PARENT, true);
    }
    else
    {
      if (!ScreenLayout.isPortrait())
        fragmentList.build(contentLayout, ScreenLayout.applyScale(750), ScreenLayout.applyScale(13), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
      else
        fragmentList.build(contentLayout, ScreenLayout.applyScale(13), ScreenLayout.applyScale(730), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    }
    fragmentList.setDataAdapter(fragmentAdapter);

    // The edit button of this panel gets a custom icon; its click opens the screen editor.
    fragmentList.getEditButton().setBackgroundResource(R.drawable.editscreen);
    
    fragmentList.getEditButton().setOnClickListener(new ThrottledClickListener()
    {
      @Override
      public void onThrottledClick(View v)
      {
        // The spinner started here is stopped in onResume when the screen editor returns, or at
        // once below for disabled sections.
        activity.setWheelSpinning(true);

        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity.getApplicationContext(), ScreenEditorActivity.class);
        
        final SetupPage2 page = (SetupPage2)pageList.getSelectedItem();
        final SetupPage selected = (SetupPage)fragmentList.getSelectedItem();
        
        // Sections reporting isEnabled false cannot be opened, and a message dialog says so.
        if (!selected.isEnabled())
        {
          activity.setWheelSpinning(false);

          // The dialog is attached to the application's current activity, not to this fragment's
          // host.
          Activity current = IRControlApplication.getCurrentActivity();
          MessageDialog dlg = new MessageDialog(current, "Fragment can not be edited.", ScreenLayout.applyScale(300), ScreenLayout.applyScale(200));
          dlg.show();
        }
        else
        {  
          if (page != null)
          {    
            // The listener removes itself on the first onPageReady, so it flags the pages as
            // changed once per edit.
            page.setListener(new SetupPage2.PageListener()
              {
                @Override
                public void onPageReady()
                {
                  page.setListener(null);
                  
                  markPagesChanged();
                }             
              });
          
            // The editor receives the page file name under "page" and the section type under
            // "fragment".
            bundle.putString("page", page.getFileName());
            bundle.putSerializable("fragment", selected.getType());
            intent.putExtras(bundle); 
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Started with request code 0 and no transition animation.
            activity.startActivityForResult(intent, 0);
          }
        }
      }      
    });
    
    fragmentList.getAddButton().setOnClickListener(new ThrottledClickListener()
    {
      @Override
      public void onThrottledClick(View v)
      {
        addFragment((SetupPage2)pageList.getSelectedItem());
      }      
    });    

    fragmentList.getDeleteButton().setOnClickListener(new ThrottledClickListener()
    {
      @Override
      public void onThrottledClick(View v)
      {
        // The delete button is enabled only through updateDeleteState, which requires a selection,
        // so the title is normally available here.
        final SetupPage selected = (SetupPage)fragmentList.getSelectedItem();      
        
        YesNoDialog2 dlg = new YesNoDialog2(activity)
        {
          @Override
          public void onYesClicked()
          {
            // Both the section and the page are checked again at Yes time; without them only the
            // save runs.
            if (selected != null)
            {
              SetupPage2 page = (SetupPage2)pageList.getSelectedItem();
              if (page != null)
              {  
                // finishLoad follows the section removal, matching the add path.
                page.removeSection(selected);
                page.finishLoad();
  
                fragmentAdapter.remove(selected);
                markPagesChanged();
              }
            }
                        
            super.onYesClicked();
            // savePages runs even when nothing was removed.
            savePages();
          }
        };
        dlg.show();
        dlg.setTitle("Delete Fragment");
        dlg.addMessage("Delete page fragment " + selected.getTitle() + "?");
      }      
    });      
    
    // Fragments cannot be added until a page is selected.
    fragmentList.getAddButton().setEnabled(false);
    fragmentList.resetButtons();
    
    // Load pages and add to list.
    NoOpTask listTask = new NoOpTask()
    {
      @Override
      public void run()
      {
        // Runs on a worker thread; the settings array is copied before sorting so its own order
        // stays untouched.
        final SetupPage2[] tmpSetups = activity.getSettings().getSetups();     
        final SetupPage2[] setups = Arrays.copyOf(tmpSetups, tmpSetups.length);
        
        // Case-insensitive name order, the same rule insertPageSorted uses, so later inserts keep
        // the list sorted.
        Arrays.sort(setups, new Comparator<SetupPage2>()
        {
          @Override
          public int compare(SetupPage2 element1, SetupPage2 element2)
          {
            return element1.getPageName().toLowerCase().compareTo(element2.getPageName().toLowerCase());
          }
        });
        
        // Adapter changes must happen on the UI thread, so the sorted array is handed over through
        // runOnUiThread.
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            pageAdapter.clear();
            pageAdapter.addAll(setups);
          }
        });
      } 
    };
    
    ThreadPool.execute(listTask, "Page Setup Load");
    
    // On larger screen, create preview pane.
    if (ScreenLayout.isLargeScreen())
    {
      // The pane is 300 by 480 scaled units at (460, 630) in portrait, and 480 by 300 at (700,
      // 320) in landscape.
      previewLayout = new RelativeLayout(contentLayout.getContext());
      previewLayout.setBackgroundColor(Color.DKGRAY);
      
      if (ScreenLayout.isPortrait())
      {
        params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(300), ScreenLayout.applyScale(480));
        params.setMargins(ScreenLayout.applyScale(460), ScreenLayout.applyScale(630), 0, 0);
      }
      else
      {
        params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(480), ScreenLayout.applyScale(300));
        params.setMargins(ScreenLayout.applyScale(700), ScreenLayout.applyScale(320), 0, 0);
      }
        
      previewLayout.setLayoutParams(params);
      contentLayout.addView(previewLayout);

      // The frame is added after the pane, so it lies on top of it.
      previewFrame = new RelativeLayout(contentLayout.getContext())
      {
        private RelativeLayout box;
        private TextView label;
                
        // Returning true consumes every touch, so the rendered preview cannot be clicked.
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev)
        {
          return true;
        }

        // Any opaque color shows a black inner box with a 2-pixel border and the "Preview" label;
        // TRANSPARENT hides both so the rendered page shows through.
        @Override
        public void setBackgroundColor(int color)
        {
          super.setBackgroundColor(color);
            
          if (color == Color.TRANSPARENT)
          {
            // TRANSPARENT before the box exists only changes the frame's own background.
            if (label != null)
            {
              label.setVisibility(View.INVISIBLE);
              box.setBackgroundColor(color);
            }
          }
          else
          {
            // The box and label are built on the first opaque call and only shown again on later
            // ones.
            if (box == null)
            {
              box = new RelativeLayout(getContext());
              box.setBackgroundColor(Color.BLACK);  
              
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
              params.setMargins(2, 2, 2, 2);
              box.setLayoutParams(params);   
              addView(box);
              
              label = new TextView(box.getContext());
              label.setText("Preview");
              label.setTextColor(Color.WHITE);
              label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(20));
              
              params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
              params.setMargins(0, ScreenLayout.applyScale(120), ScreenLayout.applyScale(0), 0);
              label.setLayoutParams(params);
              
              label.setTextAlignment(TEXT_ALIGNMENT_CENTER);
              
              box.addView(label);
            }
            else
            {
              label.setVisibility(View.VISIBLE);
              box.setBackgroundColor(Color.BLACK);
            }
          }
        }
      };     
            
      // This first opaque call creates the box and label.
      previewFrame.setBackgroundColor(Color.GRAY);

      if (ScreenLayout.isPortrait())
      {
        params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(300), ScreenLayout.applyScale(480));
        params.setMargins(ScreenLayout.applyScale(460), ScreenLayout.applyScale(630), 0, 0);
      }
      else
      {
        params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(480), ScreenLayout.applyScale(300));
        params.setMargins(ScreenLayout.applyScale(700), ScreenLayout.applyScale(320), 0, 0);
      }
        
      previewFrame.setLayoutParams(params);
      contentLayout.addView(previewFrame);
      
      // Add toggle button for preview on/off.     
      switchContainer = new RelativeLayout(contentLayout.getContext());   
      // The container is 89 by 80 scaled units; the switch fills the top 60, and the status text
      // sits bottom-aligned below it.
      params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(89), ScreenLayout.applyScale(80));
      
      if (ScreenLayout.isPortrait())
      {
        params.setMargins(ScreenLayout.applyScale(360), ScreenLayout.applyScale(840), 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      }
      else
        params.setMargins(ScreenLayout.applyScale(1190), ScreenLayout.applyScale(330), 0, 0);
                  
      switchContainer.setLayoutParams(params);
      contentLayout.addView(switchContainer);

      previewSwitch = new ShiftToggleButton(switchContainer.getContext());   
      params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(89), ScreenLayout.applyScale(60));
      previewSwitch.setLayoutParams(params);
      
      switchContainer.addView(previewSwitch);
      
      // The switch shows no label text; its state is shown through the background image.
      previewSwitch.setLabel("", 0);
      
      // Any stored value other than "false", including no value, counts as on.
      if ("false".equals(IRControlApplication.getSetting("PagePreview")))
      {
        previewSwitch.setBackgroundResource(R.drawable.switchoff);
        previewSwitch.setChecked(false);
      }
      else
      {
        previewSwitch.setBackgroundResource(R.drawable.switchon);
        previewSwitch.setChecked(true);
      }
      
      previewSwitch.setOnClickListener(new ThrottledClickListener()
      {
        @Override
        public void onThrottledClick(View v)
        {
          // Reads the checked state at click time; on, it rebuilds the preview for a selected
          // page, and off, it drops the preview and restores the gray frame.
          if (previewSwitch.isChecked())
          {
            previewSwitch.setBackgroundResource(R.drawable.switchon);
            previewStatus.setText("Preview on");
            
            if (pageList.getSelectedItem() != null)
              showPreview();
          }
          else
          {
            previewSwitch.setBackgroundResource(R.drawable.switchoff);
            previewStatus.setText("Preview off");
            
            clearPreview();
            previewFrame.setBackgroundColor(Color.GRAY);
          }
          
          // The new state is saved, so the next onCreateView starts with the same setting.
          IRControlApplication.putSetting("PagePreview", previewSwitch.isChecked()? "true": "false");
        }
      });
      
      // Add preview status.
      previewStatus = new TextView(switchContainer.getContext());
      previewStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(16));

      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(ScreenLayout.applyScale(4), 0, 0, 0);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      previewStatus.setLayoutParams(params); 
      
      switchContainer.addView(previewStatus);

      // Status text uses the same "false"-only rule as the switch.
      if ("false".equals(IRControlApplication.getSetting("PagePreview")))
        previewStatus.setText("Preview off");
      else
        previewStatus.setText("Preview on");
      
      previewStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(16));
      previewStatus.setTextColor(NamedColors.defaultColor);        
    }
    
    return view;
  }

  private void markPagesChanged()
  {
    // Flag 4 marks the pages as changed for the data manager.
    SetupDataManager.getInstance().addPendingFlag(4);
  }

  private void savePages()
  {
    // Persists all pages through the data manager; callers flag the change first.
    SetupDataManager.getInstance().savePages();
  }

  /** Creates a new page in setup. */
  public void createNewPage()
  {
    // On OK the new page is registered, reported, loaded, saved and inserted in sorted position.
    final PageEditActivity editor = new PageEditActivity()
    {
      @Override
      public void onOk()
      {
        super.onOk();
        
        SetupPage2 page = getPage();
        activity.getSettings().addPage(page);
        CccReporter.reportSetup(page);
      
        // The fragment list is emptied because insertPageSorted selects the new page.
        fragmentAdapter.clear();
        page.initialize(2);
        
        markPagesChanged();    
        savePages();
        insertPageSorted(page);
  
        // When the data manager reports initial content, the navigation prompt is queued through
        // postToUiThread and not shown inline.
        if (SetupDataManager.getInstance().hasInitialContent())
        {
          // Offer a navigation bar now.
          
          ThreadPool.postToUiThread(new NoOpTask()
          {
            @Override
            public void run()
            {
              promptNavigation();
            }
          });
        }
      }
    };

    editor.openDataPage();
  }

  /** Shows a fragment preview of the selected page. */
  private void showPreview()
  {
    // previewSwitch is null only on small screens, where callers do not reach this method because
    // previewLayout is null too.
    if (previewSwitch != null && !previewSwitch.isChecked())
      return;
    
    // Each call starts from an empty pane and a gray, labelled frame until the render completes.
    clearPreview();
    previewFrame.setBackgroundColor(Color.GRAY);
    
    previewContainer = new RelativeLayout(previewLayout.getContext()); 

    previewLayout.setBackgroundColor(Color.GRAY);    
    
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // The 2-pixel inset lets the gray pane show as a border around the rendered page.
    params.setMargins(2, 2, 2, 2);
    
    previewContainer.setLayoutParams(params);
    previewLayout.addView(previewContainer);
    
    // Callers check for a selection first, so page is non-null here.
    final SetupPage2 page = (SetupPage2)pageList.getSelectedItem();   
    final String fileName = page.getFileName();
    
    // Render fragments.
    previewAnimator = new Loader();
    previewAnimator.cancel();
    previewAnimator.setProgress(1);
    
    // Base page sizes feed the scaler, and the global scale goes to the ScreenLayout superclass.
    previewScale = new PageScaler(page, page.getBasePageWidth(), page.getBasePageHeight(), ScreenLayout.getScale());     
    
    // Create renderer.
    previewRenderer = new PageBuilder(fileName, previewScale, previewAnimator);

    // The header must be loaded before its fragment config is applied to headerLayout below.
    previewRenderer.loadHeader();
    
    // Height of the title rows above the page.
    int titleHeight = previewScale.scalePercent(ScreenLayout.pickColumnWidth(page.getBasePageHeight(), page.getBasePageWidth()));
    
    // Widgets, notifications and views have no header.
    if (page.getPageType().equals(PageType2.Widget.name()) || page.getPageType().equals(PageType2.Notification.name()) || page.getPageType().equals(PageType2.View.name()))
    {
      // A title height of 0 also stops the header layout from being created and rendered.
      titleHeight = 0;
    }
    
    // Now setup layouts for header, subpage and page fragments, respecting their sequence.
    pageLayout = new RelativeLayout(previewContainer.getContext());
    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // The page sits below the title strip. Example: pane 480 by 300 and base page 800 by 1280 turn
    // a value of 100 into min(100*480/800, 100*300/1280) = min(60, 23) = 23.
    params.setMargins(0, titleHeight, 0, 0);
    pageLayout.setLayoutParams(params);
    pageLayout.setBackgroundColor(Color.WHITE);
  
    previewContainer.addView(pageLayout);
    
    // The header strip is only created for page types that keep a title height.
    if (titleHeight != 0)
    {
      headerLayout = new RelativeLayout(previewContainer.getContext());
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
      params.setMargins(0, 0, 0, 0);
      headerLayout.setLayoutParams(params);
      headerLayout.setBackgroundColor(Color.WHITE);
    
      previewContainer.addView(headerLayout);
    }
    else
      headerLayout = null; 
    
    subpageLayout = new RelativeLayout(previewContainer.getContext());
    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.setMargins(0, titleHeight, 0, 0);
    subpageLayout.setLayoutParams(params);
    // Transparent, so the page below remains visible where the subpage draws nothing.
    subpageLayout.setBackgroundColor(Color.TRANSPARENT);
  
    // Subpage lies above the page.
    previewContainer.addView(subpageLayout);
        
    if (titleHeight != 0)
      previewRenderer.getFragmentConfig(PageType.HEADER).applyLayout(headerLayout);
    previewRenderer.getFragmentConfig(PageType.PAGE).applyLayout(pageLayout);
    // Tabs must be loaded before getTabFiles can report subpages.
    previewRenderer.loadTabs();
    
    // Only the first tab file is previewed; further subpages are not shown.
    if (previewRenderer.getTabFiles().length > 0)
      previewRenderer.getFragmentConfig(PageType.SUBPAGE1).applyLayout(subpageLayout);
       
    // Raised before the worker starts, so the decrement at its end is what completes the loader.
    previewAnimator.increment(100);
    
    previewAnimator.setCallback(new Loader.Callback()
    {
      @Override
      public void onComplete()
      {
        // The callback removes itself so it fires once, then makes the frame transparent on the UI
        // thread.
        previewAnimator.removeCallback(this);
        
        ThreadPool.postToUiThread(new NoOpTask()
        {
          @Override
          public void run()
          {
            previewFrame.setBackgroundColor(Color.TRANSPARENT);
          }          
        });        
      }
    });
    
    // Rendering runs off the UI thread, in header, page, subpage order, matching the layouts'
    // stacking.
    ThreadPool.execute(new NoOpTask()
    {
      @Override
      public void run()
      {
        if (headerLayout != null)
          previewRenderer.renderFragment(PageType.HEADER, headerLayout);
        previewRenderer.buildPage(previewScale, pageLayout, PageType.PAGE);
        
        if (previewRenderer.getTabFiles().length > 0)
        {
          // The subpage builder shares the main renderer's screen metrics and renderer and is
          // registered as subpage 0 before building.
          PageBuilder tab = new PageBuilder(previewRenderer.getTabFiles()[0], previewRenderer.getScreenMetrics(), previewRenderer.getRenderer());
          previewRenderer.putSubPage(0, tab);
                 
          tab.buildPage(previewScale, subpageLayout, PageType.PAGE);
        }

        // Matches the increment of 100 made before the worker started.
        previewAnimator.decrement(100);              
      }
    }, "Page Preview Processor");
  }
  
  /** Host type that does not provide a setup activity to this fragment. */
  public interface SetupHost
  {
  }

  @Override
  public void onResume()
  {
    // Stops the spinner started when the screen editor was opened.
    activity.setWheelSpinning(false);

    // Returning from an editor rebuilds the preview so edits show up.
    if (previewLayout != null && pageList.getSelectedItem() != null)
      showPreview();
    
    super.onResume();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // The preview is released after the base detach.
    releaseResources();
  }
  
  
  /** Scales the page's base sizes down to the preview pane. */
  private class PageScaler extends ScreenLayout
  {
    /**
     * Page whose base width and height set the ratio between the page and the pane.
     */
    private SetupPage2 page;
    
    /**
     * The superclass receives the base size and global scale; the preview overrides scale
     * pane-relative sizes.
     */
    public PageScaler(SetupPage2 page, int baseWidth, int baseHeight, int scale)
    {
      super(baseWidth, baseHeight, scale);
      this.page = page;
    }
    
    /**
     * Maps a base-page width to the pane. Example: 200 * 480 / 800 = 120. With no page the value
     * is returned unchanged.
     */
    private int scaleWidth(int value)
    {
      if (page == null)
        return value;
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)previewLayout.getLayoutParams();
      return value * params.width / page.getBasePageWidth();
    }
    
    /**
     * Maps a base-page height to the pane. Example: 200 * 300 / 1280 = 46, since integer division
     * truncates 46.875.
     */
    private int scaleHeight(int value)
    {
      if (page == null)
        return value;
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)previewLayout.getLayoutParams();
      return value * params.height / page.getBasePageHeight();
    }
    
    @Override
    public float scaleFloat(int value)
    {
      // A base width or height of 0 throws ArithmeticException in the integer divisions below.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)previewLayout.getLayoutParams();
    
      // Percentages use integer arithmetic evaluated left to right, so each division truncates;
      // e.g. height 480, base height 1280, base width 800, screen width 800 gives 480*100=48000,
      // /1280=37, *800=29600, /800=37.
      int heightPercent = params.height * 100 / page.getBasePageHeight() * page.getBasePageWidth() / ScreenLayout.getScreenWidth();
      // Multiplying and then dividing by the base width leaves pane width scaled to screen width.
      // Example: 480 * 100 / 800 * 800 / 800 = 60, and min(37, 60) keeps 37.
      int widthPercent = params.width * 100 / page.getBasePageWidth() * page.getBasePageWidth() / ScreenLayout.getScreenWidth();
        
      // The smaller of the two percentages wins so the scaled page fits the preview pane in both
      // directions; 37 percent turns a base value of 100 into 37.
      return super.scaleFloat(value) * Math.min(heightPercent, widthPercent) / 100.0f;
    }

    @Override
    public int scaleSize(int size)
    {
      // MATCH_PARENT and WRAP_CONTENT are negative layout flags and pass through unchanged, so
      // they keep their meaning.
      if (size == ViewGroup.LayoutParams.MATCH_PARENT || size == ViewGroup.LayoutParams.WRAP_CONTENT)
        return size;

      // The smaller of the two mappings keeps the element inside the pane in both directions.
      // Example: 200 gives min(120, 46) = 46.
      return Math.min(scaleWidth(size), scaleHeight(size));
    }
    
    @Override
    public int scalePercent(int size)
    {
      // Computed the same way as scaleSize; showPreview uses it to size the title strip.
      if (size == ViewGroup.LayoutParams.MATCH_PARENT || size == ViewGroup.LayoutParams.WRAP_CONTENT)
        return size;
      
      return Math.min(scaleWidth(size), scaleHeight(size));
    }
  }
}
