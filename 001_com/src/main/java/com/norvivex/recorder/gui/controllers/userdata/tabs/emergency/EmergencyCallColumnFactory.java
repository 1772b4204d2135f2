/*
 * Declares one factory method for each displayed attribute of an emergency call. Each method takes
 * a width binding and returns a table column typed to that attribute's value: Integer for ids,
 * String for names, alias and GPS text, and Date for start and end.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.data.EmergencyCall;

import java.util.Date;

import javafx.beans.binding.DoubleBinding;
import javafx.scene.control.TableColumn;

public interface EmergencyCallColumnFactory {

    TableColumn<EmergencyCall, Integer> createIdColumn(DoubleBinding widthBinding);

    TableColumn<EmergencyCall, Integer> createChannelIdColumn(DoubleBinding widthBinding);

    TableColumn<EmergencyCall, String> createChannelNameColumn(DoubleBinding widthBinding);

    TableColumn<EmergencyCall, Integer> createSenderIdColumn(DoubleBinding widthBinding);

    TableColumn<EmergencyCall, String> createSenderNameColumn(DoubleBinding widthBinding);

    TableColumn<EmergencyCall, String> createSenderAliasColumn(DoubleBinding widthBinding);

    /**
     * The two date columns carry raw Date values, so how they are shown is up to the
     * implementation's cell factory rather than the column type.
     */
    TableColumn<EmergencyCall, Date> createBeginDateColumn(DoubleBinding widthBinding);

    TableColumn<EmergencyCall, Date> createEndDateColumn(DoubleBinding widthBinding);

    TableColumn<EmergencyCall, String> createGpsPositionsColumn(DoubleBinding widthBinding);

}
