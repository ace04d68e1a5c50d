/*
 * Runs a composite control that shows one selected entry from a device directory, lets the user
 * fling across a gesture area to step between entries, and supports dragging entries into a store
 * or a waste bin. The constructor or setLabel records the device id, and init then takes one of
 * two paths. It either builds default child widgets through createWidgets, or it resolves the
 * device, wires the children found by id and loads the saved configuration. The selection, drop
 * and tap handlers share currentEntry, zapList and wasteEntries, so a discarded entry is skipped
 * by later swipes. onClose hands off to saveConfig, which writes the store and waste entries back
 * to an XML file only when one of them changed.
 */
package ch.cec.ircontrol.widget;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.shift.ShiftLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  Zap Control widget
 */
public class DividerItem extends CompositeWidget implements Persistable, Labeled {

  /**
   * Device id read from the "device" child or set through setLabel. It is used to look up zapList
   * and is written back by toXmlElement.
   */
  private String deviceId;
    
  /**
   * Device that supplies the directory entries and builds their macros. It stays null when no
   * control matches deviceId; loadConfig returns early in that case.
   */
  private Device2 zapList;

  /**
   * Created in setupZapCloud only when the cloud widget has an image view; the cloud's touch
   * listener feeds it every event.
   */
  private GestureDetector gestureDetector;
  
  /**
   * ShiftLayout added to the parent by createWidgets; buildLayout reapplies the layout to it only
   * when it exists.
   */
  private RelativeLayout overlayView;
  
  /**
   * Hidden template widget whose alignment, offsets and size position the waste bin popup.
   */
  private CompositeWidget wasteBinDialog;
  
  private WasteBin wasteBin;
  
  /**
   * Entry shown in the primary view. It starts as the entry with id 1 and is replaced by flings,
   * by drops into the waste bin and by taps on stored views.
   */
  private DeviceDirectory.DirectoryEntry currentEntry = null;
  
  private ZapView primaryZapView;
  
  /**
   * Created eagerly so the isEmpty checks in setupWasteBin and addWasteEntry work before any
   * configuration is loaded.
   */
  private WasteEntries wasteEntries = new WasteEntries();

  /**
   * Stays null when no ZapStore child exists; saveConfig treats null as an unchanged store.
   */
  private DragDropHandler zapStore;
  
  /**
   * Used by clone, which fills the new instance through copyFrom.
   */
  public DividerItem() {
    super();
  }

  /**
   * Configured with device.
   */
  public DividerItem(Widget aParent, Node aNode) {    
    super(aParent, aNode);    
    // The device id is taken only when the child parses as a String. The lookup may still yield
    // null, and init retries it.
    if (XmlUtils.isParsableAs(aNode, "device", String.class)) {
      deviceId = XmlUtils.getChildText(aNode, "device");      
      zapList = DeviceStore.getInstance().getControlById(deviceId);
    }
  }
  

   /**
    * Wires the bin image as a drop target and as a button, then picks the bitmap that matches the
    * current waste state.
    */
   private void setupWasteBin(WasteBin aWidget) {
     wasteBin = aWidget;
           
     wasteBin.getImageView().setOnDragListener(new View.OnDragListener() {
       
       @Override
       public boolean onDrag(View aArg0, DragEvent aEvent) {
         // Only drags whose local state is a ZapView are accepted. The dragged entry is resolved
         // by id and discarded, which also moves the selection on. Returning true for every event
         // keeps the view receiving the remaining events of the drag.
         if (aEvent.getAction() == DragEvent.ACTION_DROP) {
           if (aEvent.getLocalState() instanceof ZapView) {
             Integer id = ((ZapView) aEvent.getLocalState()).getEntryId();
             DirectoryEntry entry = zapList.findEntryById(id);
             addWasteEntry(entry);           
           }       
         } else if (aEvent.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
           // The tilt signals a hovering drag; exit or end of the drag resets it to 0.
           wasteBin.getImageView().setRotation(300);
         } else if (aEvent.getAction() == DragEvent.ACTION_DRAG_EXITED || aEvent.getAction() == DragEvent.ACTION_DRAG_ENDED) {
           wasteBin.getImageView().setRotation(0);
         }
         return true;
       }
     });
     

     wasteBin.getImageView().setOnTouchListener(new View.OnTouchListener() {            
       
      
        @Override
        public boolean onTouch(View aView, MotionEvent aEvent) {
          // ACTION_DOWN alone opens the dialog, with a click sound, and consumes the gesture;
          // other actions are left to the view.
          if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
            getLayout().playSoundEffect(SoundEffectConstants.CLICK);
            
            showWasteBinDialog();
            return true;
          }
          return false;
        }
      });

     // Reflects the state at setup time; loadConfig switches to the full bitmap later if it loads
     // waste entries.
     if (wasteEntries.isEmpty()) {
        wasteBin.applyEmptyBitmap(); 
     } else {
       wasteBin.applyFullBitmap();
     }     
    
   }
   
   private void setupTvItem(Widget aContainer, Widget aTvItem) {

     // Width goes through scaleSize and height through scale, using the container's own geometry,
     // with the container's X and Y as top and left margins.
     RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(scaleSize(aContainer.getWidth()), scale(aContainer.getHeight()));
     tvParams.setMargins(scaleSize(aContainer.getX()), scale(aContainer.getY()), 0, 0);
          
     if ("center".equals(aContainer.getHAlign())) {
         tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL);      
     }
     
     // The third argument adds a drop listener, so dropping the primary view back onto itself
     // replays its macro.
     primaryZapView = new ZapView(getView().getContext(), aContainer, true);

     primaryZapView.setLayoutParams(tvParams);
     addView(primaryZapView);
     
     // The first selection is the directory entry with id 1; without a device the primary view is
     // left without an entry.
     if (zapList != null) {
       
       DeviceDirectory.DirectoryEntry primaryEntry = zapList.findEntryById(1);
       primaryZapView.setEntry(primaryEntry);
       currentEntry = primaryEntry;
     }
   }

   /**
    * Detects swipe gestures for selecting items
    */
   private void setupZapCloud(ImageWidget aZapCloud) {
     
     // Every touch is forwarded to the detector and consumed, so the detector sees the whole
     // down-move-up sequence it needs to recognise a fling.
     if (aZapCloud != null && aZapCloud.getImageView() != null) {
       aZapCloud.getImageView().setOnTouchListener(new View.OnTouchListener() {
         
        @Override
        public boolean onTouch(View aArg0, MotionEvent aArg1) {

          gestureDetector.onTouchEvent(aArg1);           
          return true;
        }
      }); 
     }
          
   
     // GESTURE functions
       GestureDetector.OnGestureListener onGestureListener =
         new GestureDetector.OnGestureListener() {
               
           @Override
           public boolean onDown(MotionEvent aArg0) {
             return false;
             
           }
           
           @Override
           public boolean onFling(MotionEvent aBefore, MotionEvent aAfter, float aVelX,
              float aVelY) {
       
             // Only the horizontal distance counts; if the scaled threshold is 75, a fling from x
             // 300 to x 200 gives -100 and selects the previous entry.
             float deltaX = aAfter.getX() - aBefore.getX();
             
             // A leftward delta beyond the scaled 75 px threshold selects the previous entry. A
             // rightward delta beyond it selects the next entry. Shorter flings do nothing.
             if (deltaX < -ScreenLayout.applyScale(75) ) {
               selectPrevious();
             }
             if (deltaX > ScreenLayout.applyScale(75) ) {
               selectNext();
             }
             
             return true;
           }
           
           @Override
           public void onLongPress(MotionEvent aEvent) {
           }
           
           @Override
           public boolean onScroll(MotionEvent aAfter, MotionEvent aBefore, float aVelX,
              float aVelY) {
             
             return true;
           }
           
           @Override
           public void onShowPress(MotionEvent aEvent) {
           }
           
           @Override
           public boolean onSingleTapUp(MotionEvent aEvent) {
             return false;
           }
           
         };
         
         // Same guard as the listener above, so a detector exists whenever the listener that uses
         // it was installed.
         if ((aZapCloud != null) && (aZapCloud.getImageView() != null)) {
           gestureDetector = new GestureDetector(aZapCloud.getImageView().getContext(), onGestureListener);
         }
   }
   
   private void setupZapStore(CompositeWidget aZapStore) {
     // The handler takes over the ZapStore container; loadConfig adds restored views to it and
     // saveConfig reads them back.
     zapStore = new DragDropHandler(getScaler(), aZapStore);
   }
   
   /**
    * Steps by sort order using getEntry(sortOrder - 2) and falls back to getEntry(1) when that
    * returns null. currentEntry must be set, because it is dereferenced before any check.
    */
   private void selectNext() {
     DirectoryEntry next = null;
     // At sort order 1 the method returns at once, leaving the selection and the view untouched
     // and running no macro.
     if (currentEntry.getSortOrder().equals(1))
       return;
     next = zapList.getEntry(currentEntry.getSortOrder() - 2);
     if (next == null) {
       next = zapList.getEntry(1);
     }
     // Entries in the waste bin are stepped over one by one with the same offset; an entry named
     // "NONE" stops the walk even if it was discarded.
     while (next != null && wasteEntries.getEntry(next.getId()) != null && !"NONE".equals(next.getName()))  {
       next = zapList.getEntry(next.getSortOrder() - 2);
     }
     // If the walk ends on null, the old entry is kept, but the view is still reset and its macro
     // still runs with sound.
     if (next != null) {
       currentEntry = next;
     }
     primaryZapView.setEntry(currentEntry);
     primaryZapView.execute(true);
   }
   
   /**
    * Shows the waste bin dialog next to this widget
    */
   private void showWasteBinDialog() {
     // The popup gets the live wasteEntries, so it works on the same entries that swipes skip. Its
     // position is computed from this widget's global visible rectangle.
     PopupWindow popup = new ItemListPopup(getScaler(), getEnvironment(), wasteBinDialog, wasteEntries);
     Rect bounds = new Rect();
     getView().getGlobalVisibleRect(bounds);
     // With right alignment the popup's right edge meets the widget's right edge, for example x =
     // 800 - 230 = 570, and its height stretches from the dialog's Y offset to the widget's
     // bottom. Otherwise the dialog's own X, Y, width and height are used.
     if ("right".equals(wasteBinDialog.getHAlign())) {
       popup.showAtLocation(getView(), Gravity.NO_GRAVITY, bounds.right - scaleSize(wasteBinDialog.getWidth()), scale(wasteBinDialog.getY()) + bounds.top);
       popup.update(scaleSize(wasteBinDialog.getWidth()), bounds.bottom - scale(wasteBinDialog.getY()) - bounds.top);
     } else {
       popup.showAtLocation(getView(), Gravity.NO_GRAVITY, scaleSize(wasteBinDialog.getX()) + bounds.left, scale(wasteBinDialog.getY()) + bounds.top);
       popup.update(scaleSize(wasteBinDialog.getWidth()), scale(wasteBinDialog.getHeight()));
     }
   }
   
   private void selectPrevious() {
     DirectoryEntry next = null;
     // Unlike selectNext, a missing current entry is allowed here and starts the search at
     // getEntry(0). A current entry at the end also wraps to getEntry(0).
     next = (currentEntry != null) ? zapList.getEntry(currentEntry.getSortOrder()) : null;
     if (next == null) {
       next = zapList.getEntry(0);
     }
     // Skips waste-bin entries the same way selectNext does, but it wraps to getEntry(0) each time
     // it runs off the end. The search stops on an entry that is not in the waste bin, on one
     // named "NONE", or when it arrives back at the entry it started from.
     DirectoryEntry start = next;
     while (next != null && wasteEntries.getEntry(next.getId()) != null && !"NONE".equals(next.getName()))  {
       next = zapList.getEntry(next.getSortOrder());
       if (next == null) {
         next = zapList.getEntry(0);
       }
       if (next != null && next.getId().equals(start.getId())) {
         break;
       }
     }
     // The selection becomes whatever the walk ended on, and the new entry's macro is executed
     // with sound.
     currentEntry = next;
     primaryZapView.setEntry(currentEntry);
     primaryZapView.execute(true);
   }
   
  /**
   * Gets the name of this item
   */
  @Override
  public String getTypeName() {
     return "Zap Control";
   }

   /**
    * The first discarded entry switches the bin to its full bitmap. A second drop of the same id
    * replaces the map value and leaves the bitmap as it is. aEntry must be non-null because its id
    * is read.
    */
   public void addWasteEntry(DeviceDirectory.DirectoryEntry aEntry) {
     if (wasteEntries.isEmpty()) {
       wasteBin.applyFullBitmap();
     }
     wasteEntries.putEntry(aEntry.getId(), aEntry);
     // Moves the selection through selectPrevious, whose walk steps over the entry that was just
     // discarded.
     selectPrevious();
   }
   
   @Override
   public void init(ScreenLayout aLayout, Loader aLoader, RelativeLayout aParent) {
     
     // With noMargins set, or when the loader reports progress 2, only the default children are
     // built. No listeners are wired and no configuration is loaded.
     if (noMargins || aLoader.getProgress() == 2) {
       createWidgets(aLayout, aLoader, aParent);
     } else {
       
       // The lookup is repeated because the constructor may have skipped it or found no control.
       if (zapList == null) {
         zapList = DeviceStore.getInstance().getControlById(deviceId);
       }
       setElementMode();
       
       super.init(aLayout, aLoader, aParent); 
       
       // Each child is wired only when it is found by id and has the expected type; a missing
       // child is skipped without error.
       Widget zapCloudWidget = findChild("ZapCloud");
       if (zapCloudWidget instanceof ImageWidget) {
         setupZapCloud((ImageWidget) zapCloudWidget);
       }

       Widget primaryContainerWidget = findChild("PrimaryTVContext");
       Widget primaryTvItemWidget = findChild("TVItem");   
       // Both the container and its TVItem must exist before the primary view is built.
       if (primaryContainerWidget != null && primaryTvItemWidget != null) {
         primaryContainerWidget.setVisible(true);   
         setupTvItem(primaryContainerWidget, primaryTvItemWidget);

       }
       
       


       // The store and the bin are set up before loadConfig, because loadConfig adds views to
       // zapStore and may switch the bin bitmap.
       Widget zapStoreWidget = findChild("ZapStore");
       if (zapStoreWidget instanceof CompositeWidget) {
         zapStoreWidget.setVisible(true);
         setupZapStore((CompositeWidget) zapStoreWidget);
       }
              
       Widget wasteBinWidget = findChild("WasteBin");   
       if (wasteBinWidget instanceof WasteBin) {
         wasteBinWidget.setVisible(true);
         setupWasteBin((WasteBin) wasteBinWidget);
       }
       
       // Kept hidden; showWasteBinDialog reads only its layout values to build the popup.
       Widget wasteBinDialogWidget = findChild("WasteBinDialog");
       if (wasteBinDialogWidget instanceof CompositeWidget) {
         wasteBinDialog = (CompositeWidget) wasteBinDialogWidget; 
         wasteBinDialog.setVisible(false);
       }
              
       // Runs last because it depends on zapList, zapStore and wasteBin all being set.
       loadConfig();
       
     }
     
   }

   /**
    * Load the dropped items
    */
  private void loadConfig() {
    
   // Without a device there is no file name to read, so nothing is restored.
   if (zapList == null) {
     return;
   }
   try {
     // The path is the files directory, then "config/", the device id and ".zap", for example
     // config/tv1.zap for a device with id tv1.
     String uri = IRControlApplication.getInstance().getFilesDirPath() + "config/" + zapList.getId() + ".zap";
     File configFile = new File(uri);
     // A missing file leaves the store empty and the waste bin in its current state.
     if (configFile.exists()) {
       // Only if a file exists
       InputStream in = new FileInputStream(configFile);

       DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
       DocumentBuilder builder = factory.newDocumentBuilder();
       Document doc = builder.parse(in);
       in.close();
       
       Node zapNode = XmlUtils.findChild(doc, "zapstore");
               
       // Each "prefered" node becomes a ZapView in the store's container. Only the id child is
       // read; the name written by saveConfig is ignored.
       Node[] zapEntries = XmlUtils.getChildNodesByName(zapNode, "prefered");
       for (Node entryNode : zapEntries) {
         if (entryNode != null) {
           Integer entryId = XmlUtils.getIntChildOrNull(entryNode, "id");
           DeviceDirectory.DirectoryEntry entry = zapList.findEntryById(entryId);
           
           ZapView zapView = new ZapView(getView().getContext(),  zapStore.getContainer());
           zapView.setEntry(entry);
           zapStore.addItem(zapView);
         }
        }
       
       // Waste entries come from the same root node; loadWaste clears the dirty flag so restored
       // state alone does not trigger a save.
       wasteEntries.loadWaste(zapNode);
       if (!wasteEntries.isEmpty()) {
        wasteBin.applyFullBitmap();
       }
     }
   } catch (Exception e) {
     // Any read or parse failure is logged under FILESYSTEM without the exception, and loading
     // stops at that point.
     Log.logWithoutThrowable("Error while reading Zap Widget config", LogCategory.FILESYSTEM);
   }
   
  }

  protected void saveConfig() {   
    // The save is skipped unless the store reports a change or the waste entries are dirty; a null
    // store counts as unchanged.
    if ((zapStore == null || !zapStore.isChanged()) && ! wasteEntries.isDirty()) {
      return;
    }
    try {    
      String uri = IRControlApplication.getInstance().getFilesDirPath() + "config/" + zapList.getId() + ".zap";
      File configFile = new File(uri);
      
      // The file is rebuilt from scratch: delete it, make sure the config directory exists, then
      // create an empty file.
      configFile.delete();
      configFile.getParentFile().mkdirs();
      configFile.createNewFile();
 
      // Append mode on a newly created empty file has the same effect as overwriting it.
      FileWriter writer = new FileWriter(configFile, true);
      
      writer.write("<?xml version='1.0' encoding='UTF-8'?>" + "\r\n");
      writer.write("<zapstore>" + "\r\n");   
      
      for (ZapView view : this.zapStore.getItems()) {
        Integer id = view.getEntryId();
        DeviceDirectory.DirectoryEntry entry = zapList.findEntryById(id);
        // Each stored view becomes one line such as
        // <prefered><id>3</id><name>News</name></prefered>. Only the name is escaped; the id is an
        // integer.
        writer.write("<prefered><id>" + view.getEntryId() + "</id><name>" + escapeXml(entry.getName()) + "</name></prefered>" + "\r\n");
      }

      for (DirectoryEntry entry : wasteEntries.getEntries()) {
        // loadWaste can store null for an id the directory no longer knows, so such values are not
        // written.
        if (entry == null) {
          continue;
        }
        writer.write("<waste><id>" + entry.getId() + "</id><name>" + escapeXml(entry.getName()) + "</name></waste>" + "\r\n");
      }
      writer.write("</zapstore>" + "\r\n");

      writer.flush();
      writer.close();
      
    } catch (Exception e) {
      Log.logWithoutThrowable("Error while writing Zap configuration for " + zapList.getId(), LogCategory.FILESYSTEM);
    }   
  }   

  /**
   * Escapes the XML markup characters of a text value
   */
  private static String escapeXml(String aText) {
    // A null name passes through and would be written as the text "null".
    if (aText == null) {
      return null;
    }
    // The ampersand is replaced first so the ampersands added by the later replacements are not
    // escaped again, for example "A&B<C" becomes "A&amp;B&lt;C". Quotes are left alone because the
    // result is used only as element text.
    return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
   
  @Override
  public void copyFrom(Widget aFrom) {
     // Copies only the device id and the same zapList reference. Views, the store, the waste
     // entries and the selection are not carried over.
     super.copyFrom(aFrom);
     if (aFrom instanceof DividerItem) {
      DividerItem src = (DividerItem) aFrom;
      deviceId = src.deviceId;
      zapList = src.zapList;
     }
   }
   
  @Override
  public void setLabel(String aLabel) {
    // The label is the device id itself; zapList becomes null when no control has that id.
    zapList = DeviceStore.getInstance().getControlById(aLabel);
    deviceId = aLabel;    
  }
 

   
   /**
    * Creates the default child widgets where they are missing
    */
   public void createWidgets(ScreenLayout aLayout, Loader aLoader, RelativeLayout aParent) {
     // super.init runs first so that children declared in the XML are present when findChild looks
     // for them.
     super.init(aLayout, aLoader, aParent);
     
     overlayView = new ShiftLayout(this, aParent.getContext());
     applyLayout(overlayView);
     aParent.addView(overlayView);
     
     // The remaining steps follow one pattern: an existing child is hidden or disabled, and a
     // missing one is created with scaled defaults and added to its parent.
     Widget wastebinWidget = findChild("WasteBin");
     if (wastebinWidget != null) {
       wastebinWidget.setVisible(false);
     } else {
       WasteBin newWastebin = new WasteBin();
       newWastebin.setWidgetId("WasteBin");
       newWastebin.init(aLayout, aLoader, getLayout());
       newWastebin.setEmptyBitmap("pic/wastebin_empty.png");
       newWastebin.setFullBitmap("pic/wastebin_full.png");
       newWastebin.setWidth(ScreenLayout.applyScale(135));
       newWastebin.setHeight(ScreenLayout.applyScale(135));
       newWastebin.setBgColor("transparent");
       newWastebin.setBitmapPath("NONE");
       newWastebin.setHAlign("right");
       // The created bin sits 25 scaled units from the right edge and 35 from the top, sized 135
       // by 135.
       newWastebin.setRight(ScreenLayout.applyScale(25));
       newWastebin.setY(ScreenLayout.applyScale(35));
       addChild(newWastebin);        
       newWastebin.onEnabledChanged(false);
     }
     
     Widget dialogWidget = findChild("WasteBinDialog");
     CompositeWidget newDialogWidget = null;
     if (dialogWidget != null) {
       dialogWidget.setVisible(false);
       newDialogWidget = (CompositeWidget) dialogWidget;
     } else {
       newDialogWidget = new CompositeWidget();      
       newDialogWidget.setWidgetId("WasteBinDialog");
       newDialogWidget.setHAlign("right");
       newDialogWidget.setY(ScreenLayout.applyScale(165));
       
       newDialogWidget.setWidth(ScreenLayout.applyScale(230));
       newDialogWidget.setHeight(-1);
       newDialogWidget.setBgColor("#a0afff");
       newDialogWidget.init(aLayout, aLoader, getLayout());
       addChild(newDialogWidget);
       newDialogWidget.setVisible(false);
     }
     
     
     // The dialog gets a TVContext holding a TVItem and a DeleteButton.
     Widget wasteTvContextWidget = findChild("TVContext");
     CompositeWidget newquipedTvContextWidget =  null;
     if (wasteTvContextWidget != null) {
       wasteTvContextWidget.setVisible(false);
       newquipedTvContextWidget = (CompositeWidget) wasteTvContextWidget;
     } else {
       newquipedTvContextWidget = new CompositeWidget();
       newquipedTvContextWidget.setWidgetId("TVContext");
       newquipedTvContextWidget.setX(ScreenLayout.applyScale(32));
       newquipedTvContextWidget.setWidth(ScreenLayout.applyScale(165));
       newquipedTvContextWidget.setHeight(ScreenLayout.applyScale(65));
       newquipedTvContextWidget.init(aLayout, aLoader, newDialogWidget.getLayout());       
       newDialogWidget.addChild(newquipedTvContextWidget);
       newquipedTvContextWidget.onEnabledChanged(false);
     }
     Widget quipedTVItemWidget = newquipedTvContextWidget.findChild("TVItem");      
     if (quipedTVItemWidget == null) {
       quipedTVItemWidget = new ImageButtonWidget();
       quipedTVItemWidget.setWidgetId("TVItem");
       quipedTVItemWidget.setWidth(ScreenLayout.applyScale(110));
       quipedTVItemWidget.setHeight(ScreenLayout.applyScale(66));
       ((ImageButtonWidget) quipedTVItemWidget).setBitmap("NONE");
       quipedTVItemWidget.setStyle("silver");
       ((ImageButtonWidget)quipedTVItemWidget).init(aLayout, aLoader,newquipedTvContextWidget.getLayout());
       newquipedTvContextWidget.addChild(quipedTVItemWidget);       
     } 
     quipedTVItemWidget.onEnabledChanged(false);
     
     
     // The search for DeleteButton runs on this widget, while a newly created button is added to
     // the dialog's TVContext.
     Widget deleteWidget = findChild("DeleteButton");
     if (deleteWidget != null) {
       deleteWidget.onEnabledChanged(false);
     } else {
       ImageButtonWidget deleteButton = new ImageButtonWidget();
       deleteButton.setWidgetId("DeleteButton");
       deleteButton.setX(ScreenLayout.applyScale(133));
       deleteButton.setY(ScreenLayout.applyScale(17));
       deleteButton.setWidth(ScreenLayout.applyScale(33));
       deleteButton.setHeight(ScreenLayout.applyScale(33));
       deleteButton.setBgColor("#00000000");
       deleteButton.setBitmap("pic/delete.png");
       deleteButton.init(aLayout, aLoader, newquipedTvContextWidget.getLayout());
       newquipedTvContextWidget.addChild(deleteButton);
       newquipedTvContextWidget.onEnabledChanged(false);
     }
     
     
     // PrimaryTVContext is the container that init later passes to setupTvItem. It needs a TVItem
     // child because ZapView looks that widget up by name.
     Widget tvContextWidget = findChild("PrimaryTVContext");
     CompositeWidget newTvContextWidget =  null;
     if (tvContextWidget != null) {
       tvContextWidget.onEnabledChanged(false);
       newTvContextWidget = (CompositeWidget) tvContextWidget;
     } else {
       newTvContextWidget = new CompositeWidget();
       newTvContextWidget.setWidgetId("PrimaryTVContext");
 
       newTvContextWidget.setY(ScreenLayout.applyScale(66));
     
       newTvContextWidget.setHAlign("center");
       newTvContextWidget.setWidth(ScreenLayout.applyScale(133));
       newTvContextWidget.setHeight(ScreenLayout.applyScale(80));
       newTvContextWidget.init(aLayout, aLoader,getLayout());
       addChild(newTvContextWidget);
       newTvContextWidget.onEnabledChanged(false);
     }
     Widget primaryTvItemWidget = newTvContextWidget.findChild("TVItem");      
     if (primaryTvItemWidget == null) {
       primaryTvItemWidget = new ImageButtonWidget();
       primaryTvItemWidget.setWidgetId("TVItem");
       primaryTvItemWidget.setWidth(ScreenLayout.applyScale(133));
       primaryTvItemWidget.setHeight(ScreenLayout.applyScale(80));
       ((ImageButtonWidget) primaryTvItemWidget).setBitmap("NONE");
       primaryTvItemWidget.setStyle("silver");
       ((ImageButtonWidget)primaryTvItemWidget).init(aLayout, aLoader,newTvContextWidget.getLayout());
       newTvContextWidget.addChild(primaryTvItemWidget);       
     } 
     primaryTvItemWidget.onEnabledChanged(false);
       
    // The cloud image is the fling area that setupZapCloud wires in the other init path.
    Widget zapCloudWidget = findChild("ZapCloud");
    if (zapCloudWidget == null) {
      zapCloudWidget = new ImageWidget();
      zapCloudWidget.setWidgetId("ZapCloud");
      zapCloudWidget.setY(ScreenLayout.applyScale(233));
      zapCloudWidget.setHAlign("center");
      zapCloudWidget.setWidth(ScreenLayout.applyScale(335));
      zapCloudWidget.setHeight(ScreenLayout.applyScale(250));
      zapCloudWidget.setBgColor("transparent");  
      ((ImageWidget)zapCloudWidget).setBitmapPath("pic/zapgesture.png");
      zapCloudWidget.init(aLayout, aLoader,getLayout());
      addChild(zapCloudWidget);
    }
    zapCloudWidget.onEnabledChanged(false);
     
    Widget zapStoreWidget = findChild("ZapStore");
    CompositeWidget newZapStoreWidget = null;
    
    if (zapStoreWidget != null) {
      zapStoreWidget.onEnabledChanged(false);
      newZapStoreWidget = (CompositeWidget) zapStoreWidget;
    } else {
      CompositeWidget zapStoreCompositeWidget = new CompositeWidget();
      newZapStoreWidget = zapStoreCompositeWidget;
      zapStoreCompositeWidget.setWidgetId("ZapStore");
      zapStoreCompositeWidget.setWidth(ScreenLayout.applyScale(160));
      zapStoreCompositeWidget.setHeight(-2);
      zapStoreCompositeWidget.setBgColor("#a0afff");  
      zapStoreCompositeWidget.init(aLayout, aLoader, getLayout());
      addChild(zapStoreCompositeWidget);
      zapStoreCompositeWidget.onEnabledChanged(false);
    }
    
   // The store also gets a TVContext with its own TVItem.
   Widget storeTvContextWidget = newZapStoreWidget.findChild("TVContext");
   CompositeWidget newStoreTvContextWidget = null; 
   if (storeTvContextWidget != null) {
     storeTvContextWidget.onEnabledChanged(false);
     newStoreTvContextWidget = (CompositeWidget) storeTvContextWidget;
   } else {
     newStoreTvContextWidget = new CompositeWidget();
     newStoreTvContextWidget.setWidgetId("TVContext");
     
     newStoreTvContextWidget.setWidth(ScreenLayout.applyScale(110));
     newStoreTvContextWidget.setHeight(ScreenLayout.applyScale(66));
     newStoreTvContextWidget.init(aLayout, aLoader,newZapStoreWidget.getLayout());
     newZapStoreWidget.addChild(newStoreTvContextWidget);
     newStoreTvContextWidget.onEnabledChanged(false);
   }
   
   Widget storeTvItemWidget = newStoreTvContextWidget.findChild("TVItem");      
   if (storeTvItemWidget != null) {
     storeTvItemWidget.onEnabledChanged(false);
   } else {
     storeTvItemWidget = new ImageButtonWidget();
     storeTvItemWidget.setWidgetId("TVItem");
     storeTvItemWidget.setWidth(ScreenLayout.applyScale(110));
     storeTvItemWidget.setHeight(ScreenLayout.applyScale(66));
     ((ImageButtonWidget) storeTvItemWidget).setBitmap("NONE");
     storeTvItemWidget.setStyle("silver");
     ((ImageButtonWidget) storeTvItemWidget).init(aLayout, aLoader,newStoreTvContextWidget.getLayout());
     newStoreTvContextWidget.addChild(storeTvItemWidget);       
     newStoreTvContextWidget.onEnabledChanged(false);
   } 
    
   
   }
   
   
   
   /**
    * Extended clone 
    */
   @Override
   public DividerItem clone() {
     // The copy starts empty and takes only what copyFrom copies.
     DividerItem copy = new DividerItem();
     copy.copyFrom(this);     
     return copy;
   }
   
   @Override
   public String getLabel() {
     // Prefers the resolved device's id and falls back to the stored id when the lookup failed.
     return (zapList != null) ? zapList.getId() : deviceId;
   }
   
   @Override
   public void buildLayout() {
     if (overlayView != null) {
         applyLayout(overlayView);
     }
   }

   @Override
   public String toXmlElement(String aIndent) {
     // Writes a ZapControl element with an id attribute only when the widget id is non-empty. A
     // device child is added only when deviceId is set, followed by the child XML, the actions and
     // the events, each indented one more tab.
     String aszResult = aIndent + "<" + "ZapControl";
     if (getWidgetId() != null && getWidgetId().length() > 0) {
       aszResult = aszResult +  " id=" + '"' + getWidgetId() + '"';
     }
     aszResult = aszResult + ">" + "\r\n";

     if (!StringUtils.isEmpty(deviceId)) {
       // This is the child the constructor reads back; the id is written without escaping.
       aszResult += aIndent + "\t<device>" + deviceId + "</device>" + "\r\n";
     }

     aszResult += toXml(aIndent + "\t");
     aszResult += getActionValues(aIndent + "\t");
     aszResult += getEventValue(aIndent + "\t");

     aszResult += aIndent + "</" + "ZapControl" + ">" + "\r\n";
     return aszResult;
   }

   @Override
   public boolean isContainer() {
     return false;
   }

   /**
    * Saves the zap configuration when the widget is closed
    */
   @Override
   public void onClose() {
     // The configuration is saved after the base close logic has run.
     super.onClose();
     saveConfig();
   }

   @Override
   public String getDisplayText() {
     return getLabel();
   }
   
   
   /**
    * Represents the TV item currently active
    */
   public class ZapView extends RelativeLayout implements View.OnTouchListener {
       
     /**
      * The button named TVItem found in the widgets built from the container's XML. The
      * constructor uses it without a check, so every container passed in needs one.
      */
     private ImageButtonWidget tvItem;
     
     private DeviceDirectory.DirectoryEntry entry;
     
     /**
      * Macro built by the device for the shown entry; when it is null, execute does nothing.
      */
     private Macro action;
     
     /**
      * When true, onTouch leaves ACTION_DOWN unconsumed, so the button's click and long-click
      * handlers run instead of an immediate drag.
      */
     private boolean buttonMode = false;
     
     public ZapView(Context aContext, Widget aView) {
       super(aContext);      
       // Takes the container's layout, then builds a fresh copy of the container's XML children
       // inside this layout as an element page.
       aView.applyLayout(this);             
       PageBuilder builder = new PageBuilder(getScaler(), getEnvironment());
       builder.buildPageNode(aView.getXmlNode(), this, PageType.ELEMENT);
       Widget tvWidget = builder.findWidget("TVItem");
       if (tvWidget instanceof ImageButtonWidget) {
         tvItem = (ImageButtonWidget) tvWidget;
       }

       // This view handles touches on both the container's view and the button, and in drag mode
       // starts a drag on the first touch.
       aView.getView().setOnTouchListener(this);
       tvItem.getView().setOnTouchListener(this);

       // A tap runs the entry's macro without sound, then shows the same entry in the primary view
       // and makes it the selection, so later flings continue from it.
       tvItem.getView().setOnClickListener(new ThrottledClickListener() {
         
        @Override
        public void onThrottledClick(View aArg0) {
          execute(false);
          DeviceDirectory.DirectoryEntry prefered = zapList.findEntryById(getEntryId());
          primaryZapView.setEntry(prefered);
          currentEntry = prefered;
        }
      });      
       
       
       // A long click starts a drag with this view as the local state, which the waste bin and the
       // primary view's drop listener inspect.
       tvItem.getView().setOnLongClickListener(new View.OnLongClickListener() {
         
         @Override
         public boolean onLongClick(View aView) {
           ClipData data = ClipData.newPlainText("", "");
           View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
               ZapView.this);
           startDrag(data, shadowBuilder, ZapView.this, 0);
           
           return false;
         }
      });
          
     }     
       
     public ZapView(Context aContext, Widget aContainer, boolean aWithDragEvent) {
       this(aContext, aContainer);
       if (aWithDragEvent) {         
         tvItem.getView().setOnDragListener(new OnDragListener() {
           
           @Override
           public boolean onDrag(View aV, DragEvent aEvent) {
             if (aEvent.getAction() == DragEvent.ACTION_DROP) {
               // equals compares entry ids, so any ZapView of the same entry dropped here also
               // triggers the macro, played with a sound.
               if (aEvent.getLocalState().equals(ZapView.this)) {
                 execute(true);
               }
             }
             return true;
           }
        });
       }
     }
     

     public ZapView copyTo(Widget aContainer) {
       // The copy is built in another container and shows the same entry; setEntryId ignores ids
       // the directory does not know.
       ZapView copy = new ZapView(getView().getContext(), aContainer);
       copy.setEntryId(getEntryId());
       return copy;
     }
     
     public void setEntryId(int aId) {
       DeviceDirectory.DirectoryEntry entry = zapList.findEntryById(aId);
       if (entry != null) {
         setEntry(entry);
       }
     }
     
     /**
      * Swapping the entry also swaps the bitmap and rebuilds the macro, so the button and the
      * action stay in step. aEntry must be non-null.
      */
     public void setEntry(DeviceDirectory.DirectoryEntry aEntry) {
       this.entry = aEntry;
       tvItem.setBitmap(aEntry.getBitmap());
       action = zapList.buildMacro(aEntry.getId());       
     }
     
     /**
      * The click sound plays on the calling thread, while the macro runs on the thread pool so a
      * slow action does not block the caller.
      */
     public void execute(boolean aWithSound) {  
       if (action != null) {
         if (aWithSound) {
           playSoundEffect(SoundEffectConstants.CLICK);
         }
         ThreadPool.execute(new NoOpTask() {          
           @Override
           public void run() {
             action.run();
           }        
         }, "Zap View Action Executor");
       }
     }
     
     @Override
     public boolean equals(Object aObject) {
       // Two ZapViews are equal when they show the same entry id; any other object falls back to
       // the base comparison.
       if (aObject instanceof ZapView) {
         return (((ZapView) aObject).getEntryId().equals(getEntryId()));
       }
       return super.equals(aObject);
     }

     public Integer getEntryId() {
       // Requires an entry to have been set; a view without one throws here.
       return this.entry.getId();
     }

    @Override
    public boolean onTouch(View aView, MotionEvent aEvent) {
      // Only ACTION_DOWN is handled: outside button mode it starts the drag and consumes the
      // event, which keeps the click handlers from firing.
      if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {        
        if (!buttonMode) {
          ClipData data = ClipData.newPlainText("", "");
          View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(this);
          startDrag(data, shadowBuilder, this, 0);
          return true;
        } else {
          return false;
        }
      }
      return false;
    }
    
    public void setButtonMode(boolean aButtonMode) {
      this.buttonMode = aButtonMode;
    }
   }
   

   
   /**
    * Manages the entries dropped into the waste bin
    */
   public class WasteEntries {
     
     /**
      * Set by putEntry and removeEntry and cleared only by loadWaste; saveConfig uses it to decide
      * whether to write.
      */
     public boolean dirty = false;
        
     /**
      * Keyed by directory entry id; a value can be null when loadWaste meets an id the directory
      * does not contain.
      */
     private HashMap<Integer, DirectoryEntry> entries = new HashMap<Integer, DirectoryEntry>();
     
     public DirectoryEntry getEntry(Integer aEntryId) {
       return this.entries.get(aEntryId);
     }
     
     public void putEntry(Integer aEntryId, DeviceDirectory.DirectoryEntry aEntry) {
       this.entries.put(aEntryId, aEntry);   
       this.dirty = true;
     }
     
     /**
      * Removing the last entry switches the bin back to its empty bitmap. The key must be an
      * Integer to match the stored keys.
      */
     public void removeEntry(Object aEntryId) {
       this.entries.remove(aEntryId);
       if (this.entries.isEmpty()) {
         wasteBin.applyEmptyBitmap();
       }      
       this.dirty = true;
     }
     
     /**
      * Load the waste entries
      * @param aParent
      */
     public void loadWaste(Node aParent) {
       // Adds to the existing map rather than replacing it, and leaves the set clean because it
       // matches the file just read.
       Node[] wasteEntries = XmlUtils.getChildNodesByName(aParent, "waste");
       for (Node entryNode : wasteEntries) {
         if (entryNode != null) {
           Integer entryId = XmlUtils.getIntChildOrNull(entryNode, "id");
           DeviceDirectory.DirectoryEntry entry = zapList.findEntryById(entryId);           
           this.entries.put(entryId, entry);          
         }
       }
       this.dirty = false;
     }

     
    
    public boolean isDirty() {
      return this.dirty;
    }

    public boolean isEmpty() {
       return this.entries.isEmpty();
     }



    /**
     * Returns the map's live values view in no fixed order, so later put or remove calls show
     * through it.
     */
    public Collection<DirectoryEntry> getEntries() {
      return this.entries.values();
    }
   }



}
