/*
 * Checks the demo build: the menu carries the demo title, and confirming Exit leaves the MIDlet
 * running on a buy canvas rather than the game canvas. The buy softkey then makes MicroEmulator
 * show a message with the buy address, and the MIDlet ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class DemoTest {
    @Test
    public void demoExitShowsTheBuyScreenWhoseBuyOpensTheAddress() throws Exception {
        start("racing-demo.jad");
        assertEquals(LocaleStrings.titleDemo, current().getTitle());

        select(LocaleStrings.menuExit);
        Displayable buyScreen = softkey(LocaleStrings.cmdSelect);
        assertTrue(buyScreen instanceof Canvas && !(buyScreen instanceof GameCanvas));
        assertTrue(running());

        final StringBuffer requests = new StringBuffer();
        // The buy request is seen only as the text of a message MicroEmulator shows, so a listener
        // collects that text.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.append(text);
            }
        });
        softkey(LocaleStrings.buySoftkey);
        // Polls for the message at most 100 times at 20 ms each, about two seconds.
        for (int i = 0; i < 100 && requests.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(requests.toString(), requests.toString().indexOf("http://localhost/buy") >= 0);
        assertFalse(running());
    }
}
