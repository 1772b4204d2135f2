/*
 * Forwards requests from the models to the global connection manager. Each method passes its
 * arguments unchanged to the matching call on Globals.CONNECTION_MANAGER, and results come back
 * through the given callback. User-list and state queries deliver a string or an exception through
 * a ResultConsumer. Recording toggles take a plain Consumer of Exception. The two state queries
 * also log an info line before sending.
 */
package com.norvivex.recorder.models;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class UserListNetworkManager {

    private static final Logger LOGGER = Logger.getLogger(UserListNetworkManager.class.getName());

    /**
     * The callback receives the raw response text, which UserListModel parses into users.
     */
    public void requestUsersList(UserDataFilter userDataFilter, List<UserDataType> includedData, DateRange dateRange, ResultConsumer<String> resultConsumer) {
        Globals.CONNECTION_MANAGER.getUserList(userDataFilter, includedData, dateRange, resultConsumer);
    }

    public void requestActivateRecording(Server server, Consumer<Exception> resultConsumer) {
        Globals.CONNECTION_MANAGER.activateRecording(server, resultConsumer);
    }

    public void requestDeactivateRecording(Server server, Consumer<Exception> resultConsumer) {
        Globals.CONNECTION_MANAGER.deactivateRecording(server, resultConsumer);
    }

    public void requestActivateMaptoolRecording(Consumer<Exception> resultConsumer) {
        Globals.CONNECTION_MANAGER.activateMaptoolRecording(resultConsumer);
    }

    public void requestDeactivateMaptoolRecording(Consumer<Exception> resultConsumer) {
        Globals.CONNECTION_MANAGER.deactivateMaptoolRecording(resultConsumer);
    }

    /**
     * Unlike the other requests, this state query addresses the recorder by host and port rather
     * than by a Server object.
     */
    public void requestLoggerState(String host, int port, ResultConsumer<String> resultConsumer) {
        LOGGER.info("Getting recorder status...");
        Globals.CONNECTION_MANAGER.getLoggerState(host, port, resultConsumer);
    }

    public void requestMaptoolState(Server server, ResultConsumer<String> resultConsumer) {
        LOGGER.info("Getting maptool status...");
        Globals.CONNECTION_MANAGER.getMaptoolLoggerState(server, resultConsumer);
    }
}
