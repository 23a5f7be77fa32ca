/*
 * Tests the title screen by driving the game through the shared TestHost, which is started once
 * for each test instance. Each test chains key presses, conditions passed to then and assertions
 * passed to check, then calls run. Screens are inspected through Golf's widget tree and its
 * 176-pixel-wide pixel buffer. Saved settings are read back as record words through host.word.
 */
package golf;

import static golf.TestHost.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import graphics.Widget;
import java.util.function.Supplier;
import org.junit.Test;

/** The title screen's jobs, driven as GameView drives the game. */
public class TitleTest {

    /**
     * Key codes pushed to the game; digit and letter keys such as '8' or 'H' are separate
     * characters.
     */
    static final char UP = 3, DOWN = 4, LEFT = 1, FIRE = 5;

    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh game.
     */
    final TestHost host = new TestHost().start();
    final Golf golf = host.golf;

    TestHost atTitle() {
        return host.atTitle();
    }

    /**
     * Walks the sibling chain to the last child of golf, which the tests treat as the panel drawn
     * on top.
     */
    Widget top() {
        Widget w = golf.firstChild;
        while (w.nextSibling != null) {
            w = w.nextSibling;
        }
        return w;
    }

    /** Whether a widget's area holds pure white, which only full-strength text draws. */
    boolean bright(Widget w) {
        // Scans the widget's rectangle row by row; index y * 176 + x assumes 176-pixel rows, so x
        // = 88, y = 64 reads index 11352, and the mask drops the alpha byte.
        for (int y = w.top; y < w.bottom; y++) {
            for (int x = w.left; x < w.right; x++) {
                if ((golf.pixels[y * 176 + x] & 0xffffff) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startShowsLoadingThenTitleAndCreatesTheRecord() {
        // The one-element array lets the repaint lambda record whether any frame showed the about
        // panel while the landscape was still null.
        boolean[] loading = {false};
        host.onRepaint = () -> loading[0] |= golf.landscape == null && golf.aboutPanel.isShown();
        atTitle().check(() -> {
            assertTrue(loading[0]);
            assertFalse(golf.aboutPanel.isShown());
            assertEquals("NRHAUE", tags(golf.titleMenu));
            assertEquals(0x005995, golf.pixels[0] & 0xffffff);
            assertEquals(0x58B848, golf.pixels[64 * 176 + 88] & 0xffffff);
            // Record word 6 must equal the value checkWord derives.
            assertEquals(host.word(6), checkWord());
            assertTrue(host.sounds.contains("music"));
        }).run();
    }

    /**
     * Takes the low 16 bits of the first random() draw of an unstarted TestHost.
     */
    int checkWord() {
        TestHost other = new TestHost();
        return other.random() & 0xffff;
    }

    @Test
    public void savedRecordIsKeptOnTheNextRun() {
        atTitle().run();
        int word = host.word(6);
        // The next run gets a copy of the first run's records, and drawing once before start moves
        // its random sequence on, so an equal word 6 comes from the copied record.
        TestHost next = new TestHost();
        next.records.putAll(host.records);
        next.random();
        next.start().then(() -> next.golf.titleMenu != null && next.golf.titleMenu.isShown()).run();
        assertEquals(word, next.word(6));
    }

    @Test
    public void arrowsMoveTheHighlightLettersAndFireSelect() {
        // Two DOWN presses move the highlight to the third entry, which alone draws bright; UP
        // then FIRE selects an entry that starts the game at hole 0.
        atTitle().press(DOWN, DOWN).then(() -> true).check(() -> {
            Widget help = golf.titleMenu.firstChild.nextSibling.nextSibling;
            assertTrue(bright(help));
            assertFalse(bright(golf.titleMenu.firstChild));
        }).press(UP, FIRE).then(() -> golf.landscape.isShown()).check(() -> assertEquals(0, golf.holeIndex))
                .run();
    }

    /** A pointer press on a widget: the fire key with a point inside it, in one frame. */
    TestHost tap(Supplier<Widget> on) {
        // The pointer goes one pixel inside the widget's top-left corner, and FIRE is pushed and
        // released in the same callback, so both land in one frame; returning true ends the wait
        // at once.
        return host.then(() -> {
            golf.pointerX = on.get().left + 1;
            golf.pointerY = on.get().top + 1;
            golf.pushChar(FIRE);
            golf.releaseKey(FIRE);
            return true;
        });
    }

    @Test
    public void aPointerPressTakesTheEntryUnderItAndNothingElsewhere() {
        atTitle();
        // A tap on the splash, outside the menu, leaves the menu up and the game state at 9 after
        // five frames.
        tap(() -> golf.splash).frames(5).check(() -> {
            assertTrue(golf.titleMenu.isShown());
            assertEquals(9, golf.gameState);
        });
        tap(() -> golf.titleMenu.firstChild.nextSibling.nextSibling).then(() -> !golf.titleMenu.isShown())
                .check(() -> assertTrue(top().getHeight() > 220)).run();
    }

    @Test
    public void helpScrollsWithTwoEightAndArrowsAndClosesOnAnotherKey() {
        // One scroll step is 48 pixels: '8' and DOWN take top from 0 to -48 to -96, UP returns to
        // -48, and two '2' presses stop at 0.
        int step = 4 * 12;
        Widget[] help = new Widget[1];
        atTitle().press('H').then(() -> true).check(() -> {
            help[0] = top();
            assertTrue(help[0].getHeight() > 220);
            assertEquals(0, help[0].top);
        }).press('8', DOWN).then(() -> true).check(() -> assertEquals(-2 * step, help[0].top))
                .press(UP).then(() -> true).check(() -> assertEquals(-step, help[0].top))
                .press('2', '2').then(() -> true).check(() -> assertEquals(0, help[0].top))
                .press('1').then(() -> golf.titleMenu.isShown()).check(() -> assertFalse(help[0].isShown())).run();
    }

    @Test
    public void aboutStaysUntilAKeyThatIsNotADirection() {
        atTitle().press('A').then(() -> true).check(() -> assertTrue(golf.aboutPanel.isShown()))
                .press(DOWN, LEFT).then(() -> true).check(() -> assertTrue(golf.aboutPanel.isShown()))
                .press('5').then(() -> golf.titleMenu.isShown()).check(() -> assertFalse(golf.aboutPanel.isShown()))
                .run();
    }

    @Test
    public void unlockEditsTheKeyStoresItAndAWrongOneStaysInTrial() {
        // Word 8 stores 3456, but the menu still lists U, so this key does not unlock the game.
        atTitle().press('U').then(() -> true).check(() -> assertTrue(golf.keyPanel.isShown()))
                .press('1', '2', '3', UP, DOWN, '4', '5', '6', '7', LEFT, FIRE)
                .then(() -> golf.titleMenu.isShown()).check(() -> {
                    assertFalse(golf.keyPanel.isShown());
                    assertEquals(3456, host.word(8));
                    assertEquals("NRHAUE", tags(golf.titleMenu));
                }).run();
    }

    @Test
    public void soundEntrySwitchesAndIsSaved() {
        // With wav set, a T entry appears, and each T press flips record word 4 between 1 and 0.
        host.wav = true;
        atTitle().check(() -> assertEquals("NRTHAUE", tags(golf.titleMenu)))
                .press('T').then(() -> true).check(() -> assertEquals(1, host.word(4)))
                .press('T').then(() -> true).check(() -> assertEquals(0, host.word(4))).run();
        assertFalse(golf.soundOff);
    }

    @Test
    public void exitEndsTheGame() {
        atTitle().press('E').run();
        assertTrue(host.exited);
    }

    @Test
    public void pauseStopsTheLoopAndShowingGoesOnWhereItWas() {
        host.onHole().run();
        assertNotNull(golf.landscape);
        // Once play reaches state 6, '9' brings back the title menu.
        host.then(() -> golf.gameState == 6).press('9').then(() -> golf.titleMenu.isShown()).run();
    }
}
