/*
 * Builds the messages tab for one user on one server: a filter accordion above a message table, an
 * export bar, and a loading layer shown while data is fetched. Each call to update asks
 * UserDataModel for the user's messages in the current date range, and only the reply to the
 * newest request fills dataObservableList. onDateRangeChanged stores the new range and loads
 * again. The table shows that list sorted, either whole or through a FilteredList built by
 * acceptFilter from the user's filters. A non-null id list narrows every load to those message
 * ids.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.tabs.ListLoadFailure;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TabsUtil;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.scene.control.Accordion;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class MessagesTabController extends StackPane implements DateRangeListener{
    private static final Logger LOGGER = Logger.getLogger(MessagesTabController.class.getName());
    
    private final int serverId;
    private final User user;
    
    private final FilterView filterView;
    private final TableView<Message> tableView;
    private final MessageColumnFactory columnFactory = new MessageColumnFactoryImpl();
    private final ObservableList<Message> dataObservableList = FXCollections.observableArrayList();
    
    private final ExportManager exportManager = new ExportManager();
    
    private final UserDataModel userDataModel = new UserDataModel();
    
    /**
     * When non-null, only messages whose id is in this list are kept after each load. Null, passed
     * by the three-argument constructor, keeps every message.
     */
    private final List<Integer> messageListIds;
    
    private BlockLayer blockLayer;
    private DateRange dateRange;
    /**
     * Counts the calls to update so that a reply can tell whether a newer request started after
     * it. It starts at 0 and grows by one per call.
     */
    private int loads;
    
    public MessagesTabController(int serverId, User user, DateRange dateRange){
        this(serverId, user, dateRange, null);
    }
    
    public MessagesTabController(int serverId, User user, DateRange dateRange,
                                 List<Integer> messageListIds){
        this.serverId = serverId;
        this.user = user;
        this.dateRange = dateRange;
        this.messageListIds = messageListIds;
        
        // The table is built first because both the filter accordion and blockUI use it.
        tableView = createTableView();
        
        filterView = new FilterView();
        Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton().setOnAction((ActionEvent event) -> acceptFilter());
        
        //fill export buttons
        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);
        
        VBox vBox = new VBox(accordion, tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        
        // A StackPane paints later children on top, so the export view lies over the table area
        // and the block layer that update adds covers both.
        getChildren().addAll(vBox, exportView);
        getStylesheets().add(getClass().getResource("/style/UserTab.css").toExternalForm());
        
        update();
    }
    
    @Override
    public void onDateRangeChanged(DateRange dateRange){
        this.dateRange = dateRange;
        update();
    }
    
    private void handleExportButton(){
        exportManager.createMessageExport(TabsUtil.displayedRows(tableView));
        exportManager.show(getScene().getWindow());
    }
    
    private void acceptFilter(){
        // With no filters the plain list is shown again, replacing any FilteredList set earlier.
        if(filterView.getFilterList().isEmpty()){
            TabsUtil.setSortedItems(tableView, dataObservableList);
        } else {
            // The FilteredList wraps dataObservableList, so rows set by a later update are
            // filtered by this same predicate. The filter list is read again each time a message
            // is tested. Filters combine with AND: the loop stops at the first one that rejects
            // the message.
            FilteredList<Message> dataFilteredList = new FilteredList<>(dataObservableList, (Message message) -> {
                boolean ok = true;
                for(Filter filter : filterView.getFilterList()){
                    String columnHeaderName = filter.getMenuButtonColumn().getText();
                    boolean booleanValue;
                    // The match is on the column header's text against fixed names. A header that
                    // matches none of them falls to default, which keeps ok. That value is always
                    // true at that point, since the loop breaks on false, so such a filter lets
                    // every message through.
                    switch(columnHeaderName){
                        case "Id" :
                            booleanValue = FilterUtils.check(filter, String.valueOf(message.getId()));
                            break;
                        case "Sender ID" :
                            booleanValue = FilterUtils.check(filter, String.valueOf(message.getSenderId()));
                            break;
                        case "Sender name" :
                            booleanValue = FilterUtils.check(filter, message.getSenderName());
                            break;
                        case "Sender alias" :
                            booleanValue = FilterUtils.check(filter, message.getSenderAlias());
                            break;
                        case "Receiver ID" :
                            booleanValue = FilterUtils.check(filter, String.valueOf(message.getReceiverId()));
                            break;
                        case "Receiver name" :
                            booleanValue = FilterUtils.check(filter, message.getReceiverName());
                            break;
                        case "Receiver alias" :
                            booleanValue = FilterUtils.check(filter, message.getReceiverAlias());
                            break;
                        case "Type" :
                            // Type is matched against the string form of the MessageType value,
                            // not the looked-up text shown in the Type column.
                            booleanValue = FilterUtils.check(filter, String.valueOf(message.getMessageType()));
                            break;
                        case "Subtype" :
                            booleanValue = FilterUtils.check(filter, message.getSubtype().getLabel());
                            break;
                        case "Date" :
                            booleanValue = FilterUtils.check(filter, UserDataUtils.stringFromDate(message.getDate()));
                            break;
                        case "Text" :
                            booleanValue = FilterUtils.check(filter, String.valueOf(message.getText()));
                            break;
                        case "File name" :
                            booleanValue = FilterUtils.check(filter, String.valueOf(message.getFileName()));
                            break;
                        default:
                            booleanValue = ok;
                    }
                    ok = booleanValue;
                    if(!ok) break; // if one filter does not meet criteria we get (!true==false) and break
                }
                return ok;
            });
            TabsUtil.setSortedItems(tableView, dataFilteredList);
        }
    }
    
    private void update(){
        MessageFilter dataFilter = new MessageFilter();
        dataFilter.setSenderOrUserId(user.getUserId());
        dataFilter.setServerId(serverId);
        
        List<MessageDataType> dataTypes = new ArrayList<>();
        dataTypes.add(MessageDataType.Text);
        
        blockUI();
        
        // Each call takes the next number, and the callback compares it with loads. For example,
        // if two range changes raise loads to 2 and then 3, the reply for 2 sees loads 3 and
        // returns. A dropped reply also leaves the loading layer in place for the newest reply to
        // remove.
        int load = ++loads;
        
        // A new empty list is passed on each call. The whole callback runs through
        // Platform.runLater, so every change to the table and the list, and the read of loads,
        // happens on the JavaFX thread.
        userDataModel.getMessages(FXCollections.observableArrayList(), dataFilter, dataTypes, dateRange, (resultData, exception) -> Platform.runLater(() -> {
            if(load != loads){
                //it means that during processing we launched another one
                return;
            }
            
            unblockUI();
            
            if (exception != null) {
                LOGGER.severe(String.format("Failed to get message list. %s", exception.getMessage()));
                // On failure ListLoadFailure receives the table, the current rows, the export bar
                // and the exception. The method then returns before the id filter and the re-sort.
                ListLoadFailure.replaceRows(tableView, dataObservableList, exportManager.getExportHView(), exception);
                return;
            }
            ListLoadFailure.clear(tableView);
            if(messageListIds != null){
                ArrayList<Message> list = new ArrayList<>();
                for(Message message : resultData){
                    // contains on a List scans it, so this step costs the number of results times
                    // the number of ids.
                    if(messageListIds.contains(message.getId())){
                        list.add(message);
                    }
                }
                dataObservableList.setAll(list);
            } else {
                dataObservableList.setAll(resultData);
            }
            
            // Export stays disabled while no message is loaded. The count comes from the
            // unfiltered list, so rows hidden by a filter still count.
            exportManager.getExportHView().disableExportButtons(dataObservableList.isEmpty());
            
            // The table re-sorts by its current sort order, so new rows follow that order rather
            // than the order the model returned.
            tableView.layout();
                // Force a re-sort
            tableView.sort();
        }));
    }
    
    private TableView<Message> createTableView(){
        TableView<Message> result = new TableView<>();
        result.setId("tableView");
        result.setRowFactory((TableView<Message> table) -> new MessageTableRow(serverId));
        
        fillWithColumns(result);
        // Column 0 is the Id column, added first in fillWithColumns, so changing the column order
        // also changes the default sort.
        TabsUtil.setDefaultSort(result, result.getColumns().get(0));
        TabsUtil.setSortedItems(result, dataObservableList);
        
        return result;
    }
    
    private void fillWithColumns(TableView<Message> result){
        // Each width is a fixed share of the table's width. The twelve shares add up to 0.88, so
        // on a 1000-pixel table the Id column gets 50 pixels, the sender ID column 40, and about
        // 120 pixels stay unassigned.
        result.getColumns().addAll(
            columnFactory.createIdColumn(result.widthProperty().multiply(0.05)),
            columnFactory.createSenderIdColumn(result.widthProperty().multiply(0.04)),
            columnFactory.createSenderNameColumn(result.widthProperty().multiply(0.1)),
            columnFactory.createSenderAliasColumn(result.widthProperty().multiply(0.1)),
            columnFactory.createReceiverIdColumn(result.widthProperty().multiply(0.04)),
            columnFactory.createReceiverNameColumn(result.widthProperty().multiply(0.1)),
            columnFactory.createReceiverAliasColumn(result.widthProperty().multiply(0.1)),
            
            columnFactory.createTypeColumn(result.widthProperty().multiply(0.05)),
            columnFactory.createSubtypeColumn(result.widthProperty().multiply(0.05)),
            columnFactory.createDateColumn(result.widthProperty().multiply(0.05)),
            columnFactory.createTextColumn(result.widthProperty().multiply(0.1)),
            columnFactory.createFileNameColumn(result.widthProperty().multiply(0.1))
        );
    }
    
    /**
     * Synchronized and guarded by the null check, so a second call during a load adds no second
     * layer. The table stays disabled until unblockUI runs.
     */
    private synchronized void blockUI(){
        if(blockLayer != null) return;
        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.getStringString("loading"));
        getChildren().add(blockLayer);
    }
    
    /**
     * Returns at once when no layer is shown, so extra calls change nothing.
     */
    private synchronized void unblockUI(){
        if(blockLayer == null) return;
        tableView.setDisable(false);
        getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
