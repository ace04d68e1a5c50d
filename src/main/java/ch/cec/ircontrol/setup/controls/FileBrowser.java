/*
 * Lists one folder of local storage as a dialog where the user browses folders, picks a file and
 * confirms with Ok; subclasses act on the pick through onFileChosen or onOkClicked. loadDirectory
 * filters and sorts a folder into fileAdapter, and the adapter builds one row per entry. The
 * ListPanel selection handler moves into folders and enables Ok according to fileExtensions. The
 * optional mode flags (size display, folder-only select mode and the extension filter) must be set
 * before the dialog fills its content. With size display on, extra buttons delete, view, import
 * and export files, using the system document picker from Android Q on and a nested FileBrowser on
 * older versions.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.data.ArchiveManager;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.UriFileUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileBrowser extends SetupDialog {

	/**
	 * Created in fillContent, so getSelectedFile and the button handlers need that to have run
	 * first.
	 */
	private ListPanel fileList;
	private SelectableArrayAdapter<File> fileAdapter;
	/**
	 * The folder currently listed; set by loadDirectory and by entering a folder, and read by the
	 * go-up, delete and import handlers.
	 */
	private File currentDirectory;
	/**
	 * When true, loadDirectory lists only folders and each row gets a checkbox for choosing a
	 * target folder.
	 */
	private boolean selectMode = false;
	/**
	 * Besides byte sizes in the rows, this flag decides in fillContent whether the delete, view,
	 * upload and download buttons are created at all.
	 */
	private boolean showSize = false;
	/**
	 * Lower-case name suffixes, compared with the lower-cased file name; null disables filtering.
	 */
	private String[] fileExtensions;

	/**
	 * The one checkbox image drawn as checked, so that checking another row can uncheck it.
	 */
	private ImageView selectedCheckBox;
	private IconButton uploadButton;
	private IconButton downloadButton;
	private IconButton deleteButton;
	private IconButton viewButton;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static int REQUEST_OPEN_FILE = 1;
	private static int REQUEST_SAVE_FILE = 2;

	public FileBrowser(final Activity activity) {
		// Dialog size is scaled from a fixed base: 635 by 565 on large screens, 720 by 670
		// otherwise.
		super(activity, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 635 : 720), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 565 : 670));
		fileAdapter = new SelectableArrayAdapter<File>(activity, R.layout.listitem) {
			
			// Builds a fresh row view each time, so checkbox state comes from the current
			// selection rather than from a recycled view.
			@Override
			public View createItemView(final int position, ViewGroup parent) {
				int iconSize;
				int textMargin;
				int textSize;
				int sizeMargin;
				int container;
				if(!ScreenLayout.isLargeScreen()) {
					container = 85;
					iconSize = 64;
					textMargin = 80;
					sizeMargin = 210;
					textSize = 30;
				} else {
					container = 65;
					iconSize = 46;
					textMargin = 60;
					sizeMargin = 160;
					textSize = 20;
				}
				// The right text margin reserves room for the size text or the checkbox; with
				// neither shown it shrinks to 20 so the name uses the full width.
				if(!showSize && !selectMode) {
					sizeMargin = 20;
				}
				final File file = getItem(position);
				RelativeLayout fileView = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(container));
				fileView.setLayoutParams(params);
				
				ImageView icon = new ImageView(fileView.getContext());
				if(file.isDirectory()) {
					icon.setImageResource(R.drawable.folder);
				} else {
					boolean isImage = false;
					// Image detection lower-cases the name, while the two archive checks below
					// compare the name as it stands.
					for(String extension: SetupDataManager.imageExtensions) {
						if(file.getName().toLowerCase().endsWith(extension)) {
							isImage = true;
							break;
						}
					}
					if(isImage) {
						icon.setImageResource(R.drawable.image);
					} else if(file.getName().endsWith(ArchiveManager.ARCHIVE_EXTENSIONS[0])) {
						icon.setImageResource(R.drawable.archive);
					} else if(file.getName().endsWith(ArchiveManager.ARCHIVE_EXTENSIONS[1])) {
						icon.setImageResource(R.drawable.system_run);
					} else {
						icon.setImageResource(R.drawable.file);
					}
				}
				RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(iconSize), ScreenLayout.scaleValue(iconSize));
				iconParams.setMargins(ScreenLayout.scaleValue(6), ScreenLayout.scaleValue(6), 0, 0);
				icon.setLayoutParams(iconParams);
				fileView.addView(icon);
				
				TextView fileName = new TextView(fileView.getContext());
				fileName.setText(file.getName());
				fileName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
				fileName.setTextColor(NamedColors.defaultColor);
				// Long names are cut in the middle, keeping both the start and the extension
				// visible.
				fileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				fileName.setMaxLines(1);
				RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				nameParams.setMargins(ScreenLayout.scaleValue(textMargin), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 10 : 14), ScreenLayout.scaleValue(sizeMargin), 0);
				fileName.setLayoutParams(nameParams);
				fileView.addView(fileName);
				
				if(showSize && !file.isDirectory()) {
					TextView fileSize = new TextView(fileView.getContext());
					fileSize.setText(Long.toString(file.length())+" Bytes");
					fileSize.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
					fileSize.setTextColor(NamedColors.defaultColor);
					RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					sizeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					sizeParams.setMargins(0, ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(10), 0);
					fileSize.setLayoutParams(sizeParams);
					fileView.addView(fileSize);
				}
				
				if(selectMode) {
					// This box swallows every touch on the right part of the row, so tapping near
					// the checkbox never selects the row as a list item.
					RelativeLayout cbBox = new RelativeLayout(fileView.getContext()) {
						@Override
						public boolean onTouchEvent(MotionEvent event) {
							return true;
						}
					};
					RelativeLayout.LayoutParams cbBoxParams = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(sizeMargin), LayoutParams.MATCH_PARENT);
					cbBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					cbBox.setLayoutParams(cbBoxParams);
					fileView.addView(cbBox);
					ImageView checkBox = new ImageView(fileView.getContext()) {
						@Override
						public boolean onTouchEvent(MotionEvent event) {
							if(selectedCheckBox != null) {
								selectedCheckBox.setImageResource(R.drawable.checkbox_unchecked_black);
							}
							fileList.select(position);
							this.setImageResource(R.drawable.checkbox_checked_black);
							selectedCheckBox = this;
							FileBrowser.this.getOk().setEnabled(true);
							if(event.getAction() == MotionEvent.ACTION_DOWN) {
								playSoundEffect(SoundEffectConstants.CLICK);
							}
							return true;
						}
					};
					checkBox.setImageResource(R.drawable.checkbox_unchecked_black);
					RelativeLayout.LayoutParams cbParams = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(iconSize), ScreenLayout.scaleValue(iconSize));
					cbParams.setMargins(0, ScreenLayout.scaleValue(3), ScreenLayout.scaleValue(3), 0);
					cbParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					checkBox.setLayoutParams(cbParams);
					cbBox.addView(checkBox);
					
					// Restores the checked state when the row is built again, for example after
					// scrolling.
					if(file.equals(getSelectedFile())) {
						checkBox.setImageResource(R.drawable.checkbox_checked_black);
					} else {
						checkBox.setImageResource(R.drawable.checkbox_unchecked_black);
					}
				}
				
				return fileView;
				
			}
		};
		
		// Storage permission is requested 300 ms after construction, against whichever activity is
		// current at that moment.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity currentActivity = IRControlApplication.getCurrentActivity();
				IRControlApplication.getInstance().requestStoragePermission(currentActivity);
			}
		}, 300);
		
	}

	/**
	 * Writes the stream to a file in outDirectoryName, creating the folder if needed. The
	 * canonical-path check rejects names that leave that folder: with folder /s/a and name
	 * ../b.txt the target resolves to /s/b.txt, which does not start with /s/a/, so an IOException
	 * is thrown. Every error is only logged, so callers cannot tell whether the copy happened.
	 */
	private void copyStreamToFile(InputStream input, String outDirFileName, String outDirectoryName) {
		try {
			OutputStream output = null;
			File outDir = new File(outDirectoryName);
			if(!outDir.exists()) {
				outDir.mkdirs();
			}
			File outFile = new File(outDir, outDirFileName);
			String basePath = outDir.getCanonicalPath();
			// The trailing separator keeps a sibling such as /s/ab from passing the prefix test
			// for /s/a.
			if(!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			if(!outFile.getCanonicalPath().startsWith(basePath)) {
				input.close();
				throw new IOException("Invalid file name "+outDirFileName);
			}
			output = new FileOutputStream(outFile);
			byte[] buf = new byte[1024];
			int len;
			while ((len = input.read(buf)) != -1) {
				output.write(buf, 0, len);
			}
			input.close();
			output.flush();
			output.close();
		} catch(Exception e) {
			Log.logThrowable("Error while copying file ", LogCategory.FILESYSTEM, e);
		}
		
	}
	
	/**
	 * Copies a local file into the given stream and closes that stream; errors are logged, not
	 * rethrown.
	 */
	private void copyFileToStream(String inDirFullName, OutputStream outputStream) {
		try {
			InputStream input = null;
			File outDir = new File(inDirFullName);
			if(!outDir.exists()) {
				outDir.mkdirs();
			}
			input = new FileInputStream(inDirFullName);
			byte[] buf = new byte[1024];
			int len;
			while ((len = input.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			input.close();
			outputStream.flush();
			outputStream.close();
		} catch(Exception e) {
			Log.logThrowable("Error while copying file ", LogCategory.FILESYSTEM, e);
		}
		
	}

	/**
	 * Opens the source file and hands it to copyStreamToFile; a source that cannot be opened is
	 * only logged.
	 */
	private void copyFile(String inDirFullName, String outDirFileName, String outDirectoryName) {
		try {
			InputStream input = null;
			input = new FileInputStream(inDirFullName);
			copyStreamToFile(input, outDirFileName, outDirectoryName);
		} catch(Exception e) {
			Log.logThrowable("Error in file copy operation. Open file error "+inDirFullName, LogCategory.FILESYSTEM, e);
		}
		
	}
	
	/**
	 * Folders sort before files; inside each group names compare without case, so Beta sorts
	 * before alpha.txt when Beta is a folder, and alpha.txt before Beta.txt.
	 */
	private void sortFiles(File[] files) {
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				if(o1.isDirectory() && !o2.isDirectory()) {
					return -1;
				} else if(!o1.isDirectory() && o2.isDirectory()) {
					return 1;
				}
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
        if(requestCode == REQUEST_OPEN_FILE && resultData != null) {
        	try {
                Uri uri = resultData.getData();
                InputStream input = IRControlApplication.getInstance().getContentResolver().openInputStream(uri);
                String fileName = UriFileUtils.getFileName(resultData.getData());
        		// The picked document is copied into the listed folder under its display name, and
        		// the listing is reloaded so the new file shows up.
        		copyStreamToFile(input, fileName, currentDirectory.getPath());
        		loadDirectory(currentDirectory);
        	} catch (Exception e) {
        		Log.logThrowable("Error while open File for download", LogCategory.FILESYSTEM, e);
        	}
        } else if(requestCode == REQUEST_SAVE_FILE && resultData != null) {
        	try {
        		Uri uri = resultData.getData();
                DocumentFile docDir = DocumentFile.fromSingleUri(getActivity(), uri);
              	OutputStream output = getActivity().getContentResolver().openOutputStream(docDir.getUri());
            	// Exports the file selected in this browser into the document the user just
            	// created.
            	copyFileToStream(getSelectedFile().getPath(), output);
        	} catch (Exception e) {
        		Log.logThrowable("Error while exporting data", LogCategory.FILESYSTEM, e);
        	}
        }
	}
	
	@Override
	public void fillContent(RelativeLayout view, Object data) {
		view.setBackgroundColor(Color.BLACK);
		fileList = new ListPanel("Files") {
			@Override
			public void onItemSelected(Object obj) {
				super.onItemSelected(obj);
				if(obj == null) {
					return;
				}
				// The selection is read back from the panel, not taken from obj.
				File file = (File)getSelectedItem();
				if(file != null) {
					if(file.isDirectory()) {
						// Entering a folder reloads the list; because loadDirectory posts its
						// refill, that posted step disables Ok again after the enabling below.
						currentDirectory = file;
						loadDirectory(file);
						getOk().setEnabled(false);
					}
					boolean show = true;
					// With a filter set, Ok is enabled only for names ending in one of the
					// extensions, so a folder normally leaves Ok disabled.
					if(fileExtensions != null) {
						show = false;
						for(String extension: fileExtensions) {
							if(file.getName().toLowerCase().endsWith(extension)) {
								show = true;
								break;
							}
						}
					}
					if(show) {
						getOk().setEnabled(true);
					} else {
						getOk().setEnabled(false);
					}
				}
				// These buttons exist only when showSize was on during fillContent, matching the
				// branch below that creates them.
				if(showSize) {
					boolean fileSelected = file != null && !file.isDirectory();
					viewButton.setEnabled(fileSelected);
					deleteButton.setEnabled(fileSelected);
					downloadButton.setEnabled(fileSelected);
				}
			}
		};
		fileList.build(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)fileList.getContainer().getLayoutParams();
		lp.bottomMargin = ScreenLayout.scaleValue(6);
		fileList.setDataAdapter(fileAdapter);
		fileList.enableItemFocus();
		// The panel's own add, delete and edit buttons are hidden; this dialog adds its own
		// buttons at fixed right margins (3, 63, 123, 183 and 243) so they sit side by side.
		fileList.getAddButton().setVisibility(View.INVISIBLE);
		fileList.getDeleteButton().setVisibility(View.INVISIBLE);
		fileList.getEditButton().setVisibility(View.INVISIBLE);
		IconButton goUp = new IconButton(fileList.getContainer().getContext());
		goUp.setBackgroundResource(R.drawable.arrow_up);
		RelativeLayout.LayoutParams goUpLayout = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(40), ScreenLayout.scaleValue(40));
		goUpLayout.setMargins(0, ScreenLayout.scaleValue(3), ScreenLayout.scaleValue(3), 0);
		goUpLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		goUp.setLayoutParams(goUpLayout);
		fileList.getContainer().addView(goUp);
		fileList.addButtonView(goUp);
		goUp.setOnClickListener(new ThrottledClickListener() {
			public void onThrottledClick(View v) {
				// At the storage root getParentFile can be null, and then nothing happens.
				File parentDir = currentDirectory.getParentFile();
				if(parentDir != null) loadDirectory(parentDir);
			};
		});
		if(showSize) {
			deleteButton = new IconButton(fileList.getContainer().getContext());
			deleteButton.setBackgroundResource(R.drawable.delete);
			RelativeLayout.LayoutParams deleteButtonRL = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(40), ScreenLayout.scaleValue(40));
			deleteButtonRL.setMargins(0, ScreenLayout.scaleValue(3), ScreenLayout.scaleValue(63), 0);
			deleteButtonRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deleteButton.setLayoutParams(deleteButtonRL);
			deleteButton.setEnabled(false);
			fileList.getContainer().addView(deleteButton);
			fileList.addButtonView(deleteButton);
			deleteButton.setOnClickListener(new ThrottledClickListener() {
				public void onThrottledClick(View v) {
					// The file is captured now, so the dialog deletes this file even if the
					// selection changes before Yes is pressed.
					final File selectedFile = (File)fileList.getSelectedItem();
					Activity activity = IRControlApplication.getCurrentActivity();
					YesNoDialog2 deleteDialog = new YesNoDialog2(activity) {
						@Override
						public void onYesClicked() {
							super.onYesClicked();
							Log.logWarning("Delete file "+selectedFile.getAbsolutePath(), LogCategory.APPLICATION);
							selectedFile.delete();
							loadDirectory(currentDirectory);
						}
					};
					deleteDialog.show();
					deleteDialog.setTitle("Delete File");
					deleteDialog.addMessage("Delete File "+selectedFile.getName()+"?");
				};
			});
			viewButton = new IconButton(fileList.getContainer().getContext());
			viewButton.setBackgroundResource(R.drawable.lupe);
			RelativeLayout.LayoutParams viewButtonRL = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(40), ScreenLayout.scaleValue(40));
			viewButtonRL.setMargins(0, ScreenLayout.scaleValue(3), ScreenLayout.scaleValue(123), 0);
			viewButtonRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			viewButton.setLayoutParams(viewButtonRL);
			viewButton.setEnabled(false);
			fileList.getContainer().addView(viewButton);
			fileList.addButtonView(viewButton);
			viewButton.setOnClickListener(new ThrottledClickListener() {
				public void onThrottledClick(View v) {
					final File selectedFile = (File)fileList.getSelectedItem();
					// The viewer is 1000 scaled units wide, capped at the screen width.
					int width = ScreenLayout.scaleValue(1000);
					if(ScreenLayout.getScreenWidth() < width) width = ScreenLayout.getScreenWidth();
					FileViewer viewer = new FileViewer(FileBrowser.this.getActivity(), width, ScreenLayout.scaleValue(650));
					viewer.setFile(selectedFile);
					viewer.show();
					viewer.getOk().setEnabled(false);
					viewer.setTitle(selectedFile.getName());
				};
			});
			uploadButton = new IconButton(fileList.getContainer().getContext());
			uploadButton.setBackgroundResource(R.drawable.upload);
			RelativeLayout.LayoutParams uploadButtonRL = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(40), ScreenLayout.scaleValue(40));
			uploadButtonRL.setMargins(0, ScreenLayout.scaleValue(3), ScreenLayout.scaleValue(183), 0);
			uploadButtonRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			uploadButton.setLayoutParams(uploadButtonRL);
			fileList.getContainer().addView(uploadButton);
			fileList.addButtonView(uploadButton);
			uploadButton.setOnClickListener(new ThrottledClickListener() {
				public void onThrottledClick(View v) {					
					// From Android Q on, the system picker chooses the source and onActivityResult
					// does the copy.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("*/*");
						getActivity().startActivityForResult(intent, REQUEST_OPEN_FILE);
						return;
					}
					// Older versions open a second browser at the storage root. Inside it,
					// getSelectedFile is the nested browser's choice, while currentDirectory is a
					// private field and so is not inherited by the anonymous subclass; it names
					// this outer browser's folder, which is the copy target.
					FileBrowser fileDownload = new FileBrowser(FileBrowser.this.getActivity()) {
						@Override
						public void onOkClicked() {
							Log.logWarning("Upload file "+currentDirectory.getAbsolutePath()+"/"+getSelectedFile().getName(), LogCategory.APPLICATION);
							File selectedFile = getSelectedFile();
							copyFile(selectedFile.getPath(), selectedFile.getName(), currentDirectory.getPath());
							FileBrowser.this.loadDirectory(currentDirectory);
							super.onOkClicked();
						}
					};
					fileDownload.show();
					fileDownload.setTitle("Upload");
					fileDownload.openRootDirectory();
				}
			});
			downloadButton = new IconButton(fileList.getContainer().getContext());
			downloadButton.setBackgroundResource(R.drawable.download);
			RelativeLayout.LayoutParams downloadButtonRL = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(40), ScreenLayout.scaleValue(40));
			downloadButtonRL.setMargins(0, ScreenLayout.scaleValue(3), ScreenLayout.scaleValue(243), 0);
			downloadButtonRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			downloadButton.setLayoutParams(downloadButtonRL);
			fileList.getContainer().addView(downloadButton);
			fileList.addButtonView(downloadButton);
			downloadButton.setOnClickListener(new ThrottledClickListener() {
				public void onThrottledClick(View v) {					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// The created document is pre-named after the selected file;
						// onActivityResult fills it.
						Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						intent.setType("*/*");
						intent.putExtra(Intent.EXTRA_TITLE, getSelectedFile().getName());
						getActivity().startActivityForResult(intent, REQUEST_SAVE_FILE);
						return;
					}
					// The nested browser runs in select mode, so it lists only folders and its
					// selection is the target folder.
					FileBrowser fileDownload = new FileBrowser(FileBrowser.this.getActivity()) {
						@Override
						public void onOkClicked() {
							// file chosen in this browser, copied into the folder chosen in the dialog
							File selectedFile = FileBrowser.this.getSelectedFile();
							copyFile(selectedFile.getPath(), selectedFile.getName(), getSelectedFile().getPath());
							// The media scanner is told about the copied file so it is indexed.
							File storagePath = new File(getSelectedFile().getAbsolutePath()+"/"+selectedFile.getName());
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri contentUri = Uri.fromFile(storagePath);
							mediaScanIntent.setData(contentUri);
							getActivity().sendBroadcast(mediaScanIntent);
							super.onOkClicked();
						}
					};
					fileDownload.show();
					fileDownload.setTitle("Download to path");
					fileDownload.enableSelectMode();
					fileDownload.openRootDirectory();
				}
			});
		}
		fileList.resetButtons();
	}
	
	/**
	 * Replaces the list with the entries of the given folder. Folders are always kept; files are
	 * dropped in select mode, or kept only when their lower-cased name ends in a listed extension.
	 * If listFiles returns null, as for an unreadable folder, the list is left unchanged, but
	 * currentDirectory has already moved.
	 */
	public void loadDirectory(File directory) {
		currentDirectory = directory;
		final File[] files = currentDirectory.listFiles();
		if(files != null) {
			ArrayList<File> fileBuffer = new ArrayList<>();
			for(File f: files) {
				if(!f.isDirectory()) {
					if(selectMode) {
						continue;
					} else if(fileExtensions != null) {
						for(String extension: fileExtensions) {
							if(f.getName().toLowerCase().endsWith(extension)) {
								fileBuffer.add(f);
							}
						}
						continue;
					}
				}
				fileBuffer.add(f);
			}
			final File[] filteredFiles = fileBuffer.toArray(new File[fileBuffer.size()]);
			sortFiles(filteredFiles);
			if(fileList != null) {
				// The old selection is cleared before the adapter empties, so no selected item
				// points at a removed row.
				fileList.clearSelection();
			}
			fileAdapter.clear();
			// The refill is posted to run after the current UI work, and Ok starts disabled for
			// each new listing.
			post(new Runnable() {
				@Override
				public void run() {
					fileAdapter.addAll(filteredFiles);
					getOk().setEnabled(false);
				}
			});
		}
	}

	/**
	 * Called when Ok confirms the selected entry; subclasses read it with getSelectedFile.
	 */
	public void onFileChosen() {
	}

	/**
	 * The base handling runs before onFileChosen, so subclasses see the selection that was
	 * confirmed.
	 */
	@Override
	public void onOkClicked() {
		super.onOkClicked();
		onFileChosen();
	}

	public File getSelectedFile() {
		// Returns the panel's current item, which may be a folder or null; the cast assumes the
		// adapter holds only files.
		return (File)fileList.getSelectedItem();
	}

	public void openRootDirectory() {
		// Starts at the application's external storage folder.
		loadDirectory(IRControlApplication.getExternalStorageDir());
	}

	/**
	 * Shows the browser listing the given folder.
	 */
	public void showDirectory(File directory) {
		// The dialog is shown first so that fillContent has built the list before it is filled.
		show();
		loadDirectory(directory);
	}

	/**
	 * Like the other setters, it takes effect only if called before the content is built.
	 */
	public void enableShowSize() {
		showSize = true;
	}

	public void enableSelectMode() {
		selectMode = true;
	}

	public void setFileExtendsions(String[] fileExtensions) {
		this.fileExtensions = fileExtensions;
	}

}
