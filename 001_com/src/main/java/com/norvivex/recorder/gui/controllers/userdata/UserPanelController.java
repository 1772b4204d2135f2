/*
 * A JavaFX panel that loads its layout from an FXML file, with itself as both root and controller.
 * It shows a user's name, id, last GPS position and last connection, and hosts tabs of per-user
 * data filtered by a start/end date range. The no-argument constructor builds a disabled, frosted
 * placeholder; the server-and-user constructor builds the live panel. During loading, initialize
 * fills the labels, asks UserDataModel for connection history, and wires tab selection so that
 * each selected tab gets a freshly built controller, which also becomes the date-range listener.
 * Apply checks the range and forwards it only to that current listener, while GPS updates arrive
 * through onGpsTabUpdated.
 */
package com.norvivex.recorder.gui.controllers.userdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.controllers.userdata.tabs.UserTabHeaderView;
import com.norvivex.recorder.gui.controllers.userdata.tabs.channel.ChannelTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.connection.ConnectionTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.emergency.EmergencyCallsController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.gps.GpsTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.gps.GpsTabUpdateListener;
import com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall.GroupCallTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call.IndividualCallTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.messages.MessagesTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.names.NamesTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.tracking.TrackingTabController;
import com.norvivex.recorder.gui.date.DatePicker;
import com.norvivex.recorder.gui.date.DatePickerType;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Implements GpsTabUpdateListener because the GPS tab controller is handed this panel and can push
 * new positions into the last-position label.
 */
public class UserPanelController extends StackPane implements Initializable, GpsTabUpdateListener {
    public static final double MAX_DATE_PICKER_WIDTH = 220;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    public static final long HOUR = 60 * 60 * 1000;
    public static final String LABELS_VBOX_STYLECLASS_NAME = "labelsVBox";
    public static final String PICKERS_VBOX_STYLECLASS_NAME = "pickersVBox";
    public static final String LABELS_AND_PICKERS_VBOX_STYLECLASS_NAME = "labelsAndPickersHBox";

    private static final String LAYOUT_USER_DATA_FXML_PATH = "/layout/UsersData.fxml";
    private static final Logger LOGGER = Logger.getLogger(UserPanelController.class.getName());

    private static Date previousStartDatePickerDate, previousEndDatePickerDate;

    /**
     * The pickers are static, so every panel instance shares the same two controls and their
     * values. A range chosen in one panel is still set when another panel opens.
     */
    private static DatePicker startDatePicker = new DatePicker(DatePickerType.StartDate);
    private static DatePicker endDatePicker = new DatePicker(DatePickerType.EndDate);

    private Button applyButton;

    private final boolean dummyFlag;        // true for the disabled placeholder panel
    private User user;
    private Server server;

    //@formatter:off
    @FXML private Label userLabel, userServerIdLabel, userIdLabel, lastPosLabel, lastConnectionLabel;
    @FXML private ImageView copyLastPositionIcon;
    @FXML private VBox userGpsTabVBox, userChannelTabVBox, userNamesTabVBox, userConnectionsTabVBox;
    @FXML private TabPane tabPane;
    @FXML private Button exportToCsvButton;
    @FXML private Tab  gpsTab, channelsTab, trackingTab, namesTab, connectionTab, indCallTab, groupCallTab, messageListTab, emergencyCallListTab;
    @FXML private VBox datePickerContainer;
    //@formatter:on

    private DateRangeListener dateRangeListener;

    /**
     * Tab header views are created in updateTabPane. They stay null on a placeholder panel and
     * before initialize has run, and the icon update methods need them to be set.
     */
    private UserTabHeaderView userTabHeaderViewGPS = null;
    private UserTabHeaderView userTabHeaderViewChannel = null;
    private UserTabHeaderView userTabHeaderViewNames = null;
    private UserTabHeaderView userTabHeaderViewTracking = null;
    private UserTabHeaderView userTabHeaderViewConnection = null;
    private UserTabHeaderView userTabHeaderViewGroupCall = null;
    private UserTabHeaderView userTabHeaderViewEmergencyCall = null;


    static {
        // The static block creates new pickers over those from the field initializers. It presets
        // the start to three hours before class loading, which is now minus 3 * 3,600,000 =
        // 10,800,000 ms. The end picker gets no preset here.
        startDatePicker = new DatePicker(DatePickerType.StartDate);
        startDatePicker.setDateTime(new Date(new Date().getTime() - 3 * HOUR));
        endDatePicker = new DatePicker(DatePickerType.EndDate);
    }

    /**
     * FXMLLoader.load calls initialize on this object, so dummyFlag must be set before load.
     * setupDatePickers runs after load because datePickerContainer is only injected during load.
     */
    public UserPanelController () {
        dummyFlag = true;
        setDisable(true);

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_DATA_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.getStringString("logger_message_cannot_find_fxml"));

            // The failure is rethrown unchecked, so a missing layout stops the panel from being
            // built at all.
            throw new RuntimeException(exception);
        }

        setupDatePickers();

    }

    /**
     * server and user are assigned before load because initialize, called from inside load, reads
     * both to fill the labels and build the tabs.
     */
    public UserPanelController (final Server server, final User user) {
        dummyFlag = false;
        this.server = server;
        this.user = user;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_DATA_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.getStringString("logger_message_cannot_find_fxml"));

            throw new RuntimeException(exception);
        }

        setupDatePickers();
    }

    @Override
    public void initialize ( final URL location, final ResourceBundle resources ) {
        // Order matters here. The labels get "-" placeholders first, so they show something until
        // the asynchronous GPS and connection results arrive.
        if (!dummyFlag) {
            updateUserInfoLabels();

            //set default last position
            setLastPosition("-");

            updateLastPositionLabel();
            setupCopyLastPositionIcon();

            // set default last connection
            setLastConnection("-", "-");

            updateLastConnectionLabel();
            updateTabPane();

        } else
            setEffect(Globals.FROST_EFFECT);
    }

    @Override
    public void onGpsTabUpdated ( int userId, List<GpsPosition> points ) {
        // Updates are ignored for a panel without a user, for a different user id, and for empty
        // lists, so an empty result never clears the position already shown.
        if (user == null)
            return;

        if (user.getUserId() != userId)
            return;

        if (points.size() == 0)
            return;

        GpsPosition lastPosition = UserDataUtils.lastPositionFromList(points);

        setLastPosition(UserDataUtils.gpsPositionToString(lastPosition));
    }

    /**
     * The Apply button is disabled for two seconds by a background thread, with both toggles
     * posted to the FX thread. This cooldown starts even when no listener is set or the range is
     * rejected.
     */
    public void onDateRangeChanged () {
        new Thread(() -> {
            Platform.runLater(() -> applyButton.setDisable(true));
            try{
                Thread.sleep(2000);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            Platform.runLater(() -> applyButton.setDisable(false));
        }).start();

        // Nothing is forwarded until some tab has been selected and has registered itself as the
        // listener.
        if (dateRangeListener == null) {
            return;
        }

        // The order check applies only when both times are positive, so a picker giving an epoch
        // time of 0 or earlier skips validation. Example: start 10:00 and end 09:00 on the same
        // day shows the warning and returns without notifying the listener.
        if(getDateRange().getStartDate().getTime() > 0 && getDateRange().getEndDate().getTime() > 0) {
            if (getDateRange().getStartDate().getTime() > getDateRange().getEndDate().getTime()) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Date error");
                alert.setHeaderText("Date error");
                alert.setContentText("End date must be greater than start date");

                // The dialog's window is reached through its scene so that the application icon
                // can be added before showing.
                Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
                alertStage.getIcons().add(Globals.MAIN_ICON);

                alert.show();
                return;
            }
        }

        // Only the selected tab's controller gets the new range. Other tabs see it when next
        // selected, because their controllers are rebuilt from getDateRange.
        dateRangeListener.onDateRangeChanged(getDateRange());
    }

    /**
     * Builds the title, the From/To labels, the two shared pickers and a new Apply button into one
     * VBox appended to datePickerContainer. The button is kept in applyButton so
     * onDateRangeChanged can disable and re-enable it.
     */
    private void setupDatePickers () {
        Label titleLabel = new Label(Globals.getStringString("time_range"));
        Label fromLabel = new Label(Globals.getStringString("from"));
        Label toLabel = new Label(Globals.getStringString("to"));

        startDatePicker.setMaxWidth(MAX_DATE_PICKER_WIDTH);
        endDatePicker.setMaxWidth(MAX_DATE_PICKER_WIDTH);

        applyButton = new Button(Globals.getStringString("apply"));
        applyButton.setOnAction(event -> onDateRangeChanged());
        applyButton.setAlignment(Pos.CENTER);

        VBox labelsVBox = new VBox(fromLabel, toLabel);
        labelsVBox.getStyleClass().add(LABELS_VBOX_STYLECLASS_NAME);

        VBox pickersVBox = new VBox(startDatePicker, endDatePicker);
        pickersVBox.getStyleClass().add(PICKERS_VBOX_STYLECLASS_NAME);

        HBox labelsAndPickersHBox = new HBox();
        labelsAndPickersHBox.getStyleClass().add(LABELS_AND_PICKERS_VBOX_STYLECLASS_NAME);
        labelsAndPickersHBox.getChildren().add(labelsVBox);
        labelsAndPickersHBox.getChildren().add(pickersVBox);

        VBox vBox = new VBox(titleLabel, labelsAndPickersHBox, applyButton);
        vBox.setSpacing(5);
        vBox.setAlignment(Pos.CENTER);

        datePickerContainer.getChildren().add(vBox);
    }

    private void updateUserInfoLabels () {
        // Reached only for a live panel, so user is set here.
        userLabel.setText(String.format("%s: %s", Globals.getStringString("label_user_info_username"),user.getName()));
        userIdLabel.setText(String.format("%s: %s", Globals.getStringString("label_user_info_id"), user.getUserId()));
    }

    private void updateLastPositionLabel () {
        // Runs the GPS handler with an empty list and no exception, so the label is rebuilt from
        // what UserDataUtils returns for no positions. The handler posts again with runLater, so
        // the work is deferred twice.
        Platform.runLater(() -> this.onGPSDataUpdated(FXCollections.observableArrayList(), null));
    }

    /**
     * The exception argument is not read; only the list is used.
     */
    private void onGPSDataUpdated (
            final ObservableList<GpsPosition> gpsObservableList,
            final Exception exception ) {
        Platform.runLater(() -> {
            GpsPosition lastPosition = UserDataUtils.lastPositionFromList(gpsObservableList);

            setLastPosition(UserDataUtils.gpsPositionToString(lastPosition));
        });

    }

    private void setLastPosition ( final String lastPosition ) {
        String text = String.format("%s: %s", Globals.getStringString("label_gps_last"), lastPosition);
        lastPosLabel.setText(text);
        // The tooltip repeats the full text so that a label cut short in the layout can still be
        // read.
        lastPosLabel.setTooltip(new Tooltip(text));
    }

    private void setupCopyLastPositionIcon () {
        // The copied text is the whole label, including its localized prefix, not just the
        // coordinates.
        copyLastPositionIcon.setOnMouseClicked(event -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();

            // set text
            content.putString(lastPosLabel.getText());
            clipboard.setContent(content);
        });
        Tooltip.install(copyLastPositionIcon, new Tooltip(Globals.getStringString("copy")));
    }

    private void updateLastConnectionLabel () {
        List<UserDataType> includedData = new ArrayList<>();
        includedData.add(UserDataType.Connected);
        includedData.add(UserDataType.Disconnected);

        // DateRange.EMPTY is passed instead of the picker range, so the last-connection label does
        // not follow the date pickers.
        DateRange dateRange = DateRange.EMPTY;

        // onUserDataUpdated posts its work to the FX thread before touching the labels.
        new UserDataModel().getUserData(server, user, includedData, dateRange,
                ( resultJSON, exception ) -> this.onUserDataUpdated(resultJSON, exception));
    }

    private void onUserDataUpdated ( final String resultJSON, final Exception exception ) {
        Platform.runLater(() -> {
            // On an error or an empty response, the "-" placeholders set in initialize stay
            // visible.
            if (exception != null || resultJSON.isEmpty()) {
                return;
            }

            List<ConnectionChange> connectionChanges = UserDataUtils.createConnectionList(resultJSON);

            if (connectionChanges.size() > 0) {
                // The final entry of the parsed list supplies both times. An empty list leaves the
                // label unchanged.
                ConnectionChange connectionChange = connectionChanges.get(connectionChanges.size() - 1);
                String connected = UserDataUtils.stringFromDate(connectionChange.getConnected());
                String disconnected = UserDataUtils.stringFromDate(connectionChange.getDisconnected());

                setLastConnection(connected, disconnected);
            }
        });
    }

    private void setLastConnection ( final String connected, final String disconnected ) {
        String text = String.format("%s: %s / %s",
                Globals.getStringString("last_connection"),
                connected, disconnected);

        lastConnectionLabel.setText(text);
    }

    /**
     * The GPS tab has its own method because its header follows server.isRecordingGPS, not
     * server.isRecording.
     */
    public void updateGPSTabIcon ( boolean isRecording ) {
        userTabHeaderViewGPS.setIconState(isRecording);
    }

    /**
     * Updates the six header views built from server.isRecording. The individual-call and messages
     * tabs carry plain text and have no icon to update.
     */
    public void updateTabIcon ( boolean isRecording ) {
        userTabHeaderViewChannel.setIconState(isRecording);
        userTabHeaderViewNames.setIconState(isRecording);
        userTabHeaderViewTracking.setIconState(isRecording);
        userTabHeaderViewConnection.setIconState(isRecording);
        userTabHeaderViewGroupCall.setIconState(isRecording);
        userTabHeaderViewEmergencyCall.setIconState(isRecording);
    }

    private void updateTabPane () {
        String GPS_TEXT = Globals.getStringString("label_user_gps_tab");
        String CHANNELS_TEXT = Globals.getStringString("label_user_channels_tab");
        String NAMES_TEXT = Globals.getStringString("label_user_names_tab");
        String TRACKING_TEXT = Globals.getStringString("label_user_tracking_tab");
        String CONNECTIONS_STATS_TEXT = Globals.getStringString("label_user_connections_stats_tab");
        String INDIVIDUAL_CALL_TEXT = Globals.getStringString("label_user_individual_call");
        String GROUP_CALLS_TEXT = Globals.getStringString("label_user_group_call");
        String EMERGANCY_CALLS_TEXT = Globals.getStringString("label_user_emergency_call");
        String MESSAGES_TEXT = Globals.getStringString("label_user_message");

        indCallTab.setText(INDIVIDUAL_CALL_TEXT);
        messageListTab.setText(MESSAGES_TEXT);

        // Each header starts from the server's recording state at this moment; later changes come
        // only through the two icon update methods.
        userTabHeaderViewGPS = new UserTabHeaderView(GPS_TEXT, server.isRecordingGPS());
        userTabHeaderViewChannel = new UserTabHeaderView(CHANNELS_TEXT, server.isRecording());
        userTabHeaderViewNames = new UserTabHeaderView(NAMES_TEXT, server.isRecording());
        userTabHeaderViewTracking = new UserTabHeaderView(TRACKING_TEXT, server.isRecording());
        userTabHeaderViewConnection = new UserTabHeaderView(CONNECTIONS_STATS_TEXT, server.isRecording());
        userTabHeaderViewGroupCall = new UserTabHeaderView(GROUP_CALLS_TEXT, server.isRecording());
        userTabHeaderViewEmergencyCall = new UserTabHeaderView(EMERGANCY_CALLS_TEXT, server.isRecording());

        gpsTab.setGraphic(userTabHeaderViewGPS);
        channelsTab.setGraphic(userTabHeaderViewChannel);
        namesTab.setGraphic(userTabHeaderViewNames);
        trackingTab.setGraphic(userTabHeaderViewTracking);
        connectionTab.setGraphic(userTabHeaderViewConnection);
        groupCallTab.setGraphic(userTabHeaderViewGroupCall);
        emergencyCallListTab.setGraphic(userTabHeaderViewEmergencyCall);

        // The listener is registered before the group-call tab is selected at the end of this
        // method, so that selection builds its controller. If the group-call tab was already
        // selected, the selected-item property does not change and no controller is built.
        ReadOnlyObjectProperty<Tab> selectProperty = tabPane.getSelectionModel().selectedItemProperty();
        // Every selection builds a new controller for that tab, replaces the tab's content and
        // makes the controller the dateRangeListener. Switching back to a tab therefore reloads it
        // with the current picker range instead of reusing the old view.
        selectProperty.addListener(( ObservableValue<? extends Tab> observable, Tab oldTab, Tab selectedTab ) -> {
            DateRange dateRange = getDateRange();

            if (selectedTab == gpsTab) {
                GpsTabController controller = new GpsTabController(server, user, this, dateRange);

                dateRangeListener = controller;
                gpsTab.setContent(controller);
            } else if (selectedTab == channelsTab) {
                ChannelTabController controller = new ChannelTabController(server, user, dateRange);

                channelsTab.setContent(controller);
                dateRangeListener = controller;
            } else if (selectedTab == trackingTab) {
                TrackingTabController controller = new TrackingTabController(server, user, dateRange);

                trackingTab.setContent(controller);
                dateRangeListener = controller;
            } else if (selectedTab == namesTab) {
                NamesTabController controller = new NamesTabController(server, user, dateRange);

                dateRangeListener = controller;
                namesTab.setContent(controller);
            } else if (selectedTab == connectionTab) {
                ConnectionTabController controller = new ConnectionTabController(server, user, dateRange);

                connectionTab.setContent(controller);
                dateRangeListener = controller;
            } else if (selectedTab == indCallTab) {
                IndividualCallTabController controller = new IndividualCallTabController(server, user, dateRange);

                indCallTab.setContent(controller);
                dateRangeListener = controller;
            } else if (selectedTab == groupCallTab) {
                GroupCallTabController controller = new GroupCallTabController(server, user, dateRange);

                groupCallTab.setContent(controller);
                dateRangeListener = controller;
            } else if (selectedTab == messageListTab) {
                // The messages controller receives the server port rather than the Server object.
                MessagesTabController controller = new MessagesTabController(server.getPort(), user, dateRange);
                messageListTab.setContent(controller);

                dateRangeListener = controller;
            } else if (selectedTab == emergencyCallListTab) {
                EmergencyCallsController controller = new EmergencyCallsController(server, user, dateRange);
                emergencyCallListTab.setContent(controller);

                dateRangeListener = controller;
            }
        });

        // make some default selection
        tabPane.getSelectionModel().select(groupCallTab);

    }

    private DateRange getDateRange () {
        // Reads both shared pickers at call time, so callers see whatever range is entered at that
        // moment, whether or not Apply was pressed.
        return new DateRange(startDatePicker.getDateTime(), endDatePicker.getDateTime());
    }

    public User getUser() {
        return user;
    }
}
