/*
 * Holds one receive task and the Future of its submission as public fields for callers to share.
 */
package com.bravoro.transfer.utils;

import android.content.Context;

import com.bravoro.transfer.ui.mime.transfers.service.FileReceiverTask;

import java.util.concurrent.Future;

public class ProgressViewModel {
    public FileReceiverTask task;
    public Future<?> taskFuture;

    public ProgressViewModel(Context context) {
    }
}
