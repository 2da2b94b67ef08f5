/*
 * Plays races by hand through GameEngine: the timer is stopped once, and each test starts a new
 * game and ticks through the countdown. A test then sets the player just short of the finish and
 * ticks on through the screens that follow the race. The tests check scoring, lives, letters,
 * level changes, the high score table and its record, and the clock after both kinds of pause.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameFlowTest {
    private CarState player;

    @BeforeClass
    public static void startGame() throws Exception {
        start("racing.jad");
        stopTimer();
    }

    /** A new game from the menu, through the countdown to the race. */
    @Before
    public void startRace() throws Exception {
        newGame();
        // The light reads 3 - ticks / 24, which reaches 0 on tick 72 and starts the race in stage
        // 5.
        ticks(72);
        assertEquals(5, race.stage);
        player = race.raceState.cars[0];
        assertEquals(3, player.lives);
        assertEquals(0, player.score);
    }

    /** Puts the player on its last lap just before the finish, and ticks the race to its end. */
    private void finishRace(int carsAhead) {
        for (int i = 1; i <= carsAhead; i++) {
            // Each car marked finished adds one to the player's place, so carsAhead 2 gives third.
            race.raceState.cars[i].finished = true;
        }
        Checkpoint finish = race.raceState.track.checkpoints[7];
        // 2560 units are ten pixels at 256 a pixel, short of checkpoint 7, which the test takes as
        // this level's finish.
        player.physics.position.x = finish.x - 2560;
        player.physics.position.y = finish.y;
        player.controls.gear = 1;
        player.progress = 2;
        for (int i = 0; i < 100 && race.stage == 5; i++) {
            ticks(1);
        }
        assertEquals(9, race.stage);
        assertEquals(carsAhead + 1, player.place);
    }

    @Test
    public void wonRaceScoresItsRewardAndTimeBonusThenGoesToTheNextLevel() throws Exception {
        // Moving the start back 40 s makes the elapsed time 40, so the time bonus is 149 - 40 =
        // 109, on top of the 20000 this first place is expected to earn.
        race.startTime -= 40000;
        finishRace(0);
        assertEquals(40, race.getElapsedTime());
        ticks(72);
        assertEquals(10, race.stage);
        assertEquals(LocaleStrings.statsRace + " 1: " + LocaleStrings.statsPosition + " 1", midlet.screen.headline);
        ticks(72);
        assertEquals(11, race.stage);
        assertEquals(20000 + 149 - 40, player.score);
        ticks(96);
        assertEquals(8, race.stage);
        assertEquals(1, race.levelIndex);
        assertEquals(3, player.lives);
    }

    @Test
    public void fourthPlaceCostsALifeAndTheLevelIsRacedAgain() throws Exception {
        // At 200 s, 149 - 200 falls below the floor of 5, so the bonus is 5; an expected score of
        // 5 means fourth place adds no reward.
        race.startTime -= 200000;
        finishRace(3);
        ticks(72 + 72);
        assertEquals(5, player.score);
        ticks(96);
        assertEquals(8, race.stage);
        assertEquals(0, race.levelIndex);
        assertEquals(2, player.lives);
    }

    @Test
    public void sixLettersGiveALifeAndClearForTheNextOnes() throws Exception {
        for (int i = 0; i < 6; i++) {
            race.setLetter(i, true);
        }
        finishRace(1);
        ticks(72);
        assertEquals(10, race.stage);
        assertEquals(6, race.countLetters());
        ticks(72);
        assertEquals(4, player.lives);
        assertEquals(0, race.countLetters());
    }

    @Test
    public void lastLifeLostEndsTheGameAndEntersTheScore() throws Exception {
        player.lives = 1;
        player.score = 59000;
        race.startTime -= 200000;
        finishRace(3);
        // Losing the last life sets stage 95 instead of restarting, and 72 more ticks enter the
        // score.
        ticks(72 + 72 + 96);
        assertEquals(95, race.stage);
        assertFalse(race.running);
        ticks(72);
        assertEquals(16, race.stage);
        // 59005 beats the old third entry, 50000, which moves down to fourth, but it does not beat
        // the second entry.
        assertEquals(59005, race.highScores[2]);
        assertEquals(50000, race.highScores[3]);
        byte[] third = RecordStore.openRecordStore("jr", false).getRecord(3);
        // Record 3 holds the third score as four bytes, the highest byte first.
        assertEquals(59005, (third[0] & 255) << 24 | (third[1] & 255) << 16 | (third[2] & 255) << 8 | (third[3] & 255));
        assertTrue(softkey(LocaleStrings.cmdBack) instanceof List);
        race.resetHighScores();
    }

    @Test
    public void lastLevelWonEndsTheGameWithCongratulations() throws Exception {
        // Winning on level index 19 raises it to 20, which ends the game in stage 96 before the
        // score is entered.
        race.levelIndex = 19;
        finishRace(2);
        ticks(72 + 72 + 96);
        assertEquals(96, race.stage);
        ticks(72);
        assertEquals(16, race.stage);
    }

    @Test
    public void menuAndThePhonesPauseBothResumeWithTheClockWhereItStopped() throws Exception {
        long start = race.startTime;
        key(-23);
        List menu = (List) waitFor(List.class, 2000);
        assertEquals(50, race.stage);
        assertEquals(LocaleStrings.menuResume, menu.getString(0));
        Thread.sleep(500);
        select(LocaleStrings.menuResume);
        assertEquals(5, race.stage);
        // Resume adds the time spent paused to startTime, so the clock moves on by at least the
        // 500 ms slept.
        assertTrue(race.startTime - start >= 500);

        midlet.startApp();
        start = race.startTime;
        midlet.pauseApp();
        assertEquals(50, race.stage);
        Thread.sleep(500);
        midlet.startApp();
        waitFor(GameCanvas.class, 2000);
        assertEquals(5, race.stage);
        assertTrue(race.startTime - start >= 500);
        stopTimer();
    }
}
