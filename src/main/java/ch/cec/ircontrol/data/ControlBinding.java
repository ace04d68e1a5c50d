/*
 * Describes a reference to a page, gateway, device, macro, picture, picture category, macro task
 * or command by a type and a target string, and checks and resolves it against the archive
 * repository and the setup repository. Lookups try the archive first and fall back to the setup.
 * isResolvable adds picture-specific checks for archive file items, files on disk and service
 * prefixes, then caches its answer in the instance. createItem turns a resolved target into a
 * TransferItem of the kind that matches the type.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayMarker;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.mystrom.Bulb;
import ch.cec.ircontrol.mystrom.MyStromButton;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;

import java.io.File;

/**
 * A binding to an item like GatewayItem, DeviceItem, PageItem does not know from where
 * the item has been found.
 * This class encapsulates the search conditions.
 */
public class ControlBinding {
    /**
     * Chooses which repository lookup each method runs for the target string; macro tasks,
     * pictures and commands are never looked up as objects.
     */
    enum TargetType {
        PAGE,
        GATEWAY,
        DEVICE,
        MACRO,
        MACROTASK,
        PICTURE,
        COMMAND,
        PICCATEGORY
    }

    /**
     * Null until isResolvable first runs; after that it holds the answer for the rest of this
     * instance's life.
     */
    private Boolean cachedResult;
    private TargetType type;
    private String target;

    public ControlBinding(TargetType type, String target) {

        this.type = type;
        this.target = target;
    }

    /**
     * Only pages, gateways, devices and macros are fetched; for other types item stays null. The
     * result is returned only if its runtime class fits klass, so asking for the wrong class gives
     * null rather than a ClassCastException.
     */
    private <T> T lookupIn(Class<T> klass, Repository manager) {
        Object item = null;

        if (TargetType.PAGE.equals(type)) {
            item = manager.getSetup(target);
        } else if (TargetType.GATEWAY.equals(type)) {
            item = manager.findGateway(target);
        } else if (TargetType.DEVICE.equals(type)) {
            item = manager.getControlById(target);
        } else if (TargetType.MACRO.equals(type)) {
            item = manager.getMacro(target);
        } else if (TargetType.MACROTASK.equals(type)) {
            // no resolve necessary
        } else if (TargetType.PICCATEGORY.equals(type)) {
            // no resolve necessary
        } else if (TargetType.PICTURE.equals(type)) {
            // no resolve necessary
        } else if (TargetType.COMMAND.equals(type)) {
            // no resolve necessary
        }
        if (item != null && klass.isAssignableFrom(item.getClass())) {
            return (T) item;
        }
        return null;
    }

    /**
     * Tells whether itemTarget names a gateway that exposes state, such as a Chromecast, bulb or
     * button, or a Hue-derived name.
     */
    private boolean isStateReference(Repository manager, String itemTarget) {
        BaseGateway2 item = manager.findGateway(itemTarget);
        if (item instanceof ChromecastGateway) {
            return true;
        } else if (item instanceof Bulb) {
            return true;
        } else if (item instanceof MyStromButton) {
            return true;
        } else {
            // hue gateway name enclosed in dashes
            int idxBegin = itemTarget.indexOf("-");
            int idxEnd = itemTarget.lastIndexOf("-");
            // For a target like "light-Living-3" the dashes sit at 5 and 12, so the Hue name
            // checked is "Living"; a leading dash or a single dash skips this check.
            if (idxBegin > 0 && idxEnd > 0 && idxEnd > idxBegin) {
                String hueName = itemTarget.substring(idxBegin + 1, idxEnd);
                BaseGateway2 hueGateway = manager.findGateway(hueName);
                if (hueGateway instanceof HueGateway) {
                    return true;
                }
            }
            // selected reference
            String refEnd = "-selected";
            // A target like "Living-selected" has only one dash, so it fails the check above; here
            // the suffix is cut off to give "Living".
            if (itemTarget.endsWith(refEnd)) {
                String hueName = itemTarget.substring(0, itemTarget.length() - refEnd.length());
                BaseGateway2 hueGateway = manager.findGateway(hueName);
                if (hueGateway instanceof HueGateway) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The archive wins when both repositories hold the target; the setup is consulted only when
     * searchInSetup is true. The result is null when neither lookup finds an item of the requested
     * class.
     */
    public <T> T resolve(Class<T> klass, boolean searchInSetup) {
        T item = lookupIn(klass, ArchiveManager.getInstance());
        if (item != null) {
            return item;
        }
        if (searchInSetup) {
            return lookupIn(klass, SetupDataManager.getInstance());
        }
        return item;
    }

    public boolean isResolvable() {
        if (cachedResult != null) {
            return cachedResult.booleanValue();
        }
        // Set to false first, so an unresolvable binding is cached as false and every check below
        // runs at most once per instance.
        cachedResult = false;
        if (existsIn(ArchiveManager.getInstance()) || existsIn(SetupDataManager.getInstance())) {
            cachedResult = true;
            return cachedResult;
        }
        // Pictures are never found by existsIn, so they get their own chain: archive file item,
        // then a file on disk, then reserved prefixes.
        if (TargetType.PICTURE.equals(type)) {
            if (ArchiveManager.getInstance().hasFileItem(target)) {
                cachedResult = true;
                return cachedResult;
            } else {
                // filesystem reference
                if (target.startsWith("/")) {
                    File file = new File(IRControlApplication.getFilePath(target));
                    if (file.exists()) {
                        cachedResult = true;
                        return cachedResult;
                    }
                } else {
                    File file = new File(IRControlApplication.getFilePath(target));
                    if (file.exists()) {
                        cachedResult = true;
                        return cachedResult;
                    }
                }
                // none
                if (target.startsWith("NONE")) {
                    return cachedResult = true;
                } else if (target.startsWith("[service:")) {
                    return cachedResult = true;
                } else if (target.startsWith("service:")) {
                    return cachedResult = true;
                }
            }
        }
        return cachedResult;
    }

    /**
     * Macro tasks and pictures always return false here; a device or command target that fails
     * every fallback also returns false.
     */
    public boolean existsIn(Repository repository) {
        if (TargetType.PAGE.equals(type)) {
            return repository.getSetup(target) != null;
        } else if (TargetType.GATEWAY.equals(type)) {
            return repository.findGateway(target) != null;
        } else if (TargetType.DEVICE.equals(type)) {
            // A device target is accepted in four ways, tried in order: a control id, a state
            // reference, a gateway name carrying GatewayMarker, or such a gateway name prefixed
            // with "CC-".
            if (repository.getControlById(target) != null) {
                return true;
            }
            if (isStateReference(repository, target)) {
                return true;
            }
            if (repository.findGateway(target) instanceof GatewayMarker) {
                // gateway referenced as device
                return true;
            }
            // For "CC-Kitchen" the three-character prefix is dropped and "Kitchen" is looked up as
            // a gateway.
            if (target.startsWith("CC-") && repository.findGateway(target.substring(3)) instanceof GatewayMarker) {
                // gateway referenced with a "CC-" prefix
                return true;
            }
        } else if (TargetType.MACRO.equals(type)) {
            return repository.getMacro(target) != null;
        } else if (TargetType.MACROTASK.equals(type)) {
            // no resolve necessary
        } else if (TargetType.PICCATEGORY.equals(type)) {
            return repository.findPictureCategory(target) != null;
        } else if (TargetType.PICTURE.equals(type)) {
            // no resolve necessary
        } else if (TargetType.COMMAND.equals(type)) {
            // target is "device|command"
            String[] elements = target.split("[|]");
            if (elements != null && elements.length == 2) {
                Device2 device = repository.getControlById(elements[0]);
                // A known device counts only if it has the named command; the state reference and
                // gateway fallbacks apply only when no device has that id.
                if (device != null) {
                    if (device.getCommand(elements[1]) != null) {
                        return true;
                    }
                } else if (isStateReference(repository, elements[0])) {
                    return true;
                } else if (repository.findGateway(elements[0]) instanceof GatewayMarker) {
                    // gateway referenced as device
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each branch resolves with the setup fallback and wraps the found object; picture categories
     * and pictures are wrapped by their target string without a lookup.
     */
    public TransferItem createItem() {
        if (TargetType.PAGE.equals(type)) {
            SetupPage2 page = resolve(SetupPage2.class, true);
            if (page != null) {
                return new PageItem(null, page);
            }
        } else if (TargetType.GATEWAY.equals(type)) {
            BaseGateway2 gateway = resolve(BaseGateway2.class, true);
            if (gateway != null) {
                return new GatewayItem(null, gateway);
            }
        } else if (TargetType.DEVICE.equals(type)) {
            Device2 device = resolve(Device2.class, true);
            if (device != null) {
                return new DeviceItem(null, device);
            }
        } else if (TargetType.MACRO.equals(type)) {
            Macro macro = resolve(Macro.class, true);
            return new MacroItem(null, macro);
        } else if (TargetType.MACROTASK.equals(type)) {
            // no item
        } else if (TargetType.PICCATEGORY.equals(type)) {
            return new SetupItem(null, target);
        } else if (TargetType.PICTURE.equals(type)) {
            // Only the exact target "NONE" yields no item, whereas isResolvable accepts any target
            // that starts with "NONE".
            if (!"NONE".equals(target)) {
                return new PictureItem(null, target);
            }
        } else if (TargetType.COMMAND.equals(type)) {
            // no item
        }
        return null;
    }

    public TargetType getType() {
        return type;
    }

    /**
     * A picture is missing if the part of its path before the last slash is found
     * neither in the archive nor in the setup.
     *
     * @return true if missing
     */
    public boolean isMissingPicture() {
        if (TargetType.PICTURE.equals(type)) {
            // For "cat/img.png" the category checked is "cat"; a target with no slash, or with a
            // slash only at index 0, counts as missing.
            int idx = target.lastIndexOf("/");
            if (idx > 0) {
                String entryName = target.substring(0, idx);
                // Service picture references are never reported missing, whatever category their
                // path names.
                if (entryName.startsWith("service:") || entryName.startsWith("[service:")) {
                    return false;
                }
                if (ArchiveManager.getInstance().findPictureCategory(entryName) == null
                        && SetupDataManager.getInstance().findPictureCategory(entryName) == null) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object another) {
        if (another instanceof ControlBinding) {
            ControlBinding other = (ControlBinding) another;
            // Two bindings are equal when both their type and their target match; any other object
            // is compared by identity through the superclass.
            if (other.target.equals(target) && other.type.equals(type)) {
                return true;
            }
        }
        return super.equals(another);
    }
}
