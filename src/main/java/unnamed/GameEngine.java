package unnamed;

import com.lanredex.racing.client.midp.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Runs the menus and the race. GameMIDlet calls run() about 24 times a second; each call is one
 * tick, taken under the race lock that pauseApp uses too.
 */
public class GameEngine implements CommandListener {
    public RaceScreen race;
    private GameMIDlet midlet;
    private GameCanvas screen;
    private Display display;
    private List menu;
    private List options;
    private Form question;
    private boolean askingExit;
    private Command selectCommand;
    private Command backCommand;
    private Command menuCommand;
    private Command canvasCommand;
    private boolean loaded;
    private boolean paused;
    private long pauseTime;
    // Ticks since the stage began. The countdown and the screens between races move on by ticks,
    // since the keys do not reach the engine.
    private int ticks;

    public GameEngine(GameMIDlet midlet, GameCanvas screen) {
        this.midlet = midlet;
        this.screen = screen;
        display = Display.getDisplay(midlet);
        // pauseApp locks the race, so it must exist before the first tick loads it.
        race = new RaceScreen(midlet);
    }

    public void run() {
        synchronized (race) {
            if (!loaded) {
                // The first tick loads while the splash shows. The strings load with the first
                // command.
                selectCommand = new Command(LocaleStrings.cmdSelect, Command.OK, 0);
                backCommand = new Command(LocaleStrings.cmdBack, Command.BACK, 0);
                menuCommand = new Command(LocaleStrings.cmdMenu, Command.SCREEN, 0);
                race.loadAssets(0, 0, 0);
                screen.setState(race);
                screen.setCommandListener(this);
                loaded = true;
            } else if (menu == null) {
                if (System.currentTimeMillis() - GameMIDlet.startTime >= 3000) {
                    showMenu();
                }
            } else if (!paused) {
                tick();
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            pauseTime = System.currentTimeMillis();
        }
    }

    /**
     * Goes back to the stage that was paused, with the clock moved on by the time spent paused.
     */
    public void resume() {
        synchronized (race) {
            race.stage = race.pausedStage;
            race.raceFinished = false;
            race.startTime += System.currentTimeMillis() - pauseTime;
            setPaused(false);
            screen.dirty = true;
            race.markFullRedraw();
            if (race.stage == 5) {
                race.playRaceMusic();
            }
        }
        showCanvas(menuCommand);
    }

    private void tick() {
        ++ticks;
        CarState player = race.raceState.cars[0];
        switch (race.stage) {
        case 8:
            // The stop light shows 3, 2 and 1 for about a second each.
            race.lightStage = 3 - ticks / 24;
            if (race.lightStage <= 0) {
                setStage(5);
                race.raceStarted = true;
                race.startTime = System.currentTimeMillis();
                race.playRaceMusic();
                screen.dirty = true;
                race.markFullRedraw();
            }
            break;

        case 5:
            if (!race.raceFinished) {
                drive();
            }
            break;

        case 9:
            if (ticks == 72) {
                screen.headline = LocaleStrings.statsRace + " " + (race.levelIndex + 1) + ": " + LocaleStrings.statsPosition + " " + player.place;
                setStage(10);
            }
            break;

        case 10:
            if (ticks == 72) {
                // All six letters give a life, and the next six are collected from scratch.
                if (race.countLetters() == 6) {
                    ++player.lives;
                    for (int i = 0; i < 6; ++i) {
                        race.setLetter(i, false);
                    }
                }
                player.score += race.rewards[player.place - 1] + Math.max(5, 149 - race.getElapsedTime());
                setStage(11);
            }
            break;

        case 11:
            if (ticks == 96) {
                nextRace(player);
            }
            break;

        case 95:
        case 96:
            if (ticks == 72) {
                enterScore(player.score);
            }
            break;
        }
        screen.repaint();
    }

    private void setStage(int stage) {
        race.stage = stage;
        ticks = 0;
    }

    /**
     * A place in the first three goes on to the next level; the fourth costs a life and the same
     * level is raced again.
     */
    private void nextRace(CarState player) {
        if (player.place < 4) {
            ++race.levelIndex;
            if (race.levelIndex == 20) {
                setStage(96);
                return;
            }
        } else if (--player.lives == 0) {
            race.running = false;
            setStage(95);
            return;
        }
        race.restartRace();
        startCountdown();
    }

    private void enterScore(int score) {
        // The table is kept highest first, so the score moves up past every lower one.
        int i = 5;
        while (i > 0 && score > race.highScores[i - 1]) {
            if (i < 5) {
                race.highScores[i] = race.highScores[i - 1];
            }
            --i;
        }
        if (i < 5) {
            race.highScores[i] = score;
            race.saveRecords();
        }
        race.stage = 16;
        showCanvas(backCommand);
    }

    private void newGame() {
        synchronized (race) {
            setPaused(false);
            race.stopMusic();
            race.resetRace();
            race.raceState.cars[0].lives = 3;
            race.raceState.cars[0].score = 0;
            startCountdown();
        }
    }

    /**
     * Called after setupLevel has set stage 8 and placed the cars.
     */
    private void startCountdown() {
        ticks = 0;
        race.lightStage = 3;
        CarState player = race.raceState.cars[0];
        // placeCarsAndPickups clears isPlayer, and the player starts facing the grid's way.
        player.physics.isPlayer = true;
        player.controls.heading = player.physics.heading >> 1;
        player.controls.gear = 0;
        race.playStartMusic();
        screen.dirty = true;
        showCanvas(menuCommand);
    }

    private void drive() {
        RaceState state = race.raceState;
        Track track = state.track;
        // gridSize holds the number of checkpoints; rank is the last one passed.
        int n = track.gridSize;
        for (int i = 0; i < 4; ++i) {
            CarState car = state.cars[i];
            if (car.finished) {
                continue;
            }
            CarPhysics physics = car.physics;
            int next = (car.rank + car.dir) % n;
            Checkpoint checkpoint = track.checkpoints[next];
            if (i == 0) {
                move(car, car.controls.heading * 2, car.controls.gear);
            } else {
                move(car, headingTo(checkpoint.x - physics.position.x, checkpoint.y - physics.position.y) * 2, 1);
            }

            // z is the checkpoint's reach on either side of its centre.
            if (Math.abs(checkpoint.x - physics.position.x) < checkpoint.z && Math.abs(checkpoint.y - physics.position.y) < checkpoint.z) {
                car.rank = next;
                // The grid sits between checkpoints n - 1 and 0, so the first checkpoint ahead of
                // it is the finish.
                if (next == (car.dir == 1 ? 0 : n - 1) && ++car.progress == 3) {
                    car.place = 1;
                    for (int j = 0; j < 4; ++j) {
                        if (state.cars[j].finished) {
                            ++car.place;
                        }
                    }
                    car.finished = true;
                    if (i == 0) {
                        finishRace(car);
                    }
                }
            }
        }

        // The letter shows on its lap (pickupLap 0 is the first) until the player drives over it.
        CarState player = state.cars[0];
        boolean show = Math.max(0, player.progress) == race.pickupLap && !race.hasLetter(race.letterIndex);
        int left = player.physics.position.x / 256 - 5;
        int top = player.physics.position.y / 256 - 5;
        if (show && left < race.pickupX + 9 && left + 11 > race.pickupX && top < race.pickupY + 9 && top + 11 > race.pickupY) {
            race.setLetter(race.letterIndex, true);
            show = false;
        }
        if (show != race.getPickupVisible()) {
            race.setPickupVisible(show);
        }
    }

    /**
     * Turns the car toward heading by turnRate steps a tick and moves it at its speed step. gear 1
     * drives and 2 brakes while the car still turns; 0 stands.
     */
    private void move(CarState car, int heading, int gear) {
        CarPhysics physics = car.physics;
        int turn = (heading - physics.heading) & 31;
        boolean turning = turn != 0;
        if (turn > 16) {
            turn -= 32;
        }
        physics.heading = (byte) ((physics.heading + Math.max(-physics.turnRate, Math.min(physics.turnRate, turn))) & 31);

        // step indexes the speed curve. lapBonus lowers the top step and speedCap is the gain a
        // tick; off-road (cell 1) holds the step at 30.
        int step = car.step;
        if (gear == 2 && turning) {
            step = Math.max(0, step - 4);
        } else if (gear != 0) {
            step = Math.min(99 - 9 * physics.lapBonus, step + physics.speedCap);
        }
        if (cellAt(physics.px, physics.py) == 1) {
            step = Math.min(step, 30);
        }
        car.step = (byte) step;

        Vec velocity = race.velocityTable[physics.heading >> 1];
        int x = physics.position.x + velocity.x * race.attenuationTable[step] / 256;
        int y = physics.position.y + velocity.y * race.attenuationTable[step] / 256;
        // A wall (cell 2) stops the car where it is.
        if (cellAt(x >> 7, y >> 7) == 2) {
            if (physics.isPlayer && !physics.crashed) {
                race.vibrate();
            }
            physics.crashed = true;
            car.step = 0;
        } else {
            physics.crashed = false;
            physics.position.x = x;
            physics.position.y = y;
            physics.px = x >> 7;
            physics.py = y >> 7;
        }
    }

    /**
     * px and py are in half pixels, and a cell is 4 pixels. The playfield's edge blocks like a wall
     * where the car's 11x11 sprite, drawn from x / 256 - 5, would leave the 128x128 playfield.
     */
    private int cellAt(int px, int py) {
        if (px < 10 || py < 10 || px > 245 || py > 245) {
            return 2;
        }
        return race.raceState.track.cells[(px >> 3) + (py >> 3) * 32];
    }

    /**
     * The heading of the 16 whose vector points most nearly along dx, dy.
     */
    private int headingTo(int dx, int dy) {
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int h = 0; h < 16; ++h) {
            int dot = race.velocityTable[h].x * dx + race.velocityTable[h].y * dy;
            if (dot > bestDot) {
                best = h;
                bestDot = dot;
            }
        }
        return best;
    }

    private void finishRace(CarState player) {
        race.raceFinished = true;
        race.setElapsedTime((int) ((System.currentTimeMillis() - race.startTime) / 1000L));
        race.stopMusic();
        if (player.place < 4) {
            race.playRaceWin();
        } else {
            race.playRaceLose();
        }
        setStage(9);
        showCanvas(null);
    }

    /**
     * Pauses the race as GameMIDlet.pauseApp does, then shows the menu with Resume.
     */
    private void pause() {
        synchronized (race) {
            if (race.stage == 5 || race.stage == 8) {
                race.raceFinished = true;
                race.pausedStage = race.stage;
                setPaused(true);
                race.stage = 50;
                race.stopMusic();
                screen.dirty = true;
            }
        }
        showMenu();
    }

    /**
     * The canvas carries one command at a time: Menu during a race, Back on the high scores.
     */
    private void showCanvas(Command command) {
        if (canvasCommand != null) {
            screen.removeCommand(canvasCommand);
        }
        canvasCommand = command;
        if (command != null) {
            screen.addCommand(command);
        }
        display.setCurrent(screen);
    }

    private void showMenu() {
        menu = new List(midlet.isDemo() ? LocaleStrings.titleDemo : LocaleStrings.titleMenu, List.IMPLICIT);
        if (paused) {
            menu.append(LocaleStrings.menuResume, null);
            menu.append(LocaleStrings.menuNewGame, null);
        } else {
            menu.append(LocaleStrings.menuPlay, null);
        }
        menu.append(LocaleStrings.menuHighScores, null);
        menu.append(LocaleStrings.menuOptions, null);
        menu.append(LocaleStrings.menuHelp, null);
        menu.append(LocaleStrings.menuCredits, null);
        menu.append(LocaleStrings.menuExit, null);
        menu.setSelectCommand(selectCommand);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    private void showOptions() {
        options = new List(LocaleStrings.titleOptions, List.IMPLICIT);
        options.append(race.soundEnabled ? LocaleStrings.menuSoundOn : LocaleStrings.menuSoundOff, null);
        options.append(race.vibrationEnabled ? LocaleStrings.menuVibrateOn : LocaleStrings.menuVibrateOff, null);
        options.append(LocaleStrings.menuResetHighScores, null);
        options.setSelectCommand(selectCommand);
        options.addCommand(backCommand);
        options.setCommandListener(this);
        display.setCurrent(options);
    }

    private Form showForm(String title, String text) {
        Form form = new Form(title);
        form.append(text);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        return form;
    }

    private void ask(boolean exit) {
        askingExit = exit;
        question = showForm(exit ? LocaleStrings.exitTitle : LocaleStrings.yesNoTitle, exit ? LocaleStrings.exitMessage : LocaleStrings.yesNoText);
        question.addCommand(selectCommand);
    }

    public void commandAction(Command c, Displayable d) {
        if (d == menu) {
            // Without a paused race the list starts at Play, which stands where New Game does.
            switch (menu.getSelectedIndex() + (paused ? 0 : 1)) {
            case 0:
                resume();
                break;
            case 1:
                newGame();
                break;
            case 2:
                race.stage = 16;
                showCanvas(backCommand);
                break;
            case 3:
                showOptions();
                break;
            case 4:
                showForm(LocaleStrings.titleInstructions, LocaleStrings.instructions);
                break;
            case 5:
                showForm(LocaleStrings.titleCredits, LocaleStrings.credits + "\n" + LocaleStrings.versionPrefix + midlet.getAppProperty("MIDlet-Version"));
                break;
            case 6:
                ask(true);
                break;
            }
        } else if (d == options && c != backCommand) {
            switch (options.getSelectedIndex()) {
            case 0:
                race.soundEnabled = !race.soundEnabled;
                race.saveRecords();
                race.stopMusic();
                race.playSoundOn();
                break;
            case 1:
                race.vibrationEnabled = !race.vibrationEnabled;
                race.saveRecords();
                break;
            case 2:
                ask(false);
                return;
            }
            showOptions();
        } else if (d == question && !askingExit) {
            if (c == selectCommand) {
                race.resetHighScores();
            }
            showOptions();
        } else if (d == question && c == selectCommand) {
            midlet.endGame();
        } else if (c == menuCommand) {
            pause();
        } else {
            showMenu();
        }
    }
}
