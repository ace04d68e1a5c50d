package ch.cec.ircontrol.widget;

import ch.cec.ircontrol.browse.MenuNode;
import ch.cec.ircontrol.util.NoOpTask;

/**
 * Runs through postToUiThread so populate builds views in that context.
 */
class TuneInListLoader extends NoOpTask {
	final TuneInLoader loader;
	final MenuNode entry;

	TuneInListLoader(TuneInLoader loader, MenuNode node) {
		this.loader = loader;
		this.entry = node;
	}

	@Override
	public void run() {
		loader.viewer.populate(loader.layout, entry);
	}
}
