/*
 * Drives a dialog that downloads call records for a chosen date range into a chosen folder at a
 * chosen video resolution, either for every user or for the users moved into the right-hand list.
 * start runs a chain of three list requests (group calls, then trackings, then individual calls),
 * once for all users or once per selected user. Each list is fed to processCallListRecoursive one
 * record at a time, and a RecordAnswer resumes the walk when a download ends. The shared state is
 * the runs counter, forceStop, processedCalls and the two FailedLists, and finishRun reports what
 * failed and gives the UI back. showWindow must be called to fill the user lists and create the
 * stage before a run can start.
 */
package com.norvivex.recorder.gui.multi_download;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Call;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.dc.NorvivexWindow;
import com.norvivex.recorder.dc.WindowController;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.date.DatePicker;
import com.norvivex.recorder.gui.date.DatePickerType;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.ConnectionManagerImpl;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.utils.Callback;
import com.norvivex.recorder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.jetbrains.annotations.NotNull;

import static com.norvivex.recorder.Globals.DIRECTORY_SEPARATOR;
import static com.norvivex.recorder.Globals.getNotificationString;
import static com.norvivex.recorder.Globals.getStringString;

public class DownloadWindowController<T> extends WindowController {

  /**
   * SVG path data for setButtonGlyph; the constructor puts GLYPH_RIGHT on toRightSelected and
   * GLYPH_LEFT on toLeftSelected.
   */
  public final static String GLYPH_RIGHT = "M9.85,5.65l-2-2a.49.49,0,0,0-.7.7L8.29,5.5H2.5a.5.5,0,0,0,0,1H8.29L7.15,7.65a.48.48,0,0,0,0,.7.48.48,0,0,0,.7,0L9.7,6.5l.15-.15A.48.48,0,0,0,9.85,5.65Z";
  public final static String GLYPH_LEFT = "M2.15,5.65l2-2a.49.49,0,0,1,.7.7L3.71,5.5H9.5a.5.5,0,0,1,0,1H3.71L4.85,7.65a.48.48,0,0,1,0,.7.48.48,0,0,1-.7,0L2.3,6.5l-.15-.15A.48.48,0,0,1,2.15,5.65Z";

  private static final Logger LOGGER = Logger.getLogger(DownloadWindowController.class.getName());

  /**
   * Created at the end of the constructor and handed out unchanged by getWindow.
   */
  private final NorvivexWindow window;

  /**
   * Loaded once in the constructor. showWindow wraps it in a new Scene each time the window opens,
   * which works because close() swaps it out of the old scene first.
   */
  private final Parent root;
  /**
   * Ids of calls already handed to a download in the current run. A call that turns up again, in a
   * later list or for a later user, is skipped rather than downloaded twice.
   */
  private final List<Integer> processedCalls = new ArrayList<>();
  /**
   * Kept in step with videoQualityChoiceValues: the label at index i names the width and height
   * pair at index i. The combo holds only the labels, and processCallListRecoursive maps the
   * picked label back to its pair through indexOf.
   */
  private final List<String> videoQualityChoices;
  private final List<Pair<Integer, Integer>> videoQualityChoiceValues;
  /**
   * The two sides of the user picker. rightSelected and leftSelected move a user from one list to
   * the other, and fillUserList resets both.
   */
  private final ObservableList<User> allUsers = FXCollections.observableArrayList();
  private final ObservableList<User> selectedUsers = FXCollections.observableArrayList();
  /**
   * Views used by the two ListViews, so the filter fields narrow what is shown while moves still
   * work on the backing lists.
   */
  private final FilteredList<User> usersFilteredList = new FilteredList<>(allUsers);
  private final FilteredList<User> selectedFilteredList = new FilteredList<>(selectedUsers);
  /**
   * One model instance serves the group-call, tracking and individual-call requests of every run.
   */
  private final UserDataModel userDataModel = new UserDataModel();
  @FXML
  public BorderPane rootContent;
  @FXML
  public AnchorPane datesPane;
  @FXML
  public Label labelFrom;
  @FXML
  public Label labelTo;
  @FXML
  public Label labelSelectedUsers;
  @FXML
  public Label labelFolder;
  @FXML
  public Label labelVideoQuality;
  @FXML
  public CheckBox checkboxAllUsers;
  @FXML
  public ListView listExisted;
  @FXML
  public ListView listSelected;
  @FXML
  public ComboBox videoQualityCombo;
  @FXML
  public VBox buttons;
  @FXML
  public ProgressBar progress;
  @FXML
  public TextField folderTextField;
  @FXML
  public TextField filterAllUsers;
  @FXML
  public TextField filterSelectedUsers;
  @FXML
  public Button toRightSelected;
  @FXML
  public Button toRightAll;
  @FXML
  public Button toLeftSelected;
  @FXML
  public Button toLeftAll;
  @FXML
  public Button buttonOk;
  @FXML
  public Button buttonCancel;
  @FXML
  public Button buttonFolder;
  /**
   * Built in code rather than in the FXML and anchored into datesPane by the constructor.
   */
  public DatePicker dpFrom;
  public DatePicker dpTo;
  /**
   * Null while the window is not open; showWindow creates it and close() clears it.
   */
  private Stage stage;
  /**
   * The download row of the current run; finishRun sets it back to null. Both close paths stop its
   * conversion only when it is set.
   */
  private AudioPlayerRow audioPlayerRow;
  /**
   * Volatile, so a stop set from the UI is seen by code that runs on other threads.
   */
  private volatile boolean forceStop;
  // Bumped at every run (start). Every answer carries the run that asked for it, so
  // an answer that arrives after a new run has started is dropped instead of being
  // counted in the new run.
  private final AtomicInteger runs = new AtomicInteger();
  // What did not come out in the current run, reported when the run ends.
  private final FailedLists failedLists = new FailedLists();
  /**
   * Records whose download failed in the current run, keyed by file name without the folder.
   */
  private final FailedLists failedRecords = new FailedLists();

  public DownloadWindowController() {
    FXMLLoader fxmlLoader  = new FXMLLoader(MainWindowController.class.getResource("/layout/DialogDownload.fxml"));
    fxmlLoader.setController(this);
    try {
      root = fxmlLoader.load();
    } catch (IOException exception) {
      LOGGER.info(getStringString("logger_message_cannot_find_fxml") + "\n" + exception.getMessage());
      // A missing or broken layout stops construction outright, so no controller is left with null
      // controls.
      throw new RuntimeException(exception);
    }
    dpFrom = new DatePicker(DatePickerType.StartDate);
    dpFrom.setMaxWidth(200);
    dpFrom.setPrefWidth(200);
    AnchorPane.setLeftAnchor(dpFrom, 15.0);
    AnchorPane.setTopAnchor(dpFrom, 30.0);
    dpTo = new DatePicker(DatePickerType.EndDate);
    dpTo.setMaxWidth(200);
    dpTo.setPrefWidth(200);
    AnchorPane.setRightAnchor(dpTo, 15.0);
    AnchorPane.setTopAnchor(dpTo, 30.0);
    datesPane.getChildren().addAll(dpFrom, dpTo);

    listExisted.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    listExisted.setItems(usersFilteredList);
    listSelected.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    listSelected.setItems(selectedFilteredList);

    labelFrom.setText(getStringString("label_from"));
    labelTo.setText(getStringString("label_to"));
    checkboxAllUsers.setText(getStringString("label_all_users"));
    filterAllUsers.setPromptText(getStringString("user_filter_prompt"));
    // Each keystroke swaps in a predicate that checks whether the name contains the typed text.
    // Users whose name is null are hidden as soon as the filter has ever been touched, even once
    // it is cleared back to empty.
    filterAllUsers.textProperty().addListener((observable, oldValue, newValue) -> usersFilteredList.setPredicate(user -> user.getName() != null && user.getName().contains(newValue)));
    filterSelectedUsers.setPromptText(getStringString("user_filter_prompt"));
    filterSelectedUsers.textProperty().addListener((observable, oldValue, newValue) -> selectedFilteredList.setPredicate(user -> user.getName() != null && user.getName().contains(newValue)));
    labelSelectedUsers.setText(getStringString("label_selected_users"));
    labelFolder.setText(getStringString("label_folder"));
    labelVideoQuality.setText(getStringString("label_video_quality"));

    toRightSelected.setTooltip(new Tooltip(getStringString("hint_move_to_right_selected")));
    setButtonGlyph(toRightSelected, GLYPH_RIGHT);
    toLeftSelected.setTooltip(new Tooltip(getStringString("hint_move_to_left_selected")));
    setButtonGlyph(toLeftSelected, GLYPH_LEFT);

    buttonOk.setText(getStringString("download"));
    buttonOk.setDisable(true);
    buttonCancel.setText(getStringString("close"));

    SVGPath glyph = Utils.createSVGPath("icon_folder", .1f);
    buttonFolder.setGraphic(glyph);

    // The five labels and the five pairs are appended in the same order to keep the two lists
    // aligned.
    videoQualityChoices = new ArrayList<>();
    videoQualityChoiceValues = new ArrayList<>();
    videoQualityChoices.add("480x270");
    videoQualityChoiceValues.add(new Pair<>(480, 270));
    videoQualityChoices.add("640x410");
    videoQualityChoiceValues.add(new Pair<>(640, 410));
    videoQualityChoices.add("1280x820");
    videoQualityChoiceValues.add(new Pair<>(1280, 820));
    videoQualityChoices.add("1920x1080");
    videoQualityChoiceValues.add(new Pair<>(1920, 1080));
    videoQualityChoices.add("2880x1620");
    videoQualityChoiceValues.add(new Pair<>(2880, 1620));
    videoQualityCombo.getItems().setAll(videoQualityChoices);
    // Index 3 preselects "1920x1080".
    videoQualityCombo.getSelectionModel().select(videoQualityChoices.get(3));

    // Every input that readyWaiter checks gets a listener, so the download button follows the form
    // as it is edited.
    dpFrom.getUiDateProperty().addListener((observable, oldValue, newValue) -> readyWaiter());
    dpFrom.getUiTimeProperty().addListener((observable, oldValue, newValue) -> readyWaiter());
    dpTo.getUiDateProperty().addListener((observable, oldValue, newValue) -> readyWaiter());
    dpTo.getUiTimeProperty().addListener((observable, oldValue, newValue) -> readyWaiter());
    folderTextField.textProperty().addListener((observable, oldValue, newValue) -> readyWaiter());
    checkboxAllUsers.selectedProperty().addListener((observable, oldValue, newValue) -> readyWaiter());
    // This listens to the filtered view, so typing in the right-hand filter also re-runs
    // readyWaiter.
    listSelected.getItems().addListener((ListChangeListener<User>) c -> readyWaiter());

    window = new NorvivexWindow();
  }

  /**
   * Folds group calls into earlier ones of the same group, working in place on the list. Only
   * calls flagged for channel merge and having a group name collect others.
   */
  public static void advMergeGroupCalls(List<GroupCall> groupCalls) {
    for (int i = 0; i < groupCalls.size(); i++) {
      GroupCall groupCall1 = groupCalls.get(i);
      if (groupCall1.isChannel4Merge() && groupCall1.getGroupName() != null) {
        for (int j = i + 1; j < groupCalls.size(); j++) {
          GroupCall groupCall2 = groupCalls.get(j);
          // Stops the scan at the first later call that begins more than an hour (3600000 ms)
          // after groupCall1 ends. For example, with an end at 10:00, a call at 10:30 is still
          // compared, but one at 11:05 ends the scan, and nothing after it is looked at.
          if (groupCall2.getBeginDate().getTime() > groupCall1.getEndDate().getTime() + 3600000) {
            break;
          }
          if (groupCall1.getGroupName().equals(groupCall2.getGroupName())) {
            groupCall1.putNextRecord(groupCall2);
            // The merged call leaves the list. j-- makes the loop look again at the index that now
            // holds the following call.
            groupCalls.remove(j--);
          }
        }

      }
    }
  }

  /**
   * Enables download only when both picked times are after the epoch, the folder text is not
   * blank, and either all users is ticked or the right-hand list is not empty. That list is the
   * filtered view, so a filter that hides every selected user also disables the button.
   */
  private void readyWaiter() {
    buttonOk.setDisable(
      dpFrom.getDateTime().getTime() <= 0 ||
        dpTo.getDateTime().getTime() <= 0 ||
        (!checkboxAllUsers.isSelected() && listSelected.getItems().size() == 0) ||
        folderTextField.getText().trim().length() == 0);
  }

  /**
   * Shows the given SVG path data as the button's graphic.
   */
  public void setButtonGlyph(Button button, String svgContent) {
    SVGPath svg = new SVGPath();
    svg.setContent(svgContent);
    button.setGraphic(svg);
    double widthPadding = button.getPadding().getLeft() + button.getPadding().getRight();
    double heightPadding = button.getPadding().getTop() + button.getPadding().getBottom();
    button.getGraphic().maxWidth(button.getPrefWidth() - widthPadding);
    button.getGraphic().maxHeight(button.getPrefHeight() - heightPadding);
  }

  /**
   * A double click moves the current selection, the same as the move-right button.
   */
  @FXML
  public void onMouserClickExisted(MouseEvent event) {
    if (event.getClickCount() == 2) {
      rightSelected(null);
    }
  }

  @FXML
  public void onMouserClickSelected(MouseEvent event) {
    if (event.getClickCount() == 2) {
      leftSelected(null);
    }
  }

  @FXML
  public void rightSelected(ActionEvent event) {
    // The selection is copied to an array first, because removing users from allUsers changes the
    // selected-items list while it is being read.
    for (Object o : listExisted.getSelectionModel().getSelectedItems().toArray()) {
      selectedUsers.add((User) o);
      allUsers.remove(o);
    }
    // Only the list that received users is re-sorted; the other one keeps its order after a
    // removal.
    Collections.sort(selectedUsers, getUserComparator());
  }

  /**
   * Mirror of rightSelected: users go back to the left list, which is then re-sorted by name.
   */
  public void leftSelected(ActionEvent event) {
    for (Object o : listSelected.getSelectionModel().getSelectedItems().toArray()) {
      allUsers.add((User) o);
      selectedUsers.remove(o);
    }
    Collections.sort(allUsers, getUserComparator());
  }

  @FXML
  public void selectFolder(ActionEvent event) {
    // A cancelled chooser returns null and leaves the folder text unchanged.
    File dstFile = Utils.selectFolder(stage);
    if (dstFile != null) {
      folderTextField.setText(dstFile.getAbsolutePath());
    }
  }

  /**
   * With all users ticked, start ignores the picker, so every picker control is disabled to match.
   */
  @FXML
  public void onCheckBoxAllUsers(ActionEvent event) {
    if (checkboxAllUsers.isSelected()) {
      listExisted.setDisable(true);
      listSelected.setDisable(true);
      buttons.setDisable(true);
      filterAllUsers.setDisable(true);
      filterSelectedUsers.setDisable(true);
    } else {
      listExisted.setDisable(false);
      listSelected.setDisable(false);
      buttons.setDisable(false);
      filterAllUsers.setDisable(false);
      filterSelectedUsers.setDisable(false);
    }
  }

  @FXML
  public void close(ActionEvent event) {
    // A visible progress bar means a run is in progress. The button then stops the run instead of
    // closing: it sets forceStop, stops the current conversion and frees the controls. Otherwise
    // hiding the stage triggers close() through the onHiding handler.
    if (progress.isVisible()) {
      forceStop = true;
      if (audioPlayerRow != null) {
        audioPlayerRow.forseStopConversion();
      }
      unblockUI();
    } else
      if (stage != null) {
        stage.hide();
      }

  }

  /**
   * Runs when the stage is hiding. It stops any run in progress, tears down the stage and goes
   * back to the main window with a new connection manager.
   */
  @Override
  public void close() {
    if (stage != null) {
      if (progress.isVisible()) {
        forceStop = true;
        if (audioPlayerRow != null) {
          audioPlayerRow.forseStopConversion();
        }
      }
      // Detaches root from this scene so the next showWindow can place it in a new Scene.
      stage.getScene().setRoot(new Label());
      stage.close();
      stage = null;
      Globals.CONNECTION_MANAGER = new ConnectionManagerImpl(Globals.SERVER);
      Globals.WINDOW_MANAGER.showMainWindow(Globals.SERVER, Globals.CONNECTION_MANAGER);
    }
  }

  public void showWindow() {
    // A stage is built only when none exists, so reopening an open window just shows it again.
    // fillUserList resets both user lists on each fresh opening.
    if (stage == null) {
      fillUserList();
      stage = new Stage();
      stage.setTitle(getStringString("multi_download_header"));
      Scene scene = new Scene(root);
      stage.setScene(scene);
      stage.getIcons().addAll(new Image("draw/trec.png"));
      stage.setResizable(false);
      stage.setOnHiding(event -> close());

    }
    // The main window is hidden while this dialog is shown; close() shows it again.
    Globals.WINDOW_MANAGER.getStage().hide();
    stage.show();

  }

  /**
   * Starts every opening with all known users on the left, sorted by name, and none on the right.
   */
  private void fillUserList() {
    allUsers.clear();
    selectedUsers.clear();
    ArrayList<User> users = new ArrayList<>();
    users.addAll(Globals.getUserList());
    Collections.sort(users, getUserComparator());
    allUsers.addAll(users);
  }

  @NotNull
  private Comparator<Object> getUserComparator() {
    // Concatenating with "" turns a null name into the text "null" instead of throwing, so such
    // users sort as if named "null".
    return (a, b) -> (("" + ((User) a).getName()).compareTo("" + ((User) b).getName()));
  }

  @Override
  public String getId() {
    return "MultiDownloader";
  }

  @Override
  public NorvivexWindow getWindow() {
    return window;
  }

  /**
   * Bumping runs first means every ListAnswer and RecordAnswer created from here on carries the
   * new run number.
   */
  @FXML
  public void start(ActionEvent event) {
    // A new run: late answers of the previous one are dropped from now on.
    runs.incrementAndGet();
    progress.setProgress(0);
    processedCalls.clear();
    // Failures of the previous run do not leak into this one.
    failedLists.clear();
    failedRecords.clear();
    forceStop = false;
    // If the dates or the folder are missing, nothing starts, though the counters and the failure
    // lists have already been reset.
    if (dpFrom.getDateTime() != null &&
      dpTo.getDateTime() != null &&
      folderTextField.getText().trim().length() > 0) {
      buttonOk.setDisable(true);
      blockUI();
      // Goes through the overridable factory so another row type can be supplied.
      audioPlayerRow = newDownloadRow();
      audioPlayerRow.fakeAudioPlayerRow();

      // For all users, the three lists are fetched with a null user and processed strictly one
      // after another. Each next request starts only from the previous list's onComplete, and the
      // last one ends in finishRun.
      if (checkboxAllUsers.isSelected()) {
        getAllGroupCalls(null, groupCallList -> {
          List<Call> gCallList = new ArrayList<>(groupCallList);
          processCallListRecoursive(gCallList, gCallList.size(), () -> getAllTrackings(null, trackingList -> {
            List<Call> tCallList = new ArrayList<>(trackingList);
            processCallListRecoursive(tCallList, tCallList.size(), () -> getAllIndividualCalls(null, indCallList -> {
              List<Call> iCallList = new ArrayList<>(indCallList);
              processCallListRecoursive(iCallList, iCallList.size(), this::finishRun);
            }));
          }));
        });
      } else {
        // Copies the visible right-hand list, so processNextUserRecourse can consume it by
        // removing users. Users hidden by the filter are not included.
        List<User> users = new ArrayList<>();
        users.addAll(listSelected.getItems());
        processNextUserRecourse(users);
      }
    }
  }

  protected AudioPlayerRow newDownloadRow() {
    return new AudioPlayerRow();
  }

  /**
   * Walks callList by removing its head, one download at a time. The list is shared with the
   * RecordAnswer, which calls back here when the record ends. onComplete runs once the list is
   * empty or a stop is seen.
   */
  private void processCallListRecoursive(List<Call> callList, int totalCount, Callback onComplete) {
    if (callList.size() > 0 && !forceStop) {
      if (totalCount > 0) {
        // Progress is computed before the head is removed. With 4 calls the first step shows 0.0
        // and the last shows 0.75, since (4-1)/4 = 0.75. It is posted to the FX thread because
        // this can run from a callback.
        Platform.runLater(() -> progress.setProgress(((float)totalCount - callList.size()) / totalCount));
      }
      Call call = callList.remove(0);
      // An id seen earlier in the run is skipped and the walk moves straight on to the next call.
      if (!processedCalls.contains(call.getId())) {
        processedCalls.add(call.getId());
        String fileName;
        if (call instanceof GroupCall groupCall) {
          List<GroupCall> callLine = groupCall.getIncludeList();
          // A group call without an include list is downloaded as a single-item line of itself.
          if (callLine == null) {
            callLine = new ArrayList<>();
            callLine.add(groupCall);
          }
          fileName = folderTextField.getText() + DIRECTORY_SEPARATOR + EventRow.getGroupCallFileName(groupCall);
          audioPlayerRow.newTrack(Globals.SERVER.getPort(), groupCall.getId(), fileName, groupCall.getCallerId(), groupCall.getBeginDate().getTime(),
            groupCall.getDuration(), groupCall.getType(), groupCall.getPttSessions(), callLine);
        } else if (call instanceof IndividualCall) {
          fileName = folderTextField.getText() + DIRECTORY_SEPARATOR + EventRow.getIndividualCallFileName((IndividualCall) call);
          audioPlayerRow.newTrack(Globals.SERVER.getPort(), call.getId(), EventRow.getIndividualCallFileName((IndividualCall) call),
            ((IndividualCall) call).getUserId(), ((IndividualCall) call).getTime() != null ? ((IndividualCall) call).getTime().getTime() : Long.MIN_VALUE, ((IndividualCall) call).getLength());
        } else {
          fileName = null;
          new Exception(String.format("unknown call type %s : %s", call.getType(), call.getClass()));
        }
        LOGGER.warning(String.format("Download track %s", fileName));
        File file = new File(fileName);
        //noinspection unchecked
        int ind = videoQualityChoices.indexOf(videoQualityCombo.getSelectionModel().getSelectedItem());
        // Turns the label picked in the combo back into its width and height pair, wrapped as a
        // one-item list.
        List<Pair<Integer, Integer>> quality = Arrays.asList(videoQualityChoiceValues.get(ind));
        // The answer carries the rest of this list and its onComplete, so whichever callback comes
        // back first moves the walk on.
        RecordAnswer answer = new RecordAnswer(fileName, audioPlayerRow, callList, totalCount, onComplete);
        audioPlayerRow.downloadCustomRecord(new AudioPlayerRow.DownloadParams(file, quality, answer::finished, answer::failed));
      } else {
        LOGGER.warning(String.format("The track %s skipped - it's converted already.", call.getId()));
        // Continues without a download when the call was already handled.
        processCallListRecoursive(callList, totalCount, onComplete);
      }
    } else {
      // An empty list, the end of one, or a stop hands over to the next step of the chain.
      onComplete.call();
    }
  }

  /**
   * Handles one user per call. It removes the head of users, runs that user's three lists in
   * order, and recurses with the shortened list after the individual calls are done.
   */
  private void processNextUserRecourse(List<User> users) {
    if (users.size() > 0 && !forceStop) {
      // Progress is taken over the visible selected users. With 3 users it shows 0.0 for the first
      // and 1/3 for the second.
      int all = listSelected.getItems().size();
      Platform.runLater(() -> progress.setProgress(((float)all - users.size())  / all));
      User user = users.remove(0);
      getAllGroupCalls(user, groupList -> {
        List<Call> callList = new ArrayList<>(groupList);
        processCallListRecoursive(callList, callList.size(), () -> getAllTrackings(user, trackingList -> {
          List<Call> tList = new ArrayList<>(trackingList);
          processCallListRecoursive(tList, tList.size(), () -> {
            // A stop during group calls still reaches the tracking request, because
            // processCallListRecoursive passes straight to onComplete. This is the first check in
            // the per-user chain that ends the run early.
            if (forceStop) {
              finishRun();
            } else {
              getAllIndividualCalls(user, indCallList -> {
                List<Call> iCallList = new ArrayList<>(indCallList);
                processCallListRecoursive(iCallList, iCallList.size(), () -> processNextUserRecourse(users));
              });
            }
          });
        }));
      });
    } else {
      finishRun();
    }
  }

  private void finishRun() {
    // Gives the controls and the download button back on the FX thread.
    Platform.runLater(() -> {
      unblockUI();
      buttonOk.setDisable(false);
    });
    audioPlayerRow = null;
    // Report the lists and the records that did not come out, each one by name.
    if (!failedLists.isEmpty()) {
      LOGGER.severe(String.format("The download ended, %d list(s) could not be loaded or lack calls:%n%s",
        failedLists.size(), failedLists.describe()));
      Globals.NOTIFICATION_MANAGER.error(
        getNotificationString("get_records"), failedLists.describe());
    }
    if (!failedRecords.isEmpty()) {
      LOGGER.severe(String.format("The download ended, %d record(s) could not be downloaded:%n%s",
        failedRecords.size(), failedRecords.describe()));
      Globals.NOTIFICATION_MANAGER.error(
        getNotificationString("download_record"), failedRecords.describe());
    }
  }

  /**
   * Asks the model for the group calls in the picked range, for one user or, with null, for
   * everyone. The answer reaches result on the FX thread through a ListAnswer.
   */
  private void getAllGroupCalls(User user, Consumer<List<GroupCall>> result) {
    DataFilter dataFilter = new DataFilter();
    if (Globals.SERVER != null && Globals.SERVER.getPort() != 0) {
      dataFilter.setServerId(Globals.SERVER.getPort());
      if (user != null) {
        dataFilter.setUserId(user.getUserId());
      }
      Date from = dpFrom.getDateTime();
      Date to = dpTo.getDateTime();
      DateRange dateRange = new DateRange(from, to);
      // A fresh list for the model to fill; the chain reads the calls from the callback argument
      // instead.
      ObservableList<GroupCall> resultDate = FXCollections.observableArrayList();
      ListAnswer<GroupCall> answer = new ListAnswer<>(getStringString("label_user_group_call"), user, result);
      try {
        userDataModel.getGroupCallData(resultDate, Globals.SERVER, user, dateRange,
          Collections.singletonList(CallDataType.ListenerList),
          (gc, exception) -> Platform.runLater(() -> {
            if (exception != null) {
              answer.failed(exception);
            } else {
              answer.loaded(gc);
            }
          }));
      } catch (RuntimeException e) {
        // An exception thrown while making the request goes through the same ListAnswer. The chain
        // then continues with an empty list and records the failure.
        Platform.runLater(() -> answer.failed(e));
      }
      return;
    }
    // Without a server or port, the run ends here and result is never called.
    LOGGER.severe("Server is null or port is empty, error!\nPlease, reconnect and try again.");
    Globals.NOTIFICATION_MANAGER.error("Server is null, error!\nPlease, reconnect and try again.");
    finishRun();
  }

  /**
   * Same as getAllGroupCalls, but asks for tracking data and reports failures under the tracking
   * label.
   */
  private void getAllTrackings(User user, Consumer<List<GroupCall>> result) {
    DataFilter dataFilter = new DataFilter();
    if (Globals.SERVER != null && Globals.SERVER.getPort() != 0) {
      dataFilter.setServerId(Globals.SERVER.getPort());
      if (user != null) {
        dataFilter.setUserId(user.getUserId());
      }
      Date from = dpFrom.getDateTime();
      Date to = dpTo.getDateTime();
      DateRange dateRange = new DateRange(from, to);
      ObservableList<GroupCall> resultDate = FXCollections.observableArrayList();
      ListAnswer<GroupCall> answer = new ListAnswer<>(getStringString("label_user_tracking_tab"), user, result);
      try {
        userDataModel.getTrackingData(resultDate, Globals.SERVER, user, dateRange,
          Collections.singletonList(CallDataType.ListenerList),
          (gc, exception) -> Platform.runLater(() -> {
            if (exception != null) {
              answer.failed(exception);
            } else {
              answer.loaded(gc);
            }
          }));
      } catch (RuntimeException e) {
        Platform.runLater(() -> answer.failed(e));
      }
      return;
    }
    LOGGER.severe("Server is null or port is empty, error!\nPlease, reconnect and try again.");
    Globals.NOTIFICATION_MANAGER.error("Server is null, error!\nPlease, reconnect and try again.");
    finishRun();
  }

  /**
   * Same flow as the other two requests, but the model also collects the ids it could not place
   * into leftOut. Those ids reach ListAnswer.loaded so they are reported at the end of the run.
   */
  private void getAllIndividualCalls(User user, Consumer<List<IndividualCall>> result) {
    DataFilter dataFilter = new DataFilter();
    dataFilter.setServerId(Globals.SERVER.getPort());
    if (user != null) {
      dataFilter.setUserId(user.getUserId());
    }
    Date from = dpFrom.getDateTime();
    Date to = dpTo.getDateTime();
    DateRange dateRange = new DateRange(from, to);
    ListAnswer<IndividualCall> answer = new ListAnswer<>(getStringString("label_user_individual_call"), user, result);
    // Ids of the calls the loader had to leave out of the list.
    List<Integer> leftOut = Collections.synchronizedList(new ArrayList<>());
    try {
      // leftOut is a synchronized list, so ids the loader adds and the read in the callback go
      // through one lock.
      userDataModel.getIndividualCallsData(FXCollections.observableArrayList(), dataFilter, dateRange, leftOut,
        (calls, exception) -> Platform.runLater(() -> {
          if (exception != null) {
            answer.failed(exception);
          } else {
            answer.loaded(calls, leftOut);
          }
        }));
    } catch (RuntimeException e) {
      Platform.runLater(() -> answer.failed(e));
    }
  }

  /**
   * The answer to one list request of a run. Only the first answer is taken, and
   * it is dropped if the run that asked for it has been replaced by a new one.
   * A failed list is remembered in {@link FailedLists} together with whose list it is.
   */
  private final class ListAnswer<T> {

    /**
     * Label of the list kind, used in log lines and in the failure report.
     */
    private final String kind;
    private final User user;
    private final Consumer<List<T>> next;
    /**
     * Set by whichever of loaded or failed gets there first.
     */
    private final AtomicBoolean taken = new AtomicBoolean();
    /**
     * Captured when the request is made, which is when this answer is constructed.
     */
    private final int run = DownloadWindowController.this.runs.get();

    ListAnswer(String kind, User user, Consumer<List<T>> next) {
      this.kind = kind;
      this.user = user;
      this.next = next;
    }

    /**
     * Passes the loaded list on, with no calls left out.
     */
    void loaded(List<T> list) {
      loaded(list, Collections.emptyList());
    }

    void loaded(List<T> list, List<Integer> leftOut) {
      if (!take()) {
        // Only the first answer counts; a second one is logged and thrown away.
        ignored("a list of " + list.size() + " calls");
        return;
      }
      // A list that arrives after start was pressed again is dropped without calling next.
      if (run != DownloadWindowController.this.runs.get()) {
        LOGGER.warning(String.format(
          "The list \"%s\" came after its run was replaced by a new one: dropped.", kind));
        return;
      }
      if (!leftOut.isEmpty()) {
        // Calls whose date could not be read are missing from the list: count them
        // as failures so they show up in the report.
        LOGGER.severe(String.format("The list \"%s\" of %s lacks %d call(s) whose date could not be read.",
          kind, owner(), leftOut.size()));
        failedLists.addLeftOut(owner(), kind, leftOut);
      }
      // Continues the chain with the list that did arrive, even when some calls were left out.
      next.accept(list);
    }

    /**
     * The name used in reports: the user, or the all-users label for a request made for everyone.
     */
    private String owner() {
      return user == null ? Globals.getStringString("label_all_users") : user.toString();
    }

    void failed(Exception failure) {
      if (!take()) {
        ignored("the failure " + failure);
        return;
      }
      if (run != DownloadWindowController.this.runs.get()) {
        LOGGER.warning(String.format(
          "The list \"%s\" failed after its run was replaced by a new one: dropped.", kind));
        return;
      }
      LOGGER.severe(String.format("Failed to get the list \"%s\" of %s. %s",
        kind, owner(), failure.getMessage()));
      // The failure is recorded, and the chain goes on with an empty list, so one bad list does
      // not end the run.
      failedLists.add(owner(), kind, failure);
      next.accept(new ArrayList<>());
    }

    private boolean take() {
      // compareAndSet lets only one caller win, even when callbacks race on different threads.
      return taken.compareAndSet(false, true);
    }

    private void ignored(String answer) {
      LOGGER.warning(String.format(
        "The list \"%s\" was answered more than once, %s is ignored.", kind, answer));
    }
  }

  /**
   * What came of one record conversion -- see {@link ListAnswer} for why it comes
   * into a run only if that run has not been replaced.
   */
  private final class RecordAnswer {

    /**
     * Remembers where the walk stopped: the list being consumed, its starting size and what to run
     * after it, so next() can resume it.
     */
    private final String fileName;
    private final AudioPlayerRow row;
    private final List<Call> callList;
    private final int totalCount;
    private final Callback onComplete;
    private final AtomicBoolean taken = new AtomicBoolean();
    /**
     * Run number captured when the download is requested, checked by superseded.
     */
    private final int run = DownloadWindowController.this.runs.get();

    RecordAnswer(String fileName, AudioPlayerRow row, List<Call> callList, int totalCount, Callback onComplete) {
      this.fileName = fileName;
      this.row = row;
      this.callList = callList;
      this.totalCount = totalCount;
      this.onComplete = onComplete;
    }

    /**
     * Removes the temporary files of the converted record on the FX thread, and goes
     * on to the next record or to the end of the run.
     */
    void finished() {
      // A second callback for the same record is logged and does nothing else.
      if (!take()) {
        ignored("the end of the conversion");
        return;
      }
      // The state is read on the calling thread, before the rest moves to the FX thread.
      String conversionState = conversionStateOf(row);
      // A late answer from a replaced run neither cleans up nor moves any list on.
      onTheFxThread(() -> {
        if (superseded("finished")) {
          return;
        }
        try {
          row.removeTempFiles();
          LOGGER.warning(String.format("The track %s finished.", fileName));
          // A conversion that reports a state stops the run and is shown to the operator.
          if (conversionState != null) {
            forceStop = true;
            Globals.NOTIFICATION_MANAGER.error(conversionState);
          }
        } finally {
          // In finally, so the walk moves on even if removing the temporary files throws.
          next();
        }
      });
    }

    /**
     * Keeps the record whose conversion did not come out for the report at the end
     * of the run, removes its temporary files and goes on to the next record.
     */
    void failed(String reason) {
      // A record answered twice is only logged.
      if (!take()) {
        ignored("the failure " + reason);
        return;
      }
      onTheFxThread(() -> {
        if (superseded("failed: " + reason)) {
          return;
        }
        try {
          LOGGER.severe(String.format("Failed to download the record of %s. %s",
            fileName, reason));
          // Recorded under the bare file name, with the notification header removed from the
          // reason.
          failedRecords.addReason(new File(fileName).getName(), withoutHeader(reason));
          row.removeTempFiles();
        } finally {
          next();
        }
      });
    }

    /**
     * Turns a throwing getter into a null state, so finished still reaches next().
     */
    private String conversionStateOf(AudioPlayerRow row) {
      try {
        return row.getConversionState();
      } catch (RuntimeException e) {
        // Failing to read the state must not keep the next record from starting.
        LOGGER.warning(String.format(
          "What the conversion of %s said of its work could not be read: %s", fileName, e));
        return null;
      }
    }

    /**
     * After a stop, the rest of this list is skipped and onComplete runs. In the chains that leads
     * to the next request or to finishRun.
     */
    private void next() {
      if (!forceStop) {
        processCallListRecoursive(callList, totalCount, onComplete);
      } else {
        onComplete.call();
      }
    }

    private boolean take() {
      return taken.compareAndSet(false, true);
    }

    /**
     * True when start has been pressed again since this download was requested.
     */
    private boolean superseded(String what) {
      if (run == DownloadWindowController.this.runs.get()) {
        return false;
      }
      LOGGER.warning(String.format(
        "The track %s came after its run was replaced by a new one (%s): dropped.", fileName, what));
      return true;
    }

    private void ignored(String answer) {
      LOGGER.warning(String.format(
        "The track %s was answered more than once, %s is ignored.", fileName, answer));
    }
  }

  /**
   * Runs the step right away when already on the FX thread; otherwise it is queued with runLater.
   */
  private static void onTheFxThread(Runnable step) {
    if (Platform.isFxApplicationThread()) {
      step.run();
    } else {
      Platform.runLater(step);
    }
  }

  /**
   * Cuts the notification header off a failure reason, keeping the reason itself.
   */
  private static String withoutHeader(String reason) {
    // A null reason gives an empty string.
    if (reason == null) {
      return "";
    }
    String text = reason.trim();
    String header = getNotificationString("download_record");
    // The header is cut only if something is left after it. With header "X:", the reason " X: disk
    // full " gives "disk full", while a reason of just "X:" is kept as it is.
    if (header != null && text.startsWith(header)) {
      String why = text.substring(header.length()).trim();
      if (!why.isEmpty()) {
        return why;
      }
    }
    return text;
  }

  /**
   * Disables the top and center regions and shows the progress bar. Both close methods read the
   * bar's visibility as the sign that a run is in progress.
   */
  private synchronized void blockUI() {
    rootContent.getTop().setDisable(true);
    rootContent.getCenter().setDisable(true);
    progress.setVisible(true);
  }

  /**
   * Undoes blockUI but leaves the download button as it is; finishRun re-enables it separately.
   */
  private synchronized void unblockUI() {
    rootContent.getTop().setDisable(false);
    rootContent.getCenter().setDisable(false);
    progress.setVisible(false);
  }
}
