/*
 * Declares the columns a messages table can be built from, one factory method per message field,
 * each typed by the value its cells display. Every method takes a DoubleBinding named
 * widthProperty, and callers pick which columns to create and in what order. The shown interface
 * fixes only the column value types: ids are Integer, names, aliases, type and text are String,
 * the date is a Date and the subtype a MessageSubtype.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.MessageSubtype;

import java.util.Date;

import javafx.beans.binding.DoubleBinding;
import javafx.scene.control.TableColumn;

public interface MessageColumnFactory {
	TableColumn<Message,Integer> createIdColumn(DoubleBinding widthProperty);
	TableColumn<Message,Integer> createSenderIdColumn(DoubleBinding widthProperty);
	TableColumn<Message,String> createSenderNameColumn(DoubleBinding widthProperty);
	TableColumn<Message,String> createSenderAliasColumn(DoubleBinding widthProperty);
	TableColumn<Message,Date> createDateColumn(DoubleBinding widthProperty);
	TableColumn<Message,Integer> createReceiverIdColumn(DoubleBinding widthProperty);
	TableColumn<Message,String> createReceiverNameColumn(DoubleBinding widthProperty);
	TableColumn<Message,String> createReceiverAliasColumn(DoubleBinding widthProperty);
	TableColumn<Message,String> createTypeColumn(DoubleBinding widthProperty);
	TableColumn<Message, MessageSubtype> createSubtypeColumn(DoubleBinding widthProperty);
	TableColumn<Message,String> createTextColumn(DoubleBinding widthProperty);
	/**
	 * This column's value is the whole Message rather than a String, so a cell such as FileCell
	 * can read both the file name and the deleted flag.
	 */
	TableColumn<Message, Message> createFileNameColumn(DoubleBinding widthProperty);
}
