/*
 * Receives one file from one socket: it reads a header of name, size and expected MD5, reports it,
 * waits for resume(), then copies exactly size bytes into the app's external files directory while
 * hashing them. Only a hash matching the header writes a database row and reports success; any
 * exception, such as a short stream, a mismatch or an interrupt while waiting, reports failure,
 * and the socket is closed on every path.
 */
package com.bravoro.transfer.ui.mime.transfers.service;

import android.content.Context;

import com.bravoro.transfer.ui.mime.transfers.common.OnTransferChangeListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

public class FileReceiverTask implements Runnable {
    private final Socket socket;
    private final OnTransferChangeListener listener;
    private final FileTransferRecorder recorder;
    private final Context context;
    /**
     * Released by resume(); a call made before run reaches the await still lets it pass, and with
     * no call the thread waits until interrupted.
     */
    private final CountDownLatch resumed = new CountDownLatch(1);

    public FileReceiverTask(Socket socket, OnTransferChangeListener listener, FileTransferRecorder recorder, Context context) {
        this.socket = socket;
        this.listener = listener;
        this.recorder = recorder;
        this.context = context;
    }

    public void resume() {
        resumed.countDown();
    }

    @Override
    public void run() {
        FileTransfer transfer = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String name = in.readUTF();
            long size = in.readLong();
            File file = new File(context.getExternalFilesDir(null), name);
            transfer = new FileTransfer(name, size, in.readUTF(), file.getPath());
            listener.onReceiveFileTransfer(transfer);
            resumed.await();
            listener.onStartTransfer(transfer);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long done = 0, start = System.currentTimeMillis(), last = start, lastDone = 0;
            // Starting at -1 makes the first chunk always report; percentages run 0 to 100, so
            // there are at most 101 reports.
            int progress = -1;
            byte[] buffer = new byte[8192];
            try (OutputStream out = new DigestOutputStream(new FileOutputStream(file), digest)) {
                while (done < size) {
                    // Never requests more than the bytes still owed, so nothing after the declared
                    // size is read.
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, size - done));
                    if (n < 0) throw new EOFException();
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // A zero size skips the loop, so this never divides by zero; 10000 of 20000
                    // bytes gives 50.
                    if (done * 100 / size != progress) {
                        progress = (int) (done * 100 / size);
                        // Recent speed is bytes since the last report times 1000 over the
                        // milliseconds since it, e.g. 4000 bytes in 250 ms is 16000 bytes/s;
                        // Math.max(1, …) covers reports within one millisecond.
                        listener.onProgressChanged(transfer, done, progress, (done - lastDone) * 1000.0 / Math.max(1, now - last),
                                size, done * 1000.0 / Math.max(1, now - start), now - start);
                        last = now;
                        lastDone = done;
                    }
                }
            }
            listener.onStartComputeMD5(transfer);
            // Zero-padded to 32 lowercase hex digits, so the header's MD5 must use the same form
            // to match.
            String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
            if (!md5.equals(transfer.md5)) throw new IOException("MD5 mismatch");
            recorder.record(transfer);
            listener.onTransferSucceed(transfer);
        } catch (Exception e) {
            // transfer is still null here when the header itself could not be read.
            listener.onTransferFailed(transfer, e);
        }
    }
}
