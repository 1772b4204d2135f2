/*
 * Table row for PTT sessions that drops any graphic once the row is empty or holds no session, so
 * a reused row shows nothing stale.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.ptt;

import com.norvivex.recorder.data.PTTSession;

import javafx.scene.control.TableRow;

public class PTTSessionListTableRow extends TableRow<PTTSession> {

    @Override
    protected void updateItem(PTTSession pttSession, boolean empty) {
        super.updateItem(pttSession, empty);
        if (empty || pttSession == null) {
            setGraphic(null);
        }
    }
}
