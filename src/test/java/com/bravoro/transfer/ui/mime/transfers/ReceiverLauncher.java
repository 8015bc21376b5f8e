/*
 * Manual run rather than a check: launches the app's launcher activity with location granted and
 * prints the hotspot name and ps. Then, for the number of seconds in the seconds system property,
 * 60 by default, it prints each new toast and each change of the dialog message while the page
 * keeps receiving.
 */
package com.bravoro.transfer.ui.mime.transfers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.hcsjkl.aijm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ReceiverLauncher {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity page = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        System.out.println("Hotspot: " + ((TextView) page.findViewById(R.id.txt_hot_spot_name)).getText()
                + "  Password: " + ((TextView) page.findViewById(R.id.txt_hot_spot_ps)).getText());
        int toasts = 0;
        String message = "";
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60); System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Running queued tasks one at a time lets every intermediate message be printed, which
            // a single idle would skip past.
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (toasts < ShadowToast.shownToastCount()) {
                    toasts++;
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                String now = dialog == null ? "" : ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString();
                if (!now.equals(message)) {
                    // Empty when no dialog exists, so the first dialog counts as a change.
                    System.out.println("Dialog: " + (message = now));
                }
            }
        }
    }
}
