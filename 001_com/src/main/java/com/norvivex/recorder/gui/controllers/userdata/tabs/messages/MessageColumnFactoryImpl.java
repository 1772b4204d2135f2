/*
 * Builds the columns of the message table, with one factory method per column. Each method returns
 * a TableColumn whose header text is looked up by key through Globals.getStringString and whose
 * preferred width is bound to the DoubleBinding the caller passes in. Most columns read one
 * Message property by name through PropertyValueFactory. The type, subtype and file-name columns
 * compute their cell value in a lambda instead, and the date, subtype and file-name columns also
 * install their own cell to render that value. Because the width is bound rather than set, each
 * column resizes whenever the binding's source changes, such as a table width times a fraction.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.MessageSubtype;
import com.norvivex.recorder.data.MessageType;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TabsUtil;

import java.util.Date;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class MessageColumnFactoryImpl implements MessageColumnFactory{
    
    @Override
    public TableColumn<Message, Integer> createIdColumn(DoubleBinding multiply){
        TableColumn<Message, Integer> result = new TableColumn<>(Globals.getStringString("user_column_name_id"));
        
        // PropertyValueFactory resolves the name "id" by reflection against Message, looking for
        // idProperty() or else getId(). Renaming that getter leaves the column empty instead of
        // failing to compile.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));
        // A bound property can no longer be set directly, so any later width change must go
        // through the binding's source.
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, Integer> createSenderIdColumn(DoubleBinding multiply){
        TableColumn<Message, Integer> result = new TableColumn<>(Globals.getStringString("user_column_name_sender_id"));
        
        result.setCellValueFactory(new PropertyValueFactory<>("senderId"));
        // The sender ID and receiver ID columns are the only ones that also pass through
        // TabsUtil.setColumnSize, called here before the width is bound.
        TabsUtil.setColumnSize(result);
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, String> createSenderNameColumn(DoubleBinding multiply){
        TableColumn<Message, String> result = new TableColumn<>(Globals.getStringString("user_column_name_sender_name"));
        
        result.setCellValueFactory(new PropertyValueFactory<>("senderName"));
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, String> createSenderAliasColumn(DoubleBinding multiply){
        TableColumn<Message, String> result = new TableColumn<>(Globals.getStringString("user_column_name_sender_alias"));
        
        result.setCellValueFactory(new PropertyValueFactory<>("senderAlias"));
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }

    
    @Override
    public TableColumn<Message, Date> createDateColumn(DoubleBinding multiply){
        TableColumn<Message, Date> result = new TableColumn<>(Globals.getStringString("user_column_name_date"));
        
        result.setCellValueFactory(new PropertyValueFactory<>("date"));
        // The value stays a Date, so the table sorts by time while DateCell decides the displayed
        // text. The lambda makes a fresh cell on each call because the table creates and reuses
        // its cells itself.
        result.setCellFactory(column -> new DateCell<>());
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, Integer> createReceiverIdColumn(DoubleBinding multiply){
        TableColumn<Message, Integer> result = new TableColumn<>(Globals.getStringString("user_column_name_receiver_id"));
        
        result.setCellValueFactory(new PropertyValueFactory<>("receiverId"));
        TabsUtil.setColumnSize(result);
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, String> createReceiverNameColumn(DoubleBinding multiply){
        TableColumn<Message, String> result = new TableColumn<>(Globals.getStringString("user_column_name_receiver_name"));
        
        result.setCellValueFactory(new PropertyValueFactory<>("receiverName"));
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, String> createReceiverAliasColumn(DoubleBinding multiply){
        TableColumn<Message, String> result = new TableColumn<>(Globals.getStringString("user_column_name_receiver_alias"));
        
        result.setCellValueFactory(new PropertyValueFactory<>("receiverAlias"));
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, String> createTypeColumn(DoubleBinding multiply){
        TableColumn<Message, String> result = new TableColumn<>(Globals.getStringString("user_column_name_type"));
        
        // The cell value is a new, unbound property computed on each call: Group gives the
        // "type_group" text and any other MessageType gives "type_individual". Because the value
        // is the looked-up text, sorting on this column follows that text.
        result.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getMessageType().
                equals(MessageType.Group) ? Globals.getStringString("type_group") : Globals.getStringString("type_individual")));
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, MessageSubtype> createSubtypeColumn(DoubleBinding multiply){
        TableColumn<Message, MessageSubtype> result = new TableColumn<>(Globals.getStringString("user_column_name_subtype"));
        
        // The subtype object itself becomes the value, and SubtypeCell decides how it is shown.
        result.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getSubtype()));
        result.setCellFactory(column -> new SubtypeCell<>());
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, String> createTextColumn(DoubleBinding multiply){
        TableColumn<Message, String> result = new TableColumn<>(Globals.getStringString("user_column_name_text"));
        
        result.setCellValueFactory(new PropertyValueFactory<>("text"));
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
    
    @Override
    public TableColumn<Message, Message> createFileNameColumn(DoubleBinding multiply){
        TableColumn<Message, Message> result = new TableColumn<>(Globals.getStringString("user_column_name_filename"));
        
        // The whole Message is the value, so FileCell can read any of its fields rather than a
        // single property.
        result.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue()));
        result.setCellFactory(column -> new FileCell<>());
        result.prefWidthProperty().bind(multiply);
        
        return result;
    }
}
