// Stand-in for the Najva push SDK's client, which no registry here serves. The push service itself
// is not rebuilt: this client sends nothing and only logs the lifecycle events that the app hands it.
package com.najva.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class NajvaClient implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "Najva";
    private static NajvaClient instance;

    public static NajvaClient getInstance(Context context, NajvaConfiguration configuration) {
        instance = new NajvaClient();
        return instance;
    }

    public static NajvaClient getInstance() {
        return instance;
    }

    public void onAppTerminated() {
        Log.i(TAG, "app terminated");
    }

    private void log(String event, Activity activity) {
        Log.i(TAG, event + " " + activity.getClass().getSimpleName());
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { log("created", activity); }
    @Override public void onActivityStarted(Activity activity) { log("started", activity); }
    @Override public void onActivityResumed(Activity activity) { log("resumed", activity); }
    @Override public void onActivityPaused(Activity activity) { log("paused", activity); }
    @Override public void onActivityStopped(Activity activity) { log("stopped", activity); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { log("destroyed", activity); }
}
