/*
 * Contract for API requests: an Apache HTTP request that accepts query parameters, and by default
 * is not a microservices-pool operation, has no owner and adds no extended header values.
 */
package com.norvivex.recorder.network.operations;

import org.apache.http.client.methods.HttpUriRequest;

public interface ApiOperation extends HttpUriRequest
{
    String HOST_HEADER_NAME = "Norvivex-Logger-Connection-Host";
    String PORT_HEADER_NAME = "Norvivex-Logger-Connection-Port";
    String PARAMETERS_PART_BEGINNER = "?";

    void addParameter(final String key, final String value);

    default boolean isMicroservicesPoolOperation()
    {
        return false;
    }

    default Object getOwner()
    {
        return null;
    }

    default void addExtendedHeaderValues()
    {
    }
}
