package com.talmeto.unityandroid.base.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A part of the activity that gets the activity's lifecycle, activity result and permission result
 * calls. MainActivity passes each call on to every bean it holds.
 */
public interface IBean {

    void onCreate(Activity ctx, Bundle savedInstanceState);

    void onStart(Activity ctx);

    void onStop(Activity ctx);

    void onDestroy(Activity ctx);

    void onRestart(Activity ctx);

    void onResume(Activity ctx);

    void onPause(Activity ctx);

    void onSaveInstanceState(Activity ctx, Bundle outState);

    void onRestoreInstanceState(Activity ctx, Bundle savedInstanceState);

    void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
