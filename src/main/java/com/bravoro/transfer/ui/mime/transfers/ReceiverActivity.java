/*
 * Receives files from a nearby sender over a local-only Wi-Fi hotspot. On Android 8.0 and later,
 * once location permission is granted, initView starts the hotspot. When the hotspot is up, its
 * SSID and password appear on screen and in a Wi-Fi QR code, and a FileReceiverService is started
 * on the shared App executor. Each incoming socket gets its own FileReceiverTask, whose listener
 * drives one shared progress dialog. Received images and videos are registered with the
 * MediaStore. Back navigation and onDestroy cancel the service, close the recorder and release the
 * hotspot.
 */
package com.bravoro.transfer.ui.mime.transfers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bravoro.transfer.widget.dialog.TransferProgressDialog;
import com.bravoro.transfer.common.App;
import com.bravoro.transfer.databinding.ActivityReceiverBinding;
import com.bravoro.transfer.ui.mime.transfers.common.OnNewTransferListener;
import com.bravoro.transfer.ui.mime.transfers.common.OnTransferChangeListener;
import com.bravoro.transfer.ui.mime.transfers.service.FileReceiverService;
import com.bravoro.transfer.ui.mime.transfers.service.FileReceiverTask;
import com.bravoro.transfer.ui.mime.transfers.service.FileTransfer;
import com.bravoro.transfer.ui.mime.transfers.service.FileTransferRecorder;
import com.bravoro.transfer.utils.ProgressViewModel;
import com.bravoro.transfer.utils.QRCode;
import com.bravoro.transfer.utils.utils.MediaFile;
import com.hcsjkl.aijm.R;
import com.viterbi.basecore.CoreManager;
import com.viterbi.common.base.BaseActivity;
import com.viterbi.common.base.BasePresenter;
import com.viterbi.common.utils.ToastUtils;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Future;

/**
 * @Description: 传输控制器
 */


public class ReceiverActivity extends BaseActivity<ActivityReceiverBinding, BasePresenter> {


    private WifiManager wifiManager;
    /**
     * Held so the hotspot can be switched off later: closing this reservation stops it, and the
     * field is set to null after closing so a second cleanup pass skips it.
     */
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    /**
     * A single dialog and builder serve every transfer, so concurrent transfers all write their
     * message and progress into the same view.
     */
    private TransferProgressDialog dialog;
    /**
     * Started only from onStarted, so it stays null if the hotspot never comes up; onDestroy
     * interrupts it.
     */
    private HeartbeatThread heartbeatThread;
    private TransferProgressDialog.TransferProgressDialogBuilder builder;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDataBindingLayout(R.layout.activity_receiver);

    }

    /**
     * Kept so cleanup can cancel the listening service with interruption.
     */
    private Future serviceFuture;

    /**
     * One recorder is shared by every task this activity creates and is closed during cleanup.
     */
    private FileTransferRecorder recorder;

    /**
     * Called only after the hotspot has started, so the service listens once the sender can join
     * the network.
     */
    private void createConnect() {

        recorder = new FileTransferRecorder(this);

        FileReceiverService service = new FileReceiverService(new OnNewTransferListener() {
            @Override
            public void onNewTransfer(Socket socket) {
                // Posting to the UI thread means the view model, task and listener are built on
                // the main thread, whichever thread the service calls back from.
                runOnUiThread(() -> {
                    ProgressViewModel progressViewModel = new ProgressViewModel(mContext);

                    FileReceiverTask task = new FileReceiverTask(socket, new ReceiverTransferListener(progressViewModel),
                            recorder, mContext);

                    // The task is stored before it is submitted, so progressModel.task is already
                    // set when the listener's startReceiving calls resume on it.
                    progressViewModel.task = task;

                    progressViewModel.taskFuture = App.executorService.submit(task);
                });
            }
        });

        serviceFuture = App.executorService.submit(service);

    }

    @Override
    public void initView() {
        // The dialog is built once here and reused for every transfer; enableHotSpot then starts
        // the chain that ends in createConnect.
        builder = new TransferProgressDialog.TransferProgressDialogBuilder(mContext);
        dialog = builder.build();
        builder.setListener(this);
        enableHotSpot();
        CoreManager.getInstance().attach(this);
    }

    /**
     * Keeps a reference to the reservation and logs once a second until interrupted. It is marked
     * daemon in onStarted so it cannot keep the process alive.
     */
    private class HeartbeatThread extends Thread {
        private WifiManager.LocalOnlyHotspotReservation reservation; // 热点对象的引用

        public HeartbeatThread(WifiManager.LocalOnlyHotspotReservation reservation) {
            this.reservation = reservation;
        }

        @Override
        public void run() {
            super.run();
            // 每秒输出一次日志，直到页面销毁时被中断
            while (true) {
                try {
                    Thread.sleep(1000);
                    Log.d("HandlerThread", "HandlerThread is running, thread id: " + Thread.currentThread().getId());
                } catch (InterruptedException e) {
                    // Returning on interruption is the only exit from the loop; onDestroy triggers
                    // it.
                    return;
                }
            }
        }
    }

    private void enableHotSpot() {
        // Without fine location permission the method returns silently, so no hotspot, QR code or
        // receiving service is created.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
            //没有精确定位的权限
        }
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Below API 26 nothing happens, because local-only hotspots do not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 开启热点
            // 大于安卓8.0才能开启热点
            try {
                //创建热点
                wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                    // 开启热点成功或失败时的回调处理
                    @Override
                    public void onFailed(int reason) {
                        super.onFailed(reason);
                        ToastUtils.show(getString(R.string.hot_failed));
                        Log.e("------------------", "onFailed: -->开启失败:" + reason);

                    }

                    @TargetApi(Build.VERSION_CODES.O)
                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                        super.onStarted(reservation);
                        hotspotReservation = reservation;
                        heartbeatThread = new HeartbeatThread(hotspotReservation);
                        heartbeatThread.setDaemon(true);
                        heartbeatThread.start();
                        WifiConfiguration wifiConfiguration = reservation.getWifiConfiguration();
                        String ssid = wifiConfiguration.SSID;
                        String password = wifiConfiguration.preSharedKey;
                        // Builds the standard Wi-Fi QR payload. For example, SSID net1 with
                        // password pw123 gives WIFI:T:WPA;S:net1;P:pw123;; which a phone camera
                        // can use to join the network.
                        String wifi = "WIFI:T:WPA;S:" + ssid + ";P:" + password + ";;";
                        Log.e("------------------", "onStarted: -->" + ssid);
                        binding.imgQr.setImageBitmap(QRCode.createQRCode(wifi, 500));
                        binding.txtHotSpotName.setText(ssid + "");
                        binding.txtHotSpotPs.setText(password + "");
                        createConnect();
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();

                        ToastUtils.show(getString(R.string.hot_stoped));

                        Log.e("------------------", "onStopped: -->");
                    }


                }, new Handler());

            } catch (Exception e) {
                // Reached when starting the hotspot throws, for example when the platform still
                // holds an earlier hotspot request from this app; the toast asks the user to
                // restart.
                ToastUtils.show("请不要频繁进出此页面\n若开启失败请重启软件");
                e.printStackTrace();
            }

        }
    }

    @Override
    public void bindEvent() {
        binding.imgBack.setOnClickListener(this);
    }


    @Override
    public void onClickCallback(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.btn_cancel:
                finish();
                break;

        }
    }

    /**
     * Created once per incoming socket with its own view model, but it reports into the activity's
     * shared builder and dialog. Every callback hops to the UI thread before touching them.
     */
    private class ReceiverTransferListener implements OnTransferChangeListener {
        ProgressViewModel progressModel;

        public ReceiverTransferListener(ProgressViewModel vm) {
            this.progressModel = vm;
        }

        @Override
        public void onProgressChanged(FileTransfer fileTransfer, long totalTransferredSize, int progress, double transferredSpeedInBytes, long totalSize, double averageSpeedInBytes, long elapsedTimeInMillis) {
            // Only the percentage is used; size, speed and elapsed time are ignored.
            runOnUiThread(() -> updateProgress(progress));
        }

        private void updateProgress(int progress) {
            builder.setProgress(progress);
        }

        @Override
        public void onReceiveFileTransfer(FileTransfer fileTransfer) {
            runOnUiThread(() -> startReceiving());
        }

        private void startReceiving() {
            // Resumes the task (created in createConnect), then shows the dialog with a receiving
            // message.
            progressModel.task.resume();
            builder.setMessage("正在接收");
            dialog.show();
        }

        @Override
        public void onTransferFailed(FileTransfer fileTransfer, Exception e) {
            Log.e("------",e.toString());
            runOnUiThread(() -> showFailure());
        }

        private void showFailure() {
            builder.setMessage("接收失败,请重新发送");
        }

        @Override
        public void onTransferSucceed(FileTransfer fileTransfer) {
            runOnUiThread(() -> handleSuccess(fileTransfer));
        }


        /**
         * Forces the bar to 100 and shows the saved path. The file is then classified by
         * MediaFile: images and videos are registered with the gallery, and other types are only
         * left on disk.
         */
        private void handleSuccess(FileTransfer fileTransfer) {
            builder.setMessage("接收成功");
            builder.setProgress(100);

            Log.i("文件路径", fileTransfer.getFilePath());
            ToastUtils.show("文件路径-->" + fileTransfer.getFilePath());


            int fileTypeInt = MediaFile.getFileType(fileTransfer.getFilePath()).fileType;
            if (MediaFile.isImageFileType(fileTypeInt)) {
                insertMedia(mContext, fileTransfer.getFilePath(),true);
            } else if (MediaFile.isVideoFileType(fileTypeInt)) {
                insertMedia(mContext, fileTransfer.getFilePath(),false);
            }
        }

        @Override
        public void onStartComputeMD5(FileTransfer fileTransfer) {
            runOnUiThread(() -> {
            });
        }

        @Override
        public void onStartTransfer(FileTransfer fileTransfer) {
            runOnUiThread(() -> {
            });
        }
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The same release steps run again in onDestroy. Nulling the reservation here stops it
        // from being closed twice, while the heartbeat thread is interrupted only in onDestroy.
        if (serviceFuture != null) {
            Log.i("TAG", "正在取消接收端线程");
            serviceFuture.cancel(true);
        }
        if (recorder != null) {
            recorder.close();
        }
        if (null != hotspotReservation) {
            hotspotReservation.close();
            hotspotReservation = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceFuture != null) {
            Log.i("TAG", "正在取消接收端线程");
            serviceFuture.cancel(true);
        }
        if (recorder != null) {
            recorder.close();
        }
        if (null != hotspotReservation) {
            hotspotReservation.close();
            hotspotReservation = null;
        }
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
    }


    /**
     * Takes the time in milliseconds; the added and modified dates are stored in seconds.
     */
    public static ContentValues getVideoContentValues(File file, long timeMillis) {
        ContentValues values = new ContentValues();
        values.put("title", file.getName());
        values.put("_display_name", file.getName());
        values.put("mime_type", "video/mp4");
        values.put("datetaken", timeMillis);
        values.put("date_modified", timeMillis / 1000);
        values.put("date_added", timeMillis / 1000);
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        return values;
    }

    /**
     * Returns false for a null or empty path. On Android 10 and later it also returns false for a
     * missing file or any exception; otherwise it returns true once the insert and any scan
     * request have been issued.
     */
    public static boolean insertMedia(Context context, String filePath,  boolean isImage) {
        File file;
        if (TextUtils.isEmpty(filePath)){
            return false;}
            file = new File(filePath);

        if (isAndroidQ()){
            if (!file.exists()){return false;}
                try{
                    if (isImage){
                        // insertImage receives the file path and copies the picture into the media
                        // store under the file's name, with no description.
                        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
                    }else {
                        // On Android 10 and later the video row is given only a display name and
                        // added and modified times in seconds.
                        ContentValues values = new ContentValues();
                        values.put("_display_name", file.getName());
                        values.put("date_added", System.currentTimeMillis() / 1000);
                        values.put("date_modified", System.currentTimeMillis() / 1000);
                        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                    }
                    return true;
                }catch (Exception exception){
                    exception.printStackTrace();
                    return false;
                }
        }

        // Before Android 10, images are inserted by absolute path with an image/jpeg type and
        // datetaken as a millisecond string. A media-scanner broadcast for the file URI follows.
        if (isImage) {
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("mime_type", "image/jpeg");
            values.put("datetaken", System.currentTimeMillis() + "");
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.parse("file://" + file.getAbsolutePath()));
            context.sendBroadcast(scanIntent);
        } else {
            ContentResolver resolver = context.getContentResolver();
            // Video rows use getVideoContentValues with the current time. The scan broadcast
            // carries the URI returned by the insert, rather than a file URI.
            ContentValues values = getVideoContentValues(new File(filePath), System.currentTimeMillis());
            Uri insertUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertUri));
        }
        return true;
    }


    public static boolean isAndroidQ() {
        // True on API 29 and above, which selects the insertion branch in insertMedia.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
