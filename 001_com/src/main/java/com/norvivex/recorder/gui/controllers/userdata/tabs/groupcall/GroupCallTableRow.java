/*
 * Shows one group call per table row and links it to a shared audio player: a click loads the
 * call's audio into that player, and a double click also starts playback. Each time the row gets a
 * new item, updateItem sets or clears the emergency style and builds a fresh context menu. The
 * menu has a Download entry for every call and a PTT Sessions entry for calls that are neither
 * video calls nor emergencies. PTT sessions that are not loaded yet are fetched from the server
 * before their window opens.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall;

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

class GroupCallTableRow extends TableRow<GroupCall> {
    private static final String EMERGENCY_STYLE_CLASS = "emergency";

    /**
     * Static, so the port and player given to the newest row replace the values seen by every row
     * of this class.
     */
    private static int serverPort;

    private static AudioPlayerRow audioPlayerRow;

    public GroupCallTableRow(int serverPort, AudioPlayerRow audioPlayerRow) {
        GroupCallTableRow.serverPort = serverPort;
        GroupCallTableRow.audioPlayerRow = audioPlayerRow;
        this.setOnMouseClicked(event -> {
            GroupCall call = getItem();

            // An empty row has a null item, and trackIsEmpty treats it as empty, so the player is
            // cleared instead of reading fields from null.
            if (trackIsEmpty(call)) {
                audioPlayerRow.emptyTrack();
            } else if (call.getIncludeList() != null) {
                // A call with an include list is loaded with that list; otherwise the call object
                // itself is passed. A missing begin date is sent as Long.MIN_VALUE.
                audioPlayerRow.newTrack(serverPort, call.getId(), EventRow.getGroupCallFileName(call),
                        call.getCallerId(), call.getBeginDate() != null ? call.getBeginDate().getTime() : Long.MIN_VALUE,
                        call.getDuration(), call.getType(), call.getPttSessions(), call.getIncludeList());
            } else {
                audioPlayerRow.newTrackGroupSingle(serverPort, call.getId(), EventRow.getGroupCallFileName(call),
                        call.getCallerId(), call.getBeginDate() != null ? call.getBeginDate().getTime() : Long.MIN_VALUE,
                        call.getDuration(), call.getType(), call.getPttSessions(), call);
            }

            // The track was loaded by the branches above, so a double click only needs to queue
            // play on the FX thread.
            if (event.getClickCount() == 2 && !isEmpty())
                Platform.runLater(() -> audioPlayerRow.play(null));
        });
    }

    /**
     * A missing call or group name counts as empty. Names starting with "ptv call #" or "video
     * call #" always have a track, so "video call #3" with duration 0 still loads. Any other call
     * is empty only when its duration is 0.
     */
    protected boolean trackIsEmpty(GroupCall call) {
        if (call == null || call.getGroupName() == null) return true;

        if (call.getGroupName().startsWith("ptv call #") || call.getGroupName().startsWith("video call #")) {
            return false;
        }

        return call.getDuration() == 0;
    }

    @Override
    protected void updateItem(GroupCall groupCall, boolean empty) {
        super.updateItem(groupCall, empty);

        // Rows are reused for other items, so the emergency class must be removed explicitly.
        // Otherwise a row that showed an emergency call would keep its style after getting an
        // ordinary or empty item.
        if (empty || groupCall == null) {
            setGraphic(null);
            getStyleClass().remove(EMERGENCY_STYLE_CLASS);
        } else {
            if (groupCall.isEmergency() && !getStyleClass().contains(EMERGENCY_STYLE_CLASS)) {
                getStyleClass().add(EMERGENCY_STYLE_CLASS);
            }
            if (!groupCall.isEmergency()) {
                getStyleClass().remove(EMERGENCY_STYLE_CLASS);
            }
        }

        ContextMenu contextMenu = new ContextMenu();

        MenuItem pttSessionsItem = new MenuItem("PTT Sessions");
        pttSessionsItem.setOnAction(event -> {
            GroupCall callItem = getItem();

            if (callItem == null) return;

            // Sessions are fetched only when the call holds none, and the result is stored on the
            // call, so later requests skip the server. The window opens even when the fetch fails,
            // showing whatever sessions the call already has.
            if (callItem.getPttSessions() == null || callItem.getPttSessions().size() == 0)
                Globals.CONNECTION_MANAGER.getGroupCall(serverPort, groupCall.getId(),
                        Collections.singletonList(CallDataType.Ptt), (value, exception) -> {
                            if (exception != null) {
                                Globals.NOTIFICATION_MANAGER.error("Unable to read call info");
                            } else {
                                JSONObject callObject = new JSONObject(value).getJSONObject("group_call");
                                GroupCall callReceived = JsonOperations.buildGroupCallFromJSON(callObject);
                                callItem.setPttSessions(new ArrayList<>(callReceived.getPttSessions()));
                            }

                            // The network callback may run off the FX thread, so the window is
                            // opened through runLater.
                            Platform.runLater(() -> PTTSessionListWindowController.show(callItem));
                        });
            else
                Platform.runLater(() -> PTTSessionListWindowController.show(callItem));
        });

        MenuItem downloadItem = new MenuItem("Download");
        downloadItem.setOnAction(event -> {
            // Builds the same track as a click would, so the download applies to this row's call
            // even if another row was loaded last.
            if (getItem().getIncludeList() != null) {
                audioPlayerRow.newTrack(serverPort, getItem().getId(), EventRow.getGroupCallFileName(getItem()),
                        getItem().getCallerId(), getItem().getBeginDate() != null ? getItem().getBeginDate().getTime() : Long.MIN_VALUE,
                        getItem().getDuration(), getItem().getType(),
                        getItem().getPttSessions(), getItem().getIncludeList());
            } else {
                audioPlayerRow.newTrackGroupSingle(serverPort, getItem().getId(), EventRow.getGroupCallFileName(getItem()),
                        getItem().getCallerId(), getItem().getBeginDate() != null ? getItem().getBeginDate().getTime() : Long.MIN_VALUE,
                        getItem().getDuration(), getItem().getType(),
                        getItem().getPttSessions(), getItem());
            }

            audioPlayerRow.download(event);
        });

        GroupCall item = getItem();
        // Concatenating with "" turns a null group name into "null", so startsWith cannot throw.
        if (item != null && !("" + item.getGroupName()).startsWith("video call #") && !item.isEmergency()) {
            contextMenu.getItems().add(pttSessionsItem);
        }
        contextMenu.getItems().add(downloadItem);

        // bind replaces the binding from the previous updateItem, and the null branch leaves empty
        // rows without a menu.
        this.contextMenuProperty().bind(Bindings.when(Bindings.isNotNull(itemProperty()))
                .then(contextMenu)
                .otherwise((ContextMenu) null));
    }
}
