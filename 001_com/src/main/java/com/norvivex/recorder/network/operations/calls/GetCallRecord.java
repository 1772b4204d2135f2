/*
 * Requests the stored recording of one call in a chosen format. The path is built from the format
 * prefix, the server id and the call id, with no query parameters, and the request carries the
 * shared user_info header.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

public class GetCallRecord extends ApiGetOperation {

    private final int serverId;
    private final int callId;
    private final DownloadType downloadType;

    public GetCallRecord(String url, int serverId, int callId, DownloadType downloadType) {
        super(url);
        this.serverId = serverId;
        this.callId = callId;
        this.downloadType = downloadType;
    }

    @Override
    protected ParameterList getNameValuePairs() {
        return new ParameterList();
    }

    @Override
    protected String getMethodName() {
        // For example, MP4 with server 3 and call 17 gives download/call/mp4/3/17.json.
        return String.format("download/call/%s/%d/%d.json",
                downloadType.getPrefix(), serverId, callId);
    }

    @Override
    public void addExtendedHeaderValues() {
        CallOperation.addLoggerHeaderValues(this);
    }

    /**
     * Each constant supplies the path segment placed right after download/call/, which selects the
     * file kind the server returns.
     */
    public enum DownloadType {
        Wav("wav"),
        TAMessage("proto"),
        TAMessage2("proto2"),
        MP4("mp4");

        final String prefix;

        DownloadType(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

}
