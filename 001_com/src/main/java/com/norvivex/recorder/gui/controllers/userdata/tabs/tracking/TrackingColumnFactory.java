/*
 * Builds the six columns of the tracking table for GroupCall rows. Each column takes its header
 * text from Globals, and each column's preferred width is bound to a fraction of the given table's
 * width, so columns resize with the table. The fractions add up to 0.8 of that width. Most columns
 * read a GroupCall property by name, while the type column computes a label. Dates are drawn by
 * DateCell and the duration by TimeCell.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.tracking;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TimeCell;
import com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall.GroupCallColumnFactory;

import java.util.Date;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

public class TrackingColumnFactory implements GroupCallColumnFactory
{
    @Override
    public TableColumn<GroupCall, Integer> createCallIdColumn( TableView table )
    {
        TableColumn<GroupCall, Integer> result =
                new TableColumn<>( Globals.getStringString( "user_column_name_id" ) );
        // PropertyValueFactory finds the value at run time from the name "id", looking for
        // idProperty or getId. If neither exists the cells stay empty, with no compile error, so
        // renaming that getter affects this column.
        result.setCellValueFactory( new PropertyValueFactory<>( "id" ) );
        // 10% of the table width; the width follows the table as it resizes.
        result.prefWidthProperty().bind( table.widthProperty().multiply( 0.1 ) );
        return result;
    }

    @Override
    public TableColumn<GroupCall, Integer> createUserNameColumn( TableView table )
    {
        TableColumn<GroupCall, Integer> result =
                new TableColumn<>( Globals.getStringString( "tracking_user_name" ) );
        // Looks up userName by name, the same way; 20% of the width.
        result.setCellValueFactory( new PropertyValueFactory<>( "userName" ) );
        result.prefWidthProperty().bind( table.widthProperty().multiply( 0.2 ) );
        return result;
    }

    @Override
    public TableColumn<GroupCall, String> createTypeColumn( TableView table )
    {
        TableColumn<GroupCall, String> result =
                new TableColumn<>( Globals.getStringString( "column_tracking_type" ) );
        // The label is worked out each time a cell value is requested and wrapped in a new
        // property. Sorting this column therefore compares the label text, not the call type
        // number.
        result.setCellValueFactory( call ->
        {
            SimpleStringProperty property = new SimpleStringProperty();
            // call type 2 is audio, anything else is shown as video
            if ( call.getValue().getCallType() == 2 )
            {
                property.setValue( Globals.getStringString( "tracking_type_audio" ) );
            }
            else
            {
                property.setValue( Globals.getStringString( "tracking_type_video" ) );
            }
            return property;
        } );
        // 10% of the width.
        result.prefWidthProperty().bind( table.widthProperty().multiply( 0.1 ) );
        return result;
    }

    @Override
    public TableColumn<GroupCall, Date> createEndDateColumn( TableView table )
    {
        TableColumn<GroupCall, Date> result =
                new TableColumn<>( Globals.getStringString( "user_column_name_end" ) );
        result.setCellValueFactory( new PropertyValueFactory<>( "endDate" ) );
        // DateCell draws the Date value; this factory makes one cell per displayed row slot.
        result.setCellFactory( column -> new DateCell<>() );
        // The end and begin columns each take 15% of the width.
        result.prefWidthProperty().bind( table.widthProperty().multiply( 0.15 ) );
        return result;
    }

    @Override
    public TableColumn<GroupCall, Date> createBeginDateColumn( TableView table )
    {
        TableColumn<GroupCall, Date> result =
                new TableColumn<>( Globals.getStringString( "user_column_name_begin" ) );
        result.setCellValueFactory( new PropertyValueFactory<>( "beginDate" ) );
        result.setCellFactory( column -> new DateCell<>() );
        result.prefWidthProperty().bind( table.widthProperty().multiply( 0.15 ) );
        return result;
    }

    @Override
    public TableColumn<GroupCall, Long> createDurationColumn( TableView table )
    {
        TableColumn<GroupCall, Long> result =
                new TableColumn<>( Globals.getStringString( "user_column_name_length" ) );
        result.setCellValueFactory( new PropertyValueFactory<>( "duration" ) );
        // The duration is a Long drawn through TimeCell; 10% of the width.
        result.setCellFactory( column -> new TimeCell<>() );
        result.prefWidthProperty().bind( table.widthProperty().multiply( 0.1 ) );
        return result;
    }
}
