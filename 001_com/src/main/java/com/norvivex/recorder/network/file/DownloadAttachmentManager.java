/*
 * Tracks attachment downloads in progress by message id. A call to download creates a downloader,
 * registers this manager as its delegate, starts it and records it. The end callback removes that
 * record.
 */
package com.norvivex.recorder.network.file;

import com.norvivex.recorder.data.Message;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadAttachmentManager implements AttachmentDownloaderDelegate {
    
    /**
     * Holds one downloader per message id, so a second download for the same id replaces the
     * earlier entry.
     */
    private final Map<Integer, AttachmentDownloader> downloads = new HashMap<>();

    public AttachmentDownloader download(File file, Message message) {
        AttachmentDownloader attachmentDownloader = new AttachmentDownloader();
        attachmentDownloader.addDelegate(this);
        attachmentDownloader.downloadAttachment(file, message);
        downloads.put(message.getId(), attachmentDownloader);
        return attachmentDownloader;
    }

    @Override
    public void onDownloadStarted(int messageId) {

    }

    @Override
    public void onDownloadEnded(int messageId) {
        downloads.remove(messageId);
    }

    /**
     * Returns null when no download is recorded for that id, or when it has already ended.
     */
    public AttachmentDownloader getAttachementDownloader(int messageId) {
        return downloads.get(messageId);
    }
}
