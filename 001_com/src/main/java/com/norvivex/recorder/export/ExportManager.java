/*
 * Exports recorder tables to CSV files the user picks. A caller first passes one list to a create
 * method, which stores it, records its kind in inputData and sets the save dialog's title and
 * suggested file name. show then opens the dialog and hands the chosen file to the matching write
 * method. Each write method opens the file as UTF-8, writes a fixed header row, then one row per
 * list element, with dates, durations and coordinates converted to text through UserDataUtils.
 * Only the kind set by the most recent create call is exported.
 */
package com.norvivex.recorder.export;

import au.com.bytecode.opencsv.CSVWriter;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ChannelChange;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.NameChange;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.utils.GPSType;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import javafx.collections.ObservableList;
import javafx.stage.Window;

public class ExportManager {
    /**
     * Charset name resolved by openCsvWriter on every export, so every CSV written here uses this
     * encoding.
     */
    public static final String CODEPAGE = "UTF-8";

    /**
     * Tags which list and write method show uses. TRACKING and GROUP_CALL both carry GroupCall
     * rows, but they go to separate lists and produce different columns.
     */
    public enum Data {
        GPS, CHANNEL, NAME, CONNECTION, INDIVIDUAL_CALL, TRACKING,
        GROUP_CALL, MESSAGE, EMERGENCY_CALL, PTT_SESSION
    }

    /**
     * Created eagerly and only handed out through getExportHView. Nothing else in this class uses
     * it.
     */
    private final ExportHView exportHView = new ExportHView();
    /**
     * Shared by all create methods. Each one overwrites the title and file name, so the dialog
     * opened in show reflects only the last create call.
     */
    private final ExportController exportController = new ExportController();

    /**
     * One list per export kind. Each is set only by its create method and read only by its write
     * method. Lists from earlier create calls stay referenced but are ignored once inputData
     * changes.
     */
    private ObservableList<GpsPosition> gpsPositionObservableList;
    private ObservableList<ChannelChange> channelChangeObservableList;
    private ObservableList<NameChange> nameChangeObservableList;
    private ObservableList<ConnectionChange> connectionChangeObservableList;
    private ObservableList<IndividualCall> individualCallObservableList;
    /**
     * Tracking streams reuse GroupCall but are kept apart from groupCallObservableList, so
     * preparing one export does not replace the data of the other.
     */
    private ObservableList<GroupCall> trackingObservableList;
    private ObservableList<GroupCall> groupCallObservableList;
    private ObservableList<Message> messageObservableList;
    private ObservableList<EmergencyCall> emergencyCallObservableList;
    private ObservableList<PTTSession> pttSessionObservableList;

    /**
     * Null until a create method runs. While it is null, show matches no branch and writes
     * nothing.
     */
    private Data inputData;

    /**
     * Keeps the caller's list reference rather than a copy, so rows added or removed before show
     * are included in the export. The list must be non-null because writeGPS iterates it directly.
     */
    public void createGpsExport(ObservableList<GpsPosition> val) {
        gpsPositionObservableList = val;
        inputData = Data.GPS;
        exportController.setTitle(Globals.getStringString("msg_save_gps_csv"));
        exportController.setFileName("gps");
    }

    public void createChannelExport(ObservableList<ChannelChange> val) {
        channelChangeObservableList = val;
        inputData = Data.CHANNEL;
        exportController.setTitle(Globals.getStringString("msg_save_channels_csv"));
        exportController.setFileName("channel_change");
    }

    public void createNamesChangesExport(ObservableList<NameChange> val) {
        nameChangeObservableList = val;
        inputData = Data.NAME;

        exportController.setTitle(Globals.getStringString("msg_save_name_changes_csv"));
        exportController.setFileName("name_changes");
    }

    public void createConnectionDataExport(ObservableList<ConnectionChange> val) {
        connectionChangeObservableList = val;
        inputData = Data.CONNECTION;

        exportController.setTitle(Globals.getStringString("msg_save_connections_csv"));
        exportController.setFileName("connection_data");
    }

    public void createIndividualCallExport(ObservableList<IndividualCall> val) {
        individualCallObservableList = val;
        inputData = Data.INDIVIDUAL_CALL;

        exportController.setTitle(Globals.getStringString("msg_save_individual_calls_csv"));
        exportController.setFileName("individual_call");
    }

    public void createGroupCallExport(ObservableList<GroupCall> val) {
        groupCallObservableList = val;
        inputData = Data.GROUP_CALL;
        exportController.setTitle(Globals.getStringString("msg_save_group_calls_csv"));
        exportController.setFileName("group_call");
    }

    /**
     * Feeds writeTracking, not writeGroupCall, even though the element type is the same.
     */
    public void createTrackingsExport(ObservableList<GroupCall> val) {
        trackingObservableList = val;
        inputData = Data.TRACKING;
        exportController.setTitle(Globals.getStringString("msg_save_streams_csv"));
        exportController.setFileName("streams");
    }

    public void createPTTSessionListExport(ObservableList<PTTSession> val) {
        pttSessionObservableList = val;
        inputData = Data.PTT_SESSION;
        exportController.setTitle(Globals.getStringString("msg_save_ptt_sessions_csv"));
        exportController.setFileName("ptt_sessions");
    }

    public void createMessageExport(ObservableList<Message> val) {
        messageObservableList = val;
        inputData = Data.MESSAGE;

        exportController.setTitle(Globals.getStringString("msg_save_messages_csv"));
        exportController.setFileName("messages");
    }

    /**
     * Follows the same pattern as the other create methods. The list must be non-null because
     * writeEmergencyCall iterates it without a check.
     */
    public void createEmergencyCall(ObservableList<EmergencyCall> val) {
        emergencyCallObservableList = val;
        inputData = Data.EMERGENCY_CALL;

        exportController.setTitle(Globals.getStringString("msg_save_emergency_calls_csv"));
        exportController.setFileName("emergency_calls");
    }

    /**
     * Returns without writing when the dialog yields null or when no create method has set
     * inputData. Otherwise exactly one write method runs, chosen by inputData, and it replaces any
     * existing file at the chosen path.
     */
    public void show(Window window) {
        File exportFile = exportController.showSaveDialog(window);
        if (exportFile != null) {
            if (inputData == Data.GPS) {
                writeGPS(exportFile);
            } else if (inputData == Data.CHANNEL) {
                writeChannel(exportFile);
            } else if (inputData == Data.NAME) {
                writeNameChanges(exportFile);
            } else if (inputData == Data.CONNECTION) {
                writeConnectionData(exportFile);
            } else if (inputData == Data.INDIVIDUAL_CALL) {
                writeIndividualCall(exportFile);
            } else if (inputData == Data.GROUP_CALL) {
                writeGroupCall(exportFile);
            } else if (inputData == Data.TRACKING) {
                writeTracking(exportFile);
            } else if (inputData == Data.MESSAGE) {
                writeMessage(exportFile);
            } else if (inputData == Data.EMERGENCY_CALL) {
                writeEmergencyCall(exportFile);
            } else if (inputData == Data.PTT_SESSION) {
                writePTTSessions(exportFile);
            }
        }
    }

    /**
     * Uses FileWriter in non-append mode, so an existing file is truncated before the header is
     * written. Package-private and static, so code in this package can call it without an
     * instance.
     */
    static Writer openCsvWriter(File exportFile) throws IOException {
        return new FileWriter(exportFile, Charset.forName(CODEPAGE));
    }

    /**
     * Guards text that spreadsheet programs would evaluate as a formula. When the first character
     * is =, +, -, @, tab or carriage return, a leading apostrophe is added, so "=SUM(A1)" becomes
     * "'=SUM(A1)" and "-5" becomes "'-5". Null and empty strings are returned unchanged. Only
     * free-text fields are routed through it; ids from String.valueOf and formatted dates are not.
     */
    private static String cell(String value) {
        if (value != null && !value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0) {
            return "'" + value;
        }
        return value;
    }

    private void writeEmergencyCall(File exportFile) {
        // Resources close in reverse order: the CSVWriter closes first and flushes its pending
        // output, then the file writer closes. Fields are separated by commas and use opencsv's
        // default quote and escape characters.
        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = { "ID", "Sender ID ", "Sender name", "Sender alias", "Channel ID", "Channel name", "Begin", "End", "GPS" };
            // The header is written before the loop, so an empty list still yields a file holding
            // just this line.
            csvWriter.writeNext(header);

            // Row's data
            for (EmergencyCall emergencyCall : emergencyCallObservableList) {
                // Columns follow the header order. The GPS column joins all positions of the call
                // into one cell with ";" between them, which does not clash with the comma
                // separator.
                String[] row = {String.valueOf(emergencyCall.getId()),
                        String.valueOf(emergencyCall.getSenderId()),
                        cell(emergencyCall.getSenderName()),
                        cell(emergencyCall.getSenderAlias()),
                        String.valueOf(emergencyCall.getChannelId()),
                        cell(emergencyCall.getChannelName()),
                        UserDataUtils.stringFromDate(emergencyCall.getBeginDate()),
                        UserDataUtils.stringFromDate(emergencyCall.getEndDate()),
                        UserDataUtils.gpsPositionsToString(emergencyCall.getGpsPositions(), ";")
                };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            // A failure is only printed and is not rethrown, so show returns normally. The file
            // may then hold only the rows written before the error.
            e.printStackTrace();
        }
    }

    /**
     * Writes one row of five columns per push-to-talk session. The user id is numeric and so skips
     * cell, while name and alias are guarded.
     */
    private void writePTTSessions(File exportFile) {
        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = { "Begin", "End", "User id", "User name", "User alias" };
            // Begin and End come first here, unlike the id-first layout of the other call exports.
            csvWriter.writeNext(header);

            // Row's data
            for (PTTSession pttSession : pttSessionObservableList) {
                String[] row = {UserDataUtils.stringFromDate(pttSession.getBeginDate()),
                        UserDataUtils.stringFromDate(pttSession.getEndDate()),
                        String.valueOf(pttSession.getUserId()),
                        cell(pttSession.getUserName()),
                        cell(pttSession.getUserAlias())
                };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list must have been set by createMessageExport, or the loop throws before any row is
     * written.
     */
    private void writeMessage(File exportFile) {
        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = {
                    "ID", "Sender ID", "Sender name", "Sender alias", "Receiver ID", "Receiver name", "Receiver alias",
                    "Message type", "Message subtype", "Date", "Text", "File name", "File deleted" };
            csvWriter.writeNext(header);

            // Row's data
            for (Message message : messageObservableList) {

                // Null text and file name become empty strings before cell, so those columns never
                // hold the word null.
                String msgText = (message.getText() != null) ? message.getText() : "";
                String fileName = (message.getFileName() != null) ? message.getFileName() : "";
                // Written as the literal true or false, the same text String.valueOf gives for a
                // boolean.
                String fileDeleted = message.isFileDeleted() ? "true" : "false";

                // The message type uses its toString and the subtype uses getLabel. Neither goes
                // through cell, and neither does the formatted date.
                String[] row = {
                        String.valueOf(message.getId()),
                        String.valueOf(message.getSenderId()),
                        cell(message.getSenderName()),
                        cell(message.getSenderAlias()),
                        String.valueOf(message.getReceiverId()),
                        cell(message.getReceiverName()),
                        cell(message.getReceiverAlias()),
                        message.getMessageType().toString(),
                        message.getSubtype().getLabel(),
                        UserDataUtils.stringFromDate(message.getDate()),
                        cell(msgText),
                        cell(fileName),
                        fileDeleted
                };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public, unlike the three writers above it, so it can be called with a file directly,
     * bypassing the dialog. groupCallObservableList must already be set by createGroupCallExport,
     * or the loop throws a NullPointerException.
     */
    public void writeGroupCall(File exportFile) {
        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = { "ID", "Group ID", "Group name", "Started", "Ended", "Length" };
            csvWriter.writeNext(header);

            // Row's data
            for (GroupCall groupCall : groupCallObservableList) {
                // Length is the call duration in seconds, turned into text by stringFromSeconds.
                // Begin and end dates are formatted separately, so the duration is not recomputed
                // from them.
                String[] row = { String.valueOf(groupCall.getId()),
                        String.valueOf(groupCall.getGroupId()),
                        cell(groupCall.getGroupName()),
                        UserDataUtils.stringFromDate(groupCall.getBeginDate()),
                        UserDataUtils.stringFromDate(groupCall.getEndDate()),
                        UserDataUtils.stringFromSeconds(groupCall.getDuration())
                };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads trackingObservableList, so createTrackingsExport must come first even though the
     * element type matches writeGroupCall.
     */
    public void writeTracking(File exportFile) {
        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = { "ID", "User name", "Type", "Started", "Ended", "Length" };
            csvWriter.writeNext(header);

            // Row's data
            for (GroupCall groupCall : trackingObservableList) {
                // String.valueOf turns a null user name into the text "null" before cell sees it,
                // so a missing name is written as that word. The type column is also produced by
                // String.valueOf and is not guarded.
                String[] row = { String.valueOf(groupCall.getId()),
                        cell(String.valueOf(groupCall.getUserName())),
                        String.valueOf(groupCall.getType()),
                        UserDataUtils.stringFromDate(groupCall.getBeginDate()),
                        UserDataUtils.stringFromDate(groupCall.getEndDate()),
                        UserDataUtils.stringFromSeconds(groupCall.getDuration())
                };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects individualCallObservableList to be set by createIndividualCallExport beforehand.
     */
    public void writeIndividualCall(File exportFile) {

        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = {
                    "ID", "Sender ID", "Sender name", "Sender alias", "Receiver ID", "Receiver name", "Receiver alias",
                    "Direction", "Time", "Missed", "Length" };
            csvWriter.writeNext(header);

            // Row's data
            for (IndividualCall individualCall : individualCallObservableList) {
                // The receiver columns are filled from getUserId, getUserName and getUserAlias.
                // Direction is written exactly as returned, without cell, and missed goes through
                // String.valueOf.
                String[] row = { String.valueOf(individualCall.getId()),
                        String.valueOf(individualCall.getSenderId()),
                        cell(individualCall.getSenderName()),
                        cell(individualCall.getSenderAlias()),
                        String.valueOf(individualCall.getUserId()),
                        cell(individualCall.getUserName()),
                        cell(individualCall.getUserAlias()),
                        individualCall.getDirection(),
                        UserDataUtils.stringFromDate(individualCall.getTime()),
                        String.valueOf(individualCall.getMissed()),
                        UserDataUtils.stringFromSeconds(individualCall.getLength())
                };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes two columns per change: the new name, guarded by cell, and the formatted time.
     */
    public void writeNameChanges(File exportFile) {

        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = { "Name", "Time" };
            csvWriter.writeNext(header);

            // Row's data
            for (NameChange value : nameChangeObservableList) {
                // Only the name can start with a formula character, so only it goes through cell.
                String[] row = {
                        cell(value.getName()),
                        UserDataUtils.stringFromDate(value.getTime()) };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads gpsPositionObservableList, which only createGpsExport sets.
     */
    public void writeGPS(File exportFile) {

        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = { "Latitude", "Longitude", "Speed", "Course", "Time" };
            csvWriter.writeNext(header);

            // Row's data
            for (GpsPosition value : gpsPositionObservableList) {
                // Every value is formatted by UserDataUtils. Latitude and longitude become
                // degrees-minutes-seconds text, selected by GPSType, speed becomes km/h text and
                // heading becomes a direction. None of them go through cell.
                String[] row = {
                        UserDataUtils.coordinateToDMS(value.getLatitude(), GPSType.LAT),
                        UserDataUtils.coordinateToDMS(value.getLongitude(), GPSType.LON),
                        UserDataUtils.speedKMHFromDouble(value.getSpeed()),
                        UserDataUtils.directionFromDouble(value.getHeading()),
                        UserDataUtils.stringFromDate(value.getTime()) };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one row per channel change with id, name and time, in header order.
     */
    public void writeChannel(File exportFile) {

        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = { "Id", "Name", "Time" };
            csvWriter.writeNext(header);

            // Row's data
            for (ChannelChange value : channelChangeObservableList) {
                // The id is numeric, so only the channel name is guarded by cell.
                String[] row = { String.valueOf(value.getId()),
                        cell(value.getName()),
                        UserDataUtils.stringFromDate(value.getTime()) };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one row per connection period, with no id or user columns.
     */
    public void writeConnectionData(File exportFile) {

        try (Writer writer = openCsvWriter(exportFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER)) {

            // Csv file headers
            String[] header = { "Connected", "Disconnected" };
            csvWriter.writeNext(header);

            // Row's data
            for (ConnectionChange value : connectionChangeObservableList) {
                // Both timestamps are formatted by stringFromDate. How a missing disconnect time
                // appears depends on that method.
                String[] row = { UserDataUtils.stringFromDate(value.getConnected()),
                        UserDataUtils.stringFromDate(value.getDisconnected()) };
                csvWriter.writeNext(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same instance, created with the manager, on every call.
     */
    public ExportHView getExportHView() {
        return exportHView;
    }
}
