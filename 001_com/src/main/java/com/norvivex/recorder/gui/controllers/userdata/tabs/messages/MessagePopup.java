/*
 * Shows one message in an auto-hiding popup: its text, or its attachment's file name with a
 * downloading or deleted marker. The popup has a copy-to-clipboard button and, when the attachment
 * is not deleted, a download button. Downloads go through the shared download manager, keyed by
 * message id. The popup registers as a delegate of the downloader, whether it starts the download
 * or finds one already running. The start and end callbacks then hide and re-show the download
 * button and rebuild the label.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.network.file.AttachmentDownloader;
import com.norvivex.recorder.network.file.AttachmentDownloaderDelegate;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Window;

public class MessagePopup extends Popup implements AttachmentDownloaderDelegate {
	private final Window window;
	private final Message message;
	private Text textLabel;
	/**
	 * Assigned only when the message has a non-deleted attachment; otherwise it stays null.
	 */
	private Button downloadButton;

	public MessagePopup(Window window, Message message) {
		this.window = window;
		this.message = message;

		// init reads message and window, so it must run after both are assigned.
		init();
	}

	private void init() {
		setAutoHide(true);

		textLabel = new Text(buildText());
		// Wrapping to the popup width keeps long text inside the scroll pane, which never shows a
		// horizontal bar.
		textLabel.wrappingWidthProperty().bind(widthProperty());

		ScrollPane rootPane = buildRootPane();
		rootPane.setContent(textLabel);
		rootPane.setFocusTraversable(false);

		// The text is captured now, so the button copies the label as first built, even after the
		// label is rebuilt later.
		Button copyToClipBoardButton = buildCopyToClipBoardButton(textLabel.getText());

		HBox buttonsHBox = new HBox(copyToClipBoardButton);
		buttonsHBox.setId("buttonsHBox");

		if(message.getFileName() != null && !message.isFileDeleted()) {
			downloadButton = buildDownloadButton();
			buttonsHBox.getChildren().add(downloadButton);

			// A download of this attachment is already running: follow it instead of offering a new one
			AttachmentDownloader attachmentDownloader = Globals.DOWNLOAD_ATTACHMENT_MANAGER.getAttachementDownloader(message.getId());
			if(attachmentDownloader != null) {
				attachmentDownloader.addDelegate(this);
				// The button stays hidden while the download runs; onDownloadEnded shows it again.
				downloadButton.setVisible(false);
			}
		}

		VBox messageVBox = new VBox(rootPane, buttonsHBox);
		messageVBox.setId("messageVBox");
		messageVBox.getStylesheets().add("/style/messageVBox.css");
		VBox.setVgrow(messageVBox, Priority.ALWAYS);
		
		getContent().add(messageVBox);
	}

	protected String buildText() {
		String text;
		// A running download takes precedence; for "a.pdf" this gives the localized "filename"
		// label, ": a.pdf" and the localized "downloading" marker in parentheses.
		if(Globals.DOWNLOAD_ATTACHMENT_MANAGER.getAttachementDownloader(message.getId()) != null) {
			AttachmentDownloader attachmentDownloader = Globals.DOWNLOAD_ATTACHMENT_MANAGER.getAttachementDownloader(message.getId());

			String downloadingString = attachmentDownloader != null ? String.format(" (%s)", Globals.getStringString("downloading")) : "";
			text = String.format("%s: %s%s", Globals.getStringString("filename"), message.getFileName(), downloadingString);
		} else if(message.getFileName() != null) {
			String deletedString = message.isFileDeleted() ? String.format(" (%s)", Globals.getStringString("deleted")) : "";
			text = String.format("%s: %s%s", Globals.getStringString("filename"), message.getFileName(), deletedString);
		} else {
			// Messages without an attachment show their plain text.
			text = message.getText();
		}

		return text;
	}

	private ScrollPane buildRootPane() {
		ScrollPane rootPane = new ScrollPane();
		rootPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		rootPane.getStyleClass().add("message_popup");
		rootPane.getStylesheets().add(getClass().getResource("/style/popup.css").toExternalForm());
		 
		return rootPane;
	}
	
	private Button buildCopyToClipBoardButton(String copyText) {
		SVGPath copySVGIcon = new SVGPath();
		copySVGIcon.setContent("M16 1H4c-1.1 0-2 .9-2 2v14h2V3h12V1zm3 4H8c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h11c1.1 0 2-.9 2-2V7c0-1.1-.9-2-2-2zm0 16H8V7h11v14z");
		copySVGIcon.setFill(Color.WHITE);

		Button copyToClipBoardButton = new Button();
		copyToClipBoardButton.setGraphic(copySVGIcon);
		copyToClipBoardButton.setId("messageActionButton");
		copyToClipBoardButton.setOnMouseClicked(  (event) -> {
			final Clipboard clipboard = Clipboard.getSystemClipboard();
			final ClipboardContent content = new ClipboardContent();
			content.putString(copyText);
			clipboard.setContent(content);
		});

		return copyToClipBoardButton;
	}

	private Button buildDownloadButton() {
		SVGPath downloadSVGIcon = new SVGPath();
		downloadSVGIcon.setContent("M22,15v7H6V15H8v5H20V15Zm-3.29-2.29-1.42-1.42L15,13.58V6H13v7.58l-2.29-2.29L9.29,12.71,14,17.41Z");
		downloadSVGIcon.setFill(Color.WHITE);

		Button downloadButton = new Button();
		downloadButton.setGraphic(downloadSVGIcon);
		downloadButton.setId("messageActionButton");
		downloadButton.setOnMouseClicked((event) -> downloadAttachment());

		return downloadButton;
	}

	private void downloadAttachment() {
		File userHomeDir = new File(System.getProperty("user.home"));
		String fileName = message.getFileName();

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save file");
		fileChooser.setInitialDirectory(userHomeDir);
		fileChooser.setInitialFileName(fileName);

		// For "report.tar.gz" the last dot gives the extension "gz" and the filter "*.gz"; a name
		// without a dot gets no filter.
		int dotIndex = fileName.lastIndexOf('.');
		if(dotIndex >= 0) {
			String extension = fileName.substring(dotIndex + 1);

			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(extension, "*." + extension)
			);
		}

		// Returns null when the dialog is cancelled, and then nothing is downloaded.
		File file = fileChooser.showSaveDialog(window);

		if (file != null) {
			// The manager starts the download into the chosen file. Registering this popup lets
			// the callbacks update it, and the label is rebuilt so it picks up the downloading
			// marker.
			AttachmentDownloader attachmentDownloader = Globals.DOWNLOAD_ATTACHMENT_MANAGER.download(file, message);
			attachmentDownloader.addDelegate(this);
			textLabel.setText(buildText());
		}
	}

	@Override
	public void onDownloadStarted(int messageId) {
		// Callbacks carry a message id, and events for any other message are ignored.
		if(message.getId() != messageId)
				return;

		downloadButton.setVisible(false);
	}

	@Override
	public void onDownloadEnded(int messageId) {
		if(message.getId() != messageId)
			return;

		// The button and label are restored under the same condition init used to create the
		// button. Rebuilding drops the downloading marker once the manager no longer returns a
		// downloader for this id.
		if(message.getFileName() != null && !message.isFileDeleted()) {
			textLabel.setText(buildText());
			downloadButton.setVisible(true);
		}
	}
}
