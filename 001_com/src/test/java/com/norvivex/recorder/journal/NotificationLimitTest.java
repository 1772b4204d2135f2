package com.norvivex.recorder.journal;

import com.norvivex.recorder.Fx;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Error dialogs with an exception: an identical one is not opened twice, and no more than the
 * burst limit open in the burst window; plain messages are not limited.
 */
class NotificationLimitTest {

    @Test
    void repeatsAndBurstsOfErrorDialogsAreLimited() throws Exception {
        Fx.start();
        StandardUserNotificationManger notifications = new StandardUserNotificationManger(2, 60_000);
        IllegalStateException same = new IllegalStateException("same");
        notifications.error("first", same);
        notifications.error("first", new IllegalStateException("same"));
        notifications.error("second", new IllegalStateException("other"));
        notifications.error("third", new IllegalStateException("third"));
        notifications.error("plain message");
        Fx.waitFor("the dialogs", 10_000, () -> Fx.dialogs().size() == 3);
        Thread.sleep(500);
        Fx.run(() -> {
            assertEquals(3, Fx.dialogs().size());
            assertTrue(Fx.dialogs().stream().noneMatch(d -> "third".equals(d.getHeaderText())));
        });
        while (Fx.call(() -> !Fx.dialogs().isEmpty())) {
            Fx.run(() -> {
                DialogPane pane = Fx.dialogs().get(0);
                ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            });
        }
    }
}
