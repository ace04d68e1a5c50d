/*
 * Base type for one entry in a data-transfer list. Each subclass supplies its kind, names, row
 * content, children and references. This class turns those into a list row with either a selection
 * checkbox or status icons, and into enabled and error flags. createRow sizes a row and calls
 * addContent. addControls then adds the checkbox or, after enableDependencies, the bulb and
 * conflict icons. Checking a box marks the item selected and, in a DataTransferActivity, runs its
 * dependency selection on a pool thread while a dialog is shown. The collectDependencies overloads
 * walk actions, dynamic properties and widget trees into a list of ControlBinding targets;
 * getReferencedItems and refreshState read the references a subclass returns.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.layouttemplate.BluesoundPage;
import ch.cec.ircontrol.setup.layouttemplate.PageContent;
import ch.cec.ircontrol.setup.layouttemplate.StaticPage;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.ImageWidget;
import ch.cec.ircontrol.widget.Labeled;
import ch.cec.ircontrol.widget.PowerSwitch;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Tagged;
import ch.cec.ircontrol.widget.TextLabelWidget;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.DividerItem;
import ch.cec.ircontrol.widget.TabControl;
import ch.cec.ircontrol.widget.TextButtonWidget;

import java.util.ArrayList;

public abstract class TransferItem implements Comparable<TransferItem>
{
	/**
	 * How an item that clashes with existing data is handled. refreshState fills it from
	 * defaultConflictAction when unset, and addBulbIcon draws an icon for every mode but IMPORT.
	 */
	enum ConflictAction {
	    IMPORT, OVERWRITE, RENAME, IGNORE;
	}

	/**
	 * Set by the checkbox and setSelected, and read back when a checkbox is made, so a rebuilt row
	 * keeps the earlier choice.
	 */
	private boolean selected;

	/**
	 * Switches addControls from a checkbox to status icons and lets refreshState apply a default
	 * conflict mode. Only enableDependencies sets it, and nothing here clears it.
	 */
	private boolean dependenciesEnabled = false;
	/**
	 * Set only through markConflicting. Together with dependenciesEnabled it decides whether a
	 * conflict icon is drawn.
	 */
	private boolean conflicting = false;
	/**
	 * Starts true. refreshState clears it when a reference cannot be resolved, which turns the
	 * bulb yellow unless an error makes it red.
	 */
	private boolean enabled = true;
	private boolean hasError = false;

	/**
	 * Public and directly writable. setImportModeIfUnset sets it when the first mode chosen is
	 * anything but IMPORT.
	 */
	public boolean modified;
	
	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isDependenciesEnabled()
	{
		return dependenciesEnabled;
	}

	public void enableDependencies()
	{
		dependenciesEnabled = true;
	}

	protected abstract int getKind();

	/**
	 * Fixed at construction; unlike parent, release does not clear it.
	 */
	private TransferItem owner;

	protected String displayName;

	private TransferItem parent;
	/**
	 * Created only on the checkbox path of addControls, so it stays null for rows that show status
	 * icons.
	 */
	private CheckBox check;
	private String label;
	/**
	 * Null until set; setImportModeIfUnset writes it only while it is still null.
	 */
	private ConflictAction importMode;

	public TransferItem(TransferItem owner)
	{
		this.owner = owner;
	}

	/**
	 * Items of the same kind sort by sort key, ignoring case. Otherwise the difference of the
	 * kinds decides: kind 2 against kind 5 gives -3, so the kind-2 item comes first.
	 */
	@Override
	public int compareTo(TransferItem o)
	{
		if (getKind() == o.getKind())
		{
			return getSortKey().compareToIgnoreCase(o.getSortKey());
		}
		return getKind() - o.getKind();
	}

	protected TextView addLabel(RelativeLayout r, String label, int x)
	{
		// Uses a top margin of 10 units before scaling.
		return addLabel(r, label, x, 10);
	}

	/**
	 * Makes a one-line label placed x scaled units from the left and top units down, with a right
	 * margin of 50 units on large screens or 80 otherwise. Text size is 20 or 30 on the same
	 * split.
	 */
	protected TextView addLabel(RelativeLayout r, String label, int x, int top)
	{
		TextView t = new TextView(r.getContext());
		t.setText(label);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		t.setTextColor(NamedColors.defaultColor);
		t.setMaxLines(1);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(ScreenLayout.applyScale(x), ScreenLayout.applyScale(top), ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?50:80), 0);
		t.setLayoutParams(p);
		r.addView(t);
		return t;
	}

	/**
	 * Subclasses may override this. refreshState uses it only when dependencies are enabled, the
	 * item is conflicting and no mode has been set yet.
	 */
	protected ConflictAction defaultConflictAction()
	{
		return ConflictAction.IMPORT;
	}

	public abstract void addContent(RelativeLayout r);

	/**
	 * v must already carry RelativeLayout params or the cast throws. Text views get an end
	 * ellipsis, so text wider than w is cut off with dots.
	 */
	public void setWidth(View v, int w)
	{
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		p.width = ScreenLayout.applyScale(w);
		v.setLayoutParams(p);
		if(v instanceof TextView) {
			((TextView)v).setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 * Expects the AbsListView params that createRow sets on the row; w is the height in unscaled
	 * units.
	 */
	public void setHeight(RelativeLayout v, int w)
	{
		AbsListView.LayoutParams p = (AbsListView.LayoutParams) v.getLayoutParams();
		p.height = ScreenLayout.applyScale(w);
		v.setLayoutParams(p);
	}

	/**
	 * With dependencies enabled the row shows status icons instead of a checkbox. Only the
	 * checkbox path sets check, so release finds no checkbox in that case.
	 */
	protected void addControls(ViewGroup container)
	{
		if (isDependenciesEnabled())
		{
			addBulbIcon(container);
		}
		else
		{
			check = new CheckBox(container.getContext());
			check.makeDark();
			// Starts checked to match the stored selection, so a rebuilt row shows the earlier
			// choice.
			check.setChecked(TransferItem.this.isSelected());
			// Checking shows a wait dialog and starts the dependency search; unchecking only
			// clears the selection and refreshes the main page spinner.
			check.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View arg0)
				{
					final Activity current = IRControlApplication.getCurrentActivity();
					if (((CheckBox) arg0).isChecked())
					{
						TransferItem.this.setSelected(true);
						// The dialog is 400 by 250 units on large screens and 540 by 350
						// otherwise. Its OK and cancel buttons are hidden below, so it serves only
						// as a wait notice.
						final SetupDialog dialog = new SetupDialog(current, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 400 : 540), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 250 : 350))
						{
							@Override
							public void fillContent(RelativeLayout content, Object data)
							{
								this.clearContent();
								TextView t = new TextView(content.getContext());
								t.setText("Select dependent objects ...");
								t.setTextColor(NamedColors.defaultColor);
								t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
								RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								p.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 50 : 64), ScreenLayout.applyScale(13), 0);
								t.setLayoutParams(p);
								t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
								content.addView(t);
							}
						};
						if (!ScreenLayout.isLargeScreen())
							dialog.hideHeader();
						dialog.getOk().setVisibility(View.INVISIBLE);
						dialog.getCancel().setVisibility(View.INVISIBLE);
						dialog.setTitle("Data Transfer");
						// While dependencies are followed, the close action is cleared.
						if (ArchiveManager.getInstance().isFollowDependencies())
						{
							dialog.getCancelButton().setOnClickListener(null);
						}
						// Dependency selection runs on a pool thread named Export Dependency
						// Checker, so the UI thread is not blocked while it works.
						if (current instanceof DataTransferActivity)
						{
							ThreadPool.execute(new NoOpTask() {
								@Override
								public void run()
								{
									((DataTransferActivity) current).selectDependencies(TransferItem.this);
									// wait until the dialog is shown before refreshing
									while (dialog.getActivity() == null)
									{
										ThreadPool.sleepQuietly(50);
									}
									// The spinner refresh and dialog close are posted to the UI
									// thread, because Android views may only be changed there.
									ThreadPool.postToUiThread(new NoOpTask() {
										@Override
										public void run()
										{
											if (current instanceof DataTransferActivity)
											{
												((DataTransferActivity) current).updateMainPageSpinner();
												// The dialog is dismissed once the list is refreshed.
												dialog.close();
											}
										}
									});
								}
							}, "Export Dependency Checker");
						}
					}
					else
					{
						// Unchecking skips the dialog entirely.
						TransferItem.this.setSelected(false);
						((DataTransferActivity) current).updateMainPageSpinner();
					}
				}

			});
			// The checkbox is 40 or 60 units square, placed 710 or 686 units from the left edge of
			// the row.
			int szs = ScreenLayout.isLargeScreen() ?40:60;
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(szs), ScreenLayout.applyScale(szs));
			p.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 710 : 686), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 3 : 6), 0, 0);
			check.setLayoutParams(p);
			container.addView(check);
		}
	}

	/**
	 * The bulb is red when hasError is set, otherwise green when enabled and yellow when disabled.
	 * A disabled item with an error still shows red, because the error test comes first. A second
	 * icon is added only when dependencies are enabled, and it shows the conflict mode only when
	 * the item is conflicting.
	 */
	private void addBulbIcon(ViewGroup container)
	{
		RelativeLayout.LayoutParams p;
		ImageView img;

		p = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?25:35), ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?25:35));
		p.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ?720:710), ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?13:20), 0, 0);
		img = new ImageView(container.getContext());
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setLayoutParams(p);
		container.addView(img);

		img.setImageResource(hasError ? R.drawable.redbulp : enabled ? R.drawable.greenbulp : R.drawable.yellowbulp);
		if (dependenciesEnabled)
		{
			int szs = ScreenLayout.isLargeScreen() ? 35 : 55;
			p = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(szs), ScreenLayout.applyScale(szs));
			p.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ?680:654), ScreenLayout.applyScale(6), 0, 0);
			img = new ImageView(container.getContext());
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img.setLayoutParams(p);
			container.addView(img);

			if (conflicting)
			{
				// IMPORT clears the image, and a null mode matches no branch, so both leave the
				// slot empty.
				if (ConflictAction.IMPORT.equals(importMode))
					img.setImageDrawable(null);
				else if (ConflictAction.OVERWRITE.equals(importMode))
					img.setImageResource(R.drawable.file_red);
				else if (ConflictAction.RENAME.equals(importMode))
					img.setImageResource(R.drawable.filerename);
				else if (ConflictAction.IGNORE.equals(importMode))
					img.setImageResource(R.drawable.delete);

			}
		}
	}

	/**
	 * Empty hook that subclasses may override to react when a dialog closes.
	 */
	public void onDialogDismissed(DialogActivity.ResultCallback callback)
	{
	}

	/**
	 * Row height is 50 or 70 scaled units. The AbsListView params set here are what setHeight
	 * later casts to.
	 */
	public RelativeLayout createRow(ViewGroup container)
	{
		RelativeLayout rectangleLayout = new RelativeLayout(container.getContext());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 50 : 70));
		rectangleLayout.setLayoutParams(params);
		addContent(rectangleLayout);
		return rectangleLayout;
	}

	public abstract String getDefaultName();

	public abstract String getDescription();

	public void setImportMode(ConflictAction mode)
	{
		this.importMode = mode;
	}

	public ConflictAction getImportMode()
	{
		return importMode;
	}

	/**
	 * Writes only on the first call: once RENAME is set, a later OVERWRITE changes nothing.
	 * modified becomes true for any first mode but IMPORT, including null, which leaves the mode
	 * unset and so allows a later call to write it.
	 */
	public void setImportModeIfUnset(ConflictAction mode)
	{
		if (this.importMode == null)
		{
			this.importMode = mode;
			this.modified = !ConflictAction.IMPORT.equals(importMode);
		}
	}

	public String getLabel()
	{
		return label;
	}

	/**
	 * Adds each target that the action references, skipping duplicates. A device command adds both
	 * the device and a "device|command" entry. The getParam() values are used as the target names
	 * for those action types.
	 */
	protected void collectDependencies(ArrayList<ControlBinding> list, Action action)
	{
		if(action instanceof DeviceCommand) {
			String device = ((DeviceCommand)action).getDevice();
			if(device != null) {
				if (!list.contains(new ControlBinding(ControlBinding.TargetType.DEVICE, device)))
				{
					list.add(new ControlBinding(ControlBinding.TargetType.DEVICE, device));
				}
				// The command key joins device and command with a bar: device TV and command Power
				// give TV|Power.
				ControlBinding c = new ControlBinding(ControlBinding.TargetType.COMMAND, device + "|" + ((DeviceCommand)action).getCommand());
				if(!list.contains(c))
					list.add(c);
			}
		}
		else if(action instanceof CommandAction)  {
			final CommandAction a = (CommandAction) action;
			// Only the fireDynamicProperty command adds a target; any other CommandAction adds
			// nothing.
			if (CommandAction.CommandType.fireDynamicProperty.getCommand().equals(a.getName()))
			{
				// The parameter is parsed as a dynamic property; sources other than Device or
				// Gateway return without adding anything.
				final DynamicProperty dp = new DynamicProperty(a.getParam());
				ControlBinding r;
				if (DynamicProperty.Source.Device.equals(dp.getSource()))
				{
					r = new ControlBinding(ControlBinding.TargetType.DEVICE, dp.getTarget());
					if(list.contains(r))
						return;
				}
				else if (DynamicProperty.Source.Gateway.equals(dp.getSource()))
				{
					r = new ControlBinding(ControlBinding.TargetType.GATEWAY, dp.getTarget());
					if(list.contains(r))
						return;
				}
				else 
					return;
				list.add(r);			
			}
		}
		else if(action instanceof PageAction) {
			String page = ((PageAction)action).getFile();
			if(page == null)
				return;
			ControlBinding r = new ControlBinding(ControlBinding.TargetType.PAGE, page);
			if(list.contains(r))
				return;
			list.add(r);			
			
		}
		else if(action instanceof MacroAction) {
			String macro = ((MacroAction)action).getId();
			if(macro == null)
				return;
			ControlBinding r = new ControlBinding(ControlBinding.TargetType.MACRO, macro);
			if(list.contains(r))
				return;
			list.add(r);			
			
		}
		else if(action instanceof BluesoundAction) {
			String audio = ((BluesoundAction)action).getSystem();
			if(audio == null)
				return;
			ControlBinding r = new ControlBinding(ControlBinding.TargetType.GATEWAY, audio);
			if(list.contains(r))
				return;
			list.add(r);			
			
		}
		
	}

	/**
	 * A source that is neither Gateway nor Device adds nothing. One source value can match at most
	 * one of the two tests.
	 */
	protected void collectDependencies(ArrayList<ControlBinding> list, DynamicProperty dp)
	{
		if (DynamicProperty.Source.Gateway.equals(dp.getSource()))
		{
			ControlBinding r = new ControlBinding(ControlBinding.TargetType.GATEWAY, dp.getTarget());
			if(!list.contains(r))
				list.add(r);
		}
		if (DynamicProperty.Source.Device.equals(dp.getSource()))
		{
			ControlBinding r = new ControlBinding(ControlBinding.TargetType.DEVICE, dp.getTarget());
			if(!list.contains(r))
				list.add(r);
		}
	}

	/**
	 * The composite is initialised against a throwaway layout and a zero ScreenLayout before
	 * getChildren is read. Each child then goes through the widget overload, which calls back here
	 * for nested composites.
	 */
	protected void collectDependencies(ArrayList<ControlBinding> list, CompositeWidget root)
	{
		RelativeLayout dummyLayout = new RelativeLayout(IRControlApplication.getInstance().getApplicationContext());
		root.init(new ScreenLayout(0,0,0), new Loader(Loader.Mode.MAIN), dummyLayout);
		for (Widget w : root.getChildren())
		{
			collectDependencies(list, w);
		}
	}

	/**
	 * Actions are gathered first for every widget, then at most one type-specific branch adds
	 * pictures and dynamic properties. The Labeled, Tagged, StaticPage, ViewLinkWidget and
	 * TabControl checks after that chain are separate, so several can apply to the same widget.
	 */
	protected void collectDependencies(ArrayList<ControlBinding> list, Widget element)
	{
		final Action[] actions = element.getActionArray();
		for (Action action : actions)
		{
			collectDependencies(list, action);
		}

		// DividerItem is tested first, so it takes no later branch of this chain even if it also
		// matches one.
		if (element instanceof DividerItem)
		{
			// nothing to do
		}
		else if (element instanceof CompositeWidget)
		{
			collectDependencies(list, (CompositeWidget) element);
		}
		else if (element instanceof ImageButtonWidget)
		{
			ImageButtonWidget elem = (ImageButtonWidget) element;
			String image = elem.getBitmapPath();
			// Both the literal NONE and an empty path mean there is no picture to record.
			if (image != null && !"NONE".equals(image) && image.length() > 0)
			{
				ControlBinding r = new ControlBinding(ControlBinding.TargetType.PICTURE, image);
				if(!list.contains(r))
					list.add(r);
			}

			DynamicProperty dp;
			if ((dp = elem.getDynamicBitmapSource()) != null)
			{
				collectDependencies(list, dp);
			}
			if ((dp = elem.getDynamicText()) != null)
			{
				collectDependencies(list, dp);
			}
		}
		else if (element instanceof ImageWidget)
		{
			ImageWidget elem = (ImageWidget) element;
			String image = elem.getBitmapPath();
			if (image != null && !"NONE".equals(image) && image.length() > 0)
			{
				ControlBinding r = new ControlBinding(ControlBinding.TargetType.PICTURE, image);
				if(!list.contains(r))
					list.add(r);
			}

			DynamicProperty dp;
			if ((dp = elem.getDynamicBitmapSource()) != null)
			{
				collectDependencies(list, dp);
			}
		}
		else if (element instanceof TextLabelWidget)
		{
			TextLabelWidget elem = (TextLabelWidget) element;
			DynamicProperty dynamicExpression = elem.getDynamicExpression();
			if (dynamicExpression != null)
			{
				collectDependencies(list, dynamicExpression);
			}
		}
		else if (element instanceof TextButtonWidget)
		{
			TextButtonWidget elem = (TextButtonWidget) element;
			DynamicProperty dp;
			if ((dp = elem.getDynamicTextRef()) != null)
			{
				collectDependencies(list, dp);
			}
		}
		else if (element instanceof PowerSwitch)
		{
			PowerSwitch elem = (PowerSwitch) element;
			// Each of the on, off and out bitmaps is added when non-empty, without the contains
			// check used in the other branches.
			if (!StringUtils.isEmpty(elem.getBitmapOn()))
			{
				list.add(new ControlBinding(ControlBinding.TargetType.PICTURE, elem.getBitmapOn()));
			}
			if (!StringUtils.isEmpty(elem.getBitmapOff()))
			{
				list.add(new ControlBinding(ControlBinding.TargetType.PICTURE, elem.getBitmapOff()));
			}
			if (!StringUtils.isEmpty(elem.getBitmapOut()))
			{
				list.add(new ControlBinding(ControlBinding.TargetType.PICTURE, elem.getBitmapOut()));
			}
		}

		if (element instanceof Labeled)
		{
			final String label = ((Labeled) element).getLabel();
			if (!StringUtils.isEmpty(label))
			{
				// A widget label is recorded as a DEVICE target.
				ControlBinding r = new ControlBinding(ControlBinding.TargetType.DEVICE, label);
				if(!list.contains(r))
					list.add(r);
			}
		}

		if (element instanceof Tagged)
		{
			final String tag = ((Tagged) element).getTag();
			if (!StringUtils.isEmpty(tag))
			{
				// A tag is recorded as a GATEWAY target.
				ControlBinding r = new ControlBinding(ControlBinding.TargetType.GATEWAY, tag);
				if(!list.contains(r))
					list.add(r);
			}
		}

		if (element instanceof StaticPage)
		{
			PageContent content = ((StaticPage) element).getContent();
			if (content instanceof BluesoundPage)
			{
				// Only Bluesound page content names a system, which is recorded as a GATEWAY
				// target.
				final String systemName = ((BluesoundPage) content).getSystemName();
				if (!StringUtils.isEmpty(systemName))
				{
					ControlBinding r = new ControlBinding(ControlBinding.TargetType.GATEWAY, systemName);
					if(!list.contains(r))
						list.add(r);
				}
			}
		}

		if (element instanceof ViewLinkWidget)
		{
			final String viewName = ((ViewLinkWidget) element).getViewName();
			// Each view link, and below each tab, adds its view name as a PAGE target.
			ControlBinding r = new ControlBinding(ControlBinding.TargetType.PAGE, viewName);
				if(!list.contains(r))
					list.add(r);
		}

		if (element instanceof TabControl)
		{
			for(TabControl.Tab t : ((TabControl) element).getTabs()) {
				final String viewName = t.getViewName();
				ControlBinding r = new ControlBinding(ControlBinding.TargetType.PAGE, viewName);
				if(!list.contains(r))
					list.add(r);
			}
		}
	}

	public abstract ControlBinding[] getReferences();

	/**
	 * Unresolvable references are skipped and createItem may return null, so the result can be
	 * shorter than getReferences. With no references it is an empty array.
	 */
	public TransferItem[] getReferencedItems()
	{
		ControlBinding[] references = getReferences();
		ArrayList<TransferItem> deps = new ArrayList<TransferItem>();
		for (ControlBinding r : references)
		{
			if(r.isResolvable()) {
				TransferItem d = r.createItem();
				if (d != null)
				{
					deps.add(d);
				}
			}
		}
		return deps.toArray(new TransferItem[deps.size()]);
	}

	public abstract String getSortKey();

	public TransferItem getOwner()
	{
		return owner;
	}

	public abstract TransferItem[] getChildren();

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * The first call pins displayName to the current default name if none was set, so
	 * getDisplayName stops following getDefaultName after that. The label itself is stored
	 * separately.
	 */
	public void setLabel(String l)
	{
		if(displayName == null)
			displayName = getDefaultName();
		label = l;
	}

	public void markConflicting()
	{
		this.conflicting = true;
	}

	public boolean isConflicting()
	{
		return conflicting;
	}

	public abstract boolean renameReferences(TransferItem item, String key, String id);

	public boolean isModified()
	{
		return this.modified;
	}

	public void setParent(TransferItem item)
	{
		this.parent = item;
	}

	public TransferItem getParent()
	{
		return this.parent;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Always false here; subclasses may override it.
	 */
	public boolean isLocked()
	{
		return false;
	}

	/**
	 * The default conflict mode is applied before the references are scanned. The error flag
	 * is set when any reference checked so far has a missing picture. The first unresolvable
	 * reference disables the item and ends the scan, leaving the error flag from that point. With
	 * no references the item is enabled and the error flag is left unchanged.
	 */
	public void refreshState()
	{
		// This runs before the scan, so an item that is disabled later in the method still gets
		// its conflict mode.
		if(isDependenciesEnabled() && this.isConflicting()) {
			this.setImportModeIfUnset(defaultConflictAction());
		}
		boolean missing = false;
		for (ControlBinding ref : getReferences())
		{
			if(ref.isMissingPicture())
				missing = true;
			setError(missing);
			if (!ref.isResolvable())
			{
				this.setEnabled(false);
				return;
			}
		}
		this.setEnabled(true);
	}

	public boolean hasError()
	{
		return this.hasError;
	}

	public void setError(boolean val)
	{
		this.hasError = val;
	}

	/**
	 * Releases the checkbox if one was made and drops the parent link; owner, selection and the
	 * flags are kept.
	 */
	public void release()
	{
		if(this.check != null) {
			this.check.release();
		}
		this.parent = null;
	}

	/**
	 * Falls back to getDefaultName on each call until displayName is set, as setLabel does.
	 */
	public String getDisplayName()
	{
		if(this.displayName != null)
			return displayName;
		return getDefaultName();
	}
}
