package com.lorvedex.metricscollector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorvedex.metricscollector.service.MetricsService;

import desktoptool.DesktopTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's desktop mode in its host for the desktop tool stand-in (not a test: plain `mvn test`
 * skips it). `mvn -q -Dtest=DesktopHost -Ddesktop.seconds=120 test` broadcasts START_DESKTOP_PROFILING
 * and serves the local socket for that long; meanwhile `java stubs/desktoptool/DesktopTool.java apps info bye`.
 * It plays the host's whole part: the activities the app starts are started, as Start does.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopHost {

    @Test
    public void serve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app.getPackageName() + ".START_DESKTOP_PROFILING").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<MetricsService> service = Robolectric.buildService(MetricsService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("Desktop mode on " + DesktopTool.defaultSocket());
        long end = System.currentTimeMillis() + Long.getLong("desktop.seconds", 120) * 1000;
        while (System.currentTimeMillis() < end) {
            // Runs what the socket thread hands to the service, and the screens it opens.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = Start.next(app);
            if (started != null) {
                Start.show(started);
            }
            Thread.sleep(50);
        }
        service.destroy();
    }
}
