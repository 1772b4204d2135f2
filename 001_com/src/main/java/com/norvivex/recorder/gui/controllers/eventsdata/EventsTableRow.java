/*
 * Table row of the events table that loads its event into the audio player when clicked, and also
 * plays it on a double-click. The static handler sorts events into journal records, empty rows,
 * calls without a group call and group calls, and builds the track's name, call type and call line
 * for each. After loading, it selects the same event in the main window's timeline panel.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Call;
import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableRow;

/** Row within events table */
public class EventsTableRow extends TableRow<EventRow> {
    public EventsTableRow(int serverPort, AudioPlayerRow audioPlayerRow) {
        // letsPlay is true only for a double-click on a filled row; a single click still loads the
        // track, and a click on an empty row passes a null item.
        setOnMouseClicked(event -> onEvenrRowClick(audioPlayerRow, serverPort, getItem(),event.getClickCount() == 2 && !isEmpty()));
    }

    public static void onEvenrRowClick(AudioPlayerRow audioPlayerRow, int serverPort, EventRow eventRow, boolean letsPlay){

        // Journal records have no audio, so they return early: neither the player nor the timeline
        // selection changes.
        if ((eventRow != null) && (eventRow.getJournalRecord() != null)){
            if (letsPlay) {
                Globals.NOTIFICATION_MANAGER.warning(Globals.getNotificationString("jounal_rec_hasnt_audio"));
            }

            return;
        }

        // A null item empties the player, but the timeline below is still asked to select null.
        if (eventRow == null)  {
            audioPlayerRow.emptyTrack();

        } else {
            // For a type T, id 42 and no begin date, the name is "T_42_".
            String callName = String.format("%s_%s_%s"
                    , eventRow.getType()
                    , eventRow.getId()
                    , eventRow.getBeginDate() != null
                            ? Utils.getInitialFilenameDateFormat().format(eventRow.getBeginDate())
                            : "");

            // Without a group call, every event, emergency calls included, is given the type
            // AUDIO_CALL.
            Call.TYPE callType = eventRow.getGroupCall() != null
                    ? eventRow.getGroupCall().getType()
                    : Call.TYPE.AUDIO_CALL;

            if (eventRow.getGroupCall() == null) {
                List<GroupCall> groupCallList = null;
                if (eventRow.getEmergencyCall() != null) {
                    EmergencyCall emergencyCall = eventRow.getEmergencyCall();
                    // The emergency call is wrapped in a one-item GroupCall marked as emergency;
                    // only its dates, id and server id are copied.
                    GroupCall groupCall = new GroupCall();
                    groupCall.setBeginDate(emergencyCall.getBeginDate());
                    groupCall.setEndDate(emergencyCall.getEndDate());
                    groupCall.setId(emergencyCall.getId());
                    groupCall.setServerId(emergencyCall.getServerId());
                    groupCall.setIsEmergency(true);

                    groupCallList = new ArrayList<>();
                    groupCallList.add(groupCall);
                }

                // The start time is Long.MIN_VALUE when there is no begin date; groupCallList
                // stays null unless the event is an emergency call.
                audioPlayerRow.newTrack(
                        serverPort
                        , eventRow.getId()
                        , callName
                        , eventRow.getCallerId()
                        , eventRow.getBeginDate() != null ? eventRow.getBeginDate().getTime() : Long.MIN_VALUE
                        , eventRow.getLength()
                        , callType
                        , null
                        , groupCallList);
            } else {
                ArrayList<GroupCall> callLine= new ArrayList<>();
                // With no include list, the group call itself is the only entry; otherwise the
                // included calls take its place.
                if (eventRow.getGroupCall().getIncludeList() == null)
                {
                    callLine.add(eventRow.getGroupCall());
                }
                else
                {
                    callLine.addAll(eventRow.getGroupCall().getIncludeList());
                }

                audioPlayerRow.newTrack(
                         serverPort
                        , eventRow.getId()
                        , callName
                        , eventRow.getCallerId()
                        , eventRow.getBeginDate() != null ? eventRow.getBeginDate().getTime() : Long.MIN_VALUE
                        , eventRow.getLength()
                        , callType
                        , eventRow.getGroupCall().getPttSessions()
                        , callLine
                );


            }
        }

        if (letsPlay) {
            // Playback starts only after newTrack, so it plays the track that was just loaded.
            audioPlayerRow.play(null);
        }

        Globals.WINDOW_MANAGER.getMainWindowController()
                .getTimelineMapPanelController()
                .getTimelinePanel().selectEventRow(eventRow);
    }
}
