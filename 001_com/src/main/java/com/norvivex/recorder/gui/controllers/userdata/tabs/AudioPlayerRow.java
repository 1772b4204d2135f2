/*
 * Drives one row of call-record playback controls. It downloads a call's record files on a
 * background executor, reads their packets into a MediaSample and a TrackAnaliser, and hands the
 * sample either to the AudioEngine or to a VideoPlayerScreen. A row is loaded with newTrack,
 * newTrackGroupSingle, clone or playExportedFile. The first play then starts the download, and a
 * download counter makes answers of downloads abandoned by newTrack or emptyTrack stale. The same
 * downloaded files feed the WAV and MP4 export in download(DownloadParams) and the object-stream
 * export, which playExportedFile reads back in the same order. Packets pass through the encryption
 * provider before analysis and export, and a sample that reports NeedToDecryption makes the row
 * ask for a key, one dialog at a time.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Call;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.JsonOperations;
import com.norvivex.recorder.models.FileAccessManager;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;
import com.norvivex.recorder.network.operations.calls.GetCallRecord.DownloadType;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.utils.Callback;
import com.norvivex.recorder.utils.LogMask;
import com.norvivex.recorder.utils.TaMessageConverter;
import com.norvivex.recorder.utils.Utils;
import com.norvivex.recorder.video.VideoPlayerScreen;

import de.vontis.vontis.NorvivexProto.TAMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.Pair;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import norvivex.modules.audio.AudioEngine;
import norvivex.modules.audio.JavaAudioEngine;
import norvivex.modules.multimedia.data.PTTVideoRecord;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.sample.PlayRecord;
import norvivex.modules.multimedia.data.sample.TasstVideoExport;
import norvivex.modules.multimedia.data.sample.TrackAnaliser;
import norvivex.modules.player_video.data.PlayDataProvider;

/**
 * Acts as the FXML controller of its own row: the public control fields are filled by FXMLLoader
 * in createAudioPlayerRow, or by fakeAudioPlayerRow when no layout is loaded, and the methods that
 * update the display expect them to be set.
 */
public class AudioPlayerRow implements Initializable {
	protected static final Logger LOGGER = Logger.getLogger(AudioPlayerRow.class.getName());

	public final GetCallRecord.DownloadType downloadType = GetCallRecord.DownloadType.Wav;
	
	/**
	 * Logs the message, then at most the first five stack frames, each as its own severe entry; a
	 * throwable with an empty stack trace logs only its message.
	 */
	public static void logError(Logger log, Throwable ex) {
	   log.severe(ex.getMessage());
	   StackTraceElement[] stackTrace = ex.getStackTrace();
	   for(int i=0; i < 5 && i < stackTrace.length; i++) {
		   log.severe(stackTrace[i].toString()); 
	   }
	}

	/**
	 * Set once per row; the public constructor supplies a JavaAudioEngine wired to the shared
	 * encryption provider, while the package-private constructor accepts any engine.
	 */
	protected final AudioEngine audioEngine;
	/**
	 * Runs downloads off the FX thread; a cached pool creates threads on demand, so downloads
	 * started by several rows do not wait for one another.
	 */
	private final Executor executor = Executors.newCachedThreadPool();
	public Button pause;
	public Button stop;
	public Button play;
	public Button download;
	public Label playing;
	public Label ctrlStartTime;
	public ProgressBar progress;
	/**
	 * Root pane of the row, set by createAudioPlayerRow or fakeAudioPlayerRow; disabling it marks
	 * a call without data, and openVideoPlayerForm disables it while a separate video screen
	 * plays.
	 */
	protected Pane playerControl = null;
	/**
	 * Last record file downloaded or opened; playFrom reads it directly when the row plays a
	 * single record file.
	 */
	protected File trackFile = null;
	/**
	 * Name shown in the label, passed as the file name when a single record is fetched, and used
	 * as the base of the names proposed in the save dialogs.
	 */
	protected String trackFileNameId = null;
	protected int callId;
	/**
	 * Record type derived from the call type; together with the analyser it decides whether
	 * playback and export take the video path.
	 */
	protected PlayRecord.RecordType callType = PlayRecord.RecordType.INDIVIDUAL_CALL_VOICE;
	/**
	 * Together with isReadCompleted this gates play and download: a new download starts only while
	 * both are false, and a completed read lets play go straight to playFrom.
	 */
	protected boolean isReadStarted = false;
	/**
	 * Download counter: beginDownload takes its current value as the number of a download, and
	 * abandonDownloads or a reported failure moves it on, so an answer carrying an older number is
	 * stale.
	 */
	private final AtomicInteger downloads = new AtomicInteger();
	protected boolean isReadCompleted = false;
	/**
	 * Length handed to newTrack, kept apart from trackLength, which playback and the downloads
	 * overwrite with the analysed duration.
	 */
	protected volatile long newTrackLength = -1;
	/**
	 * Track length in milliseconds, -1 while unknown; it is written on download threads and read
	 * on the FX thread, and volatile makes each write visible to the other thread.
	 */
	protected volatile long trackLength = -1;
	/**
	 * Current play position in milliseconds, kept in step with the sample by its onChange handler
	 * and by dragging the bar; the bar shows this value divided by trackLength.
	 */
	protected volatile long playToContinue = 0;
	/**
	 * Fraction of the bar clicked to start a first playback; progressMouseClick sets it only
	 * around its call to play, and NaN means start from the beginning.
	 */
	private double clickedBarFraction = Double.NaN;
	/**
	 * Call start time given to newTrack, used as the record start when a single record file is
	 * played.
	 */
	protected long timeStartTrack = -1;
	/**
	 * Sample being played; null means nothing is loaded, and playFrom builds a new one on each
	 * fresh start.
	 */
	protected MediaSample mediaSample = null;
	// at most one decryption key dialog is open at a time
	private final AtomicBoolean decryptionDialogOpen = new AtomicBoolean(false);
	private int serverPort;
	private int callerId;
	/**
	 * PTT sessions offered to the video player; newTrack stores them collapsed per user for a
	 * group video call, and the PTV download path refills them from the server.
	 */
	private List<PTTSession> pttInfo;
	/**
	 * Video screen the row plays into, taken from the row's parent when the row sits inside one,
	 * otherwise obtained on the first video playback.
	 */
	private VideoPlayerScreen videoView ;
	/**
	 * Ordered group-call segments of the track; null means a single record addressed by callId,
	 * and the first segment is the base for the time offsets of the others.
	 */
	private List<GroupCall> callLine; 
	/**
	 * Analyser of the loaded packets; it supplies the duration, the indicator image drawn behind
	 * the progress bar and whether video data exists.
	 */
	private TrackAnaliser trackAnaliser = null;
	/**
	 * Set by the export readers and copied by clone; while it is set, downloadCustomRecord starts
	 * no download and initTrackAnalyser reuses the analyser instead of reading files.
	 */
	private TasstVideoExport norvivexSavedData = null;
	@SuppressWarnings("unused")
	private int progressWidth;
	/**
	 * Converter of the running or last export; getConversionState and forseStopConversion act on
	 * it, and download(DownloadParams) clears it before each export.
	 */
	private TaMessageConverter taMessageConverter = null;

	
	public AudioPlayerRow() {
		this(createConfiguredAudioEngine());
	}

	/**
	 * Takes the engine as given; nothing is started until initialize runs.
	 */
	AudioPlayerRow(AudioEngine audioEngine) {
		this.audioEngine = audioEngine;
	}

	/**
	 * Wires the engine to the shared encryption provider so the engine can decrypt packets while
	 * it plays.
	 */
	private static AudioEngine createConfiguredAudioEngine() {
		AudioEngine engine = new JavaAudioEngine();
		engine.setEncryptionProvider(EncryptionProviderImpl.getInstance());
		return engine;
	}


	/**
	 * Returns the packet to export. A packet classed as encrypted goes to the provider with the
	 * given substituteDummy flag and the candidate keys, and any other non-empty packet is still
	 * offered to the provider, without substitution. Whenever the provider returns null the
	 * original array comes back unchanged, and null or empty input is returned as it was.
	 */
	static byte[] decryptRecordAudioPacket(byte[] ab,
										   boolean recordEncrypted,
										   boolean substituteDummy,
										   EncryptionProviderImpl encryptionProvider,
										   Collection<String> candidateKeys) {
		if (! isEncryptedRecordPacket(ab, recordEncrypted)) {
			if (ab != null && ab.length != 0) {
				byte[] unmarked = encryptionProvider.decryptPacketToBytes(ab, false, candidateKeys);
				return unmarked != null ? unmarked : ab;
			}
			return ab;
		}
		byte[] decrypted = encryptionProvider.decryptPacketToBytes(ab, substituteDummy, candidateKeys);
		return decrypted != null ? decrypted : ab;
	}

	// keys remembered as decrypting the current sample, tried when analysing and exporting packets
	private Collection<String> playbackDecryptionKeys() {
		// Reads the field once, so the null check and the call work on the same sample.
		MediaSample sample = mediaSample;
		return sample != null ? sample.getRememberedDecryptionKeys() : Collections.emptyList();
	}

	/**
	 * Classes a packet by its first byte: the top three bits equal to 2, or, in a record flagged
	 * encrypted, the 0x10 bit set. For example 0x45 gives type 2 and counts. 0x30 gives type 1 and
	 * counts only when recordEncrypted is true, through its 0x10 bit. For a negative byte, the
	 * mask 7 removes the sign extension, so 0xC0 gives type 6.
	 */
	static boolean isEncryptedRecordPacket(byte[] ab, boolean recordEncrypted) {
		if (ab == null || ab.length == 0) {
			return false;
		}
		int type = ((int)ab[0] >> 5) & 7;
		return type == 2 || recordEncrypted && (ab[0] & 0x10) != 0;
	}

	/**
	 * Prepares a packet for the analyser. It mirrors decryptRecordAudioPacket but never asks for a
	 * dummy, and when an encrypted packet cannot be decrypted it returns a copy with the 0x10 bit
	 * cleared, so 0x30 becomes 0x20.
	 */
	static byte[] preparePacketForAnalysis(byte[] ab,
										   boolean recordEncrypted,
										   EncryptionProviderImpl encryptionProvider,
										   Collection<String> candidateKeys) {
		if (! isEncryptedRecordPacket(ab, recordEncrypted)) {
			if (ab != null && ab.length != 0) {
				byte[] unmarked = encryptionProvider.decryptPacketToBytes(ab, false, candidateKeys);
				return unmarked != null ? unmarked : ab;
			}
			return ab;
		}
		byte[] decrypted = encryptionProvider.decryptPacketToBytes(ab, false, candidateKeys);
		if (decrypted != null) {
			return decrypted;
		}
		// Works on a copy, so the packet held by the sample keeps its original flag bit for
		// playback and export.
		byte[] copy = ab.clone();
		copy[0] = (byte)(copy[0] & ~0x10);
		return copy;
	}

	public String getTrackFileNameId() {
		return trackFileNameId;
	}

	/**
	 * Runs during FXMLLoader.load; the three playback buttons stay disabled until newTrack enables
	 * play, and the engine is started once per loaded layout.
	 */
	public void initialize(URL url, ResourceBundle rb) {
		play.setDisable(true);
		stop.setDisable(true);
		pause.setDisable(true);
		playing.setWrapText(true);
		audioEngine.start();
	}

	/**
	 * Fills the control fields with bare controls instead of loading the layout, so the row can be
	 * driven without FXML; the engine is not started because initialize does not run.
	 */
	public void fakeAudioPlayerRow() {
		play = new Button();
		stop = new Button();
		pause = new Button();
		progress = new ProgressBar();
		download = new Button();
		playing = new Label();
		ctrlStartTime = new Label();
		playerControl = new Pane();
	}

	/**
	 * Loads the row layout with this object as controller, which injects the control fields and
	 * runs initialize, then sets the icons, the download button size and the width listener. A
	 * failing load is rethrown unchecked.
	 */
	public <T> Pane createAudioPlayerRow() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/layout/AudioPlayerRow.fxml"));
		fxmlLoader.setController(this);
		try {
			playerControl = fxmlLoader.load();
			SVGPath glyph = Utils.createSVGPath("icon_play", 1.0f);
			play.setGraphic(glyph);
			glyph = createSVGPath("icon_pause", 1.0f);
			pause.setGraphic(glyph);
			glyph = Utils.createSVGPath("icon_stop", 1.0f);
			stop.setGraphic(glyph);
			glyph = Utils.createSVGPath("icon_download", 0.8f);
			download.setGraphic(glyph);
			String buttonStyle = "-fx-min-height:28; -fx-max-height:28; -fx-min-width:40; -fx-max-width:48;";
			download.setStyle(buttonStyle);
			playing.setText(Globals.getStringString("text_playint")); 
			// Each width change of the bar redraws the indicator background at the new width.
			progress.widthProperty().addListener((observable,  oldValue,  newValue) -> createProgressShowInfo(newValue.intValue()));
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}

		return playerControl;
	}

	public double getTrackLength() {
		return trackLength;
	}

	/**
	 * -1 marks the length as unknown again.
	 */
	public void dropTrackLength() {
		trackLength=-1;
	}

	/**
	 * Moves the download counter on first, so answers of pending downloads are stale, then
	 * disables the row and clears the track and read flags.
	 */
	public void emptyTrack() {
		abandonDownloads();
		playerControl.setDisable(true);
		trackFileNameId = null;
		trackFile = null;
		isReadStarted = false;
		isReadCompleted = false;
		callType = PlayRecord.RecordType.INDIVIDUAL_CALL_VOICE;
	}

	/**
	 * Loads a plain audio call with no PTT info and no call line, which makes it a single-record
	 * row fetched by call id.
	 */
	public void newTrack(int serverPort, int callId, String initialFileName, int callerId,
						 long startTime, double trackLength) {
		newTrack(serverPort, callId, initialFileName, callerId, startTime, trackLength,
				Call.TYPE.AUDIO_CALL, null, null);
	}

	/**
	 * Wraps one group call into a one-element line, so it downloads and plays as a segment list of
	 * length one.
	 */
	public void newTrackGroupSingle(int serverPort, int callId, String initialFileName, int callerId,
									long startTime, double trackLength, Call.TYPE callType, List<PTTSession> pttInfo, GroupCall callSingle) {
        List<GroupCall> line = new ArrayList<>();
        line.add(callSingle);
        newTrack(serverPort, callId, initialFileName, callerId, 
     		   startTime, trackLength, callType, pttInfo, line);
	}

	/**
	 * Abandons pending downloads and stops playback before any field changes, so stop acts on the
	 * old sample and the old video screen.
	 */
	public void newTrack(int serverPort, int callId, String initialFileName, int callerId,
						 long startTime, double trackLength,	Call.TYPE callType,
						 List<PTTSession> pttInfo, List<GroupCall> callLine) {
		abandonDownloads();
		stop();
		// GROUP_PTV_CALL and GROUP_PTVM_CALL both map to GROUP_CALL_PTV, and every type not listed
		// maps to EMERGENCY_GROUP_CALL_VOICE.
		this.callType = callType == Call.TYPE.AUDIO_CALL ? PlayRecord.RecordType.INDIVIDUAL_CALL_VOICE : callType == Call.TYPE.GROUP_AUDIO_CALL ? PlayRecord.RecordType.STATIC_GROUP_CALL_VOICE : callType == Call.TYPE.GROUP_VIDEO_CALL
				? PlayRecord.RecordType.GROUP_CALL_VIDEO : callType == Call.TYPE.GROUP_PTV_CALL ? PlayRecord.RecordType.GROUP_CALL_PTV : callType == Call.TYPE.GROUP_PTVM_CALL ?
				PlayRecord.RecordType.GROUP_CALL_PTV : callType == Call.TYPE.STREAM_AUDIO ? PlayRecord.RecordType.STREAM_AUDIO : callType == Call.TYPE.STREAM_VIDEO ? PlayRecord.RecordType.STREAM_VIDEO
				: PlayRecord.RecordType.EMERGENCY_GROUP_CALL_VOICE;
		this.callerId = callerId;
		this.timeStartTrack = startTime;
		//a group video call with several sessions is collapsed to one row per user
		this.pttInfo = optimisePttInfo(pttInfo, callType);
		this.callLine = callLine;
		this.serverPort = serverPort;
		this.callId = callId;
		this.trackFileNameId = initialFileName;
		// Dropping the old sample and file makes the next play start a fresh download instead of
		// replaying the previous track.
		mediaSample = null;
		trackFile = null;
		isReadStarted = false;
		isReadCompleted = false;
		playing.setText(trackFileNameId);
		//a call without data - nothing to play or download
		boolean dataNotExist = callLine != null && callLine.size() > 0 &&
				callLine.get(0).isDataNotExist();
		// Only the first segment's flag is consulted; the row, play and download are disabled
		// together.
		playerControl.setDisable(dataNotExist);
		play.setDisable(dataNotExist);
		download.setDisable(dataNotExist);
		if (dataNotExist) {
			trackLength = 0;
		}
		ctrlStartTime.setText("0:00");
		// The length is truncated to whole milliseconds, so 1500.7 becomes 1500.
		newTrackLength = (long)trackLength;
		this.trackLength = (long)trackLength;
		// Clearing the analyser before createProgressShowInfo(0) sends it to its else branch,
		// which removes the old indicator background.
		norvivexSavedData = null;
		trackAnaliser = null;
		createProgressShowInfo(0);
		// An open video screen is re-pointed to this row's new track.
		if (videoView != null) {
			videoView.initTrack(this);
		}
	}

	/**
	 * For a group video call with at least two sessions, collapses the sessions to one row per user,
	 * each ending at the latest end of all sessions.
	 */
	private List<PTTSession> optimisePttInfo(final List<PTTSession> pttInfo, final Call.TYPE callType) {
		List<PTTSession> effectivePtt = pttInfo;
		// A null list becomes an empty one, so the field is never null after newTrack.
		if (effectivePtt == null) {
			effectivePtt = new ArrayList<>();
		}
		// Another call type, or fewer than two sessions, returns the list as given.
		if (callType == Call.TYPE.GROUP_VIDEO_CALL && effectivePtt.size() >= 2) {
			long endCallTime = 0;
			Map<Integer, PTTSession> resultMap = new HashMap<>();
			for (PTTSession pttSession : effectivePtt) {
				// endCallTime is a running maximum in list order, and each session stamps the
				// current maximum on its user's entry. A user therefore ends at the latest end
				// seen up to that user's last session: sessions of user 7 ending at 10 s, user 9
				// at 20 s and user 7 at 40 s give user 9 an end of 20 s and user 7 an end of 40 s.
				// Sessions without an end date leave the maximum unchanged.
				if (pttSession.getEndDate() != null && pttSession.getEndDate().getTime() > endCallTime) {
					endCallTime = pttSession.getEndDate().getTime();
				}
				// A user's first session fixes that user's begin date and names.
				if (resultMap.get(pttSession.getUserId()) == null) {
					PTTSession pttSessionNew = new PTTSession();
					pttSessionNew.setBeginDate(pttSession.getBeginDate());
					pttSessionNew.setEndDate(pttSession.getEndDate());
					pttSessionNew.setUserId(pttSession.getUserId());
					pttSessionNew.setUserName(pttSession.getUserName());
					pttSessionNew.setUserAlias(pttSession.getUserAlias());
					resultMap.put(pttSession.getUserId(), pttSessionNew);
				}
				resultMap.get(pttSession.getUserId()).setEndDate(new Date(endCallTime));
			}
			// Entries come out in HashMap order, not in the input order.
			List<PTTSession> result = new ArrayList<>();
			result.addAll(resultMap.values());
			return result;
		}
		return effectivePtt;
	}
	
	/**
	 * Copies the track state of another row, sharing its sample, analyser, video screen and lists
	 * by reference. The read counts as complete only for exported data, so any other cloned row
	 * starts its own download on the first play.
	 */
	public void clone(final AudioPlayerRow audioPlayerRow) {
		abandonDownloads();
		serverPort = audioPlayerRow.serverPort;
		callId = audioPlayerRow.callId;
		trackFile = audioPlayerRow.trackFile;
		trackFileNameId = audioPlayerRow.trackFileNameId;
		timeStartTrack = audioPlayerRow.timeStartTrack;
		trackLength = audioPlayerRow.trackLength;
		callerId = audioPlayerRow.callerId;
		callType = audioPlayerRow.callType;
		mediaSample = audioPlayerRow.mediaSample;
		videoView = audioPlayerRow.videoView;
		pttInfo = audioPlayerRow.pttInfo;
		callLine = audioPlayerRow.callLine;
		trackAnaliser = audioPlayerRow.trackAnaliser;
		norvivexSavedData = audioPlayerRow.norvivexSavedData;
		isReadCompleted = norvivexSavedData != null;
		isReadStarted = false;
		createProgressShowInfo(0);
		download.setDisable(false);
		// Exported tracks get the localised "external" suffix after the name.
		playing.setText(trackFileNameId + (norvivexSavedData == null ? "": (" " + Globals.getStringString("external"))));
		ctrlStartTime.setText("0:00");
	}

	/**
	 * Counts the read as complete only when the record file holds data. File.length() is 0 for a
	 * missing file, so a missing or empty file resets both flags and skips the runnable.
	 */
	public void completeReadTrack(final Runnable runnable) {
		if (trackFile != null && trackFile.length() > 0) {
			isReadStarted = false;
			isReadCompleted = true;
			runnable.run();
		} else {
			isReadCompleted = false;
			isReadStarted = false;
		}
	}

	/**
	 * Builds an icon from the path data stored under iconName, filled black and scaled equally on
	 * both axes.
	 */
	public SVGPath createSVGPath(final String iconName, final float scale) {
        SVGPath svgPath = new SVGPath();
        svgPath.setContent(Globals.getValueString(iconName));
        svgPath.setFill(Color.web("#000000"));
        svgPath.setScaleX(scale);
        svgPath.setScaleY(scale);
        return svgPath;
	}

	/**
	 * True for the video, PTV and video-stream record types, or when the analyser found video
	 * packets; this lets an exported or raw file without a video type still take the video path.
	 */
	public boolean isVideoPlaying() {
		 return callType == PlayRecord.RecordType.GROUP_CALL_VIDEO 
				   || callType == PlayRecord.RecordType.GROUP_CALL_PTV 
				   || callType == PlayRecord.RecordType.STREAM_VIDEO 
				   || (trackAnaliser != null && trackAnaliser.isVideoDataExists());
	}
	
	/**
	 * Detaches the sample from the engine, then marks it Paused. Video is paused in the screen, or
	 * only the buttons change when no screen exists, while audio hands the engine the paused
	 * sample again.
	 */
	public void pauseTrack(final ActionEvent e) {
		audioEngine.playSample(null);
		if (mediaSample != null) {
			mediaSample.setState(MediaSampleState.Paused);
	        if (isVideoPlaying()) {
	        	if (videoView != null) {
					videoView.stopPlay(true);
				} else {
					setPlayerStateIsStopped(true);
				}
			} else {
				audioEngine.playSample(mediaSample);
			}
		}
		pause.setDisable(true);
		play.setDisable(false);
	}
	
	public void stopTrack(final ActionEvent e) {
		stop();
	}

	/**
	 * Resets the buttons and bar, stops the video screen, rewinds the sample and marks it
	 * Downloaded. Running onChange then lets the position handler show the rewound state, and
	 * errors from the sample or engine are logged, not thrown.
	 */
	public void stop() {
		setPlayerStateIsStopped(false);
		if (videoView != null) {
			videoView.stopPlay(false);
		}
		if (mediaSample != null) {
			try{
				mediaSample.setPlayPosition(0);
				// the player and the progress read the position in time
				mediaSample.setPlayTimePosition(0);
				mediaSample.setState(MediaSampleState.Downloaded);
				if (mediaSample.getOnChange() != null) {
					mediaSample.getOnChange().run();
				}
				audioEngine.playSample(null);
			} catch(Exception ex) {
				logError(LOGGER, ex);
			}
		}
	
	}
    /**
     * Formats milliseconds: 45000 gives "0:45", 125000 gives "02:05", and 3725000 gives
     * "01:02:05".
     */
    protected String durationToString(final double time) {
    	return (time > 60 * 1000 ? (time > 60 * 60 * 1000 ? String.format("%02d:%02d:%02d", (int)time / (60*60*1000), (int)time / (60 * 1000) % 60, (int)time / 1000 % 60)
    		: String.format("%02d:%02d", (int)time / (60 * 1000) % 60, (int)time / 1000 % 60)) : String.format("0:%02d", (int)(time / 1000)));	
    }

	/**
	 * Stops playback as soon as the bar is pressed, so a drag moves a stopped sample.
	 */
	public void progressMouseDown(final MouseEvent event) {
		stop();
	}

    /**
     * Seeks to the dragged point: at 0.25 of a 120000 ms track the sample and playToContinue move
     * to 30000 and the label shows "0:30".
     */
    public void progressMouseDragged(final MouseEvent event) {
		if (mediaSample != null && progress != null && ctrlStartTime != null) {
			double startTimePart = barFraction(event);
			long startTimeMills = Math.round(trackLength * startTimePart);
			mediaSample.setPlayTimePosition(startTimeMills);
			playToContinue = startTimeMills;
			// The sample position changes at once, while the bar, label and video frame update
			// later on the FX thread.
			Platform.runLater(()->{
				progress.setProgress(startTimePart);
				ctrlStartTime.setText(durationToString(playToContinue));
				if (videoView != null) {
					videoView.putOutVideo();
				}
			});
		}
	}

    /**
     * Clamps the pointer to the bar, so on a 200 px bar x = -5 gives 0, x = 50 gives 0.25 and x =
     * 260 gives 1.
     */
    private double barFraction(final MouseEvent event) {
        double x = Math.min(Math.max(0, event.getX()), progress.getWidth());
        return Math.max(0, x / progress.getWidth());
    }

    /**
     * With a sample loaded, a click pauses, seeks to the clicked point and posts play after the
     * seek's own queued display update, so playback resumes from the new position.
     */
    public void progressMouseClick(MouseEvent e) {
		if (mediaSample == null) {
			// with nothing loaded yet, a primary click starts playback from the clicked position
			if (e.getButton() == MouseButton.PRIMARY) {
				clickedBarFraction = barFraction(e);
				try {
					// play reads the fraction synchronously and hands it to any download it
					// starts, so resetting the field in the finally block does not affect that
					// download.
					play(null);
				} finally {
					clickedBarFraction = Double.NaN;
				}
			}
			return;
		}
    	pauseTrack(null);
    	progressMouseDragged(e);
    	// runLater keeps the order: the display update posted by progressMouseDragged runs before
    	// play.
    	Platform.runLater(this::play);
		if (mediaSample != null && mediaSample.getOnChange() != null) {
			mediaSample.getOnChange().run();
		}
	}

	/**
	 * Enables pause, stop and the bar, disables play, and enables the whole row again in case
	 * openVideoPlayerForm had disabled it.
	 */
	public void setPlayerStateIsPlaying() {
		playerControl.setDisable(false);
		play.setDisable(true);
		pause.setDisable(false);
		stop.setDisable(false);
		progress.setDisable(false);
	}

	/**
	 * With pause true, the bar and time label keep their position and stop stays enabled; with
	 * pause false, both are reset to zero and stop is disabled.
	 */
	public void setPlayerStateIsStopped(final boolean pause) {
		play.setDisable(false);
		this.pause.setDisable(true);
		stop.setDisable(!pause);
		if (!pause) {
			progress.setProgress(0.0);
			ctrlStartTime.setText("0:00");
		}
	}

	private MediaSample parseAudioSample(final String filePath) {
		TAMessage taMessage = null;
		try {
			byte[] taBytes = Files.readAllBytes(Paths.get(filePath));
			taMessage = TAMessage.parseFrom(taBytes);
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
		MediaSample audioSample = new MediaSample(taMessage.getAudioLen());
		audioSample.setAudioProto(taMessage.getAudioList());
		audioSample.setEncrypted(taMessage.getEncrypted());
		audioSample.setRecordType(callType);
		audioSample.setPlayPosition(0);
		return audioSample;
	}

	/**
	 * Starts from the beginning, or resumes a paused sample at its own position.
	 */
	public void play() {
		playFrom(Double.NaN);
	}

	// clickedAt is the fraction of the bar a fresh playback starts from;
	// NaN starts it from the beginning
	private void playFrom(final double clickedAt) {
		// The indicator is redrawn later on the FX thread at the bar's current width, after this
		// method may have replaced the analyser.
		Platform.runLater(() -> createProgressShowInfo((int)progress.getWidth()));
		boolean toResume = mediaSample != null && mediaSample.getState() == MediaSampleState.Paused;
		// A play request while playing acts as stop.
		if (mediaSample != null && mediaSample.getState() == MediaSampleState.Playing) {
			stopTrack(null);
			return;
		}
		// A fresh start builds a new sample; a single record must already be on disk.
		if (!toResume) {
			if(trackFile == null && playsOneRecordFile()) {
				LOGGER.warning(String.format("Unable to play %s: the record has not been downloaded.", trackFileNameId));
				return;
			}
			TAMessage taMessage = null;
			mediaSample = new MediaSample(0, trackLength);
			try {
				// Single record: the file is parsed as a TAMessage, and a parse failure is logged
				// and leaves taMessage null, which drops the sample below.
				if (playsOneRecordFile()) {
					PlayRecord playRecord = new PlayRecord(callId, trackFileNameId,
														   timeStartTrack, trackLength,
														   Paths.get(trackFile.getPath()).toString(),
														   callType);
					byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
					try {
						taMessage = TAMessage.parseFrom(taBytes);
					} catch(Exception e) { 
					  logError(LOGGER, e);
					}
					if (taMessage == null) {
						LOGGER.warning(String.format("Unable to play %s: its file is not a record.", trackFileNameId));
						mediaSample = null;
						return;
					}
					mediaSample.setAudioProto(taMessage.getAudioList());
					mediaSample.setEncrypted(taMessage.getEncrypted());
					mediaSample.setAudioLen(mediaSample.getAudio().size());
					
					// Each packet goes to the analyser prepared for analysis, with offset 0
					// because only one record exists.
					trackAnaliser = new TrackAnaliser(trackLength, Collections.singletonList(playRecord));
					List<byte[]> dataList = mediaSample.getAudio();
					boolean recordEncrypted = taMessage.getEncrypted();
					EncryptionProviderImpl encProvider = (EncryptionProviderImpl)EncryptionProviderImpl.getInstance();
					for(byte[] bytes : dataList) {
						trackAnaliser.doAnaliseOne(preparePacketForAnalysis(bytes, recordEncrypted, encProvider,
								playbackDecryptionKeys()), 0, false,
								isEncryptedRecordPacket(bytes, recordEncrypted));
					}
					trackAnaliser.doFinishAndFixLength();
					
					// When the length is still unknown, a second pass runs with the duration
					// measured by the first pass.
					if (trackLength <= 0) {
						 trackAnaliser = new TrackAnaliser(trackAnaliser.getDuration(), Collections.singletonList(playRecord));
						 for(byte[] bytes : dataList) {
							trackAnaliser.doAnaliseOne(preparePacketForAnalysis(bytes, recordEncrypted, encProvider,
									playbackDecryptionKeys()), 0, false,
									isEncryptedRecordPacket(bytes, recordEncrypted));
						 }
						 trackLength = trackAnaliser.doFinishAndFixLength();
						 // As a last estimate the length is the packet count times 60, so 500
						 // packets give 30000.
						 if (trackLength <= 0) {
							trackLength = mediaSample.getAudioLen() * 60L;							
						 }
					}
					mediaSample.setTrackAnaliser(trackAnaliser);
					createProgressShowInfo((int)progress.getWidth());
				} else {
					initTrackAnalyser();
				}
			} catch(IOException e) {
				e.printStackTrace();
				mediaSample = null;
				return;
			} catch(RuntimeException e) {
				mediaSample = null;
				throw e;
			}

			mediaSample.setRecordType(callType);
			mediaSample.setPlayPosition(0);			
			// A click at 0.25 of a 120000 ms track starts at 30000; NaN starts at 0.
			long startAt = Double.isNaN(clickedAt) ? 0 : Math.round(trackLength * clickedAt);
			mediaSample.setPlayTimePosition(startAt);
			try {
				// Video with a measured duration goes to the video screen; zero-length video or
				// audio is refused with a notification, and the sample is dropped.
				if (isVideoPlaying()) {
					if (trackAnaliser != null && trackAnaliser.getDuration() > 0) {
						openVideoPlayerForm();
						return;
					} else {
						mediaSample = null;
						LOGGER.warning(String.format("Unable to play video record because it's length is zero ", trackFileNameId));
						Globals.NOTIFICATION_MANAGER.warning(Globals.getNotificationString("no_data_media"));
						return;
					}
				} else {
					if (trackLength > 0) {
						if (toResume == false) {
							// resume keeps the position of an earlier playback;
							// a fresh play starts from the position of the click
							playToContinue = startAt;
						}
						// Every position change of the sample updates playToContinue and then the
						// bar and label through onTrackPositionChange.
						mediaSample.setOnChange(() -> {
							if (mediaSample != null) {
								playToContinue = mediaSample.getPlayTimePosition();
								onTrackPositionChange(mediaSample, trackLength);
							}
						});
						mediaSample.setState(MediaSampleState.Playing);
		    			audioEngine.playSample(mediaSample);
						setPlayerStateIsPlaying();
					} else {
						mediaSample = null;
						LOGGER.warning(String.format("Unable to play audio record because it's length is zero ", trackFileNameId));
						Globals.NOTIFICATION_MANAGER.warning(Globals.getNotificationString("no_data_media"));
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (isVideoPlaying()) {
				if (videoView != null) {
					videoView.startPlaying(new PlayDataProvider(trackLength, mediaSample));
				}
			} else {
				mediaSample.setState(MediaSampleState.Playing);
    			audioEngine.playSample(mediaSample);
			}
			setPlayerStateIsPlaying();
		}
	}

	/**
	 * True when no call line exists, or when the line has one segment and the track is not video;
	 * only then is trackFile read directly.
	 */
	private boolean playsOneRecordFile() {
		return 	callLine == null || (callLine.size() == 1 && !isVideoPlaying()); 
	}

	/**
	 * Loads all segments of the call line into the sample and a new analyser; each segment's file
	 * is read from the temp directory under the proto2 prefix.
	 */
	void initTrackAnalyser() {
		// Exported data was analysed when it was opened, so the analyser is only attached and the
		// duration is set from trackLength.
		if (norvivexSavedData != null) {
			mediaSample.setTrackAnaliser(trackAnaliser);
			mediaSample.setDuration(new Date(trackLength));
		} else {
			List<PlayRecord> playRecords = new ArrayList<>();
			for (GroupCall groupCall: callLine) {
				PlayRecord playRecord = new PlayRecord(groupCall.getId(),
													   groupCall.getGroupName(),
													   groupCall.getBeginDate().getTime(),
													   groupCall.getDuration(),
													   System.getProperty("java.io.tmpdir") + "proto2" + EventRow.getGroupCallFileName(groupCall),
													   callType);
				playRecords.add(playRecord);
			}
			// The first segment's start is the time base; a segment beginning 5000 ms after it has
			// its packets shifted by 5000.
			long startTime = playRecords.get(0).getStart();
			trackAnaliser = new TrackAnaliser(trackLength, playRecords);
			boolean video = isVideoPlaying();
			long previousStart = Long.MIN_VALUE;
			for(PlayRecord playRecord : playRecords) {
				try {
					// Out-of-order starts are only logged; the segment is still placed at its
					// stamped offset, which can then be negative.
					if (playRecord.getStart() < previousStart) {
						LOGGER.warning(String.format(
								"The line of %d records is not in time order: " +
								"record %d begins at %d, the one before it at %d. " +
								"It is played as stamped (REC-242).",
								playRecords.size(),
								playRecord.getCallId(),
								Long.valueOf(playRecord.getStart()),
								Long.valueOf(previousStart)));
					}
					previousStart = playRecord.getStart();
					long compensationTime = playRecord.getStart() - startTime;
					byte[] taBytes = Files.readAllBytes(Paths.get(playRecord.getFileName()));
					TAMessage taMessage = TAMessage.parseFrom(taBytes);
					boolean recordEncrypted = taMessage.getEncrypted();
					List<byte[]> dataList = MediaSample.audioPackets(taMessage.getAudioList());
					if (video) {
						mediaSample.setAudio(dataList);
					} else {
					    mediaSample.appendAudio(dataList, compensationTime);
					}
					// The sample counts as encrypted once any of its segments is.
					mediaSample.setEncrypted(mediaSample.isEncrypted() || recordEncrypted);
					mediaSample.setAudioLen(mediaSample.getAudio().size());
					
					EncryptionProviderImpl encProvider = (EncryptionProviderImpl)EncryptionProviderImpl.getInstance();
					for (byte[] bytes : dataList) {
						trackAnaliser.doAnaliseOne(preparePacketForAnalysis(bytes, recordEncrypted, encProvider,
								playbackDecryptionKeys()), compensationTime, false,
								isEncryptedRecordPacket(bytes, recordEncrypted));
					}
				} catch(Exception e) {
					logError(LOGGER, e);
				}
			}			
			trackAnaliser.doFinishAndFixLength();
			// The track length becomes the duration the analyser measured over all segments.
			trackLength = trackAnaliser.getDuration();
			mediaSample.setTrackAnaliser(trackAnaliser);
			createProgressShowInfo((int)progress.getWidth());
		}
	}

	/**
	 * Posts the redraw to the FX thread at the bar's current width, for callers on other threads.
	 */
	public void
	createProgressShowInfo() {
		Platform.runLater(()->{
			createProgressShowInfo((int)progress.getWidth());
		});
	}
	
	/**
	 * Draws the analyser's indicator into the top half of a white grayscale image 10 px narrower
	 * than the bar, with a height of at least 1: a 310 by 20 bar gets a 300 by 20 image with the
	 * indicator in 300 by 10. Without an analyser or with width 0, the background is removed.
	 */
	private void createProgressShowInfo(int width) {
		if (trackAnaliser != null && progress != null && width != 0) {
			java.awt.Image indicator = trackAnaliser.getIndicator();
			progressWidth = width;
			width -= 10;
			int height = (int)progress.getHeight() < 1 ? 1 : (int)progress.getHeight();
			java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
			java.awt.Graphics gr = bi.getGraphics();
			gr.setColor(java.awt.Color.WHITE);
			gr.fillRect(0, 0, width, height);
			gr.drawImage(indicator, 0, 0, width, height / 2, null);
			gr.dispose();
	    	WritableImage bgimg = SwingFXUtils.toFXImage(bi, null);
			
			BackgroundSize backgroundSize = new BackgroundSize(width, height, true, true, true, false);
			BackgroundImage backgroundImage = new BackgroundImage(bgimg,
																  BackgroundRepeat.NO_REPEAT,
																  BackgroundRepeat.NO_REPEAT,
																  BackgroundPosition.CENTER,
																  backgroundSize);
	    	Background background = new Background(backgroundImage);
	    	progress.setBackground(background);
		} else {
			progressWidth = width;
			progress.setBackground(null);
		}
	}

	/**
	 * The fraction computed here is passed on as progressValue, while the handler recomputes the
	 * bar from the sample's own position.
	 */
	public void onTrackPositionChange(final MediaSample audioSample, Long totalFactLength) {
		onTrackPositionChangeOnVideo(audioSample, trackLength == 0 ? 0.0 : playToContinue / trackLength, totalFactLength);
	}

	/**
	 * On the FX thread, the bar and time label follow the sample position, and then the sample
	 * state decides what happens next.
	 */
	public void onTrackPositionChangeOnVideo(final MediaSample mediaSample, final double progressValue, Long totalFactLength) {
		Platform.runLater(() -> {
			if (mediaSample != null) {
				playToContinue =  mediaSample.getPlayTimePosition();
				this.progress.setProgress((double) playToContinue / trackLength);
				ctrlStartTime.setText(durationToString(playToContinue));
				// Downloaded means the sample reached its end or was stopped: video is stopped,
				// and the sample and buttons are reset.
				if (mediaSample.getState() == MediaSampleState.Downloaded) {
			    	if (isVideoPlaying() && videoView != null) {
			    		videoView.stopPlay(false);
			    	}
					mediaSample.setPlayPosition(0);
					setPlayerStateIsStopped(false);
				} else if (mediaSample.getState() == MediaSampleState.NeedToDecryption) {
					inputDecryptionKey();
				} else if (mediaSample.getState() == MediaSampleState.Playing && playToContinue / (double)(trackLength + 1000) > 1.0) {
					stop();
				}
			}
		});
	}

	/**
	 * True when the row sits directly inside a video screen.
	 */
	public boolean isExternalPlayer() {
		return playerControl.getParent() instanceof VideoPlayerScreen;
	}
	
	/**
	 * Hands the sample to a video screen through a new PlayDataProvider.
	 */
	private void openVideoPlayerForm() {
        PlayDataProvider playDataProvider = new PlayDataProvider(trackLength, mediaSample);
        // Without PTT info, one session spanning the first segment's begin to the last segment's
        // end is made. If building it fails, for instance with a null line, the error is logged
        // and the session is added with whatever dates were set.
        if (pttInfo == null || pttInfo.size() == 0) {
			pttInfo = new ArrayList<>();
			 PTTSession pttSession = new PTTSession();
            try {
            	 pttSession.setBeginDate(callLine.get(0).getBeginDate());
            	 pttSession.setEndDate(callLine.get(callLine.size() - 1).getEndDate());
             } catch (Exception e) {
            	 LOGGER.severe("Play prepare error: " + e.getMessage());
             }
			 pttInfo.add(pttSession);
		}
        // A row placed inside a video screen plays into that screen; otherwise the shared screen
        // for this row is fetched once and reused.
        if (isExternalPlayer()) {
        	videoView = (VideoPlayerScreen)playerControl.getParent();
        } else {
        	if (videoView == null) {
        		videoView = VideoPlayerScreen.getVideoPlayerScreenInstance(this);
        	}
        	// The row is disabled while the separate video screen controls playback.
        	Platform.runLater(() -> playerControl.setDisable(true));
        }
        videoView.initTrack(this);
        videoView.startPlaying(playDataProvider);
	}

	// asks for a decryption key; a request while a dialog is open is dropped
	private void inputDecryptionKey() {
		if (!decryptionDialogOpen.compareAndSet(false, true)) {
			return;
		}
		try {
			askForDecryptionKey();
		} finally {
			decryptionDialogOpen.set(false);
		}
	}

	/**
	 * Pauses the sample, then shows the key dialog. The dialog reports a rejected key only when
	 * the sample flagged the previous key as rejected, and only then is it pre-filled with the
	 * provider's pending key.
	 */
	private void askForDecryptionKey() {
		pause.setDisable(true);
		play.setDisable(false);
		mediaSample.setState(MediaSampleState.Paused);
		EncryptionProviderImpl encryptionProvider = (EncryptionProviderImpl)EncryptionProviderImpl.getInstance();
		DecryptionKeyPrompt.Problem problem = mediaSample.isDecryptionKeyRejected()
				? DecryptionKeyPrompt.Problem.REJECTED : DecryptionKeyPrompt.Problem.NONE;
		// The rejection flag is cleared before asking, so each rejection is reported once.
		mediaSample.setDecryptionKeyRejected(false);
		Optional<String> result = DecryptionKeyPrompt.ask(problem, shown -> DecryptionKeyDialog.show(
				Globals.getStringString("label_key"),
				DecryptionKeyPrompt.problemText(shown,
						Globals.getStringString("empty_decryption_key"),
						Globals.getStringString("incorrect_decryption_key")),
				Globals.getStringString("decryption_key_needed"),
				Globals.getStringString("show"),
				shown == DecryptionKeyPrompt.Problem.REJECTED
						? encryptionProvider.getPendingDecryptionKey() : null,
				Globals.MAIN_ICON));
		// DecryptionKeyPrompt.apply handles whatever the dialog returned, and playback resumes
		// afterwards in every case.
		DecryptionKeyPrompt.apply(result, mediaSample, encryptionProvider);
		pause.setDisable(false);
		play.setDisable(true);
		mediaSample.setState(MediaSampleState.Playing);
		audioEngine.playSample(mediaSample);
	}

	public void play(final ActionEvent e) {
		// Read first, because progressMouseClick resets the field once this call returns, while
		// the download runs later on the executor.
		double clickedAt = clickedBarFraction;
		// A negative call id means there is no record to fetch.
		if (callId < 0) { 
			return;
		}
		// A download starts only when the row is enabled and no read is running or finished; while
		// a download is running, the click does nothing.
		if (!playerControl.isDisabled() && !isReadStarted && !isReadCompleted) {
			int downloadNumber = beginDownload();
			executor.execute(() -> downloadAndPlay(clickedAt, downloadNumber));
		} else if (isReadCompleted) {
			playFrom(clickedAt);
		}
	}

	/**
	 * Downloads the track on an executor thread and plays it from clickedAt once every segment is
	 * read; failures go through failureOf, tied to this download's number.
	 */
	private void downloadAndPlay(double clickedAt, int downloadNumber) {
		String recordName = trackFileNameId;
		BiConsumer<String, String> failed = failureOf(null, downloadNumber);
		// Without a call line, one record is fetched by call id.
		if (callLine == null) {
			downloadShortRecord(serverPort, callId, trackFileNameId,
				() -> playFrom(clickedAt),
				new TrackAnaliser(trackLength, toPlayRecords(callLine, callType)),
				failed, downloadNumber);
		} else if (callType == PlayRecord.RecordType.GROUP_CALL_PTV) {
			List<CallDataType> subinfoToBeIncluded = Collections.singletonList(CallDataType.All);
			Globals.CONNECTION_MANAGER.getGroupCall(serverPort, callId, subinfoToBeIncluded, (value, exception) -> {
				if (exception != null) {
					failed.accept(recordName, "Unable to read call info\n" + ListLoadFailure.detail(exception));
				} else {
					JSONObject callObject = new JSONObject(value).getJSONObject("group_call");
					GroupCall call = JsonOperations.buildGroupCallFromJSON(callObject, true);
					if (pttInfo == null) {
						pttInfo = new ArrayList<>();
					} else {
						// The existing list is cleared and refilled rather than replaced, so any
						// holder of the same list sees the new sessions.
						pttInfo.clear();
					}
					pttInfo.addAll(call.getPttSessions());
					// A copy of the line is passed because downloadRecord removes segments from
					// its list as it goes.
					downloadRecord(new ArrayList<>(callLine),
						() -> playFrom(clickedAt),
						new TrackAnaliser(trackLength, toPlayRecords(callLine, callType)),
						callLine.get(0), failed);
				}
			});
		} else {
			List<PlayRecord> cl = toPlayRecords(callLine, callType);
			downloadRecord(new ArrayList<>(callLine),
				() -> playFrom(clickedAt),
				new TrackAnaliser(trackLength, cl),
				callLine.get(0), failed);
		}
	}
	
	/**
	 * Builds one PlayRecord per segment with the bare segment file name, in line order; a null
	 * line gives null.
	 */
	@NotNull
	public static List<PlayRecord> toPlayRecords(final List<GroupCall> callLine,
													   final PlayRecord.RecordType callType) {
		if (callLine == null) {
			return null;
		}
		List<PlayRecord> cl = new ArrayList<>();
		for (GroupCall groupCall : callLine) {
			cl.add(new PlayRecord(groupCall.getId(),
								  groupCall.getGroupName(),
								  groupCall.getBeginDate().getTime(),
								  groupCall.getDuration().longValue(),
								  EventRow.getGroupCallFileName(groupCall),
								  callType));
		}
		return cl;
	}
	// marks the read of the track as started and returns the number of its download
	private int beginDownload() {
		isReadStarted = true;
		isReadCompleted = false;
		return downloads.get();
	}

	// makes the answers of any pending download stale
	private void abandonDownloads() {
		downloads.incrementAndGet();
	}

	// reports the failure of a download on the FX thread, but only while that
	// download is still the current one
	private BiConsumer<String, String> failureOf(final DownloadParams params,
												 final int downloadNumber) {
		// Example: download 4 fails, the counter moves from 4 to 5, and any later failure or
		// answer of download 4 is stale and only logged.
		return (fileName, reason) -> Platform.runLater(() -> {
			if (!downloads.compareAndSet(downloadNumber, downloadNumber + 1)) {
				LOGGER.info(String.format("The answer of a download of %s that is over is dropped: %s",
						                  fileName, LogMask.text(reason)));
				return;
			}
			// from here on a replaying player may start a new download
			isReadStarted = false;
			releaseMainWindow();
			// a caller's error callback replaces the notification
			if (params != null && params.callbackOnError != null) {
				executor.execute(() -> params.callbackOnError.accept(reason));
			} else if (!"User cancel".equals(reason)) {
				// a user cancel is not reported
				tellDownloadFailure(fileName, reason);
			}
		});
	}

	/**
	 * Unblocks the main window that the download and export paths block.
	 */
	void releaseMainWindow() {
		Globals.WINDOW_MANAGER.getMainWindowController().unblock();
	}

	/**
	 * An empty masked reason falls back to the generic record-download message.
	 */
	void tellDownloadFailure(final String fileName, final String reason) {
		String text = failureText(reason);
		Globals.NOTIFICATION_MANAGER.error(text.isEmpty()
				? Globals.getNotificationString("download_record") : text, fileName);
	}

	// failure texts are masked and bounded to fit a notification
	private static final int MAX_FAILURE_LENGTH = 400;

	/**
	 * Masks the trimmed reason and bounds it: a 500-character text becomes its first 400
	 * characters plus "...", or its first 399 when the 400th character is a high surrogate. A null
	 * reason gives an empty text.
	 */
	static String failureText(final String reason) {
		String text = LogMask.text(reason == null ? "" : reason.trim());
		if (text.length() > MAX_FAILURE_LENGTH) {
			// do not cut a surrogate pair
			int end = MAX_FAILURE_LENGTH;
			if (Character.isHighSurrogate(text.charAt(end - 1))) {
				end--;
			}
			text = text.substring(0, end) + "...";
		}
		return text;
	}
	
    private void downloadCancel(String s) {
    	System.err.println("### Canceled !");
    }

	// downloads one call record in the raw TAMessage2 format
	void fetchRecord(final int serverPort,
					 final int callId,
					 final String fileName,
					 final java.util.function.Consumer<String> onRead,
					 final java.util.function.Consumer<String> onError,
					 final int step,
					 final int steps) {
		// step and steps give the position within a download of several segments, for example step
		// 1 of 3.
		Utils.downloadCallRecord(serverPort, callId, fileName, GetCallRecord.DownloadType.TAMessage2,
								 onRead, onError, step, steps);
	}

	/**
	 * Fetches a single record and analyses it with offset 0, then calls success only when the file
	 * holds data; an answer of an abandoned download is ignored.
	 */
	private void downloadShortRecord(final int serverPort,
	                                 final int callId,
	                                 final String initFileName,
			Callback success,
			TrackAnaliser trackAnaliser, final BiConsumer<String, String> failed,
			final int downloadNumber) {
		fetchRecord(serverPort, callId, initFileName, fname -> {
			// the answer of a download that is over is dropped
			if (downloads.get() != downloadNumber) {
				return;
			}
			try {
				// A read or parse failure is logged and left for the check below, which reports it
				// as a failure.
				trackFile = new File(fname);
				byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
				TAMessage taMessage = TAMessage.parseFrom(taBytes);
				MediaSample as = new MediaSample(0);
				as.setAudioProto(taMessage.getAudioList());
				boolean recordEncrypted = taMessage.getEncrypted();
				EncryptionProviderImpl encProvider = (EncryptionProviderImpl)EncryptionProviderImpl.getInstance();
				for(byte[] dataItem : as.getAudio()) {
					trackAnaliser.doAnaliseOne(preparePacketForAnalysis(dataItem, recordEncrypted, encProvider,
							playbackDecryptionKeys()), 0, false,
							isEncryptedRecordPacket(dataItem, recordEncrypted));
				}
				isReadCompleted = true;
				trackLength = trackAnaliser.doFinishAndFixLength();
				this.trackAnaliser = trackAnaliser;
			} catch (Exception ex) {
				logError(LOGGER, ex);
			}
			// goes on only if the record file was read
			boolean[] wentOn = {false};
			completeReadTrack(() -> {
				wentOn[0] = true;
				success.call();
			});
			// an unreadable record is reported as a failure, which frees the player
			if (!wentOn[0]) {
				failed.accept(initFileName, Globals.getNotificationString("no_data"));
			}
		}, reason -> failed.accept(initFileName, reason), 0, 1);
	}

	/**
	 * Fetches the segments one after another. Each answer analyses its file with the offset from
	 * the base call, then recurses on the shortened list, and the empty list finishes by storing
	 * the analysed length and analyser and calling success.
	 */
	private void downloadRecord(final List<GroupCall> callLine,
			Callback success,
			TrackAnaliser trackAnaliser, 
			GroupCall baseCall, final BiConsumer<String, String> failed) {
		// The end of the recursion, and also the only step for an empty line.
		if (callLine.size() == 0) {
			isReadCompleted = true;
			trackLength = trackAnaliser.doFinishAndFixLength();
			this.trackAnaliser = trackAnaliser;
			success.call();
		} else {
			// Counts the segments already done: with a line of 3, the first fetch is step 0 of 3
			// and the last is step 2 of 3.
			int progress = this.callLine == null 
				|| callLine == null ? 0 : this.callLine.size() - callLine.size();
			GroupCall groupCall = callLine.remove(0);
			fetchRecord(serverPort, groupCall.getId(), EventRow.getGroupCallFileName(groupCall),
				fname -> {
					// The offset is the segment's begin minus the base call's begin, so a segment
					// 7000 ms after the first is shifted by 7000.
					long compensationTime = 0;
					if (groupCall != null && baseCall != null) {
						compensationTime = groupCall.getBeginDate().getTime() - baseCall.getBeginDate().getTime();
					}
					try {
						trackFile = new File(fname);
						byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
						TAMessage taMessage = TAMessage.parseFrom(taBytes);
						MediaSample as = new MediaSample(0);
						as.setAudioProto(taMessage.getAudioList());
						boolean recordEncrypted = taMessage.getEncrypted();
						EncryptionProviderImpl encProvider = (EncryptionProviderImpl)EncryptionProviderImpl.getInstance();
						for (byte[] dataItem : as.getAudio()) {
							trackAnaliser.doAnaliseOne(preparePacketForAnalysis(dataItem, recordEncrypted, encProvider,
									playbackDecryptionKeys()), compensationTime, false,
									isEncryptedRecordPacket(dataItem, recordEncrypted));
						}
					} catch(Exception ex) {
						 logError(LOGGER, ex);
					}
					downloadRecord(callLine, success, trackAnaliser, baseCall, failed);
				},
				reason -> failed.accept(EventRow.getGroupCallFileName(groupCall), reason),
				progress, this.callLine == null ? 1 : this.callLine.size());
		}
	}

	/**
	 * Saves the record to a file chosen by the user; a playing sample is paused first.
	 */
	public void download(final ActionEvent e) {
		if (callId < 0) {
			Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("download_record"));
			return;
		}
		if (mediaSample != null && mediaSample.getState() == MediaSampleState.Playing) {
			pauseTrack(null);
		}
        // Audio goes straight to the source download, which ends in a WAV export.
        if (!isVideoPlaying()) {
        	Globals.WINDOW_MANAGER.getMainWindowController().block(Globals.getStringString("downloading"), null, false);
			downloadCustomRecord(null);
			return;
		}
		Globals.WINDOW_MANAGER.getMainWindowController().block(Globals.getStringString("downloading"), null, false);
		// Video asks the server whether the call has been converted: a failed query falls back to
		// the source download, and an answer offers MP4 or source.
		Globals.CONNECTION_MANAGER.executeIsCallConverted((string, ex)->{
			if (ex != null) {
				Globals.WINDOW_MANAGER.getMainWindowController().block(Globals.getStringString("downloading"), null, false);
				downloadCustomRecord(null);
			} else {			
				Platform.runLater(() -> {
					List<String> choices = new ArrayList<>();
					choices.add(Globals.getStringString("download_mp4"));
					choices.add(Globals.getStringString("download_source"));
					ChoiceDialog<String> dialog = new ChoiceDialog<>(choices.get(0), choices);
					dialog.setHeaderText(Globals.getStringString("format_dialog_title"));
					dialog.setContentText(Globals.getStringString("format_dialog_content"));
					Optional<String> factorRes = dialog.showAndWait();
					// A cancelled choice releases the main window and does nothing else.
					if (!factorRes.isPresent()) {
						releaseMainWindow();
						return;
					}		
					String answer = factorRes.get();
					if (answer.equals(Globals.getStringString("download_mp4"))) {
						Globals.WINDOW_MANAGER.getMainWindowController().block(Globals.getStringString("downloading"), null, false);
						// The server converts the call and the MP4 bytes are saved by
						// downloadReadyMp4; a failure is notified and releases the window.
						Globals.CONNECTION_MANAGER.executeCallConverter(((data, exception) -> {
                           if (exception == null && data != null) {
                	           downloadReadyMp4(data);
                           } else {
                        	   Globals.NOTIFICATION_MANAGER.error("failed");
                        	   Platform.runLater(this::releaseMainWindow);
                           }
						}), callId);

					} else if (answer.equals(Globals.getStringString("download_source"))) {
						Globals.WINDOW_MANAGER.getMainWindowController().block(Globals.getStringString("downloading"), null, false);
						downloadCustomRecord(null);

					}
				});
			}
		}, callId);
	}

	/**
	 * Saves converted MP4 bytes to a file chosen on the FX thread; the finally block unblocks the
	 * main window in every outcome.
	 */
	public void downloadReadyMp4(byte[] data) {
		Platform.runLater(() -> {
			try {
				ExtensionFilter[] filters = {
						new FileChooser.ExtensionFilter("MP4 files (*.mp4)", "*.mp4"),
						new FileChooser.ExtensionFilter("Acme export format files  (*.tef)", "*.tef")
				};
				File dstFile = Utils.getSaveMp4FileInstance(String.format("%s.mp4", trackFileNameId), "Save record", Arrays.asList(filters));
				// A cancelled dialog saves nothing.
				if (dstFile == null) {
					return;
				}
				// a .tef target is saved in the own export format
				if (dstFile.getName().endsWith(".tef")) {
					Platform.runLater(() -> downloadCustomRecord(new DownloadParams(dstFile, null, null)));
					return;
				}
				// Write failures are logged; the bytes are written as received.
				try (FileOutputStream out = new FileOutputStream(dstFile.getAbsolutePath())) {
					out.write(data);
				} catch(IOException ex) {
					logError(LOGGER, ex);
				}
			} finally {
				Globals.WINDOW_MANAGER.getMainWindowController().unblock();
			}
		});
	}
	
	/**
	 * Exports the record, downloading it first when needed; downloadParams may be null, in which
	 * case dialogs choose the target.
	 */
	public void downloadCustomRecord(DownloadParams downloadParams) {
		// A new download starts only when none has started and the track is not exported data; its
		// success continues into download(downloadParams).
		if (isReadStarted == false && norvivexSavedData == null) {
			int downloadNumber = beginDownload();
			BiConsumer<String, String> failed = failureOf(downloadParams, downloadNumber);
			String recordName = trackFileNameId;
			executor.execute(() -> {
				try {
					if (callLine == null) {
						downloadShortRecord(serverPort, callId, trackFileNameId,
							() -> download(downloadParams),
							new TrackAnaliser(trackLength, toPlayRecords(callLine, callType)),
							failed, downloadNumber);
					} else {
						downloadRecord(new ArrayList<>(callLine),
							() -> download(downloadParams),
							new TrackAnaliser(trackLength, toPlayRecords(callLine, callType)),
							callLine.get(0), failed);
					}
				} catch (RuntimeException e) {
					// a caller with an error callback hears of the fault through it;
					// otherwise the fault is rethrown
					if (downloadParams != null && downloadParams.callbackOnError != null) {
						logError(LOGGER, e);
						failed.accept(recordName, String.valueOf(e));
					} else {
						throw e;
					}
				} finally {
					Platform.runLater(this::releaseMainWindow);
				}
			});
		} else if (isReadCompleted) {
			download(downloadParams);
			Platform.runLater(this::releaseMainWindow);
			if (downloadParams != null && downloadParams.callbackOnFinish != null) {
				downloadParams.callbackOnFinish.call();
			}
		} else {
			Platform.runLater(this::releaseMainWindow);
		}
	}

	/**
	 * On the FX thread: choose the target and, for video, the resolution, then stream every
	 * segment's packets, decrypted, into a converter that writes a temp file, which resultFunction
	 * moves to the target.
	 */
	public void download(final DownloadParams downloadParams) {
		Platform.runLater(() -> {
			taMessageConverter = null;
            boolean isVideo = isVideoPlaying();
			File dstFile = downloadParams == null ? null : downloadParams.targetFile;
			Pair<Integer, Integer> resolution = null;
			// Without a target in the parameters, video asks for a file name with the MP4 and
			// export-format filters.
			if (isVideo) {
				if (downloadParams == null || downloadParams.targetFile == null) {
					ExtensionFilter[] filters = {
							new ExtensionFilter("MP4 files (*.mp4)", "*.mp4"),
							new ExtensionFilter("Acme export format files (*.tef)", "*.tef")
					};
					dstFile = Utils.getSaveMp4FileInstance(String.format("%s.mp4", trackFileNameId), "Save record", Arrays.asList(filters));
				}
				if (dstFile != null) {
					// A .tef target gets the object-stream export, and any other name without .mp4
					// gets the extension appended.
					if (dstFile.getName().endsWith(".tef")) {
						downloadNorvivexFormat(dstFile);
						return;
					} else if (!dstFile.getName().endsWith(".mp4")) {
						dstFile = new File(dstFile.getAbsolutePath() + ".mp4");
					}
					// choices and choiceValues are kept index-aligned, so indexOf on the chosen
					// label finds its resolution.
					List<String> choices = new ArrayList<>();
					List<Pair<Integer, Integer>> choiceValues = new ArrayList<>();
					choices.add("480x270");
					choiceValues.add(new Pair<Integer, Integer>(480, 270));
					choices.add("640x410");
					choiceValues.add(new Pair<Integer, Integer>(640, 410));
					choices.add("1280x820");
					choiceValues.add(new Pair<Integer, Integer>(1280, 820));
					choices.add("1920x1080");
					Pair<Integer, Integer> choiceDefault;
					choiceValues.add(choiceDefault = new Pair<Integer,Integer>(1920, 1080));
					choices.add("2880x1620");
					choiceValues.add(new Pair<Integer,Integer>(2880, 1620));
					// An export with a finish callback shows no dialog: it uses the single listed
					// resolution, or 1920x1080 when the list is absent or has more than one entry.
					if (downloadParams != null && downloadParams.callbackOnFinish != null) {
						if (downloadParams.choiceValues != null && downloadParams.choiceValues.size() == 1) {
							resolution = downloadParams.choiceValues.get(0);
						} else {
							resolution = choiceDefault;
						}
					} else {
						// The dialog preselects 480x270, and cancelling it ends the export.
						ChoiceDialog<String> dialog = new ChoiceDialog<>("480x270", choices);
						dialog.setHeaderText(Globals.getStringString("factor_dialog_title"));
						dialog.setContentText(Globals.getStringString("factor_dialog_content"));
						Optional<String> factorRes = dialog.showAndWait();
						if (!factorRes.isPresent()) {
							return;
						}		
						String choice = factorRes.get();
						int ind = choices.indexOf(choice);
						resolution = choiceValues.get(ind);
					}
				}
			} else {
				// Audio asks for a WAV file only when no parameters were given, and a missing .wav
				// extension is appended.
				if (downloadParams == null) {
				    dstFile = Utils.getSaveMp4FileInstance(String.format("%s.wav", 
						      trackFileNameId), "Save record", 
						      Collections.singletonList(new ExtensionFilter("WAV files (*.wav)", 
						      "*.wav")));
				} else {
					dstFile = downloadParams.targetFile;
				}
				if (dstFile != null && (!dstFile.getName().endsWith(".wav"))) {
					dstFile = new File(dstFile.getAbsolutePath() + ".wav");
				}
			}
			// A cancelled save dialog ends here and lets a later download start.
			if (dstFile == null) {
				isReadStarted = false;
				return; 
			}
			// The first segment is the base for the offsets computed in the stream.
			GroupCall baseCall = callLine != null ? callLine.get(0) : null;
			AtomicReference<GroupCall> currentCall = new AtomicReference<>(null);
			Iterator<GroupCall> calls = callLine != null ? callLine.iterator() : null;
			List<byte[]> dataColl = new LinkedList<>();
			boolean[] segmentEncrypted = { false };
			// keys remembered for the current sample, tried when decrypting the exported packets
			Collection<String> exportDecryptionKeys = playbackDecryptionKeys();
			// Lazily yields packets. Whenever the buffer is empty, the stream reads the next
			// segment's record file, and it returns null after the last segment or on a read
			// error.
			Stream<RtpPacket> dataStream = Stream.generate(() -> {
					while (dataColl.size() == 0) {
						String filename;
						if (callLine != null) {
							currentCall.set(calls.hasNext() ? calls.next() : null);
							if (currentCall.get() == null) {
								LOGGER.warning(String.format("stream src 2 return null data ended"));
								return null;
							}
							filename = EventRow.getGroupCallFileName(currentCall.get());
						} else {
							filename = trackFileNameId;
						}
						try {
							TAMessage taMessage = null;
							// each record file carries its own encryption flag
							File trackFile = FileAccessManager.getFile("proto2" + filename);
							byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
							taMessage = TAMessage.parseFrom(taBytes);
							MediaSample sample = new MediaSample(0);
							sample.setAudioProto(taMessage.getAudioList());
							segmentEncrypted[0] = taMessage.getEncrypted();
							dataColl.addAll(sample.getAudio());
						} catch(Throwable ex) {
							logError(LOGGER, ex);
							LOGGER.severe(String.format("stream src 3 return null : %s", ex.getMessage()));
							return null;
						}
					}
					// The offset follows the segment whose file filled the buffer, for example
					// 3000 ms for a segment starting 3 s after the first.
					long compensationTime = 0;
					if (currentCall.get() != null) {
						if (baseCall != null) {
							compensationTime  = currentCall.get().getBeginDate().getTime() - baseCall.getBeginDate().getTime(); 
						}
					}
					byte[] ab = dataColl.remove(0);
					if (ab == null) {
						return null;
					}
					// decrypts the packet, letting the provider substitute a dummy for what it cannot decrypt
					ab = decryptRecordAudioPacket(ab, segmentEncrypted[0], true,
							(EncryptionProviderImpl)EncryptionProviderImpl.getInstance(),
							exportDecryptionKeys);
					RtpPacket packet;
					if (isVideo) {
					    packet = RtpPacket.parse(ab, ab.length, compensationTime, false); 
					} else {
						packet = RtpPacket.parse(ab, ab.length, compensationTime, true);
					}
					return packet;
			});
			// The converter writes to a temp file named conv_ plus a random number below 10000000
			// in the temp directory.
			String targetName = dstFile.getAbsolutePath();
			String tempFileName = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + "conv_" +  ((int)(Math.random() * 10000000));
			// Run by the converter when it is done. It moves the temp output over the target,
			// replacing any existing file; with no temp output, it creates an empty target. Move
			// errors are logged and stored as the converter's result message.
			Callback resultFunction = () -> {
				Path source = Paths.get(tempFileName);
				Path target = Paths.get(targetName);
				try {
					File sf = new File(tempFileName);
					if (sf.exists()) {
						Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
					} else {
						File tFile = new File(targetName);
						tFile.createNewFile();
					}
				} catch(NoSuchFileException ne) {
					if (taMessageConverter != null) {
						taMessageConverter.setResultMessage(ne.getMessage());
					}
					LOGGER.warning(ne.getMessage());
				} catch(IOException e) {
							 if (taMessageConverter != null) {
								 taMessageConverter.setResultMessage(e.getMessage());
							 }
					         LOGGER.warning(e.getMessage());
				}
				if (downloadParams != null) {
					downloadParams.callbackOnFinish.call();
				}
			};
			// Video exports pass the PTV record stream only for PTV calls, null otherwise,
			// together with the analyser's index and audio source count, or 0 for both without an
			// analyser.
			if (isVideo) {
				taMessageConverter = new TaMessageConverter();
				taMessageConverter.saveToMp4File(dataStream,
											     callType == PlayRecord.RecordType.GROUP_CALL_PTV ? 
													(new ArrayList<PTTVideoRecord>()).stream() : null,
											     trackAnaliser != null ? trackAnaliser.getIndex() : 0,
											     callType,
											     tempFileName,
											     resolution,
												 trackFileNameId,
												 trackAnaliser != null ? trackAnaliser.getAudioSourceCount() : 0,
											     resultFunction);
			} else {
				// Audio exports pass an empty video record stream and the number of session ids
				// the analyser found.
				taMessageConverter = new TaMessageConverter();
				List<PTTVideoRecord> pvrs = new ArrayList<>();
				taMessageConverter.saveToWavFile(dataStream,
						                         pvrs.stream(), 
						                         trackAnaliser != null ? trackAnaliser.getIndex() : 0,
											     tempFileName,
											     trackAnaliser != null ? trackAnaliser.getSessionIds().size() : 0, 
											     resultFunction);
			}
		});
	}
	
	/**
	 * Stops the current converter if one exists; an error while stopping is only logged.
	 */
	public void forseStopConversion() {
		if (taMessageConverter != null) {
			try {
			  taMessageConverter.stopConversion();
			} catch(Exception e) {
				LOGGER.warning("unable to stop conversion " + e.getMessage());
			}
		}
	}
	
	/**
	 * Writes the export file as one Java object stream: the call line, the PTT sessions, the track
	 * name, then one byte array per segment in line order. playExportedFile reads the objects back
	 * in this same order, so both must change together.
	 */
	private void downloadNorvivexFormat(File dstFile) {
		ObjectOutputStream objectOutputStream = null;
		try (FileOutputStream outputStream = new FileOutputStream(dstFile.getAbsoluteFile())) {
			objectOutputStream = new ObjectOutputStream(outputStream);
			// The block layer shows the share of segments written, so 2 of 4 segments show 0.5.
			BlockLayer blockLayer = Globals.WINDOW_MANAGER.getMainWindowController().block(Globals.getStringString("exporting"));
			ArrayList<PTTSession> ptts = new ArrayList<>();
			ptts.addAll(pttInfo);
			objectOutputStream.writeObject(callLine);
			objectOutputStream.writeObject(ptts);
			objectOutputStream.writeObject(trackFileNameId);
			int counter = 0;
		    for (GroupCall groupCall : callLine) {
				String filename = EventRow.getGroupCallFileName(groupCall);
				trackFile = FileAccessManager.getFile("proto2" + filename);
				byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
				objectOutputStream.writeObject(taBytes);
				counter++;
				blockLayer.setProgress((double) counter / callLine.size());
			}
		} catch(IOException e) {
			// Write errors are logged; the finally block closes the object stream and unblocks the
			// window in every case.
			logError(LOGGER, e);
		} finally {
			if (objectOutputStream != null) {
				try{
					objectOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		    Globals.WINDOW_MANAGER.getMainWindowController().unblock();
		}
	}

	/**
	 * Stops playback, then plays an export file chosen by the user; a cancelled dialog does
	 * nothing.
	 */
	public void playExported(final ActionEvent e) {
		stop();
		File srcFile = Utils.getOpenFileInstance(String.format("%s", 
			  trackFileNameId), "Play record", "acme export files (*.tef)", "*.tef");
		if (srcFile == null) {
			return;
		}	
		playExportedFile(srcFile);
	}

	/**
	 * Reads an export file in the order downloadNorvivexFormat wrote it, rebuilds the call line,
	 * sessions and record type, analyses every segment and starts playback.
	 */
	void playExportedFile(final File srcFile) {
		try (FileInputStream inputStream = new FileInputStream(srcFile.getAbsoluteFile());
			ObjectInputStream objectInputStream = openExportStream(inputStream)) {
			Object o = objectInputStream.readObject();
			callLine = (ArrayList<GroupCall>)o;
			o = objectInputStream.readObject();
			pttInfo = (ArrayList<PTTSession>)o;
			trackFileNameId = (String)objectInputStream.readObject();
			Platform.runLater(() -> playing.setText(trackFileNameId + " " + Globals.getStringString("external")));
			// An empty or null line is treated as a plain audio call; the type mapping matches the
			// one in newTrack.
			Call.TYPE ct = (callLine != null && callLine.size() > 0) ? callLine.get(0).getType() : Call.TYPE.AUDIO_CALL;
			this.callType = ct == Call.TYPE.AUDIO_CALL ? PlayRecord.RecordType.INDIVIDUAL_CALL_VOICE : ct == Call.TYPE.GROUP_AUDIO_CALL ? PlayRecord.RecordType.STATIC_GROUP_CALL_VOICE : ct == Call.TYPE.GROUP_VIDEO_CALL
				? PlayRecord.RecordType.GROUP_CALL_VIDEO : ct == Call.TYPE.GROUP_PTV_CALL ? PlayRecord.RecordType.GROUP_CALL_PTV : ct == Call.TYPE.GROUP_PTVM_CALL ?
				PlayRecord.RecordType.GROUP_CALL_PTV : ct == Call.TYPE.STREAM_AUDIO ? PlayRecord.RecordType.STREAM_AUDIO : ct == Call.TYPE.STREAM_VIDEO ? PlayRecord.RecordType.STREAM_VIDEO 
			   : PlayRecord.RecordType.EMERGENCY_GROUP_CALL_VOICE;
			trackAnaliser = new TrackAnaliser(trackLength, toPlayRecords(callLine, this.callType));
			// One byte array was written per segment, so the loop count follows the line read
			// back, and the analyser computes each packet's offset itself.
			for (@SuppressWarnings("unused") GroupCall groupCall : callLine) {
				byte[] taBytes = (byte[])objectInputStream.readObject();
				TAMessage taMessage = TAMessage.parseFrom(taBytes);
				MediaSample audioSample = new MediaSample(0);
				audioSample.setAudioProto(taMessage.getAudioList());
				List<byte[]> dataList = audioSample.getAudio();
				for (byte[] bytes : dataList) {
					trackAnaliser.doAnaliseOneAutoCompensation(bytes);
				}
			}
			trackLength = trackAnaliser.doFinishAndFixLength();
			isReadCompleted = true;
			List<PlayRecord> playRecords = toPlayRecords(callLine, this.callType);
			// norvivexSavedData marks the track as exported, which makes initTrackAnalyser reuse
			// this analyser.
			norvivexSavedData = new TasstVideoExport(srcFile.getAbsolutePath(), playRecords, false);
			trackAnaliser.setTasstVideoExport(norvivexSavedData);
			// Clearing the sample makes play build a fresh one.
			mediaSample = null;
			play();
		} catch(StreamCorruptedException sce) {
			LOGGER.warning("Unable to play as .tef, so try to play as Audio Group Call RAW DATA");
			exportedPlayAsRawData(srcFile);
		} catch(Exception ex) {
			logError(LOGGER, ex);
		}
	}

	// an export file holds only call data, collections and plain values
	private static ObjectInputStream openExportStream(final InputStream in) throws IOException {
		// Every class in the stream is checked by name before it is resolved, and every proxy
		// class is refused, so a stream naming another class fails with InvalidClassException.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isExportClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "not expected in an export file");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "not expected in an export file");
			}
		};
	}

	/**
	 * Array names lose their brackets: a primitive array such as "[B" is accepted, and
	 * "[[Ljava.lang.String;" is checked as "java.lang.String".
	 */
	private static boolean isExportClass(String name) {
		if (name.startsWith("[")) {
			name = name.replaceFirst("^\\[+", "");
			if (!name.startsWith("L")) {
				return true;
			}
			name = name.substring(1, name.length() - 1);
		}
		// Only names under these package prefixes pass.
		return name.startsWith("java.lang.") || name.startsWith("java.util.")
				|| name.startsWith("java.math.") || name.startsWith("java.time.")
				|| name.startsWith("com.norvivex.recorder.");
	}

	/**
	 * Plays a bare record file as a one-segment line with a zero-dated placeholder call. The
	 * packets are analysed twice: a first pass with length 0 measures the duration and detects
	 * video, which fixes the record type. A second pass with that duration builds the analyser
	 * used for playback.
	 */
	private void exportedPlayAsRawData(File srcFile) {
			try {
			    trackFile = srcFile;
				trackFileNameId = srcFile.getName();
				pttInfo = new ArrayList<>();
				callLine = new ArrayList<>();
				GroupCall groupCall = new GroupCall();
				groupCall.setBeginDate(new Date(0));
				groupCall.setEndDate(new Date(0));
				groupCall.setDuration(0L);
				callLine.add(groupCall);
				// Stops the current playback before the record type and analyser are replaced.
				stopTrack(null);
				this.callType = PlayRecord.RecordType.INDIVIDUAL_CALL_VOICE;
				List<PlayRecord> cl = new ArrayList<>();
				cl.add(new PlayRecord(groupCall.getId(),
									  groupCall.getGroupName(),
									  groupCall.getBeginDate().getTime(),
									  groupCall.getDuration().longValue(),
									  srcFile.getAbsolutePath(),
									  callType));
				norvivexSavedData = new TasstVideoExport(srcFile.getAbsolutePath(), cl, true);
				byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
				TAMessage taMessage = TAMessage.parseFrom(taBytes);
				MediaSample mediaSample = new MediaSample(0);
				mediaSample.setAudioProto(taMessage.getAudioList());
				List<byte[]> dataList = mediaSample.getAudio();
				trackAnaliser = new TrackAnaliser(0, toPlayRecords(callLine, PlayRecord.RecordType.STATIC_GROUP_CALL_VOICE));
				for(byte[] bytes : dataList) {
					trackAnaliser.doAnaliseOne(bytes);
				}
				trackAnaliser.doFinishAndFixLength();
				// Video packets make the record a group video call; otherwise it plays as a static
				// group voice call.
				callType = trackAnaliser.isVideoDataExists() ? PlayRecord.RecordType.GROUP_CALL_VIDEO : PlayRecord.RecordType.STATIC_GROUP_CALL_VOICE;
				cl = new ArrayList<>();
				cl.add(new PlayRecord(groupCall.getId(),
						              groupCall.getGroupName(),
						              groupCall.getBeginDate().getTime(),
						              groupCall.getDuration().longValue(),
						              srcFile.getAbsolutePath(),
						              callType));
				trackAnaliser = new TrackAnaliser(trackAnaliser.getDuration(), cl);
				for(byte[] bytes : dataList) {
					trackAnaliser.doAnaliseOne(bytes);
				}				
				trackLength = trackAnaliser.doFinishAndFixLength();
				// The placeholder call takes the measured length as its duration and end time, and
				// the file path as its name.
				groupCall.setDuration(trackLength);
				groupCall.setEndDate(new Date(trackLength));
				groupCall.setGroupName(trackFile.getPath());
				isReadCompleted = true;
				isReadCompleted = true;
				Platform.runLater(() -> playing.setText(trackFileNameId + Globals.getStringString("external")));
				this.mediaSample = null;
				play();
			} catch(Exception ex) {
				LOGGER.warning("Unable play as RAW DATA too");
				ex.printStackTrace();
			}
	}

	public void setDisable(final boolean b) {
		playerControl.setDisable(b);
	}


	public AudioEngine getAudioEngine() {
		return audioEngine;
	}

	public PlayRecord.RecordType getCallType() {
		return callType;
	}

	public List<PTTSession> getPttInfo() {
		return pttInfo;
	}
	
	public long getTimeStartTrack() {
		return timeStartTrack;
	}

	public MediaSample getMediaSample() {
		return mediaSample;
	}

	
	/**
	 * Deletes the downloaded record files from the temp directory, one per segment or the single
	 * one; File.delete returns false rather than throwing, so a file that cannot be deleted stays
	 * in place.
	 */
	public void removeTempFiles() {
		if (callLine != null) {
			for (GroupCall groupCall : callLine) {
				String groupCallFileName = System.getProperty("java.io.tmpdir") + DownloadType.TAMessage2.getPrefix() + EventRow.getGroupCallFileName(groupCall);
				try {
					File file = new File(groupCallFileName);
					file.delete();
				} catch (Exception e) {
					LOGGER.warning("unable delete file " + groupCallFileName + " : " + e.getMessage());
				}
			}
		} else {
			String fileName = System.getProperty("java.io.tmpdir") + DownloadType.TAMessage2.getPrefix() + trackFileNameId;
			try {
				File file = new File(fileName);
				file.delete();
			} catch (Exception e) {
				LOGGER.warning("unable delete file " + fileName + " : " + e.getMessage());
			}
		}
	}

	public TrackAnaliser getTrackAnaliser() {
		return trackAnaliser;
	}

	/**
	 * Moves the downloaded record files to newfileName with the suffixes _0.p, _1.p and so on in
	 * line order.
	 */
	public void moveTempFilesTo(String newfileName) {
		if (callLine != null) {
			int i = 0;
			for (GroupCall groupCall : callLine) {
				String groupCallFileName = System.getProperty("java.io.tmpdir") + DownloadType.TAMessage2.getPrefix() + EventRow.getGroupCallFileName(groupCall);
				try {
					// The counter advances only after a successful move, so a failed segment
					// leaves no gap in the numbering.
					FileUtils.moveFile(new File(groupCallFileName) , new File(newfileName + "_" + i + ".p"));
					i++;
				} catch (Exception e) {
					LOGGER.warning("unable delete file " + groupCallFileName + " : " + e.getMessage());
				}
			}
		} else {
			String fileName = System.getProperty("java.io.tmpdir") + DownloadType.TAMessage2.getPrefix() + trackFileNameId;
			try {
				FileUtils.moveFile(new File(fileName) , new File(newfileName + "_0" + ".p"));
			} catch (Exception e) {
				LOGGER.warning("unable delete file " + fileName + " : " + e.getMessage());
			}
		}
	}

	
	/**
	 * Null when no export has run, because download(DownloadParams) creates a converter for each
	 * export.
	 */
	public String getConversionState() {
		if (taMessageConverter == null) {
			return null;
		}
		return taMessageConverter.getState();
	}
	
	/**
	 * Options for an export started by code: target file, allowed resolutions, a finish callback
	 * and an optional error callback.
	 */
	public static class DownloadParams {
	   public File targetFile;
       public List<Pair<Integer, Integer>> choiceValues;
       public Callback callbackOnFinish;
       // receives the failure reason instead of the failure notification
       public Consumer<String> callbackOnError;

	   /**
	    * Leaves callbackOnError null, so a failed download is reported as a notification.
	    */
	   public DownloadParams(final File targetFile,
							 final List<Pair<Integer, Integer>> choiceValues,
							 final Callback callbackOnFinish) {
		   this(targetFile, choiceValues, callbackOnFinish, null);
	   }

	   public DownloadParams(final File targetFile,
							 final List<Pair<Integer, Integer>> choiceValues,
							 final Callback callbackOnFinish,
							 final Consumer<String> callbackOnError) {
		   this.targetFile = targetFile;
		   this.choiceValues = choiceValues;
		   this.callbackOnFinish = callbackOnFinish;
		   this.callbackOnError = callbackOnError;
	   }

	}

}
