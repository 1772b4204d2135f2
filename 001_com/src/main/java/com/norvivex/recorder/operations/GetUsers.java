package com.norvivex.recorder.operations;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.utils.ServerText;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the users response into an observable list for JavaFX.
 */
public class GetUsers {

    /**
     * Converts JSON-object string of multiple users to list
     *
     * @param resultJSON user data string
     * @return a list of users
     */
    @NotNull
    public ObservableList<User> getUsers(String resultJSON) {
        ObservableList<User> result = FXCollections.observableArrayList();

        JSONObject usersJSON = new JSONObject(resultJSON);
        // JSON key names are read from Globals, not hard-coded.
        JSONArray usersJSONArray = usersJSON.getJSONArray(Globals.getValueString("user_json_key_users"));

        for (int i = 0; i < usersJSONArray.length(); i++) {
            JSONObject jsonObject = usersJSONArray.getJSONObject(i);
            User user = createSimple(jsonObject);
            // The user named exactly "recorder" is left out. The name is compared after ServerText
            // decoding and is case-sensitive.
            if (!"recorder".equals(user.getName()))
                result.add(user);
        }

        return result;
    }

    /**
     * Converts simple JSON-object string to user
     *
     * @param jsonObject user data
     * @return a user
     */
    @NotNull
    private User createSimple(JSONObject jsonObject) {
        User user = new User();

        // Id, name and server id are required. getInt, getString and getLong throw when one is
        // absent, which fails the whole list.
        user.setUserId(jsonObject.getInt(Globals.getValueString("user_json_key_id")));
        user.setName(ServerText.decode(jsonObject.getString(Globals.getValueString("user_json_key_name"))));
        user.setServerId(jsonObject.getLong(Globals.getValueString("user_json_key_server_id")));

        return user;
    }
}
