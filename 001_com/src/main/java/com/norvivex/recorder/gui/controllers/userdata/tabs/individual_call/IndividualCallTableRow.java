/*
 * A table row that, when clicked, loads the clicked call's recording into the shared audio player
 * row. A double-click also starts playback.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call;

import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;

import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;

class IndividualCallTableRow extends TableRow<IndividualCall> {

    private final AudioPlayerRow audioPlayerRow;

    public IndividualCallTableRow(int serverPort, AudioPlayerRow audioPlayerRow) {
        this.audioPlayerRow = audioPlayerRow;

        // The handler reads getItem() each time a click arrives, so it always uses the call the
        // recycled row shows at that moment.
        setOnMouseClicked((MouseEvent event) -> {
            IndividualCall call = getItem();

            // A row with no item, or a call of zero length, has nothing to play, so the player is
            // reset to an empty track.
            if (call != null && call.getLength() != 0) {
                audioPlayerRow.newTrack(
                        serverPort,
                        call.getId(),
                        EventRow.getIndividualCallFileName(call),
                        call.getSenderId(),
                        call.getTime() != null ? call.getTime().getTime() : Long.MIN_VALUE,
                        call.getLength()
                );

            } else {
                audioPlayerRow.emptyTrack();
            }

            // The first click of a double-click has already loaded the track, so the second click
            // only needs to start playback.
            if (event.getClickCount() == 2 && !isEmpty()) {
                audioPlayerRow.play(null);
            }
        });
    }
}
