/*
 * GET request for own_servers.json under the base url, with no pairs of its own beyond those
 * passed to addParameter.
 */
package com.norvivex.recorder.network.operations;

import com.norvivex.recorder.network.data.ParameterList;

public class GetOwnServersOperation extends ApiGetOperation {

    public GetOwnServersOperation(String url) {
        super(url);
    }

    @Override
    protected ParameterList getNameValuePairs() {
        return new ParameterList();
    }

    @Override
    protected String getMethodName() {
        return "own_servers.json";
    }
}
