package com.evmelio.photo.surgery.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class ActivityTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private WeakReference<Activity> activityRef;

    ResultListener listener = null;
    Activity activity = null;

    public ActivityTask(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        this.activity = activity;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    protected boolean isActivityAlive() {
        // The task holds the activity itself, so reachability alone doesn't tell; a finishing
        // activity counts as gone.
        Activity current = activityRef.get();
        return current != null && !current.isFinishing();
    }

    @Override
    protected void onPostExecute(Result result) {
        // The result is delivered only while the activity is alive and a listener is set;
        // otherwise it is dropped.
        if (isActivityAlive() && listener != null) {
            listener.onResult(result);
        }
    }
}
