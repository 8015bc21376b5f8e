/*
 * Events of one incoming file, fired by FileReceiverTask in this order: header received, start
 * after resume, progress changes, start of the MD5 check, then success. Failure can come at any
 * step, with a null transfer if the header never arrived; speeds are bytes per second and elapsed
 * time is milliseconds.
 */
package com.bravoro.transfer.ui.mime.transfers.common;

import com.bravoro.transfer.ui.mime.transfers.service.FileTransfer;

public interface OnTransferChangeListener {
    void onReceiveFileTransfer(FileTransfer fileTransfer);

    void onStartTransfer(FileTransfer fileTransfer);

    void onProgressChanged(FileTransfer fileTransfer, long totalTransferredSize, int progress, double transferredSpeedInBytes, long totalSize, double averageSpeedInBytes, long elapsedTimeInMillis);

    void onStartComputeMD5(FileTransfer fileTransfer);

    void onTransferSucceed(FileTransfer fileTransfer);

    void onTransferFailed(FileTransfer fileTransfer, Exception e);
}
