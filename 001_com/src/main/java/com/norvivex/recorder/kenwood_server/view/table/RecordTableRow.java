/*
 * Table row that loads the clicked record into the shared audio player row. Records with zero
 * duration, and empty rows, clear the player instead.
 */
package com.norvivex.recorder.kenwood_server.view.table;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;
import com.norvivex.recorder.kenwood_server.util.RecordUtils;

import javafx.scene.control.TableRow;

public class RecordTableRow extends TableRow<Record> {

	public RecordTableRow(AudioPlayerRow playerRow) {
		super();
		setOnMouseClicked(event -> {
			Record item = getItem();
			if(item != null && item.getDuration() != 0) {
				playerRow.newTrack(Globals.SERVER.getPort(), item.getId(), RecordUtils.getFileName(item), item.getSourceId(), item.getBeginTime(), item.getDuration());

				// A record that is not CONVERTED is loaded and then cleared right away, so the
				// player ends up empty.
				if(item.getStatus() != RecordStatus.CONVERTED)
					playerRow.emptyTrack();
			} else {
				playerRow.emptyTrack();
			}
			// A double click on a filled row starts playback after the same click has set up the
			// track.
			if (event.getClickCount() == 2 && (!isEmpty()))
				playerRow.play(null);
		});
	}

}
