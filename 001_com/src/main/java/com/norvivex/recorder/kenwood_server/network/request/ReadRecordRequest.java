/*
 * Streams the raw bytes of one record, addressed as url/id, to a ResultConsumer in chunks of at
 * most 320 bytes as they arrive. After a 200 response, readStream loops until end of stream or
 * until closeConnection sets the closed flag, and it signals a normal end by delivering an empty
 * array. The closed flag is shared between the reading loop and closeConnection, so a caller can
 * stop a running download. An I/O error caused by that close is logged and not reported.
 */
package com.norvivex.recorder.kenwood_server.network.request;

import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;

public class ReadRecordRequest extends Request {

    private static final Logger logger = LoggerFactory.getLogger(GetRecordListRequest.class.getName());

    private ResultConsumer<byte[]> resultConsumer;
    /**
     * Set at end of stream or by closeConnection; once true the read loop stops and read errors no
     * longer count as failures.
     */
    private boolean closed;

    public ReadRecordRequest(Method method, String url, String key, int id) {
        super(method, String.format("%s/%d", url, id), key);
    }

    @Override
    protected void onBeforeSend() {
        // nothing to do
    }

    /**
     * Non-200 responses are reported to the consumer as an error.
     */
    @Override
    protected void onResponseReceived(HttpResponse response) {
        try {
            int httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200) {
                InputStream inputStream = response.getEntity().getContent();
                readStream(inputStream);
            } else {
                resultConsumer.accept(null, new IOException("Unexpected HTTP status " + httpStatusCode));
            }
        } catch (IOException e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
            resultConsumer.accept(null, e);
        }
    }

    private void readStream(InputStream inputStream) throws IOException {
        // Each delivered chunk is a fresh array, so consumers may keep it; a short read
        // hands over only the bytes actually read.
        byte[] packet = new byte[320];
        try {
            while (!closed) {
                int read = inputStream.read(packet);
                // A read of 0 bytes delivers nothing and loops again. Example: a 700-byte body
                // read in full pieces gives 320, 320 and a copied 60-byte array, then the empty
                // end marker.
                if (read > 0) {
                    resultConsumer.accept(read < packet.length ? Arrays.copyOf(packet, read) : packet, null);
                    packet = new byte[320];
                } else if (read == -1) {
                    closed = true;
                    resultConsumer.accept(new byte[0], null);
                }
            }
        } catch (IOException e) {
            // Closing the connection mid-read makes read throw. If closed is already set, that is
            // an expected stop and is only logged; otherwise the error propagates to
            // onResponseReceived and reaches the consumer.
            logger.info(ExceptionUtils.buildStackTrace(e));
            if (!closed) {
                throw e;
            }
        }
    }

    @Override
    public void closeConnection() {
        // Set before closing, so that a read loop still blocked sees the flag when the close makes
        // read fail. execute also calls this after reading ends, when the flag is already set.
        closed = true;
        super.closeConnection();
    }

    @Override
    protected void onError() {
        resultConsumer.accept(null, new RuntimeException("Error on creating request"));
    }

    public void setResultConsumer(ResultConsumer<byte[]> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

}
