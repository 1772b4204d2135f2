/*
 * Builds a server-entry form around a new ServerFormView, validates its fields and turns them into
 * a Server object, or loads a Server back into the fields. A caller fills the form with setServer
 * when editing and wires its own save handler to getSaveButton. That handler calls
 * getServerOrShowError, which returns null and shows a message in the attention label when a field
 * fails a check. Cancel closes the form's window.
 */
package com.norvivex.recorder.gui.ServerForm;

import com.norvivex.recorder.data.Server;

import javafx.scene.control.Button;
import javafx.stage.Stage;

public class ServerFormController {
    /**
     * Created in the constructor and never replaced, so the buttons and fields read through it
     * stay the same for the controller's whole life.
     */
    private final ServerFormView serverFormView;

    private final Button saveButton;
    private final Button cancelButton;

    public ServerFormController() {
        serverFormView = new ServerFormView();
        saveButton = serverFormView.getSaveButton();
        cancelButton = serverFormView.getCancelButton();

        // The label stays hidden until attentionLabelMessage sets its text, so a new form shows no
        // error.
        serverFormView.getAttentionLabel().setVisible(false);

        cancelButton.setOnMouseClicked(event -> {
            // Closes whichever Stage holds the button, so the view must already be shown in a
            // window when Cancel is clicked.
            Stage stage = (Stage) cancelButton.getScene().getWindow();
            stage.close();
        });
    }

    public ServerFormView getServerFormView() {
        return serverFormView;
    }

    /**
     * Checks run host, then port, then key, and stop at the first failure, so only one message
     * shows at a time and a Server is built only from fully valid fields.
     */
    public Server getServerOrShowError() {
        Server server = null;
        if (!isRecorderServerFieldValueValid()) {
            attentionLabelMessage("recorder_server_error");
        } else if (!isPortFieldValueValid()) {
            attentionLabelMessage("port_error");
        } else if (!isKeyValueValid()) {
            attentionLabelMessage("key_error");
        } else {
            server = getServer();
        }
        return server;
    }

    private Server getServer() {
        Server server = new Server();
        server.setHost(serverFormView.getTextFieldRecorderServer().getText());
        // This parse cannot throw here because isPortFieldValueValid has already passed.
        server.setPort(Integer.parseInt(serverFormView.getTextFieldRecorderPort().getText()));
        server.setKey(serverFormView.getKeyTextFieldServer().getText());
        server.setKenwood(serverFormView.getIsKenwoodCheckBox().isSelected());
        server.setTlsVersion(serverFormView.getTLSVersion());
        // The cast is needed because the getter returns a raw ComboBox. The result is null if no
        // tile source was chosen.
        server.setTileSource((String) serverFormView.getTileSourcesComboBox().getSelectionModel().getSelectedItem());
        return server;
    }

    /**
     * Expects a non-null server. Setting the Kenwood flag also shows or hides the tile-source row.
     */
    public void setServer(Server server) {
        serverFormView.setTextFieldRecorderServer(server.getHost());
        serverFormView.setTextFieldRecorderPort(String.valueOf(server.getPort()));
        serverFormView.setKeyTextFieldServer(server.getKey());
        serverFormView.setComboBoxTLSVersion(server.getTlsVersion());
        serverFormView.setCheckBoxIsKenwood(server.isKenwood());
        serverFormView.setSelectedTileSource(server.getTileSource());
    }

    public Button getSaveButton() {
        return saveButton;
    }

    /**
     * An unrecognised key leaves the earlier text unchanged but still makes the label visible.
     */
    public void attentionLabelMessage(String error) {
        switch (error) {
            case "save_error":
                serverFormView.getAttentionLabel().setText("saving error \n please connect with Northwind team");
                break;
            case "server_exist":
                serverFormView.getAttentionLabel().setText("server exist");
                break;
            case "key_error":
                serverFormView.getAttentionLabel().setText("key error");
                break;
            case "recorder_server_error":
                serverFormView.getAttentionLabel().setText("T.Recorder server error");
                break;
            case "lion_server_error":
                serverFormView.getAttentionLabel().setText("T.Lion server error");
                break;
            case "port_error":
                serverFormView.getAttentionLabel().setText("port error");
                break;
            case "username_error":
                serverFormView.getAttentionLabel().setText("login error");
                break;
            case "password_error":
                serverFormView.getAttentionLabel().setText("password error");
                break;
        }
        serverFormView.getAttentionLabel().setVisible(true);
    }

    // constraint: length 4 or 5, at most 65535
    private boolean isPortFieldValueValid() {
        // Digits only and at most five characters, so parseInt cannot overflow. For example,
        // "8080" passes, "80" fails the length check and "70000" fails the 65535 limit.
        return serverFormView.getTextFieldRecorderPort().getText().matches("[0-9]+") &&
                (serverFormView.getTextFieldRecorderPort().getText().length() == 5 ||
                        serverFormView.getTextFieldRecorderPort().getText().length() == 4) &&
                Integer.parseInt(serverFormView.getTextFieldRecorderPort().getText()) <= 65535;
    }

    // constraint: regex
    private boolean isRecorderServerFieldValueValid() {
        return serverFormView.getTextFieldRecorderServer().getText().matches("([a-z0-9][a-z0-9\\-]*\\.)+[a-z0-9][a-z0-9\\-]*");
    }

    private boolean isKeyValueValid() {
        return !serverFormView.getKeyTextFieldServer().getText().isEmpty();
    }
}
