/*
 * Shows one user's name changes on one server within a date range, as a table you can sort and
 * filter, with an export bar. The constructor loads the FXML layout with this pane as both root
 * and controller, which runs initialize. That method builds the table, starts the first load, and
 * adds the filter accordion, the table and the export bar. Each load asks UserDataModel for name
 * data, then parses the returned JSON text into NameChange rows on the JavaFX thread and puts them
 * into dataObservableList, which the table, the filter and the export all read. A load counter
 * lets only the newest request's reply reach the table, and a loading layer disables the table
 * while a request is pending.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.names;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.NameChange;
import com.norvivex.recorder.data.Server;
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
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.ServerText;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NamesTabController extends StackPane implements Initializable, DateRangeListener
{
    private static final String LAYOUT_USER_NAMES_CHANGES_TAB_FXML =
            "/layout/UserNamesChangesTab.fxml";

    private static final Logger LOGGER = Logger.getLogger( NamesTabController.class.getName() );

    private final NamesColumnFactory columnFactory = new NamesColumnFactory();
    /**
     * Master list of loaded rows. Because the field is final and update refills it with setAll, a
     * FilteredList built on it in acceptFilter keeps seeing later loads.
     */
    private final ObservableList<NameChange> dataObservableList;
    private final UserDataModel userDataModel = new UserDataModel();
    private final FilterView filterView = new FilterView();

    private final Server server;
    private final User user;
    private TableView<NameChange> tableView;
    private ExportManager exportManager;


    /**
     * Non-null exactly while the loading layer is shown; blockUI and unblockUI check it so
     * repeated calls do nothing.
     */
    private BlockLayer blockLayer;
    private DateRange dateRange;
    /**
     * Counts started loads. Each request keeps its own number, and its reply is applied only if no
     * later load has begun. For example, with loads 1 and 2 in flight, reply 1 finds loads == 2
     * and is dropped.
     */
    private int loads;


    /**
     * server, user, dateRange and dataObservableList must be set before fxmlLoader.load. That call
     * runs initialize on this object, which builds the table from dataObservableList and starts a
     * request using the other three.
     */
    public NamesTabController( Server server, User user, DateRange dateRange )
    {
        this.server = server;
        this.user = user;
        this.dateRange = dateRange;
        dataObservableList = FXCollections.observableList( new ArrayList<>() );
        FXMLLoader fxmlLoader = new FXMLLoader( getClass().getResource( LAYOUT_USER_NAMES_CHANGES_TAB_FXML ) );
        fxmlLoader.setRoot( this );
        fxmlLoader.setController( this );
        try
        {
            fxmlLoader.load();
        }
        catch ( IOException exception )
        {
            LOGGER.info( Globals.getStringString( "logger_message_cannot_find_fxml" ) );
            // A missing or unreadable layout logs a message, then fails construction with an
            // unchecked exception.
            throw new RuntimeException( exception );
        }
    }

    @Override
    public void initialize( URL location, ResourceBundle resources )
    {
        exportManager = new ExportManager();
        // The table must exist before update, because blockUI disables it and the reply fills it.
        tableView = createTableView();
        update();
        Accordion accordion = filterView.createFilterAccordion( tableView );
        // The accept button reapplies every current filter to the loaded rows; see acceptFilter.
        filterView.getAcceptButton().setOnAction( this::acceptFilter );
        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction( this::handleExportButton );
        VBox vBox = new VBox( accordion, tableView );
        VBox.setVgrow( vBox, Priority.ALWAYS );
        getChildren().addAll( vBox, exportView );
    }

    @Override
    public void onDateRangeChanged( DateRange dateRange )
    {
        // Keeps the range for later reloads, then starts a new load; the counter discards any
        // reply still pending for the old range.
        this.dateRange = dateRange;
        update();
    }


    /* =============================================
                   PRIVATE METHODS
       ============================================= */

    private void update()
    {
        List<UserDataType> includedData = new ArrayList<>();
        // Only name-change data is requested.
        includedData.add( UserDataType.Name );
        blockUI();
        // Pre-increment makes this request the newest; the callback below keeps the value to
        // compare against loads.
        int load = ++loads;
        // The callback may run on another thread, so all of its handling, including the check
        // against loads, is posted to the JavaFX application thread.
        userDataModel.getUserData( server, user, includedData, dateRange,
                ( resultJSONArray, e ) -> Platform.runLater( () ->
                {
                    // a newer load has been started, ignore this result
                    if ( load != loads ) {
                        return;
                    }
                    // Only the newest load reaches this point, so the loading layer stays up while
                    // a later request is pending.
                    unblockUI();
                    if ( e != null )
                    {
                        listNotLoaded( e );
                        return;
                    }
                    List<NameChange> nameChanges;
                    try
                    {
                        // An empty reply skips parsing and leaves the table with no rows.
                        nameChanges =
                                resultJSONArray.isEmpty() ? Collections.emptyList() : createNamesObservableList( resultJSONArray );
                    }
                    catch ( ParseException | JSONException jsonException )
                    {
                        // Malformed JSON, a missing field or an unparseable timestamp all end
                        // here. The parsed list is only applied after parsing finishes, so no rows
                        // from this reply are shown.
                        listNotLoaded( jsonException );
                        return;
                    }
                    // Clears any earlier failure display before the new rows are set.
                    ListLoadFailure.clear( tableView );
                    dataObservableList.setAll( nameChanges );
                    TabsUtil.setSortedItems( tableView, dataObservableList );
                    // Export is disabled whenever the load produced no rows.
                    exportManager.getExportHView().disableExportButtons( dataObservableList.isEmpty() );
                    // Layout, then sort, so the table's current sort order applies to the new
                    // rows.
                    tableView.layout();
                    tableView.sort();
                } ) );
    }

    private void listNotLoaded( Exception exception )
    {
        // Logs the error, then passes the table, the master list and the export bar to
        // ListLoadFailure, which decides what is shown for the failure.
        LOGGER.severe( String.format( "Failed to get user data from server. %s",
                exception.getMessage() ) );
        ListLoadFailure.replaceRows(
                tableView,
                dataObservableList,
                exportManager.getExportHView(),
                exception );
    }

    private void handleExportButton()
    {
        // Exports what TabsUtil.displayedRows reports for the table, then opens the export window
        // over this pane's window; the pane must be in a scene when the button is used.
        exportManager.createNamesChangesExport( TabsUtil.displayedRows( tableView ) );
        exportManager.show( getScene().getWindow() );
    }

    private void acceptFilter( ActionEvent actionEvent )
    {
        if ( filterView.getFilterList().isEmpty() )
        {
            // With no filters, the table is bound again to the full master list.
            TabsUtil.setSortedItems( tableView, dataObservableList );
        }
        else
        {
            // A row passes only if every filter accepts it, and the loop stops at the first
            // rejection. A filter whose column text is neither "Name" nor "Time" leaves ok true,
            // so it accepts every row.
            FilteredList<NameChange> dataFilteredList =
                    new FilteredList<>( dataObservableList, data ->
                    {
                        boolean ok = true;
                        for ( Filter filter : filterView.getFilterList() )
                        {
                            String columnHeaderName = filter.getMenuButtonColumn().getText();
                            switch ( columnHeaderName )
                            {
                                case "Name":
                                    ok = FilterUtils.check( filter, String.valueOf( data.getName() ) );
                                    break;
                                case "Time":
                                    // Time is matched against the text from
                                    // UserDataUtils.stringFromDate, so a filter value must match
                                    // that formatted form.
                                    ok = FilterUtils.check( filter, UserDataUtils.stringFromDate(
                                            data.getTime() ) );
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
     * Each array element must be an object holding a name and an on_changed string. Otherwise
     * JSONException or ParseException is thrown, and update reports it as a failed load.
     */
    private ObservableList<NameChange> createNamesObservableList( String inputJSON )
            throws ParseException
    {
        JSONArray jsonArray = new JSONArray( inputJSON );
        ObservableList<NameChange> nameChangeObservableList = FXCollections.observableArrayList();
        for ( int i = 0; i < jsonArray.length(); i++ )
        {
            JSONObject jsonObject = jsonArray.getJSONObject( i );
            NameChange nameChange = new NameChange();
            // The name is taken with toString, so non-string JSON values are also accepted, and is
            // then passed through ServerText.decode.
            nameChange.setName( ServerText.decode( jsonObject.get( "name" ).toString() ) );
            // The text must have a dot followed by fractional seconds, and an ISO 8601 offset,
            // which XXX accepts as Z or a form like +02:00. A timestamp without these throws
            // ParseException.
            nameChange.setTime( new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" ).parse(
                    jsonObject.getString( "on_changed" ) ) );
            nameChangeObservableList.add( nameChange );
        }
        return nameChangeObservableList;
    }

    private TableView<NameChange> createTableView()
    {
        TableView<NameChange> table = new TableView<>();
        table.setId( "tableView" );
        VBox.setVgrow( table, Priority.ALWAYS );
        // Name and time columns each take 0.3 of the table width.
        table.getColumns().addAll(
                columnFactory.createNameColumn( table.widthProperty().multiply( 0.3 ) ),
                columnFactory.createTimeColumn( table.widthProperty().multiply( 0.3 ) )
        );
        // Index 1 is the time column, so rows sort by time by default.
        TabsUtil.setDefaultSort( table, table.getColumns().get( 1 ) );
        TabsUtil.setSortedItems( table, dataObservableList );
        return table;
    }

    /**
     * Disables the table and adds the loading layer. A second call while the layer is shown does
     * nothing, so overlapping loads share one layer.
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
