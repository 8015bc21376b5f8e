/*
 * Holds one incoming file's name, declared size, the MD5 expected from the sender's header, and
 * the local path it is written to.
 */
package com.bravoro.transfer.ui.mime.transfers.service;

public class FileTransfer {
    final String fileName;
    final long fileSize;
    final String md5;
    private final String filePath;

    FileTransfer(String fileName, long fileSize, String md5, String filePath) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.md5 = md5;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
