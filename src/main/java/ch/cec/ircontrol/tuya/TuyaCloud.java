/*
 * Singleton gateway that holds one Tuya cloud account (e-mail, country, home id and a password
 * kept in shared preferences) and brings up its session in the background. loadFromXml reads the
 * account and calls startSession, whose pool thread initialises the SDK, logs in with stored
 * credentials or a login dialog, and then creates or fetches the home. When a home arrives, every
 * TuyaCloudGateway in DeviceStore and SetupDataManager is started, and the home's device list
 * answers getDevices and findDeviceById. The flags sdkInitialized, loggedIn, loginInProgress and
 * startupRunning are shared by the startup thread, SDK callbacks and the UI thread; startSession
 * polls loggedIn and home rather than waiting on callbacks. clearSession removes the instance from
 * both stores, unlinks devices, erases stored credentials and drops the singleton.
 */
package ch.cec.ircontrol.tuya;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.api.INeedLoginListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.Locale;

import org.w3c.dom.Node;

/**
 * The id, type id and address are all the fixed text TuyaCloud, so a single entry of this type is
 * expected in the gateway stores.
 */
public class TuyaCloud extends BaseGateway2 {
    private String email;
    private String country;
    /**
     * Null means no home yet: loadHome then creates one, and hasHome and fetchDevices test this
     * field.
     */
    private Long homeId;
    /**
     * Never part of the XML: loadFromXml reads it from the TuyaCredentials preferences,
     * setPassword writes it there and clearSession erases it.
     */
    private String password;

    private boolean sdkInitialized = false;
    private boolean loggedIn = false;
    /**
     * Set by the fetchDevices and loadHome callbacks; startSession's loop runs until it is
     * non-null, and getDevices returns an empty array while it is null.
     */
    private HomeBean home;

    /**
     * Two paths: with both e-mail and password, a TuyaLogin in the stored country sets loggedIn on
     * success, which startSession's poll then notices; without them, a LoginDialog is posted to
     * the UI thread. Returns at once when already logged in.
     */
    private synchronized void autoLogin() {
        if (isLoggedIn()) return;
        if(!StringUtils.isEmpty(email) && !StringUtils.isEmpty(password)) {
            new TuyaLogin() {
                @Override
                public void onLoginSucceeded(User user) {
                    super.onLoginSucceeded(user);
                    loggedIn = true;
                }

                @Override
                public void onError(String code, String error) {
                    // A failed login leaves loggedIn false, so startSession's wait runs out after
                    // about ten seconds and ends the startup with an error.
                    super.onError(code, error);
                }
            }.loginWithEmail(country, email, password);
        }
        else {
            ThreadPool.postToUiThread(new NoOpTask() {
                @Override
                public void run() {
                    // loginInProgress is checked and set under the singleton's lock, so several
                    // queued tasks open only one dialog.
                    synchronized (TuyaCloud.getInstance()) {
                        if (loginInProgress) return;
                        loginInProgress = true;
                        new LoginDialog(IRControlApplication.getCurrentActivity()) {

                            @Override
                            public void onCancel() {
                                super.onCancel();
                                // Cancel clears loginInProgress, as a successful login does, so a
                                // later call to autoLogin without credentials can open a new dialog.
                                loginInProgress = false;
                            }

                            @Override
                            public void onLoginSuccess() {
                                super.onLoginSuccess();
                                TuyaCloud.getInstance().setLoggedIn(true);
                                loginInProgress = false;
                                // startSession returns at once if the earlier startup thread is
                                // still running; otherwise it starts a new one that loads the
                                // home.
                                TuyaCloud.this.startSession();
                            }
                        }.show();
                    }
                }
            });
        }

    }

    /**
     * Set while a login dialog is open; cleared by both cancel and success.
     */
    private boolean loginInProgress = false;


    /**
     * Set by startSession before its worker starts and cleared when the worker ends, so only one
     * startup thread runs at a time.
     */
    private boolean startupRunning = false;

    @Override
    public EditItem getEditItem() {
        return null;
    }

    @Override
    public void executeCommand(Device2 device, Command command) {

    }

    /**
     * Does nothing, and never calls the sink, when no home id is known. On success it replaces the
     * cached home, starts the gateways and only then writes the home to the sink; on error the
     * sink is not called.
     */
    public void fetchDevices(Sink sink) {
        if(homeId!=null) {
            new TuyaHomeFetcher() {
                @Override
                public void onHomeReceived(HomeBean homeBean) {
                    super.onHomeReceived(homeBean);
                    home = homeBean;
                    startGateways();
                    sink.write(homeBean);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    super.onError(errorCode, errorMessage);
                }
            }.fetchHome(homeId);
        }
    }


    /**
     * Private, so getInstance is the only way to build and register an instance.
     */
    private TuyaCloud(){

        setId("TuyaCloud");
    }

    private static TuyaCloud instance;
    /**
     * Creates the instance lazily and adds it to DeviceStore once. After clearSession sets
     * instance to null, the next call builds and registers a fresh instance with empty fields.
     */
    public static synchronized TuyaCloud getInstance() {
        if(instance==null) {
            instance = new TuyaCloud();
            DeviceStore store = DeviceStore.getInstance();
            store.addGateway(instance);

        }
        return instance;
    }



    /**
     * Starts each TuyaCloudGateway in both the device store and the setup data, so a gateway held
     * in both lists is started once for each list.
     */
    private void startGateways(){
        BaseGateway2[] gateways = DeviceStore.getInstance().getGateways();
        for(BaseGateway2 gateway :gateways){
            if(gateway instanceof TuyaCloudGateway) {
                gateway.start();
            }
        }

        gateways = SetupDataManager.getInstance().getGateways();
        for(BaseGateway2 gateway :gateways){
            if(gateway instanceof TuyaCloudGateway) {
                gateway.start();
            }
        }
    }

    @Override
    public String getTypeId() {
        return "TuyaCloud";
    }

    @Override
    public String getTypeName() {
        return "Tuya Cloud";
    }

    @Override
    public int getIconResource() {
        return R.drawable.cloud;
    }

    @Override
    public boolean isActivated() {
        // Reports SDK initialisation only, not whether a user is logged in.
        return sdkInitialized;
    }

    @Override
    public String getAddress() {
        return "TuyaCloud";
    }

    @Override
    public boolean usesWorkerThread() {
        return false;
    }

    @Override
    public void start() {
    }

    public String getCountry() {
        // Falls back to the default locale's country, mapped through CountryCodes, and keeps the
        // result in the field.
        if(StringUtils.isEmpty(country))
            country = CountryCodes.fromCountry(Locale.getDefault().getCountry());
        return country;
    }

    public DeviceBean[] getDevices() {

        if(home!=null) {
            // The array is sized from the list, so the list's own elements fill it.
            return home.getDeviceList().toArray(new DeviceBean[home.getDeviceList().size()]);
        }
        return new DeviceBean[0];
    }

    @Override
    public void stopWorkerLoop() {
        TuyaHomeSdk.onDestroy();
    }

    public String getEmail() {
        return email;
    }

    public Long getHomeId() {
        return homeId;
    }

    /**
     * Each child element is read only when it parses as the expected type; absent or unparsable
     * ones keep their current values. startSession at the end returns at once unless an e-mail is
     * set.
     */
    public void loadFromXml(Node node) {
        if (node != null) {
            if (XmlUtils.isParsableAs(node, "homeId", Long.class))
                homeId = XmlUtils.getLong(node, "homeId", null);
            if (XmlUtils.isParsableAs(node, "country", String.class))
                country = XmlUtils.getChildText(node, "country");
            if (XmlUtils.isParsableAs(node, "email", String.class))
                email = XmlUtils.getChildText(node, "email");
        }

        SharedPreferences prefs = IRControlApplication.getInstance()
                .getSharedPreferences("TuyaCredentials", 0);
        password = prefs.getString("password", null);

        if(StringUtils.isEmpty(country))
            country = CountryCodes.fromCountry(Locale.getDefault().getCountry());

        startSession();
    }
    public void loadHome(){
        if(homeId==null) {
            // Without a home id a new home is created and its id saved through saveSettings, so
            // the next load fetches it instead of creating another.
            new TuyaHomeCreator() {
                @Override
                public void onHomeCreated(HomeBean homeBean) {
                    super.onHomeCreated(homeBean);
                    home = homeBean;
                    homeId = homeBean.getHomeId();
                    saveSettings();
                    // load devices
                    startGateways();
                }
            }.createTuyaHome();
        }
        else {
            // The fetch is asynchronous; startSession polls home for about ten seconds while it
            // runs.
            new TuyaHomeFetcher() {
                @Override
                public void onHomeReceived(HomeBean homeBean) {
                    super.onHomeReceived(homeBean);
                    home = homeBean;
                    startGateways();
                }
            }.fetchHome(homeId);
        }
    }



    /**
     * Idempotent under the instance lock. If init throws, sdkInitialized stays false and
     * startSession's loop tries again on its next pass.
     */
    public synchronized void initSdk(){
        if(sdkInitialized) return;

        try {
            if (IRControlApplication.isFrogMode()) {
                TuyaHomeSdk.setDebugMode(true);
            }

            TuyaHomeSdk.init(IRControlApplication.getInstance(), "YOUR_TUYA_APP_KEY", "YOUR_TUYA_APP_SECRET");

            sdkInitialized = true;
            // Log in again when the session expires
            TuyaHomeSdk.setOnNeedLoginListener(new INeedLoginListener() {
                @Override
                public void onNeedLogin(Context context) {
                    Log.log("Tuya Session expired.", LogCategory.GATEWAYCOMM);
                    // loggedIn is cleared first so autoLogin's isLoggedIn check lets the new login
                    // run.
                    loggedIn = false;
                    autoLogin();
                }
            });
        } catch(Exception ex){
            Log.logThrowable("Error while send command to tuja", LogCategory.NETWORK, ex);

        }
    }


    /**
     * Reads the cloud account from its Gateways.xml entry, as loadFromXml does.
     */
    public void configure(Node node) {
        loadFromXml(node);
    }

    public boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * The cloud is in use once an account e-mail is stored (read from XML or set after a login or
     * registration).
     */
    public boolean isEnabled() {
        return !StringUtils.isEmpty(email);
    }

    public boolean hasHome(){
        return homeId !=null;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void saveSettings(){
        SetupDataManager.getInstance().saveGateways();
    }

    /**
     * Runs only when an account e-mail is set and no startup is running. The worker loops while no
     * home is loaded and no error occurred: init the SDK, log in and wait, then load the home and
     * wait.
     */
    public synchronized void startSession(){
        if (startupRunning)
            return;
        if (!isEnabled())
            return;
        startupRunning = true;
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                boolean error = false;
                while(home==null && !error) {
                    //init sdk
                    if(!sdkInitialized)
                        initSdk();

                    if(!loggedIn) {
                        autoLogin();

                        int counter = 0;
                        boolean loggingIn = false;
                        // Polls every 500 ms; the counter passes 20 after 21 sleeps, so the wait
                        // gives up after about 10.5 s and marks an error, which ends the outer
                        // loop.
                        while (!loggingIn) {
                            if (loggedIn) { loggingIn = true; break; }
                            ThreadPool.sleepQuietly(500);
                            counter++;
                            if (counter > 20) { error = true; loggingIn = true; break; }
                        }
                    }

                    //Load Home
                    if(home==null && loggedIn) {
                        loadHome();

                        int counter = 0;
                        // Same limit as the login wait: 21 sleeps of 500 ms, about 10.5 s, before
                        // the home load counts as failed.
                        while (true) {
                            if (home != null) break;
                            ThreadPool.sleepQuietly(500);
                            counter++;
                            if (counter > 20) { error = true; break; }
                        }
                    }
                }
                // Reached after the loop ends on an error; if login never succeeded, this is
                // logged once.
                if(!loggedIn) {
                    Log.logWithoutThrowable("User is not logged in to Tuya Cloud", LogCategory.GATEWAYCOMM);
                }
                // Cleared last so a later startSession can start another worker.
                startupRunning = false;
            }
        },"Tuya Cloud Startup");
    }

    /**
     * Each field is written only when set; the e-mail is HTML-encoded, home id and country are
     * written as they are, and the password is never written.
     */
    @Override
    public String toXmlFields(String indent) {
        String result = super.toXmlFields(indent);
        if (this.homeId != null)
            result += "\t<homeId>" + homeId + "</homeId>\r\n";
        if (!StringUtils.isEmpty(email))
            result += "\t<email>" + TextUtils.htmlEncode(email) + "</email>\r\n";
        if (!StringUtils.isEmpty(country))
            result += "\t<country>" + country + "</country>\r\n";
        return result;
    }

    public void setLoggedIn(boolean login) {
        loggedIn = login;
    }

    /**
     * Same effect as setLoggedIn.
     */
    public void setLoggedInState(boolean b) {
        loggedIn = b;
    }

    public DeviceBean findDeviceById(String devid) {
        if(home!=null ) {
            for(DeviceBean device : home.getDeviceList()){
                // Returns the first device whose id equals the given one; with no home loaded the
                // result is null.
                if(device.getDevId().equals(devid)) return device;

            }
        }
        return null;
    }

    /**
     * Matches on the device returned by getDevice, so a gateway returning null from it is
     * never found.
     */
    public TuyaCloudGateway findGatewayByDeviceId(String devid) {
        BaseGateway2[] gateways = DeviceStore.getInstance().getGatewaysOfType(TuyaCloudGateway.class);

        for(BaseGateway2 gateway : gateways) {
            if(gateway instanceof TuyaCloudGateway) {
                TuyaCloudGateway ig = (TuyaCloudGateway) gateway;
                DeviceBean _device = ig.getDevice();
                if ( _device!= null && _device.getDevId().equals(devid))
                    return ig;
            }
        }
        return null;
    }

    /**
     * Saves the gateways at once, so isEnabled and the next XML export see the new e-mail.
     */
    public void setEmail(String email) {
        this.email = email;
        saveSettings();
    }

    public void setPassword(String newPassword) {
        password = newPassword;
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously before returning.
        SharedPreferences prefs = IRControlApplication.getCurrentActivity()
                .getSharedPreferences("TuyaCredentials", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("password", password);
        editor.commit();
    }

    /**
     * Static and works on whichever instance is current. The order is: remove from DeviceStore,
     * unlink every TuyaCloudGateway's device in both stores, drop the TuyaCloud entry from the
     * setup data, unregister the session-expiry listener so it no longer triggers autoLogin, erase
     * stored credentials and drop the singleton.
     */
    public static synchronized void clearSession() {
        DeviceStore store = DeviceStore.getInstance();
        store.removeGateway(instance);


        BaseGateway2[] gateways = DeviceStore.getInstance().getGateways();
        for(BaseGateway2 gateway :gateways){
            if(gateway instanceof TuyaCloudGateway) {
                ((TuyaCloudGateway)gateway).setDevice(null);
            }
        }

        gateways = SetupDataManager.getInstance().getGateways();
        TuyaCloud tuya = null;
        for(BaseGateway2 gateway :gateways){
            if(gateway instanceof TuyaCloudGateway) {
                ((TuyaCloudGateway)gateway).setDevice(null);
            }
            if(gateway instanceof TuyaCloud)
                tuya = (TuyaCloud)gateway;

        }

        if(tuya!=null)
        	SetupDataManager.getInstance().removeGateway(tuya);

        TuyaHomeSdk.setOnNeedLoginListener(null);
        SharedPreferences prefs = IRControlApplication.getInstance()
                .getSharedPreferences("TuyaCredentials", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        // The next getInstance builds an instance with no e-mail, so isEnabled is false and
        // startSession does nothing until an account is set again.
        instance = null;
    }
}
