/*
 * Install step that imports one page from the archive into the user's setup. The constructor picks
 * the page by "id", or by "id_portrait" in portrait when that attribute is set; attachContent only
 * lays out the step's text. save builds the page from the archive and rebinds its references to
 * the configured device, to a Bluesound system and to the configured gateway. It then picks a file
 * name by the item's mode, adds the page to the setup and starts the license trial.
 */
package ch.cec.ircontrol.data.gateway;

import static ch.cec.ircontrol.widget.ScreenLayout.isPortrait;

import android.content.Context;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.data.ActionItem;
import ch.cec.ircontrol.data.ArchiveManager;
import ch.cec.ircontrol.data.DeviceItem;
import ch.cec.ircontrol.data.GatewayItem;
import ch.cec.ircontrol.data.PageItem;
import ch.cec.ircontrol.data.TransferItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.license.LicenseManager;
import ch.cec.ircontrol.setup.PageLayoutParser;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.ViewFactory;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

public class PageWidget extends InstallStep { 
    
    /**
     * Null when the chosen id matches no archive page, which turns save into a no-op.
     */
    private SetupPage2 page;
    
    public PageWidget(Context baseContext, ZipImport.Item configItem) {
        super(baseContext, configItem);
        page = ArchiveManager.getInstance().getSetup(configItem.getAttribute("id"));
        // handle portrait replacements
        if (isPortrait() & !StringUtils.isEmpty(configItem.getAttribute("id_portrait"))) {
            page = ArchiveManager.getInstance().getSetup(configItem.getAttribute("id_portrait"));
            if (page == null) {
                Log.logWithoutThrowable("Page " + configItem.getAttribute("id_portrait") + " not found", LogCategory.WIDGET);
            }
        } else {
            if (page == null) {
                Log.logWithoutThrowable("Page " + configItem.getAttribute("id") + " not found", LogCategory.WIDGET);
            }
        }
    }
    
    /**
     * Depth-first search returning the first BluesoundAction found. Action items are not descended
     * into, other items are searched recursively, and the result is null when none exists.
     */
    private BluesoundAction findBluesoundAction(TransferItem item) {
        for (TransferItem child : item.getChildren()) {
            if (child instanceof ActionItem) {
                Action action = ((ActionItem)child).getAction();
                if (action instanceof BluesoundAction) {
                    return (BluesoundAction) action;
                }
            } else {
                BluesoundAction found = findBluesoundAction(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void attachContent(RelativeLayout parent) {
        buildLayout();
    }

    @Override
    public void save() {
        if (page == null) {
            return;
        }
        page.buildFrom(new ViewFactory() {
            @Override
            public PageLayoutParser create(String contentPath, int pageType) {
                PageLayoutParser parser = new PageLayoutParser(null, null);
                parser.parseStream(ArchiveManager.getInstance().openZipEntry(contentPath));
                return parser;
            }
        });
        
        ThreadPool.sleepQuietly(1000);
        // Wraps the built page so that renameReferences can rewrite ids inside its item tree.
        PageItem pageItem = new PageItem(null, page);
        String deviceId = getConfig().getAttribute("device");
        if (!StringUtils.isEmpty(deviceId)) {
            Device2 control = ArchiveManager.getInstance().getControlById(deviceId);
            // A missing device is only logged and not bound.
            if (control == null) {
                Log.logWithoutThrowable("Device defined in Page definition not found " + deviceId, LogCategory.WIDGET);
            } else {
                pageItem.renameReferences(new DeviceItem(null, control), deviceId, control.getId());
            }
        }
        // Bluesound special: find an action and bind the action target if a bluesound action is present
        BluesoundAction bluesoundAction = findBluesoundAction(pageItem);
        if (bluesoundAction != null) {
            // The action's system id is rebound to the first BluesoundSystem among the archive
            // gateways; with none, the references stay as they are.
            String delayId = bluesoundAction.getSystem();
            if (delayId != null) {
                // look for a bluesound system and bind it
                for (BaseGateway2 baseGateway2 : ArchiveManager.getInstance().getGateways2()) {
                    if (baseGateway2 instanceof BluesoundSystem) {
                        GatewayItem target = new GatewayItem(null, baseGateway2);
                        pageItem.renameReferences(target, delayId, baseGateway2.getId());
                        break;
                    }
                }
            }
        }
        
        // Optional gateway binding, done the same way for the item's "gateway" attribute.
        String gwId = getConfig().getAttribute("gateway");
        if (!StringUtils.isEmpty(gwId)) {
            BaseGateway2 gateway2 = ArchiveManager.getInstance().findGateway(gwId);
            // A gateway id that is not found gives a null gateway2 and is not bound.
            if (gateway2 != null) {
                GatewayItem target = new GatewayItem(null, gateway2);
                pageItem.renameReferences(target, gwId, gateway2.getId());            
            }
        }
        // Mode "main" makes this the main page. "overwrite" removes any setup page with the same
        // id and reuses that id. Any other mode takes an id suggested by DeviceStore, starting
        // from the item's id.
        if ("main".equals(getConfig().getMode())) {
            page.setFileName("Main.xml");
            // existing "Main.xml": delete it if there is only initial content, else rename and re-add it
            if (SetupDataManager.getInstance().hasInitialContent()) {
                SetupPage2 setup = SetupDataManager.getInstance().getSetup("Main.xml");
                SetupDataManager.getInstance().removePage(setup);
            } else {
                SetupPage2 setup = SetupDataManager.getInstance().getSetup("Main.xml");
                if (setup != null) {
                    SetupDataManager.getInstance().removePage(setup);
                    setup.finishLoad();
                    setup.setFileName("Main.bak.xml");
                    SetupDataManager.getInstance().addPage(setup);
                }
            }
        } else
            if ("overwrite".equals(getConfig().getMode())) {
                SetupPage2 setup = SetupDataManager.getInstance().getSetup(getConfig().getAttribute("id"));
                if (setup != null) {
                    SetupDataManager.getInstance().removePage(setup);
                }
                page.setFileName(getConfig().getAttribute("id"));
            } else {
                // suggestSetupId is given the page already named after the item's id.
                page.setFileName(getConfig().getAttribute("id"));
                String pageId = DeviceStore.getInstance().suggestSetupId(page);
                page.setFileName(pageId);
            }
        // Each page saved here is finished and marked as an ipac page, then starts the license
        // trial and is added with pending flag 4.
        page.finishLoad();
        page.setIpacPage();
        LicenseManager.startTrial();
        SetupDataManager.getInstance().addPage(page);
        SetupDataManager.getInstance().addPendingFlag(4);
        CccReporter.reportSetup(page);

    }

    public SetupPage2 getPage() {
        return page;
    }

}
