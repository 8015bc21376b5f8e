/*
 * Callback that FileReceiverService calls with each accepted socket, on its accepting thread.
 */
package com.bravoro.transfer.ui.mime.transfers.common;

import java.net.Socket;

public interface OnNewTransferListener {
    void onNewTransfer(Socket socket);
}
