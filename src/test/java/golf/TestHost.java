package golf;

import static org.junit.Assert.assertTrue;

import graphics.GameHost;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

/**
 * Runs a Golf as GameView does, on a clock that moves only when the game waits. Every wait is a
 * frame, at which the script's current step runs until it returns true; the game stops when the
 * script is done.
 */
final class TestHost implements GameHost {

    final Golf golf = new Golf();
    final Hashtable<String, byte[]> records = new Hashtable<>();
    final ArrayList<String> sounds = new ArrayList<>();
    final ArrayList<BooleanSupplier> steps = new ArrayList<>();
    Runnable onRepaint = () -> { };
    boolean wav;
    boolean exited;
    int time;
    int frames;
    int seed = 1234567;

    TestHost start() {
        golf.setOutput(this);
        golf.setSize(176, 220);
        return this;
    }

    TestHost then(BooleanSupplier step) {
        steps.add(step);
        return this;
    }

    /** Taps the keys, one a frame: each queued and released at once. */
    TestHost press(char... keys) {
        for (char key : keys) {
            then(() -> {
                golf.pushChar(key);
                golf.releaseKey(key);
                return true;
            });
        }
        return this;
    }

    TestHost atTitle() {
        return then(() -> golf.titleMenu != null && golf.titleMenu.isShown());
    }

    /** New game, until the swing menu of hole 1 is up. */
    TestHost onHole() {
        return atTitle().press('N').then(() -> golf.gameState == 6 && golf.mainMenu.isShown());
    }

    /** Waits some frames. */
    TestHost frames(int n) {
        int[] left = {n};
        return then(() -> --left[0] <= 0);
    }

    TestHost check(Runnable check) {
        return then(() -> {
            check.run();
            return true;
        });
    }

    void run() {
        golf.stopped = false;
        golf.reset();
        assertTrue("script not finished: " + steps.size() + " steps left", steps.isEmpty());
    }

    /** The mnemonics of a menu's entries, in order. */
    static String tags(graphics.Widget menu) {
        StringBuilder s = new StringBuilder();
        for (graphics.Widget w = menu.firstChild; w != null; w = w.nextSibling) {
            s.append((char) w.tag);
        }
        return s.toString();
    }

    /** The text a label shows. */
    static String text(graphics.Label label) {
        try {
            java.lang.reflect.Method shown = graphics.Label.class.getDeclaredMethod("shown");
            shown.setAccessible(true);
            return (String) shown.invoke(label);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int word(int offset) {
        byte[] r = records.get("par3golf");
        return (r[offset] & 255) | (r[offset + 1] & 255) << 8;
    }

    public int currentTime() {
        return time;
    }

    public void sleep(int delay) {
        time += delay;
        if (++frames > 20000) {
            throw new AssertionError("stuck with " + steps.size() + " steps left, state " + golf.gameState);
        }
        if (steps.isEmpty()) {
            golf.stopped = true;
        } else if (steps.get(0).getAsBoolean()) {
            steps.remove(0);
        }
    }

    public void repaintRegion(int x, int y, int x2, int y2) {
        onRepaint.run();
    }

    public int random() {
        seed = seed * 1103515245 + 12345;
        return seed >>> 8;
    }

    public boolean loadRecord(String name, byte[] record) {
        byte[] r = records.get(name);
        if (r == null) {
            return false;
        }
        System.arraycopy(r, 0, record, 0, record.length);
        return true;
    }

    public boolean saveRecord(String name, byte[] bytes) {
        records.put(name, bytes.clone());
        return true;
    }

    public boolean supportsWav() {
        return wav;
    }

    public boolean playSound(String name) {
        sounds.add(name);
        return true;
    }

    public void exit() {
        exited = true;
        golf.stopped = true;
    }
}
