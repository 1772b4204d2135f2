/*
 * Implements the trust prompt that NorvivexTls is given through register. confirm shows a modal
 * warning and returns whether the operator chose to connect, while reportBlocked shows an error
 * notice that offers no choice. Both run the dialog directly when called on the JavaFX application
 * thread and otherwise queue it with Platform.runLater. confirm then blocks its caller on a
 * CompletableFuture, whereas reportBlocked returns at once. ask and explain share headerKey for
 * the localized header, details for the certificate text, and decorate for the icon, always-on-top
 * and modality.
 */
package com.norvivex.recorder.gui.tls;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.security.tls.CertificatePin;
import com.norvivex.recorder.security.tls.NorvivexTls;
import com.norvivex.recorder.security.tls.TlsTrustException;
import com.norvivex.recorder.security.tls.TlsTrustFailure;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Asks the operator whether to connect to a server whose certificate cannot be validated, and
 * says which check failed when the policy forbids exceptions.
 *
 * <p>The dialog focuses the refusing button, and cancelling it refuses. Whatever is answered is
 * written to the log together with the host and the failed check. A question that gets no answer
 * within five minutes counts as refused.
 */
public final class TlsTrustDialog implements NorvivexTls.TlsTrustPrompt {
    private static final Logger LOGGER = Logger.getLogger(TlsTrustDialog.class.getName());

    /**
     * Installs a new instance with NorvivexTls.setPrompt; the class keeps no instance fields, so
     * every instance behaves the same.
     */
    public static void register() {
        NorvivexTls.setPrompt(new TlsTrustDialog());
    }

    // A failed dialog, a missing UI and a timeout all answer the same way as an explicit "no".
    private static final long ANSWER_TIMEOUT_MINUTES = 5L;

    @Override
    public boolean confirm(TlsTrustException failure) {
        // Calling ask directly here is required: queueing it and then waiting on the future from
        // the FX thread would block the very thread that must run the task, so the call would sit
        // until the timeout and return false.
        if (Platform.isFxApplicationThread()) {
            return ask(failure);
        }
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        try {
            Platform.runLater(() -> {
                try {
                    answer.complete(ask(failure));
                } catch (Throwable t) {
                    // Completing with FALSE here releases the waiting caller immediately instead
                    // of leaving it blocked until the timeout expires.
                    LOGGER.log(Level.SEVERE, "TLS trust dialog failed", t);
                    answer.complete(Boolean.FALSE);
                }
            });
            // Boolean.TRUE.equals turns a completed FALSE into a refusal. get throws
            // TimeoutException, InterruptedException or ExecutionException, and each of these
            // falls into the generic catch below.
            return Boolean.TRUE.equals(answer.get(ANSWER_TIMEOUT_MINUTES, TimeUnit.MINUTES));
        } catch (IllegalStateException noToolkit) {
            // The JavaFX toolkit is not running.
            LOGGER.warning("TLS: cannot ask about " + failure.getHost() + ": no UI is running");
            return false;
        } catch (Exception e) {
            LOGGER.warning(String.format("TLS: no answer about %s (%s); treating it as a refusal",
                    failure.getHost(), e));
            // Restores the interrupt flag that get cleared when it threw, so code further up can
            // still see that the thread was interrupted.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void reportBlocked(TlsTrustException failure) {
        if (Platform.isFxApplicationThread()) {
            explain(failure);
            return;
        }
        // The caller never waits for the notice; from a background thread it returns right after
        // queueing, and a failure inside the task is only logged.
        try {
            Platform.runLater(() -> {
                try {
                    explain(failure);
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "TLS blocked-connection notice failed", t);
                }
            });
        } catch (IllegalStateException noToolkit) {
            // The JavaFX toolkit is not running.
            LOGGER.warning("TLS: " + failure.getHost() + " refused by policy and no UI is running"
                    + " to say so");
        }
    }

    private void explain(TlsTrustException failure) {
        LOGGER.warning(String.format("TLS: telling the operator %s was refused (%s) because policy"
                + " forbids exceptions", failure.getHost(), failure.getFailure()));
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(Globals.getStringString("tls_dialog_title"));
        alert.setHeaderText(String.format(
                Globals.getStringString(headerKey(failure.getFailure())), failure.getHost()));

        Label note = new Label(Globals.getStringString("tls_blocked_note"));
        note.setWrapText(true);
        alert.getDialogPane().setContent(note);

        X509Certificate certificate = failure.getServerCertificate();
        // The certificate may be null here, so the expandable area is added only when there is
        // one; ask instead passes it straight to details, which accepts null.
        if (certificate != null) {
            alert.getDialogPane().setExpandableContent(details(failure, certificate));
        }

        decorate(alert);
        alert.showAndWait();
    }

    private boolean ask(TlsTrustException failure) {
        X509Certificate certificate = failure.getServerCertificate();

        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(Globals.getStringString("tls_dialog_title"));
        alert.setHeaderText(String.format(
                Globals.getStringString(headerKey(failure.getFailure())), failure.getHost()));

        Label note = new Label(Globals.getStringString("tls_accept_note"));
        note.setWrapText(true);
        alert.getDialogPane().setContent(note);
        // With a null certificate and no stored pin, details returns an empty, read-only area.
        alert.getDialogPane().setExpandableContent(details(failure, certificate));
        // Expanded from the start so subject, issuer, expiry and fingerprint are visible before
        // the operator decides.
        alert.getDialogPane().setExpanded(true);

        ButtonType connect = new ButtonType(
                Globals.getStringString("tls_connect_anyway"), ButtonBar.ButtonData.OK_DONE);
        ButtonType refuse = new ButtonType(
                Globals.getStringString("tls_do_not_connect"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(connect, refuse);
        // Focus the safe answer and make it the default button (OK_DONE made "connect" the
        // default), so that pressing Enter does not connect.
        alert.getDialogPane().lookupButton(refuse).requestFocus();
        ((Button) alert.getDialogPane().lookupButton(connect)).setDefaultButton(false);
        ((Button) alert.getDialogPane().lookupButton(refuse)).setDefaultButton(true);

        decorate(alert);
        Optional<ButtonType> answer = alert.showAndWait();
        // Only the connect button type accepts; closing the window yields either the refuse type
        // or an empty Optional, and both count as a refusal.
        boolean accepted = answer.isPresent() && answer.get() == connect;

        LOGGER.warning(String.format("TLS: operator %s %s (%s)",
                accepted ? "accepted" : "refused", failure.getHost(), failure.getFailure()));
        return accepted;
    }

    /**
     * Each listed failure maps to a resource key whose text is a format string taking the host;
     * every value not listed falls to tls_untrusted_issuer.
     */
    private static String headerKey(TlsTrustFailure failure) {
        switch (failure) {
            case EXPIRED:
                return "tls_expired";
            case NOT_YET_VALID:
                return "tls_not_yet_valid";
            case HOSTNAME_MISMATCH:
                return "tls_hostname_mismatch";
            case PINNED_KEY_CHANGED:
                return "tls_pinned_key_changed";
            default:
                return "tls_untrusted_issuer";
        }
    }

    private static TextArea details(TlsTrustException failure, X509Certificate certificate) {
        DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM, Globals.getLocale());

        StringBuilder text = new StringBuilder(512);
        if (certificate != null) {
            // The tls_details format takes four arguments in this order: subject name, issuer
            // name, expiry date (notAfter only) and the certificate fingerprint.
            text.append(String.format(Globals.getStringString("tls_details"),
                    certificate.getSubjectX500Principal().getName(),
                    certificate.getIssuerX500Principal().getName(),
                    dates.format(certificate.getNotAfter()),
                    CertificatePin.certificateFingerprint(certificate)));
        }
        CertificatePin previous = failure.getStoredPin();
        // When the exception carries a stored pin, a second paragraph with its subject and
        // acceptance time is appended after a blank line; getAcceptedAt is read as epoch
        // milliseconds by new Date.
        if (previous != null) {
            text.append("\n\n").append(String.format(
                    Globals.getStringString("tls_previously_accepted"),
                    previous.getSubject(),
                    dates.format(new Date(previous.getAcceptedAt()))));
        }

        TextArea area = new TextArea(text.toString());
        area.setEditable(false);
        area.setWrapText(false);
        // Nine rows instead of five leave room for the second paragraph when it was appended.
        area.setPrefRowCount(previous != null ? 9 : 5);
        return area;
    }

    private static void decorate(Alert alert) {
        // Styling is optional; a failure here must not keep the dialog from showing.
        try {
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            if (Globals.MAIN_ICON != null) {
                stage.getIcons().add(Globals.MAIN_ICON);
            }
            stage.setAlwaysOnTop(true);
            // initModality throws IllegalStateException once the dialog is showing, so it has to
            // run before showAndWait; the catch below only logs such a failure.
            alert.initModality(Modality.APPLICATION_MODAL);
        } catch (Exception e) {
            LOGGER.warning("TLS trust dialog is unstyled: " + e.getMessage());
        }
    }

}
