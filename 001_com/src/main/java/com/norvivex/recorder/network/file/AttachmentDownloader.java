/*
 * Downloads a message's attached file over HTTPS into a given local file and reports start and end
 * to registered delegates on the JavaFX thread. downloadAttachment queues the start callbacks,
 * then runs the request on the shared executor. There, buildHttpGet and addHeaders form the GET,
 * sendRequest executes it, and processResponse writes the body or shows an error notification. The
 * delegate list lasts for one download: after the end callbacks fire it is cleared, so delegates
 * must be added again before the next download.
 */
package com.norvivex.recorder.network.file;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.network.HttpClientFactory;
import com.norvivex.recorder.network.HttpTrust;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class AttachmentDownloader
{
    /**
     * Listeners for the next download only; they are called inside Platform.runLater and emptied
     * once that download ends.
     */
    private final List<AttachmentDownloaderDelegate> delegates = new ArrayList<>();

    /**
     * Returns at once and does the network work on Globals.EXECUTOR_SERVICE. The start callbacks
     * are queued before the work is submitted, so they run ahead of the end callbacks that the
     * worker queues when it finishes.
     */
    public void downloadAttachment(File file, Message message)
    {
        // invoke delegates onDownloadStarted
        Platform.runLater(() -> delegates.forEach(attachmentDownloaderDelegate ->
                                                                                attachmentDownloaderDelegate.onDownloadStarted(message.getId())));

        Globals.EXECUTOR_SERVICE.execute(() ->
        {
            final CloseableHttpClient httpClient  = HttpClientFactory.getInstance().build();
            final HttpGet             httpGet     = buildHttpGet(message);

            // sendRequest catches its own exceptions, so control goes on to closing the client and
            // queuing the end callbacks.
            sendRequest(httpClient, httpGet, file);

            try {
                httpClient.close();
            }
            catch (Exception e) {
                Logger.getLogger(AttachmentDownloader.class.getName()).log(Level.SEVERE, null, e);
                // The finally block still queues the end callbacks on this early return, so
                // delegates hear of the end even when closing the client fails.
                return;
            }
            finally {
                Platform.runLater(() ->
                                                         {
                                                             delegates.forEach(attachmentDownloaderDelegate ->
                                                                                      attachmentDownloaderDelegate.onDownloadEnded(message.getId()));
                                                             delegates.clear();
                                                         });
            }
        });
    }

    public void addDelegate(AttachmentDownloaderDelegate attachmentDownloaderDelegate)
    {
        delegates.add(attachmentDownloaderDelegate);
    }

    /**
     * Any exception from executing the request or handling the response is logged and shown as a
     * download_record error. The response is closed in a separate guarded block, so a failure to
     * close is only logged.
     */
    private void sendRequest(CloseableHttpClient httpClient, HttpGet httpGet, File file)
    {
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = (CloseableHttpResponse) HttpTrust.execute(httpClient, httpGet);

            processResponse(httpResponse, file);
        }
        catch (Exception e) {
            Logger.getLogger(AttachmentDownloader.class.getName()).log(Level.SEVERE, null, e);
            Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("download_record"), e.getMessage());
        }
        finally {
            try {
                httpResponse.close();
            }
            catch (Exception e) {
                Logger.getLogger(AttachmentDownloader.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    /**
     * Only status 200 writes the body, replacing any existing file. 404 shows a fixed "File not
     * found" error, and any other status shows the server's reason phrase. A failed copy deletes
     * the partial file before the exception is reported.
     */
    private void processResponse(CloseableHttpResponse response, File file)
    {
        try {
            if (response.getStatusLine().getStatusCode() == 200) {
                try {
                    Files.copy(response.getEntity().getContent(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException e) {
                    file.delete();
                    throw e;
                }
            }
            else if (response.getStatusLine().getStatusCode() == 404) {
                Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("download_record"), "File not found");
            }
            else {
                Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("download_record"), response
                                                                                                                       .getStatusLine()
                                                                                                                       .getReasonPhrase());
            }
            // Runs for error statuses too, so the remaining body is read out before the response
            // is closed.
            EntityUtils.consume(response.getEntity());
        }
        catch (IOException e) {
            // Printed and shown to the user; the end callback still fires.
            e.printStackTrace();
            Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("download_record"), e.getMessage());
        }
    }

    private HttpGet buildHttpGet(Message message)
    {
        String path = "https://" + Globals.SERVER.getRecorderHost() + ":4000/actions/files";
        HttpGet httpGet = new HttpGet(path);
        addHeaders(httpGet, message.getFileHash());

        return httpGet;
    }

    /**
     * setHeader replaces any earlier header of the same name, so calling this twice still leaves
     * one header of each name.
     */
    protected void addHeaders(final HttpGet httpGet, final String fileHash)
    {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type",  "application/json");
        headers.put("File-Id",  fileHash);
        headers.put("Authorization", Globals.SERVER.getGateAuthToken());

        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpGet.setHeader(header.getKey(), header.getValue());
        }
    }
}
