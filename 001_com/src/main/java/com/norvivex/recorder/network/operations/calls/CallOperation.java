/*
 * Builds call endpoint paths as "calls/" followed by the ending each subclass supplies, and offers
 * a shared helper that tags any GET operation with a user_info header.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.network.operations.ApiGetOperation;

public abstract class CallOperation extends ApiGetOperation {

    public CallOperation(String url) {
        super(url);
    }

    @Override
    protected String getMethodName() {
        return String.format("calls/%s", getMethodEnd());
    }

    protected abstract String getMethodEnd();

    public static void addLoggerHeaderValues(ApiGetOperation operation){
         // The value is drawn from the global server connection as RC:<port>:<user id>:<login>,
         // with the user id formatted as an integer.
         operation.addHeader("user_info", String.format("RC:%s:%d:%s", Globals.SERVER.getPort(),Globals.SERVER.getUserId(),Globals.SERVER.getUserLogin()));

    }

}
