/*
 * Hosts the Unity player and passes each lifecycle, activity-result and permission-result callback
 * on to a list of IBean helpers, always after the superclass has handled it. onCreate stores the
 * instance in the static field that getContext() returns. It then creates a main-looper handler
 * and a HandlerThread, whose handler runOnBGThread posts to, and registers the sign-in bean. The
 * payment bean joins the list only when initGooglePaymentBean is called later, so it sees only the
 * callbacks that come after that. onDestroy tells the beans first and then quits the background
 * thread.
 */
package com.talmeto.unityandroid;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.talmeto.unityandroid.base.framework.IBean;
import com.talmeto.unityandroid.google.SignInGoogleUtils;
import com.talmeto.unityandroid.payment.MyGooglePaymentUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity's player activity. It keeps itself for getContext(), owns a main-thread handler and one
 * background thread, and passes every IBean call on to its beans.
 */
public class MainActivity extends UnityPlayerActivity {

    private static final String SIG = MainActivity.class.getSimpleName();
    private static MainActivity sContext;

    /**
     * Insertion order is the order in which each callback reaches the beans: the sign-in bean
     * first, then the payment bean once it has been created.
     */
    private final List<IBean> mBeans = new ArrayList<IBean>();
    private Handler mMainHandler;
    private HandlerThread mBGThread;
    private Handler mBGHandler;
    private SignInGoogleUtils mGoogleSignInBean;
    private MyGooglePaymentUtils mGooglePaymentBean;

    public static MainActivity getContext() {
        return sContext;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    public void runOnBGThread(Runnable runnable) {
        // Needs onCreate to have run, since the handler is null before that. Runnables run one at
        // a time, in the order posted, on the single background thread. Once onDestroy has quit
        // that thread, a post is dropped.
        mBGHandler.post(runnable);
    }

    public SignInGoogleUtils getGoogleSignInBean() {
        return mGoogleSignInBean;
    }

    public MyGooglePaymentUtils getGooglePaymentBean() {
        return mGooglePaymentBean;
    }

    /**
     * The activity is already created when Unity asks for billing, so the new bean gets its
     * onCreate here, which starts the billing connection.
     */
    public void initGooglePaymentBean(String key) {
        Log.d(SIG, "initGooglePaymentBean");
        // FLAG_DEBUGGABLE is set for a debuggable build such as a debug variant, so the bean gets
        // true there and false in a release build.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mGooglePaymentBean = new MyGooglePaymentUtils(key, debug);
        // Each call adds another bean to the list and repoints the field, so getGooglePaymentBean
        // returns only the newest one.
        mBeans.add(mGooglePaymentBean);
        mGooglePaymentBean.onCreate(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: every class reads getContext() once, when it loads.
        sContext = this;
        super.onCreate(savedInstanceState);
        mMainHandler = new Handler(Looper.getMainLooper());
        mBGThread = new HandlerThread(SIG + "-bg");
        mBGThread.start();
        // getLooper waits until the started thread has made its looper and gives null for a thread
        // that was never started, so start must come first.
        mBGHandler = new Handler(mBGThread.getLooper());
        mGoogleSignInBean = new SignInGoogleUtils();
        mBeans.add(mGoogleSignInBean);
        for (IBean bean : mBeans) {
            bean.onCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (IBean bean : mBeans) {
            bean.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (IBean bean : mBeans) {
            bean.onStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (IBean bean : mBeans) {
            bean.onDestroy(this);
        }
        // quitSafely lets messages already due run, then stops the looper; any later runOnBGThread
        // post is dropped.
        mBGThread.quitSafely();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (IBean bean : mBeans) {
            bean.onRestart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (IBean bean : mBeans) {
            bean.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (IBean bean : mBeans) {
            bean.onPause(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (IBean bean : mBeans) {
            bean.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (IBean bean : mBeans) {
            bean.onRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IBean bean : mBeans) {
            // Every bean receives every result, so each bean must check requestCode itself; the
            // sign-in tests show a result with a different code sending nothing.
            bean.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (IBean bean : mBeans) {
            bean.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
