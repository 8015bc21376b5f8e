// Device stand-in: the phone's local-only Wi-Fi hotspot, as a Robolectric shadow of WifiManager.
package com.bravoro.transfer.stubs;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Random;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    @RealObject
    private WifiManager realWifiManager;
    private WifiManager.LocalOnlyHotspotCallback active;
    private Handler handler;
    private int nextFailure;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        if (active != null) {
            throw new IllegalStateException();
        }
        // A null handler makes the post calls throw NullPointerException in this stub, while
        // WifiManager delivers the callbacks on the main thread when given a null handler.
        this.handler = handler;
        int reason = nextFailure;
        nextFailure = 0;
        if (reason != 0) {
            handler.post(() -> callback.onFailed(reason));
            return;
        }
        active = callback;
        Random random = new Random();
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
                .setPassphrase(String.format("%08d", random.nextInt(100000000)), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        handler.post(() -> callback.onStarted(realWifiManager.new LocalOnlyHotspotReservation(config)));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        active = null;
    }

    public void failNextStart(int reason) {
        nextFailure = reason;
    }

    public void stopHotspot() {
        WifiManager.LocalOnlyHotspotCallback callback = active;
        active = null;
        handler.post(callback::onStopped);
    }
}
