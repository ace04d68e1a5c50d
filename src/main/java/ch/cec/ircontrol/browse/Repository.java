/*
 * Declares the lookups and registrations used to reach controls, gateways, protocol definitions,
 * macros, macro tasks, setup pages and picture categories. DeviceStore implements it with id-keyed
 * maps.
 */
package ch.cec.ircontrol.browse;

import android.graphics.Bitmap;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.controls.FileReference;

public interface Repository
{
    Bitmap loadBitmap(String windowBackground);

    <T extends BaseGateway2> T getGateway(String gateway, Class<T> clazz);

    void addControl(Device2 control);

    void addProtocol(ProtocolDefinition protocol);

    void addMacro(Macro macro);

    void addMacroTask(MacroTask task);

    void addGateway(BaseGateway2 sceneGateway);

    void addPage(SetupPage2 page);

    /**
     * Returns whether the category was taken; DeviceStore keeps none and returns false.
     */
    boolean addPictureCategory(FileEntry pictureCategory);

    boolean isValidPictureCategory(FileEntry unit);

    Macro[] getMacros();

    BaseGateway2[] getGatewaysForControlType(Class<? extends Device2> clazz);

    <T extends Device2> T getControl(String id, Class<T> clazz);

    /**
     * In DeviceStore a miss on certain ids creates a gateway instead of returning null.
     */
    BaseGateway2 findGateway(String targetGateway);

    FileReference[] getPictureFiles(FileEntry unit);

    Device2[] getControlsByGateway(String targetGateway);

    ch.cec.ircontrol.setup.SetupPage2[] getSetups();

    FileEntry findPictureCategory(String targetId);

    FileEntry[] getPictureCategories();

    /**
     * DeviceStore looks the page up by its file name.
     */
    SetupPage2 getSetup(String id);

    Device2[] getControls();

    /**
     * DeviceStore retries a "CC-" prefixed id without the prefix when the full id is not found.
     */
    Device2 getControlById(String id);

    BaseGateway2[] getGateways();

    Macro getMacro(String id);
}
