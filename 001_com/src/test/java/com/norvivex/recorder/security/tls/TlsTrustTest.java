/*
 * Integration tests of the TLS trust decision when a recorder's certificate is not in the trust
 * store. Before each test the pin store is reset to an empty file in a temporary directory and the
 * trust manager to one built from the JDK's own cacerts, so the certificate of the servers
 * StandInServers starts is unknown; after each test both are reset to their defaults. A connection
 * request for the recorder's own servers then either opens the accept dialog, whose choice decides
 * whether a pin is written and the reply arrives, or, when the policy forbids exceptions, fails
 * and shows the blocked notice.
 */
package com.norvivex.recorder.security.tls;

import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.StandInServers;
import com.norvivex.recorder.gui.tls.TlsTrustDialog;
import com.norvivex.recorder.models.ServerListModel;
import com.norvivex.recorder.network.ConnectionManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The stand-in's self-signed certificate, checked against the JDK's own trust store (which
 * does not hold it), opens the trust dialog when exceptions are allowed, and the blocked notice
 * when they are not.
 */
class TlsTrustTest {

    @TempDir
    Path dir;

    /**
     * The JavaFX toolkit and the servers are started once for the whole class.
     */
    @BeforeAll
    static void servers() throws Exception {
        Fx.start();
        StandInServers.start();
    }

    @BeforeEach
    void jdkTrustStore() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(KeyStore.getInstance(
            new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray()));
        // Each test gets an empty pin file and a trust store without the servers' certificate.
        NorvivexTls.resetForTesting(new FilePinStore(dir.resolve("TlsPins.json")),
            (X509ExtendedTrustManager) factory.getTrustManagers()[0]);
        // Registered again after the reset so the dialog is hooked to the new trust state.
        TlsTrustDialog.register();
    }

    @AfterEach
    void standInTrustStore() {
        // Null clears the policy override; the resets with null restore the default store and
        // trust manager.
        TlsPolicy.overrideForTesting(null);
        NorvivexTls.resetForTesting(null, null);
        TlsTrustDialog.register();
    }

    /** Asks the stand-in's recorder for its own servers, as the connect does; completes with the reply or the exception. */
    private static CompletableFuture<Object> ownServers() throws Exception {
        // The servers file holds one entry, which ServerListModel then returns at index 0.
        StandInServers.writeServersFile(StandInServers.SERVER_ENTRY);
        CompletableFuture<Object> result = new CompletableFuture<>();
        new ConnectionManagerImpl(new ServerListModel().getServerList().get(0))
            .getOwnServers((json, exception) -> result.complete(exception != null ? exception : json));
        return result;
    }

    /** The dialog that shows the note of this key. */
    private static DialogPane dialog(String noteKey) throws Exception {
        // Waits up to 20 seconds for any dialog to appear, then reads it on the FX thread.
        Fx.waitFor("the dialog with " + noteKey, 20_000, () -> !Fx.dialogs().isEmpty());
        return Fx.call(() -> {
            DialogPane pane = Fx.dialogs().get(0);
            // Checks that the first dialog is the one expected by comparing its content label with
            // the localized note.
            assertEquals(Globals.getStringString(noteKey), ((Label) pane.getContent()).getText());
            return pane;
        });
    }

    /**
     * Finds a button by its localized text, failing the test if no button type has it.
     */
    private static Button button(DialogPane pane, String key) {
        ButtonType type = pane.getButtonTypes().stream()
            .filter(t -> Globals.getStringString(key).equals(t.getText())).findFirst().orElseThrow();
        return (Button) pane.lookupButton(type);
    }

    @Test
    void acceptingTheDialogStoresAPinAndConnects() throws Exception {
        // True allows the user to accept an unknown certificate, so the dialog is shown.
        TlsPolicy.overrideForTesting(true);
        CompletableFuture<Object> reply = ownServers();
        DialogPane pane = dialog("tls_accept_note");
        Fx.run(() -> button(pane, "tls_connect_anyway").fire());
        assertTrue(reply.get(30, TimeUnit.SECONDS).toString().contains("\"servers\""));
        // Accepting stored a pin keyed by the endpoint localhost:8082.
        assertTrue(Files.readString(dir.resolve("TlsPins.json")).contains("localhost:8082"));
    }

    @Test
    void refusingIsTheDefaultAndStoresNothing() throws Exception {
        TlsPolicy.overrideForTesting(true);
        CompletableFuture<Object> reply = ownServers();
        DialogPane pane = dialog("tls_accept_note");
        Fx.run(() -> {
            // Enter fires the default button.
            assertFalse(button(pane, "tls_connect_anyway").isDefaultButton());
            assertTrue(button(pane, "tls_do_not_connect").isDefaultButton());
            button(pane, "tls_do_not_connect").fire();
        });
        // Refusing ends the connection with an exception and creates no pin file.
        assertTrue(reply.get(30, TimeUnit.SECONDS) instanceof Exception);
        assertFalse(Files.exists(dir.resolve("TlsPins.json")));
    }

    @Test
    void withoutExceptionsTheConnectionIsBlockedWithANotice() throws Exception {
        // False forbids exceptions: the connection fails first, and the notice is checked
        // afterwards.
        TlsPolicy.overrideForTesting(false);
        CompletableFuture<Object> reply = ownServers();
        assertTrue(reply.get(30, TimeUnit.SECONDS) instanceof Exception);
        DialogPane pane = dialog("tls_blocked_note");
        Fx.run(() -> {
            // The notice header names the blocked host.
            assertTrue(pane.getHeaderText().contains("localhost"));
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        assertFalse(Files.exists(dir.resolve("TlsPins.json")));
    }
}
