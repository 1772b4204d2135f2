/*
 * Opens a PTT session window for one group call. The static show builds the window, and the
 * private constructor titles it with the call id and loads the call's sessions. The window is then
 * shown without waiting for it to close.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.ptt;

import com.norvivex.recorder.data.GroupCall;

public class PTTSessionListWindowController {

    private final PTTSessionListWindow window;

    private PTTSessionListWindowController(PTTSessionListWindow window, GroupCall groupCall) {
        this.window = window;

        String title = String.format("PTT Sessions. Group call id: %d", groupCall.getId());
        window.setTitle(title);
        window.setData(groupCall.getPttSessions());
    }

    public static void show(GroupCall groupCall) {
        PTTSessionListWindow window = new PTTSessionListWindow();
        PTTSessionListWindowController windowController = new PTTSessionListWindowController(window, groupCall);
        windowController.show();
    }

    private void show() {
        window.show();
    }
}
