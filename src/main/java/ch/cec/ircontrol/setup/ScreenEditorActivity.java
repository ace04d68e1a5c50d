/*
 * Edits the layout of one page section in an Android activity with a canvas in the middle, a
 * palette drawer of control templates and a settings drawer. onCreate loads a SetupPage2, either
 * as a temporary composite entry or as a stored setup plus section type, and takes its container
 * as the edited target. It then builds both drawers, lays the existing widgets onto the canvas and
 * installs a drag listener. That listener snaps positions to the grid and registers new controls
 * with the container. Tapping a placed control opens a control editor, and the editors and
 * template pages mark the container dirty. Snap and grid settings come from shared preferences on
 * create and are written back on destroy.
 */
package ch.cec.ircontrol.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.PageView;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.setup.activity.ControlEditorActivity;
import ch.cec.ircontrol.setup.activity.ControlListActivity;
import ch.cec.ircontrol.setup.activity.ControlSetupPage;
import ch.cec.ircontrol.setup.activity.DataActivity;
import ch.cec.ircontrol.setup.activity.LayoutTemplateStep;
import ch.cec.ircontrol.setup.activity.SetupPageBase;
import ch.cec.ircontrol.setup.controls.AppearanceControl;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.ControlRepository;
import ch.cec.ircontrol.setup.controls.DeviceListSetupControl;
import ch.cec.ircontrol.setup.controls.DimmerSetupControl;
import ch.cec.ircontrol.setup.controls.RotaryWheelControl;
import ch.cec.ircontrol.setup.controls.ImageButtonEditor;
import ch.cec.ircontrol.setup.controls.ImageViewEditor;
import ch.cec.ircontrol.setup.controls.NavigatorPadControl;
import ch.cec.ircontrol.setup.controls.PowerSwitchEditor;
import ch.cec.ircontrol.setup.controls.ProgressBarControl;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.setup.controls.TabControlEditor;
import ch.cec.ircontrol.setup.controls.TextButtonEditor;
import ch.cec.ircontrol.setup.controls.TextLabelControl;
import ch.cec.ircontrol.setup.controls.TvChannelListControl;
import ch.cec.ircontrol.setup.controls.TvZapControl;
import ch.cec.ircontrol.setup.controls.VideoControl;
import ch.cec.ircontrol.setup.controls.ViewLinkControl;
import ch.cec.ircontrol.setup.controls.WebViewControl;
import ch.cec.ircontrol.setup.controls.WheelSetupControl;
import ch.cec.ircontrol.setup.layouttemplate.BluesoundPage;
import ch.cec.ircontrol.setup.layouttemplate.LayoutTemplatePage;
import ch.cec.ircontrol.setup.layouttemplate.PageContent;
import ch.cec.ircontrol.setup.layouttemplate.PageProxy;
import ch.cec.ircontrol.setup.layouttemplate.StaticPage;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.shift.ShiftButton;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.util.ArrayList;

public class ScreenEditorActivity extends AppCompatActivity implements PageView {
   /**
    * Scroll view for the palette list in mainContent. openSubMenu takes it out of designLayout
    * while the preset list in subScroll is shown, and the back button or closing the drawer puts
    * it back.
    */
   private ScrollView mainScroll;
   private ScrollView subScroll;
   /**
    * Palette content. rebuildPalette replaces it with a new layout each time and releases the old
    * layout's controls first. It is package-visible, and onDestroy sets it to null.
    */
   RelativeLayout mainContent;
   RelativeLayout subContent;
   /**
    * After onCreate this points at an inner panel added inside the layout from the resource, not
    * at the resource view. onDrawerClosed compares the closed drawer with this panel's parent.
    */
   private RelativeLayout designLayout;
   private RelativeLayout titleLayout;
   private RelativeLayout gridLayout;
   /**
    * Like designLayout, this is replaced in onCreate by an inner panel with a 2 pixel margin
    * inside the resource view, and buildSidePanel fills that inner panel.
    */
   private RelativeLayout setupLayout;
   /**
    * Editing surface sized to the container's width and height. It receives drags and drops, and
    * the container's widgets are laid out into it.
    */
   private RelativeLayout canvasLayout;
   private ShiftImageButton backButton;
   private DrawerLayout drawerLayout;
   private EditText gridSizeField;
   /**
    * Section being edited. Appending, removing and dirty marking of placed controls all go through
    * it, and Save or Cancel end the session for it.
    */
   private SetupContainer container;
   private CheckBox copyModeBox;
   /**
    * These defaults hold only until onCreate reads the stored preferences. The grid-size text
    * watcher accepts only values above zero, because the drag listener divides by gridSize.
    */
   private boolean snapToGrid = true;
   private int gridSize = 10;
   /**
    * Set by loadCompositePage. With it set, Save refreshes the container instead of saving all
    * pages through SetupDataManager.
    */
   public boolean compositeMode = false;
   private SetupPage2 page;
   private ArrayList<View.OnClickListener> backListeners = new ArrayList<>();
   private ThrottledClickListener backClickListener;
   /**
    * Set in onCreate for the "Widget" and "Notification" page types. rebuildPalette then disables
    * the palette entries from the dimmer on.
    */
   private boolean locked = false;
   /**
    * Mirrors the Copy Mode checkbox. A drop in copy mode appends the control to the container
    * again and then clears this flag and unchecks the box.
    */
   private boolean copyMode = false;
   private boolean actionInProgress = false;

   /**
    * Null-safe teardown of a palette layout. It releases every ScreenControl child before removing
    * all views, so the palette controls do not keep their resources after they leave the layout.
    */
   private void clearLayout(RelativeLayout layout) {
      if (layout != null) {
         for(int i = 0; i < layout.getChildCount(); ++i) {
            View v = layout.getChildAt(i);
            if (v instanceof ScreenControl) {
               ((ScreenControl)v).release();
            }
         }

         // Removal comes after the loop. Removing children inside the indexed loop would shift
         // indices and skip views.
         layout.removeAllViews();
      }
   }

   /**
    * Palette overload. With addProto set, a stored prototype of the control's widget class is
    * previewed and an arrow to its presets is added.
    */
   private void placeControl(RelativeLayout layout, final ScreenControl screenControl, int top) {
      this.placeControl(layout, screenControl, top, true);
   }

   /**
    * Puts one palette entry at vertical offset top. If the repository has a prototype for the
    * control's widget class and addProto is set, a copy of that prototype is shown as a preview
    * and the control itself is not added. Otherwise the control is added directly, ready to be
    * dragged.
    */
   private void placeControl(RelativeLayout layout, final ScreenControl screenControl, int top, boolean addProto) {
      screenControl.createWidget();
      // createWidget runs first so that getWidget returns the widget whose class keys the
      // repository lookup.
      Widget protoWidget = ControlRepository.getInstance().getByClass(screenControl.getWidget().getClass());
      if (protoWidget != null && addProto) {
         // A copy is previewed, because addWidgetPreview resets the widget's position and margins
         // and the stored prototype must not be changed.
         protoWidget = ControlRepository.getInstance().copyWidget(protoWidget);
         this.addWidgetPreview(protoWidget, layout, top);
      } else {
         int left = ScreenLayout.applyScale(20);
         // When a drag starts, this filter closes the palette drawer so the canvas is uncovered.
         // Returning true lets the drag go ahead.
         ScreenControl.DragFilter filter = new ScreenControl.DragFilter() {
            @Override
            public boolean onDragCheck() {
               ScreenEditorActivity.this.drawerLayout.closeDrawer(Gravity.START);
               return true;
            }
         };
         screenControl.getLayoutParams().leftMargin = left;
         screenControl.getLayoutParams().topMargin = ScreenLayout.applyScale(top);
         screenControl.enableAddMode();
         // Unlike placeWidget, this path gives the control the controller's metrics and renderer,
         // because it is a new control and not a bound preview.
         screenControl.initGc(this.getController().getScreenMetrics(), this.getController().getRenderer());
         screenControl.setOnDragListener(filter);
         screenControl.enableDragMode();
         layout.addView(screenControl);
      }

      // The arrow to the preset sub-menu appears only for movable controls that have at least one
      // stored preset, and never inside the sub-menu itself, where addProto is false.
      if (screenControl.isMovable() && ControlRepository.getInstance().listByClass(screenControl.getWidget().getClass()).length > 0 && addProto) {
         ShiftImageButton button = new ShiftImageButton(layout.getContext());
         button.setImageResource(R.drawable.go_next);
         int size = ScreenLayout.isLargeScreen() ? 40 : 55;
         android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(size), ScreenLayout.applyScale(size));
         // The arrow sits 30 units below the entry's top. For top 170 on a small screen, the
         // margins are 300 scaled across and 200 scaled down.
         params.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 220 : 300), ScreenLayout.applyScale(top + 30), 0, 0);
         button.setLayoutParams(params);
         button.setBackgroundColor(0);
         layout.addView(button);
         button.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
               ScreenEditorActivity.this.openSubMenu(screenControl);
            }
         });
      }

   }

   /**
    * Adds a preview built by addWidgetPreview at offset top. The preview is already bound to its
    * own ScreenLayout, so no initGc is done here.
    */
   private void placeWidget(RelativeLayout layout, final ScreenControl screenControl, int top) {
      int left = ScreenLayout.applyScale(20);
      // Besides closing the palette, this filter changes the drawer lock mode when the drag
      // starts. The canvas listener sets lock mode 0 again on drag end.
      ScreenControl.DragFilter filter = new ScreenControl.DragFilter() {
         @Override
         public boolean onDragCheck() {
            ScreenEditorActivity.this.drawerLayout.closeDrawer(Gravity.START);
            ScreenEditorActivity.this.drawerLayout.setDrawerLockMode(1);
            return true;
         }
      };
      screenControl.getLayoutParams().leftMargin = left;
      screenControl.getLayoutParams().topMargin = ScreenLayout.applyScale(top);
      screenControl.enableAddMode();
      screenControl.setOnDragListener(filter);
      screenControl.enableDragMode();
      layout.addView(screenControl);
   }

   /**
    * Replaces the palette with a scrollable list of all stored presets for the control's widget
    * class. The list is followed by a plain new control of the same class and a back button that
    * restores the palette.
    */
   private void openSubMenu(final ScreenControl screenControl) {
      this.subScroll = new ScrollView(this.designLayout.getContext());
      this.subScroll.setScrollbarFadingEnabled(false);
      this.subScroll.setScrollBarFadeDuration(0);
      this.subScroll.setVerticalScrollBarEnabled(true);
      this.subScroll.setVerticalFadingEdgeEnabled(true);
      android.widget.RelativeLayout.LayoutParams scrollParams = new android.widget.RelativeLayout.LayoutParams(-1, -1);
      scrollParams.setMargins(0, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 100), 0, 0);
      this.subScroll.setLayoutParams(scrollParams);
      this.subScroll.setScrollBarSize(20);
      this.designLayout.addView(this.subScroll);
      this.subContent = new RelativeLayout(this.subScroll.getContext());
      android.widget.RelativeLayout.LayoutParams subParams = new android.widget.RelativeLayout.LayoutParams(-1, -2);
      this.subContent.setLayoutParams(subParams);
      this.subContent.setScrollContainer(false);
      this.subScroll.addView(this.subContent);
      ScreenLayout.applyScale(20);
      int step = ScreenLayout.isLargeScreen() ? 90 : 150;
      // Starting at 20 - step makes the first preset land at 20 after the first increment. With
      // step 150, presets sit at 20, 170, 320 and so on.
      int top = 20 - step;

      for (Widget protoWidget : ControlRepository.getInstance().listByClass(screenControl.getWidget().getClass())) {
         Widget copy = ControlRepository.getInstance().copyWidget(protoWidget);
         top += step;
         this.addWidgetPreview(copy, this.subContent, top);
      }

      // After the presets, a fresh control of the same class is placed with addProto false. It
      // appears as itself, without a prototype preview or an arrow.
      ScreenControl prevControl = ControlRepository.createControl(this, this.getController(), screenControl.getClass());
      top += step;
      this.placeControl(this.subContent, prevControl, top, false);
      // mainScroll is only detached here, not cleared, so the back button or onDrawerClosed can
      // add the same palette back.
      this.designLayout.removeView(this.mainScroll);
      this.backButton = new ShiftImageButton(this.canvasLayout.getContext());
      this.backButton.setImageResource(R.drawable.go_previous);
      int size = ScreenLayout.isLargeScreen() ? 40 : 55;
      android.widget.RelativeLayout.LayoutParams buttonParams = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(size), ScreenLayout.applyScale(size));
      // The back button's top is derived from the last entry's offset, and its bottom margin
      // applies with the alignment rule added next.
      buttonParams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 220 : 300), ScreenLayout.applyScale(top + 30), 0, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20 : 30));
      buttonParams.addRule(12);
      this.backButton.setLayoutParams(buttonParams);
      this.backButton.setBackgroundColor(0);
      this.designLayout.addView(this.backButton);
      this.backButton.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View v) {
            // Order matters: the sub-menu controls are released before their layout is emptied and
            // detached, and subScroll is set to null before the palette returns. onDrawerClosed
            // reads that null to know the sub-menu is gone.
            ScreenEditorActivity.this.clearLayout(ScreenEditorActivity.this.subContent);
            ScreenEditorActivity.this.subScroll.removeAllViews();
            ScreenEditorActivity.this.designLayout.removeView(ScreenEditorActivity.this.subScroll);
            ScreenEditorActivity.this.subScroll = null;
            ScreenEditorActivity.this.designLayout.addView(ScreenEditorActivity.this.mainScroll);
            ScreenEditorActivity.this.designLayout.removeView(ScreenEditorActivity.this.backButton);
         }
      });
   }

   /**
    * Builds the palette drawer: the hint text, a button that opens the control setup page, the
    * palette scroll view, and the Copy Mode checkbox in the title bar.
    */
   private void buildTitleBar() {
      int buttonSize = ScreenLayout.isLargeScreen() ? 53 : 72;
      TextView textView = new TextView(this.designLayout.getContext());
      textView.setTextSize(0, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 18 : 26));
      textView.setText("Drag the control to the right side to position it on the page.");
      textView.setTextColor(NamedColors.defaultColor);
      android.widget.RelativeLayout.LayoutParams labelParams = new android.widget.RelativeLayout.LayoutParams(-2, -2);
      // The right margin keeps the hint clear of the button to its right.
      labelParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(10), ScreenLayout.applyScale(buttonSize + 20), 0);
      textView.setLayoutParams(labelParams);
      this.designLayout.addView(textView);
      ShiftImageButton button = new ShiftImageButton(this.designLayout.getContext());
      android.widget.RelativeLayout.LayoutParams buttonParams = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(buttonSize), ScreenLayout.applyScale(buttonSize));
      buttonParams.setMargins(0, ScreenLayout.applyScale(20), ScreenLayout.applyScale(10), 0);
      buttonParams.addRule(11);
      button.setLayoutParams(buttonParams);
      button.setImageResource(R.drawable.setup2);
      button.setBackgroundColor(0);
      this.designLayout.addView(button);
      button.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View v) {
            // Gravity.START is the palette drawer.
            ScreenEditorActivity.this.drawerLayout.closeDrawer(Gravity.START);
            // After the control setup page is cancelled, the palette is rebuilt, since the set of
            // controls or presets shown may have changed there.
            SetupPageBase setup = new ControlSetupPage() {
               @Override
               public void onCancelled() {
                  super.onCancelled();
                  ScreenEditorActivity.this.rebuildPalette();
               }
            };
            setup.setTransition(DataActivity.Transition.down_up);
            setup.openDataPage();
         }
      });
      this.mainScroll = new ScrollView(this.designLayout.getContext());
      this.mainScroll.setScrollbarFadingEnabled(false);
      this.mainScroll.setScrollBarFadeDuration(0);
      this.mainScroll.setVerticalScrollBarEnabled(true);
      this.mainScroll.setVerticalFadingEdgeEnabled(true);
      android.widget.RelativeLayout.LayoutParams scrollParams = new android.widget.RelativeLayout.LayoutParams(-1, -1);
      scrollParams.setMargins(0, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 100), 0, 0);
      this.mainScroll.setLayoutParams(scrollParams);
      this.mainScroll.setScrollBarSize(20);
      this.designLayout.addView(this.mainScroll);
      // The palette can only be built after mainScroll exists, because rebuildPalette puts its
      // content into mainScroll.
      this.rebuildPalette();
      TextView label2 = new TextView(this.titleLayout.getContext());
      label2.setText("Copy Mode");
      label2.setTextSize(0, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
      label2.setTextColor(NamedColors.defaultColor);
      android.widget.RelativeLayout.LayoutParams label2Params = new android.widget.RelativeLayout.LayoutParams(-2, -2);
      if (ScreenLayout.isLargeScreen()) {
         label2Params.setMargins(ScreenLayout.applyScale(166), ScreenLayout.applyScale(18), 0, 0);
      } else {
         label2Params.setMargins(ScreenLayout.applyScale(200), ScreenLayout.applyScale(20), 0, 0);
      }

      label2.setLayoutParams(label2Params);
      this.titleLayout.addView(label2);
      this.copyModeBox = new CheckBox(this.titleLayout.getContext());
      this.copyModeBox.makeDark();
      int checkSize = ScreenLayout.isLargeScreen() ? 45 : 56;
      android.widget.RelativeLayout.LayoutParams check2Params = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(checkSize), ScreenLayout.applyScale(checkSize));
      if (ScreenLayout.isLargeScreen()) {
         check2Params.setMargins(ScreenLayout.applyScale(120), ScreenLayout.applyScale(10), 0, 0);
      } else {
         check2Params.setMargins(ScreenLayout.applyScale(140), ScreenLayout.applyScale(16), 0, 0);
      }

      this.copyModeBox.setLayoutParams(check2Params);
      this.titleLayout.addView(this.copyModeBox);
      // The box starts from the current copyMode value, and its listener writes each change back
      // into copyMode. The drop handler also unchecks it after a copy.
      this.copyModeBox.setChecked(this.copyMode);
      this.copyModeBox.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ScreenEditorActivity.this.copyMode = isChecked;
         }
      });
      this.copyModeBox.bindLabel(label2);
   }

   /**
    * Builds the settings drawer: a two-column form for snap-to-grid and grid size, three action
    * buttons stacked below, and Save and Cancel at the bottom.
    */
   private void buildSidePanel() {
      ScrollView scroll = new ScrollView(this.setupLayout.getContext());
      scroll.setScrollbarFadingEnabled(false);
      scroll.setScrollBarFadeDuration(0);
      scroll.setVerticalScrollBarEnabled(true);
      scroll.setVerticalFadingEdgeEnabled(true);
      android.widget.RelativeLayout.LayoutParams scrollParams = new android.widget.RelativeLayout.LayoutParams(-1, -1);
      scrollParams.setMargins(0, 0, 0, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 110 : 150));
      scroll.setLayoutParams(scrollParams);
      scroll.setScrollBarSize(20);
      this.setupLayout.addView(scroll);
      RelativeLayout content = new RelativeLayout(scroll.getContext());
      android.widget.RelativeLayout.LayoutParams subParams = new android.widget.RelativeLayout.LayoutParams(-1, -2);
      content.setLayoutParams(subParams);
      content.setScrollContainer(false);
      scroll.addView(content);
      FormBuilder form = new FormBuilder(content, 2);
      form.setCurrentY(ScreenLayout.applyScale(20));
      form.setMarginLeft(ScreenLayout.applyScale(20));
      if (ScreenLayout.isLargeScreen()) {
         form.setColumnWidths(new int[]{ScreenLayout.applyScale(110), ScreenLayout.applyScale(120)});
         form.setTextSize(ScreenLayout.textSize(18));
      } else {
         form.setColumnWidths(new int[]{ScreenLayout.applyScale(170), ScreenLayout.applyScale(180)});
         form.setTextSize(ScreenLayout.textSize(26));
      }

      form.setDarkTheme();
      TextView label1 = form.addSimpleLabel("Snap to Grid");
      CheckBox snapToGridBox = form.addCheckBoxInline();
      form.nextRow();
      snapToGridBox.setChecked(this.snapToGrid);
      // Turning snap off disables the field and blanks it. Turning it back on shows the kept
      // gridSize again.
      snapToGridBox.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ScreenEditorActivity.this.snapToGrid = isChecked;
            if (isChecked) {
               ScreenEditorActivity.this.gridSizeField.setEnabled(true);
               ScreenEditorActivity.this.gridSizeField.setText(Integer.toString(ScreenEditorActivity.this.gridSize));
            } else {
               ScreenEditorActivity.this.gridSizeField.setEnabled(false);
               // Blanking the field triggers the text watcher with empty text, which it skips.
               // gridSize keeps its last value, so turning snap back on restores it.
               ScreenEditorActivity.this.gridSizeField.setText("");
            }

         }
      });
      snapToGridBox.bindLabel(label1);
      form.addSimpleLabel("Grid size");
      this.gridSizeField = form.addEditText(FormBuilder.InputKind.number);
      this.gridSizeField.setText(Integer.toString(this.gridSize));
      this.gridSizeField.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // Only non-empty text that parses to a positive number updates gridSize. Text such as
            // "0" or a value too large for an int leaves the previous size in place.
            if (ScreenEditorActivity.this.gridSizeField.getText().length() > 0) {
               try {
                  int size = Integer.parseInt(ScreenEditorActivity.this.gridSizeField.getText().toString());
                  // the grid size is used as a divisor when snapping
                  if (size > 0) {
                     ScreenEditorActivity.this.gridSize = size;
                  }
               } catch (NumberFormatException e) {
                  // keep the previous grid size
               }
            }

         }
      });
      // The field is set up after gridSize is written into it, so with snap stored as off the
      // field starts disabled and empty.
      if (!snapToGridBox.isChecked()) {
         this.gridSizeField.setEnabled(false);
         this.gridSizeField.setText("");
      }

      // Base vertical offset of the action buttons. Large screens use 160, other screens 220 in
      // portrait and 180 otherwise.
      int top = 180;
      if (ScreenLayout.isLargeScreen()) {
         top = 160;
      } else if (ScreenLayout.isPortrait()) {
         top = 220;
      }

      int height = 65;
      int width = 180;
      int textSize = 18;
      int margin = 60;
      int dTop = 15;
      if (!ScreenLayout.isLargeScreen()) {
         textSize = 28;
         width = 300;
         height = 100;
         margin = 70;
         dTop = 22;
      }

      ShiftButton cmdSetup = new ShiftButton(content.getContext());
      cmdSetup.setLabel("Fragment Settings", textSize);
      android.widget.RelativeLayout.LayoutParams cmdSetupLayout = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(width), ScreenLayout.applyScale(height));
      // Button n sits at top + n * (dTop + height). On a small landscape screen that gives 180,
      // 302 and 424 before scaling, and on a large screen 160, 240 and 320.
      cmdSetupLayout.setMargins(ScreenLayout.applyScale(margin), ScreenLayout.applyScale(top + 0 * (dTop + height)), 0, ScreenLayout.applyScale(0));
      cmdSetup.setLayoutParams(cmdSetupLayout);
      cmdSetup.setBackgroundResource(R.drawable.setupbutton);
      cmdSetup.setSilverStyle(0);
      content.addView(cmdSetup);
      cmdSetup.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View v) {
            ScreenEditorActivity.this.drawerLayout.closeDrawer(5);

            // Any exception while building the appearance editor is logged, and the drawer stays
            // closed with nothing opened.
            try {
               final BackgroundWidget rc = ScreenEditorActivity.this.container.getWidgetInfo();
               final AppearanceControl controlInfo = new AppearanceControl(rc);
               ControlEditorActivity setup = new ControlEditorActivity() {
                  @Override
                  public void onOk() {
                     super.onOk();
                     // After OK, the edited background settings are applied to the canvas again.
                     // An empty background color resets the canvas color, and the container is
                     // marked dirty.
                     rc.applyLayout(ScreenEditorActivity.this.canvasLayout);
                     if (StringUtils.isEmpty(rc.getBgColor())) {
                        ScreenEditorActivity.this.canvasLayout.setBackgroundColor(-1);
                     }

                     ScreenEditorActivity.this.container.markDirty();
                  }

                  @Override
                  public ToggleButton addToggleButton(String text, int icon, int pos) {
                     // Relabels the editor's tabs for page settings. "Control" becomes "Settings",
                     // and "Layout" becomes "Page" with the layout icon. Other tabs pass through
                     // unchanged.
                     return "Control".equals(text) ? super.addToggleButton("Settings", icon, pos) : ("Layout".equals(text) ? super.addToggleButton("Page", R.drawable.layout, pos) : super.addToggleButton(text, icon, pos));
                  }
               };
               setup.setEditedControl(controlInfo);
               setup.disableDelete();
               setup.setTransition(DataActivity.Transition.down_up);
               setup.openDataPage();
            } catch (Exception e) {
               Log.logThrowable("Error while creating Fragment Config Dialog", LogCategory.UI, e);
            }

         }
      });
      // Composite sections cannot open these page settings.
      if (PageType.COMPOSITE.equals(this.container.getType())) {
         cmdSetup.setEnabled(false);
      }

      ShiftButton cmdPreDefined = new ShiftButton(content.getContext());
      cmdPreDefined.setLabel("Predefined Layouts", textSize);
      android.widget.RelativeLayout.LayoutParams preDefinedLayout = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(width), ScreenLayout.applyScale(height));
      preDefinedLayout.setMargins(ScreenLayout.applyScale(margin), ScreenLayout.applyScale(top + 1 * (dTop + height)), 0, ScreenLayout.applyScale(0));
      cmdPreDefined.setLayoutParams(preDefinedLayout);
      cmdPreDefined.setBackgroundResource(R.drawable.setupbutton);
      cmdPreDefined.setSilverStyle(0);
      content.addView(cmdPreDefined);
      cmdPreDefined.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View v) {
            ScreenEditorActivity.this.drawerLayout.closeDrawer(5);
            ScreenEditorActivity.this.openLayoutTemplates();
         }
      });
      // Predefined layouts are offered only for PAGE, SUBPAGE1, SUBPAGE2, SUBPAGE3 and VIEW
      // sections. For any other section type the button is disabled.
      if (!PageType.PAGE.equals(this.container.getType()) && !PageType.SUBPAGE1.equals(this.container.getType()) && !PageType.SUBPAGE2.equals(this.container.getType()) && !PageType.SUBPAGE3.equals(this.container.getType()) && !PageType.VIEW.equals(this.container.getType())) {
         cmdPreDefined.setEnabled(false);
      }

      ShiftButton cmdControlList = new ShiftButton(content.getContext());
      cmdControlList.setLabel("Control List", textSize);
      android.widget.RelativeLayout.LayoutParams controlListLayout = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(width), ScreenLayout.applyScale(height));
      controlListLayout.setMargins(ScreenLayout.applyScale(margin), ScreenLayout.applyScale(top + 2 * (dTop + height)), 0, ScreenLayout.applyScale(0));
      cmdControlList.setLayoutParams(controlListLayout);
      cmdControlList.setBackgroundResource(R.drawable.setupbutton);
      cmdControlList.setSilverStyle(0);
      content.addView(cmdControlList);
      cmdControlList.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View v) {
            ScreenEditorActivity.this.drawerLayout.closeDrawer(5);
            ScreenEditorActivity.this.openControlList();
         }
      });
      ShiftButton cmdOk = new ShiftButton(this.setupLayout.getContext());
      cmdOk.setLabel("Save", textSize);
      cmdOk.setBackgroundResource(R.drawable.setupbutton);
      cmdOk.setSilverStyle(0);
      Drawable d1 = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.checkicon);
      android.widget.RelativeLayout.LayoutParams okParams;
      if (ScreenLayout.isLargeScreen()) {
         cmdOk.setCompoundDrawablePadding(ScreenLayout.applyScale(6));
         d1.setBounds(ScreenLayout.applyScale(15), 0, ScreenLayout.applyScale(50), ScreenLayout.applyScale(35));
         okParams = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(130), ScreenLayout.applyScale(height));
         okParams.setMargins(ScreenLayout.applyScale(20), 0, 0, ScreenLayout.applyScale(20));
      } else {
         cmdOk.setCompoundDrawablePadding(ScreenLayout.applyScale(15));
         d1.setBounds(ScreenLayout.applyScale(15), 0, ScreenLayout.applyScale(70), ScreenLayout.applyScale(55));
         okParams = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(180), ScreenLayout.applyScale(height));
         okParams.setMargins(ScreenLayout.applyScale(20), 0, 0, ScreenLayout.applyScale(24));
      }

      cmdOk.setCompoundDrawables(d1, null, null, null);
      okParams.addRule(12);
      cmdOk.setLayoutParams(okParams);
      this.setupLayout.addView(cmdOk);
      cmdOk.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View v) {
            // In composite mode the host container is refreshed. Otherwise all pages are saved
            // through SetupDataManager, and then the page is released and the activity finishes.
            if (ScreenEditorActivity.this.compositeMode) {
               ScreenEditorActivity.this.container.refresh();
            } else {
               SetupDataManager.getInstance().savePages();
            }

            ScreenEditorActivity.this.page.release();
            ScreenEditorActivity.this.cleanup();
            ScreenEditorActivity.this.finish();
         }
      });
      ShiftButton cmdCancel = new ShiftButton(this.setupLayout.getContext());
      cmdCancel.setLabel("Cancel", textSize);
      cmdCancel.setBackgroundResource(R.drawable.setupbutton);
      cmdCancel.setSilverStyle(0);
      Drawable d2 = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.deleteicon);
      android.widget.RelativeLayout.LayoutParams cancelParams;
      if (ScreenLayout.isLargeScreen()) {
         cmdCancel.setCompoundDrawablePadding(ScreenLayout.applyScale(10));
         d2.setBounds(ScreenLayout.applyScale(15), 0, ScreenLayout.applyScale(50), ScreenLayout.applyScale(35));
         cancelParams = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(130), ScreenLayout.applyScale(height));
         cancelParams.setMargins(ScreenLayout.applyScale(160), 0, 0, ScreenLayout.applyScale(20));
      } else {
         cmdCancel.setCompoundDrawablePadding(ScreenLayout.applyScale(15));
         d2.setBounds(ScreenLayout.applyScale(15), 0, ScreenLayout.applyScale(70), ScreenLayout.applyScale(55));
         cancelParams = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(180), ScreenLayout.applyScale(height));
         cancelParams.setMargins(ScreenLayout.applyScale(220), 0, 0, ScreenLayout.applyScale(24));
      }

      cmdCancel.setCompoundDrawables(d2, null, null, null);
      cancelParams.addRule(12);
      cmdCancel.setLayoutParams(cancelParams);
      this.setupLayout.addView(cmdCancel);
      cmdCancel.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View v) {
            // A ready container asks for confirmation before discarding. A container that is not
            // ready closes at once without a dialog.
            if (ScreenEditorActivity.this.container.isReady()) {
               YesNoDialog2 dlg = new YesNoDialog2(ScreenEditorActivity.this) {
                  @Override
                  public void onYesClicked() {
                     // The TRUE result reaches the entry callback below, which is the only place
                     // that closes the editor after a Yes.
                     this.setResult(Boolean.TRUE);
                  }

                  @Override
                  public void onNoClicked() {
                     super.onNoClicked();
                     ScreenEditorActivity.this.drawerLayout.closeDrawer(5);
                  }

                  @Override
                  public void close() {
                     super.close();
                  }
               };
               DialogActivity.DialogEntry entry = dlg.show();
               dlg.setTitle("Close Layout Editor");
               dlg.addMessage("Close editor and discard changes?");
               entry.setCallback(new DialogActivity.ResultCallback() {
                  @Override
                  public void onResult(Object sender) {
                     if (Boolean.TRUE.equals(sender)) {
                        // Closing is posted with a 200 ms delay on the grid layout instead of
                        // running inside the dialog callback.
                        ScreenEditorActivity.this.gridLayout.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                              ScreenEditorActivity.this.page.release();
                              ScreenEditorActivity.this.cleanup();
                              ScreenEditorActivity.this.finish();
                           }
                        }, 200L);
                     }

                  }
               });
            } else {
               ScreenEditorActivity.this.page.release();
               ScreenEditorActivity.this.cleanup();
               ScreenEditorActivity.this.finish();
            }

         }
      });
      cmdCancel.setTransformationMethod(null);
      cmdCancel.setBackgroundResource(R.drawable.setupbutton);
   }

   /**
    * Creates the shared click listener once and reuses it. It then has the container render its
    * widgets into the canvas and attaches the listener to every resulting control, so a tap opens
    * editControl.
    */
   private void layoutAndBind() {
      if (this.backClickListener == null) {
         this.backClickListener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
               ScreenEditorActivity.this.editControl((ScreenControl)view);
            }
         };
      }

      if (this.container != null) {
         this.container.layoutWidgets(this.getController().getScreenMetrics(), this.getController().getRenderer(), this.canvasLayout);
         ScreenControl[] controls = this.container.getViews();

         for (ScreenControl screenControl : controls) {
            screenControl.setOnClickListener(this.backClickListener);
         }

      }
   }

   /**
    * Takes the page stored under the "PageName" extra and removes it from the temporary store, so
    * the key works only once. The page's host becomes the edited container, and composite mode is
    * enabled.
    */
   private void loadCompositePage() {
      Bundle extras = this.getIntent().getExtras();
      String pageKey = extras.getString("PageName");
      this.page = SetupDataManager.getInstance().getTempPage(pageKey);
      SetupDataManager.getInstance().removeTempPage(pageKey);
      this.container = this.page.getHost();
      this.compositeMode = true;
   }

   private void loadPage() {
      Bundle extras = this.getIntent().getExtras();
      String pageKey = extras.getString("page");
      // The "fragment" extra selects which section of the stored setup is edited.
      PageType type = (PageType)this.getIntent().getExtras().getSerializable("fragment");
      this.page = SetupDataManager.getInstance().getSetup(pageKey);
      if (this.page != null) {
         this.container = this.page.getSection(type);
         // Scaling is turned off for this page's metrics, so widgets are laid out at their stored
         // size on the canvas.
         this.page.getController().getScreenMetrics().setNoScale(true);
      }

   }

   /**
    * Rebuilds the palette from scratch: the old content's controls are released, a new content
    * layout goes into mainScroll, and one entry per control class is stacked at fixed steps.
    */
   private void rebuildPalette() {
      this.clearLayout(this.mainContent);
      this.mainScroll.removeAllViews();
      this.mainContent = new RelativeLayout(this.mainScroll.getContext());
      android.widget.RelativeLayout.LayoutParams subParams = new android.widget.RelativeLayout.LayoutParams(-1, -2);
      this.mainContent.setLayoutParams(subParams);
      this.mainContent.setScrollContainer(false);
      this.mainScroll.addView(this.mainContent);
      this.mainContent.removeAllViews();
      // Entries step 150 units apart on small screens and 90 on large ones. The power switch
      // follows the label after a shorter step of 100 or 70.
      int top = 20;
      int height = 150;
      if (ScreenLayout.isLargeScreen()) {
         height = 90;
      }

      ScreenControl button = ControlRepository.createControl(this, this.getController(), TextButtonEditor.class);
      this.placeControl(this.mainContent, button, top);
      button = ControlRepository.createControl(this, this.getController(), ImageButtonEditor.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      button = ControlRepository.createControl(this, this.getController(), ImageViewEditor.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      button = ControlRepository.createControl(this, this.getController(), TextLabelControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      button = ControlRepository.createControl(this, this.getController(), PowerSwitchEditor.class);
      top += ScreenLayout.isLargeScreen() ? 70 : 100;
      this.placeControl(this.mainContent, button, top);
      button = ControlRepository.createControl(this, this.getController(), WheelSetupControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      button = ControlRepository.createControl(this, this.getController(), CompositeControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      button = ControlRepository.createControl(this, this.getController(), ProgressBarControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      button = ControlRepository.createControl(this, this.getController(), DimmerSetupControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      // In locked mode every entry from the dimmer on is disabled right after it is placed.
      if (this.locked) {
         button.setEnabled(false);
      }

      button = ControlRepository.createControl(this, this.getController(), ViewLinkControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      if (this.locked) {
         button.setEnabled(false);
      }

      button = ControlRepository.createControl(this, this.getController(), TabControlEditor.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      if (this.locked) {
         button.setEnabled(false);
      }

      button = ControlRepository.createControl(this, this.getController(), NavigatorPadControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      if (this.locked) {
         button.setEnabled(false);
      }

      button = ControlRepository.createControl(this, this.getController(), TvChannelListControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      if (this.locked) {
         button.setEnabled(false);
      }

      button = ControlRepository.createControl(this, this.getController(), TvZapControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      if (this.locked) {
         button.setEnabled(false);
      }

      button = ControlRepository.createControl(this, this.getController(), DeviceListSetupControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      if (this.locked) {
         button.setEnabled(false);
      }

      button = ControlRepository.createControl(this, this.getController(), VideoControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      if (this.locked) {
         button.setEnabled(false);
      }

      button = ControlRepository.createControl(this, this.getController(), WebViewControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      if (this.locked) {
         button.setEnabled(false);
      }

      button = ControlRepository.createControl(this, this.getController(), RotaryWheelControl.class);
      top += height;
      this.placeControl(this.mainContent, button, top);
      if (this.locked) {
         button.setEnabled(false);
      }

      // empty spacer so the last control can be scrolled fully into view
      TextView dummy = new TextView(this.gridLayout.getContext());
      // The spacer starts one step below the last entry. On a small screen the last entry is at
      // 2520 and the spacer at 2670. On a large screen they are at 1530 and 1620.
      android.widget.RelativeLayout.LayoutParams dummyParams = new android.widget.RelativeLayout.LayoutParams(0, ScreenLayout.applyScale(60));
      dummyParams.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(top + height), 0, 0);
      dummy.setLayoutParams(dummyParams);
      this.mainContent.addView(dummy);
   }

   private void cleanup() {
   }

   /**
    * The control list page gets the canvas and the container, so it can work on the same placed
    * controls.
    */
   private void openControlList() {
      ControlListActivity listActivity = new ControlListActivity();
      listActivity.setLayoutAndStore(this.canvasLayout, this.container);
      listActivity.setTransition(DataActivity.Transition.down_up);
      listActivity.openDataPage();
   }

   /**
    * Opens the template picker. On OK the selected template replaces the section's content: either
    * one page proxy for a BluesoundPage, or the template's page and header controls for a
    * LayoutTemplatePage.
    */
   private void openLayoutTemplates() {
      LayoutTemplateStep layout = new LayoutTemplateStep() {
         @Override
         public void onOk() {
            super.onOk();
            PageContent template = this.getSelectedPage();
            if (template instanceof BluesoundPage) {
               if (template instanceof BluesoundPage) {
                  // The template is committed before it is wrapped, and the proxy is created in
                  // create edit state and gets the metrics and renderer like a new palette
                  // control.
                  template.commit();
                  PageProxy proxy = new PageProxy(ScreenEditorActivity.this.gridLayout.getContext(), ScreenEditorActivity.this.getController().getScreenMetrics(), ScreenEditorActivity.this.getController().getRenderer());
                  StaticPage page = (StaticPage)proxy.createWidget();
                  proxy.setEditState(EditMode.create);
                  page.setContent(template, "BluesoundPage");
                  proxy.initGc(ScreenEditorActivity.this.getController().getScreenMetrics(), ScreenEditorActivity.this.getController().getRenderer());
                  proxy.setOnClickListener(new ThrottledClickListener() {
                     @Override
                     public void onThrottledClick(View view) {
                        ScreenEditorActivity.this.editControl((ScreenControl)view);
                     }
                  });
                  // The canvas is emptied, and every existing control is removed from the
                  // container with its widget destroyed. The proxy is then appended as the
                  // section's new content.
                  ScreenEditorActivity.this.canvasLayout.removeAllViews();
                  ScreenEditorActivity.this.canvasLayout.addView(proxy);
                  ScreenControl[] children = ScreenEditorActivity.this.container.getViews();

                  for (ScreenControl child : children) {
                     ScreenEditorActivity.this.container.removeView(child);
                     child.getWidget().destroy();
                  }

                  ScreenEditorActivity.this.container.appendView(proxy);
                  // This branch closes the picker itself after the replacement.
                  this.closePage();
               }
            } else if (template instanceof LayoutTemplatePage) {
               LayoutTemplatePage page = (LayoutTemplatePage)template;
               // The template renders against the controller first, so its composite page and its
               // control lists are filled before they are read below.
               template.render(ScreenEditorActivity.this.getController());
               BackgroundWidget settings = page.getCompositePage();
               settings.applyLayout(ScreenEditorActivity.this.canvasLayout);
               if (StringUtils.isEmpty(settings.getBgColor())) {
                  settings.applyLayout(ScreenEditorActivity.this.canvasLayout);
               }

               // The template's background widget becomes the container's widget info, and the
               // canvas and old controls are cleared before the new ones are added.
               ScreenEditorActivity.this.container.setWidgetInfo(settings);
               ScreenEditorActivity.this.canvasLayout.removeAllViews();

               for (ScreenControl screenControl : ScreenEditorActivity.this.container.getViews()) {
                  ScreenEditorActivity.this.container.removeView(screenControl);
                  screenControl.getWidget().destroy();
               }

               ScreenEditorActivity.this.container.addWidgets(page.getControls(PageType.PAGE));
               // The renderer's progress is set before layoutAndBind draws the new controls and
               // binds their click listener.
               ScreenEditorActivity.this.getController().getRenderer().setProgress(1);
               ScreenEditorActivity.this.layoutAndBind();
               // When the page has a header section, its controls and widget info are replaced
               // from the template too. Only in that case is the container marked dirty here.
               SetupPage header = ScreenEditorActivity.this.page.getSection(PageType.HEADER);
               if (header != null) {
                  ScreenControl[] controls = header.getViews();

                  for (ScreenControl ctrl : controls) {
                     header.removeView(ctrl);
                  }

                  header.reset();
                  header.addWidgets(page.getControls(PageType.HEADER));
                  header.assignWidgetInfo(page.getHeaderPage());
                  ScreenEditorActivity.this.container.markDirty();
               }
            }

         }
      };
      layout.setOwner(this.page);
      layout.setTransition(DataActivity.Transition.down_up);
      layout.openDataPage();
   }

   @Override
   public View getView() {
      // The grid layout is the view that holds the canvas, directly or inside the two scroll
      // views.
      return this.gridLayout;
   }

   @Override
   public void setBackClickListener(View.OnClickListener listener) {
   }

   /**
    * Opens the control editor for a placed control. actionInProgress blocks a second editor from
    * opening until closePage or onResume clears it, so fast repeated taps open only one
    * editor.
    */
   public void editControl(final ScreenControl screenControl) {
      if (!this.actionInProgress) {
         this.actionInProgress = true;
         // pos is the number of stored presets for this widget class before editing. closePage
         // compares against it to decide whether the palette needs rebuilding.
         final int pos = ControlRepository.getInstance().listByClass(screenControl.getWidget().getClass()).length;
         ControlEditorActivity dlg = new ControlEditorActivity() {
            @Override
            public void onDeleteControl(ScreenControl item) {
               // Deleting detaches the control from the canvas and from the container, then
               // destroys its widget if it has one.
               ScreenEditorActivity.this.canvasLayout.removeView(item);
               ScreenEditorActivity.this.container.removeView(item);
               if (item.getWidget() != null) {
                  item.getWidget().destroy();
               }

            }

            @Override
            public void closePage() {
               ScreenEditorActivity.this.actionInProgress = false;
               super.closePage();
               // getEditedControl returns the control still being edited; its widget class
               // is used to count the presets again. The edited control is cleared afterwards.
               Widget[] list = ControlRepository.getInstance().listByClass(this.getEditedControl().getWidget().getClass());
               this.setEditedControl((ScreenControl)null);
               // the palette lists presets per control class, rebuild it when their number changed
               if (list.length != pos) {
                  ScreenEditorActivity.this.rebuildPalette();
               }

            }

            @Override
            public void onOk() {
               super.onOk();
               // A confirmed edit marks the container dirty, so Save or Cancel see the change.
               ScreenEditorActivity.this.container.markDirty();
            }
         };
         dlg.setEditedControl(screenControl);
         dlg.setTransition(DataActivity.Transition.flash);
         Rect rc = new Rect();
         screenControl.getGlobalVisibleRect(rc);
         // The editor opens from the control's centre, with the status bar height taken off. A
         // control spanning 100 to 300 across and 400 to 500 down, with a 50 pixel status bar,
         // gives (200, 400).
         Point screenPos = new Point((rc.left + rc.right) / 2, (rc.top + rc.bottom) / 2 - ScreenLayout.getStatusBarHeight());
         dlg.setScreenSize(screenPos);
         dlg.openTransparentPage();
      }
   }

   /**
    * Builds the view tree of a composite's children recursively. Each child is created and bound
    * in the same preview ScreenLayout, positioned from its widget's x with scaleSize and y with
    * scalePercent, and nested composites are descended into.
    */
   public void addCompositeChildren(ScreenLayout screenLayout, Loader loader, CompositeControl compositeControl) {
      for (Widget widget : compositeControl.getWidget().getChildren()) {
         ScreenControl child = SetupPage.createWidgetView(widget, screenLayout, loader, compositeControl.getContext());
         child.enableDeleteMode();
         child.bindWidget(screenLayout, loader, widget);
         child.getLayoutParams().leftMargin = screenLayout.scaleSize(child.getWidget().getX());
         child.getLayoutParams().topMargin = screenLayout.scalePercent(child.getWidget().getY());
         compositeControl.addView(child);
         // addChild runs after addView, so the child is already inside the composite when
         // dragging starts.
         compositeControl.addChild(child);
         if (child instanceof CompositeControl) {
            this.addCompositeChildren(screenLayout, loader, (CompositeControl)child);
         }
      }

   }

   /**
    * Builds a scaled-down, draggable preview of w. A virtual ScreenLayout is sized so that the
    * widget fits a preview box of 180 by 80 on large screens or 220 by 120 otherwise, and the
    * preview is then placed through placeWidget. w is changed: its position is set to zero and its
    * margins are suppressed.
    */
   public void addWidgetPreview(Widget w, RelativeLayout designLayout, int top) {
      w.setX(0);
      w.setY(0);
      int previewWidth = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 180 : 220);
      int previewHeight = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 80 : 120);
      int w2 = w.getWidth();
      int h = w.getHeight();
      int realWidth;
      int realHeight;
      // size a virtual screen so the widget fits the preview box
      if (w2 > 0 && h * previewWidth / w2 <= previewHeight) {
         // Example with a 220 by 120 box and a 440 by 200 widget: 200 * 220 / 440 = 100 fits
         // within 120, so the width is the limit. The virtual screen becomes twice the real screen
         // width and height. Without a width or height, the box size is used.
         realWidth = ScreenLayout.getScreenWidth() * w2 / previewWidth;
         realHeight = ScreenLayout.getScreenHeight() * w2 / previewWidth;
      } else if (h > 0) {
         realWidth = ScreenLayout.getScreenWidth() * h / previewHeight;
         realHeight = ScreenLayout.getScreenHeight() * h / previewHeight;
      } else {
         realWidth = previewWidth;
         realHeight = previewHeight;
      }

      // The scale is the larger ratio of the virtual screen to 1280 by 820, in percent. A 2560 by
      // 1640 virtual screen gives 200 for both, so the scale is 200.
      int scale1 = realWidth * 100 / 1280;
      int scale2 = realHeight * 100 / 820;
      int scale = Math.max(scale1, scale2);
      ScreenLayout layout = new ScreenLayout(realWidth, realHeight, scale);
      Loader loader = new Loader();
      ScreenControl container = SetupPage.createWidgetView(w, layout, loader, designLayout.getContext());
      container.enableDeleteMode();
      container.bindWidget(layout, loader, w);
      // Rotation is cleared so the preview stays upright within its palette row.
      if (container.getRotation() != 0.0F) {
         container.setRotation(0.0F);
      }

      if (container instanceof CompositeControl) {
         this.addCompositeChildren(layout, loader, (CompositeControl)container);
      }

      android.widget.RelativeLayout.LayoutParams cmdLayout = container.getLayoutParams();
      // A zero width or height falls back to the preview box size, so a widget without a size
      // still gets a visible, draggable area.
      cmdLayout.height = w.getHeight() > 0 ? layout.scalePercent(w.getHeight()) : previewHeight;
      cmdLayout.width = w.getWidth() > 0 ? layout.scaleSize(w.getWidth()) : previewWidth;
      w.suppressMargins();
      this.placeWidget(designLayout, container, top);
   }

   @Override
   public void setTitle(String title) {
   }

   @Override
   public PageBuilder getController() {
      // Delegates to the loaded page's controller, whose metrics and renderer are used for every
      // control this activity creates.
      return this.page.getController();
   }

   @Override
   public boolean isPageAvailable(String id) {
      // No page id counts as available inside the editor.
      return false;
   }

   public SetupPage2 getPage() {
      return this.page;
   }

   public boolean isCopyMode() {
      return this.copyMode;
   }

   /**
    * The most recently added back listener takes precedence. With none registered, Back opens the
    * settings drawer.
    */
   @Override
   public void onBackPressed() {
      if (this.backListeners.size() > 0) {
         this.backListeners.get(this.backListeners.size() - 1).onClick(null);
      } else {
         this.drawerLayout.openDrawer(Gravity.END);
      }

   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_screen_editor);
      this.titleLayout = (RelativeLayout)this.findViewById(R.id.titlelayout);
      this.gridLayout = (RelativeLayout)this.findViewById(R.id.gridlayout);
      this.setupLayout = (RelativeLayout)this.findViewById(R.id.setuplayout);
      this.designLayout = (RelativeLayout)this.findViewById(R.id.designlayout);
      this.drawerLayout = (DrawerLayout)this.findViewById(R.id.drawer_layout);
      // Event delivery through the EventBus is switched off for the editor.
      EventBus.disable();
      Bundle extras = this.getIntent().getExtras();
      String mode = extras.getString("Mode");
      // The "Mode" extra chooses how the page is found. "Composite" reads a temporary entry, and
      // anything else reads the "page" and "fragment" extras.
      if ("Composite".equals(mode)) {
         this.loadCompositePage();
      } else {
         this.loadPage();
      }

      // This check needs the page, so it must come after loading.
      if ("Widget".equals(this.page.getPageType()) || "Notification".equals(this.page.getPageType())) {
         this.locked = true;
      }

      // The preferences must be read before buildSidePanel, which shows snapToGrid and gridSize.
      // onDestroy writes them back under the same keys.
      SharedPreferences prefs = this.getSharedPreferences("IRControlSettings", 0);
      this.snapToGrid = prefs.getBoolean("Editor.SnapToGrid", true);
      this.gridSize = prefs.getInt("Editor.GridSize", 10);
      // Returning true consumes every touch on the settings panel, so touches do not reach views
      // underneath it.
      this.setupLayout.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
         }
      });
      // Metrics are refreshed for this activity before the many applyScale and isLargeScreen calls
      // below compute sizes.
      ScreenLayout.updateMetrics(this);
      ScreenLayout.getScreenWidth();
      ScreenLayout.getScreenHeight();
      // Setting the navigation bar color is guarded. A failure is logged and creation goes on.
      if (Build.VERSION.SDK_INT >= 21) {
         try {
            this.getWindow().setNavigationBarColor(-12303292);
         } catch (Exception e) {
            Log.logThrowable("Error while setting Navigation color)", LogCategory.CONFIGURATION, e);
         }
      }

      Window window = this.getWindow();
      window.clearFlags(67108864);
      window.addFlags(-2147483648);
      if (Build.VERSION.SDK_INT >= 21) {
         window.setStatusBarColor(-16777216);
      }

      try {
         // A requested orientation is chosen from the current configuration's orientation. If
         // setting it throws, an error is logged and creation continues.
         if (this.getResources().getConfiguration().orientation == 2) {
            this.setRequestedOrientation(6);
         } else if (this.getResources().getConfiguration().orientation == 1) {
            this.setRequestedOrientation(7);
         }
      } catch (Exception e) {
         Log.logError("Due restrctions of Android OS, it is not possible to change screen orientation", LogCategory.UI);
      }

      android.widget.RelativeLayout.LayoutParams paramsTitle = (android.widget.RelativeLayout.LayoutParams)this.titleLayout.getLayoutParams();
      paramsTitle.height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 90);
      android.widget.RelativeLayout.LayoutParams paramsContent = (android.widget.RelativeLayout.LayoutParams)((RelativeLayout)this.findViewById(R.id.maincontent)).getLayoutParams();
      paramsContent.topMargin = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 90);
      ViewGroup.LayoutParams paramsLeft = this.setupLayout.getLayoutParams();
      // Panel widths depend on screen class: 320 or 450 units for settings, 280 or 400 for the
      // palette.
      paramsLeft.width = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 320 : 450);
      this.setupLayout.setLayoutParams(paramsLeft);
      ViewGroup.LayoutParams paramsRight = this.designLayout.getLayoutParams();
      paramsRight.width = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 280 : 400);
      // Each side panel gets an inner layout inset by 2 pixels, so the outer color shows as a thin
      // frame. The fields are then switched to the inner layout, so later code builds inside it.
      this.setupLayout.setBackgroundColor(-7829368);
      RelativeLayout inner1 = new RelativeLayout(this.setupLayout.getContext());
      inner1.setBackgroundColor(-16777216);
      android.widget.RelativeLayout.LayoutParams innerParams1 = new android.widget.RelativeLayout.LayoutParams(-1, -1);
      innerParams1.setMargins(2, 2, 2, 2);
      inner1.setLayoutParams(innerParams1);
      this.setupLayout.addView(inner1);
      this.setupLayout = inner1;
      this.designLayout.setBackgroundColor(-7829368);
      RelativeLayout inner2 = new RelativeLayout(this.designLayout.getContext());
      inner2.setBackgroundColor(-16777216);
      android.widget.RelativeLayout.LayoutParams innerParams2 = new android.widget.RelativeLayout.LayoutParams(-1, -1);
      innerParams2.setMargins(2, 2, 2, 2);
      inner2.setLayoutParams(innerParams2);
      this.designLayout.addView(inner2);
      this.designLayout = inner2;
      // The side panel needs the container, for its type checks, and the inner setupLayout, so it
      // runs after both exist.
      this.buildSidePanel();
      this.gridLayout.setBackgroundColor(-3355444);
      // A container no larger than the screen gets a canvas placed directly in the grid. A larger
      // one is nested in a vertical and a horizontal scroll view, so it can be scrolled both ways.
      if (this.container.getWidth() <= ScreenLayout.getScreenWidth() && this.container.getHeight() <= ScreenLayout.getScreenHeight()) {
         this.canvasLayout = new RelativeLayout(this.gridLayout.getContext());
         android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(this.container.getWidth(), this.container.getHeight());
         this.canvasLayout.setLayoutParams(params);
         this.gridLayout.addView(this.canvasLayout);
      } else {
         ScrollView sv = new ScrollView(this.gridLayout.getContext());
         sv.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(-1, -1));
         this.gridLayout.addView(sv);
         HorizontalScrollView hv = new HorizontalScrollView(sv.getContext());
         hv.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(-1, -1));
         sv.addView(hv);
         this.canvasLayout = new RelativeLayout(hv.getContext());
         android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(this.container.getWidth(), this.container.getHeight());
         this.canvasLayout.setLayoutParams(params);
         hv.addView(this.canvasLayout);
      }

      this.canvasLayout.setBackgroundColor(-1);
      this.canvasLayout.setScrollContainer(false);
      // The container's background settings are applied to the canvas. For composite sections a
      // non-empty color string is also parsed and set directly.
      this.container.getWidgetInfo().applyLayout(this.canvasLayout);
      if (PageType.COMPOSITE.equals(this.container.getType())) {
         String bg = this.container.getWidgetInfo().getBgColor();
         if (StringUtils.isNotEmpty(bg)) {
            this.canvasLayout.setBackgroundColor(Color.parseColor(bg));
         }
      }

      int buttonSize = 53;
      int configSize = 45;
      if (!ScreenLayout.isLargeScreen()) {
         buttonSize = 72;
         configSize = 60;
      }

      ShiftImageButton imageButton2 = new ShiftImageButton(this);
      imageButton2.setImageResource(R.drawable.setup2);
      imageButton2.setPadding(0, 0, 0, 0);
      android.widget.RelativeLayout.LayoutParams imageParams = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(buttonSize), ScreenLayout.applyScale(buttonSize));
      imageParams.setMargins(0, ScreenLayout.applyScale(10), ScreenLayout.applyScale(20), ScreenLayout.applyScale(10));
      imageParams.addRule(11);
      imageButton2.setLayoutParams(imageParams);
      this.titleLayout.addView(imageButton2);
      // Toggles the settings drawer open or closed.
      imageButton2.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View view) {
            if (ScreenEditorActivity.this.drawerLayout.isDrawerOpen(Gravity.END)) {
               ScreenEditorActivity.this.drawerLayout.closeDrawer(Gravity.END);
            } else {
               ScreenEditorActivity.this.drawerLayout.openDrawer(Gravity.END);
            }

         }
      });
      IconButton button = new IconButton(this);
      button.setBackgroundResource(R.drawable.systemhelp);
      android.widget.RelativeLayout.LayoutParams helpLayout = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(configSize), ScreenLayout.applyScale(configSize));
      helpLayout.addRule(11);
      helpLayout.setMargins(0, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 14 : 16), ScreenLayout.applyScale(buttonSize + 40), 0);
      button.setLayoutParams(helpLayout);
      // Opens the layout editor manual in a browser, choosing the German manual when the app
      // language code is "de".
      button.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View view) {
            String url = "http://manual.example/manual/layouts/layout-editor/";
            if ("de".equals(IRControlApplication.getLanguageCode())) {
               url = "http://manual.example/handbuch/layouts/layout-editor/";
            }

            Intent browse = new Intent("android.intent.action.VIEW", Uri.parse(url));
            IRControlApplication.getCurrentActivity().startActivity(browse);
         }
      });
      this.titleLayout.addView(button);
      ShiftImageButton imageButton1 = new ShiftImageButton(this);
      imageButton1.setImageResource(R.drawable.graphics);
      imageButton1.setPadding(0, 0, 0, 0);
      android.widget.RelativeLayout.LayoutParams imageParams1 = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(buttonSize), ScreenLayout.applyScale(buttonSize));
      imageParams1.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(10), 0, ScreenLayout.applyScale(10));
      imageButton1.setLayoutParams(imageParams1);
      this.titleLayout.addView(imageButton1);
      // Toggles the palette drawer open or closed.
      imageButton1.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onThrottledClick(View view) {
            if (ScreenEditorActivity.this.drawerLayout.isDrawerOpen(Gravity.START)) {
               ScreenEditorActivity.this.drawerLayout.closeDrawer(Gravity.START);
            } else {
               ScreenEditorActivity.this.drawerLayout.openDrawer(Gravity.START);
            }

         }
      });
      // The palette is built only after the title layout has its buttons and designLayout points
      // at the inner panel.
      this.buildTitleBar();
      // The renderer's progress is set to 0 before the first layout of the existing widgets.
      this.getController().getRenderer().setProgress(0);
      this.layoutAndBind();
      // drop (3) places the control, location (2) moves it while dragging, ended (4) unlocks the drawer
      this.canvasLayout.setOnDragListener(new View.OnDragListener() {
         @Override
         public boolean onDrag(View view, final DragEvent dragEvent) {
            ScreenControl screenControl;
            android.widget.RelativeLayout.LayoutParams cmdLayout;
            int x;
            int y;
            // On a drop, if the control comes from the palette, it is
            // moved onto the canvas and registered with the container. If it is already on the
            // canvas, only its position changes.
            if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
               if (dragEvent.getLocalState() instanceof ScreenControl) {
                  screenControl = (ScreenControl)dragEvent.getLocalState();
                  // This branch handles a drop that arrives while the control is still outside the
                  // canvas. A control moved earlier by location events is already a canvas child
                  // and takes the else branch.
                  if (!screenControl.getParent().equals(ScreenEditorActivity.this.canvasLayout)) {
                     if (screenControl.getParent() != null) {
                        ((ViewGroup)screenControl.getParent()).removeView(screenControl);
                     }

                     cmdLayout = screenControl.getLayoutParams();
                     // The dragged control is centred on the drop point. A drop at (400, 300) of a
                     // 120 by 60 control gives (340, 270), and with grid 25 that snaps to (325,
                     // 250).
                     x = (int)dragEvent.getX() - screenControl.getMeasuredWidth() / 2;
                     y = (int)dragEvent.getY() - screenControl.getMeasuredHeight() / 2;
                     if (ScreenEditorActivity.this.snapToGrid) {
                        // Integer division truncates toward zero, so negative offsets snap toward
                        // zero. An x of -17 with grid 10 becomes -10, and -7 becomes 0.
                        x = x / ScreenEditorActivity.this.gridSize * ScreenEditorActivity.this.gridSize;
                        y = y / ScreenEditorActivity.this.gridSize * ScreenEditorActivity.this.gridSize;
                     }

                     cmdLayout.leftMargin = x;
                     cmdLayout.topMargin = y;
                     screenControl.setLayoutParams(cmdLayout);
                     ScreenEditorActivity.this.canvasLayout.addView(screenControl);
                     ScreenEditorActivity.this.container.appendView(screenControl);
                     screenControl.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                           ScreenEditorActivity.this.editControl((ScreenControl)view);
                        }
                     });
                  } else {
                     cmdLayout = screenControl.getLayoutParams();
                     x = (int)dragEvent.getX() - screenControl.getMeasuredWidth() / 2;
                     y = (int)dragEvent.getY() - screenControl.getMeasuredHeight() / 2;
                     if (ScreenEditorActivity.this.snapToGrid) {
                        x = x / ScreenEditorActivity.this.gridSize * ScreenEditorActivity.this.gridSize;
                        y = y / ScreenEditorActivity.this.gridSize * ScreenEditorActivity.this.gridSize;
                     }

                     cmdLayout.leftMargin = x;
                     cmdLayout.topMargin = y;
                     screenControl.setLayoutParams(cmdLayout);
                     // Moving a control that is already placed only marks the container dirty.
                     ScreenEditorActivity.this.container.markDirty();
                     // In copy mode the dropped control is appended to the container once more and
                     // gets the edit listener. Copy mode then turns off, in the flag and in the
                     // checkbox.
                     if (ScreenEditorActivity.this.copyMode) {
                        ScreenEditorActivity.this.container.appendView(screenControl);
                        screenControl.setOnClickListener(new ThrottledClickListener() {
                           @Override
                           public void onThrottledClick(View view) {
                              ScreenEditorActivity.this.editControl((ScreenControl)view);
                           }
                        });
                        ScreenEditorActivity.this.copyMode = false;
                        ScreenEditorActivity.this.copyModeBox.setChecked(false);
                     }
                  }
               }
            } else if (dragEvent.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
               // The first location event over the canvas moves a palette control into the canvas
               // and registers it with the container. Later events only update its snapped
               // position, so the control follows the finger.
               screenControl = (ScreenControl)dragEvent.getLocalState();
               if (!screenControl.getParent().equals(ScreenEditorActivity.this.canvasLayout)) {
                  ((ViewGroup)screenControl.getParent()).removeView(screenControl);
                  ScreenEditorActivity.this.canvasLayout.addView(screenControl);
                  // updateTextColor runs after addView, so the control adapts to the canvas only
                  // once it is a child of the canvas.
                  screenControl.updateTextColor(ScreenEditorActivity.this.canvasLayout);
                  ScreenEditorActivity.this.container.appendView(screenControl);
                  screenControl.setOnClickListener(new ThrottledClickListener() {
                     @Override
                     public void onThrottledClick(View view) {
                        ScreenEditorActivity.this.editControl((ScreenControl)view);
                     }
                  });
               }

               cmdLayout = screenControl.getLayoutParams();
               x = (int)dragEvent.getX() - screenControl.getMeasuredWidth() / 2;
               y = (int)dragEvent.getY() - screenControl.getMeasuredHeight() / 2;
               if (ScreenEditorActivity.this.snapToGrid) {
                  x = x / ScreenEditorActivity.this.gridSize * ScreenEditorActivity.this.gridSize;
                  y = y / ScreenEditorActivity.this.gridSize * ScreenEditorActivity.this.gridSize;
               }

               cmdLayout.leftMargin = x;
               cmdLayout.topMargin = y;
               screenControl.setLayoutParams(cmdLayout);
            } else if (dragEvent.getAction() == DragEvent.ACTION_DRAG_ENDED) {
               // Resets the drawer lock mode that placeWidget's drag filter changed when the drag
               // started.
               ScreenEditorActivity.this.drawerLayout.setDrawerLockMode(0);
            }

            return true;
         }
      });
      this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
         @Override
         public void onDrawerOpened(View drawerView) {
         }

         @Override
         public void onDrawerClosed(View drawerView) {
            // Closing the palette drawer while a preset sub-menu is shown puts the main palette
            // back and removes the back button. subScroll is not set to null here.
            if (drawerView.equals(ScreenEditorActivity.this.designLayout.getParent()) && ScreenEditorActivity.this.subScroll != null && ScreenEditorActivity.this.subScroll.getParent() != null) {
               ScreenEditorActivity.this.designLayout.removeView(ScreenEditorActivity.this.subScroll);
               ScreenEditorActivity.this.designLayout.addView(ScreenEditorActivity.this.mainScroll);
               ScreenEditorActivity.this.designLayout.removeView(ScreenEditorActivity.this.backButton);
            }

         }

         @Override
         public void onDrawerSlide(View drawerView, float slideOffset) {
         }

         @Override
         public void onDrawerStateChanged(int newState) {
         }
      });
      if (Build.VERSION.SDK_INT >= 21) {
         this.getWindow().setAllowReturnTransitionOverlap(false);
      }

   }

   @Override
   protected void onDestroy() {
      // The grid settings are saved synchronously with commit before any views are torn down.
      SharedPreferences prefs = this.getSharedPreferences("IRControlSettings", 0);
      SharedPreferences.Editor edit = prefs.edit();
      edit.putBoolean("Editor.SnapToGrid", this.snapToGrid);
      edit.putInt("Editor.GridSize", this.gridSize);
      edit.commit();
      this.canvasLayout.removeAllViews();
      this.titleLayout.removeAllViews();
      // Palette and sub-menu controls are released through clearLayout, not just removed, so each
      // ScreenControl gets its release call.
      this.clearLayout(this.mainContent);
      this.mainContent = null;
      this.clearLayout(this.subContent);
      this.subContent = null;
      if (this.mainScroll != null) {
         this.mainScroll.removeAllViews();
         this.mainScroll = null;
      }

      if (this.subScroll != null) {
         this.subScroll.removeAllViews();
         this.subScroll = null;
      }

      if (this.titleLayout != null) {
         this.titleLayout.removeAllViews();
         this.titleLayout = null;
      }

      if (this.gridLayout != null) {
         this.gridLayout.removeAllViews();
         this.gridLayout = null;
      }

      if (this.setupLayout != null) {
         this.setupLayout.removeAllViews();
         this.setupLayout = null;
      }

      if (this.drawerLayout != null) {
         this.drawerLayout.removeAllViews();
         this.drawerLayout = null;
      }

      if (this.canvasLayout != null) {
         this.canvasLayout.removeAllViews();
         this.canvasLayout = null;
      }

      this.container = null;
      this.page = null;
      // The copy mode checkbox is released and cleared with the other references before the
      // superclass finishes destruction.
      this.copyModeBox.release();
      this.copyModeBox = null;
      this.backClickListener = null;
      super.onDestroy();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // This clears the editor guard when returning from the control editor, even if
      // closePage was not called.
      this.actionInProgress = false;
   }
}
