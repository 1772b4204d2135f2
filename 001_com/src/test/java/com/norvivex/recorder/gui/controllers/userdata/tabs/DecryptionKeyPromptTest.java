/*
 * Checks DecryptionKeyPrompt.ask with a scripted dialog that records each problem it is shown and
 * returns the next prepared answer. A blank or whitespace-only answer makes it ask again with
 * Problem.EMPTY, a padded key comes back trimmed, and an empty Optional (a cancel) ends the asking
 * with an empty result.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvivex.recorder.gui.controllers.userdata.tabs.DecryptionKeyPrompt.Problem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The key prompt asks again while the key is blank, and gives up on cancel. */
class DecryptionKeyPromptTest {

    /**
     * Problems in the order the dialog received them; JUnit makes a new instance per test, so the
     * lists of the two tests never mix.
     */
    private final List<Problem> shown = new ArrayList<>();

    @SafeVarargs
    private final Optional<String> ask(Problem first, Optional<String>... answers) {
        Iterator<Optional<String>> next = List.of(answers).iterator();
        return DecryptionKeyPrompt.ask(first, problem -> {
            shown.add(problem);
            // If ask asks more times than there are answers, next() throws NoSuchElementException
            // and the test fails.
            return next.next();
        });
    }

    @Test
    void aBlankKeyAsksAgainAndTheKeyIsTrimmed() {
        assertEquals(Optional.of("patrol-secret"),
            ask(Problem.REJECTED, Optional.of(""), Optional.of("  "), Optional.of(" patrol-secret ")));
        assertEquals(List.of(Problem.REJECTED, Problem.EMPTY, Problem.EMPTY), shown);
    }

    @Test
    void cancelEndsTheAsking() {
        assertEquals(Optional.empty(), ask(Problem.NONE, Optional.of(""), Optional.empty()));
        assertEquals(List.of(Problem.NONE, Problem.EMPTY), shown);
    }
}
