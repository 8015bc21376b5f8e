/*
 * Listens on TCP port 8888 and hands each accepted connection's socket to the listener, one at a
 * time, on the thread running run(). The loop has no exit of its own: it ends only on an
 * IOException, such as the port already being bound or the channel closing, which is logged before
 * try-with-resources closes the server channel.
 */
package com.bravoro.transfer.ui.mime.transfers.service;

import android.util.Log;

import com.bravoro.transfer.ui.mime.transfers.common.OnNewTransferListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

public class FileReceiverService implements Runnable {
    public static final int PORT = 8888;
    private final OnNewTransferListener listener;

    public FileReceiverService(OnNewTransferListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(PORT));
            while (true) {
                // The listener runs on this thread, so a slow listener delays the next accept.
                listener.onNewTransfer(server.accept().socket());
            }
        } catch (IOException e) {
            // Interrupting the thread blocked in accept closes the channel with
            // ClosedByInterruptException, so the loop ends here and the port is released.
            Log.i("FileReceiverService", e.toString());
        }
    }
}
