/*
 * Builds a tab pane showing one emergency's calls and messages. The constructor rejects an
 * emergency that has neither call ids nor message ids. It then adds a Calls tab before a Messages
 * tab, each only when its id list is non-empty. Both tabs receive the same User object, which
 * carries only the emergency's sender id.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall.GroupCallTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.messages.MessagesTabController;
import com.norvivex.recorder.gui.date.DateRange;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;

import org.jetbrains.annotations.NotNull;

public class EmergencyCallForm extends StackPane {
    public EmergencyCallForm(final EmergencyCall emergencyCall) throws Exception {
        // A null list and an empty list both count as "none", so a tab is only created when it has
        // at least one id to show.
        final boolean hasCalls = emergencyCall.getCallListIds() != null && !emergencyCall.getCallListIds().isEmpty();
        final boolean hasMessages = emergencyCall.getMessageListIds() != null && !emergencyCall.getMessageListIds().isEmpty();

        if (!hasCalls && !hasMessages) {
            throw new Exception("The emergency has no messages or calls.");
        }

        final TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // Only the user id is set on this User, so the tab controllers get the sender's id without
        // any other user fields.
        final User dummyUser = new User();
        dummyUser.setUserId(emergencyCall.getSenderId());

        if (hasCalls) {
            tabPane.getTabs().add(createGroupCallTab(emergencyCall, dummyUser));
        }

        if (hasMessages) {
            tabPane.getTabs().add(createMessagesTab(emergencyCall, dummyUser));
        }

        getChildren().add(tabPane);
    }

    @NotNull
    private Tab createMessagesTab(final EmergencyCall emergencyCall, final User dummyUser) {
        // Messages are selected by the emergency's own server id and explicit message ids, with
        // DateRange.EMPTY passed instead of a time window.
        final MessagesTabController messagesTabController = new MessagesTabController(
                emergencyCall.getServerId(),
                dummyUser,
                DateRange.EMPTY,
                emergencyCall.getMessageListIds());
        return new Tab("Messages", messagesTabController);
    }

    /**
     * Unlike the messages tab, calls use Globals.SERVER and a date range spanning the emergency's
     * begin and end dates, alongside the call ids.
     */
    private Tab createGroupCallTab(final EmergencyCall emergencyCall, final User dummyUser) {
        final GroupCallTabController groupCallTabController = new GroupCallTabController(
                Globals.SERVER,
                dummyUser,
                emergencyCall.getCallListIds(),
                new DateRange(emergencyCall.getBeginDate(), emergencyCall.getEndDate()));

        return new Tab("Calls", groupCallTabController);
    }
}
