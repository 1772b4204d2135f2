package com.norvivex.recorder.models;

import com.norvivex.recorder.data.Server;

import java.util.List;

/**
 * In-memory edit of the server list: replacing and removing entries.
 *
 * A server is identified by its endpoint (host and port).
 */
public final class ServerListEdit {

    public enum Result {
        /** The entry was replaced. */
        REPLACED,
        /** Another entry already occupies the new endpoint - nothing was changed. */
        DUPLICATE,
        /** The original endpoint isn't in the list - nothing was changed. */
        NOT_FOUND
    }

    private ServerListEdit() {
    }

    /**
     * Replaces the entry with the original endpoint by the edited one. The
     * selected index is a hint: it is only used when it still holds the
     * original entry, otherwise the list is scanned for it. The new endpoint
     * must not be taken by another entry.
     */
    public static Result replace(List<Server> servers, int selectedIndex, Server original, Server edited) {
        int at = locate(servers, selectedIndex, original);
        if (at == -1) {
            return Result.NOT_FOUND;
        }
        // The entry being edited (at) is skipped, so keeping its own endpoint is not a duplicate.
        // When the endpoint is unchanged, no scan is needed.
        if (!sameEndpoint(original, edited) && indexOf(servers, edited, at) != -1) {
            return Result.DUPLICATE;
        }
        servers.set(at, edited);
        return Result.REPLACED;
    }

    /**
     * Removes the entry with the given endpoint. Returns the index it
     * occupied, or -1 when it is not there - nothing was changed then.
     */
    public static int remove(List<Server> servers, int selectedIndex, Server server) {
        int at = locate(servers, selectedIndex, server);
        if (at != -1) {
            servers.remove(at);
        }
        return at;
    }

    private static int locate(List<Server> servers, int selectedIndex, Server original) {
        // The hint is used only when it is in range and still holds the same endpoint, for example
        // when the list has not changed since the selection.
        if (selectedIndex >= 0 && selectedIndex < servers.size()
                && sameEndpoint(servers.get(selectedIndex), original)) {
            return selectedIndex;
        }
        // A skip index of -1 skips nothing, and the first match in the list wins.
        return indexOf(servers, original, -1);
    }

    private static boolean sameEndpoint(Server a, Server b) {
        // Hosts are compared as exact, case-sensitive strings. A different spelling of the same
        // host counts as another endpoint.
        return a.getHost().equals(b.getHost()) && a.getPort() == b.getPort();
    }

    private static int indexOf(List<Server> servers, Server probe, int skipIndex) {
        for (int i = 0; i < servers.size(); i++) {
            if (i != skipIndex && sameEndpoint(servers.get(i), probe)) {
                return i;
            }
        }
        return -1;
    }
}
