/*
 * Runs the game's MIDlet lifecycle and drives a GameEngine from Timer ticks. On the first start it
 * shows a GameCanvas splash and reads the Demo property. It then runs the engine once after 100
 * ms, and starts a thread that repaints the splash for 3000 ms from startTime. Periodic ticks
 * every 41 ms start after 6000 ms on first launch, or at once on a resume. pauseApp cancels the
 * ticks and moves an active race into stage 50, which startApp detects to resume it. In demo mode,
 * endGame swaps in an exit screen with Exit and Buy commands instead of quitting.
 */
package com.lanredex.racing.client.midp;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameEngine;
import unnamed.LocaleStrings;

public class GameMIDlet extends MIDlet implements Runnable {
    /**
     * Set once on first start; the splash repaint loop and GameCanvas.paint both measure their
     * 3000 ms from it, and while it is still zero the canvas draws nothing.
     */
    public static long startTime;

    private Timer timer;

    public GameCanvas screen;

    public GameEngine engine;

    private boolean demo;

    private boolean exiting;

    private Displayable savedDisplayable;

    private static GameMIDlet instance;

    public static GameMIDlet getInstance() {
        return instance;
    }

    public GameMIDlet() {
        instance = this;
    }

    public void startApp() {
        // After a demo endGame the engine and timer are gone, so lifecycle calls must do nothing.
        if (exiting) {
            return;
        }

        int delay = 0;
        if (engine == null) {
            screen = new GameCanvas();
            Display.getDisplay(this).setCurrent(screen);
            screen.repaint();
            // Two repaints 100 ms apart give the display time to make the canvas current before
            // the slower setup below.
            sleepMillis(100);
            screen.repaint();
            screen.serviceRepaints();

            String demoStringValue = getAppProperty("Demo");
            // Only the exact value "true" enables demo mode; a missing property means a full game.
            demo = (demoStringValue == null ? false : demoStringValue.equals("true"));

            engine = new GameEngine(this, screen);
            final Timer loader = new Timer();
            loader.schedule(new TimerTask() {
                public void run() {
                    engine.run();
                    // The one tick is done, so the timer's thread can end.
                    loader.cancel();
                }
            }, 100);
            // On first launch the periodic ticks wait 6000 ms, well after the loader tick at 100
            // ms; on a resume delay stays 0.
            delay = 6000;

            startTime = System.currentTimeMillis();
        }

        (new Thread(this)).start();

        // On a resume the repaint thread ends at once, because more than 3000 ms have passed since
        // startTime.
        sleepMillis(100);

        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public void run() {
                engine.run();
            }
        }, delay, 41);

        // Stage 50 is only set by pauseApp, so this resumes an interrupted race; otherwise the
        // screen shown at pause time is restored.
        if (engine != null && engine.race != null && engine.race.stage == 50) {
            engine.resume();
        } else if (savedDisplayable != null) {
            Display.getDisplay(this).setCurrent(savedDisplayable);
        }
    }

    public void pauseApp() {
        if (exiting) {
            return;
        }

        // Assumes startApp has already created the timer.
        this.timer.cancel();
        this.timer = null;

        // Holds the race's monitor so the stage switch cannot interleave with other code that
        // locks the same object.
        synchronized (engine.race) {
            // Only stages 5 and 8 (race and stop-light in GameCanvas.paint) are paused. The
            // interrupted stage is kept in pausedStage.
            if (engine.race.stage == 5 || engine.race.stage == 8) {
                engine.race.raceFinished = true;
                engine.race.pausedStage = engine.race.stage;
                engine.setPaused(true);
                engine.race.stage = 50;

                engine.race.stopMusic();

                screen.dirty = true;
            }
        }

        savedDisplayable = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void endGame() {
        engine.race.closeRecords();

        if (isDemo()) {
            // Set before tearing down, so later startApp or pauseApp calls return early instead of
            // using the nulled engine.
            exiting = true;
            timer.cancel();
            timer = null;
            engine = null;
            System.gc();
            Display.getDisplay(this).setCurrent(new ExitCanvas());
        } else {
            quit();
        }
    }

    private void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    private void openBuyUri() {
        try {
            platformRequest(getAppProperty("Demo-Buy-URI"));
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public boolean isDemo() {
        return demo;
    }

    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    public void run() {
        long diff = (System.currentTimeMillis() - startTime);
        while (diff < 3000) {
            sleepMillis(50);
            diff = (System.currentTimeMillis() - startTime);
            screen.repaint();
            screen.serviceRepaints();
        }
    }

    private class ExitCanvas extends Canvas implements CommandListener {
        public ExitCanvas() {
            addCommand(new Command(LocaleStrings.exitSoftkey, Command.EXIT, 0));
            addCommand(new Command(LocaleStrings.buySoftkey, Command.SCREEN, 0));

            setCommandListener(this);
        }

        public void commandAction(Command c, Displayable d) {
            // Buy opens the purchase URI first; both commands then end the MIDlet.
            if (c.getCommandType() != Command.EXIT) {
                openBuyUri();
            }
            quit();
        }

        public void paint(Graphics g) {
            screen.drawPromptScreen(g);
        }
    }
}
