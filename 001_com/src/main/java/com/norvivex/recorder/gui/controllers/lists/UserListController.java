/*
 * A JavaFX pane for one server, loaded from its FXML layout with itself as both root and
 * controller, that shows the server's user list and an events view. On initialization it fills the
 * host and port labels, requests the user list asynchronously, queries the recorder and GPS
 * logging states, and builds the events filter controls. Pressing apply starts four asynchronous
 * loads: individual calls, group calls, tracking data and journal records. Each result is
 * converted to EventRow objects, added to EventsManager on the FX thread, and reported to
 * listDone, which counts down blockCount and re-enables the controls after the fourth report. Once
 * all four event types have arrived, journal rows get user names resolved from the call rows, and
 * the channel dropdown and the timeline are refreshed. The date pickers and the events-list
 * listener are static, so every instance shares them.
 */
package com.norvivex.recorder.gui.controllers.lists;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.JournalRecord;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.controllers.eventsdata.ChannelRows;
import com.norvivex.recorder.gui.controllers.eventsdata.EventsTableRow;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelinePanel;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelinePanelController;
import com.norvivex.recorder.gui.controllers.lists.cells.UserListCell;
import com.norvivex.recorder.gui.controllers.userdata.UserPanelController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.ListLoadFailure;
import com.norvivex.recorder.gui.date.DatePicker;
import com.norvivex.recorder.gui.date.DatePickerType;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.models.EventsManager;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.models.UserListModel;
import com.norvivex.recorder.models.UserListNetworkManager;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.utils.UserComparator;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.util.Callback;

import org.json.JSONObject;

public class UserListController extends StackPane implements Initializable {
    /**
     * Classpath path with a leading slash, so getResource resolves it from the classpath root
     * rather than from this class's package.
     */
    private static final String LAYOUT_USER_LIST_FXML_PATH = "/layout/UserList.fxml";
    private static final Logger LOGGER = Logger.getLogger(UserListController.class.getName());
    /**
     * Holds the full list of users for this server; the list view shows a FilteredList over the
     * loaded data instead.
     */
    private final ObservableList<User> userList = FXCollections.observableArrayList();
    private final UserListNetworkManager userListNetworkManager = new UserListNetworkManager();
    private final Server server;
    private final Comparator<? super User> comparatorUserByName = new UserComparator();
    private final UserDataModel userDataModel = new UserDataModel();
    private final ConcurrentHashMap<Integer, String> userMap = new ConcurrentHashMap<>();
    /**
     * Event types whose load has finished in the current update. It is a set, so a type reported
     * twice still counts once, and it is cleared at the start of each update.
     */
    private final Set<EventRow.TYPE> receivedData = new ConcurrentSkipListSet<>();
    /**
     * Detail strings from loads that failed in the current update, shown as one notification after
     * the last load reports.
     */
    private final List<String> failedLists = new ArrayList<>();
    Button applyButton;
    ComboBox<ChannelChoice> channelCombo;
    ToggleButton toggleTimeline;
    ToggleButton toggleOnMap;
    /**
     * Number of loads still outstanding. blockUI sets it to LISTS_PER_UPDATE, eventsUpdate ignores
     * presses while it is above zero, and each finished load decrements it.
     */
    volatile int blockCount = 0;
    /**
     * The search listener reads this field on every keystroke, so it filters whichever
     * FilteredList setDataToUserListView installed last.
     */
    private FilteredList<User> filteredUserList = new FilteredList<>(userList);
    @FXML
    private TextField searchField;
    @FXML
    private Label serverNameLabel;
    @FXML
    private Label portLabel;
    @FXML
    private Label callLabel;
    @FXML
    private Label maptoolValue;
    @FXML
    private HBox topHeaderButtonHBox;
    @FXML
    private HBox topHeaderPortHBox;
    @FXML
    private HBox toggleBox;

    @FXML
    private VBox userListBottomVBox;

    @FXML
    private ListView<User> userListView;
    @FXML
    private VBox eventsFilterContainer;

    @FXML
    private VBox eventsTableContainer;
    @FXML
    private Tab tabByUsers;
    @FXML
    private Tab tabByEvents;
    @FXML
    private Label recordingLabel;
    /**
     * Run when the user list request fails.
     */
    private final Runnable closeRequestHandler;
    /**
     * Called from userListViewHandler without a null check, so it must be set before the first
     * click on the list.
     */
    private Consumer<User> onUserChosenHandler;

    /**
     * The static pickers are shared by every instance; the static block below replaces both of
     * them.
     */
    private static DatePicker eventsDatePickerFrom = new DatePicker(DatePickerType.StartDate);
    private static DatePicker eventsDatePickerTo = new DatePicker(DatePickerType.EndDate);
    private Date eventsDateFrom;
    private Date eventsDateTo;
    private final TableView<EventRow> eventsTableView;
    private ListChangeListener<EventRow> dataListener;
    /**
     * Static so that the events list receives only one listener, however many instances are
     * created.
     */
    private static ListChangeListener<EventRow> eventsListener;

    /**
     * Matches the four loads issued by eventsUpdate and the four types reported to listDone:
     * IndividualCall, GroupCall, TrackingRecord and JournalRecord.
     */
    private static final int LISTS_PER_UPDATE = 4;

    static {
        eventsDatePickerFrom = new DatePicker(DatePickerType.StartDate);
        // Starts the range three hours back: 60 * 60 * 3000 = 10,800,000 ms.
        eventsDatePickerFrom.setDateTime(new Date(new Date().getTime() - 60 * 60 * 3000));

        eventsDatePickerTo = new DatePicker(DatePickerType.EndDate);
    }

    public UserListController(final Server server,
                              final Runnable closeRequestHandler) {
        this.server = server;
        this.closeRequestHandler = closeRequestHandler;

        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_LIST_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // The table must exist before fxmlLoader.load(), because loading calls initialize, and
        // eventsInitialize adds this table to its container.
        eventsTableView = EventsManager.createTableView();
        eventsTableView.setMaxHeight(Double.MAX_VALUE);

        try {
            fxmlLoader.load();
            // Tab texts can only be set after load(), because the @FXML fields are injected during
            // loading.
            tabByEvents.setText(Globals.getStringString("tab_by_events"));
            tabByUsers.setText(Globals.getStringString("tab_by_users"));
        } catch (IOException exception) {
            LOGGER.info(Globals.getStringString("logger_message_cannot_find_fxml"));
            // Wraps the checked exception, so a missing or broken layout makes construction fail.
            throw new RuntimeException(exception);
        }
    }

    public void setOnUserChosenHandler(final Consumer<User> onUserChosenHandler) {
        this.onUserChosenHandler = onUserChosenHandler;
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        setDataToLabels();
        requestUserList();
        // The nested runLater queues the GPS state request behind the recorder state request. Both
        // results come back through callbacks that update labels and the server's recording flags.
        Platform.runLater(() -> {
            Globals.CONNECTION_MANAGER.getLoggerState(server.getHost(), server.getPort(), this::setLoggerState);
            Platform.runLater(() -> Globals.CONNECTION_MANAGER.getMaptoolLoggerState(server, this::setLoggerMaptoolState));
        });
        searchField.setPromptText(Globals.getStringString("main_search_prompt"));

        // Keeps a user if the name or the decimal user id contains the typed text. The match is
        // case-sensitive, and an empty field keeps everyone, because contains("") is true. For
        // example, typing "23" keeps user id 1234.
        searchField.textProperty().addListener(event -> filteredUserList.setPredicate(user -> {
            final String searchString = searchField.getText();
            return user.getName().contains(searchString) || String.valueOf(user.getUserId()).contains(searchString);
        }));

        // Inserts a spacer at index 1, so toggleBox must already hold at least one child from the
        // FXML.
        toggleBox.getChildren().add(1, new Label("     "));
        // Clicks are handled on the whole list view, not per cell, so userListViewHandler works
        // out what was hit.
        userListView.setOnMouseClicked(event -> userListViewHandler(event));

        eventsInitialize();
    }


    /**
     * Builds the events filter panel: the date range, the channel dropdown, and the apply and
     * toggle buttons. It also places the events table and registers the shared events listener.
     */
    private void eventsInitialize() {
        Label eventsLabel = new Label(Globals.getStringString("time_range"));
        Label eventsFromLabel = new Label(Globals.getStringString("from"));
        Label eventsToLabel = new Label(Globals.getStringString("to"));

        eventsDatePickerFrom.setMaxWidth(220.0);
        eventsDatePickerTo.setMaxWidth(220.0);

        applyButton = new Button(Globals.getStringString("apply"));
        applyButton.setOnAction((e) -> eventsUpdate());
        applyButton.setAlignment(Pos.CENTER);

        toggleTimeline = new ToggleButton(Globals.getStringString("toggleTimeline"));
        // The timeline toggle starts selected, and its style class is added to match that state.
        toggleTimeline.setSelected(true);
        toggleTimeline.setAlignment(Pos.TOP_RIGHT);
        toggleTimeline.setFocusTraversable(false);
        toggleTimeline.getStyleClass().add("toggleButton");
        toggleTimeline.getStyleClass().add("toggleSelected");
        toggleTimeline.setOnAction(event -> {
            LOGGER.info("toggleTimeline setOnAction:> " + event);
            if (toggleTimeline.isSelected()) {
                toggleTimeline.getStyleClass().add("toggleSelected");
            } else {
                toggleTimeline.getStyleClass().remove("toggleSelected");
            }
            // Forwards the toggle state to the timeline/map panel of the main window.
            Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().setTimelineVisible(toggleTimeline.isSelected());
        });

        toggleOnMap = new ToggleButton(Globals.getStringString("toggleOnMap"));
        toggleOnMap.setSelected(false);
        toggleOnMap.setAlignment(Pos.BASELINE_RIGHT);
        toggleOnMap.setFocusTraversable(false);
        toggleOnMap.getStyleClass().add("toggleButton");
        toggleOnMap.setOnAction(event -> {
            LOGGER.info("toggleOnMap setOnAction:> " + event);
            if (toggleOnMap.isSelected()) {
                toggleOnMap.getStyleClass().add("toggleSelected");
            } else {
                toggleOnMap.getStyleClass().remove("toggleSelected");
            }
            Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().setMapVisible(toggleOnMap.isSelected());
        });
        VBox labelsVBox = new VBox(eventsFromLabel, eventsToLabel);
        labelsVBox.getStyleClass().add("labelsVBox");

        VBox pickersVBox = new VBox(eventsDatePickerFrom, eventsDatePickerTo);
        pickersVBox.getStyleClass().add("pickersVBox");

        Label space = new Label();
        space.setPrefWidth(1.0);
        space.setMaxWidth(1.0);

        Label buttonSpacer = new Label("");
        buttonSpacer.setPrefWidth(20.0);
        buttonSpacer.setMaxWidth(20.0);

        HBox buttonsHBox = new HBox(applyButton, buttonSpacer, toggleTimeline, toggleOnMap);
        buttonsHBox.setAlignment(Pos.BASELINE_RIGHT);
        HBox hbox = new HBox();
        hbox.getStyleClass().add("labelsAndPickersHBox");
        hbox.getChildren().add(labelsVBox);
        hbox.getChildren().add(pickersVBox);
        channelCombo = new ComboBox<>();
        channelCombo.setMaxWidth(Double.MAX_VALUE);
        channelCombo.setVisibleRowCount(15);
        channelCombo.setFocusTraversable(false);
        channelCombo.setOnAction(event -> onChannelChosen());
        // Needs channelCombo to exist already, and eventsTableView too, because
        // refreshChannelChoices may sort it.
        refreshChannelChoices();
        HBox.setHgrow(channelCombo, Priority.ALWAYS);
        HBox filteringHBox = new HBox(6,
                new Label(Globals.getStringString("events_channel_filter")),
                channelCombo);
        filteringHBox.setAlignment(Pos.CENTER_LEFT);

        VBox vbox = new VBox(eventsLabel, hbox, filteringHBox, buttonsHBox);
        vbox.setSpacing(4.0);
        vbox.setAlignment(Pos.TOP_LEFT);
        // The preferred height is set to the screen's usable height, so the table takes as much
        // vertical room as its container allows.
        eventsTableView.setPrefHeight(Screen.getPrimary().getVisualBounds().getMaxY());
        eventsTableContainer.getChildren().add(eventsTableView);
        eventsFilterContainer.getChildren().add(vbox);
        // Added only once per JVM because the field is static. The listener goes through
        // WINDOW_MANAGER rather than this instance, so it still works for instances created later.
        if (eventsListener == null) {
            eventsListener = c -> {
                Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().updateModelAfterDelay();
                LOGGER.info("EventsManager.event: " + c);
            };
            EventsManager.getEventsObservableList().addListener(eventsListener);
        }
        eventsTableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<EventRow>) c -> {
        });
    }

    /**
     * Runs from listDone on the FX thread. Only when the counter reaches zero or below are the
     * apply button and the channel combo re-enabled.
     */
    private void unBlockOne() {
        blockCount--;
        if (blockCount <= 0) {
            Platform.runLater(() -> {
                applyButton.setDisable(false);
                channelCombo.setDisable(false);
            });
        }
    }

    /**
     * Rebuilds the dropdown. The first entry is "all channels" with a null key and the loaded
     * event count. Then comes one entry per channel row with its title and call count. The entry
     * whose key equals the current filter is reselected. If that channel is gone, the selection
     * falls back to the first entry and the filter is cleared. For example, with the filter at "x"
     * and no "x" row, current keeps a null key, Objects.equals("x", null) is false, and the filter
     * is reset.
     */
    private void refreshChannelChoices() {
        List<ChannelChoice> choices = new ArrayList<>();
        choices.add(new ChannelChoice(null, String.format(
                Globals.getStringString("events_all_channels"), EventsManager.getLoadedEvents().size())));
        for (ChannelRows.Row row : ChannelRows.of(EventsManager.getLoadedEvents()).getChannelRows()) {
            choices.add(new ChannelChoice(row.getChannelKey(),
                    TimelinePanel.channelTitle(row.getName(), row.getChannelId()) + " (" + row.getCalls() + ")"));
        }
        String chosen = EventsManager.getChannelFilter();
        ChannelChoice current = choices.get(0);
        for (ChannelChoice choice : choices) {
            // chosen is null for "all channels", so that case keeps the first entry.
            if (chosen != null && chosen.equals(choice.channelKey)) {
                current = choice;
            }
        }
        channelCombo.getItems().setAll(choices);
        channelCombo.setValue(current);
        if (!Objects.equals(chosen, current.channelKey)) {
            EventsManager.setChannelFilter(null);
            eventsTableView.sort();
        }
    }

    /**
     * A null combo value is treated as "all channels". After the filter changes, the table is
     * sorted again and the timeline is told to drop an active event that is now hidden.
     */
    private void onChannelChosen() {
        ChannelChoice choice = channelCombo.getValue();
        EventsManager.setChannelFilter(choice == null ? null : choice.channelKey);
        eventsTableView.sort();
        forgetHiddenActiveEvent();
    }

    /**
     * The main window or its timeline panel may not exist yet, so both are checked before use.
     */
    private void forgetHiddenActiveEvent() {
        MainWindowController mainWindow = Globals.WINDOW_MANAGER.getMainWindowController();
        if (mainWindow != null && mainWindow.getTimelineMapPanelController() != null) {
            mainWindow.getTimelineMapPanelController().getTimelinePanel().forgetActiveEventIfHidden();
        }
    }

    /**
     * The counter is set immediately, on the calling thread, so a second apply press is rejected
     * at once. Only the disabling of the controls is queued to the FX thread.
     */
    private void blockUI() {
        blockCount = LISTS_PER_UPDATE;
        Platform.runLater(() -> {
            applyButton.setDisable(true);
            channelCombo.setDisable(true);
        });
    }


    /**
     * Starts one full reload for the chosen date range. Stale events and failure state are cleared
     * first. Each callback hops to the FX thread, so EventsManager and the table are only touched
     * there. An empty result skips the add but still calls listDone, so the counter always counts
     * down.
     */
    private void eventsUpdate() {
        if (blockCount > 0) {
            return;
        }
        blockUI();
        receivedData.clear();
        failedLists.clear();

        TimelinePanelController timelinePanelController = Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getTimelinePanelController();
        Callback<TableView<EventRow>, TableRow<EventRow>> rowCallback =
                tableView -> {
                    // Each row is built with the server port and the timeline's audio player row.
                    return new EventsTableRow(server.getPort(), timelinePanelController.getAudioPlayerRow());
                };
        eventsTableView.setRowFactory(rowCallback);
        eventsDateFrom = eventsDatePickerFrom.getDateTime();
        eventsDateTo = eventsDatePickerTo.getDateTime();
        final DateRange dateRange = new DateRange(eventsDateFrom, eventsDateTo);
        final DataFilter dataFilter = new DataFilter();
        // The call queries filter by the server port, whereas the journal query uses an id parsed
        // from the server's gate auth string.
        dataFilter.setServerId(server.getPort());
        // Cleared before the requests go out, so rows from the previous range are not mixed with
        // the new results.
        EventsManager.clearEvents();
        userDataModel.getIndividualCallsData(FXCollections.observableArrayList(), dataFilter, dateRange, (individualCalls, e) -> {
            Platform.runLater(() -> {
                LOGGER.info("IndividualCallList process: " + individualCalls.size() + " rows" + (e == null ? "" : ", failed"));
                if (!individualCalls.isEmpty()) {
                    List<EventRow> newlist = new ArrayList<>();
                    for (IndividualCall individualCall : individualCalls) {
                        newlist.add(new EventRow(individualCall));
                    }
                    EventsManager.addEvents(newlist);
                    // Rebinds the table to the shared events list, re-applies the sort settings
                    // and sorts after each batch, so rows appear in order as each load arrives.
                    eventsTableView.setItems(EventsManager.getEventsObservableList());
                    eventsTableView.layout();
                    EventsManager.setupSortType(eventsTableView);
                    eventsTableView.sort();
                }
                listDone(EventRow.TYPE.IndividualCall, e);
            });
        });
        userDataModel.getGroupCallData(FXCollections.observableArrayList(), server, null, dateRange, Collections.singletonList(CallDataType.All), (groupCalls, exception) -> {
            Platform.runLater(() -> {
                LOGGER.info("GroupCallList process: " + groupCalls.size() + " rows" + (exception == null ? "" : ", failed"));
                if (!groupCalls.isEmpty()) {
                    List<EventRow> newlist = new ArrayList<>();
                    for (GroupCall groupCall : groupCalls) {
                        newlist.add(new EventRow(groupCall));
                    }
                    EventsManager.addEvents(newlist);
                    eventsTableView.setItems(EventsManager.getEventsObservableList());
                    eventsTableView.layout();
                    EventsManager.setupSortType(eventsTableView);
                    eventsTableView.sort();
                }
                listDone(EventRow.TYPE.GroupCall, exception);
            });
        });
        // Tracking results arrive as GroupCall objects and are wrapped the same way, but they are
        // reported as TrackingRecord, so they count as a separate type.
        userDataModel.getTrackingData(FXCollections.observableArrayList(), server, null, dateRange, Collections.singletonList(CallDataType.All), (groupCalls, exception) -> {
            Platform.runLater(() -> {
                LOGGER.info("Streams List process: " + groupCalls.size() + " rows" + (exception == null ? "" : ", failed"));
                if (!groupCalls.isEmpty()) {
                    List<EventRow> newlist = new ArrayList<>();
                    for (GroupCall groupCall : groupCalls) {
                        newlist.add(new EventRow(groupCall));
                    }
                    EventsManager.addEvents(newlist);
                    eventsTableView.setItems(EventsManager.getEventsObservableList());
                    eventsTableView.layout();
                    EventsManager.setupSortType(eventsTableView);
                    eventsTableView.sort();
                }
                listDone(EventRow.TYPE.TrackingRecord, exception);
            });
        });

        final Integer serverId = UserDataUtils.getServerIdFromGateAuthString(server.getGateAuth());
        DataFilter journalFilter = new DataFilter();
        journalFilter.setServerId(serverId);
        // Unlike the other three callbacks, this one logs no row count before processing.
        userDataModel.getJournalData(FXCollections.observableArrayList(), journalFilter, dateRange,
                (resultList, exception) -> {
                    Platform.runLater(() -> {
                        if (!resultList.isEmpty()) {
                            List<EventRow> newlist = new ArrayList<>();
                            for (JournalRecord journalRecord : resultList) {
                                newlist.add(new EventRow(journalRecord));
                            }
                            EventsManager.addEvents(newlist);
                            eventsTableView.setItems(EventsManager.getEventsObservableList());
                            eventsTableView.layout();
                            EventsManager.setupSortType(eventsTableView);
                            eventsTableView.sort();
                        }
                        listDone(EventRow.TYPE.JournalRecord, exception);
                    });
                });
    }

    /**
     * Records a failure's detail, marks the type as received and counts one load down. After the
     * last outstanding load, all failures are shown in one notification with one line per list.
     * For example, if two of four fail, the fourth call shows two lines.
     */
    private void listDone(final EventRow.TYPE listOfType, final Exception exception) {
        if (exception != null) {
            failedLists.add(ListLoadFailure.detail(exception));
        }
        this.checkUserList(listOfType);
        unBlockOne();
        if (blockCount <= 0 && !failedLists.isEmpty()) {
            Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("get_simple_user_list"), String.join("\n", failedLists));
            // Reset it so we don't repeat the failed lists on next full list update
            failedLists.clear();
        }
    }

    /**
     * Acts only once all four distinct types have arrived. It builds an id-to-name map from
     * individual calls (sender and recipient), group call listeners and emergency calls, where a
     * later row overwrites an earlier name for the same id. It then writes those names into
     * journal records, refreshes the channel dropdown and updates the timeline model.
     */
    private void checkUserList(final EventRow.TYPE loadDone) {
        receivedData.add(loadDone);
        Map<Integer, String> users = new HashMap<>();
        if (receivedData.size() >= LISTS_PER_UPDATE) {
            EventsManager.getLoadedEvents().forEach(row -> {
                if (row.getPureType() == EventRow.TYPE.IndividualCall) {
                    users.put(row.getIndividualCall().getSenderId(), row.getIndividualCall().getSenderName());
                    users.put(row.getIndividualCall().getUserId(), row.getIndividualCall().getUserName());
                } else if (row.getPureType() == EventRow.TYPE.GroupCall) {
                    for (PTTSession user : row.getGroupCall().getListeners()) {
                        users.put(user.getUserId(), user.getUserName());
                    }
                } else if (row.getPureType() == EventRow.TYPE.EmergencyCall) {
                    users.put(row.getEmergencyCall().getSenderId(), row.getEmergencyCall().getSenderName());
                }
            });
            EventsManager.getLoadedEvents().forEach(row -> {
                // Journal records are named in a second pass, so that every call row has been
                // added to the map first.
                if (row.getPureType() == EventRow.TYPE.JournalRecord) {
                    String user = users.get(row.getJournalRecord().getUserId());
                    // A missing or blank name becomes an empty string, so a name left from an
                    // earlier resolution is not kept.
                    if (user != null && user.trim().length() > 0) {
                        row.getJournalRecord().setUserName(user);
                    } else {
                        row.getJournalRecord().setUserName("");
                    }
                }
            });
            refreshChannelChoices();
            Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getTimelinePanel().updateModel();
        }
    }

    public TableView<EventRow> getEventsTableView() {
        return eventsTableView;
    }

    @FXML
    void onByUsersTabSelect(Event e) {
        if (((Tab) e.getTarget()).isSelected()) {
            MainWindowController mainWindowController = Globals.WINDOW_MANAGER.getMainWindowController();
            if (mainWindowController != null) {
                UserPanelController userPanelController = mainWindowController.getUserPanelController();
                if (userPanelController != null) {
                    Platform.runLater(() -> {
                        Globals.WINDOW_MANAGER.showUserPanel(server, null);
                    });
                }
            }
        }
    }

    @FXML
    void onByEventsTabSelect(Event e) {
        if (((Tab) e.getTarget()).isSelected()) {
            MainWindowController mainWindowController = Globals.WINDOW_MANAGER.getMainWindowController();
            if (mainWindowController != null) {
                UserPanelController userPanelController = mainWindowController.getUserPanelController();
                if (userPanelController != null) {
                    Platform.runLater(() -> {
                        Globals.WINDOW_MANAGER.showTimelineMapPanel();
                    });
                }
            }
        }
    }

    /**
     * If the click hit a cell, the handler fires only when a user is selected and the cell text is
     * not empty. A click anywhere else passes the current selection, which may be null.
     */
    private void userListViewHandler(MouseEvent event) {
        final User user = userListView.getSelectionModel().getSelectedItem();
        if (event.getPickResult().getIntersectedNode() instanceof UserListCell) {
            UserListCell userListCell = (UserListCell) event.getPickResult().getIntersectedNode();
            if (user != null && !"".equals(userListCell.getText())) {
                onUserChosenHandler.accept(user);
            }
        } else {
            onUserChosenHandler.accept(user);
        }
    }

    /**
     * Searches direct children only and returns the first one whose id equals wanted, or null if
     * none does. wanted must not be null, because equals is called on it.
     */
    private Node getChildNodeById(Pane main, String wanted) {
        ObservableList<Node> nodes = main.getChildren();
        for (int i = 0; i < nodes.size(); i++) {
            if (wanted.equals(nodes.get(i).getId())) {
                return nodes.get(i);
            }
        }
        return null;
    }

    /**
     * Walks from the grandparent pane to the child with id "contentPane", then to its child with
     * id "mainUserDataStackPane". It returns null if any step is missing or the last node is not a
     * UserPanelController. The casts assume those parents are a Pane and a BorderPane.
     */
    private UserPanelController getActualUserPanelController() {
        if (getParent() != null && getParent().getParent() != null) {

            Node mainWindowController = getChildNodeById((Pane) getParent().getParent(), "contentPane");
            if (mainWindowController == null) {
                return null;
            }

            Node userPanelController = getChildNodeById((BorderPane) mainWindowController, "mainUserDataStackPane");
            if (userPanelController instanceof UserPanelController) {
                return (UserPanelController) userPanelController;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Does nothing when the user panel cannot be found.
     */
    public void updateGPSTabStateIcon(boolean isRecording) {
        UserPanelController userPanelController = getActualUserPanelController();
        if (userPanelController != null) {
            userPanelController.updateGPSTabIcon(isRecording);
        }
    }

    /**
     * Does nothing when the user panel cannot be found.
     */
    public void updateTabStateIcon(boolean isRecording) {

        UserPanelController userPanelController = getActualUserPanelController();
        if (userPanelController != null) {
            userPanelController.updateTabIcon(isRecording);
        }
    }

    /**
     * Returns without action on an exception. Otherwise it reads logger_state.recording_state,
     * which defaults to 0 when absent, and warns if it differs from expectedState. State 1 is
     * accepted for any expected value: expected 2 with 0 warns, but expected 2 with 1 does not.
     */
    private void checkExpectedLoggerState(final int expectedState, final String responseFromServer, final Exception exception) {
        if (exception != null) {
            return;
        }

        final JSONObject loggerStateObject = new JSONObject(responseFromServer).getJSONObject("logger_state");
        int loggerState = 0;
        if (loggerStateObject.has("recording_state")) {
            loggerState = loggerStateObject.getInt("recording_state");
        }
        if (loggerState != expectedState && loggerState != 1) {
            Globals.NOTIFICATION_MANAGER.warning(Globals.getNotificationString("logger_state_not_changed"));
        }
    }

    private void setLoggerState(String value, Exception e) {
        setLoggerRecorderState(value, e);
    }

    /**
     * Reports a failed request as an error notification; otherwise the response is parsed by the
     * three-argument overload.
     */
    private void setLoggerMaptoolState(String value, Exception e) {
        if (e == null) {
            setLoggerMaptoolState(value, e, false);
        } else {
            Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("unable_get_status"), e.getMessage());
        }
    }

    /**
     * Returns true after logging and notifying when an exception is present; callers then stop
     * processing. message is placed into both the log text and the notification format.
     */
    private boolean hasEmergency(Exception exception, String message) {
        if (exception != null) {
            LOGGER.severe(String.format("Failed to " + message + ". %s", exception.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(String.format(Globals.getNotificationString("unable_operation"), message), exception.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Maps recording_state to the label and the server flag: 1 is history only and 2 is with
     * audio, both with recording on. Any other value, including the default 0 when the key is
     * absent, means off.
     */
    private void setLoggerRecorderState(String value, Exception exception) {
        if (hasEmergency(exception, "get user data from server")) {
            return;
        }
        final JSONObject loggerStateObject = new JSONObject(value).getJSONObject("logger_state");
        int loggerState = 0;
        if (loggerStateObject.has("recording_state")) {
            loggerState = loggerStateObject.getInt("recording_state");
        }
        LOGGER.info(String.format("Recorder status is %d.", loggerState));

        if (loggerState == 1) {
            server.setRecording(true);
            updateRecordingText(Globals.getStringString("state_history_only"));
        } else if (loggerState == 2) {
            server.setRecording(true);
            updateRecordingText(Globals.getStringString("state_with_audio"));
        } else {
            server.setRecording(false);
            updateRecordingText(Globals.getStringString("state_off"));
        }
    }

    private void setLoggerMaptoolState(String value, Exception exception, boolean addListener) {
        if (hasEmergency(exception, "get user data from server")) {
            return;
        }
        final JSONObject loggerStateObject = new JSONObject(value);
        // getBoolean throws a JSONException if the response has no "value" key.
        boolean loggerState = loggerStateObject.getBoolean("value");
        LOGGER.info(String.format("Maptool record status is %s.", loggerState));

        if (loggerState) {
            server.setRecordingGPS(true);
            updateMaptoolText(Globals.getStringString("state_on"));

        } else {
            server.setRecordingGPS(false);
            updateMaptoolText(Globals.getStringString("state_off"));
        }
    }


    /**
     * Requests users with an empty date range. On failure it logs and runs the close handler. On
     * success SuperUser is removed on the callback's thread before the list is handed to the FX
     * thread.
     */
    private void requestUserList() {
        final UserListModel userListModel = new UserListModel();
        userListModel.getUserList(server, DateRange.EMPTY, (result, exception) -> {
            if (exception != null) {
                LOGGER.severe(String.format("Failed to get user data from server. %s", exception.getMessage()
                ));
                closeRequestHandler.run();
                return;
            }
            findAndDeleteSuperUser(result);
            Platform.runLater(() -> setDataToUserListView(result));
        });
    }

    /**
     * Sorts by name, replaces the global user registry, and copies the users into userList. A
     * fresh FilteredList is built with no predicate, so every user shows until the search text
     * changes again.
     */
    private void setDataToUserListView(final ObservableList<User> result) {
        Collections.sort(result, comparatorUserByName);
        Globals.getUserList().clear();
        result.forEach(user -> Globals.putUser(user));
        userList.setAll(result);
        filteredUserList = new FilteredList<>(result);
        userListView.setItems(filteredUserList);
        userListView.setCellFactory(listView -> new UserListCell());
    }

    private void setDataToLabels() {
        serverNameLabel.setText(String.format("%s: %s", Globals.getStringString("label_server_host"), server.getHost()));
        portLabel.setText(String.format("%s: %s", Globals.getStringString("label_server_port"), server.getPort()));
    }

    /**
     * Matches the exact name "SuperUser". If several users match, only the last one found is
     * removed. The result says whether a user was removed.
     */
    private Boolean findAndDeleteSuperUser(ObservableList<User> userObservableList) {
        User superUser = null;
        for (User user : userObservableList) {
            if (user.getName().equals("SuperUser")) {
                superUser = user;
            }
        }
        if (superUser != null) {
            userObservableList.remove(superUser);
            LOGGER.warning("Super User was deleted from list");
            return true;
        }
        return false;
    }

    /**
     * Can be called from any thread; the label update is queued to the FX thread.
     */
    public void updateRecordingText(String inputString){
        Platform.runLater(()->callLabel.setText(Globals.getStringString("label_recorder") + " " + inputString));
    }

    /**
     * Can be called from any thread; the label update is queued to the FX thread.
     */
    public void updateMaptoolText(String inputString){
        Platform.runLater(()->maptoolValue.setText(Globals.getStringString("label_gps") + " " + inputString));
    }

    public int getServerPort(){
        return server.getPort();
    }

    public Server getServer() {
        return server;
    }

    /**
     * "InfoByUsers" selects the users tab; any other value, including null, selects the events
     * tab.
     */
    public void modeSwitch(String tabMode) {
        Platform.runLater(() -> {
            if ("InfoByUsers".equals(tabMode)) {
                tabByUsers.getTabPane().getSelectionModel().select(tabByUsers);
            } else {
                tabByEvents.getTabPane().getSelectionModel().select(tabByEvents);
            }
        });
    }
    public ObservableList<User> getUserList()
    {
        return userList;
    }

    // A channel dropdown entry; channelKey is null for the "all channels" choice.
    static final class ChannelChoice {
        final String channelKey;
        final String text;

        ChannelChoice(String channelKey, String text) {
            this.channelKey = channelKey;
            this.text = text;
        }

        /**
         * The combo box displays each entry through toString, so this text is what the dropdown
         * shows.
         */
        @Override
        public String toString() {
            return text;
        }
    }

}
