package com.ellaTro.example;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the example app under Robolectric as a Cordova app runs: boots MainActivity, calls the
 * plug-ins that its config.xml declares through the host's PluginManager, and drives the
 * activity's lifecycle. Every result a plug-in sends, later events on a kept callback too, is
 * kept and, when printing is on, printed as one line.
 */
public class Host {
    /** One result that a plug-in sent on the callback of one call. */
    public static class Result {
        public final int index;
        public final String service;
        public final String action;
        public final String status;
        public final boolean keepCallback;
        public final String message;

        Result(int index, String service, String action, PluginResult result) {
            this.index = index;
            this.service = service;
            this.action = action;
            this.status = PluginResult.Status.values()[result.getStatus()].name();
            this.keepCallback = result.getKeepCallback();
            this.message = result.getMessage();
        }

        @Override
        public String toString() {
            return index + " " + service + " " + action + " " + status + " keep=" + keepCallback + " " + message;
        }
    }

    public final List<Result> results = new ArrayList<>();
    private final boolean print;
    private ActivityController<MainActivity> controller;
    private int nextIndex;

    public Host(boolean print) {
        this.print = print;
    }

    /** Creates, starts and resumes the activity, which loads config.xml and the start page. */
    public MainActivity boot() {
        // Frames of an attached PlayerView would otherwise move the fake clock on by themselves.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** The plug-in that the host's PluginManager gives for a service name. */
    public CordovaPlugin plugin(String service) {
        return activity().getAppView().getPluginManager().getPlugin(service);
    }

    /**
     * Executes an action as cordova.exec does and returns the call's index; the callback keeps
     * every result it is sent, and refuses results after a final one as Cordova's does.
     */
    public int call(final String service, final String action, JSONArray args) throws Exception {
        final int index = nextIndex++;
        CallbackContext callback = new CallbackContext(service + index, activity().getAppView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                synchronized (this) {
                    if (finished) {
                        return;
                    }
                    finished = !pluginResult.getKeepCallback();
                }
                record(new Result(index, service, action, pluginResult));
            }
        };
        plugin(service).execute(action, args, callback);
        return index;
    }

    private void record(Result result) {
        synchronized (results) {
            results.add(result);
        }
        if (print) {
            System.out.println(result);
        }
    }

    /** The results of one call so far, in order. */
    public List<Result> resultsOf(int index) {
        List<Result> found = new ArrayList<>();
        synchronized (results) {
            for (Result result : results) {
                if (result.index == index) {
                    found.add(result);
                }
            }
        }
        return found;
    }

    /**
     * Lets the main looper and the clock run ms in steps of 10 ms, with a short real sleep each,
     * so that players' loader and playback threads progress.
     */
    public void waitMs(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(1);
        }
        ShadowLooper.shadowMainLooper().idle();
    }

    /** Runs the main looper until the given condition holds or ms of clock time have passed. */
    public boolean waitFor(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long done = 0; done < ms && !condition.getAsBoolean(); done += 10) {
            waitMs(10);
        }
        return condition.getAsBoolean();
    }

    /** Drives the activity's lifecycle: pause, resume, reset (the web view's reset) or destroy. */
    public void lifecycle(String step) {
        if ("pause".equals(step)) {
            controller.pause();
        } else if ("resume".equals(step)) {
            controller.resume();
        } else if ("reset".equals(step)) {
            activity().getAppView().getPluginManager().onReset();
        } else if ("destroy".equals(step)) {
            controller.pause().stop().destroy();
        } else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
        ShadowLooper.shadowMainLooper().idle();
    }

    /** Performs entry index of a calls file: a plug-in call, a wait or a lifecycle step. */
    public void perform(int index, JSONArray entry) throws Exception {
        String first = entry.getString(0);
        if ("wait".equals(first)) {
            waitMs(entry.getLong(1));
        } else if (entry.length() == 1) {
            lifecycle(first);
        } else {
            nextIndex = index;
            call(first, entry.getString(1), entry.optJSONArray(2) != null ? entry.getJSONArray(2) : new JSONArray());
        }
        ShadowLooper.shadowMainLooper().idle();
    }
}
