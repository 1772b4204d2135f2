/*
 * Tests for ServerListEdit, which changes a list of servers in place and identifies each entry by
 * its exact host and port. Each test builds the same two-entry list, then checks that a replace or
 * remove finds its entry even when the given index is stale, refuses to create a duplicate
 * endpoint, and leaves the list alone when nothing matches.
 */
package com.norvivex.recorder.models;

import com.norvivex.recorder.data.Server;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Editing and removing entries of the servers list.
 */
class ServerListEditTest {

    /**
     * Builds a server with only host and port set, since those two values are what the edits
     * compare.
     */
    private static Server server(String host, int port) {
        Server server = new Server();
        server.setHost(host);
        server.setPort(port);
        return server;
    }

    /**
     * Copied into an ArrayList because List.of is immutable and the edits change the list in
     * place.
     */
    private static List<Server> list() {
        return new ArrayList<>(List.of(server("127.0.0.1", 64738), server("localhost", 64739)));
    }

    @Test
    void editKeepsOrRefusesTheEndpoint() {
        List<Server> servers = list();
        Server editedSameEndpoint = server("127.0.0.1", 64738);
        assertEquals(ServerListEdit.Result.REPLACED, ServerListEdit.replace(servers, 0, server("127.0.0.1", 64738), editedSameEndpoint));
        assertSame(editedSameEndpoint, servers.get(0));

        assertEquals(ServerListEdit.Result.DUPLICATE, ServerListEdit.replace(servers, 0, server("127.0.0.1", 64738), server("localhost", 64739)));
        assertEquals("127.0.0.1", servers.get(0).getHost());

        // Port 1 matches no entry, so nothing is replaced and both entries remain.
        assertEquals(ServerListEdit.Result.NOT_FOUND, ServerListEdit.replace(servers, 0, server("127.0.0.1", 1), server("127.0.0.1", 2)));
        assertEquals(2, servers.size());
    }

    @Test
    void aStaleSelectionIsFoundByEndpointAndHostsCompareExactly() {
        List<Server> servers = list();
        // Index 0 no longer holds the entry: the list is scanned.
        assertEquals(ServerListEdit.Result.REPLACED, ServerListEdit.replace(servers, 0, server("localhost", 64739), server("localhost", 5000)));
        // The scan found localhost at index 1 and replaced it there, not at the given index 0.
        assertEquals(5000, servers.get(1).getPort());

        // Index 5 is out of range and the case differs, so no entry matches and -1 comes back.
        assertEquals(-1, ServerListEdit.remove(servers, 5, server("LOCALHOST", 5000)));
        // Returns the index the entry was removed from, found by scanning past the out-of-range
        // index 5.
        assertEquals(1, ServerListEdit.remove(servers, 5, server("localhost", 5000)));
        assertEquals(1, servers.size());
    }
}
