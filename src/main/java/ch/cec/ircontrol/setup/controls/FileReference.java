/*
 * Holds one picture file's name, category folder and full device path. Equality and hashing use
 * only folder plus name, so two references with different full paths still count as the same
 * picture.
 */
package ch.cec.ircontrol.setup.controls;

/**
 * A picture file of a picture category: its file name, the category folder it lies in (relative
 * to the app's files directory) and its full path on the device. Two references to the same
 * folder and name are equal, so merged lists hold each picture once.
 */
public class FileReference {

	private String name;
	private String folder;
	private String fullPath;

	public FileReference(String name, String folder, String fullPath) {
		this.name = name;
		this.folder = folder;
		this.fullPath = fullPath;
	}

	public String getName() {
		return name;
	}

	public String getFullPath() {
		return fullPath;
	}

	/**
	 * The path as pages store it, e.g. "pictures/icons/tv.png".
	 */
	public String getRelativePath() {
		// No separator is trimmed or checked, so the result is exactly folder, a slash, and name.
		return folder + "/" + name;
	}

	@Override
	public boolean equals(Object o) {
		// A null argument fails instanceof, so the result is false.
		return o instanceof FileReference && getRelativePath().equals(((FileReference) o).getRelativePath());
	}

	@Override
	public int hashCode() {
		return getRelativePath().hashCode();
	}
}
