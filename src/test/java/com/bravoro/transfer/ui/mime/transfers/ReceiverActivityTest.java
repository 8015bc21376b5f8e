/*
 * Robolectric tests that open ReceiverActivity, connect real sockets to the receiver port on
 * localhost, and check the toasts, progress dialog, record database and MediaStore rows that
 * result. The hotspot comes from the ShadowHotspotWifiManager shadow, and background work reaches
 * the UI only when the main looper idles, so the helpers pump that looper while polling.
 */
package com.bravoro.transfer.ui.mime.transfers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.*;

import com.bravoro.transfer.stubs.ShadowHotspotWifiManager;
import com.bravoro.transfer.ui.mime.transfers.service.*;
import com.bravoro.transfer.utils.QRCode;
import com.hcsjkl.aijm.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReceiverActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every page opened by open(), so leaveAll can take each one through teardown.
     */
    private final List<ActivityController<ReceiverActivity>> pages = new ArrayList<>();

    @Before
    public void grantLocation() {
        // Granted before each test because the receiver is expected to show a hotspot and listen
        // only with this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void leaveAll() throws Exception {
        for (ActivityController<ReceiverActivity> page : pages) {
            if (!page.get().isDestroyed()) page.pause().stop().destroy();
        }
        // The listener closes on its own thread, so the port is polled until it can be bound
        // before the next test.
        waitFor(ReceiverActivityTest::portFree);
    }

    @Test
    public void showsHotspotAndQrAndListensOnlyWithLocationPermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("", text(open(), R.id.txt_hot_spot_name));
        assertTrue(portFree());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ReceiverActivity page = open();
        String ssid = text(page, R.id.txt_hot_spot_name), password = text(page, R.id.txt_hot_spot_ps);
        assertFalse(ssid.isEmpty() || password.isEmpty());
        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.img_qr)).getDrawable()).getBitmap();
        // The QR must match, pixel for pixel, a 500-pixel code of the WIFI: string built from the
        // shown name and ps.
        assertTrue(qr.sameAs(QRCode.createQRCode("WIFI:T:WPA;S:" + ssid + ";P:" + password + ";;", 500)));
        waitFor(() -> !portFree());
    }

    @Test
    public void toastsFailedStartStoppedHotspotAndHeldReservation() throws Exception {
        ShadowHotspotWifiManager hotspot = Shadow.extract(app.getSystemService(WifiManager.class));
        // Only the next start fails; the shadow clears the failure after one use.
        hotspot.failNextStart(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC);
        open();
        assertEquals(app.getString(R.string.hot_failed), ShadowToast.getTextOfLatestToast());
        open();
        // The second page still holds its hotspot, so the shadow throws on this third start and
        // the page is expected to toast instead.
        open();
        assertEquals("请不要频繁进出此页面\n若开启失败请重启软件", ShadowToast.getTextOfLatestToast());
        hotspot.stopHotspot();
        // stopHotspot posts onStopped to the page's handler, which runs only when the looper
        // idles.
        idle();
        assertEquals(app.getString(R.string.hot_stoped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backButtonClosesHotspotAndFreesPort() throws Exception {
        ReceiverActivity page = open();
        waitFor(() -> !portFree());
        page.findViewById(R.id.img_back).performClick();
        assertTrue(page.isFinishing());
        // Back finishes the page and must also free the port without a destroy.
        waitFor(ReceiverActivityTest::portFree);
        open();
        // No toast means the shadow accepted the new start, so back also released the earlier
        // hotspot.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void receivesFilesFromTwoSendersAtOnce() throws Exception {
        open();
        byte[] first = bytes(20000), second = bytes(7000);
        DataOutputStream a = send("a.bin", first, 10000);
        // 10000 of 20000 bytes gives 50 percent; a stays open and blocked while b is sent whole.
        waitFor(() -> "正在接收".equals(message()) && progress() == 50);
        send("b.bin", second, second.length);
        File fileA = new File(app.getExternalFilesDir(null), "a.bin"), fileB = new File(fileA.getParent(), "b.bin");
        // b finishes before a resumes, showing the two receives run side by side.
        waitFor(() -> ShadowToast.showedToast("文件路径-->" + fileB));
        a.write(first, 10000, 10000);
        waitFor(() -> ShadowToast.showedToast("文件路径-->" + fileA));
        assertArrayEquals(first, Files.readAllBytes(fileA.toPath()));
        assertArrayEquals(second, Files.readAllBytes(fileB.toPath()));
        assertEquals("接收成功", message());
        assertEquals(100, progress());
        assertEquals(2, records());
    }

    @Test
    public void badMd5CutConnectionAndMissingHeaderFailAndRecordNothing() throws Exception {
        open();
        byte[] data = bytes(3000);
        // Length 0 sends only the header; zeros of the right length then give a different MD5.
        send("bad.bin", data, 0).write(new byte[data.length]);
        // Each failed receive is expected to log once under the ------ tag.
        waitFor(() -> "接收失败,请重新发送".equals(message()) && ShadowLog.getLogsForTag("------").size() == 1);
        // A sender stopping at 1000 of 3000 bytes ends the read early; a bare connect with no
        // header fails before any transfer exists.
        send("cut.bin", data, 1000).close();
        new Socket("127.0.0.1", FileReceiverService.PORT).close();
        waitFor(() -> ShadowLog.getLogsForTag("------").size() == 3);
        assertEquals(0, records());
    }

    @Test
    public void cancelButtonFinishesPageAndClosesHotspot() throws Exception {
        ReceiverActivity page = open();
        // 10 of 100 bytes leaves the receive in progress with the dialog open.
        DataOutputStream sender = send("c.bin", bytes(100), 10);
        waitFor(() -> "正在接收".equals(message()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(page.isFinishing());
        // The test destroys the first page itself, so leaveAll skips it.
        pages.get(0).pause().stop().destroy();
        waitFor(ReceiverActivityTest::portFree);
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getSimpleName().equals("HeartbeatThread")));
        open();
        assertNull(ShadowToast.getLatestToast());
        sender.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registersReceivedPicturesAndVideosOnly() throws Exception {
        open();
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        byte[] video = bytes(500), text = bytes(50);
        send("photo.PNG", png, png.length);
        send("clip.mp4", video, video.length);
        send("notes.txt", text, text.length);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        // Rows sort by mime_type, so the image row comes before the video; the text file must add
        // no row.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[] {"mime_type", "_display_name", "date_modified"}, null, null, "mime_type")) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("image/jpeg", rows.getString(0));
            rows.moveToNext();
            assertEquals("video/mp4 clip.mp4", rows.getString(0) + " " + rows.getString(1));
            // date_modified is in seconds, so it is compared with now in seconds, within 60.
            assertEquals(System.currentTimeMillis() / 1000, rows.getLong(2), 60);
        }
    }

    @Test
    public void insertMediaRefusesEmptyPathAndMissingFile() throws Exception {
        File video = new File(app.getFilesDir(), "v.mp4");
        // An empty path and a path with no file behind it both return false; writing the file
        // makes the same call succeed.
        assertFalse(ReceiverActivity.insertMedia(app, "", false));
        assertFalse(ReceiverActivity.insertMedia(app, video.getPath(), false));
        Files.write(video.toPath(), bytes(10));
        assertTrue(ReceiverActivity.insertMedia(app, video.getPath(), false));
    }

    /**
     * setup() drives create, start and resume; idling then runs callbacks the shadow posted, such
     * as onStarted.
     */
    private ReceiverActivity open() {
        pages.add(Robolectric.buildActivity(ReceiverActivity.class).setup());
        idle();
        return pages.get(pages.size() - 1).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper before each check so posts from worker threads take effect, sleeping
     * 20 ms between tries and failing after 10 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Binding succeeds only when nothing listens on the port; the probe socket closes at once.
     */
    private static boolean portFree() {
        try (ServerSocket socket = new ServerSocket(FileReceiverService.PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the header the receiver reads: name, full data length and the lowercase 32-digit MD5
     * of all the data, then only the first length bytes. The returned stream keeps the socket open
     * so a test can send the rest or cut it off.
     */
    private static DataOutputStream send(String name, byte[] data, int length) throws Exception {
        waitFor(() -> !portFree());
        DataOutputStream out = new DataOutputStream(new Socket("127.0.0.1", FileReceiverService.PORT).getOutputStream());
        out.writeUTF(name);
        out.writeLong(data.length);
        out.writeUTF(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))));
        out.write(data, 0, length);
        return out;
    }

    /**
     * Seeding Random with size makes equal sizes give equal, repeatable bytes.
     */
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    private static String text(ReceiverActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString();
    }

    private static int progress() {
        return ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progress_bar)).getProgress();
    }

    private long records() {
        return DatabaseUtils.queryNumEntries(new FileTransferRecorder(app).getReadableDatabase(), "received");
    }
}
