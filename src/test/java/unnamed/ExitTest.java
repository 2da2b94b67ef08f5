/*
 * Checks the full game's exit question. Back returns to the main menu with the MIDlet still
 * current, while Select ends the MIDlet, so the emulator neither runs nor holds it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheFullGame() throws Exception {
        start("racing.jad");
        Form question = (Form) select(LocaleStrings.menuExit);
        assertEquals(LocaleStrings.exitTitle, question.getTitle());
        assertEquals(LocaleStrings.exitMessage, ((StringItem) question.get(0)).getText());
        assertTrue(softkey(LocaleStrings.cmdBack) instanceof List);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());

        // Back rebuilt the menu as a new list, so Exit is chosen again from that list.
        select(LocaleStrings.menuExit);
        softkey(LocaleStrings.cmdSelect);
        assertFalse(running());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
