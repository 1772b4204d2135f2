/*
 * Tests for HttpOperationExecutor, which runs an API operation against a server and reports its
 * body or exception to a callback. Each test starts a JDK HttpServer on loopback whose handler
 * picks a status and body per request and records every exchange, so the tests can count requests
 * and inspect their paths, queries and headers. A Session double supplies the Authorization value
 * and counts refreshes, which lets the tests check that a 401 on a gate request refreshes the
 * token once and repeats the request with the new one. Non-gate requests carry the key as a query
 * parameter, and failed statuses are retried up to six requests.
 */
package com.norvivex.recorder.network.execution;

import com.norvivex.recorder.network.operations.recording.GetMaptoolLoggerStateOperation;
import com.norvivex.recorder.network.operations.version.GetVersionOperation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Retries and the gate token refresh of the executor, against a server on loopback.
 */
class HttpOperationExecutorTest {

    /**
     * Created per test by serve and stopped after each test; null when a test never called serve.
     */
    private HttpServer server;
    /**
     * Shared by all executors of one test and closed after it.
     */
    private final CloseableHttpClient client = HttpClients.createDefault();
    /**
     * Written from the server's handler thread and read from the test thread, hence a concurrent
     * list.
     */
    private final List<HttpExchange> requests = new CopyOnWriteArrayList<>();

    /** Starts a server whose answer (status, body) is chosen per request by the handler. */
    private String serve(Function<HttpExchange, Object[]> answer) throws IOException {
        // Port 0 lets the system pick a free port, read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange);
            Object[] reply = answer.apply(exchange);
            // The answer is a pair: index 0 holds the status as an Integer and index 1 the body as
            // a String.
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() throws IOException {
        if (server != null) server.stop(0);
        client.close();
    }

    /**
     * Starts with the token "Bearer old"; a refresh is counted on every call and replaces the
     * token with "Bearer new" only when refreshWorks is true.
     */
    private static final class Session implements HttpOperationExecutor.GateSession {
        volatile String token = "Bearer old";
        final AtomicInteger refreshes = new AtomicInteger();
        final boolean refreshWorks;

        Session(boolean refreshWorks) {
            this.refreshWorks = refreshWorks;
        }

        @Override
        public String authorization() {
            return token;
        }

        @Override
        public boolean refresh() {
            refreshes.incrementAndGet();
            if (refreshWorks) token = "Bearer new";
            return refreshWorks;
        }
    }

    /**
     * Reads both references right after executeApiOperation returns, so the test expects the
     * callback to have run by then; a callback still pending would leave both slots null.
     */
    private static Object[] execute(HttpOperationExecutor executor, org.apache.http.client.methods.HttpUriRequest operation) {
        AtomicReference<String> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        executor.executeApiOperation((String data, Exception e) -> {
            result.set(data);
            failure.set(e);
        }, (com.norvivex.recorder.network.operations.ApiOperation) operation);
        return new Object[]{result.get(), failure.get()};
    }

    @Test
    void aFailedStatusIsRetriedUntilTheServerAnswers200AndTheKeyIsSent() throws IOException {
        AtomicInteger count = new AtomicInteger();
        // The first two requests get 500 and the third gets 200, so a run that succeeds must have
        // sent exactly three requests.
        String url = serve(x -> count.incrementAndGet() < 3 ? new Object[]{500, "busy"} : new Object[]{200, "{\"version\":\"5.6\"}"});
        HttpOperationExecutor executor = new HttpOperationExecutor("K1", client, new Session(true), 1);

        Object[] outcome = execute(executor, new GetVersionOperation(url));

        assertNull(outcome[1]);
        assertEquals("{\"version\":\"5.6\"}", outcome[0]);
        assertEquals(3, requests.size());
        // The last request's path and query show that a version request goes to /version.json with
        // key=K1.
        assertEquals("/version.json", requests.get(2).getRequestURI().getPath());
        assertEquals("key=K1", requests.get(2).getRequestURI().getRawQuery());
    }

    @Test
    void afterSixFailedRequestsTheLastBodyIsReported() throws IOException {
        AtomicInteger count = new AtomicInteger();
        // Every request fails with 503 and a body naming its attempt number, so the reported
        // message shows which attempt came last.
        String url = serve(x -> new Object[]{503, "attempt " + count.incrementAndGet()});
        HttpOperationExecutor executor = new HttpOperationExecutor("K1", client, new Session(true), 1);

        Object[] outcome = execute(executor, new GetVersionOperation(url));

        assertNull(outcome[0]);
        assertInstanceOf(IllegalStateException.class, outcome[1]);
        assertTrue(((Exception) outcome[1]).getMessage().contains("503"));
        // Six requests in total, and the message holds the status and the body of the sixth.
        assertTrue(((Exception) outcome[1]).getMessage().contains("attempt 6"), ((Exception) outcome[1]).getMessage());
        assertEquals(6, requests.size());
    }

    @Test
    void a401OnAGateRequestRefreshesTheTokenAndRepeatsWithTheNewOne() throws IOException {
        // Only a request carrying "Bearer new" succeeds: the first request, sent with "Bearer
        // old", gets 401, the refresh swaps the token, and the repeat gets 200.
        String url = serve(x -> "Bearer new".equals(x.getRequestHeaders().getFirst("Authorization"))
                ? new Object[]{200, "{\"value\":true}"} : new Object[]{401, ""});
        Session session = new Session(true);
        HttpOperationExecutor executor = new HttpOperationExecutor("K1", client, session, 1);

        Object[] outcome = execute(executor, new GetMaptoolLoggerStateOperation(url));

        assertNull(outcome[1]);
        assertEquals("{\"value\":true}", outcome[0]);
        assertEquals(1, session.refreshes.get());
        assertEquals(2, requests.size());
        // The first request has no query at all, so no key was sent to the gate.
        assertNull(requests.get(0).getRequestURI().getRawQuery(), "gate requests carry no key");
    }

    @Test
    void a401EndsTheOperationWhenTheRefreshFailsOrTheAuthorizationIsNoGateToken() throws IOException {
        // Every request gets 401, so each of the three executions below ends after a single
        // request.
        String url = serve(x -> new Object[]{401, ""});
        Session failing = new Session(false);
        // The refresh is tried once, fails, and the operation ends with NoAuthException.
        Object[] refused = execute(new HttpOperationExecutor("K1", client, failing, 1), new GetMaptoolLoggerStateOperation(url));
        assertInstanceOf(NoAuthException.class, refused[1]);
        assertEquals(1, failing.refreshes.get());

        Session kenwood = new Session(true);
        // An Authorization value that does not start with Bearer is not refreshed: the 401 ends
        // the operation with no refresh counted.
        kenwood.token = "Internal K1";
        Object[] internal = execute(new HttpOperationExecutor("K1", client, kenwood, 1), new GetMaptoolLoggerStateOperation(url));
        assertInstanceOf(NoAuthException.class, internal[1]);
        assertEquals(0, kenwood.refreshes.get());

        // A non-gate operation also ends on 401 with NoAuthException; the total of three requests
        // shows that none of the three cases repeated its request.
        Object[] recorder = execute(new HttpOperationExecutor("K1", client, kenwood, 1), new GetVersionOperation(url));
        assertInstanceOf(NoAuthException.class, recorder[1]);
        assertEquals(3, requests.size(), "no retry after a final 401");
    }
}
