package com.renvetix.laguhamariadhurikhanimerdu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the part of Android that Robolectric leaves to its caller: it runs each service that was
 * started with the intent it was started with, and delivers the broadcasts.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Mounts external storage and creates AudioCacheService. AsyncTasks run at once. */
    static ServiceController<AudioCacheService> startAudioCache() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask on the calling thread, so its work is done before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    /** The intent an app sends AudioCacheService for an action. */
    static Intent action(String action, String fromUri, String filename) {
        return new Intent(app(), AudioCacheService.class)
                .setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.action." + action)
                .putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI", fromUri)
                .putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME", filename);
    }

    /** Sends AudioCacheService the intent, then runs all that it starts. */
    static void send(ServiceController<AudioCacheService> service, Intent intent) throws Exception {
        service.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    static void runStartedServices() throws Exception {
        // Idle first so work posted to the main thread issues its startService calls before the
        // queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each taken intent leaves the queue; loop because a service that runs may start more.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    /** Runs one IntentService with its intent, waits for its worker and delivers its broadcasts. */
    static void runService(Intent intent) throws Exception {
        // Needs an explicit component; asSubclass throws if the class is not a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // IntentService hands the intent to a worker looper kept in this private field; under
        // paused loopers nothing runs until that looper is idled.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // The worker may post broadcasts or results back to the main thread, so idle it again to
        // deliver them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The AudioCache broadcasts sent so far with the given last part of the action. */
    static List<Intent> broadcasts(String event) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (intent.getAction().equals("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast." + event)) {
                found.add(intent);
            }
        }
        return found;
    }
}
