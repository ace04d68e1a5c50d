package ch.cec.ircontrol.setup;

import org.w3c.dom.Node;

import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * A file reference read from a setup entry, either a repository file or an app-internal one.
 */
public class FileEntry {

	private boolean repository;

	private String name;

	private String path;

	private String internalPath;

	private boolean internal;
	
	public FileEntry(String name, String path, boolean repository, boolean internal) {
		this.name = name;
		this.path = path;
		this.internal = internal;
		this.repository = repository;
	}

	public FileEntry(Node node) {
		name = XmlUtils.getChildText(node, "name");
		path = XmlUtils.getChildText(node, "path");
		
		internal = false;
		if (XmlUtils.isParsableAs(node, "internal", String.class)) {
			internal = "true".equals(XmlUtils.getChildText(node, "internal"));
			// An "int/" prefix is stripped for the internal path: "int/logo.png" gives "logo.png".
			// Other paths leave internalPath null.
			if (path.startsWith("int/"))
				internalPath = path.substring(4);
		}

		if (XmlUtils.isParsableAs(node, "repository", String.class)) {
			repository = "true".equals(XmlUtils.getChildText(node, "repository"));
		} else {
			repository = false;
		}
	}

	/**
	 * <p>
	 * Returns the name of the file entry.
	 * </p>
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * <p>
	 * Sets the name of the file entry to <code>name</code>.
	 * </p>
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * <p>
	 * Returns the path of the file entry.
	 * </p>
	 * 
	 * @return the path
	 */
	public String getPath() {
		// For a repository file that is not internal, this rebuilds the path from the URL-encoded
		// name and overwrites the stored path on every call.
		if (repository && !internal)
			path = "pic/" + NetworkManager.getInstance().encodeUrl(name);
	
		return path;
	}

	/**
	 * <p>
	 * Sets the path of the file entry to <code>path</code>.
	 * </p>
	 * 
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public void setInternalPath(String internalPath) {
		this.internalPath = internalPath;
	}

	public boolean isRepository() {
		return repository;
	}
	
	/**
	 * Repository files resolve to the generated "pic/" path; all others to internalPath, which may
	 * be null.
	 */
	public String resolvePath() {
		if (repository && !isInternal()) {
			return getPath();
		} else {
			return internalPath;
		}
	}

	public boolean isInternal() {
		return internal;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FileEntry) {
			// Equality compares paths only, using getPath, which may rewrite either entry's
			// path; hashCode is not overridden to match.
			return getPath().equals(((FileEntry) o).getPath());
		} else {
			return super.equals(o);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
