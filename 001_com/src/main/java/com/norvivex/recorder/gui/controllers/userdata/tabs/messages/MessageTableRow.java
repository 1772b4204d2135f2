/*
 * Renders one row of the message table, marking rows that hold an emergency message with the
 * "emergency" style class. A double click on such a row fetches the message's text from the
 * connection manager and shows it in a popup once the reply arrives.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;

import org.json.JSONObject;

class MessageTableRow extends TableRow<Message>{
    private static final Logger LOGGER = Logger.getLogger(MessageTableRow.class.getName());
    
    private static final String EMERGENCY_STYLE_CLASS = "emergency";
    
    public MessageTableRow(int serverId){
        setOnMouseClicked((MouseEvent event) -> {
            // Empty rows carry no item, so the isEmpty check keeps getItem() from being read on
            // them.
            if(event.getClickCount() == 2 && !isEmpty()){
                showPopUpWithMessage(serverId, getItem().getId(),
                                    event.getScreenX(), event.getScreenY());
            }
        });
    }
    
    @Override
    protected void updateItem(Message message, boolean empty){
        super.updateItem(message, empty);
        // Rows are reused for different messages, so the class must come off when a row becomes
        // empty or holds a non-emergency message, or the highlight would stay on the wrong row.
        if(empty || message == null){
            setGraphic(null);
            getStyleClass().remove(EMERGENCY_STYLE_CLASS);
        } else {
            // The contains check keeps the class from being added twice, since one remove call
            // takes off only one copy.
            if(message.isEmergency() && !getStyleClass().contains(EMERGENCY_STYLE_CLASS)){
                getStyleClass().add(EMERGENCY_STYLE_CLASS);
            }
            if(!message.isEmergency()){
                getStyleClass().remove(EMERGENCY_STYLE_CLASS);
            }
        }
    }
    
    private void showPopUpWithMessage(int port, int messageId, double x, double y){
        List<MessageDataType> dataTypes = new ArrayList<>();
        dataTypes.add(MessageDataType.Text);
        
        // Only Text data is requested, and the reply's "message" object becomes the Message shown.
        // On an exception the error is logged and notified, and no popup opens.
        Globals.CONNECTION_MANAGER.getMessage(port, messageId, dataTypes, (value, exception) -> {
            if(exception != null){
                LOGGER.severe(String.format("Failed to get message text. %s", exception.getMessage()));
                Globals.NOTIFICATION_MANAGER.error(exception);
                return;
            }
            
            Message message = Message.fromJson(new JSONObject(value).getJSONObject("message"));
            // Platform.runLater puts the popup's creation on the JavaFX application thread,
            // whatever thread runs this callback.
            Platform.runLater(() -> {
                Popup popup = new MessagePopup(getScene().getWindow(), message);
                popup.show(this, x, y);
            });
        });
    }
}
