/*
 * Checks that the game reads a locale's UTF-16LE strings file when it runs in a MIDlet class
 * loader. The test copies the English strings into a temporary file for locale "xx", with a
 * non-Latin menu title and a little-endian byte-order mark, and sets that locale as the default.
 * It then starts the emulator headless with that directory on the app class path and waits for the
 * menu List. Last, it asserts the menu title and first item, and asks LocaleStrings for its wrap
 * mode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's own MIDlet class loader, as from a jar, with a UTF-16LE strings
 * file for the phone's locale.
 */
public class StringsTest {
    @Test
    public void readsTheLocalesUtf16FileAndWrapsByCharacter() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the English text passes through unchanged
        // before it is re-encoded.
        String en = new String(Files.readAllBytes(Paths.get("target/classes/en-strings.txt")), StandardCharsets.ISO_8859_1);
        File dir = Files.createTempDirectory("strings").toFile();
        FileOutputStream out = new FileOutputStream(new File(dir, "xx-strings.txt"));
        out.write(new byte[] {(byte) 0xff, (byte) 0xfe});
        out.write(en.replace("TITLE_MENU=Racing", "TITLE_MENU=\u0420\u0430\u043b\u043b\u0438").getBytes(StandardCharsets.UTF_16LE));
        out.close();
        Locale.setDefault(new Locale("xx"));

        // The temp directory sits on the app class path, so the game can find xx-strings.txt
        // there.
        Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + dir, "com.lanredex.racing.client.midp.GameMIDlet", "--propertiesjad", "target/racing.jad"});
        Displayable menu = null;
        // Waits up to 750 × 20 ms, 15 seconds, for the MIDlet and its context to exist and the
        // current screen to be a List.
        for (int i = 0; i < 750 && !(menu instanceof List); i++) {
            Thread.sleep(20);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            menu = midlet == null || MIDletBridge.getMIDletContext(midlet) == null ? null : Display.getDisplay(midlet).getCurrent();
        }
        assertEquals("\u0420\u0430\u043b\u043b\u0438", menu.getTitle());
        assertEquals("Play", ((List) menu).getString(0));
        // LocaleStrings is loaded through the MIDlet's own class loader, because a copy from the
        // test's loader would be a separate class with its own static state.
        Class strings = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.LocaleStrings");
        assertEquals(2, strings.getMethod("getWrapMode").invoke(null));
    }
}
