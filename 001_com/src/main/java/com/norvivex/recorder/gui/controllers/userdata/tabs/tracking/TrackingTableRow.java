/*
 * Renders one group call as a row in a JavaFX table and ties it to a shared audio player row. A
 * click loads the call's track into the player, or clears the player when the call has no content,
 * and a double click also starts playback. Each item update toggles an "emergency" style class and
 * rebuilds a context menu. The menu offers a PTT session list, with sessions fetched from the
 * server when absent, and a download that first loads the same track a click would.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.tracking;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.gui.controllers.userdata.JsonOperations;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.controllers.userdata.tabs.ptt.PTTSessionListWindowController;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;

import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;

import org.json.JSONObject;

class TrackingTableRow extends TableRow<GroupCall> {
    private static final String EMERGENCY_STYLE_CLASS = "emergency";
    /**
     * Both fields are static, so every row shares one value and each newly built row overwrites
     * it; updateItem's menu actions read these fields, while the click handler captures the
     * constructor arguments.
     */
    private static int serverPort;
    private static AudioPlayerRow audioPlayerRow;

    public TrackingTableRow(int serverPort, final AudioPlayerRow audioPlayerRow) {
        super();
        TrackingTableRow.serverPort = serverPort;
        TrackingTableRow.audioPlayerRow = audioPlayerRow;

        // Runs on every click; the track is reloaded before the double-click check, so a double
        // click plays the row just loaded.
        super.setOnMouseClicked(event -> {
            GroupCall call = getItem();
            // A null item counts as empty, so the branches below never dereference a null call.
            if (trackIsEmpty(call)) {

                audioPlayerRow.emptyTrack();
            } else if (call.getIncludeList() != null) {
                // A call with an include list goes to newTrack; a missing begin date is passed as
                // Long.MIN_VALUE rather than failing.
                audioPlayerRow.newTrack(
                        serverPort,
                        call.getId(),
                        EventRow.getGroupCallFileName(call),
                        call.getCallerId(),
                        call.getBeginDate() != null ? call.getBeginDate().getTime() : Long.MIN_VALUE,
                        call.getDuration(),
                        call.getType(),
                        call.getPttSessions(),
                                call.getIncludeList());
            } else {
                // Without an include list the whole call object is handed over instead of a list.
                audioPlayerRow.newTrackGroupSingle(
                        serverPort,
                        call.getId(),
                        EventRow.getGroupCallFileName(call),
                        call.getCallerId(),
                        call.getBeginDate() != null ? call.getBeginDate().getTime() : Long.MIN_VALUE,
                        call.getDuration(),
                        call.getType(),
                        call.getPttSessions(),
                        call);
            }

            // isEmpty() guards clicks on filler rows below the last item, where nothing was
            // loaded.
            if (event.getClickCount() == 2 && !isEmpty()) {
                Platform.runLater(() -> audioPlayerRow.play(null));
            }
        });
    }

    // Call types 2 and 3 and video/PTV calls always count as having content; otherwise a zero duration means empty.
    protected boolean trackIsEmpty(GroupCall call) {
        // Example: type 1, group "ptv call #4", duration 0 gives false, while type 1, group
        // "Alpha", duration 0 gives true.
        if (call == null || call.getCallType() == 0 && call.getGroupName() == null) {
            return true;
        } else if (call.getCallType() == 2 || call.getCallType() == 3) {
            return false;
        } else return !call.getGroupName().startsWith("ptv call #")
                && !call.getGroupName().startsWith("video call #")
                && call.getDuration() == 0;
    }

    @Override
    protected void updateItem(GroupCall call, boolean empty) {
        super.updateItem(call, empty);

        // Cells are reused for different items, so the emergency class must be stripped when the
        // row becomes empty.
        if (empty || call == null) {
            this.setGraphic(null);
            this.getStyleClass().remove(EMERGENCY_STYLE_CLASS);
        } else {
            // The contains check keeps at most one copy of the class in the list, so the single
            // remove below fully clears it.
            if (call.isEmergency() && !getStyleClass().contains(EMERGENCY_STYLE_CLASS)) {
                getStyleClass().add(EMERGENCY_STYLE_CLASS);
            }

            if (!call.isEmergency()) {
                getStyleClass().remove(EMERGENCY_STYLE_CLASS);
            }
        }

        // A new menu is built on every update, so its entries always match the current item.
        ContextMenu contextMenu = new ContextMenu();

        MenuItem pttSessionsItem = new MenuItem("PTT Sessions");
        pttSessionsItem.setOnAction((action) -> {
            GroupCall callItem = getItem();
            if (callItem == null) {
                return;
            }
            // PTT sessions are loaded from the server on demand when not yet known
            if (callItem.getPttSessions() == null || callItem.getPttSessions().size() == 0) {
                // The reply is parsed as JSON with a "group_call" object, and its sessions are
                // copied onto the row's call so later opens skip the request.
                Globals.CONNECTION_MANAGER.getGroupCall(serverPort, call.getId(), Collections.singletonList(CallDataType.Ptt), (value, exception) -> {
                    if (exception != null) {
                        Globals.NOTIFICATION_MANAGER.error("Unable to read call info");
                    } else {
                        final JSONObject callObject = new JSONObject(value).getJSONObject("group_call");
                        GroupCall callReceived = JsonOperations.buildGroupCallFromJSON(callObject);
                        callItem.setPttSessions(new ArrayList<>(callReceived.getPttSessions()));
                    }

                    // The window opens even when the request failed, then showing whatever
                    // sessions the call already had.
                    Platform.runLater(() -> PTTSessionListWindowController.show(callItem));
                });
            } else {
                Platform.runLater(() -> PTTSessionListWindowController.show(callItem));
            }
        });

        MenuItem downloadItem = new MenuItem("Download");
        downloadItem.setOnAction(event -> {
            // Repeats the click handler's track loading so the download targets this row even if
            // another row was clicked last.
            if (getItem().getIncludeList() != null) {
                audioPlayerRow.newTrack(
                        serverPort,
                        getItem().getId(),
                        EventRow.getGroupCallFileName(getItem()),
                        getItem().getCallerId(),
                        getItem().getBeginDate() != null ? getItem().getBeginDate().getTime() : Long.MIN_VALUE,
                        getItem().getDuration(),
                        getItem().getType(),
                        getItem().getPttSessions(),
                                getItem().getIncludeList());
            } else {
                audioPlayerRow.newTrackGroupSingle(
                        serverPort,
                        getItem().getId(),
                        EventRow.getGroupCallFileName(getItem()),
                        getItem().getCallerId(),
                        getItem().getBeginDate() != null ? getItem().getBeginDate().getTime() : Long.MIN_VALUE,
                        getItem().getDuration(),
                        getItem().getType(),
                        getItem().getPttSessions(),
                        getItem());
            }
            // Download runs only after the track has been set on the shared player.
            audioPlayerRow.download(event);
        });


        GroupCall item = getItem();
        // Concatenating with "" turns a null group name into "null", so calls without a name still
        // get the PTT entry; video and emergency calls do not.
        if (item != null && !("" + item.getGroupName()).startsWith("video call #") && !item.isEmergency()) {
            contextMenu.getItems().add(pttSessionsItem);
        }
        contextMenu.getItems().add(downloadItem);

        // The binding shows the menu only while the row holds an item, so empty rows have no
        // context menu.
        contextMenuProperty().bind(
                Bindings.when(Bindings.isNotNull(itemProperty()))
                        .then(contextMenu)
                        .otherwise((ContextMenu) null));

    }
}
