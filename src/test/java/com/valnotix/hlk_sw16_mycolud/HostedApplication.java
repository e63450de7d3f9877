/*
 * Replaces Android's service start and bind with direct Robolectric calls. startService builds,
 * creates and starts GlinkTcpService and keeps it in a static field. bindService hands back that
 * same instance's binder on the main looper.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.draterio.service.GlinkTcpService;

import org.robolectric.Robolectric;

/**
 * MyApplication as Robolectric runs it (robolectric.properties names it): it plays Android's
 * part in starting and binding GlinkTcpService, which Robolectric leaves out.
 */
public class HostedApplication extends MyApplication {
    /**
     * Set by startService and read by bindService, so a start must come before any bind.
     */
    public static GlinkTcpService service;

    @Override
    public ComponentName startService(Intent intent) {
        service = Robolectric.buildService(GlinkTcpService.class, intent).create().startCommand(0, 1).get();
        return intent.getComponent();
    }

    @Override
    public boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final IBinder binder = service.onBind(intent);
        // Posting delivers onServiceConnected after bindService has returned, and only once the
        // main looper is idled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }
}
