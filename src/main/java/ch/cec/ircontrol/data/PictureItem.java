/*
 * Represents one picture file as a node in the transfer tree, keeping its location as a folder
 * plus a file name and resolving the picture category that folder belongs to. The constructors and
 * refreshState call resolveCategory, which also sets the error flag. refreshState then decides
 * whether the item is enabled by checking the archive's file list and the file system. addContent
 * builds the row UI: labels, a thumbnail scaled to a square, and a red error label when the item
 * is disabled. Ordering, equality and rename handling all work from the category and the folder
 * and file name.
 */
package ch.cec.ircontrol.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;

public class PictureItem extends TransferItem {

	private String folder;
	private String fileName;

	private FileEntry category;
	/**
	 * Keeps the first non-null category ever resolved; later resolutions never replace it, and it
	 * stays null until some lookup succeeds.
	 */
	private FileEntry fallbackCategory;
	
	public PictureItem(TransferItem parentNode, String root) {
		super(parentNode);
		setPath(root);
	}

	public PictureItem(TransferItem parentNode, String category, String fileName) {
		super(parentNode);
		this.folder = category;
		this.fileName = fileName;
		resolveCategory();
	}
	
	/**
	 * The archive lookup takes precedence over the setup data; the error flag is raised only when
	 * neither source knows the folder.
	 */
	private void resolveCategory() {
		category = ArchiveManager.getInstance().findPictureCategory(folder);
		if (category == null) {
			category = SetupDataManager.getInstance().findPictureCategory(folder);
		}
		if (fallbackCategory == null) {
			fallbackCategory = category;
		}
		setError(category == null);
	}

	/**
	 * Splits at the last slash, for example "pics/tv.png" gives folder = getFilesDirPath() +
	 * "pics" and fileName "tv.png". A slash at index 0 or no slash leaves folder untouched and
	 * uses the whole string as fileName. A null root changes nothing.
	 */
	private void setPath(String root) {
		if (root != null) {
			int catIndex = root.lastIndexOf("/");
			if (catIndex > 0) {
				if (root.startsWith("/")) {
					folder = root.substring(0, catIndex);
				} else {
					folder = IRControlApplication.getFilesDirPath() + root.substring(0, catIndex);
				}
				root = root.substring(catIndex + 1);
			}
			this.fileName = root;
			resolveCategory();
		}
	}
	
	public String getFullPath() {
		return folder + "/" + fileName;
	}
	
	public FileEntry getFallbackCategory() {
		return fallbackCategory;
	}
	
	/**
	 * Order: uncategorized pictures sort before categorized ones, and non-internal categories sort
	 * before internal ones. Otherwise items are ordered by category name, ignoring case. Equal
	 * descriptions or equal categories defer to the superclass order.
	 */
	@Override
	public int compareTo(TransferItem otherNode) {
		if (otherNode instanceof PictureItem) {
			if (otherNode.getDescription().equals(getDescription())) return super.compareTo(otherNode);
			PictureItem otherPic = (PictureItem)otherNode;
			if (category == null || otherPic.getCategory() == null) {
				if (category == null && otherPic.getCategory() == null) return super.compareTo(otherNode);
				return (category != null) ? 1 : -1;
			}
			if (category.equals(otherPic.getCategory())) {
				return super.compareTo(otherNode);
			} else {
				// True unless both categories are internal, so two internal categories skip
				// straight to the name comparison.
				if ((category.isInternal() && otherPic.getCategory().isInternal()) == false) {
					if (category.isInternal()) {
						return 1;
					} else if (otherPic.getCategory().isInternal()) {
						return -1;
					}
				}
				return category.getName().compareToIgnoreCase(otherPic.getCategory().getName());
			}
		}
		return super.compareTo(otherNode);
	}
	
	@Override
	protected ConflictAction defaultConflictAction() {
		 String fullPath = folder + "/" + fileName;
		 File file = new File(fullPath);
		 // An existing file at folder/fileName means importing would replace it.
		 if (file.exists()) return ConflictAction.OVERWRITE;
		 return ConflictAction.IMPORT;
	}
	
	@Override
	public void addContent(RelativeLayout view) {
		
		// Large screens show category and name on one line; smaller screens use a taller row with
		// two lines.
		if (ScreenLayout.isLargeScreen()) {
			String name = category != null ? "[" + category.getName() + "] " : "[unknown] ";
			addLabel(view, name + fileName, 6);
		} else {
			setHeight(view, 85);
			String name = category != null ? "[" + category.getName() + "] " : "[unknown] ";
			addLabel(view, name, 6, 3);
			addLabel(view, fileName, 6, 40);
		}
		
		// Prefer the archive's copy; otherwise decode from disk, prefixing the files directory
		// when the category is internal.
		Bitmap bitmap = ArchiveManager.getInstance().loadBitmap(folder + "/" + fileName);
		if (bitmap == null) {
			String filePath = category != null && category.isInternal() ? IRControlApplication.getFilesDirPath() + "/" : "";
			filePath += folder + "/" + fileName;
			bitmap = BitmapFactory.decodeFile(filePath);
		}
		if (bitmap != null) {
			String bitmapSize = bitmap.getWidth() + " x " + bitmap.getHeight();
			String imgSize = bitmap.getByteCount() + " Bytes";
			addLabel(view, bitmapSize, 540);
			Matrix matrix = new Matrix();
			int length = ScreenLayout.isLargeScreen() ? 55 : 75;
			// The larger factor makes the shorter side fill the square. For example, if
			// applyScale(55) is 55, a 200 x 100 bitmap gets 0.275 and 0.55, so it is scaled by
			// 0.55 to 110 x 55.
			float scaleW = ((float)ScreenLayout.applyScale(length)) / bitmap.getWidth();
			float scaleH = ((float)ScreenLayout.applyScale(length)) / bitmap.getHeight();
			matrix.postScale(Math.max(scaleW, scaleH), Math.max(scaleW, scaleH));
			ImageView imgView = new ImageView(view.getContext());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ScreenLayout.applyScale(length),
					ScreenLayout.applyScale(length));
			layoutParams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 480 : 460), ScreenLayout.applyScale(2),
				ScreenLayout.applyScale(0), ScreenLayout.applyScale(0));
			imgView.setLayoutParams(layoutParams);
			view.addView(imgView);
			imgView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
		}
		
		// Disabled means refreshState found no file, so the row grows to make room for the red
		// message.
		if (!isEnabled()) {
			TextView errorLabel;
			if (ScreenLayout.isLargeScreen()) {
				setHeight(view, 80);
				errorLabel = addLabel(view, "Picture file not found", 6, 40);
			} else {
				setHeight(view, 120);
				errorLabel = addLabel(view, "Picture file not found", 6, 77);
			}
			errorLabel.setTextColor(Color.RED);
		}
		addControls((ViewGroup)view);
	}
	
	@Override
	public void onDialogDismissed(DialogActivity.ResultCallback resultCallback) {
		// This item has no dialog handling of its own; it forwards to the parent when there is
		// one.
		if (getParent() != null) {
			getParent().onDialogDismissed(resultCallback);
		}
	}

	public void setCategory(FileEntry category) {
		this.category = category;
	}
	
	@Override
	public boolean renameReferences(TransferItem node, String oldValue, String newValue) {
		boolean result = false;
		if (node instanceof PictureItem) {
			String fullName = folder + "/" + fileName;
			if (fullName.startsWith(IRControlApplication.getFilesDirPath())) {
				fullName = fullName.substring(IRControlApplication.getFilesDirPath().length());
			}
			if (fullName.equals(oldValue)) {
				setPath(newValue);
				result = true;
			}
		} else if (node instanceof SetupItem) {
			if (category != null) {
				SetupItem setupItem = (SetupItem)node;
				if (setupItem.getCategory() != null && category.equals(setupItem.getCategory())) {
					this.folder = newValue;
				}
			}
		}
		return result;
	}

	@Override
	public boolean isLocked() {
		return getParent() != null;
	}
	
	@Override
	public void refreshState() {
		// The category is resolved first so that the conflict check and the path checks below see
		// current data.
		resolveCategory();
		if (isDependenciesEnabled() && isConflicting()) {
			setImportModeIfUnset(defaultConflictAction());
		}
		// The literal file name "NONE", in any case, counts as present.
		if ("NONE".equalsIgnoreCase(fileName)) {
			setEnabled(true);
			return;
		}
		String path = this.folder != null && folder.startsWith(IRControlApplication.getFilesDirPath()) ?
				folder.substring(IRControlApplication.getFilesDirPath().length()) : folder;
		String fullPath = path + "/" + fileName;
		if ("none".equalsIgnoreCase(fullPath)) {
			setEnabled(true);
			return;
		}
		ArchiveManager archiveManager = ArchiveManager.getInstance();
		// The archive already holds this path, so the disk check is skipped.
		if (archiveManager.hasFileItem(fullPath)) {
			setEnabled(true);
			return;
		}
		File file = new File(IRControlApplication.getFilePath(fullPath));
		// A missing file disables the item; an existing file leaves the current enabled state as
		// it is.
		if (!file.exists()) {
			setEnabled(false);
		}
	}

	@Override
	public void release() {
		// Drops the category references before the superclass releases its own state.
		category = null;
		fallbackCategory = null;
		super.release();
	}
	
	@Override
	public boolean equals(Object otherItem) {
		// Equal file names are required. A shared non-null category then decides equality;
		// otherwise the folders must match, and a null folder compares on file name alone.
		if (otherItem instanceof PictureItem && this.fileName.equals(((PictureItem)otherItem).fileName)) {
			if (category != null && category.equals(((PictureItem)otherItem).category)) return true;
			if (folder != null && (!folder.equals(((PictureItem)otherItem).folder) || !fileName.equals(((PictureItem)otherItem).fileName))) {
				return false;
			}
			return true;
		}
		return super.equals(otherItem);
	}

	@Override
	public String getDefaultName() {
		String fullPath = folder + "/" + fileName;
		if (fullPath.startsWith(IRControlApplication.getFilesDirPath())) {
			fullPath = fullPath.substring(IRControlApplication.getFilesDirPath().length());
		}
		return fullPath;
	}
	
	@Override
	public ControlBinding[] getReferences() {
		// The only reference is the category folder; an uncategorized picture references nothing.
		if (category != null) {
			return new ControlBinding[]{
					new ControlBinding(ControlBinding.TargetType.PICCATEGORY, category.getPath()) } ;
		} else {
			return new ControlBinding[0];
		}
	}

	@Override
	public String getSortKey() {
		return fileName;
	}

	@Override
	public TransferItem[] getChildren() {
		return new TransferItem[0];
	}

	@Override
	public String getLabel() {
		String label = super.getLabel();
		if (category != null) {
			label = ((category.isInternal() ? category.resolvePath() : category.getPath()) + "/" + super.getLabel());
			if (label.startsWith(IRControlApplication.getFilesDirPath())) {
				label =  label.substring(IRControlApplication.getFilesDirPath().length());
			}
		}
		return label;
	}
	
	@Override
	protected int getKind() {
		return 5;
	}

	@Override
	public String getDescription() {
		return "Picture";
	}

	public FileEntry getCategory() {
		return category;
	}

	public String getFolder() {
		return folder;
	}

}
