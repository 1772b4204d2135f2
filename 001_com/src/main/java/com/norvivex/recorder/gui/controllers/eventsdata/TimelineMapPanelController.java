/*
 * Vertical split pane that holds a timeline panel and a map panel built for the same server, and
 * lets callers show or hide each one. At first only the timeline is present; the map controller is
 * built up front but joins the items only through setMapVisible. The getters pass through to the
 * panels that each controller wraps.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.onmap.OnmapPanel;
import com.norvivex.recorder.gui.controllers.onmap.OnmapPanelController;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;

public class TimelineMapPanelController extends SplitPane {

    public TimelineMapPanelController(Server server) {
        super();

        setOrientation(Orientation.VERTICAL);

        timelinePanelController = new TimelinePanelController(server);
        onmapPanelController = new OnmapPanelController(server);

        getItems().add(timelinePanelController);
    }

    public TimelinePanel getTimelinePanel() {
        return timelinePanelController.getTimelinePanel();
    }

    public OnmapPanel getOnMapPanel() {
        return onmapPanelController.getOnmapPanel();
    }

    public void setMapVisible(boolean visible) {
        if (visible) {
            // Index 0 puts the map above the timeline, while setTimelineVisible appends the
            // timeline at the end, below whatever is present.
            getItems().add(0, onmapPanelController);
        } else {
            getItems().remove(onmapPanelController);
        }
    }

    public void setTimelineVisible(boolean visible) {
        if (visible) {
            getItems().add(timelinePanelController);
        } else {
            getItems().remove(timelinePanelController);
        }
    }

    public TimelinePanelController getTimelinePanelController() {
        return timelinePanelController;
    }

    /**
     * Delegates to the timeline panel's delayed model update.
     */
    public void updateModelAfterDelay() {
        getTimelinePanel().updateModelAfterDelay();
    }

    // STATE
    public TimelinePanelController timelinePanelController;
    public OnmapPanelController onmapPanelController;
}
