/*
 * Lets the user pick a picture from categories held by a repository, or several pictures once
 * existing files have been supplied. Selecting a category refills the picture list from the device
 * store and resets the delete, upload and OK buttons, and selecting a picture enables OK. Uploads
 * copy a file into the selected category's folder under the app files directory, through the
 * system document picker or an in-app browser, and insert it into the list in name order. Callers
 * read the outcome through getSelectedFile or getSelectedFiles.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.setup.controls.FileReference;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.UriFileUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class PictureSelectDialog extends SetupDialog {

	/**
	 * Request code for the document picker, matched again in onActivityResult.
	 */
	private static int pictureRequestCode = 1;
	
	/**
	 * Package visible so AddCategoryDialog can append categories it creates.
	 */
	SelectableArrayAdapter<FileEntry> categoryAdapter;
	private SelectableArrayAdapter<FileReference> pictureAdapter;
	private ListPanel categoryPanel;
	private ListPanel picturePanel;
	/**
	 * Optional repository override; when null, getDeviceStore falls back to the setup data manager
	 * singleton.
	 */
	private Repository deviceStore; 
	private IconButton uploadButton;
	/**
	 * Set by setExistingFiles; turns picture rows into multi-select rows with checkboxes on
	 * pictures not already among existingFiles.
	 */
	private boolean hasExistingFiles = false;
	private ArrayList<FileReference> existingFiles = new ArrayList<FileReference>();
	/**
	 * selectedFiles and selectedPaths are parallel: index i in each refers to the same checked
	 * picture, which both the checkbox toggle and getSelectedFiles rely on.
	 */
	private ArrayList<FileReference> selectedFiles = new ArrayList<FileReference>();
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	
	/**
	 * Before scaling, small landscape screens get 1035 x 670, small portrait screens 720 x 1000
	 * and large screens 720 x 670, matching the panel placements chosen in fillContent.
	 */
	public PictureSelectDialog(Activity context) {
		super(context, ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait() ? 1035 : 720), 
				ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait() ? 1000 : 670));		
	}
	
	/**
	 * Returns the German help page for "de" and the English one for any other value, including
	 * null.
	 */
	@Override
	public String resolveHelpUrl(String language) {
		if("de".equals(language))
			return("http://docs.example/handbuch/layout-editor/bildauswahl-dialog/");
		else
			return("http://docs.example/manual/layout-editor/image-dialog/");
	}
	/**
	 * Handles the document picker's result: the chosen document is copied into the selected
	 * category's folder, and its reference is inserted into the picture list and selected.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
  	  	if(requestCode == pictureRequestCode) {
  	  		if(data!=null) {
  	  			FileEntry category = (FileEntry)categoryPanel.getSelectedItem();
  	  			String internalPath = null;
  	  			// A non-empty resolvePath wins, otherwise the category's own path names the
  	  			// folder; for example resolvePath "pics/home" targets the files directory path
  	  			// followed by "pics/home".
  	  			if(category.resolvePath() != null && category.resolvePath().length() > 0)
  	  				internalPath = category.resolvePath();
  	  			else
  	  				internalPath = category.getPath();
 	  	  		String fileName = UriFileUtils.getFileName(data.getData());
 	  	  		// Only the last name component is kept, and empty, "." or ".." names stop the
 	  	  		// upload, so the target is always a plain file name inside the category folder.
 	  	  		if(fileName != null)
 	  	  			fileName = new File(fileName).getName();
 	  	  		if(fileName == null || fileName.length() == 0 || fileName.equals(".") || fileName.equals(".."))
 	  	  			return;
 	  	  		File outputFile = new File(IRControlApplication.getFilesDirPath() + internalPath, 
 	  	  				fileName);
				UriFileUtils.copyUriToFile(data.getData(), outputFile);
 
    	  	  	FileReference ref = new FileReference(outputFile.getName(), internalPath, 
    	  	  	IRControlApplication.getFilesDirPath() + internalPath + "/" + outputFile.getName());
    	  	  	
    	  	  	// Inserts before the first entry whose name compares greater, keeping
    	  	  	// String.compareTo order, and appends when none does; with "a.png" and "c.png"
    	  	  	// listed, "b.png" goes in at index 1, while an equal name lands after its match.
    	  	  	int idx = -1;
    	  	  	for(int i=0; i<pictureAdapter.getCount(); i++) {
    	  	  		if(pictureAdapter.getItem(i).getName().compareTo(ref.getName()) > 0) {
    	  	  			pictureAdapter.insert(ref, i);
    	  	  			idx = i; 
    	  	  			break;
    	  	  		}
    	  	  	}
    	  	  	if(idx == -1)
    	  	  		pictureAdapter.add(ref);
    	  	  	picturePanel.selectItem(ref);
			}
  	  	}
	}
	
	/**
	 * Build the Dialog and fill it columns with content.
	 * 
	 */
	@Override
	public void fillContent(RelativeLayout form, Object parent) {
		if(!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait()) {
			// set background to black
			form.setBackgroundColor(0xFF000000);
		}
		// Category selection resets the dependent buttons and replaces the picture list with the
		// pictures the device store reports for that category.
		categoryPanel = new ListPanel("Category") {

			@Override
			public void onItemSelected(Object selectedItem) {
				super.onItemSelected(selectedItem);
				if(selectedItem!=null) {
					FileEntry category = (FileEntry)selectedItem;
					// Upload needs a resolvable path, because uploaded files are copied into that
					// folder.
					uploadButton.setEnabled(category.resolvePath() != null);
					picturePanel.getDeleteButton().setEnabled(false);
					// Internal categories can never be deleted from here.
					getDeleteButton().setEnabled(!category.isInternal());
		  			// OK stays off until a picture in the refilled list is selected.
		  			getOk().setEnabled(false);

	  	  			FileEntry origin = (FileEntry)categoryPanel.getSelectedItem();
	  	  			FileReference[] pictures = getDeviceStore().getPictureFiles(origin);
	  	  			pictureAdapter.clear();
	  	  			pictureAdapter.addAll(pictures);
			    	ThreadPool.executeWithPriority(new NoOpTask() {
			    		@Override
			    		public void run() {
			    		}
			    	}, "Picture List Loader", 1);
				}
			}			
		};
		// Category rows are a single line with the category name, at a fixed height of 53 before
		// scaling.
		categoryAdapter  = new SelectableArrayAdapter<FileEntry>(getActivity(), R.layout.listitem) {
	        @Override
	        public View createItemView(int itemNumber, ViewGroup parent) {
	            FileEntry item = getItem(itemNumber);
	            RelativeLayout itemContainer = new RelativeLayout(parent.getContext());
	            itemContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(53)));
	            TextView display = new TextView(itemContainer.getContext());
	            display.setText(item.getName());
	            display.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
	            display.setTextColor(getSelectedTextColor());
	            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            lp.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(10), 0, 0);
	            display.setLayoutParams(lp);
	            itemContainer.addView(display);
	            return itemContainer;
	        }
		};

		// Large screens and small landscape screens show categories as a full-height left column,
		// 270 or 400 wide; small portrait screens show them as a 250-high strip across the top.
		if(ScreenLayout.isLargeScreen())
			categoryPanel.build(form, ScreenLayout.applyScale(270), RelativeLayout.LayoutParams.MATCH_PARENT);
		else if(ScreenLayout.isPortrait())
			categoryPanel.build(form, RelativeLayout.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(250));
		else
			categoryPanel.build(form, ScreenLayout.applyScale(400), RelativeLayout.LayoutParams.MATCH_PARENT);
		categoryPanel.resetListTopMargin();
		categoryPanel.setDataAdapter(categoryAdapter);
		((RelativeLayout.LayoutParams)categoryPanel.getAddButton().getLayoutParams()).rightMargin = ScreenLayout.applyScale(3);
		((RelativeLayout.LayoutParams)categoryPanel.getDeleteButton().getLayoutParams()).rightMargin = ScreenLayout.applyScale(70);
	  	  	
		// Categories offer only add and delete, no edit.
		categoryPanel.getEditButton().setVisibility(View.INVISIBLE);
		categoryPanel.resetButtons();
		
		categoryPanel.getAddButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				showAddCategoryDialog();
			}
		});
		categoryPanel.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				confirmDeleteCategory((FileEntry)categoryPanel.getSelectedItem());
			}
		});
		
		// Reads categories from getDeviceStore, so setDeviceStore must be called before
		// fillContent runs for an override to supply this list.
		categoryAdapter.addAll(getDeviceStore().getPictureCategories());

		picturePanel = new ListPanel("Picture") {

			@Override
			public void onItemSelected(Object selectedItem) {
				super.onItemSelected(selectedItem);
				FileEntry origin = (FileEntry)categoryPanel.getSelectedItem();
				FileReference ref = (FileReference)selectedItem;
				// Delete is allowed for a picture in an internal category only when its relative
				// path does not start with "int/", and for any picture of a non-internal
				// repository category; without a selection or category it is off.
				if( selectedItem != null && origin != null && 
					(origin.isInternal() && !ref.getRelativePath().startsWith("int/")
						||
					origin.isRepository() && !origin.isInternal() ) )
					getDeleteButton().setEnabled(true);
					else
					getDeleteButton().setEnabled(false);
					
	  			// Any selected picture enables OK; in multi-select mode the checkbox handler also
	  			// switches OK.
	  			getOk().setEnabled(selectedItem != null);
			}			
		};
		
		// Pictures sit to the right of the category column on large screens (x 295) and small
		// landscape screens (x 425), and below the category strip (y 280) on small portrait
		// screens.
		if(ScreenLayout.isLargeScreen())
			picturePanel.build(form, ScreenLayout.applyScale(295), ScreenLayout.applyScale(13), RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
		else if(ScreenLayout.isPortrait())
			picturePanel.build(form, ScreenLayout.applyScale(13), ScreenLayout.applyScale(280), RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
		else
			picturePanel.build(form, ScreenLayout.applyScale(425), ScreenLayout.applyScale(13), RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
		picturePanel.resetListTopMargin();
		
		// Each picture row shows a square thumbnail on the left, with name, pixel size and byte
		// count to its right, and in multi-select mode a checkbox at the right edge.
		pictureAdapter  = new SelectableArrayAdapter<FileReference>(getActivity(), R.layout.listitem) {
	        @Override
	        public View createItemView(final int itemNumber, ViewGroup parent) {
	            final FileReference item = getItem(itemNumber);
	            int thumbnailSize = ScreenLayout.isLargeScreen() ? 80 : 130;
	            RelativeLayout itemContainer = new RelativeLayout(parent.getContext());
	            itemContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 110)));

	            TextView display = new TextView(itemContainer.getContext());
	            display.setText(item.getName());
	            display.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
	            display.setTextColor(getSelectedTextColor());
	            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	            if(ScreenLayout.isLargeScreen())
		            lp.setMargins(ScreenLayout.applyScale(100), ScreenLayout.applyScale(6), ScreenLayout.applyScale(13), 0);
	            else
	            	lp.setMargins(ScreenLayout.applyScale(150), ScreenLayout.applyScale(6), ScreenLayout.applyScale(13), 0);
	            display.setLayoutParams(lp);
	            itemContainer.addView(display);

	            TextView dims = new TextView(itemContainer.getContext());
	            dims.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
	            dims.setTextColor(getSelectedTextColor());
	            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	            if(ScreenLayout.isLargeScreen())
		            lp2.setMargins(ScreenLayout.applyScale(100), ScreenLayout.applyScale(30), ScreenLayout.applyScale(13), 0);
	            else
		            lp2.setMargins(ScreenLayout.applyScale(150), ScreenLayout.applyScale(46), ScreenLayout.applyScale(13), 0);
	            		dims.setLayoutParams(lp2);
	            		itemContainer.addView(dims);
	          
	            TextView bytes = new TextView(itemContainer.getContext());
	            bytes.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
	            bytes.setTextColor(getSelectedTextColor());
	            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	            // With checkboxes shown, the byte count gets a slightly wider right margin next to
	            // the checkbox column.
	            if(hasExistingFiles) {
	            	if(ScreenLayout.isLargeScreen())
	            		lp3.setMargins(ScreenLayout.applyScale(260), ScreenLayout.applyScale(30), ScreenLayout.applyScale(18), 0);
	            	else
	            		lp3.setMargins(ScreenLayout.applyScale(320), ScreenLayout.applyScale(46), ScreenLayout.applyScale(24), 0);
	            	} else {
	            		if(ScreenLayout.isLargeScreen())
	            			lp3.setMargins(ScreenLayout.applyScale(260), ScreenLayout.applyScale(30), ScreenLayout.applyScale(13), 0);
	            		else
	            			lp3.setMargins(ScreenLayout.applyScale(320), ScreenLayout.applyScale(46), ScreenLayout.applyScale(18), 0);
	            	}
	            bytes.setLayoutParams(lp3);
	            itemContainer.addView(bytes);

	            ImageView pictureView = new ImageView(itemContainer.getContext());
	            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(thumbnailSize), ScreenLayout.applyScale(thumbnailSize));
	            imgParams.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6));
	            pictureView.setLayoutParams(imgParams);
	            itemContainer.addView(pictureView);

	            // The full bitmap is loaded for every row it builds; when loading returns null,
	            // the row keeps an empty thumbnail and no size or byte text.
	            Bitmap origin = getDeviceStore().loadBitmap(item.getFullPath());
	            if(origin != null) {
		            String dims_text = origin.getWidth()+ " x "+origin.getHeight();
		            // getByteCount gives the memory of the decoded pixels, not the size of the
		            // file on disk.
		            String bytes_text = origin.getByteCount() + " Bytes";
			    	Matrix mat = new Matrix();
		        	float scalefactorX = (float)ScreenLayout.applyScale(thumbnailSize) / (float)origin.getWidth();
		        	float scalefactorY = (float)ScreenLayout.applyScale(thumbnailSize) / (float)origin.getHeight();
		        	// The larger factor makes the image cover the square on both sides; a 400 x
		        	// 200 image with a 130 thumbnail gives 0.325 and 0.65, so it scales by 0.65 to
		        	// 260 x 130 and overflows in width instead of leaving a gap.
		        	mat.postScale(Math.max(scalefactorX, scalefactorY), Math.max(scalefactorX, scalefactorY));
		        	Bitmap img = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), mat, true);
	            	pictureView.setImageBitmap(img);
	                bytes.setText(bytes_text);
	                dims.setText(dims_text);
		            }
	            	// Checkboxes appear only in multi-select mode and only on pictures not already
	            	// among the existing files, so those cannot be picked again.
	            	if(!isExistingFile(item) && hasExistingFiles)
	            	{
	            		// The wrapper consumes every touch, so taps in the checkbox column stop
	            		// there and do not reach the row beneath.
	            		RelativeLayout checkboxView = new RelativeLayout(itemContainer.getContext()) {
	            			@Override
            				public boolean onTouchEvent(MotionEvent event) {
            					return true;
            				}
	            		};
	            		RelativeLayout.LayoutParams checkboxViewParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(100), RelativeLayout.LayoutParams.MATCH_PARENT);
	            		checkboxViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            		checkboxView.setLayoutParams(checkboxViewParams);
	            		itemContainer.addView(checkboxView);
	            		ImageView checkbox = new ImageView(itemContainer.getContext()) {
            				@Override
            				public boolean onTouchEvent(MotionEvent event) {
	            				// On release the checkbox toggles: checking adds the category
	            				// folder plus "/" plus the name to selectedPaths along with the
	            				// item, and OK then follows whether anything remains checked; a
	            				// press only plays the click sound.
	            				if(event.getAction() == MotionEvent.ACTION_UP) {
	            					if(selectedFiles.contains(item)) {
	            						// The index must be read before selectedFiles.remove,
	            						// otherwise it would no longer point at the matching path
	            						// in selectedPaths.
	            						selectedPaths.remove(selectedFiles.indexOf(item));
	            						selectedFiles.remove(item);
	            						setImageResource(R.drawable.checkbox_unchecked_black);
	            					}
	            					else {
	            						FileEntry category = (FileEntry)categoryPanel.getSelectedItem();
	            						selectedPaths.add((category.resolvePath() != null && category.resolvePath().length() > 0 ? category.resolvePath() : category.getPath()) + "/" + item.getName());
	            						selectedFiles.add(item);
	            						setImageResource(R.drawable.checkbox_checked_black);
	            					}
	            					if(selectedFiles.size() > 0)
	            						getOk().setEnabled(true);
	            					else
	            						getOk().setEnabled(false);
	            				}
	            				else if(event.getAction() == MotionEvent.ACTION_DOWN)
	            					playSoundEffect(SoundEffectConstants.CLICK);
	            				return true;
            	            }
	            		};
	            		checkbox.setImageResource(R.drawable.checkbox_unchecked_black);
	            		RelativeLayout.LayoutParams checkboxParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(46), ScreenLayout.applyScale(46));
	            		checkboxParams.setMargins(0, ScreenLayout.applyScale(13), ScreenLayout.applyScale(3), 0);
	            		checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            		checkbox.setLayoutParams(checkboxParams);
	            		checkboxView.addView(checkbox);
	            		// Each time a row is built, its checkbox image is restored from
	            		// selectedFiles, so a rebuilt row keeps its checked state.
	            		if(selectedFiles.contains(item))
    						checkbox.setImageResource(R.drawable.checkbox_checked_black);
	            		else
	            			checkbox.setImageResource(R.drawable.checkbox_unchecked_black);
	            	}
	            return itemContainer;
	        }
		};
		
		picturePanel.setDataAdapter(pictureAdapter);
		// Pictures are added only through the upload button, not through the panel's add button.
		picturePanel.getEditButton().setVisibility(View.INVISIBLE);
		picturePanel.getAddButton().setVisibility(View.INVISIBLE);
		RelativeLayout container = picturePanel.getContainer();

		uploadButton = new IconButton(container.getContext());
		uploadButton.setBackgroundResource(R.drawable.upload);
	    RelativeLayout.LayoutParams lap = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
		lap.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(5), 0, 0);
		lap.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		uploadButton.setLayoutParams(lap);
		// Upload starts disabled until a category with a resolvable path is selected.
		uploadButton.setEnabled(false);
		container.addView(uploadButton);
		picturePanel.addButtonView(uploadButton);
		
		uploadButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {

				// From API level 29 (Q) on, the system document picker is launched with
				// pictureRequestCode and its result is handled in onActivityResult; on older
				// versions an in-app browser limited to image extensions copies the file directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					   Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); 
					   intent.setType("*/*");
					   getActivity().startActivityForResult(intent, pictureRequestCode);
				}
				else
				{
					RelativeLayout titleLayout = (RelativeLayout)v.getRootView().findViewById(R.id.titlelayout);
					FileBrowser uploadDialog = new FileBrowser(getActivity()) {
						@Override
						public void onOkClicked() {
							File selectedFile = getSelectedFile();
							FileEntry selected = (FileEntry)categoryPanel.getSelectedItem();
							String internalPath = null;
							if(selected.resolvePath() != null && selected.resolvePath().length() > 0)
								internalPath = selected.resolvePath();
							else
								internalPath = selected.getPath();
							// Same folder rule as in onActivityResult: the chosen file is copied
							// under its own name into the category folder below the files
							// directory.
							copyFile(selectedFile.getPath(), selectedFile.getName(), 
									IRControlApplication.getFilesDirPath() + internalPath);
	    	  	  	FileReference ref = new FileReference(selectedFile.getName(), internalPath, 
	    	  	  			IRControlApplication.getFilesDirPath() + internalPath + "/" + selectedFile.getName());
	    	  	  	// Same name-ordered insertion as in onActivityResult, keeping the list sorted
	    	  	  	// after an upload.
	    	  	  	int idx = -1;
	    	  	  	for(int i=0; i<pictureAdapter.getCount(); i++) {
	    	  	  		if(pictureAdapter.getItem(i).getName().compareTo(ref.getName()) > 0) {
	    	  	  			pictureAdapter.insert(ref, i);
	    	  	  			idx = i; 
	    	  	  			break;
	    	  	  		}
	    	  	  	}
	    	  	  	if(idx == -1)
	    	  	  		pictureAdapter.add(ref);
	    	  	  	picturePanel.selectItem(ref);
							super.onOkClicked();
						}
						
					};
					uploadDialog.show();
					uploadDialog.setTitle("Select picture file to upload");
					uploadDialog.setFileExtendsions(SetupDataManager.imageExtensions);
					uploadDialog.openRootDirectory();
				}
			}
		});
		
		picturePanel.resetButtons();
		picturePanel.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				FileReference file = (FileReference)picturePanel.getSelectedItem();
				confirmDeletePicture(file);
			}
		});

		setTitle("Select picture file");
	}
	
	/**
	 * Builds the picture's path within the selected category, the folder plus "/" plus name, and
	 * compares it with each existing file's relative path; category "pics" and name "a.png" match
	 * "pics/a.png", and an empty list gives false.
	 */
	public boolean isExistingFile(FileReference file) {
		for (FileReference fr : existingFiles) {
			FileEntry origin = (FileEntry)categoryPanel.getSelectedItem();
			String internalPath = null;
			if(origin.resolvePath() != null && origin.resolvePath().length() > 0)
				internalPath = origin.resolvePath() + "/" + file.getName();
			else
				internalPath = origin.getPath() + "/" + file.getName();
			if(internalPath.equals(fr.getRelativePath())) {
				return true;
			}
		}
		return false;
	}
	
	public Repository getDeviceStore() {
		return deviceStore == null ? SetupDataManager.getInstance() : deviceStore; 
	}
	
	/**
	 * Returns the selected picture's path relative to the files directory, built like
	 * isExistingFile, or null when no picture is selected.
	 */
	public String getSelectedFile() {
  	  	FileReference ref = (FileReference)picturePanel.getSelectedItem();
		if(ref != null)
    	{
			FileEntry selected = (FileEntry)categoryPanel.getSelectedItem();
			String internalPath = null;
			if(selected.resolvePath() != null && selected.resolvePath().length() > 0)
				internalPath = selected.resolvePath() + "/" + ref.getName();
			else
				internalPath = selected.getPath() + "/" + ref.getName();
			return internalPath;
    	}
  	  	return null;
	}
	
	/**
	 * Copies selectedPaths in the order they were checked, relying on it having the same length as
	 * selectedFiles; with nothing checked the array is empty.
	 */
	public String[] getSelectedFiles() {
  	  	String imageArray[] = new String[selectedFiles.size()];
  	  	for(int i = 0; i < selectedFiles.size(); i++) {
  	  		imageArray[i] = selectedPaths.get(i);
  	  	}
  	  		return imageArray;
  	  	}

	
	public void setDeviceStore(Repository manager) {
		this.deviceStore = manager;
	}
	
	/**
	 * Adds to existingFiles instead of replacing it, so repeated calls accumulate; rows built
	 * before this call show no checkboxes.
	 */
	public void setExistingFiles(FileReference[] list) {
		existingFiles.addAll(Arrays.asList(list));
		hasExistingFiles = true;
	}
	
	/**
	 * Creates the folder when missing, then streams the input in 1024-byte chunks to
	 * outputPath/inputFile, replacing any file of that name; an exception is logged and ends the
	 * copy.
	 */
	private void copyFile(String inputPath, String inputFile, String outputPath) {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        File folder = new File(outputPath);
	        if(!folder.exists()) folder.mkdirs();
	        in = new FileInputStream(inputPath);        
	        out = new FileOutputStream(outputPath + "/" + inputFile);
	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = in.read(buffer)) != -1){
	          out.write(buffer, 0, read);
	        }
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;
	    }  catch(Exception e){
	    	Log.logThrowable("Error while copying file ", LogCategory.FILESYSTEM, e);
	    }
	}
	
	/**
	 * On Yes the category is removed from the list and the manager and the change is saved, then
	 * the picture list is cleared and upload disabled, since the shown pictures belonged to it.
	 */
	private void confirmDeleteCategory(final FileEntry category) {
		YesNoDialog2 yesno = new YesNoDialog2(getActivity()) {

			@Override
			public void onNoClicked() {
				super.onNoClicked();
			}
			
			@Override
			public void onYesClicked() {
				categoryAdapter.remove(category);
				SetupDataManager.getInstance().removePictureCategory(category);
				SetupDataManager.getInstance().savePictureCategories();
				uploadButton.setEnabled(false);
				pictureAdapter.clear();
				super.onYesClicked();
			}

		};
		yesno.show();
		yesno.setTitle("Delete Picture Category");
		yesno.addMessage("Delete " + category.getName() + "?");
	}
	
	/**
	 * On Yes the picture is removed from the list and its file at the full path is deleted from
	 * storage.
	 */
	private void confirmDeletePicture(final FileReference picture) {
		YesNoDialog2 yesno = new YesNoDialog2(getActivity()) {

			@Override
			public void onNoClicked() {
				super.onNoClicked();
			}
			
			@Override
			public void onYesClicked() {
				File file = new File(picture.getFullPath());
				pictureAdapter.remove(picture);
				file.delete();
				super.onYesClicked();
			}

		};
		yesno.show();
		yesno.setTitle("Delete Picture File");
		yesno.addMessage("Delete " + picture.getName() + "?");
	}

	/**
	 * The dialog is 550 x 360 on large screens and 700 x 520 otherwise, before scaling.
	 */
	private void showAddCategoryDialog() {
		SetupDialog dialog = new AddCategoryDialog(this, getActivity(), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 550 : 700), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 360 : 520));
		dialog.show();
		dialog.setTitle("Add Picture Category");
	}
}
