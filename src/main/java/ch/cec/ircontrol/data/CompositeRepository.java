/*
 * Merges two Repository instances into one read-only view. Single-item lookups ask the first
 * repository and fall back to the second only when the first returns null, so an entry in the
 * first hides one with the same key in the second. List queries return all of the first
 * repository's entries in their order, followed by those of the second that are not already
 * present by equals. The add methods store nothing, so changes must go to the wrapped repositories
 * directly.
 */
package ch.cec.ircontrol.data;

import android.graphics.Bitmap;

import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.controls.FileReference;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Read-only view over two repositories; single lookups prefer the first one,
 * list queries merge both without duplicates.
 */
public class CompositeRepository implements Repository {

	/**
	 * The preferred source: its results win in lookups and come first in merged lists.
	 */
	private Repository first;
	private Repository second;

	/**
	 * Neither argument is checked, but the lookups and list queries dereference both, so each must
	 * be non-null.
	 */
	public CompositeRepository(Repository first, Repository second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public Bitmap loadBitmap(String fileName) {
		Bitmap bitmap = first.loadBitmap(fileName);
		if (bitmap == null) {
			bitmap = second.loadBitmap(fileName);
		}
		return bitmap;
	}

	/**
	 * Writes are ignored because the composite holds no storage of its own.
	 */
	@Override
	public void addControl(Device2 control) {
	}

	@Override
	public void addProtocol(ProtocolDefinition protocol) {
	}

	@Override
	public void addMacro(Macro macro) {
	}

	@Override
	public void addMacroTask(MacroTask macroTask) {
	}

	@Override
	public void addGateway(BaseGateway2 gateway) {
	}

	@Override
	public void addPage(SetupPage2 page) {
	}

	/**
	 * Reports false without storing anything, which matches the read-only view.
	 */
	@Override
	public boolean addPictureCategory(FileEntry pictureCategory) {
		return false;
	}

	/**
	 * Accepts any entry, including null, without consulting either repository.
	 */
	@Override
	public boolean isValidPictureCategory(FileEntry file) {
		return true;
	}

	/**
	 * Merge example: first [A, B] and second [B, C] give [A, B, C]. Duplicates within the first
	 * list stay, since addAll copies it unchanged. Only the second list's entries are checked,
	 * with equals, against everything collected so far, at one linear contains per element.
	 */
	@Override
	public Macro[] getMacros() {
		ArrayList<Macro> macros = new ArrayList<Macro>();
		macros.addAll(Arrays.asList(first.getMacros()));
		for (Macro macro : second.getMacros()) {
			if (!macros.contains(macro)) {
				macros.add(macro);
			}
		}
		return macros.toArray(new Macro[macros.size()]);
	}

	@Override
	public BaseGateway2[] getGatewaysForControlType(Class<? extends Device2> clazz) {
		ArrayList<BaseGateway2> gateways = new ArrayList<BaseGateway2>();
		gateways.addAll(Arrays.asList(first.getGatewaysForControlType(clazz)));
		for (BaseGateway2 gateway : second.getGatewaysForControlType(clazz)) {
			if (!gateways.contains(gateway)) {
				gateways.add(gateway);
			}
		}
		return gateways.toArray(new BaseGateway2[gateways.size()]);
	}

	/**
	 * The unchecked cast relies on each wrapped repository returning an instance of clazz or null.
	 */
	@Override
	public <T extends Device2> T getControl(String controlName, Class<T> clazz) {
		Device2 control = first.getControl(controlName, clazz);
		if (control == null) {
			control = second.getControl(controlName, clazz);
		}
		return (T)control;
	}

	@Override
	public BaseGateway2 findGateway(String gatewayId) {
		BaseGateway2 gateway = first.findGateway(gatewayId);
		if (gateway == null) {
			gateway = second.findGateway(gatewayId);
		}
		return gateway;
	}

	/**
	 * Resolves through findGateway, so a gateway with this id in the first repository is tested
	 * even if it has the wrong type. In that case null is returned without trying the second
	 * repository. A missing gateway also yields null, because isInstance(null) is false.
	 */
	@Override
	public <T extends BaseGateway2> T getGateway(String gatewayId, Class<T> clazz) {
		BaseGateway2 gateway = findGateway(gatewayId);
		if (clazz.isInstance(gateway)) {
			return (T) gateway;
		}
		return null;
	}

	@Override
	public FileReference[] getPictureFiles(FileEntry file) {
		ArrayList<FileReference> files = new ArrayList<FileReference>();
		files.addAll(Arrays.asList(first.getPictureFiles(file)));
		for (FileReference child : second.getPictureFiles(file)) {
			if (!files.contains(child)) {
				files.add(child);
			}
		}
		return files.toArray(new FileReference[files.size()]);
	}

	/**
	 * Filters the merged, de-duplicated control list, so a control present in both repositories
	 * appears once. Each control's gateway must be non-null, because equals is called on it.
	 */
	@Override
	public Device2[] getControlsByGateway(String gateway) {
		ArrayList<Device2> controls = new ArrayList<Device2>();
		for (Device2 control : getControls()) {
			if (control.getGateway().equals(gateway)) {
				controls.add(control);
			}
		}
		return controls.toArray(new Device2[controls.size()]);
	}

	@Override
	public SetupPage2[] getSetups() {
		ArrayList<SetupPage2> setups = new ArrayList<SetupPage2>();
		setups.addAll(Arrays.asList(first.getSetups()));
		for (SetupPage2 setup : second.getSetups()) {
			if (!setups.contains(setup)) {
				setups.add(setup);
			}
		}
		return setups.toArray(new SetupPage2[setups.size()]);
	}

	@Override
	public FileEntry findPictureCategory(String path) {
		FileEntry file = first.findPictureCategory(path);
		if (file == null) {
			file = second.findPictureCategory(path);
		}
		return file;
	}

	@Override
	public FileEntry[] getPictureCategories() {
		ArrayList<FileEntry> files = new ArrayList<FileEntry>();
		files.addAll(Arrays.asList(first.getPictureCategories()));
		for (FileEntry file : second.getPictureCategories()) {
			if (!files.contains(file)) {
				files.add(file);
			}
		}
		return files.toArray(new FileEntry[files.size()]);
	}

	@Override
	public SetupPage2 getSetup(String setupName) {
		return null;
	}

	@Override
	public Macro getMacro(String name) {
		return null;
	}

	@Override
	public Device2[] getControls() {
		ArrayList<Device2> controls = new ArrayList<Device2>();
		controls.addAll(Arrays.asList(first.getControls()));
		for (Device2 control : second.getControls()) {
			if (!controls.contains(control)) {
				controls.add(control);
			}
		}
		return controls.toArray(new Device2[controls.size()]);
	}

	@Override
	public Device2 getControlById(String id) {
		Device2 control = first.getControlById(id);
		if (control == null) {
			control = second.getControlById(id);
		}
		return control;
	}

	@Override
	public BaseGateway2[] getGateways() {
		ArrayList<BaseGateway2> gateways = new ArrayList<BaseGateway2>();
		gateways.addAll(Arrays.asList(first.getGateways()));
		for (BaseGateway2 gateway : second.getGateways()) {
			if (!gateways.contains(gateway)) {
				gateways.add(gateway);
			}
		}
		return gateways.toArray(new BaseGateway2[gateways.size()]);
	}

}
