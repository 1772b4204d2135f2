/*
 * Base for window controllers that ties a window to a FrameState keyed by getId: afterShow
 * restores placement and starts tracking, while beforeClose saves, stops tracking, notifies the
 * frame, clears its content and then calls close listeners in registration order.
 */
package com.norvivex.recorder.dc;

import java.util.ArrayList;
import java.util.List;

public abstract class WindowController {
    private final List<CloseListener> closeListeners;
    private FrameState frameState;

    public WindowController() {
        this.closeListeners = new ArrayList<>();
    }

    public abstract String getId();
    public abstract NorvivexWindow getWindow();

    public void addCloseListener(CloseListener closeListener) {
        this.closeListeners.add(closeListener);
    }

    public void beforeShow() {

    }

    public void afterShow() {
        this.frameState = new FrameState(getWindow(), getId());

        this.frameState.restore(getWindow().isResizable());

        this.frameState.start();
    }

    /**
     * Before afterShow has run frameState is null, so closing skips saving and goes straight to
     * the frame cleanup.
     */
    public void beforeClose() {
        if (this.frameState != null) {
            this.frameState.save();

            this.frameState.stop();
        }

        if (getWindow().getFrame() != null) {
            getWindow().getFrame().onParentWindowClose();
        }

        getWindow().setContent(null);

        for (CloseListener closeListener: this.closeListeners) {
            closeListener.onClose(this);
        }
    }

    public void close() {

    }
}
