package com.norvivex.recorder.network.data;

/**
 * Paging and owner filter of a recorder list request. A null field is left out of the request.
 */
public class DataFilter {

    private Integer limit;
    private Integer offset;
    private Integer serverId;
    private Integer userId;

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public Integer getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
