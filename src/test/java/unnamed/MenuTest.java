/*
 * Works the main menu under a locale with no strings file of its own. The splash gives way to the
 * menu, high scores open on the canvas with Back, and the options toggle and store sound and
 * vibration. Resetting high scores asks first, and help and credits show their text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import com.lanredex.racing.client.midp.GameMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // A locale with no strings file of its own; the other tests set none, as some phones do.
        System.setProperty("microedition.locale", "de-DE");
        start("racing.jad");
    }

    /**
     * From the options list, a help or credits form or the score canvas, one Back leads to
     * showMenu. The title check keeps the options list from passing as the menu.
     */
    private static List menu() throws Exception {
        if (!(current() instanceof List) || !current().getTitle().equals(LocaleStrings.titleMenu)) {
            softkey(LocaleStrings.cmdBack);
        }
        return (List) current();
    }

    @Test
    public void startsWithTheSplashThenShowsTheMainMenu() throws Exception {
        // The engine builds the menu only once 3000 ms have passed since the MIDlet started.
        assertTrue(System.currentTimeMillis() - GameMIDlet.startTime >= 3000);
        List menu = menu();
        assertEquals(LocaleStrings.titleMenu, menu.getTitle());
        // With no paused race the list starts at Play and holds six entries.
        String[] entries = {LocaleStrings.menuPlay, LocaleStrings.menuHighScores, LocaleStrings.menuOptions, LocaleStrings.menuHelp, LocaleStrings.menuCredits, LocaleStrings.menuExit};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
        assertEquals("Lap ", LocaleStrings.lapPrefix);
        assertEquals(1, LocaleStrings.getWrapMode());
        String place = LocaleStrings.statsPosition;
        // A width one pixel narrower than the word should end the line right after it.
        assertEquals(place + "\n", LocaleStrings.wrapText(place, race.smallFont, race.smallFont.stringWidth(place) - 1));
    }

    @Test
    public void highScoresShowTheTableWithBack() throws Exception {
        menu();
        assertTrue(select(LocaleStrings.menuHighScores) instanceof GameCanvas);
        assertEquals(16, race.stage);
        assertEquals(100000, race.highScores[0]);
        assertTrue(softkey(LocaleStrings.cmdBack) instanceof List);
    }

    @Test
    public void optionsToggleAndStoreSoundAndVibrationAndTunesFollowSound() throws Exception {
        menu();
        List options = (List) select(LocaleStrings.menuOptions);
        assertEquals(LocaleStrings.menuSoundOn, options.getString(0));
        // Each choice rebuilds the list, so the label flips and the next select works on the new
        // list.
        options = (List) select(LocaleStrings.menuSoundOn);
        assertEquals(LocaleStrings.menuSoundOff, options.getString(0));
        options = (List) select(LocaleStrings.menuVibrateOn);
        assertEquals(LocaleStrings.menuVibrateOff, options.getString(1));
        // As the test reads it, record 6 keeps sound in byte 0 and vibration in byte 1, and both
        // are 0 once switched off.
        byte[] flags = RecordStore.openRecordStore("jr", false).getRecord(6);
        assertEquals(0, flags[0]);
        assertEquals(0, flags[1]);
        // MicroEmulator lists the players a MIDlet opens: sound switched on plays its tune.
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        java.util.List players = (java.util.List) field.get(null);
        int tunes = players.size();
        // With sound off, the race music opens no player.
        race.playRaceMusic();
        assertEquals(tunes, players.size());
        select(LocaleStrings.menuSoundOff);
        // Switching sound on plays its tune, which opens one player.
        assertEquals(tunes + 1, players.size());
        select(LocaleStrings.menuVibrateOff);
        // Both flags end on, as this test found them.
        assertTrue(race.soundEnabled && race.vibrationEnabled);
    }

    @Test
    public void resetHighScoresAsksFirst() throws Exception {
        menu();
        select(LocaleStrings.menuOptions);
        race.highScores[0] = 123456;
        Form question = (Form) select(LocaleStrings.menuResetHighScores);
        assertEquals(LocaleStrings.yesNoTitle, question.getTitle());
        // Back on the question returns to the options list and leaves the table untouched.
        assertTrue(softkey(LocaleStrings.cmdBack) instanceof List);
        assertEquals(123456, race.highScores[0]);
        select(LocaleStrings.menuResetHighScores);
        // Select resets the table, whose top entry becomes 100000, and returns to the options
        // list.
        assertTrue(softkey(LocaleStrings.cmdSelect) instanceof List);
        assertEquals(100000, race.highScores[0]);
    }

    @Test
    public void helpAndCreditsShowTheirText() throws Exception {
        menu();
        Form help = (Form) select(LocaleStrings.menuHelp);
        assertEquals(LocaleStrings.titleInstructions, help.getTitle());
        assertEquals(LocaleStrings.instructions, ((StringItem) help.get(0)).getText());
        softkey(LocaleStrings.cmdBack);
        Form credits = (Form) select(LocaleStrings.menuCredits);
        assertEquals(LocaleStrings.titleCredits, credits.getTitle());
        // The credits end with the version prefix and the JAD's MIDlet-Version.
        assertTrue(((StringItem) credits.get(0)).getText().endsWith(LocaleStrings.versionPrefix + "1.0.0"));
        softkey(LocaleStrings.cmdBack);
    }
}
