/*
 * Drives the racing game inside the emulator through the static helpers of Emulator. The game is
 * started once and its timer stopped, so time passes only when a test calls ticks. Before each
 * test a new game is walked through the countdown to the race, and car 0 is taken as the player.
 * The tests then set car, control and race fields directly, step the game and assert on the state
 * that results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    private CarState player;

    @BeforeClass
    public static void startGame() throws Exception {
        start("racing.jad");
        // With the timer stopped, each test's frame count is exact, so speeds and headings can be
        // checked as numbers.
        stopTimer();
    }

    /** A new game from the menu, through the countdown to the race. */
    @Before
    public void newRace() throws Exception {
        newGame();
        assertEquals(8, race.stage);
        assertEquals(3, race.lightStage);
        // After 48 ticks the light stage drops from 3 to 1, and 24 more ticks start the race in
        // stage 5.
        ticks(48);
        assertEquals(1, race.lightStage);
        ticks(24);
        assertEquals(5, race.stage);
        assertTrue(race.raceStarted);
        player = race.raceState.cars[0];
    }

    /**
     * Positions are kept in units of 1/256 pixel and px/py at twice the pixel value, so all three
     * must be set together; pixel 64 becomes 16384 and 128.
     */
    private void place(CarState car, int x, int y, int heading) {
        car.physics.position.x = x * 256;
        car.physics.position.y = y * 256;
        car.physics.px = x * 2;
        car.physics.py = y * 2;
        car.physics.heading = (byte) heading;
    }

    /**
     * Polls up to 100 times at 10 ms for the control heading to take the expected value, and
     * returns without failing if it never does, leaving the caller's asserts to catch it.
     */
    private void pressKey(int keyCode, int heading) throws InterruptedException {
        key(keyCode);
        for (int i = 0; i < 100 && player.controls.heading != heading; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void playersCarTurnsToThePressedHeadingAndDrivesAlongIt() throws Exception {
        int x = player.physics.position.x;
        int y = player.physics.position.y;
        ticks(10);
        // Before any key is pressed the car does not move.
        assertEquals(x, player.physics.position.x);

        pressKey(Canvas.KEY_NUM2, 12);
        assertEquals(1, player.controls.gear);
        ticks(8);
        // The physics heading ends at twice the control heading: 12 gives 24, and below 8 gives 16
        // and 4 gives 8.
        assertEquals(24, player.physics.heading);
        ticks(20);
        assertTrue(player.physics.position.y < y - 256);
        // Moving up lowers y; x may drift by at most one pixel (256 units).
        assertEquals(x, player.physics.position.x, 256);

        pressKey(Canvas.KEY_NUM4, 8);
        ticks(8);
        assertEquals(16, player.physics.heading);
        int left = player.physics.position.x;
        ticks(5);
        assertTrue(player.physics.position.x < left);
    }

    @Test
    public void downBrakesWhileTurningThenDrives() throws Exception {
        player.controls.gear = 1;
        ticks(40);
        int speed = player.step;
        pressKey(Canvas.KEY_NUM8, 4);
        assertEquals(2, player.controls.gear);
        ticks(4);
        // Braking takes 16 off the step in 4 ticks and 31 in 9, while the heading turns to 8.
        assertEquals(speed - 16, player.step);
        ticks(4);
        assertEquals(8, player.physics.heading);
        ticks(1);
        assertEquals(speed - 31, player.step);
    }

    @Test
    public void wallStopsTheCarAndOffRoadSlowsIt() throws Exception {
        // Track 1's wall block spans 48..79 px; the car stands under it, heading up.
        place(player, 64, 84, 24);
        player.controls.heading = 12;
        player.controls.gear = 1;
        ticks(60);
        assertTrue(player.physics.crashed);
        assertEquals(0, player.step);
        // The car must stop at or below y = 80 px, just under the block's lower edge at 79.
        assertTrue(player.physics.position.y >= 80 * 256);

        // The playfield's edge stops the car where its 11x11 sprite would leave the playfield.
        place(player, 8, 64, 16);
        player.controls.heading = 8;
        ticks(60);
        assertTrue(player.physics.crashed);
        // The sprite's left edge, centre x minus 5, must still be at or right of 0.
        assertTrue(player.physics.position.x / 256 - 5 >= 0);
        place(player, 30, 116, 8);
        player.controls.heading = 4;
        ticks(60);
        assertTrue(player.physics.crashed);
        // The sprite's bottom edge, centre y minus 5 plus 11, must stay within the 128 px height.
        assertTrue(player.physics.position.y / 256 - 5 + 11 <= 128);

        place(player, 64, 90, 8);
        player.controls.heading = 4;
        player.step = 40;
        ticks(1);
        assertFalse(player.physics.crashed);
        // One off-road tick cuts the step from 40 to 30 without a crash.
        assertEquals(30, player.step);
    }

    @Test
    public void passingTheFinishCountsLapsAndTheThirdFinishesWithAPlace() throws Exception {
        // On forward levels the grid faces checkpoint 7, the finish.
        Checkpoint finish = race.raceState.track.checkpoints[7];
        assertEquals(-1, player.progress);
        // The car starts 12 px before the finish, heading 0, so 30 ticks take it across.
        place(player, finish.x / 256 - 12, finish.y / 256, 0);
        player.controls.gear = 1;
        ticks(30);
        assertEquals(0, player.progress);
        // Progress goes from -1 to 0 on the first crossing.
        assertEquals(7, player.rank);

        race.raceState.cars[2].finished = true;
        player.progress = 2;
        player.rank = 0;
        ticks(1);
        assertTrue(player.finished);
        // Car 2 has already finished, so the player's finish on the third lap gives place 2, and
        // stage 9 follows.
        assertEquals(2, player.place);
        assertEquals(9, race.stage);
    }

    @Test
    public void drivingOverTheShownLetterCollectsIt() throws Exception {
        race.letterIndex = 3;
        race.pickupLap = 1;
        race.pickupX = 99;
        race.pickupY = 12;
        ticks(1);
        // The letter stays hidden until the player's progress reaches pickupLap.
        assertFalse(race.getPickupVisible());
        player.progress = 1;
        ticks(1);
        assertTrue(race.getPickupVisible());
        // Pixel (96, 16) lies close enough to the pickup at (99, 12) to collect it.
        place(player, 96, 16, 0);
        ticks(1);
        assertTrue(race.hasLetter(3));
        assertFalse(race.getPickupVisible());
    }

    @Test
    public void computerCarsFinishARaceByThemselvesForwardAndReverse() throws Exception {
        // Runs level 0 and level 5, which this test treats as the forward and reverse cases.
        for (int level = 0; level <= 5; level += 5) {
            race.levelIndex = (byte) level;
            race.restartRace();
            ticks(72);
            assertEquals(5, race.stage);
            int places = 0;
            // The loop stops once the places of the finished computer cars add up to 1 + 2 + 3, or
            // after 5000 ticks.
            for (int i = 0; i < 5000 && places != 1 + 2 + 3; i++) {
                ticks(1);
                places = race.raceState.cars[1].place * (race.raceState.cars[1].finished ? 1 : 0) + race.raceState.cars[2].place * (race.raceState.cars[2].finished ? 1 : 0) + race.raceState.cars[3].place * (race.raceState.cars[3].finished ? 1 : 0);
            }
            assertEquals("level " + level, 6, places);
            assertFalse(player.finished);
            // Cars 1 and 2 must not share a place.
            assertTrue(race.raceState.cars[1].place != race.raceState.cars[2].place);
        }
    }
}
