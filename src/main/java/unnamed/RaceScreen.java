/*
 * Runs the race screen of a MIDP racing game. It loads images, lookup tables and per-track data
 * from bundled resources, places the cars and a letter pickup for each level, keeps high scores
 * and settings in a record store, plays MIDI music, and paints the track, cars, pickup, letter row
 * and HUD. loadAssets must run first, because it creates raceState and fills the tables that
 * loadTrack, placeCarsAndPickups and paintRace read. resetRace or restartRace then go through
 * setupLevel, which loads the track before placeCarsAndPickups copies background patches from that
 * track's image. Painting is incremental: each car is erased by drawing back an 11x11 copy of the
 * track taken the frame before, and dirty flags set by the setters decide what else is redrawn.
 * The small classes at the end only hold data, and RaceState and Track allocate all their parts up
 * front so loaders only overwrite fields.
 */
package unnamed;

import com.lanredex.racing.client.midp.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RaceScreen {
   private GameMIDlet midlet;
   public int carCount;
   public Image background;
   public Image stopLight;
   public Image trackImage;
   public Image[] carImages;
   public Image[] letterImages;
   public Image[] blackLetterImages;
   /**
    * The constructor sets this to 3 and setupLevel sets it to 8.
    */
   public int stage;
   public int pausedStage;
   public RaceState raceState;
   /**
    * Holds 100 ints read from atntable.bin, with the byte order reversed by reverseBytes.
    */
   public int[] attenuationTable;
   /**
    * Holds 16 x/y pairs read from veltable.bin. The entries are allocated in the constructor, so a
    * failed read leaves zeros rather than nulls.
    */
   public Vec[] velocityTable;
   /**
    * Holds three groups of five values, one group for each of cars 1 to 3; placeCarsAndPickups
    * copies them into those cars' physics.
    */
   public byte[] speedTable;
   public int[] rewards;
   /**
    * Level number. Its remainder by 5 picks the track, pickup row and letter-row position.
    * Dividing by 10 picks the track image column, the value below 10 sets night mode, and its
    * parity picks the race song.
    */
   public byte levelIndex;
   public long startTime;
   /**
    * Five high scores in descending order, stored as records 1 to 5 of the record store.
    */
   public int[] highScores;
   public byte[] startOrder;
   public byte[] gridSlots;
   public byte[] finishOrder;
   public byte[] finishRank;
   public byte[] gearOrder;
   public byte[] defaultRank;
   public byte[] lapPoints;
   public boolean raceFinished;
   public boolean raceStarted = false;
   public boolean soundEnabled;
   public boolean vibrationEnabled;
   public int finishLine;
   /**
    * Chooses which of the three horizontal frames of stopLight drawStopLight shows. The value 3
    * shows the first frame.
    */
   public int lightStage;
   /**
    * Index into letterImages of the letter the current pickup shows.
    */
   public byte letterIndex;
   /**
    * Set to -1 when no pickup was placed for this level; otherwise it holds 0, 1 or 2.
    */
   public byte pickupLap;
   /**
    * The candidate positions are all below 128, so they fit in a byte.
    */
   public byte pickupX;
   public byte pickupY;
   /**
    * Six rows of three candidate pickup spots. placeCarsAndPickups only sets and reads rows 0 to
    * 4, chosen by levelIndex % 5.
    */
   public Point[][] pickupPositions;
   /**
    * Counts the pickups placed since resetRace. placeCarsAndPickups uses it to force a pickup on
    * early or late levels.
    */
   public byte pickupCount;
   public boolean running;
   /**
    * The private flags below drive incremental painting in paintRace and drawHud. The setters
    * raise them, and the paint code clears them after redrawing.
    */
   private boolean pickupVisible;
   private boolean[] letters;
   private boolean repaintPickup;
   private boolean repaintLetters;
   /**
    * Whole seconds since startTime, as last computed by drawHud.
    */
   private int elapsedTime;
   private boolean timeDirty;
   /**
    * drawHud stores the lap number it displays here, clamped to 1 to 3.
    */
   private int score;
   private boolean scoreDirty;
   /**
    * Each name is used as a resource path under "/" when playMusic opens it.
    */
   public String stopliteMusic;
   public String racesong1Music;
   public String racesong2Music;
   public String racewinMusic;
   public String raceloseMusic;
   public String soundonMusic;
   public Font smallFont;
   public Font largeFont;
   /**
    * Opened by loadRecords. saveRecords and closeRecords use it without reopening it.
    */
   private RecordStore recordStore;
   /**
    * The one player currently in use. playMusic closes the previous player before creating a new
    * one.
    */
   private Player musicPlayer;
   /**
    * letterRowX and letterRowY give the top-left of the letter row on the track for each of the
    * five tracks.
    */
   private static final int[] letterRowX = new int[]{23, 50, 44, 49, 58};
   private static final int[] letterRowY = new int[]{70, 45, 31, 90, 92};
   /**
    * Horizontal step in pixels after each of the six letter images in the row.
    */
   private static final int[] letterSpacing = new int[]{5, 7, 8, 5, 6, 5};
   /**
    * For each car, an 11x11 copy of the clean track under where the car was last drawn. paintRace
    * draws it back to erase the car.
    */
   private Image[] carBuffers;
   /**
    * carScreenX and carScreenY hold the top-left of each car sprite from the last frame, in
    * track-area pixels.
    */
   private int[] carScreenX;
   private int[] carScreenY;
   private Image pickupBackground;
   private Image letterRowBackground;
   /**
    * When set, paintRace redraws the whole track image instead of patching it.
    */
   private boolean fullRedraw;


    public boolean getPickupVisible() {
        return pickupVisible;
    }
    /**
     * Always marks the pickup for repaint, even if the value did not change, so paintRace both
     * erases and redraws it.
     */
    public void setPickupVisible(boolean pickupVisible) {
        this.pickupVisible = pickupVisible;
        this.repaintPickup = true;
    }
    public boolean hasLetter(int i) {
        return letters[i];
    }
    /**
     * Marks the letter row for repaint on every call, so paintRace restores its background and
     * redraws the uncollected letters.
     */
    public void setLetter(int i, boolean letter) {
        this.letters[i] = letter;
        this.repaintLetters = true;
    }
    public int getElapsedTime() {
        return elapsedTime;
    }
    /**
     * Only a changed value raises timeDirty, so drawHud redraws the clock at most once per second.
     */
    public void setElapsedTime(int elapsedTime) {
        if (this.elapsedTime != elapsedTime)
            this.timeDirty = true;
        this.elapsedTime = elapsedTime;
    }
    public int getScore() {
        return score;
    }
    /**
     * Only a changed value raises scoreDirty, so the lap text is not redrawn every frame.
     */
    public void setScore(int score) {
        if (this.score != score)
            this.scoreDirty = true;
        this.score = score;
    }


    /**
     * Allocates every fixed-size array and the mutable off-screen images. Images, tables and
     * records are only filled later by loadAssets.
     */
    public RaceScreen(GameMIDlet midlet) {
        this.letters = new boolean[6];
        this.recordStore = null;
        this.musicPlayer = null;
        this.carScreenX = new int[4];
        this.carScreenY = new int[4];
        // Mutable 9x9 and 36x9 images; placeCarsAndPickups later paints track pixels into them.
        this.pickupBackground = Image.createImage(9, 9);
        this.letterRowBackground = Image.createImage(36, 9);

        this.midlet = midlet;
        carImages = new Image[4];
        attenuationTable = new int[100];
        velocityTable = new Vec[16];

        int i;
        for(i = 0; i < 16; ++i) {
            velocityTable[i] = new Vec();
        }

        speedTable = new byte[15];
        rewards = new int[4];
        startOrder = new byte[5];
        gridSlots = new byte[5];
        finishOrder = new byte[5];
        finishRank = new byte[5];
        gearOrder = new byte[5];
        defaultRank = new byte[5];
        lapPoints = new byte[5];
        highScores = new int[5];
        pickupPositions = new Point[6][3];

        for(i = 0; i < 6; ++i) {
            for(int j = 0; j < 3; ++j) {
                pickupPositions[i][j] = new Point();
            }
        }

        letterImages = new Image[6];
        blackLetterImages = new Image[6];
        carBuffers = new Image[4];

        for(i = 0; i < 4; ++i) {
            carBuffers[i] = Image.createImage(11, 11);
        }

        finishLine = 148;
        soundEnabled = true;
        vibrationEnabled = true;
        stage = 3;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Loads all images, reads the two binary tables, creates raceState, sets default tables and
     * high scores, opens the record store and places the pickup candidates. If either table
     * resource fails to open, every later step in this method is skipped.
     */
    public void loadAssets(int first, int second, int third) {
        background = ImageLoader.loadImage("/bg.png");
        stopLight = ImageLoader.loadImage("/stoplite.png");
        carImages[0] = ImageLoader.loadImage("/car1.png");
        carImages[1] = ImageLoader.loadImage("/car2.png");
        carImages[2] = ImageLoader.loadImage("/car3.png");
        carImages[3] = ImageLoader.loadImage("/car4.png");
        midlet.screen.repaint();
        letterImages[0] = ImageLoader.loadImage("/letterj.png");
        letterImages[1] = ImageLoader.loadImage("/lettera.png");
        letterImages[2] = ImageLoader.loadImage("/letterm.png");
        letterImages[3] = ImageLoader.loadImage("/letterd.png");
        // Slot 4 shares slot 1's image, so both slots show the same letter; the black images
        // repeat this pairing.
        letterImages[4] = letterImages[1];
        letterImages[5] = ImageLoader.loadImage("/lettert.png");
        blackLetterImages[0] = ImageLoader.loadImage("/blackj.png");
        blackLetterImages[1] = ImageLoader.loadImage("/blacka.png");
        blackLetterImages[2] = ImageLoader.loadImage("/blackm.png");
        blackLetterImages[3] = ImageLoader.loadImage("/blackd.png");
        blackLetterImages[4] = blackLetterImages[1];
        blackLetterImages[5] = ImageLoader.loadImage("/blackt.png");
        midlet.screen.repaint();
        raceState = new RaceState();
        // The table files store ints least-significant byte first. DataInputStream reads them
        // big-endian, so each value goes through reverseBytes.
        DataInputStream atnStream = new DataInputStream(this.getClass().getResourceAsStream("/atntable.bin"));
        if (atnStream == null) {
            System.err.println("Unable to open atntable.bin");
        } else {
            try {
                int i = 0;

                while(true) {
                    if (i >= 100) {
                        atnStream.close();
                        break;
                    }

                    // Any read error jumps to the empty catch, which stops the loop and skips
                    // close. Entries not yet read keep their zero from the constructor.
                    attenuationTable[i] = this.reverseBytes(atnStream.readInt());
                    ++i;
                }
            } catch (Exception ignored) {
            }

            DataInputStream velStream = new DataInputStream(this.getClass().getResourceAsStream("/veltable.bin"));
            if (velStream == null) {
                System.err.println("Unable to open veltable.bin");
            } else {
                try {
                    int i = 0;

                    while(true) {
                        if (i >= 16) {
                            velStream.close();
                            break;
                        }

                        // Each entry takes 8 bytes, x then y.
                        velocityTable[i].x = this.reverseBytes(velStream.readInt());
                        velocityTable[i].y = this.reverseBytes(velStream.readInt());
                        ++i;
                    }
                } catch (Exception ignored) {
                }

                midlet.screen.repaint();
                rewards[0] = 20000;
                rewards[1] = 15000;
                rewards[2] = 10000;
                rewards[3] = 0;
                // These defaults are what writeHighScores stores when the record store is new.
                // Otherwise loadRecords replaces them with the stored values.
                highScores[0] = 100000;
                highScores[1] = 70000;
                highScores[2] = 50000;
                highScores[3] = 20000;
                highScores[4] = 10000;

                int i;
                for(i = 0; i < 4; ++i) {
                    raceState.cars[i].physics.index = (byte)i;
                    raceState.cars[i].physics.speedCap = 0;
                    // Subtraction binds tighter than the shift, so this is (7 - i) << 6: car 0
                    // gets 448, car 1 384, car 2 320 and car 3 256.
                    raceState.cars[i].physics.weight = (short)(7 - i << 6);
                    raceState.cars[i].physics.offsetB = 0;
                    raceState.cars[i].physics.friction = 0;
                    raceState.cars[i].physics.turnRate = 0;
                    raceState.cars[i].physics.steer = 4;
                    raceState.cars[i].physics.braking = 0;
                    raceState.cars[i].physics.gearStep = 0;
                    // Track was just created with raceState, so gridSize is still 0 here.
                    // placeCarsAndPickups assigns ranks again for each race.
                    raceState.cars[i].rank = raceState.track.gridSize;
                    raceState.cars[i].finished = false;
                    raceState.cars[i].physics.crashed = false;
                }

                startOrder[0] = 3;
                startOrder[1] = 2;
                startOrder[2] = 1;
                startOrder[3] = 1;
                startOrder[4] = 0;
                gridSlots[0] = 2;
                gridSlots[1] = 3;
                gridSlots[2] = 4;
                gridSlots[3] = 5;
                gridSlots[4] = 6;
                finishOrder[0] = 4;
                finishOrder[1] = 3;
                finishOrder[2] = 2;
                finishOrder[3] = 1;
                finishOrder[4] = 0;
                finishRank[0] = 4;
                finishRank[1] = 3;
                finishRank[2] = 2;
                finishRank[3] = 1;
                finishRank[4] = 0;
                gearOrder[0] = 1;
                gearOrder[1] = 2;
                gearOrder[2] = 3;
                gearOrder[3] = 4;
                gearOrder[4] = 5;
                defaultRank[0] = 4;
                defaultRank[1] = 3;
                defaultRank[2] = 2;
                defaultRank[3] = 1;
                defaultRank[4] = 0;
                lapPoints[0] = 1;
                lapPoints[1] = 2;
                lapPoints[2] = 3;
                lapPoints[3] = 4;
                lapPoints[4] = 5;
                // Laid out as three rows of lapBonus, speedCap, offsetA, friction and turnRate.
                // Car 1 gets 4,4,4,4,4, car 2 gets 2,1,2,2,2 and car 3 gets 0,1,2,2,2.
                speedTable[0] = 4;
                speedTable[1] = 4;
                speedTable[2] = 4;
                speedTable[3] = 4;
                speedTable[4] = 4;
                speedTable[5] = 2;
                speedTable[6] = 1;
                speedTable[7] = 2;
                speedTable[8] = 2;
                speedTable[9] = 2;
                speedTable[10] = 0;
                speedTable[11] = 1;
                speedTable[12] = 2;
                speedTable[13] = 2;
                speedTable[14] = 2;

                try {
                    // If the store cannot be opened or read, the stack trace is printed and the
                    // defaults above stay in highScores.
                    this.loadRecords();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }

                midlet.screen.repaint();

                try {
                    // Only file names are stored here; playMusic opens the resource each time a
                    // tune starts.
                    stopliteMusic = "stoplite.mid";
                    racesong1Music = "racesong1.mid";
                    midlet.screen.repaint();
                    racesong2Music = "racesong2.mid";
                    midlet.screen.repaint();
                    soundonMusic = "soundon.mid";
                    racewinMusic = "racewin.mid";
                    raceloseMusic = "racelose.mid";
                    midlet.screen.repaint();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Coordinates are in track-area pixels. They become the pickup's top-left corner.
                pickupPositions[0][0].x = 99;
                pickupPositions[0][0].y = 12;
                pickupPositions[0][1].x = 104;
                pickupPositions[0][1].y = 25;
                pickupPositions[0][2].x = 97;
                pickupPositions[0][2].y = 66;
                pickupPositions[1][0].x = 111;
                pickupPositions[1][0].y = 106;
                pickupPositions[1][1].x = 80;
                pickupPositions[1][1].y = 67;
                pickupPositions[1][2].x = 60;
                pickupPositions[1][2].y = 85;
                pickupPositions[2][0].x = 113;
                pickupPositions[2][0].y = 114;
                pickupPositions[2][1].x = 111;
                pickupPositions[2][1].y = 6;
                pickupPositions[2][2].x = 17;
                pickupPositions[2][2].y = 84;
                pickupPositions[3][0].x = 118;
                pickupPositions[3][0].y = 90;
                pickupPositions[3][1].x = 4;
                pickupPositions[3][1].y = 23;
                pickupPositions[3][2].x = 15;
                pickupPositions[3][2].y = 106;
                pickupPositions[4][0].x = 10;
                pickupPositions[4][0].y = 70;
                pickupPositions[4][1].x = 107;
                pickupPositions[4][1].y = 68;
                pickupPositions[4][2].x = 7;
                pickupPositions[4][2].y = 45;

            }
        }
    }

    /**
     * Clearing trackImage before System.gc lets the previous track image be collected before the
     * next one is loaded. The data file is opened again on every call and skipped forward to
     * record n. A failed read leaves the track partly overwritten, because the exception is
     * swallowed.
     */
    public void loadTrack(final int n) {
        this.trackImage = null;
        System.gc();
        this.trackImage = ImageLoader.loadImage("/track" + Integer.toString(n + 1) + ".png");
        DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/trackset0.bin"));

        if (inputStream == null) {
            System.err.println("Could not open trackset0.bin");
            return;
        }

        try {
            // Each track record in trackset0.bin is exactly 2480 bytes, so track n starts at 2480
            // * n. The bytes are 1024 cells, 4 for the lap count and its padding, 160 for
            // checkpoints, 4 for the grid size and its padding, 1200 for segments, 32 for grid
            // points, 14 for grid bytes and flags, 2 padding, 32 for spawn points and 4 for spawn
            // ranks. Any read added or removed below must keep this total in step with the skip.
            // skipBytes calls skip again while it makes progress, since one call may skip fewer.
            inputStream.skipBytes(2480 * n);

            for (int i = 0; i < 1024; ++i) {
                raceState.track.cells[i] = inputStream.readByte();
            }

            // One byte holds the lap count; the next three bytes are padding.
            raceState.track.lapCount = inputStream.readByte();
            inputStream.readByte();
            inputStream.readByte();
            inputStream.readByte();

            // Each of the 10 checkpoints takes 16 bytes: two flag bytes, where any positive value
            // means open, then two padding bytes and three little-endian ints.
            for (int j = 0; j < 10; ++j) {
                if (inputStream.readByte() > 0) {
                    raceState.track.checkpoints[j].leftOpen = true;
                } else {
                    raceState.track.checkpoints[j].leftOpen = false;
                }

                if (inputStream.readByte() > 0) {
                    raceState.track.checkpoints[j].rightOpen = true;
                } else {
                    raceState.track.checkpoints[j].rightOpen = false;
                }

                inputStream.readByte();
                inputStream.readByte();

                raceState.track.checkpoints[j].x = this.reverseBytes(inputStream.readInt());
                raceState.track.checkpoints[j].y = this.reverseBytes(inputStream.readInt());
                raceState.track.checkpoints[j].z = this.reverseBytes(inputStream.readInt());
            }

            raceState.track.gridSize = inputStream.readByte();
            inputStream.readByte();
            inputStream.readByte();
            inputStream.readByte();

            // Each of the 50 segments takes 24 bytes, as three little-endian points.
            for (int k = 0; k < 50; ++k) {
                raceState.track.segments[k].start.x = this.reverseBytes(inputStream.readInt());
                raceState.track.segments[k].start.y = this.reverseBytes(inputStream.readInt());
                raceState.track.segments[k].mid.x = this.reverseBytes(inputStream.readInt());
                raceState.track.segments[k].mid.y = this.reverseBytes(inputStream.readInt());
                raceState.track.segments[k].end.x = this.reverseBytes(inputStream.readInt());
                raceState.track.segments[k].end.y = this.reverseBytes(inputStream.readInt());
            }

            for (int l = 0; l < 4; ++l) {
                raceState.track.gridPoints[l].x = this.reverseBytes(inputStream.readInt());
                raceState.track.gridPoints[l].y = this.reverseBytes(inputStream.readInt());
            }

            for (int i = 0; i < 4; ++i) {
                raceState.track.gridZ[i] = inputStream.readByte();
            }

            raceState.track.trackBonus = inputStream.readByte();

            for (int i = 0; i < 4; ++i) {
                raceState.track.gridFlags[i] = inputStream.readByte();
            }

            for (int i = 0; i < 4; ++i) {
                raceState.track.gridOrder[i] = inputStream.readByte();
            }

            raceState.track.finishFlag = inputStream.readByte();

            for (int i = 0; i < 4; ++i) {
                raceState.track.gridGear[i] = inputStream.readByte();
            }

            inputStream.readByte();
            inputStream.readByte();

            // Spawn points and spawnRanks replace gridPoints and gridZ on levels where
            // placeCarsAndPickups finds firstHalf false.
            for (int i = 0; i < 4; ++i) {
                raceState.track.spawnPoints[i].x = this.reverseBytes(inputStream.readInt());
                raceState.track.spawnPoints[i].y = this.reverseBytes(inputStream.readInt());
            }

            for (int i = 0; i < 4; ++i) {
                raceState.track.spawnRanks[i] = inputStream.readByte();
            }

            // Reached only when every read succeeded, so a failed read leaves the stream unclosed.
            inputStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Swaps the byte order of a 32-bit int; for example 0x11223344 becomes 0x44332211. The
     * unsigned shift keeps the top byte from sign-extending into the result.
     */
    public int reverseBytes(int i) {
        return i >>> 24 | (i & 0xff0000) >> 8 | (i & 0xff00) << 8 | (i & 0xff) << 24;
    }

    /**
     * Returns how many of the six letters are held, from 0 to 6.
     */
    public int countLetters() {
        int i = 0;

        for(int j = 0; j < 6; ++j) {
            if (hasLetter(j)) {
                ++i;
            }
        }

        return i;
    }

    /**
     * Starts a new run at level 0. It clears all letters and the pickup count before setting up
     * the level, so letters gathered earlier do not carry over.
     */
    public synchronized void resetRace() {
        levelIndex = 0;
        running = true;

        for(int i = 0; i < 4; ++i) {
            raceState.cars[i].startTick = 0;
            raceState.cars[i].physics.steer = 16;
            raceState.cars[i].gear = 3;
            raceState.cars[0].physics.lapBonus = 1;
            raceState.cars[0].physics.speedCap = 1;
            raceState.cars[0].physics.friction = 0;
            raceState.cars[0].physics.turnRate = 1;
        }

        for(int i = 0; i < 6; ++i) {
            setLetter(i, false);
        }

        pickupCount = 0;
        setupLevel();
    }

    /**
     * Sets up the current level again and keeps the letters and pickup count.
     */
    public synchronized void restartRace() {
        setupLevel();
    }

    /**
     * loadTrack must come before placeCarsAndPickups, because that method reads grid and spawn
     * points and copies patches from trackImage.
     */
    private void setupLevel() {
        // Five tracks repeat by level, and letterRowX/letterRowY are indexed the same way. nightMode
        // is true only for levels 0-9.
        raceState.trackIndex = levelIndex % 5;
        raceState.nightMode = levelIndex < 10;
        raceState.restarting = false;
        loadTrack(raceState.trackIndex);
        raceFinished = false;
        raceStarted = false;
        placeCarsAndPickups();
        stage = 8;
    }

    /**
     * Resets every car to its start position and state. It then gives cars 1 to 3 their handling
     * values and may place one letter pickup. Last, it takes the background patches that paintRace
     * uses to erase the pickup and the letter row.
     */
    public void placeCarsAndPickups() {
        Random random = new Random(System.currentTimeMillis());
        raceState.maxCars = 3;
        raceState.cameraIndex = 0;
        // For example, level 3 gives true, level 7 false, level 12 true and level 17 false.
        raceState.firstHalf = levelIndex < 5 || levelIndex >= 10 && levelIndex < 15;

        int i;
        for(i = 0; i < 4; ++i) {
            raceState.cars[i].progress = -1;
            if (raceState.firstHalf) {
                raceState.cars[i].dir = (byte)(raceState.track.lapCount - 1);
                raceState.cars[i].rank = 0;
            } else {
                raceState.cars[i].dir = 1;
                raceState.cars[i].rank = raceState.track.gridSize - 1;
            }

            raceState.cars[i].lap = 0;
            raceState.cars[i].step = 0;
            raceState.cars[i].finished = false;
            if (raceState.firstHalf) {
                raceState.cars[i].physics.position.x = raceState.track.gridPoints[i].x;
                raceState.cars[i].physics.position.y = raceState.track.gridPoints[i].y;
                raceState.cars[i].physics.heading = raceState.track.gridZ[i];
                // px and py are the position shifted right by 7; for example, an x of 12800 gives
                // px 100.
                raceState.cars[i].physics.px = raceState.cars[i].physics.position.x >> 7;
                raceState.cars[i].physics.py = raceState.cars[i].physics.position.y >> 7;
            } else {
                raceState.cars[i].physics.position.x = raceState.track.spawnPoints[i].x;
                raceState.cars[i].physics.position.y = raceState.track.spawnPoints[i].y;
                raceState.cars[i].physics.heading = raceState.track.spawnRanks[i];
                raceState.cars[i].physics.px = raceState.cars[i].physics.position.x >> 7;
                raceState.cars[i].physics.py = raceState.cars[i].physics.position.y >> 7;
            }

            raceState.cars[i].physics.isLeader = false;
            raceState.cars[i].physics.isPlayer = false;
            raceState.cars[i].physics.velocity.x = 0;
            raceState.cars[i].physics.velocity.y = 0;
            raceState.cars[i].physics.drift.x = 0;
            raceState.cars[i].physics.drift.y = 0;
            raceState.cars[i].physics.ramp = 0;
            raceState.cars[i].physics.spinAngle = 0;
            raceState.cars[i].physics.spinCount = 0;
            raceState.cars[i].physics.coastFrames = 0;
            raceState.cars[i].physics.offsetA = 0;
            raceState.cars[i].physics.boostLeft = 0;
            raceState.cars[i].physics.crashed = false;

            for(int j = 0; j < 16; ++j) {
                raceState.cars[i].physics.samples[j] = 0;
            }

            raceState.cars[i].physics.steer = 4;
        }




        // Car i + 1 reads entries 5i to 5i + 4; for example, car 2 (i = 1) reads entries 5 to 9.
        // Car 0 keeps what resetRace or loadAssets set.
        for(i = 0; i < 3; ++i) {
            raceState.cars[i + 1].physics.lapBonus = speedTable[i * 5];
            raceState.cars[i + 1].physics.speedCap = speedTable[i * 5 + 1];
            raceState.cars[i + 1].physics.offsetA = speedTable[i * 5 + 2];
            raceState.cars[i + 1].physics.friction = speedTable[i * 5 + 3];
            raceState.cars[i + 1].physics.turnRate = speedTable[i * 5 + 4];
        }

        // A level without a placed pickup keeps pickupLap at -1 and pickupX/pickupY from the last
        // placement.
        pickupLap = -1;
        setPickupVisible(false);

        // A letter pickup may only be placed while some letter is still uncollected
        int slot = 0;
        // The loop only walks past held letters. When it finds a missing one, the body runs once
        // and breaks; if all six are held, slot reaches 6 and no pickup is placed.
        while(slot < 6) {
            if (hasLetter(slot)) {
                ++slot;
                continue;
            }

            byte roll;
            // A pickup is forced on level 1 when none has been placed yet, and on levels above 9
            // until six have been placed. Otherwise roll falls in 0 to 9, so a pickup is placed
            // when it is below 5.
            if (levelIndex == 1 && pickupCount == 0) {
                roll = 0;
            } else if (pickupCount < 6 && levelIndex > 9) {
                roll = 0;
            } else {
                roll = (byte)(Math.abs(random.nextInt()) % 10);
            }

            if (roll < 5) {
                // If the random letter is already held, the scan takes the lowest missing one
                // instead. For example, with letters 0 and 2 held, a draw of 2 becomes 1. The
                // outer loop has already found a missing letter, so the scan stops before 6.
                byte letter = (byte)(Math.abs(random.nextInt()) % 6);
                if (hasLetter(letter)) {
                    letter = 0;

                    while(letter < 6) {
                        if (!hasLetter(letter)) {
                            break;
                        }

                        ++letter;
                    }
                }

                letterIndex = letter;
                // The pickup lap and the spot in the level's row are each drawn from 0 to 2.
                pickupLap = (byte)(Math.abs(random.nextInt()) % 3);
                setPickupVisible(false);
                byte spot = (byte)(Math.abs(random.nextInt()) % 3);
                pickupX = (byte)pickupPositions[levelIndex % 5][spot].x;
                pickupY = (byte)pickupPositions[levelIndex % 5][spot].y;
                ++pickupCount;
            }

            break;
        }

        // Same column choice as paintRace. The 9x9 pickupBackground and the 36x9
        // letterRowBackground are snapshots of the clean track under the pickup and under the letter
        // row. They are drawn back later to erase what lies on top.
        int trackOffset = levelIndex / 10 * -128;
        // The track image holds 128-pixel-wide columns side by side, and this offset selects one.
        // Levels 0 to 9 use offset 0, and levels 10 to 19 use -128.
        int rowX = letterRowX[levelIndex % 5];
        int rowY = letterRowY[levelIndex % 5];
        pickupBackground.getGraphics().drawImage(trackImage, -pickupX + trackOffset, -pickupY, Graphics.TOP | Graphics.LEFT);
        letterRowBackground.getGraphics().drawImage(trackImage, -rowX + trackOffset, -rowY, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * The store is created if absent. On first use it is filled with the current defaults and then
     * read back, so both paths end with the same read.
     */
    private void loadRecords() throws RecordStoreException {
        // Record IDs follow insertion order on a new store: 1 to 5 hold the high scores as 4-byte
        // big-endian ints, and 6 holds the sound and vibration flags. readHighScores and
        // saveRecords both rely on this layout.
        this.recordStore = RecordStore.openRecordStore("jr", true);
        if (this.recordStore.getNumRecords() == 0) {
            this.writeHighScores(this.recordStore);
        }

        this.readHighScores(this.recordStore);
    }

    private void readHighScores(RecordStore store) throws RecordStoreException {
        int i;
        for(i = 0; i < 5; ++i) {
            // Rebuilds the big-endian int. For example, the bytes 00 01 86 A0 give 100000.
            byte[] bs = store.getRecord(i + 1);
            int j = (bs[0] & 255) << 24 | (bs[1] & 255) << 16 | (bs[2] & 255) << 8 | (bs[3] & 255) << 0;
            this.highScores[i] = j;
        }

        byte[] bs = store.getRecord(6);
        // Only a byte equal to 1 turns a setting on.
        soundEnabled = bs[0] == 1;
        vibrationEnabled = bs[1] == 1;
    }

    /**
     * Adds records in the order readHighScores expects. One buffer is reused because each
     * addRecord writes its bytes to the store before the next pass refills the buffer.
     */
    private void writeHighScores(RecordStore store) throws RecordStoreException {
        byte[] bs = new byte[4];

        for(int i = 0; i < 5; ++i) {
            int j = highScores[i];
            bs[0] = (byte)(j >>> 24 & 255);
            bs[1] = (byte)(j >>> 16 & 255);
            bs[2] = (byte)(j >>> 8 & 255);
            bs[3] = (byte)(j >>> 0 & 255);
            store.addRecord(bs, 0, bs.length);
        }

        byte[] settings = new byte[]{(byte)(this.soundEnabled ? 1 : 0), (byte)(this.vibrationEnabled ? 1 : 0)};
        store.addRecord(settings, 0, settings.length);
    }

    /**
     * Overwrites records 1 to 6 in place, so the store must already have been filled by
     * loadRecords. Only RecordStoreException is caught and printed.
     */
    public void saveRecords() {
        try {
            byte[] bs = new byte[4];

            for(int i = 0; i < 5; ++i) {
                int j = highScores[i];
                bs[0] = (byte)(j >>> 24 & 255);
                bs[1] = (byte)(j >>> 16 & 255);
                bs[2] = (byte)(j >>> 8 & 255);
                bs[3] = (byte)(j >>> 0 & 255);
                this.recordStore.setRecord(i + 1, bs, 0, bs.length);
            }

            byte[] settings = new byte[]{(byte)(this.soundEnabled ? 1 : 0), (byte)(this.vibrationEnabled ? 1 : 0)};
            this.recordStore.setRecord(6, settings, 0, settings.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    public void closeRecords() {
        try {
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Restores the same defaults as loadAssets and writes them to the store at once.
     */
    public void resetHighScores() {
        highScores[0] = 100000;
        highScores[1] = 70000;
        highScores[2] = 50000;
        highScores[3] = 20000;
        highScores[4] = 10000;
        saveRecords();
    }

    /**
     * Closing the old player first keeps at most one player open. A loop count of -1 repeats the
     * tune until stopped, and 1 plays it once. Errors are printed and no music plays.
     */
    private void playMusic(String name, int loopCount) {
        stopMusic();

        try {
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + name), "audio/midi");
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(loopCount);
            musicPlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Even levels play racesong1 and odd levels racesong2, each looping until stopMusic or the
     * next playMusic call.
     */
    public void playRaceMusic() {
        if (soundEnabled) {
            if (levelIndex % 2 == 0) {
                playMusic(racesong1Music, -1);
            } else {
                playMusic(racesong2Music, -1);
            }

        }
    }

    public void playStartMusic() {
        if (soundEnabled) {
            playMusic(stopliteMusic, 1);
        }
    }

    /**
     * Closing releases the player's resources, and setting the field to null makes later calls do
     * nothing.
     */
    public void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
        }

    }

    public void playRaceWin() {
        if (soundEnabled) {
            playMusic(racewinMusic, 1);
        }
    }

    public void playRaceLose() {
        if (soundEnabled) {
            playMusic(raceloseMusic, 1);
        }
    }

    public void playSoundOn() {
        if (soundEnabled) {
            playMusic(soundonMusic, 1);
        }
    }

    public void vibrate() {
        if (vibrationEnabled) {
            // Vibrates for 300 milliseconds when vibration is enabled.
            Display.getDisplay(midlet).vibrate(300);
        }

    }

    public void drawPlace(Graphics g, int x, int y) {
        // The image is loaded on every call, from a name built from car 0's place, such as
        // place1.png for a place of 1.
        Image placeImage = ImageLoader.loadImage("/place" + raceState.cars[0].place + ".png");
        // The image is centred on (x/2, y/2).
        g.drawImage(placeImage, x / 2, y / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The stoplight sheet holds three frames side by side. The clip shows one frame centred in the
     * 128x128 track area. For example, with a 90-pixel sheet, frameWidth is 30 and left is 49. A
     * lightStage of 2 then draws the sheet at 19, which shows the second frame.
     */
    public void drawStopLight(Graphics g) {
        int frameWidth = stopLight.getWidth() / 3;
        int frameHeight = stopLight.getHeight();
        int left = (128 - frameWidth) / 2;
        int top = (128 - frameHeight) / 2;
        g.setClip(left, top, frameWidth, frameHeight);
        g.drawImage(stopLight, left - frameWidth * (3 - lightStage), top, Graphics.TOP | Graphics.LEFT);
    }

    public void drawHud(Graphics g) {
        // The HUD strip starts at y 139 and is 20 pixels high; the text is centred vertically
        // within it.
        int textY = 139 + (20 - smallFont.getHeight()) / 2;
        g.setClip(0, textY, 128, smallFont.getHeight());
        g.setFont(smallFont);
        // Shows progress + 1 clamped to 1 to 3. For example, progress -1 at the start shows lap 1,
        // and progress 5 shows 3.
        this.setScore(Math.max(1, Math.min(raceState.cars[0].progress + 1, 3)));
        if (this.scoreDirty) {
            g.setColor(0);
            g.fillRect(0, textY, 100, smallFont.getHeight());
            g.setColor(0xffffff);
            // The lap text is redrawn whenever setScore has changed the value or paintRace has
            // forced a full redraw.
            g.drawString(LocaleStrings.lapPrefix + getScore() + LocaleStrings.lapSuffix, 3, textY, Graphics.TOP | Graphics.LEFT);
        }

        this.setElapsedTime((int)((System.currentTimeMillis() - startTime) / 1000L));
        if (timeDirty) {
            g.setColor(0);
            // The clock uses the rightmost 28 pixels and shows minutes and two-digit seconds; for
            // example, 125 seconds shows as 2:05.
            g.fillRect(100, textY, 28, smallFont.getHeight());
            g.setColor(0xffffff);
            int seconds = this.getElapsedTime() % 60;
            g.drawString(this.getElapsedTime() / 60 + ":" + seconds / 10 + seconds % 10, 100, textY, Graphics.TOP | Graphics.LEFT);
            timeDirty = false;
        }

    }

    /**
     * Makes the next paintRace redraw the whole track, which also forces the pickup and letter row
     * to be redrawn.
     */
    public void markFullRedraw() {
        this.fullRedraw = true;
    }

    /**
     * The translation to (23, 11) makes the track area's top-left the origin for the rest of the
     * method, and it stays in effect on g afterwards. When the screen is dirty, the background and
     * the whole track are redrawn. Otherwise only the cars' old areas, and the pickup and letter
     * row when marked, are restored before the cars are drawn again.
     */
    public void paintRace(Graphics g) {
        if (midlet.screen.dirty) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            midlet.screen.dirty = false;
            markFullRedraw();
            this.scoreDirty = true;
            this.timeDirty = true;
        }

        g.translate(23, 11);
        g.setClip(0, 0, 128, 128);
        int trackOffset = levelIndex / 10 * -128;
        if (fullRedraw) {
            g.drawImage(trackImage, trackOffset, 0, Graphics.TOP | Graphics.LEFT);
            fullRedraw = false;
            repaintPickup = true;
            repaintLetters = true;
        } else {
            // Each car is erased with its saved 11x11 track copy. The pickup is marked for repaint
            // when a car's corner lies between 11 pixels before and 9 pixels after the pickup's
            // corner on both axes, since erasing the car may have covered it.
            for(int car = 3; car >= 0; --car) {
                g.drawImage(carBuffers[car], carScreenX[car], carScreenY[car], Graphics.TOP | Graphics.LEFT);
                if (carScreenX[car] >= pickupX - 11 && carScreenX[car] <= pickupX + 9 && carScreenY[car] >= pickupY - 11 && carScreenY[car] <= pickupY + 9) {
                    repaintPickup = true;
                }
            }

            if (repaintPickup) {
                g.drawImage(pickupBackground, pickupX, pickupY, Graphics.TOP | Graphics.LEFT);
            }

            if (repaintLetters) {
                int rowX = letterRowX[levelIndex % 5];
                int rowY = letterRowY[levelIndex % 5];
                g.drawImage(letterRowBackground, rowX, rowY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // New copies are taken from trackImage, not from the screen, so they hold clean track even
        // where cars overlap. The position divided by 256, minus 5, centres the 11-pixel sprite;
        // for example, an x of 25600 gives 95.
        for(int car = 3; car >= 0; --car) {
            CarPhysics physics = raceState.cars[car].physics;
            carScreenX[car] = physics.position.x / 256 - 5;
            carScreenY[car] = physics.position.y / 256 - 5;
            carBuffers[car].getGraphics().drawImage(trackImage, -carScreenX[car] + trackOffset, -carScreenY[car], Graphics.TOP | Graphics.LEFT);
        }

        // Cars are drawn from 3 down to 0, so car 0 ends up on top.
        for(int car = 3; car >= 0; --car) {
            CarPhysics physics = raceState.cars[car].physics;
            // Sprite sheet columns are 11 pixels wide, with the column chosen by heading >> 1. The
            // player car uses the second 11-pixel row.
            int frameX = (physics.heading >> 1) * 11;
            int drawX = carScreenX[car];
            int drawY = carScreenY[car];
            g.setClip(drawX, drawY, 11, 11);
            g.drawImage(carImages[car], drawX - frameX, drawY - (physics.isPlayer ? 11 : 0), Graphics.TOP | Graphics.LEFT);
            physics.drawX = drawX;
            physics.drawY = drawY;
        }

        // Resets the clip, because the car loop left it on the last sprite.
        g.setClip(0, 0, 128, 128);
        if (repaintPickup) {
            // When the pickup is not visible, restoring pickupBackground earlier is all that
            // happens, which leaves the pickup erased.
            if (getPickupVisible()) {
                g.drawImage(letterImages[letterIndex], pickupX, pickupY, Graphics.TOP | Graphics.LEFT);
            }

            repaintPickup = false;
        }

        if (repaintLetters) {
            int letterX = letterRowX[levelIndex % 5];
            int letterY = letterRowY[levelIndex % 5];

            // Letters advance by letterSpacing. Uncollected letters are drawn in black over the
            // restored letterRowBackground area, and collected ones are left as that restored
            // background.
            for(int letter = 0; letter < 6; letterX += letterSpacing[letter++]) {
                if (!this.hasLetter(letter)) {
                    g.drawImage(this.blackLetterImages[letter], letterX, letterY, Graphics.TOP | Graphics.LEFT);
                }
            }

            repaintLetters = false;
        }

    }
}

/**
 * One track checkpoint: two open flags and three coordinates, read by loadTrack.
 */
class Checkpoint {
    public boolean leftOpen;
    public boolean rightOpen;
    public int x;
    public int y;
    public int z;
}

class Point {
    public int x;
    public int y;
}

/**
 * Three points read in the order start, mid, end for each of a track's 50 segments.
 */
class Segment {
    public Point start = new Point();
    public Point mid = new Point();
    public Point end = new Point();
}

class Vec {
    public int x;
    public int y;
}

/**
 * The data of one track, overwritten by loadTrack. The instance initializer creates every nested
 * object, so loadTrack and placeCarsAndPickups can write fields without null checks.
 */
class Track {
    public byte[] cells = new byte[1024];
    public byte lapCount;
    public Checkpoint[] checkpoints = new Checkpoint[10];
    public byte gridSize;
    public Segment[] segments;
    public Point[] gridPoints;
    public byte[] gridZ;
    public byte trackBonus;
    public byte[] gridFlags;
    public byte[] gridOrder;
    public byte finishFlag;
    public byte[] gridGear;
    public Point[] spawnPoints;
    public byte[] spawnRanks;

    {
        for (int i = 0; i < 10; ++i) {
            checkpoints[i] = new Checkpoint();
        }

        segments = new Segment[50];

        for (int i = 0; i < 50; ++i) {
            segments[i] = new Segment();
        }

        gridPoints = new Point[4];

        for (int i = 0; i < 4; ++i) {
            gridPoints[i] = new Point();
        }

        gridZ = new byte[4];
        gridFlags = new byte[4];
        gridOrder = new byte[4];
        gridGear = new byte[4];
        spawnPoints = new Point[4];

        for (int i = 0; i < 4; ++i) {
            spawnPoints[i] = new Point();
        }

        spawnRanks = new byte[4];
    }
}

/**
 * Motion and handling state for one car. position is read by paintRace, divided by 256, as pixels.
 */
class CarPhysics {
    public byte index;
    public Vec velocity = new Vec();
    public Vec position = new Vec();
    public Vec accel = new Vec();
    public Vec target;
    public Vec drift;
    public int drawX;
    public int drawY;
    public byte steer;
    public byte heading;
    public byte braking;
    public byte gearStep;
    public short weight;
    public short speedCap;
    public short turnRate;
    public short friction;
    public short offsetA;
    public boolean grounded;
    public boolean crashed;
    public short lapBonus;
    public short offsetB;
    public int px;
    public int py;
    public boolean onTrack;
    public byte jumpHeight;
    public byte ramp;
    public byte spinAngle;
    public byte spinCount;
    public byte coastFrames;
    public byte boostLeft;
    public byte[] samples;
    public boolean isLeader;
    public boolean isPlayer;

    {
        // Creates target, drift and the 16-byte samples array for each car; placeCarsAndPickups
        // clears samples at each race start.
        target = new Vec();
        drift = new Vec();
        samples = new byte[16];
    }
}

class Controls {
    // heading is the one the player asks for, in 16 steps (0 right, 4 down, 8 left, 12 up), half
    // the car's 32; gear 1 drives and 2 brakes.
    public int heading;
    public int gear;
}

/**
 * Per-car race state, built around its physics and controls.
 */
class CarState {
    public CarPhysics physics = new CarPhysics();
    public Controls controls = new Controls();
    public int score;
    public int lives;
    public int progress;
    public byte dir;
    public byte lap;
    public byte step;
    public boolean finished;
    public int startTick;
    public short gear;
    public byte place;
    public short lapCountdown;
    public int rank;
}

/**
 * The state of one race: the track, four cars and level flags. The initializer builds all of them
 * once, and each later race reuses them.
 */
class RaceState {
    public Track track;
    public int trackIndex;
    public boolean restarting;
    public int maxCars;
    public int cameraIndex;
    public CarState[] cars;
    public boolean nightMode;
    public boolean firstHalf;
    public int[] rankOrder;

    {
        track = new Track();
        cars = new CarState[4];

        for (int i = 0; i < 4; ++i) {
            cars[i] = new CarState();
        }

        rankOrder = new int[4];
    }
}
