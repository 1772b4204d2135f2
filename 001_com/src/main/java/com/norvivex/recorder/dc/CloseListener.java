/*
 * Callback run by WindowController.beforeClose with the closing controller, once per registration.
 */
package com.norvivex.recorder.dc;

public interface CloseListener {
    void onClose(WindowController controller);
}
