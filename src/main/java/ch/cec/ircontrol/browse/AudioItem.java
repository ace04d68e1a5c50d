/*
 * Wraps one XML item element of a radio listing as a leaf menu entry, reading image, text, subtext
 * and URL back from its copied attributes by name. play() builds a PlayTuneIn action for the
 * owning device from those attributes and passes it to ThreadPool.execute under the label "Play
 * TuneIn Stream".
 */
package ch.cec.ircontrol.browse;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import org.w3c.dom.Node;

public class AudioItem extends MenuNode {

	private BluesoundSystem device;

	public AudioItem(BluesoundSystem device, MenuNode parent, Node node)
	{
		super(parent, node);
		this.device = device;
	}

	@Override
	public String getImage() {
		return getImageUrl();
	}

	@Override
	public String getTitle() {
		return getText();
	}

	@Override
	public Kind getKind() {
		return Kind.ELEMENT;
	}

	public String getImageUrl()
	{
		return getAttribute("image");
	}

	public String getText()
	{
		return getAttribute("text");
	}

	public String getSubtext()
	{
		return getAttribute("subtext");
	}

	public String getUrl()
	{
		return getAttribute("URL");
	}

	/**
	 * Attributes are read when the task runs, not when play is called; a missing one comes back as
	 * null from the attribute map.
	 */
	public void play()
	{
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				BluesoundAction action = new BluesoundAction(device.getId(), "PlayTuneIn");
				action.addAttribute("title1", getText());
				action.addAttribute("preset_id", getAttribute("preset_id"));
				action.addAttribute("image", getImageUrl());
				action.addAttribute("url", getUrl());
				action.perform();
			}
		}, "Play TuneIn Stream");
	}
}
