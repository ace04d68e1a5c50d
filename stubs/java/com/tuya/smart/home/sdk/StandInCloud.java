/*
 * Stand-in for the Tuya cloud behind TuyaHomeSdk (the real one is a sign-in and device service that
 * cannot be had here). It keeps accounts, e-mailed codes, homes and devices in memory, answers each
 * callback as the cloud would (at once, on the caller's thread), and records every publishDps.
 * A test drives the other side through it: read the mailed code, put a transmitter into pairing mode,
 * let a transmitter receive an IR code while learning, expire the session.
 */
package com.tuya.smart.home.sdk;

import android.content.Context;

import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.api.IResetPasswordCallback;
import com.tuya.smart.android.user.api.IValidateCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.INeedLoginListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInCloud {
    private static StandInCloud instance = new StandInCloud();

    public static synchronized StandInCloud get() {
        return instance;
    }

    /** Forgets every account, home and device. */
    public static synchronized void reset() {
        instance = new StandInCloud();
    }

    private static class Account {
        String country;
        String password;
        final List<Long> homes = new ArrayList<>();
    }

    private static class CloudDevice {
        DeviceBean bean;
        boolean learning;
        final List<String> published = new ArrayList<>();
        final List<IDevListener> listeners = new ArrayList<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final Map<Long, String> homeNames = new HashMap<>();
    private final Map<Long, List<DeviceBean>> homeDevices = new HashMap<>();
    private final Map<String, CloudDevice> devices = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<DeviceBean> pairingMode = new ArrayList<>();
    private final List<Activator> runningActivators = new ArrayList<>();
    private long nextHomeId = 1000;
    private String currentUser;
    private String appKey;
    private Context context;
    boolean debug;
    INeedLoginListener needLoginListener;

    final UserService users = new UserService();
    final HomeManager homeManager = new HomeManager();
    final ActivatorService activators = new ActivatorService();

    /**
     * The appSecret argument is ignored here, while the real SDK uses it together with the app key
     * to identify the app to the cloud.
     */
    synchronized void init(Context context, String appKey, String appSecret) {
        this.context = context;
        this.appKey = appKey;
    }

    synchronized void destroy() {
        for (CloudDevice d : devices.values()) d.listeners.clear();
        runningActivators.clear();
    }

    private boolean noSession() {
        return appKey == null || currentUser == null;
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    // ---- the other side, for tests ----

    /** The last verification code mailed to this address, or null. */
    public synchronized String mailedCode(String email) {
        return mailbox.get(email);
    }

    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(email);
    }

    public synchronized String getAppKey() {
        return appKey;
    }

    /** The session runs out: the user is signed out and the app's need-login listener is told. */
    public void expireSession() {
        INeedLoginListener l;
        synchronized (this) {
            currentUser = null;
            l = needLoginListener;
        }
        if (l != null) l.onNeedLogin(context);
    }

    /** A transmitter is switched into EZ pairing mode; a running activator picks it up. */
    public void enterPairingMode(DeviceBean bean) {
        List<Activator> running;
        synchronized (this) {
            pairingMode.add(bean);
            running = new ArrayList<>(runningActivators);
        }
        for (Activator a : running) a.tryPair();
    }

    /** The DP strings published to this device so far, in order. */
    public synchronized List<String> publishedDps(String devId) {
        CloudDevice d = devices.get(devId);
        return d == null ? new ArrayList<>() : new ArrayList<>(d.published);
    }

    /** The transmitter's receiver sees an IR code; while learning it reports it as DP 2. */
    public void receiveIr(String devId, String code) {
        List<IDevListener> ls;
        synchronized (this) {
            CloudDevice d = devices.get(devId);
            if (d == null || !d.learning) return;
            ls = new ArrayList<>(d.listeners);
        }
        for (IDevListener l : ls) l.onDpUpdate(devId, "{\"2\":" + JSONObject.quote(code) + "}");
    }

    // ---- SDK surface ----

    public class UserService {
        public void getRegisterEmailValidateCode(String countryCode, String email, IResultCallback callback) {
            synchronized (StandInCloud.this) {
                if (email == null || !email.contains("@")) {
                    callback.onError("ILLEGAL_EMAIL", "Invalid e-mail address");
                    return;
                }
                if (accounts.containsKey(email)) {
                    callback.onError("USER_EXISTS", "Account already exists");
                    return;
                }
                mailbox.put(email, newCode());
            }
            callback.onSuccess();
        }

        public void registerAccountWithEmail(String countryCode, String email, String password, String code, IRegisterCallback callback) {
            synchronized (StandInCloud.this) {
                if (accounts.containsKey(email)) {
                    callback.onError("USER_EXISTS", "Account already exists");
                    return;
                }
                if (code == null || !code.equals(mailbox.get(email))) {
                    callback.onError("CODE_ERROR", "Wrong verification code");
                    return;
                }
                mailbox.remove(email);
                Account a = new Account();
                a.country = countryCode;
                a.password = password;
                accounts.put(email, a);
                currentUser = email;
            }
            callback.onSuccess(new User(email));
        }

        public void loginWithEmail(String countryCode, String email, String password, ILoginCallback callback) {
            synchronized (StandInCloud.this) {
                Account a = accounts.get(email);
                if (appKey == null) {
                    callback.onError("SDK_NOT_INIT", "SDK not initialized");
                    return;
                }
                if (a == null || !a.password.equals(password)) {
                    callback.onError("USER_PASSWD_WRONG", "Wrong e-mail or password");
                    return;
                }
                currentUser = email;
            }
            callback.onSuccess(new User(email));
        }

        public void getEmailValidateCode(String countryCode, String email, IValidateCallback callback) {
            synchronized (StandInCloud.this) {
                if (!accounts.containsKey(email)) {
                    callback.onError("USER_NOT_EXISTS", "No such account");
                    return;
                }
                mailbox.put(email, newCode());
            }
            callback.onSuccess();
        }

        public void resetEmailPassword(String countryCode, String email, String newPassword, String code, IResetPasswordCallback callback) {
            synchronized (StandInCloud.this) {
                Account a = accounts.get(email);
                if (a == null) {
                    callback.onError("USER_NOT_EXISTS", "No such account");
                    return;
                }
                if (code == null || !code.equals(mailbox.get(email))) {
                    callback.onError("CODE_ERROR", "Wrong verification code");
                    return;
                }
                mailbox.remove(email);
                a.password = newPassword;
            }
            callback.onSuccess();
        }

        public void cancelAccount(IResultCallback callback) {
            synchronized (StandInCloud.this) {
                if (noSession()) {
                    callback.onError("USER_SESSION_LOSS", "Not logged in");
                    return;
                }
                Account a = accounts.remove(currentUser);
                for (Long homeId : a.homes) {
                    homeNames.remove(homeId);
                    homeDevices.remove(homeId);
                }
                currentUser = null;
            }
            callback.onSuccess();
        }
    }

    public class HomeManager {
        public void createHome(String name, double lon, double lat, String geoName, List<String> rooms, ITuyaHomeResultCallback callback) {
            HomeBean bean;
            synchronized (StandInCloud.this) {
                if (noSession()) {
                    callback.onError("USER_SESSION_LOSS", "Not logged in");
                    return;
                }
                long id = nextHomeId++;
                homeNames.put(id, name);
                homeDevices.put(id, new ArrayList<>());
                accounts.get(currentUser).homes.add(id);
                // The bean returned here holds only the new id and an empty device list; the name,
                // coordinates, geo name and rooms passed in are not put into it, whereas the real
                // cloud returns them in the home's bean.
                bean = new HomeBean(id, new ArrayList<>());
            }
            callback.onSuccess(bean);
        }
    }

    public class Home {
        private final long homeId;

        Home(long homeId) {
            this.homeId = homeId;
        }

        public void getHomeDetail(ITuyaHomeResultCallback callback) {
            HomeBean bean;
            synchronized (StandInCloud.this) {
                if (noSession()) {
                    callback.onError("USER_SESSION_LOSS", "Not logged in");
                    return;
                }
                if (!accounts.get(currentUser).homes.contains(homeId)) {
                    callback.onError("HOME_NOT_EXISTS", "No such home");
                    return;
                }
                // As in createHome, the detail carries no name, location or rooms, only the id and
                // a copy of the home's device list; the real cloud fills these in.
                bean = new HomeBean(homeId, new ArrayList<>(homeDevices.get(homeId)));
            }
            callback.onSuccess(bean);
        }
    }

    public class ActivatorService {
        public void getActivatorToken(long homeId, ITuyaActivatorGetToken callback) {
            String token;
            synchronized (StandInCloud.this) {
                if (noSession() || !accounts.get(currentUser).homes.contains(homeId)) {
                    callback.onFailure("USER_SESSION_LOSS", "Not logged in or no such home");
                    return;
                }
                token = Long.toHexString(random.nextLong());
                tokens.put(token, homeId);
            }
            callback.onSuccess(token);
        }

        public ITuyaActivator newEZWifiConfigDevActivator(ActivatorBuilder builder) {
            return new Activator(builder);
        }
    }

    class Activator implements ITuyaActivator {
        private final ActivatorBuilder builder;
        private boolean running;

        Activator(ActivatorBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void start() {
            synchronized (StandInCloud.this) {
                running = true;
                runningActivators.add(this);
            }
            tryPair();
        }

        @Override
        public void stop() {
            synchronized (StandInCloud.this) {
                running = false;
                runningActivators.remove(this);
            }
        }

        void tryPair() {
            ITuyaSmartActivatorListener l = builder.getListener();
            DeviceBean bean;
            synchronized (StandInCloud.this) {
                if (!running) return;
                Long homeId = tokens.get(builder.getToken());
                if (homeId == null || !homeDevices.containsKey(homeId)) {
                    running = false;
                    runningActivators.remove(this);
                    l.onError("TOKEN_INVALID", "Activator token invalid");
                    return;
                }
                // When no transmitter is in pairing mode, the activator just stays in
                // runningActivators until enterPairingMode or stop. Unlike the real EZ activator,
                // it has no timeout, so onError comes only from a bad token.
                if (pairingMode.isEmpty()) return;
                bean = pairingMode.remove(0);
                CloudDevice d = new CloudDevice();
                d.bean = bean;
                devices.put(bean.getDevId(), d);
                homeDevices.get(homeId).add(bean);
                tokens.remove(builder.getToken());
                running = false;
                runningActivators.remove(this);
            }
            l.onStep("device_find", bean.getDevId());
            l.onStep("device_bind_success", bean);
            l.onActiveSuccess(bean);
        }
    }

    class DeviceHandle implements ITuyaDevice {
        private final String devId;
        private IDevListener listener;

        DeviceHandle(String devId) {
            this.devId = devId;
        }

        @Override
        public void publishDps(String dps, IResultCallback callback) {
            synchronized (StandInCloud.this) {
                CloudDevice d = devices.get(devId);
                if (noSession() || d == null) {
                    callback.onError("DEVICE_NOT_EXISTS", "Device not reachable");
                    return;
                }
                String mode;
                try {
                    mode = new JSONObject(dps).optString("1", null);
                } catch (Exception e) {
                    callback.onError("DP_FORMAT", "Invalid DP string");
                    return;
                }
                d.published.add(dps);
                if ("study".equals(mode)) d.learning = true;
                else if ("study_exit".equals(mode)) d.learning = false;
            }
            callback.onSuccess();
        }

        @Override
        public void registerDevListener(IDevListener listener) {
            synchronized (StandInCloud.this) {
                CloudDevice d = devices.get(devId);
                if (d == null) return;
                if (this.listener != null) d.listeners.remove(this.listener);
                this.listener = listener;
                d.listeners.add(listener);
            }
        }

        @Override
        public void unRegisterDevListener() {
            synchronized (StandInCloud.this) {
                CloudDevice d = devices.get(devId);
                if (d != null) d.listeners.remove(listener);
                listener = null;
            }
        }
    }

    /** The context the SDK was initialised with (null before TuyaHomeSdk.init). */
    public synchronized Context getContext() {
        return context;
    }

    /** The cloud's record of a device, or null. */
    public synchronized DeviceBean getDevice(String devId) {
        CloudDevice device = devices.get(devId);
        return device == null ? null : device.bean;
    }

    /** Removes (unbinds) a device from the cloud and its home; false for an unknown id. */
    public synchronized boolean removeDevice(String devId) {
        CloudDevice device = devices.remove(devId);
        if (device == null) return false;
        for (List<DeviceBean> home : homeDevices.values()) home.remove(device.bean);
        return true;
    }

    private String sessionFor;
    private String sessionId;

    /** The id of the session of this account while it is signed in, else null. */
    public synchronized String sessionId(String email) {
        if (email == null || !email.equals(currentUser)) {
            sessionFor = null;
            return null;
        }
        if (!email.equals(sessionFor)) {
            sessionFor = email;
            sessionId = Long.toHexString(random.nextLong());
        }
        return sessionId;
    }

    public synchronized boolean isSignedIn(String email) {
        return email != null && email.equals(currentUser);
    }

    /**
     * The cloud's general API gateway (com.tuya.smart.android.network.Business sends here): returns
     * the JSON result text, or throws ApiError with the cloud's error code. Of these APIs the
     * stand-in cloud serves only the server time; every other name is answered as unknown.
     */
    public synchronized String callApi(String apiName, String version, Map<String, Object> postData, boolean sessionRequired) throws ApiError {
        if (sessionRequired && noSession()) {
            throw new ApiError("USER_SESSION_LOSS", "Not logged in");
        }
        if ("atop.public.gettime".equals(apiName)) {
            return "{\"time\":" + System.currentTimeMillis() / 1000 + "}";
        }
        throw new ApiError("API_NOT_FOUND", "Unknown API " + apiName + " " + version);
    }

    public static class ApiError extends Exception {
        public final String code;

        public ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
