/*
 * Callbacks through which an attachment download reports its start and end, by message id.
 */
package com.norvivex.recorder.network.file;

public interface AttachmentDownloaderDelegate {
    
    void onDownloadStarted(int messageId);
    
    void onDownloadEnded(int messageId);
}
