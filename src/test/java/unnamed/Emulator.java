package unnamed;

import com.lanredex.racing.client.midp.GameMIDlet;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts GameMIDlet from a JAD in MicroEmulator headless, as the phone does, and works its screens
 * by keys and softkeys.
 */
public class Emulator {
    public static GameMIDlet midlet;
    public static GameEngine engine;
    public static RaceScreen race;

    public static void start(String jad) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", GameMIDlet.class.getName(), "--propertiesjad", "target/" + jad});
        waitFor(List.class, 15000);
        midlet = GameMIDlet.getInstance();
        engine = midlet.engine;
        race = engine.race;
    }

    /** Whether the emulator runs the MIDlet: it drops it once the MIDlet has ended. */
    public static boolean running() {
        return MIDletBridge.getMIDletContext(GameMIDlet.getInstance()) != null;
    }

    public static Displayable current() {
        return Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
    }

    public static Displayable waitFor(Class type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable d = running() ? current() : null;
            if (d != null && type.isInstance(d)) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown, but " + current());
    }

    /** Waits until the screen is not the one given. */
    public static Displayable waitForChange(Displayable from) throws InterruptedException {
        for (int i = 0; i < 250 && running() && current() == from; i++) {
            Thread.sleep(20);
        }
        return running() ? current() : null;
    }

    /** Highlights the entry of the current list and presses the select key. */
    public static Displayable select(String entry) throws InterruptedException {
        List list = (List) current();
        int i = 0;
        while (!list.getString(i).equals(entry)) {
            i++;
        }
        list.setSelectedIndex(i, true);
        key(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
        return waitForChange(list);
    }

    public static void key(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    /** Presses the softkey of the current screen's command with this label. */
    public static Displayable softkey(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, d);
                return waitForChange(d);
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** From whatever screen a test left, a new game from the menu, at its countdown. */
    public static void newGame() throws Exception {
        // The screens after a race move on by themselves.
        for (int i = 0; i < 400 && race.stage >= 9 && race.stage != 16 && race.stage != 50; i++) {
            ticks(1);
        }
        if (current() instanceof GameCanvas) {
            softkey(race.stage == 16 ? LocaleStrings.cmdBack : LocaleStrings.cmdMenu);
        }
        select(race.stage == 50 ? LocaleStrings.menuNewGame : LocaleStrings.menuPlay);
    }

    /** As the phone pausing the MIDlet does, this stops the timer, so the tests tick the engine. */
    public static void stopTimer() {
        midlet.pauseApp();
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            engine.run();
        }
    }
}
