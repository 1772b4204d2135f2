package com.norvivex.recorder.gui.controllers.userdata.tabs;

import java.util.Optional;
import java.util.function.Function;

import norvivex.modules.multimedia.data.sample.MediaSample;

/**
 * The policy of the "Enter a decryption key" prompt, kept separate from the
 * {@code Dialog} construction in {@link DecryptionKeyDialog} so the loop can be exercised
 * without a live JavaFX window. The prompt re-opens until a non-blank key is entered or
 * the dialog is cancelled, carrying the problem line that describes why it was re-opened.
 */
final class DecryptionKeyPrompt {

    /**
     * Why the dialog is (or was last) shown — the problem line drawn above the prompt.
     */
    enum Problem {
        /**
         * First prompt: no problem line yet.
         */
        NONE,
        /**
         * No key was entered.
         */
        EMPTY,
        /**
         * A key was entered but no held key decrypted the stream.
         */
        REJECTED
    }

    private DecryptionKeyPrompt() {
    }

    /**
     * Whether the dialog was OK-confirmed with nothing entered — the case the loop answers
     * by re-opening with the {@code EMPTY} problem line.
     *
     * @param entered the typed key, possibly blank; {@code null} reads as blank
     */
    static boolean isEmptyKey(final String entered) {
        return entered == null || entered.trim().isEmpty();
    }

    /**
     * Blocks until a non-blank key is entered or the dialog is cancelled, opening the
     * dialog through {@code dialog} and carrying the new problem line each time a blank OK
     * forces a re-open.
     *
     * @param initial the problem line of the <em>first</em> prompt
     * @param dialog  opens the prompt with the given problem line, returning the result
     *                (the entered key, or empty when cancelled)
     * @return the entered key, trimmed, or empty when the user cancelled
     */
    static Optional<String> ask(final Problem initial,
                                final Function<Problem, Optional<String>> dialog) {
        Problem problem = initial;
        for (Optional<String> entered = dialog.apply(problem); ; entered = dialog.apply(problem)) {
            if (entered.isEmpty() || !isEmptyKey(entered.get())) {
                return entered.map(String::trim);
            }
            // OK with nothing typed: re-open with the EMPTY problem line.
            problem = Problem.EMPTY;
        }
    }

    /**
     * Maps a {@link Problem} to the locale string drawn above the prompt, or {@code null}
     * on the first prompt (which draws no chip).
     */
    static String problemText(final Problem problem,
                              final String getADecryptionKey,
                              final String incorrectKey) {
        return switch (problem) {
            case EMPTY -> getADecryptionKey;
            case REJECTED -> incorrectKey;
            case NONE -> null;
        };
    }

    /**
     * Feeds a dialog answer to the provider: a typed key becomes the provider's
     * <em>current</em> decryption key; a cancel cancels decryption of the asked fragment
     * and discards the unproven key. An empty answer is treated as a cancel.
     *
     * @param decryptionKey the answer
     * @param aliceStream   the sample that asked
     * @param client        the encryption provider
     */
    static void apply(final Optional<String> decryptionKey,
                      final MediaSample aliceStream,
                      final EncryptionProviderImpl client) {
        if (decryptionKey.isPresent()) {
            client.setDecryptionKey(decryptionKey.get());
        } else {
            // Cancelling is a final answer for the asked fragment.
            aliceStream.cancelDecryptionForAskedFragment();
            client.discardUnprovenDecryptionKey();
        }
    }
}
