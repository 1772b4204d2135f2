/*
 * Fetches the user list for one server and date range and hands it to a caller as an
 * ObservableList. getUserList builds a filter and an empty included-data list and sends them
 * through the shared network manager. On the callback it either forwards the exception with a null
 * list or parses the returned JSON text with GetUsers.
 */
package com.norvivex.recorder.models;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.operations.GetUsers;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

public class UserListModel {

    /**
     * The field is static, so every instance of this model shares one network manager.
     */
    private static final UserListNetworkManager USER_LIST_NETWORK = new UserListNetworkManager();

    private final GetUsers getUsers = new GetUsers();

    public void getUserList(Server server, DateRange dateRange, ResultConsumer<ObservableList<User>> resultConsumer) {

        USER_LIST_NETWORK.requestUsersList(builtUserDataFilter(server), buildIncludedData(), dateRange, (resultJSON, exception) -> {
            // On failure no parsing is attempted, and the consumer gets null in place of a list.
            if (exception != null) {
                resultConsumer.accept(null, exception);
            } else {
                resultConsumer.accept(getUsers.getUsers(resultJSON), exception);
            }
        });
    }

    private UserDataFilter builtUserDataFilter(Server server) {
        UserDataFilter result = new UserDataFilter();
        // The filter identifies the server by its port number.
        result.setServerId(server.getPort());
        return result;
    }

    private List<UserDataType> buildIncludedData() {
        // The list is empty, so no extra user data types are requested with the list.
        return new ArrayList<>();
    }
}
