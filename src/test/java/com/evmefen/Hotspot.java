package com.evmefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import hotspot.DeviceStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: the hotspot device stand-in on a free port, reached through the JVM's proxy
 * settings, with a data file the test writes; and the app's AsyncTasks run to the end.
 */
class Hotspot {
    final Path data;
    final DeviceStandIn device;
    final PausedExecutorService tasks = new PausedExecutorService();

    Hotspot(String model, String battery, String status, String clients, String blocked) throws IOException {
        data = Files.createTempFile("device", ".properties");
        data.toFile().deleteOnExit();
        write(model, battery, status, clients, blocked);
        device = new DeviceStandIn(0, data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(device.port()));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    void write(String model, String battery, String status, String clients, String blocked) throws IOException {
        Files.write(data, ("model=" + model + "\nuser=admin\npassword=secret\nbattery=" + battery + "\nstatus=" + status
                + "\nclients=" + clients + "\nblocked=" + blocked + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Runs background work and main-looper callbacks until neither has anything left. */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void stop() {
        tasks.shutdownNow();
        device.stop();
    }

    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
