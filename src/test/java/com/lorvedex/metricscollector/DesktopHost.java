package com.lorvedex.metricscollector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorvedex.metricscollector.service.MetricsService;

import desktoptool.DesktopTool;
import hostshadows.ShadowLocalServerSocket;
import hostshadows.ShadowLocalSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Runs the app's desktop mode in its host for the desktop tool stand-in (not a test: plain `mvn test`
 * skips it). `mvn -q -Dtest=DesktopHost -Ddesktop.seconds=120 test` broadcasts START_DESKTOP_PROFILING
 * and serves the local socket for that long; meanwhile `java stubs/desktoptool/DesktopTool.java apps info bye`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalServerSocket.class, ShadowLocalSocket.class})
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
            // Runs what the socket thread hands to the service.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        service.destroy();
    }
}
