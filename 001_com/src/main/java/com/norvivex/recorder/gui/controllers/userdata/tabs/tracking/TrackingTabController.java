/*
 * Shows one user's tracked group calls on one server in a table you can sort and filter, with an
 * audio player row below it and an export bar that includes a merge checkbox. The constructor
 * chooses between two modes. With no call ids, it loads all tracking data in the current date
 * range through UserDataModel. With call ids, it fetches each call separately from the connection
 * manager and adds each one as it arrives. Replies are applied on the JavaFX thread to
 * dataObservableList, which the table, the filters and the export read. Date-range loads use a
 * counter to drop stale replies, and a loading layer disables the table while they run.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.tracking;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.JsonOperations;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.controllers.userdata.tabs.ListLoadFailure;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TabsUtil;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class TrackingTabController extends StackPane implements DateRangeListener
{
    private static final Logger LOGGER = Logger.getLogger( TrackingTabController.class.getName() );

    private final Server server;
    private final User user;
    private final TableView<GroupCall> tableView;
    private final FilterView filterView;
    private final TrackingColumnFactory columnFactory = new TrackingColumnFactory();
    /**
     * Not final: each date-range load replaces this list rather than refilling it, then binds the
     * table to the new list. acceptFilter wraps whichever list is current when it runs.
     */
    private ObservableList<GroupCall> dataObservableList = FXCollections.observableArrayList();
    private final ExportManager exportManager;
    private final AudioPlayerRow audioPlayerRow = new AudioPlayerRow();

    private BlockLayer blockLayer;
    private DateRange dateRange;
    /**
     * Counts started date-range loads; a reply is applied only while its captured number still
     * equals this count.
     */
    private int loads;

    private final UserDataModel userDataModel = new UserDataModel();
    /**
     * Null means date-range mode; otherwise these are the ids of the calls to show.
     */
    private final List<Integer> callIds;


    public TrackingTabController( Server server, User user, DateRange dateRange )
    {
        // Date-range mode.
        this( server, user, null, dateRange );
    }

    public TrackingTabController( Server server, User user, List<Integer> callIds, DateRange dateRange )
    {
        this.server = server;
        this.user = user;
        this.dateRange = dateRange;
        this.callIds = callIds;
        exportManager = new ExportManager();
        tableView = createTableView();
        filterView = new FilterView();
        Accordion accordion = filterView.createFilterAccordion( tableView );
        filterView.getAcceptButton().setOnAction( event -> acceptFilter() );
        Parent audioPlayerPanel = audioPlayerRow.createAudioPlayerRow();
        ExportHView exportHView = exportManager.getExportHView();
        exportHView.setExportAction( this::handleExportButton );
        CheckBox mergingCheckBox = new CheckBox( Globals.getStringString( "merge_splitted_records" ) );
        // The checkbox starts from the shared Globals flag, so a choice made in one tracking tab
        // becomes the starting state of tabs created later.
        mergingCheckBox.setSelected( Globals.VIDEO_GROUP_CALLS_MERGE );
        mergingCheckBox.setOnAction( this::mergeCheckBoxChanged );
        mergingCheckBox.getStyleClass().add( "onFilterCheckBox" );
        mergingCheckBox.setCursor( Cursor.HAND );
        // Index 0 makes the checkbox the first child of the export bar.
        exportHView.getChildren().add( 0, mergingCheckBox );
        VBox vBox = new VBox( accordion, tableView, audioPlayerPanel );
        VBox.setVgrow( vBox, Priority.ALWAYS );
        VBox.setVgrow( tableView, Priority.ALWAYS );
        getChildren().addAll( vBox, exportHView );
        // getResource returns null if the stylesheet is missing, which makes toExternalForm throw
        // and construction fail.
        getStylesheets().add( getClass().getResource( "/style/UserTab.css" ).toExternalForm() );
        // The first load starts only after all children are added, so the layer blockUI adds is
        // stacked above the table and the export bar.
        load();
    }

    /**
     * Loads the chosen calls when the tab was opened for them, otherwise the date range.
     */
    private void load()
    {
        if ( callIds == null )
        {
            update();
        }
        else
        {
            update( callIds );
        }
    }

    private void mergeCheckBoxChanged( ActionEvent actionEvent )
    {
        // Writes the selection to the shared flag, then reloads the tab in its current mode.
        Globals.VIDEO_GROUP_CALLS_MERGE = ( ( CheckBox ) actionEvent.getSource() ).isSelected();
        load();
    }

    @Override
    public void onDateRangeChanged( DateRange dateRange )
    {
        this.dateRange = dateRange;
        // Always starts a date-range load, even for a tab built with call ids.
        update();
    }

    private void handleExportButton()
    {
        // The pane must be in a window, since getScene().getWindow() supplies the owner of the
        // export window.
        exportManager.createTrackingsExport( TabsUtil.displayedRows( tableView ) );
        exportManager.show( getScene().getWindow() );
    }

    private void update( List<Integer> callIds )
    {
        LOGGER.info( "Updating tracking panel with given ids." );
        // Cleared once here; the fetches below add to the list without clearing it. This path
        // neither shows the loading layer nor uses the load counter.
        dataObservableList.clear();
        // Sends one request per id. Replies can arrive in any order, and the sort after each add
        // keeps the table in order.
        callIds.stream().filter( callIds::contains ).forEach( this::getCallFromServerAndAdd );
    }

    private void getCallFromServerAndAdd( Integer groupCallId )
    {
        // Requests the call together with its listener list. The callback may run off the JavaFX
        // thread, so only the JSON parsing happens there and every table change is posted with
        // runLater.
        Globals.CONNECTION_MANAGER.getGroupCall( server.getPort(), groupCallId,
                Collections.singletonList( CallDataType.ListenerList ),
                ( value, exception ) ->
                {
                    if ( exception != null )
                    {
                        // A failed id is logged and shown on the table; the other ids still load.
                        LOGGER.warning( "Loading group call " + groupCallId + " failed: " + exception );
                        Platform.runLater( () -> ListLoadFailure.show( tableView, exception ) );
                        return;
                    }
                    // Builds the row from the reply's group_call object while still off the JavaFX
                    // thread.
                    JSONObject callObject = new JSONObject( value ).getJSONObject( "group_call" );
                    GroupCall call = JsonOperations.buildGroupCallFromJSON( callObject );
                    Platform.runLater( () ->
                    {
                        // Adds to whichever list is current when this runs, then lays out and
                        // sorts the table so each new call takes its sorted place.
                        dataObservableList.add( call );
                        tableView.layout();
                        tableView.sort();
                    } );
                } );
    }

    private void update()
    {
        // Shows the loading layer only once, even if loads overlap; only the newest reply removes
        // it.
        blockUI();
        int load = ++loads;
        ObservableList<GroupCall> resultDate = FXCollections.observableArrayList();
        // Binds the table to the current list on the JavaFX thread while the request runs.
        Platform.runLater( () -> TabsUtil.setSortedItems( tableView, dataObservableList ) );
        // resultDate and an empty list are passed to the model; the table shows the list the
        // callback delivers as gc.
        userDataModel.getTrackingData( resultDate, server, user, dateRange, new ArrayList<>(),
                ( gc, e ) -> Platform.runLater( () ->
                {
                    // a newer load has been started, ignore this result
                    if ( load != loads ) {
                        return;
                    }
                    unblockUI();
                    // On success the model's list becomes the master list. On failure an empty
                    // list replaces it, so old rows disappear and export is disabled below.
                    dataObservableList = e == null ? gc : FXCollections.observableArrayList();
                    TabsUtil.setSortedItems( tableView, dataObservableList );
                    tableView.layout();
                    tableView.sort();
                    exportManager.getExportHView().disableExportButtons( dataObservableList.isEmpty() );
                    // The failure display is shown or cleared only after the new list is bound.
                    if ( e != null )
                    {
                        ListLoadFailure.show( tableView, e );
                    }
                    else
                    {
                        ListLoadFailure.clear( tableView );
                    }
                } ) );
    }

    private TableView<GroupCall> createTableView()
    {
        TableView<GroupCall> result = new TableView<>();
        result.setId( "tableView" );
        result.setRowFactory(
                table -> new TrackingTableRow( server.getPort(), audioPlayerRow ) );
        fillWithColumns( result );
        // Sorts by the first column, the call id, by default.
        TabsUtil.setDefaultSort( result, result.getColumns().get( 0 ) );
        TabsUtil.setSortedItems( result, dataObservableList );
        return result;
    }

    private void fillWithColumns( TableView<GroupCall> result )
    {
        result.getColumns().addAll(
                columnFactory.createCallIdColumn( result ),
                columnFactory.createUserNameColumn( result ),
                columnFactory.createTypeColumn( result ),
                columnFactory.createBeginDateColumn( result ),
                columnFactory.createEndDateColumn( result ),
                columnFactory.createDurationColumn( result )
        );
    }

    private void acceptFilter()
    {
        if ( filterView.getFilterList().isEmpty() )
        {
            TabsUtil.setSortedItems( tableView, dataObservableList );
        }
        else
        {
            FilteredList<GroupCall> dataFilteredList =
                    new FilteredList<>( dataObservableList, array ->
                    {
                        boolean ok = true;
                        for ( Filter filter : filterView.getFilterList() )
                        {
                            String columnHeaderName = filter.getMenuButtonColumn().getText();
                            switch ( columnHeaderName )
                            {
                                case "Id":
                                    ok = FilterUtils.check( filter, String.valueOf( array.getId() ) );
                                    break;
                                case "User name":
                                    ok = FilterUtils.check( filter, array.getUserName() );
                                    break;
                                case "Type":
                                    ok = FilterUtils.check( filter, String.valueOf( array.getType() ) );
                                    break;
                                case "End":
                                    ok = FilterUtils.check( filter, UserDataUtils.stringFromDate(
                                            array.getEndDate() ) );
                                    break;
                                case "Begin":
                                    ok = FilterUtils.check( filter, UserDataUtils.stringFromDate(
                                            array.getBeginDate() ) );
                                    break;
                                case "Length":
                                    ok = FilterUtils.check( filter, UserDataUtils.stringFromSeconds(
                                            array.getDuration() ) );
                                    break;
                            }
                            if ( !ok )
                            {
                                break;
                            }
                        }
                        return ok;
                    } );
            TabsUtil.setSortedItems( tableView, dataFilteredList );
        }
    }

    /**
     * Disables the table and adds the loading layer; does nothing if the layer is already shown.
     */
    private synchronized void blockUI()
    {
        if ( blockLayer != null )
        {
            return;
        }
        tableView.setDisable( true );
        blockLayer = new BlockLayer( Globals.getStringString( "loading" ) );
        getChildren().add( blockLayer );
    }

    /**
     * Removes the loading layer and re-enables the table; does nothing when no layer is shown.
     */
    private synchronized void unblockUI()
    {
        if ( blockLayer == null )
        {
            return;
        }
        tableView.setDisable( false );
        getChildren().remove( blockLayer );
        blockLayer = null;
    }
}
