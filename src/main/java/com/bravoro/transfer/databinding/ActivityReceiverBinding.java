/*
 * Finds the receiver screen's back control, QR image view and hot-spot name and ps text views in
 * an inflated root once and keeps them as fields; an id missing from that layout leaves its field
 * null.
 */
package com.bravoro.transfer.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hcsjkl.aijm.R;

public class ActivityReceiverBinding {
    public final TextView imgBack;
    public final ImageView imgQr;
    public final TextView txtHotSpotName;
    public final TextView txtHotSpotPs;

    public ActivityReceiverBinding(View root) {
        imgBack = root.findViewById(R.id.img_back);
        imgQr = root.findViewById(R.id.img_qr);
        txtHotSpotName = root.findViewById(R.id.txt_hot_spot_name);
        txtHotSpotPs = root.findViewById(R.id.txt_hot_spot_ps);
    }
}
