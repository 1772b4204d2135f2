package com.norvivex.recorder.kenwood_server.network.request;

/**
 * HTTP method of a {@link Request}.
 */
public enum Method {
    GET,
    POST,
    PUT,
    DELETE
}
