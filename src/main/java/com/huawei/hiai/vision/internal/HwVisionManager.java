package com.huawei.hiai.vision.internal;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hiai.vision.common.ConnectionCallback;
import com.huawei.hiai.vision.visionkit.IHwVisionService;

/**
 * The HwVisionManager is  a manager class of bind service.
 */
public class HwVisionManager{
    /**
     * Callback and context are kept by this singleton; init() replaces both on every call.
     */
    private static final String TAG = "HwVisionManager";

    private Context mContext;

    private static final String PKG_NAME = "com.huawei.hiai";

    private static final String VISION_SERVICE = "com.huawei.hiai.vision.hwvisionservice";

    private static volatile HwVisionManager sInstance;

    private IHwVisionService mHwVisionService;

    /**
     * Static, so clear() can drop the callback without an instance; a later init() overwrites it.
     */
    private static ConnectionCallback sServiceConnectionStatusCallback = null;

    private static final String CLS_NAME = "com.huawei.hiai.vision.hwvisionservice.server.HwVisionService";

    private void notifyServiceIsConnected() {
        if(sServiceConnectionStatusCallback != null){
            sServiceConnectionStatusCallback.onServiceConnect();
        }
    }

    private void notifyServiceDisconnected() {
        if(sServiceConnectionStatusCallback != null){
            sServiceConnectionStatusCallback.onServiceDisconnect();
        }
    }

    /**
     * The interface to init the connection of binder service, to get service instance.
     *
     * @param context the context of caller.
     * @param callback the service connection callback to get service status.
     */
    public synchronized void init(Context context, ConnectionCallback callback){
        // Keeps only the application context, so the long-lived singleton never holds an Activity.
        // The same context binds in connectBinderService() and unbinds in destroy().
        mContext = (context instanceof Application) ? context : context.getApplicationContext();
        sServiceConnectionStatusCallback = callback;
        // An existing binding is reported to the new callback at once instead of binding a second
        // time.
        if (mHwVisionService != null) {
            notifyServiceIsConnected();
        } else {
            connectBinderService();
        }
    }

    /**
     * The interface to destroy connection of binder service, to unregister & unbind service.
     */
    public synchronized void destroy() {
        // Requires a prior init(), which sets the context used here.
        if (mHwVisionService != null) {
            mHwVisionService.asBinder().unlinkToDeath(deathRecipient, 0);
        }
        mContext.unbindService(serviceConnection);
        sServiceConnectionStatusCallback = null;
        mHwVisionService = null;
    }

    /**
     * Service connection to handle the connected service instance and deal with death.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG,"Vision service connected!");

            mHwVisionService = IHwVisionService.Stub.asInterface(service);

            try {
                // Lets binderDied() drop the reference if the remote process dies. A failed link
                // is only logged, and the connection is still reported.
                mHwVisionService.asBinder().linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                Log.e(TAG, "Link to death error."+ e.getMessage());
            }

            notifyServiceIsConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // getHwVisionService() returns null from here until the next onServiceConnected().
            mHwVisionService = null;

            notifyServiceDisconnected();

            Log.d(TAG,"service disconnected" + name);
        }
    };

    /**
     * DeathRecipient to handle service death
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient(){
        @Override
        public void binderDied() {
            Log.e(TAG, "binderDied");
            // Only clears the reference; the callback is not notified here, only from
            // onServiceDisconnected(), which may already have cleared it.
            IHwVisionService service = mHwVisionService;
            if (service != null) {
                service.asBinder().unlinkToDeath(deathRecipient, 0);
            }
            mHwVisionService = null;
        }
    };

    /**
     * The Constructor of HwVisionManager
     */
    private HwVisionManager() {

    }

    /**
     * get Instance of HwVisionManager
     *
     * @return the object of HwVisionManager
     */
    public static final HwVisionManager getInstance() {
        // Double-checked locking; relies on sInstance being volatile so a fully built instance is
        // seen.
        if (sInstance == null) {
            synchronized (HwVisionManager.class) {
                if (sInstance == null) {
                    sInstance = new HwVisionManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * get initialized interface
     *
     * @return the connected vision service, or null if not connected
     */
    public IHwVisionService getHwVisionService(){
        return mHwVisionService;
    }

    /**
     * this method is use for connecting binder service.
     */
    private synchronized void connectBinderService(){
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PKG_NAME,CLS_NAME));
        intent.setPackage(mContext.getPackageName());

        Log.d(TAG, "to call bindService " + PKG_NAME);
        mContext.bindService(intent,serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * unbind service connection
     */
    public void unBindService() {
        try{
            Log.d(TAG, "unbind service");
            // Exceptions such as unbinding a connection that is not bound are logged and
            // swallowed.
            mContext.unbindService(serviceConnection);
        } catch (Exception e) {
            Log.e(TAG, "unbind service connection error." + e.getMessage());
        }
    }

    /**
     * Without a connected service, as before onServiceConnected(), returns "". A remote failure
     * returns "wrong version".
     */
    public String getVersionInfo() {
        Log.d(TAG, "getVersionInfo");
        IHwVisionService service = getHwVisionService();
        String versionInfo = "";
        if (service == null) {
            return versionInfo;
        }
        try {
            versionInfo = service.getVersionInfo();
        } catch (RemoteException e) {
            Log.e(TAG, "visionDetectLabels error: " + e.getMessage());
            versionInfo = "wrong version";
        }
        return versionInfo;
    }

    public String getServerState() {
        Log.d(TAG, "getServerState");
        IHwVisionService service = getHwVisionService();
        // Returned unchanged when no service is connected or the remote call fails.
        String serverState = "unknown!";
        if (service == null) {
            return serverState;
        }
        try {
            serverState = service.getServerState();
        } catch (RemoteException e) {
            Log.e(TAG, "getServerState error: " + e.toString());
        }
        return serverState;
    }

    /**
     * Drops the callback only; the binding and service reference stay.
     */
    public static void clear() {
        sServiceConnectionStatusCallback = null;
    }
}
