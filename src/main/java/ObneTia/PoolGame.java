/*
 * Runs a pool game on a MIDP canvas: layout-driven menus, a knockout cup bracket with saved
 * progress, and 3D table play with turn rules and a computer opponent. run calls frame() in a
 * loop; frame ticks the table when screenMode is 1 and repaints, and paint sends menus (screenMode
 * 0) to paintScreen and play to paintGame. Menus come from rows of screenLayouts chosen by
 * setScreen, and menu input ends in handleAction codes: non-negative codes open a screen and
 * negative codes run an action. Most state lives in static fields shared by the menu, cup and
 * table code. initialize must run first because it creates the generator and the table that later
 * steps use, before the language picker and the loading screen build the sprites, settings and
 * texts.
 */
package ObneTia;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Subclass of GameCanvasBase. The inherited screen, width, height, texts, lineHeight, font and
 * buffer fields, and the static keyState and keyPressed input flags, carry much of the state that
 * the menu and game paths read and write.
 */
public final class PoolGame extends GameCanvasBase
{
    /**
     * Detail setting from 0 to 2. Action -21 takes it from animSelection on screen 27 and saves it
     * as record 6. The value 2 turns darkMode on in resetShot and in -21, and the value is also
     * passed to table.draw every frame.
     */
    public static byte detailLevel;
    /**
     * Frame indexes into the faces sprite for each side; -1 means none chosen yet. The cup and
     * two-player actions set player one to 6. A p2Face below 6 selects a row of aiProfiles in
     * planAiShot.
     */
    private static int p1Face;
    private static int p2Face;
    /**
     * Play mode. 31 is a cup. 29 is two human players: player two's name comes from nameTwoSaved
     * and humanTurn stays true. 28 is a single match against an opponent picked from the faces
     * grid. resetMatch sets it to 0.
     */
    private static int gameMode;
    /**
     * 0 sends paint to paintScreen and makes frame() skip tick. 1 sends paint to paintGame and
     * lets frame() call tick. Actions -19 and -20 set it to 1; pausing, hideNotify and the
     * end-of-match paths set it back to 0.
     */
    private static int screenMode;
    /**
     * Names drawn in the in-game header, filled by action -19. The widths are measured once with
     * ptsFont at that point, so drawHeader can centre each name without measuring it every frame.
     */
    private static String[] playerNames;
    private int[] playerNameWidths;
    /**
     * The saved names come from records 7 and 8, and the drafts are what the keyboard screen
     * edits. Action -18 copies the drafts into the saved names and -40 resets the drafts from
     * them, so leaving the keyboard without -18 keeps the saved names.
     */
    private static String nameOneSaved;
    private static String nameTwoSaved;
    private static String nameOneDraft;
    private static String nameTwoDraft;
    /**
     * Shared generator behind randomRange. setupTournament and assignPair reseed it from seed, so
     * while a cup is in progress its names, shuffle and winners come out the same every time they
     * are rebuilt.
     */
    private static Random random;
    /**
     * Sound effect setting, 0 or 1, chosen on screen 20 and saved as record 4.
     */
    public static byte soundEffects;
    /**
     * Music setting, 0 or 1, chosen on screen 21 and saved as record 5. Only the value 1 lets
     * updateMusic and action -17 start the looping track.
     */
    private static byte musicMode;
    /**
     * Two MIDI players, built in loadStage step 0 and again in updateMusic after hideNotify has
     * closed them. Index 0 has a loop count of 1; index 1 loops without end.
     */
    public static Player[] players;
    /**
     * Time in milliseconds before which playMusic ignores new requests. stopMusic sets it to 0 so
     * the next request starts at once.
     */
    private static long musicBlockUntil;

    /**
     * Filled by buildSinTable from quarterSinTable. Its 450 entries cover indexes 0 to 449, and
     * every entry stays zero until loading step 2 has run. Callers use an entry as a factor in
     * which 256 means one, shifting products right by fixedShift (8).
     */
    public static short[] sinTable = new short[450];
    /**
     * 91 entries, indexes 0 to 90, rising from 0 to 256. buildSinTable copies, mirrors and negates
     * this quarter to fill sinTable.
     */
    public static final short[] quarterSinTable = {
        0,   4,   8,  13,  17,  22,  26,  31,  35,  40,
        44,  48,  53,  57,  61,  66,  70,  74,  79,  83,
        87,  91,  95, 100, 104, 108, 112, 116, 120, 124,
        128, 131, 135, 139, 143, 146, 150, 154, 157, 161,
        164, 167, 171, 174, 177, 181, 184, 187, 190, 193,
        196, 198, 201, 204, 207, 209, 212, 214, 217, 219,
        221, 223, 226, 228, 230, 232, 233, 235, 237, 238,
        240, 242, 243, 244, 246, 247, 248, 249, 250, 251,
        252, 252, 253, 254, 254, 255, 255, 255, 255, 255,
        256
    };

    // each layout: screen id, unused, left soft key text, fire action, right soft key text,
    // back action, content id, item count, item style, then (text, action) pairs
    public static final int[][] screenLayouts = {
        {4, 0, 5, 0, 0, 4, 0, 6, 1, 31, -10, 34, 14, 38, 25, 37, 16, 44, 31, 4, 18},
        {6, 0, 5, -1, 3, 4, 2, 0, 0},
        {7, 0, 5, 0, 3, 4, 12, 2, 1, 32, -6, 33, -7},
        {8, 0, 10, -15, 11, -25, 4, 0, 0},
        {9, 0, 5, -34, 0, 0, 5, 0, 0},
        {28, 0, 5, -19, 0, -42, 17, 0, 0},
        {24, 0, 6, -18, 7, -40, 11, 0, 0},
        {11, 0, 10, -16, 0, 0, 8, 0, 0},
        {12, 0, 10, 40, 0, 0, 13, 0, 0},
        {40, 0, 10, -26, 0, 0, 21, 0, 0},
        {41, 0, 10, -33, 0, 0, 21, 0, 0},
        {13, 0, 10, 41, 0, 0, 14, 0, 0},
        {14, 0, 5, 0, 3, -17, 0, 2, 1, 28, -8, 29, -9},
        {16, 0, 5, 0, 3, -17, 20, 6, 1, 39, -38, 41, -39, 40, -37, 27, 29, 42, 17, 45, 38},
        {29, 0, 5, 0, 3, 16, 0, 2, 1, 47, -23, 48, -24},
        {27, 0, 5, 0, 3, -36, 0, 3, 1, 49, -21, 50, -21, 51, -21},
        {20, 0, 5, 0, 3, -36, 0, 2, 1, 52, -2, 53, -2},
        {21, 0, 5, 0, 3, -36, 0, 2, 1, 52, -3, 53, -3},
        {22, 0, 5, 0, 3, 7, 9, 3, 2, 62, -27, 63, -28, 64, -29},
        {30, 0, 5, 0, 3, 7, 9, 3, 2, 65, -30, 66, -31, 67, -32},
        {17, 0, 0, 0, 3, 16, 1, 0, 1},
        {25, 0, 0, 0, 3, -17, 15, 0, 1},
        {42, 0, 0, 0, 3, 26, 15, 0, 1},
        {31, 0, 0, 0, 3, -17, 18, 0, 1},
        {18, 0, 5, 0, 0, 0, 19, 2, 1, 2, -17, 1, -14},
        {26, 0, 5, 0, 0, 0, 16, 5, 1, 12, -20, 39, -38, 40, -37, 43, 42, 30, 32},
        {37, 0, 5, 0, 0, 0, 0, 1, 1, 12, -41},
        {32, 0, 5, 0, 3, 26, 19, 2, 1, 2, 26, 1, -35},
        {38, 0, 5, 0, 3, 16, 19, 2, 1, 2, 16, 1, -22}
    };

    /**
     * Row of screenLayouts for the current screen, set by selectLayout. An id with no row leaves
     * it unchanged, so the table (screen 5) keeps the row of the screen that started the match.
     */
    private static byte layoutIndex;
    /**
     * Number of slide-in slots that updateAnims advances. startAnimation sets it to 10, which
     * limits how many menu items can animate.
     */
    private static byte animCount;
    /**
     * Highlighted menu item. Option screens 20, 21 and 27 also use it to carry the chosen value:
     * -37, -38 and -39 preload it from the setting, and -2, -3 and -21 write it back.
     */
    private static byte animSelection;
    /**
     * Insets of the soft key labels from the bottom corners, set with their colour by
     * startAnimation.
     */
    private static int textX;
    private static int textY;
    /**
     * Per-slot animation state. animOffsets is an index into sinTable that runs from 20 up to 90.
     * animTimers counts the frames before that slot starts moving. Both arrays have one extra
     * entry because drawGameHud reads animOffsets[itemCount - i].
     */
    private static int[] animOffsets;
    private static byte[] animTimers;
    private static int textColor;
    /**
     * Screen and selection recorded by saveScreen. restoreScreen returns to them when the right
     * soft key is pressed on a layout that has no back action.
     */
    private static byte savedSelection;
    private static int savedScreen;
    /**
     * Right soft key label last drawn by drawGameHud.
     */
    private static String lastText;
    /**
     * Labels for the language picker, indexed by languageIndex 0 to 4. They are fixed strings
     * because the text file for the chosen language is only read later, at loading step 12.
     */
    private static final String[] languageNames = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};
    private static final String[] selectLabels = {"SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC."};
    private static final String[] exitLabels = {"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR"};
    /**
     * Chosen language, 0 to 4 on screen 39. loadText maps it to a two-letter code that names the
     * text resource.
     */
    public static byte languageIndex = 0;
    /**
     * Next loading stage for the loading screen, from 0 to 13. paintScreen runs one stage per
     * paint, and reaching 13 ends loading.
     */
    public static int loadStep;
    /**
     * Loading bar size. barWidth is set from the screen width in loadSettings, which runs at
     * loading step 1.
     */
    private static int barWidth;
    private static int barHeight;
    /**
     * Match results for the result screen: a non-zero lossCount makes content 8 name player two as
     * the winner. resetMatch and action -16 clear both.
     */
    private static byte winCount;
    private static byte lossCount;
    /**
     * Sprites created across loadStage steps 3 to 10. Each can be drawn only after the loading
     * step that creates it has run.
     */
    private static SpriteImage playerOneLogo;
    private static SpriteImage publisherLogo;
    private static SpriteImage poolLogo;
    private static SpriteImage spinBall;
    private static SpriteImage background;
    private static SpriteImage topLogo;
    private static SpriteImage poolFont;
    private static SpriteImage characterFrame;
    private static SpriteImage faces;
    private static SpriteImage ptsFont;
    public static SpriteImage smallFont;
    public static SpriteImage profileBox;
    public static SpriteImage statsPanel;
    private static SpriteImage menuBalls;
    private static SpriteImage versus;
    private static SpriteImage trophies;
    private static SpriteImage lostGameCue;
    private static SpriteImage lostGameBall;
    private static SpriteImage chalk;
    /**
     * Screen-wide strip, 20 pixels high, filled with a colour ramp at loading step 11 and laid
     * over the top and bottom edges of the bracket view.
     */
    private static Image gradientImage;
    private static SpriteImage pageArrows;
    private static SpriteImage padlock;
    private static SpriteImage trophyBalls;
    /**
     * Glyph widths for ptsFont and smallFont. parseBytes reads them from a comma list when the
     * canvas is constructed, and they are passed to setCharWidths at loading step 5.
     */
    private byte[] ptsFontData = parseBytes("4,1,1,1,1,1,1,2,2,2,4,1,2,4,2,4,4,3,4,4,4,4,4,4,4,4,2,1,3,4,3,4,1,4,4,4,4,4,4,4,4,3,4,4,4,4,4,4,4,4,4,4,3,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,3,3,3,3,5,4,4,4,4,4,4,5,4,4,4,4,4,4,4,5,1");
    /**
     * Glyph widths for poolFont, passed to setCharWidths with 16 at loading step 5.
     */
    private byte[] poolFontData = new byte[] {
        6, 5, 12, 12, 1, 
        1, 1, 1, 1, 1, 
        1, 1, 1, 10, 5, 
        1, 10, 6, 10, 10, 
        10, 10, 10, 10, 10, 
        10, 5, 1, 1, 1, 
        1, 10, 1, 10, 10, 
        10, 10, 10, 10, 10, 
        10, 5, 7, 10, 10, 
        15, 10, 10, 10, 10, 
        10, 10, 13, 10, 10, 
        15, 10, 11, 10, 10, 
        10, 10, 10, 10, 10, 
        10, 11, 10, 10, 10, 
        10, 10, 5, 5, 7, 
        7, 10, 10, 10, 10, 
        10, 10, 10, 10, 9, 
        10, 10, 10, 10, 11, 
        10, 11, 5
    };
    /**
     * Action waiting to run once a style-1 or style-2 menu has played its exit animation; -1 means
     * none. While it is set, handleKeys ignores list movement and fire. drawGameHud runs it
     * through handleAction once the selected label has shrunk away.
     */
    private static int actionCode;
    /**
     * Time of the last shrink step of the selected label during the exit animation. The label
     * loses one character from each end when more than 10 ms have passed since then.
     */
    private static long actionTimestamp;
    /**
     * Number of characters trimmed from each end of the selected label so far.
     */
    private static int scrollOffset;
    /**
     * True once every unselected item has slid past the right edge; the shrink phase starts only
     * after that.
     */
    private static boolean scrollDone;
    /**
     * Key code highlighted on the keyboard screen. 33 to 58 are letters, drawn as the character
     * with code + 32. handleKeys treats 2 and 3 as space and delete.
     */
    private static int selectedKey;
    /**
     * Cursor on the keyboard screen, from 33 to 60. drawScreenContent maps 59 and 60 to the key
     * codes 2 and 3.
     */
    private static int keyCursor;
    /**
     * Y of the first menu item. Each content id sets it to 75 or 23 before the list is drawn.
     */
    private static int menuTop = 75;
    /**
     * Number of help pages; page i shows text 69 + i.
     */
    private static int pageCount = 10;
    /**
     * Rounds still to go when a cup match ended. winFrame and loseFrame set it to roundsTotal -
     * roundIndex, and a value below 3 unlocks the cup in -33 and content 21. resetMatch and
     * resetShot put it back to 10.
     */
    private static int roundsLeft;
    /**
     * Rounds the player has completed in the current cup. It is saved in record 1 so a cup can be
     * resumed.
     */
    private static int roundIndex;
    /**
     * Set of cups earned, one bit per cup as in cupBit. It is saved in record 1 and tested by the
     * cup menus and their padlocks.
     */
    private static byte unlockedCups;
    /**
     * Single bit for the cup being played: 1, 2, 4, 8, 16 or 32. Saved as record 10.
     */
    private static byte cupBit;
    private static byte cupIndex;
    /**
     * Bracket size. It must be a power of two for setupTournament, and it is 0 when no cup is
     * active.
     */
    private static int entrantCount;
    /**
     * How many named pros are placed in the bracket.
     */
    private static int proCount;
    /**
     * Frames in a cup match. winFrame and loseFrame end the match at (matchFrames + 1) / 2 wins
     * for the values 1, 3, 5 and 7.
     */
    private static int matchFrames;
    /**
     * Number of rounds, log2 of entrantCount. setupTournament adds to it, so it must be 0 before
     * each call.
     */
    private static int roundsTotal;
    /**
     * Game chosen for the cup, 8 or 9. -6 and -7 set it in cup mode, and it is saved in record 1.
     * resetShot uses it to force eightBall. 0 means no cup game is chosen.
     */
    private static byte gameType;
    /**
     * 1 while a cup is saved as running. loadSettings then takes the stored bracket seed, and -10
     * resumes the bracket instead of starting a new one.
     */
    private static byte cupInProgress;
    /**
     * True from action -19 until the match result. The option actions use it to return to the
     * pause menu (screen 26) instead of the options menu (16).
     */
    private static boolean inMatch;
    /**
     * One flag per face; 1 means that opponent can be chosen on the faces grid. Meeting a named
     * pro in a cup sets its flag. Saved as record 2.
     */
    private static byte[] unlockedFaces = new byte[8];
    /**
     * One entry per cup, indexed by cupIndex. It holds the fewest rounds left short of a win that
     * has been reached, and starts at 10. It is saved to record 3, and the cup menu shows it only
     * when it is below 3.
     */
    private static byte[] bestRoundsLeft = new byte[6];
    /**
     * Bracket view scroll. scrollX and scrollY are the offsets, 0 or negative. The velocities are
     * the distance still to move, used up at 5 pixels per frame while scrolling is true.
     */
    private static int scrollX;
    private static int scrollY;
    private static boolean scrolling;
    private static int scrollVelX;
    private static int scrollVelY;
    /**
     * Name shown for player two in single and cup matches. A leading '|' marks a named pro.
     */
    private static String selectedOpponent;
    /**
     * One Vector per round. Entry round - 1 holds the winners of that round as Integer indexes
     * into opponentNames, in bracket order, so pair p of the next round is made of entries 2p and
     * 2p + 1.
     */
    private Vector[] opponentLists;
    /**
     * Current help page, from 0 to pageCount - 1.
     */
    private static byte pageIndex;
    /**
     * Scratch lines for wrapText, at most 1000. wrapText copies its result into a new array before
     * returning.
     */
    private static String[] wrapBuffer = new String[1000];
    /**
     * True after TableModel.selectGame(8) and false after selectGame(9). It chooses between the
     * group rules with the ball tray and the lowest-ball rules with push outs.
     */
    public static boolean eightBall;
    /**
     * Entrants of the current bracket. Index 0 is the nameOneSaved object itself, so identity
     * comparisons against nameOneSaved find the player.
     */
    private static String[] opponentNames;
    /**
     * Face highlighted on the opponent grid, from 0 to 7; the default is 6.
     */
    private static byte selectedOpponentIndex;
    /**
     * Credits text, wrapped once and then kept.
     */
    private static String[] creditLines;
    /**
     * Parts for generated entrant names: a random initial plus the surname at the entrant's index.
     */
    private static final String[] initials = {"A.", "B.", "C.", "D.", "E.", "F.", "G.", "H.", "I.", "J."};
    private static final String[] surnames = {"ARNOLD", "PATIL", "JENSEN", "CAWLEY", "BRAUER", "COX", "WANG", "GARCIA",
            "ELIOTT", "HARVEY", "KOSTOV", "HIRSH", "IBBS", "JONES", "KASDAN", "MEY", "MORRIS", "HALSE", "PEARCE",
            "PETERS", "SAWAN", "QUINN", "KIM", "SAITO", "MCCABE", "SCOTT", "SHAW", "SMITH", "TAYLOR", "LEE", "WHITE",
            "WILSON"};
    /**
     * Named pros. Each name begins with '|', which action -34 and content 5 test to tell a pro
     * from a generated name. Their order matches the face frames and unlockedFaces.
     */
    private static final String[] nicknames = {"|DAVIS", "|SOUQUET", "|BUSTAMANTE", "|ARCHER", "|STRICKLAND", "|REYES",
            "|CANN", "|KARSTAD"};
    /**
     * Eight values from 0 to 4, rerolled by loadSettings and resetMatch.
     */
    private static byte[] randomRoll;
    private static boolean practiceMode;
    /**
     * Which name the keyboard screen edits; set by -23 for the first name and -24 for the second.
     */
    private static boolean editingPlayerTwo;
    /**
     * Record store wrapper opened in loadSettings. Records are numbered from 1 in the order
     * loadSettings appends them on first run.
     */
    private static RecordStorage settings;
    /**
     * All comma-separated fields read back from the records, which loadSettings consumes in record
     * order.
     */
    private static String[] savedFields;
    /**
     * Start time of the credits scroll; 0 makes the credits screen start a new scroll.
     */
    private static long creditsTimer;
    /**
     * True until the first key press on the keyboard screen, which clears the draft so that typing
     * replaces the old name.
     */
    private static boolean freshName;
    /**
     * Seed for the bracket generator: the clock at load time, or the stored record 9 value while a
     * cup is in progress.
     */
    private static int seed;
    /**
     * Fill colour behind the splash. The second splash phase changes it and the third puts it
     * back.
     */
    private static int backgroundColor = 16777215;
    /**
     * Scratch text built up before each record write.
     */
    public String saveString;
    /**
     * Splash timing. screenStart is set on the first splash frame, and each of the three phases
     * lasts splashDelay milliseconds.
     */
    public long screenStart = 0L;
    public int splashDelay = 1000;
    public boolean firstFrame = true;
    /**
     * Changed by up and down presses in handleKeys.
     */
    public int scrollCounter = 110;
    /**
     * Screen size in world units: the pixel size shifted left by 7.
     */
    public static int worldWidth;
    public static int worldHeight;
    /**
     * Scratch vertex lists for filling one table face in dark mode; a face has at most 10 points.
     */
    private int[] projX;
    private int[] projY;
    /**
     * Aim direction used by the computer and by the follow camera on its turn. (0, 256) is the
     * default, 256 being one in 8-bit fixed point.
     */
    private int aimX = 0;
    private int aimY = 256;
    /**
     * Shot speed factor; playAiShot sets it to 20000 before using it.
     */
    private int shotStrength = 0;
    /**
     * Random aim offsets drawn by setAiBreak. playAiShot adds them to the aim only on shots after
     * the break.
     */
    private int aimJitterX;
    private int aimJitterY;
    /**
     * Time at which planAiShot finished planning; 0 means no shot is waiting. paintGame fires the
     * shot aiDelay ms later.
     */
    private long shotStart = 0L;
    /**
     * Whether any ball was moving at the last table check.
     */
    private boolean ballsMoving;
    private Pathfinder pathfinder;
    /**
     * Shared view. updateCamera sets its eye and target every tick, and table drawing and cue ball
     * placement read its axes.
     */
    public static Camera3D camera;
    /**
     * Cue direction; camYaw follows it in follow mode.
     */
    private static int aimAngle;
    /**
     * Hold acceleration for turning and for moving the cue ball or power. handleGameKeys clears
     * both when no key is pressed.
     */
    private static int turnAccel;
    private static int moveAccel;
    /**
     * Camera pitch in follow mode, kept between -350 and -20 by the up and down keys. resetShot
     * puts it back at -64.
     */
    private static int pitchAngle;
    private Vector2 cameraEye;
    private Vector2 cameraTarget;
    /**
     * Projection scale; focalLength is projScale times the screen width.
     */
    private int projScale;
    private static int focalLength;
    /**
     * Set when detailLevel is 2. It adds a polygon fill for each table face and redraws the side
     * faces that face the camera.
     */
    public boolean darkMode;
    /**
     * Shot input step: 0 is aiming, 1 spin, 2 power. A fire press that reaches 3 takes the shot
     * and sets it back to 0.
     */
    private static byte shotPhase = 0;
    /**
     * Shot power from 1 to 80; the cue speed is 60 times this value.
     */
    private int powerLevel = 1;
    private PoolTable table;
    private SpriteImage header;
    private SpriteImage headerBalls;
    private SpriteImage headerNumbers;
    /**
     * X of the group or target ball icon in the header, centred at loading step 10.
     */
    private int ballsX;
    private byte headerBallY = 0;
    private SpriteImage indicatorSprite;
    private static SpriteImage ballTray;
    private static SpriteImage trayBallSprite;
    private static SpriteImage refereeSprite;
    private static SpriteImage spinIndicator;
    private static SpriteImage spinOverlay;
    private static SpriteImage powerCue;
    private static SpriteImage powerGauge;
    private static SpriteImage cuePowerSprite;
    private static SpriteImage spinIndicatorOverlay;
    private static SpriteImage camIcon;
    /**
     * 0 or 1, toggled about every 250 ms to blink the HUD overlays.
     */
    private int blinkFrame;
    private int trayX = 0;
    /**
     * HUD positions, set in initWorld relative to the screen size.
     */
    private int spinX;
    private int spinY;
    private int spinDotX;
    public int spinOffsetX;
    private int spinDotY;
    private int spinOffsetY;
    private int powerCueX;
    private int powerCueY;
    private int score1X;
    private int score2X;
    private int scoreY;
    /**
     * Limit on spinOffsetX and spinOffsetY in either direction.
     */
    private int maxSpin;
    /**
     * Banner slide state. bannerStep is a sinTable index from 0 to 90. bannerShown is set once the
     * banner is fully in, and bannerHidden once it is out again. bannerActive blocks game keys and
     * the computer's turn while a banner or portrait plays.
     */
    private boolean bannerActive = false;
    private int bannerStep;
    private boolean bannerShown;
    private boolean bannerHidden;
    private boolean bannerDone;
    private long bannerTime;
    /**
     * Same slide state as the banner, for the player portrait.
     */
    private int portraitStep;
    private boolean portraitShown;
    private boolean portraitHidden;
    private boolean portraitDone;
    private long portraitTime;
    private int slideX;
    private int refereeY;
    private int portraitY;
    private int bannerTextY;
    /**
     * Overhead camera, toggled by the left soft key during play.
     */
    public static boolean overheadView;
    public static boolean paused;
    /**
     * False until the opening banner and portrait of a frame have played; handleGameKeys only runs
     * after that.
     */
    private boolean introDone;
    /**
     * 0 is player one; 1 is player two, or the computer in modes 28 and 31.
     */
    private int currentPlayer;
    /**
     * Frames won by each side in the current match.
     */
    private int[] frameWins;
    /**
     * Value that resolveShot compares the first-hit bits against. In the lowest-ball game it comes
     * from PoolTable.nineBallColors for the lowest ball left.
     */
    private int targetColor;
    private int nextPlayer;
    /**
     * In the 8-ball game, each player's group value: -1 until assigned, and 3750219 once the group
     * is cleared. Otherwise [0] is the index of the lowest ball left and [1] the next one.
     */
    private int[] playerTargets;
    /**
     * Shots taken this frame. 0 means the next shot is the break, and 1 means the break has just
     * been played.
     */
    private int shotCount;
    /**
     * Set when the balls come to rest after a shot. resolveShot then runs every frame until one of
     * the handlers clears it.
     */
    private boolean turnPending;
    private boolean shotInProgress;
    /**
     * Set while switchPlayer shows the next player's portrait, so that nextPlayer is chosen only
     * once.
     */
    private boolean switchStarted;
    /**
     * Set once the first pot after the break has decided the groups.
     */
    private boolean groupsAssigned;
    /**
     * Visits left for the shooter; fouls in the 8-ball game give the opponent 2.
     */
    private byte shotsLeft = 1;
    public static int controlledBall = 0;
    private int frameCounter;
    private int tickCounter;
    /**
     * True while the cue ball can be moved with the direction keys; a fire press ends it.
     */
    public static boolean placingCueBall = false;
    /**
     * False while the computer is to shoot; passed to table.draw.
     */
    public boolean humanTurn;
    public int cameraTilt;
    public long tickTimer;
    public int fps;
    private static int tableBallCount;
    /**
     * Computer opponent settings loaded by planAiShot from aiProfiles or from defaults: a break
     * spot code, a power factor (256 is one), skill, retries and a think delay in ms.
     */
    public static int aiBreakPosition;
    public static int aiPower;
    public static int aiSkill;
    public static int aiRetries;
    public static int aiDelay;
    private long fpsTimer;
    /**
     * Y positions of the ball tray and of the balls drawn in it, set at loading step 10.
     */
    private static int trayY;
    private static int trayBallY;
    /**
     * Vertical shift of the header, from 0 down to minus the header height. The overhead view
     * saves and restores it.
     */
    private static int headerOffset;
    private static int savedHeaderOffset;
    /**
     * Range and base x of the bouncing current-player arrow at each end of the header.
     */
    private static int indicatorRange = 5;
    private static int indicator1X = 1;
    private static int indicator2X = 160;
    public int indicator1Offset;
    public int indicator2Offset;
    public int indicatorStep;
    /**
     * Push-out state for the lowest-ball game: a push out is offered after the break, chosen by
     * the shooter, then taken on the next shot. showPushOutHint controls whether the hint text is
     * shown.
     */
    private boolean pushOutOffered;
    private boolean pushOutChosen;
    private boolean pushOutTaken;
    private boolean showPushOutHint;
    /**
     * Player who broke this frame; it alternates between frames of a multi-frame match.
     */
    private static int breakingPlayer;
    /**
     * Bias passed to pathfinder.rankSegments, set by setAiBias from the skill.
     */
    private int aiBiasX;
    private int aiBiasY;
    // per opponent: break position, power, skill, retries, think delay
    public static final int[] aiProfiles = {-4, 256, 4, 0, 2000, -5, 256, 4, 0, 1000, -2, 370, 5, 0, 800, -1, 256, 5, 0, 1200,
            -3, 300, 6, 0, 1300, -6, 256, 6, 0, 500};
    /**
     * Follow-camera parameters: the focus point the eye orbits, the look point, distance, height,
     * yaw and pitch.
     */
    public int camHeight;
    public int camDistance;
    public int camYaw;
    public int camPitch;
    public int camFocusX;
    public int camFocusY;
    public int camLookX;
    public int camLookY;
    /**
     * View direction computed from yaw and pitch in updateCamera.
     */
    private int dirX;
    private int dirY;
    private int dirZ;
    /**
     * 0 follows the cue ball and 1 is the overhead view. 2 and 3 are fixed end views, chosen after
     * a shot by the direction the balls travel.
     */
    private int cameraMode;
    /**
     * Shared counter that holds back tray balls still far to the left.
     */
    private static int trayAnimCounter = 0;
    /**
     * Slide step per frame for the banner and the portrait, 220 / fps, so a slide takes about the
     * same time at any frame rate.
     */
    private int slideSpeed;
    private static int aiShotCount = 0;
    /**
     * Timers used by blinkElapsed and indicatorElapsed; 0 means not started.
     */
    public long blinkTimer;
    public long indicatorTimer;
    /**
     * Fixed-point shift: 1 << 8 = 256 stands for one in sinTable products and aim vectors.
     */
    public static int fixedShift = 8;
    /**
     * Owner MIDlet, used for exit and properties; runThread is the thread running inside run.
     */
    private static PoolMIDlet midlet;
    private static Thread runThread;
    /**
     * Set once the player leaves the splash; hideNotify acts only after that.
     */
    public static boolean started;
    /**
     * Buffer that the whole language text file is read into; a longer file is cut at 32768 bytes.
     */
    public static final byte[] textBuffer = new byte[32768];
    /**
     * paint draws nothing until this is true.
     */
    private static boolean ready = false;
    /**
     * Checked by run after each frame; true exits the MIDlet.
     */
    private static boolean quitRequested = false;
    private static boolean loadReset = false;
    /**
     * Per-frame timing that frame() uses to pace the loop.
     */
    private static long frameStart;
    private static long frameEnd;
    private static long frameTime;
    /**
     * Copies of the canvas size for use by other code.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * MIDlet-Version from the descriptor, put in place of QQ in the credits text.
     */
    public static String appVersion = "";

    /**
     * Sets defaults for the settings and names before the stored records are read. It also creates
     * random, which resetShot needs, so initialize must run it before initWorld.
     */
    private void initDefaults() {
        detailLevel = 1;
        soundEffects = 1;
        musicMode = 1;
        screenMode = 0;
        playerNames = new String[2];
        playerNameWidths = new int[2];
        p1Face = -1;
        p2Face = -1;
        nameOneSaved = "P ONE";
        nameTwoSaved = "P TWO";
        playerNames[0] = nameOneSaved;
        playerNames[1] = nameTwoSaved;
        playerNameWidths[0] = 0;
        playerNameWidths[1] = 0;
        musicBlockUntil = 0L;
        random = new Random();
    }

    /**
     * Fills five spans of 90 from the quarter table. For i = 10, entries 10, 100, 190, 280 and 370
     * receive q[10], q[80], -q[10], -q[80] and q[10]. The span 360 to 449 repeats the first, so an
     * index up to 449 needs no wrap.
     */
    private static void buildSinTable() {
        for (int i = 0; i < 90; ++i) {
            sinTable[i] = quarterSinTable[i];
            sinTable[i + 90] = quarterSinTable[90 - i];
            sinTable[i + 180] = (short) -quarterSinTable[i];
            sinTable[i + 270] = (short) -quarterSinTable[90 - i];
            sinTable[i + 360] = quarterSinTable[i];
        }
    }

    // little-endian 16-bit value
    private static short readShort(final byte[] array, final int offset) {
        // Each byte is masked with 0xff so that a byte above 127 is not sign-extended; the bytes
        // 0x34 and 0x12 give 0x1234. The cast to short makes any length above 32767 negative.
        return (short) ((array[offset] & 0xff) + ((array[offset + 1] & 0xff) << 8));
    }

    /**
     * Stops both players. A failed stop, including a call on a slot that hideNotify has set to
     * null, is caught and skipped. Clearing musicBlockUntil lets the next playMusic start at once.
     */
    private static void stopMusic() {
        for (int i = 0; i < players.length; ++i) {
            try {
                players[i].stop();
            }
            catch (Exception ex) {}
        }
        musicBlockUntil = 0L;
    }

    /**
     * Starts a track only when no earlier request is still blocking. For example, playMusic(1,
     * 1000000) blocks for 1000 seconds, so updateMusic can call it every frame without restarting
     * the loop. Only stopMusic lifts the block.
     */
    private static void playMusic(final int index, final int blockFor) {
        if (System.currentTimeMillis() > musicBlockUntil) {
            stopMusic();
            try {
                players[index].start();
            }
            catch (Exception ex) {}
            musicBlockUntil = System.currentTimeMillis() + blockFor;
        }
    }

    private void updateMusic() {
        // Rebuilds both players after hideNotify has released them, with track 0 set to play once
        // and track 1 to loop.
        if (players[0] == null || players[1] == null) {
            try {
                players = new Player[2];
                players[0] = createPlayer("/res/ball_coll1.mid");
                players[0].realize();
                players[1] = createPlayer("/res/pool11.mid");
                players[1].realize();
                players[0].prefetch();
                players[1].prefetch();
                players[0].setLoopCount(1);
                players[1].setLoopCount(-1);
            }
            catch (Exception ex) {}
        }
        final int current = super.screen;
        // Starts the loop on every screen except those listed. playMusic's block keeps the
        // per-frame call from restarting the track.
        if (musicMode == 1 && current != 5 && current != 37 && current != 26 && current != 32 && current != 18
                && current != 27 && current != 20) {
            playMusic(1, 1000000);
        }
    }

    private void loadSettings() {
        // Opens the record store and sets every cup and menu field to its default before the
        // stored values are read over them.
        settings = new RecordStorage();
        settings.open();
        seed = (int) System.currentTimeMillis();
        inMatch = false;
        cupInProgress = 0;
        pageIndex = 0;
        creditsTimer = System.currentTimeMillis();
        for (int i = 0; i < bestRoundsLeft.length; ++i) {
            bestRoundsLeft[i] = 10;
        }
        nameOneSaved = "P ONE";
        nameTwoSaved = "P TWO";
        actionCode = -1;
        actionTimestamp = -1L;
        scrollOffset = 0;
        scrollDone = false;
        selectedKey = 0;
        // The loading bar is sized here, at loading step 1; before that barWidth is 0.
        barWidth = super.width - 40;
        barHeight = 10;
        keyCursor = 33;
        p1Face = -1;
        eightBall = true;
        selectedOpponentIndex = 6;
        practiceMode = false;
        editingPlayerTwo = false;
        randomRoll = new byte[8];
        scrollX = 0;
        scrollY = 0;
        scrolling = false;
        scrollVelX = 0;
        scrollVelY = 0;
        unlockedCups = 0;
        entrantCount = 0;
        matchFrames = 0;
        roundIndex = 0;
        roundsTotal = 0;
        proCount = 0;
        cupBit = 0;
        // randomRange needs random, which initDefaults creates before loading starts.
        for (int i = 0; i < 8; ++i) {
            randomRoll[i] = (byte) randomRange(0, 4);
        }
        // Record order matters because handleAction writes records by number. The order is: 1
        // progress (7 fields), 2 opponent unlock flags (8), 3 per-cup rounds left (6), 4
        // soundEffects, 5 musicMode, 6 detailLevel, 7 and 8 the names, 9 the bracket seed, 10 the
        // cup bit.
        if (settings.isEmpty()) {
            // First run: writes the default records. Record 2 holds zeros for faces 0 to 5 and
            // ones for faces 6 and 7, and record 3 holds 4 for every cup.
            saveString = "";
            saveString = saveString + entrantCount + ",";
            saveString = saveString + matchFrames + ",";
            saveString = saveString + proCount + ",";
            saveString = saveString + gameType + ",";
            saveString = saveString + cupInProgress + ",";
            saveString = saveString + roundIndex + ",";
            saveString = saveString + unlockedCups + ",";
            settings.appendRecord(saveString);
            saveString = "0,0,0,0,0,0,1,1,";
            settings.appendRecord(saveString);
            saveString = "4,4,4,4,4,4,";
            settings.appendRecord(saveString);
            settings.appendRecord("1");
            settings.appendRecord("1");
            settings.appendRecord("1");
            settings.appendRecord("P ONE");
            settings.appendRecord("P TWO");
            settings.appendRecord("" + seed);
            settings.appendRecord("" + cupBit);
        }
        // The indexes below assume readAll returns every comma-separated field of every record in
        // order. Fields 0 to 6 come from record 1, 7 to 14 are the face flags, 15 to 20 the cup
        // counters, 21 to 23 the three settings, 24 and 25 the names, 26 the seed and 27 the cup
        // bit.
        savedFields = settings.readAll();
        entrantCount = Integer.valueOf(savedFields[0]);
        matchFrames = Integer.valueOf(savedFields[1]);
        proCount = Integer.valueOf(savedFields[2]);
        gameType = Byte.parseByte(savedFields[3]);
        cupInProgress = Byte.parseByte(savedFields[4]);
        roundIndex = Integer.valueOf(savedFields[5]);
        unlockedCups = Byte.parseByte(savedFields[6]);
        // index walks through the fields that follow the seven progress values.
        byte index = 7;
        for (int k = 0; k < unlockedFaces.length; ++k) {
            unlockedFaces[k] = Byte.parseByte(savedFields[index++]);
        }
        for (int l = 0; l < bestRoundsLeft.length; ++l) {
            bestRoundsLeft[l] = Byte.parseByte(savedFields[index++]);
        }
        soundEffects = Byte.parseByte(savedFields[index++]);
        musicMode = Byte.parseByte(savedFields[index++]);
        detailLevel = Byte.parseByte(savedFields[index++]);
        nameOneSaved = savedFields[index++];
        nameTwoSaved = savedFields[index++];
        // The saved seed is used only while a cup is in progress (cupInProgress 1). This rebuilds
        // the same bracket. Otherwise the time-based seed is kept and the stored field is skipped.
        if (cupInProgress == 1) {
            seed = Integer.valueOf(savedFields[index++]);
        } else {
            index++;
        }
        cupBit = Byte.parseByte(savedFields[index]);
        // The drafts start as the saved names so the keyboard screen shows them.
        nameOneDraft = nameOneSaved;
        nameTwoDraft = nameTwoSaved;
        roundsLeft = 10;
        // cupIndex is the bit position of cupBit; for example, 8 maps to 3. It indexes
        // bestRoundsLeft and the cup titles. Any other value leaves cupIndex unchanged.
        switch (cupBit) {
            case 1:
                cupIndex = 0;
                return;
            case 2:
                cupIndex = 1;
                return;
            case 4:
                cupIndex = 2;
                return;
            case 8:
                cupIndex = 3;
                return;
            case 16:
                cupIndex = 4;
                return;
            case 32:
                cupIndex = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Makes the language picker (screen 39) the first screen, with ten animation slots and soft
     * key text in colour 16777215 inset by 4 and 1 pixels. Setting ready lets paint start drawing.
     */
    private void startIntro() {
        loadStep = 0;
        super.width = getWidth();
        super.height = screenHeight();
        setStep(0);
        screenStart = System.currentTimeMillis();
        super.screen = 39;
        startAnimation((byte) 10, 16777215, 4, 1, 0);
        ready = true;
    }

    /**
     * Paints menu mode (screenMode 0): the loading screen, the splash, the language picker and
     * every layout-driven menu screen. Screen 5 is the table and draws nothing here.
     */
    private final void paintScreen(final Graphics graphics) {
        final int current = super.screen;
        if (current == 5) {
            return;
        }
        switch (current) {
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, super.width, super.height);
                drawOverlay(graphics);
                graphics.setColor(255);
                // The bar grows by barWidth / 13 per finished step, with the division done first;
                // for a barWidth of 136 it grows 10 pixels per step, up to 130.
                graphics.fillRect(super.width / 2 - barWidth / 2, super.height / 2 - barHeight / 2, barWidth / 13 * loadStep, barHeight);
                graphics.setColor(0);
                graphics.drawRect(super.width / 2 - barWidth / 2, super.height / 2 - barHeight / 2, barWidth, barHeight);
                if (loadReset) {
                    loadStep = 0;
                    loadReset = false;
                    return;
                }
                // Running one loading stage per paint keeps each frame short and lets the bar
                // redraw between stages.
                if (loadStep < 13) {
                    loadStage(graphics, loadStep);
                    loadStep++;
                    return;
                }
                // All 13 stages are done: pause for half a second, then show the splash (screen
                // 3).
                if (loadStep == 13 && !loadReset) {
                    pauseBriefly();
                    super.screen = 3;
                    return;
                }
                break;
            case 3:
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, super.width, super.height);
                // The splash clock starts on the first splash frame, not when loading ended.
                if (firstFrame) {
                    screenStart = System.currentTimeMillis();
                    firstFrame = false;
                }
                // Three phases of splashDelay ms each: the first logo, then the publisher logo on
                // background colour 255, then the pool logo. After a third period the soft key
                // label and key handling are added to the last phase.
                if (System.currentTimeMillis() - screenStart < splashDelay * 1) {
                    playerOneLogo.draw(graphics, 3, super.height / 2 - playerOneLogo.frameHeight / 2);
                    return;
                }
                if (System.currentTimeMillis() - screenStart >= splashDelay * 1 && System.currentTimeMillis() - screenStart < splashDelay * 2) {
                    backgroundColor = 255;
                    publisherLogo.draw(graphics, 0, 0);
                    return;
                }
                if (System.currentTimeMillis() - screenStart >= splashDelay * 2) {
                    backgroundColor = 16777215;
                    background.draw(graphics, 0, 0);
                    poolLogo.draw(graphics, super.width / 2 - poolLogo.frameWidth / 2, super.height / 2 - poolLogo.frameHeight / 2);
                    if (System.currentTimeMillis() - screenStart >= splashDelay * 3) {
                        drawOverlay(graphics);
                        drawString(graphics, super.texts[10], textX, super.height - super.lineHeight - textY, textColor);
                        // Only a press whose keyState is exactly 256 leaves the splash. It goes
                        // through -17 to the main menu, and started then lets hideNotify act.
                        if (GameCanvasBase.keyPressed == 1) {
                            if (GameCanvasBase.keyState == 256) {
                                handleAction(-17);
                                started = true;
                                saveScreen();
                            }
                            GameCanvasBase.keyPressed = 0;
                        }
                        return;
                    }
                }
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 37:
            case 38:
            case 40:
            case 41:
            case 42: {
                drawBackground(graphics);
                drawGameHud(graphics);
                handleKeys();
                updateAnims();
                final int now = super.screen;
                // updateMusic is skipped on these screens, so arriving at one of them does not
                // start the looping track.
                if (now != 5 && now != 37 && now != 32 && now != 18 && now != 16 && now != 20 && now != 42 && now != 21) {
                    updateMusic();
                }
                break;
            }
            case 39: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, super.width, super.height);
                drawOverlay(graphics);
                final int rowHeight = super.lineHeight;
                // Five language rows, 4 pixels apart, starting at y 56; the chosen row is drawn in
                // colour 15597568.
                for (int i = 0; i < 5; i++) {
                    if (languageIndex == i) {
                        graphics.setColor(0);
                        drawText(graphics, languageNames[i], 56 + i * (rowHeight + 4), 15597568);
                    } else {
                        drawText(graphics, languageNames[i], 56 + i * (rowHeight + 4), 0);
                    }
                }
                final int keyY = super.height - rowHeight;
                drawLabel(graphics, selectLabels[languageIndex], 2, keyY, 0);
                drawLabel(graphics, exitLabels[languageIndex], super.width - graphics.getFont().stringWidth(exitLabels[languageIndex]), keyY, 0);
                // Bits 1 and 2 move the choice back and forward within 0 to 4. Clearing keyPressed
                // makes each press move one row.
                if (GameCanvasBase.keyPressed == 1) {
                    if ((GameCanvasBase.keyState & 1) == 1) {
                        GameCanvasBase.keyPressed = 0;
                        if (languageIndex > 0) {
                            languageIndex--;
                        }
                    } else if ((GameCanvasBase.keyState & 2) == 2) {
                        GameCanvasBase.keyPressed = 0;
                        if (languageIndex < 4) {
                            languageIndex++;
                        }
                    }
                }
                // Fire (0x10) or the left soft key (0x100) moves on to loading (screen 2), so the
                // texts are read in the chosen language. The right soft key (0x200) asks run to
                // exit.
                if ((GameCanvasBase.keyState & 0x10) != 16 && (GameCanvasBase.keyState & 0x100) != 256) {
                    if ((GameCanvasBase.keyState & 0x200) == 512) {
                        quitRequested = true;
                        return;
                    }
                    break;
                }
                super.screen = 2;
                loadReset = false;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Puts match and menu state back to defaults when returning to the main menu. Unlike
     * resetShot, it leaves the table alone.
     */
    private static void resetMatch() {
        roundsLeft = 10;
        creditsTimer = 0L;
        freshName = true;
        gameMode = 0;
        p1Face = -1;
        p2Face = -1;
        winCount = 0;
        lossCount = 0;
        scrollVelX = 0;
        scrollVelY = 0;
        selectedOpponentIndex = 6;
        practiceMode = false;
        editingPlayerTwo = false;
        for (int i = 0; i < 8; i++) {
            randomRoll[i] = (byte) randomRange(0, 4);
        }
        selectedKey = 33;
        keyCursor = 33;
    }

    /**
     * Every screen draws the background; the main menu (4) and the options menu (16) also draw the
     * top logo.
     */
    private void drawBackground(final Graphics graphics) {
        final int current = super.screen;
        if (current != 4 && current != 16) {
            background.draw(graphics, 0, 0);
            return;
        }
        background.draw(graphics, 0, 0);
        topLogo.draw(graphics, 4, 0);
    }

    /**
     * Records the current screen and selection for restoreScreen.
     */
    private final void saveScreen() {
        savedScreen = super.screen;
        savedSelection = animSelection;
    }

    private final void restoreScreen() {
        super.screen = savedScreen;
        animSelection = savedSelection;
    }

    /**
     * Ends an exit animation so that handleKeys accepts list input again.
     */
    private static void clearPending() {
        actionCode = -1;
        actionTimestamp = 0L;
        scrollOffset = 0;
        scrollDone = false;
    }

    /**
     * Restarts the slide-in. Every slot goes back to sine index 20 with a staggered delay of 2 +
     * 4i frames, so slot 0 starts after 2 frames and slot 3 after 14. updateAnims then adds 5 per
     * frame, reaching 90 after 14 more frames.
     */
    private static void initAnims() {
        byte delay = 2;
        for (int i = 0; i < animCount; ++i) {
            animOffsets[i] = 20;
            animTimers[i] = delay;
            delay += 4;
        }
    }

    /**
     * Allocates count + 1 animation slots and sets the soft key style. The padding is added to the
     * base class metrics, so each call makes them larger again.
     */
    private final void startAnimation(final byte count, final int color, final int x, final int y, final int padding) {
        animOffsets = new int[count + 1];
        animTimers = new byte[count + 1];
        animCount = count;
        initAnims();
        textX = x;
        textY = y;
        textColor = color;
        animSelection = 0;
        layoutIndex = 0;
        super.lineHeight += padding;
        super.textOffsetY += padding;
        super.textPad += padding;
    }

    /**
     * Draws the part of a menu screen other than the item list, chosen by the layout's content id.
     * Some content ids also run an action directly.
     */
    private final void drawScreenContent(final Graphics graphics, final int index) {
        final int rowHeight = super.lineHeight;
        beginFrame(graphics);
        drawOverlay(graphics);
        switch (index) {
            case 0:
                menuTop = 75;
                break;
            case 1: {
                final int screenBottom = super.height;
                // The credits are wrapped only once and then cached.
                if (creditLines == null) {
                    creditLines = wrapText(smallFont, super.texts[80], super.width - 4);
                }
                // A zero timer starts a new 20-second scroll on the next frame.
                if (creditsTimer == 0L) {
                    creditsTimer = System.currentTimeMillis();
                    break;
                }
                if (System.currentTimeMillis() < creditsTimer + 20000 && creditLines != null) {
                    final int endY = -creditLines.length * 8;
                    // The block moves from the bottom of the screen to 8 pixels per line above the
                    // top. For a 208-pixel screen and 10 lines it starts at 208, ends at -80 and
                    // is at 64 after 10 s.
                    final int offsetY = interpolate(System.currentTimeMillis(), creditsTimer, 20000, screenBottom, endY);
                    for (int i = 0; i < creditLines.length; i++) {
                        final int lineWidth = smallFont.stringWidth(creditLines[i]);
                        smallFont.drawString(graphics, creditLines[i], super.width / 2 - lineWidth / 2, 10 + i * 8 + offsetY);
                    }
                    break;
                }
                // After 20 s the timer is cleared, so the credits roll again.
                creditsTimer = 0L;
                break;
            }
            case 2: {
                final int faceWidth = faces.frameWidth;
                // Eight faces in rows of 3, 3 and 2: left, centre and right columns, then left and
                // right on the last row. handleKeys moves through the same grid.
                final int[] faceX = {10, super.width / 2 - faceWidth / 2, super.width - 10 - faceWidth, 10,
                        super.width / 2 - faceWidth / 2, super.width - 10 - faceWidth, 10, super.width - 10 - faceWidth};
                final int nameY = super.height - 50;
                final int labelY = nameY - 10;
                final int[] faceY = {20, 20, 20, 80, 80, 80, 140, 140};
                for (int i = 0; i < 8; i++) {
                    faces.drawFrame(graphics, i, faceX[i], faceY[i]);
                    profileBox.draw(graphics, faceX[i] - 2, faceY[i] - 2);
                    // Locked faces get a padlock, and the grid navigation skips them.
                    if (unlockedFaces[i] == 0) {
                        padlock.draw(graphics, faceX[i] + 21, faceY[i] + 12);
                    }
                }
                final int titleWidth = ptsFont.stringWidth(super.texts[54]);
                smallFont.drawString(graphics, super.texts[54], super.width / 2 - titleWidth / 2, 5);
                final int labelWidth = ptsFont.stringWidth(super.texts[46]);
                smallFont.drawString(graphics, super.texts[46], super.width / 2 - labelWidth / 2, labelY);
                final int nameWidth = ptsFont.stringWidth(nicknames[selectedOpponentIndex]);
                smallFont.drawString(graphics, nicknames[selectedOpponentIndex], super.width / 2 - nameWidth / 2, nameY);
                chalk.drawAnimated(graphics, faceX[selectedOpponentIndex] + 10, faceY[selectedOpponentIndex] + 10);
                break;
            }
            case 4: {
                // Bracket: one column per round plus the winner's column, with slots starting at
                // entrantCount and halving for each column. For 8 entrants treeHeight is 88, and
                // the box pairs sit 23 pixels apart starting at y 11.
                final int columns = roundsTotal + 1;
                int slots = entrantCount;
                final int treeHeight = 24 * (slots >> 1) - 8;
                // One step of a pending scroll: 5 pixels per frame along one axis until the
                // velocity is used up. The offsets never go above 0, so the view cannot move past
                // the first column or row.
                if (scrolling) {
                    if (scrollVelX != 0) {
                        if (scrollVelX > 0) {
                            scrollX += 5;
                            scrollVelX -= 5;
                        } else {
                            scrollX -= 5;
                            scrollVelX += 5;
                        }
                        if (scrollX > 0) {
                            scrollVelX = 0;
                            scrollX = 0;
                        }
                    } else if (scrollVelY != 0) {
                        if (scrollVelY > 0) {
                            scrollY += 5;
                            scrollVelY -= 5;
                        } else {
                            scrollY -= 5;
                            scrollVelY += 5;
                        }
                        if (scrollY > 0) {
                            scrollVelY = 0;
                            scrollY = 0;
                        }
                    } else {
                        scrolling = false;
                    }
                }
                int lineY = 0;
                for (int column = 0; column < columns; column++) {
                    for (int row = 0; row < slots >> 1; row++) {
                        final int boxY = (treeHeight / (slots >> 1) + 1) * row + (treeHeight >> 1) / (slots >> 1) + scrollY;
                        final int boxX = 4 + scrollX + 65 * column;
                        graphics.setColor(158, 0, 158);
                        // Pairs that are off screen are skipped, but their connector lines are
                        // still drawn.
                        if (boxY < super.height && boxX < super.width && boxY > -24 && boxX > -50) {
                            final int upperState;
                            // The box colour follows the result of drawOpponentSlot: 1 for a named
                            // pro, 2 for the player.
                            if ((upperState = drawOpponentSlot(graphics, column, row * 2, boxX, boxY)) == 1) {
                                graphics.setColor(255, 0, 0);
                            } else if (upperState == 2) {
                                graphics.setColor(0, 0, 255);
                            }
                            graphics.drawRect(boxX, boxY, 50, 8);
                            final int lowerState;
                            if ((lowerState = drawOpponentSlot(graphics, column, row * 2 + 1, boxX, boxY + 8 + 2)) == 1) {
                                graphics.setColor(255, 0, 0);
                            } else if (lowerState == 2) {
                                graphics.setColor(0, 0, 255);
                            } else {
                                graphics.setColor(158, 0, 158);
                            }
                            graphics.drawRect(boxX, boxY + 8 + 2, 50, 8);
                        }
                        graphics.setColor(0);
                        lineY = boxY + 9;
                        // Connector lines: a stub to the right of each pair, longer before the
                        // final column; a stub on the left from the previous round; and a vertical
                        // line joining each even row to the next.
                        if (column == columns - 2) {
                            graphics.drawLine(boxX + 50, lineY, boxX + 50 + 15, lineY);
                        } else {
                            graphics.drawLine(boxX + 50, lineY, boxX + 50 + 7, lineY);
                        }
                        if (column != 0) {
                            graphics.drawLine(boxX - 7, lineY, boxX, lineY);
                        }
                        if ((1 & row) == 0 && row != slots >> 1 && column != columns - 2) {
                            graphics.drawLine(boxX + 50 + 7, lineY, boxX + 50 + 7,
                                    scrollY + 8 + ((treeHeight / (slots >> 1) + 1) * (row + 1) + (treeHeight >> 1) / (slots >> 1)) + 1);
                        }
                    }
                    // The winner's box is drawn at the last column; drawOpponentSlot shows a name
                    // there only after the final has been played.
                    if (column == columns - 1) {
                        final int winnerX = scrollX + 4 + 65 * column;
                        graphics.setColor(255, 0, 0);
                        graphics.drawRect(winnerX, lineY - 4, 50, 8);
                        drawOpponentSlot(graphics, column, 0, winnerX, lineY - 4);
                    }
                    graphics.drawImage(gradientImage, 0, super.height - 20, 0);
                    slots >>= 1;
                }
                graphics.drawImage(gradientImage, 0, smallFont.frameHeight - 18, 0);
                // The cup title is text 62 + cupIndex.
                final String title = super.texts[62 + cupIndex];
                smallFont.drawString(graphics, title, super.width / 2 - smallFont.stringWidth(title) / 2, 1);
                break;
            }
            case 5: {
                String subtitle = "";
                String heading;
                // The cup heading counts down: 3 rounds to go uses text 56, 2 uses text 57, the
                // final uses text 58, and earlier rounds use text 55 with the round number.
                // roundsTotal - roundIndex counts the match about to be played.
                if (!practiceMode && gameMode == 31) {
                    if (roundsTotal - roundIndex == 3) {
                        heading = super.texts[56];
                        subtitle = super.texts[58];
                    } else if (roundsTotal - roundIndex == 2) {
                        heading = super.texts[57];
                        subtitle = super.texts[58];
                    } else if (roundsTotal - roundIndex == 1) {
                        heading = super.texts[58];
                    } else {
                        heading = super.texts[55];
                        subtitle = "" + (roundIndex + 1);
                    }
                } else {
                    heading = super.texts[35];
                    subtitle = super.texts[36];
                }
                final int headingWidth = poolFont.stringWidth(heading);
                final int subtitleWidth = poolFont.stringWidth(subtitle);
                menuBalls.drawFrame(graphics, 0, 5, 2);
                menuBalls.drawFrame(graphics, 0, super.width - 5 - menuBalls.frameWidth, 2);
                poolFont.drawString(graphics, heading, super.width / 2 - headingWidth / 2, 10);
                poolFont.drawString(graphics, subtitle, super.width / 2 - subtitleWidth / 2, 10 + poolFont.frameHeight);
                characterFrame.draw(graphics, 10, 69);
                faces.drawFrame(graphics, p1Face, 15, 74);
                poolFont.drawString(graphics, nameOneSaved, 10, 52);
                final int frameY = super.height / 2;
                final int frameX = super.width - characterFrame.frameWidth - 10;
                characterFrame.draw(graphics, frameX, frameY);
                faces.drawFrame(graphics, p2Face, frameX + 5, frameY + 5);
                versus.draw(graphics, super.width / 2 - versus.frameWidth / 2, super.height / 2);
                // The player's next opponent is slot 1 in the first round, and entry 1 of the
                // previous round's winners after that, because the player always sits in slot 0. A
                // named pro's face is used for player two and unlocked on meeting them; any other
                // opponent gets face 7.
                if (!practiceMode && gameMode == 31) {
                    if (roundIndex == 0) {
                        selectedOpponent = opponentNames[1];
                    } else {
                        final int opponent = ((Integer) opponentLists[roundIndex - 1].elementAt(1)).intValue();
                        selectedOpponent = opponentNames[opponent];
                    }
                    p2Face = 7;
                    if (selectedOpponent.charAt(0) == '|') {
                        for (int k = 0; k < nicknames.length; k++) {
                            if (selectedOpponent.equals(nicknames[k])) {
                                unlockedFaces[k] = 1;
                                p2Face = k;
                                break;
                            }
                        }
                    }
                }
                // Against the computer, the opponent's name and the match length are shown, with
                // text 126 or 127 chosen by whether there is more than one frame. Two-player mode
                // shows the second saved name instead.
                if (gameMode != 29) {
                    int textIndex = 126;
                    if (matchFrames > 1) {
                        textIndex++;
                    }
                    final String frames = matchFrames + " " + super.texts[textIndex];
                    final int opponentWidth = poolFont.stringWidth(selectedOpponent);
                    poolFont.drawString(graphics, selectedOpponent, frameX + characterFrame.frameWidth - opponentWidth, frameY + characterFrame.frameHeight + 3);
                    poolFont.drawString(graphics, frames, 10, frameY + characterFrame.frameHeight - 10);
                    break;
                }
                final int nameWidth = poolFont.stringWidth(nameTwoSaved);
                poolFont.drawString(graphics, nameTwoSaved, frameX + characterFrame.frameWidth - nameWidth, frameY + characterFrame.frameHeight + 3);
                break;
            }
            case 7:
                drawText(graphics, "<Insert Game Here>", 80, 16777215);
                break;
            case 8: {
                String name;
                int ball;
                // Result screen: after a loss it names player two and shows their face, otherwise
                // player one.
                if (lossCount > 0) {
                    name = playerNames[1];
                    ball = p2Face;
                } else {
                    name = playerNames[0];
                    ball = p1Face;
                }
                final String message = super.texts[61];
                final String[] lines = wrapText(poolFont, message, super.width);
                for (int l = 0; l < lines.length; ++l) {
                    final int lineWidth = poolFont.stringWidth(lines[l]);
                    poolFont.drawString(graphics, lines[l], super.width / 2 - lineWidth / 2, 20 + l * poolFont.frameHeight);
                }
                final int nameWidth = poolFont.stringWidth(name);
                poolFont.drawString(graphics, name, super.width / 2 - nameWidth / 2, 68);
                final int labelWidth = poolFont.stringWidth(super.texts[8]);
                poolFont.drawString(graphics, super.texts[8], super.width / 2 - labelWidth / 2, 84);
                characterFrame.draw(graphics, super.width / 2 - characterFrame.frameWidth / 2, 100);
                faces.drawFrame(graphics, ball, super.width / 2 - faces.frameWidth / 2, 105);
                break;
            }
            case 9:
                menuTop = 23;
                // Cup menu padlocks. For game 8, the second and third cups need bits 1 and 2; for
                // game 9 they need bits 8 and 16. The first cup of each list has no lock.
                if (gameType == 8) {
                    if ((unlockedCups & 1) != 1) {
                        padlock.draw(graphics, 1, menuTop + 48);
                    }
                    if ((unlockedCups & 2) != 2) {
                        padlock.draw(graphics, 1, menuTop + 96);
                    }
                    break;
                }
                if ((unlockedCups & 8) != 8) {
                    padlock.draw(graphics, 1, menuTop + 48);
                }
                if ((unlockedCups & 0x10) != 16) {
                    padlock.draw(graphics, 1, menuTop + 96);
                }
                break;
            case 11: {
                int keyX = 20;
                int keyY = 41;
                final int nameY = super.height - 50;
                poolFont.drawString(graphics, super.texts[27] + ":", 20, 19);
                graphics.setColor(255, 255, 255);
                graphics.drawRoundRect(14, 37, super.width - 30, super.height / 2, 10, 10);
                graphics.setColor(50, 120, 30);
                // Positions 59 and 60, past the letters, are the space and delete keys, codes 2
                // and 3.
                selectedKey = keyCursor;
                if (keyCursor == 59) {
                    selectedKey = 2;
                }
                if (keyCursor == 60) {
                    selectedKey = 3;
                }
                // Letters are placed 18 pixels apart and wrap to a new row 20 pixels down once x
                // passes width - 30. At width 176 that gives rows of 8, which matches the up and
                // down step of 8 in handleKeys.
                for (int key = 33; key < 59; key++) {
                    final String letter = "" + (char) (key + 32);
                    if (selectedKey == key) {
                        final int keyWidth = poolFont.charWidth(key);
                        graphics.setColor(8896751);
                        graphics.fillRoundRect(keyX - 2, keyY - 4, keyWidth + 3, 20, 10, 10);
                        graphics.setColor(255, 255, 255);
                        graphics.drawRoundRect(keyX - 2, keyY - 4, keyWidth + 3, 20, 10, 10);
                    }
                    poolFont.drawString(graphics, letter, keyX, keyY);
                    if ((keyX += 18) > super.width - 30) {
                        keyY += 20;
                        keyX = 20;
                    }
                }
                // keys 2 and 3 are space and delete
                for (int key = 2; key < 4; key++) {
                    if (selectedKey == key) {
                        final int keyWidth = poolFont.charWidth(key);
                        graphics.setColor(8896751);
                        graphics.fillRoundRect(keyX - 3, keyY - 4, keyWidth + 6, 20, 10, 10);
                        graphics.setColor(255, 255, 255);
                        graphics.drawRoundRect(keyX - 3, keyY - 4, keyWidth + 6, 20, 10, 10);
                    }
                    final String letter = "" + (char) (key + 32);
                    poolFont.drawString(graphics, letter, keyX, keyY);
                    keyX += 18;
                }
                graphics.setColor(8896751);
                graphics.fillRoundRect(super.width / 2 - 75, nameY, 150, 24, 20, 20);
                graphics.setColor(255, 255, 255);
                graphics.drawRoundRect(super.width / 2 - 75, nameY, 150, 24, 20, 20);
                // Shows whichever draft is being edited.
                if (!editingPlayerTwo) {
                    final int nameWidth = poolFont.stringWidth(nameOneDraft);
                    poolFont.drawString(graphics, nameOneDraft, super.width / 2 - nameWidth / 2, nameY + 5);
                    break;
                }
                final int nameWidth = poolFont.stringWidth(nameTwoDraft);
                poolFont.drawString(graphics, nameTwoDraft, super.width / 2 - nameWidth / 2, nameY + 5);
                break;
            }
            case 12: {
                menuTop = 23;
                // Rack preview: the 15 positions from PoolTable.triangleOrder for item 0 and the 9
                // from nineBallOrder otherwise, at x = 24 * column - 12 * row and y = 20 * row
                // from the rack origin. Ball 8 gets numbered frame 7, lower balls frame 3 and
                // higher balls frame 2.
                final int rackX = super.width / 2 - headerNumbers.frameWidth / 2;
                final int rackY = super.width / 2 - headerNumbers.frameWidth / 2;
                if (super.screen == 7) {
                    if (animSelection == 0) {
                        for (int n = 0; n < 15; n++) {
                            final int ball;
                            if ((ball = PoolTable.triangleOrder[n]) == 8) {
                                headerNumbers.drawFrame(graphics, 7, rackX + 24 * PoolTable.triangleCol[n] - 12 * PoolTable.triangleRow[n], rackY + PoolTable.triangleRow[n] * 10 * 2);
                            } else {
                                int frame;
                                if (ball < 8) {
                                    frame = 3;
                                } else {
                                    frame = 2;
                                }
                                headerBalls.drawFrame(graphics, frame, rackX + 24 * PoolTable.triangleCol[n] - 12 * PoolTable.triangleRow[n], rackY + PoolTable.triangleRow[n] * 10 * 2);
                            }
                        }
                        break;
                    }
                    for (int n = 0; n < 9; n++) {
                        headerNumbers.drawFrame(graphics, PoolTable.nineBallOrder[n] - 1, rackX + 24 * PoolTable.nineBallCol[n] - 12 * PoolTable.nineBallRow[n], rackY + PoolTable.nineBallRow[n] * 10 * 2);
                    }
                }
                break;
            }
            case 13: {
                // Trophy frame 1 when eightBall is set, otherwise frame 0.
                if (eightBall) {
                    final int trophyX = super.width / 2 - trophies.frameWidth / 2;
                    trophies.drawFrame(graphics, 1, trophyX, 56);
                } else {
                    final int trophyX = super.width / 2 - trophies.frameWidth / 2;
                    trophies.drawFrame(graphics, 0, trophyX, 56);
                }
                final String caption = super.texts[59] + "!";
                final int captionWidth = poolFont.stringWidth(caption);
                poolFont.drawString(graphics, caption, super.width / 2 - captionWidth / 2, 20);
                break;
            }
            case 14: {
                final int cueX = super.width - lostGameCue.frameWidth;
                final int cueY = super.height - super.height / 4;
                final int ballY = cueY - trophyBalls.frameHeight / 2;
                final int ballX = cueX + 10;
                final int ballsY = ballY - 10;
                final int ballsLeft = super.width - super.width / 3;
                trophyBalls.draw(graphics, ballsLeft, ballsY);
                lostGameCue.draw(graphics, cueX, cueY);
                lostGameBall.draw(graphics, ballX, ballY);
                final String caption = super.texts[60];
                final int captionWidth = poolFont.stringWidth(caption);
                poolFont.drawString(graphics, caption, super.width / 2 - captionWidth / 2, super.height / 2 - 20);
                break;
            }
            case 15:
                // Help page text 69 + pageIndex, with the page counter and arrows.
                drawWrappedText(graphics, super.texts[69 + pageIndex], pageCount, 5);
                break;
            case 16: {
                menuTop = 75;
                final int titleWidth = poolFont.stringWidth(super.texts[68]);
                poolFont.drawString(graphics, super.texts[68], super.width / 2 - titleWidth / 2, 23);
                break;
            }
            case 17: {
                // Profile of p2Face: the name at text 14 + face, and five texts per face starting
                // at 86 + 5 * face. Two-player mode has no profile, and the match starts at once
                // through -19.
                if (gameMode == 28) {
                    drawString(graphics, super.texts[3], super.width - super.font.stringWidth(super.texts[3]) - textX,
                            super.height - rowHeight - textY, textColor);
                }
                if (gameMode == 29) {
                    handleAction(-19);
                    break;
                }
                final int boxHeight = profileBox.frameHeight;
                final int boxWidth = profileBox.frameWidth;
                final int panelHeight = statsPanel.frameHeight;
                final int panelY = 5 + boxHeight + 4;
                final int nameX = 5 + boxWidth + 5;
                final int headingY = panelY + 1;
                // Values are indented past the wider of labels 84 and 82.
                final int valueX = 7 + smallFont.stringWidth(super.texts[84]) + 2;
                final int altValueX = 7 + smallFont.stringWidth(super.texts[82]) + 2;
                final int statsY = panelY + panelHeight + 4;
                statsPanel.draw(graphics, 5, panelY);
                final int step = smallFont.frameHeight + 1;
                profileBox.draw(graphics, 5, 5);
                faces.drawFrame(graphics, p2Face, 7, 7);
                poolFont.drawString(graphics, super.texts[14 + p2Face], nameX, 5);
                smallFont.drawString(graphics, super.texts[89 + p2Face * 5], nameX, 45);
                statsPanel.draw(graphics, 5, panelY);
                poolFont.drawString(graphics, super.texts[81], 7, headingY);
                smallFont.drawString(graphics, super.texts[82], 7, statsY);
                if (valueX > altValueX) {
                    smallFont.drawString(graphics, super.texts[86 + p2Face * 5], valueX, statsY);
                } else {
                    smallFont.drawString(graphics, super.texts[86 + p2Face * 5], altValueX, statsY);
                }
                final int styleY = statsY + step + 2;
                smallFont.drawString(graphics, super.texts[83], 7, styleY);
                // Each wrapped value pushes the next label down by its number of lines.
                final String[] styleLines = wrapText(smallFont, super.texts[87 + p2Face * 5], 120);
                for (int n = 0; n < styleLines.length; n++) {
                    smallFont.drawString(graphics, styleLines[n], valueX, styleY + n * step);
                }
                final int shotY = styleY + step * styleLines.length + 2;
                smallFont.drawString(graphics, super.texts[84], 7, shotY);
                final String[] shotLines = wrapText(smallFont, super.texts[88 + p2Face * 5], 120);
                for (int n = 0; n < shotLines.length; n++) {
                    smallFont.drawString(graphics, shotLines[n], valueX, shotY + n * step);
                }
                final int weakY = shotY + step * shotLines.length + 2;
                smallFont.drawString(graphics, super.texts[85], 7, weakY);
                final String[] weakLines = wrapText(smallFont, super.texts[90 + p2Face * 5], 120);
                for (int n = 0; n < weakLines.length; n++) {
                    smallFont.drawString(graphics, weakLines[n], valueX, weakY + n * step);
                }
                break;
            }
            case 18:
                menuTop = 75;
                topLogo.draw(graphics, 4, 0);
                drawWrappedText(graphics, super.texts[79], 0, menuTop);
                break;
            case 19: {
                final int titleX = super.width / 2 - poolFont.stringWidth(super.texts[13]) / 2;
                poolFont.drawString(graphics, super.texts[13], titleX, menuTop - 35);
                break;
            }
            case 20:
                menuTop = 75;
                break;
            case 21: {
                String cupName = null;
                // Cups 4 and 32 finish at once: -26 when roundIndex has reached roundsTotal,
                // otherwise -33.
                switch (cupBit) {
                    case 1:
                        cupName = super.texts[63];
                        break;
                    case 2:
                        cupName = super.texts[64];
                        break;
                    case 4:
                        if (roundsTotal - roundIndex == 0) {
                            handleAction(-26);
                            break;
                        }
                        handleAction(-33);
                        break;
                    case 8:
                        cupName = super.texts[66];
                        break;
                    case 16:
                        cupName = super.texts[67];
                        break;
                    case 32:
                        if (roundsTotal - roundIndex == 0) {
                            handleAction(-26);
                            break;
                        }
                        handleAction(-33);
                        break;
                    default:
                        break;
                }
                if (cupName != null) {
                    // Texts 128 and 129 plus the cup name are shown only if this cup's bit is not
                    // yet in unlockedCups. Once it is set, -26 or -33 runs directly.
                    if ((unlockedCups & cupBit) != cupBit) {
                        // A roundsLeft below 3 means the player came within two rounds of the end.
                        // The screen then announces the unlock and waits for fire, which runs the
                        // screen's own action: -26 on screen 40, -33 on screen 41.
                        if (roundsLeft < 3) {
                            final int firstWidth = poolFont.stringWidth(super.texts[128]);
                            poolFont.drawString(graphics, super.texts[128], super.width / 2 - firstWidth / 2, 20);
                            final int secondWidth = poolFont.stringWidth(super.texts[129]);
                            poolFont.drawString(graphics, super.texts[129], super.width / 2 - secondWidth / 2, 36);
                            // split the cup name at its first space
                            final String[] words = {"", ""};
                            byte word = 0;
                            boolean splitPending = true;
                            for (int n = 0; n < cupName.length(); n++) {
                                final char letter;
                                if ((letter = cupName.charAt(n)) == ' ' && splitPending) {
                                    word++;
                                    splitPending = false;
                                } else {
                                    words[word] = words[word] + letter;
                                }
                            }
                            final int wordWidth = poolFont.stringWidth(words[0]);
                            poolFont.drawString(graphics, words[0], super.width / 2 - wordWidth / 2, 60);
                            final int secondWordWidth = poolFont.stringWidth(words[1]);
                            poolFont.drawString(graphics, words[1], super.width / 2 - secondWordWidth / 2, 76);
                            break;
                        }
                        handleAction(-33);
                        break;
                    }
                    if (roundsLeft < 3) {
                        handleAction(-26);
                        break;
                    }
                    handleAction(-33);
                }
                break;
            }
            default:
                menuTop = 75;
                break;
        }
        endFrame(graphics);
    }

    // fixed-point linear step from start to end over duration
    private static int interpolate(final long now, final long begin, final int duration, final int start, final int end) {
        // Elapsed time first becomes a fraction of 256. From 208 to -80 over 20000 ms, at 10000 ms
        // the fraction is 128; (208 + 80) * 128 >> 8 = 144, and the result is 64. Past the
        // duration the value keeps moving beyond end.
        final long step = (start - end) * ((now - begin << fixedShift) / duration);
        return start - (int) (step >> fixedShift);
    }

    /**
     * Called after roundIndex has been advanced; fills opponentLists[roundIndex - 1] with that
     * round's winners. There are 2^(roundsTotal - roundIndex) winners, which is 4 after round 1
     * with 8 entrants. A win puts the player (index 0) first, a first-round loss puts the first
     * opponent (index 1) first, and assignPair decides the other pairs.
     */
    private void assignOpponents(final boolean won) {
        int pairs = 1;
        int size = 1;
        final int remaining = roundsTotal - roundIndex;
        for (int i = 0; i < remaining; i++) {
            pairs = size <<= 1;
        }
        int start;
        if (won) {
            opponentLists[roundIndex - 1].addElement(new Integer(0));
            start = 1;
        } else if (roundIndex == 1) {
            opponentLists[roundIndex - 1].addElement(new Integer(1));
            start = 1;
        } else {
            start = 0;
        }
        for (int j = start; j < pairs; j++) {
            assignPair(nicknames, j, won);
        }
    }

    /**
     * Picks the winner of one pair and appends it. The generator is reseeded on every call, so the
     * outcome depends only on seed and the pair's contents, and a resumed cup rebuilds the same
     * bracket.
     */
    private final int assignPair(final String[] names, final int pair, final boolean won) {
        random.setSeed(seed);
        if (roundIndex == 1) {
            // A pair holding one of the first six named pros always advances the pro. Names are
            // compared by identity, which works because the bracket holds the same String objects
            // as nicknames.
            for (int i = 5; i >= 0; i--) {
                if (opponentNames[pair * 2] == names[i]) {
                    opponentLists[roundIndex - 1].addElement(new Integer(pair * 2));
                    return 1;
                }
                if (opponentNames[pair * 2 + 1] == names[i]) {
                    opponentLists[roundIndex - 1].addElement(new Integer(pair * 2 + 1));
                    return 1;
                }
            }
            Integer winner;
            // Otherwise won = false always advances the second slot, and won = true flips a coin.
            if (!won) {
                winner = new Integer(pair * 2 + 1);
            } else if (randomRange(0, 1) == 1) {
                winner = new Integer(pair * 2);
            } else {
                winner = new Integer(pair * 2 + 1);
            }
            opponentLists[roundIndex - 1].addElement(winner);
            return 0;
        }
        // Later rounds apply the same rules to the previous round's winners at entries 2 * pair
        // and 2 * pair + 1.
        for (int j = 5; j >= 0; j--) {
            if (opponentNames[((Integer) opponentLists[roundIndex - 2].elementAt(pair * 2)).intValue()] == names[j]) {
                opponentLists[roundIndex - 1].addElement(opponentLists[roundIndex - 2].elementAt(pair * 2));
                return 1;
            }
            if (opponentNames[((Integer) opponentLists[roundIndex - 2].elementAt(pair * 2 + 1)).intValue()] == names[j]) {
                opponentLists[roundIndex - 1].addElement(opponentLists[roundIndex - 2].elementAt(pair * 2 + 1));
                return 1;
            }
        }
        int slot;
        if (!won) {
            slot = pair * 2 + 1;
        } else if (randomRange(0, 1) == 1) {
            slot = pair * 2;
        } else {
            slot = pair * 2 + 1;
        }
        opponentLists[roundIndex - 1].addElement(opponentLists[roundIndex - 2].elementAt(slot));
        return 0;
    }

    // returns 1 for a named pro, 2 for the player, 0 otherwise
    private final int drawOpponentSlot(final Graphics graphics, final int column, final int slot, final int x, final int y) {
        int state = 0;
        // Column 0 lists the original entrants. A later column shows its winners only once that
        // round has been played (column <= roundIndex); unplayed columns stay blank and return
        // state 0.
        if (column == 0) {
            for (int i = 0; i < nicknames.length; ++i) {
                if (nicknames[i] == opponentNames[slot]) {
                    state = 1;
                    break;
                }
            }
            if (opponentNames[slot] == nameOneSaved) {
                state = 2;
            }
            smallFont.drawString(graphics, opponentNames[slot], x + 2, y);
            return state;
        }
        if (column <= roundIndex) {
            for (int j = 0; j < nicknames.length; ++j) {
                if (nicknames[j] == opponentNames[((Integer) opponentLists[column - 1].elementAt(slot)).intValue()]) {
                    state = 1;
                    break;
                }
            }
            if (opponentNames[((Integer) opponentLists[column - 1].elementAt(slot)).intValue()] == nameOneSaved) {
                state = 2;
            }
            smallFont.drawString(graphics, opponentNames[((Integer) opponentLists[column - 1].elementAt(slot)).intValue()], x + 2, y);
            return state;
        }
        return state;
    }

    /**
     * Draws a menu screen from its layout row. The item list uses style 1 (one line per item, 18
     * pixels apart) or style 2 (two-line cup entries, 48 apart), then the content and the soft key
     * labels are drawn. While an action is pending, the exit animation replaces the idle list.
     */
    private void drawGameHud(final Graphics graphics) {
        final int[] layout = screenLayouts[layoutIndex];
        beginFrame(graphics);
        graphics.setFont(Font.getFont(64, 1, 8));
        drawOverlay(graphics);
        if (layout[7] != 0) {
            switch (layout[8]) {
                case 1: {
                    if (actionCode != -1) {
                        // Exit phase 1: the unselected items slide off to the right while the
                        // chosen one stays centred. Item i reads slot count - i, so lower items,
                        // which have shorter delays, leave first. scrollDone stays false while any
                        // item is still left of the right edge.
                        if (!scrollDone) {
                            scrollDone = true;
                            for (int i = 0; i < layout[7]; ++i) {
                                final int textWidth = poolFont.stringWidth(super.texts[layout[9 + 2 * i]]);
                                if (i != animSelection) {
                                    int left;
                                    if ((left = super.width / 2 - textWidth / 2) < 10) {
                                        left = 10;
                                    }
                                    // x = width - 263 + left + sine. Because left is at least 10,
                                    // a sine value of 256 always carries the item past the right
                                    // edge.
                                    final int offset = 263 - left - sinTable[animOffsets[layout[7] - i]];
                                    poolFont.drawString(graphics, super.texts[layout[9 + 2 * i]], super.width - offset, menuTop + 18 * i);
                                    if (super.width - offset < super.width) {
                                        scrollDone = false;
                                    }
                                } else {
                                    poolFont.drawString(graphics, super.texts[layout[9 + 2 * animSelection]], super.width / 2 - textWidth / 2,
                                            menuTop + 18 * animSelection);
                                }
                            }
                            final int selectedWidth = poolFont.stringWidth(super.texts[layout[9 + 2 * animSelection]]);
                            spinBall.drawAnimated(graphics, super.width / 2 - selectedWidth / 2 - 20, menuTop + 18 * animSelection);
                            spinBall.drawAnimated(graphics, super.width / 2 + selectedWidth / 2 + 10, menuTop + 18 * animSelection);
                            break;
                        }
                        // Exit phase 2: the chosen label loses one character from each end per
                        // step while the balls on either side close in. A 7-letter label goes to
                        // 5, 3, 1 and then 0 letters; on the empty label the pending action runs
                        // and the pending state is cleared.
                        final int slide = 256 - sinTable[animOffsets[animSelection]];
                        final String label = super.texts[layout[9 + 2 * animSelection]];
                        if (actionTimestamp == -1L) {
                            actionTimestamp = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() > actionTimestamp + 10L) {
                            actionTimestamp = System.currentTimeMillis();
                            scrollOffset++;
                        }
                        String shrunk = "";
                        for (int j = scrollOffset; j < label.length() - scrollOffset; ++j) {
                            shrunk = shrunk + label.charAt(j);
                        }
                        final int shrunkWidth = poolFont.stringWidth(shrunk);
                        int leftX = super.width / 2 - shrunkWidth / 2 - shrunk.length() * 2;
                        int rightX = super.width / 2 + shrunkWidth / 2 + shrunk.length();
                        // The ball positions are kept on screen.
                        if (leftX < 0) {
                            leftX = 0;
                        }
                        if (rightX > super.width - 10) {
                            rightX = super.width - 10;
                        }
                        spinBall.drawAnimated(graphics, leftX, menuTop + 18 * animSelection);
                        spinBall.drawAnimated(graphics, rightX, menuTop + 18 * animSelection);
                        poolFont.drawString(graphics, shrunk, super.width / 2 - shrunkWidth / 2 - slide, menuTop + 18 * animSelection);
                        if (shrunk.length() == 0) {
                            handleAction(actionCode);
                            clearPending();
                        }
                        break;
                    }
                    // Idle: the balls frame the selected item, and each item slides in from the
                    // left by 256 minus its sine value.
                    final int selectedWidth = poolFont.stringWidth(super.texts[layout[9 + 2 * animSelection]]);
                    spinBall.drawAnimated(graphics, super.width / 2 - selectedWidth / 2 - 20, menuTop + 18 * animSelection);
                    spinBall.drawAnimated(graphics, super.width / 2 + selectedWidth / 2 + 10, menuTop + 18 * animSelection);
                    for (int k = 0; k < layout[7]; ++k) {
                        final int slide = 256 - sinTable[animOffsets[k]];
                        final int itemWidth = poolFont.stringWidth(super.texts[layout[9 + 2 * k]]);
                        poolFont.drawString(graphics, super.texts[layout[9 + 2 * k]], super.width / 2 - itemWidth / 2 - slide, menuTop + 18 * k);
                    }
                    break;
                }
                case 2: {
                    // Style 2 plays the same exit animation with rows 14 pixels apart.
                    if (actionCode != -1) {
                        if (!scrollDone) {
                            scrollDone = true;
                            for (int l = 0; l < layout[7]; ++l) {
                                final int textWidth = poolFont.stringWidth(super.texts[layout[9 + 2 * l]]);
                                if (l != animSelection) {
                                    int left;
                                    if ((left = super.width / 2 - textWidth / 2) < 10) {
                                        left = 10;
                                    }
                                    final int offset = 263 - left - sinTable[animOffsets[layout[7] - l]];
                                    poolFont.drawString(graphics, super.texts[layout[9 + 2 * l]], super.width - offset, menuTop + 14 * l);
                                    if (super.width - offset < super.width) {
                                        scrollDone = false;
                                    }
                                } else {
                                    poolFont.drawString(graphics, super.texts[layout[9 + 2 * animSelection]], super.width / 2 - textWidth / 2,
                                            menuTop + 14 * animSelection);
                                }
                            }
                            final int selectedWidth = poolFont.stringWidth(super.texts[layout[9 + 2 * animSelection]]);
                            spinBall.drawAnimated(graphics, super.width / 2 - selectedWidth / 2 - 20, menuTop + 14 * animSelection);
                            spinBall.drawAnimated(graphics, super.width / 2 + selectedWidth / 2 + 10, menuTop + 14 * animSelection);
                            break;
                        }
                        final int slide = 256 - sinTable[animOffsets[animSelection]];
                        final String label = super.texts[layout[9 + 2 * animSelection]];
                        if (actionTimestamp == -1L) {
                            actionTimestamp = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() > actionTimestamp + 10L) {
                            actionTimestamp = System.currentTimeMillis();
                            scrollOffset++;
                        }
                        String shrunk = "";
                        for (int n = scrollOffset; n < label.length() - scrollOffset; ++n) {
                            shrunk = shrunk + label.charAt(n);
                        }
                        final int shrunkWidth = poolFont.stringWidth(shrunk);
                        spinBall.drawAnimated(graphics, super.width / 2 - shrunkWidth / 2 - shrunk.length() * 2, menuTop + 14 * animSelection);
                        spinBall.drawAnimated(graphics, super.width / 2 + shrunkWidth / 2 + shrunk.length(), menuTop + 14 * animSelection);
                        poolFont.drawString(graphics, shrunk, super.width / 2 - shrunkWidth / 2 - slide, menuTop + 14 * animSelection);
                        if (shrunk.length() == 0) {
                            handleAction(actionCode);
                            clearPending();
                        }
                        break;
                    }
                    // Style 2 is the cup menu. A cup counter is drawn only when the cup is
                    // unlocked in unlockedCups and its best rounds-left value is below 3.
                    spinBall.drawAnimated(graphics, 4, menuTop + 48 * animSelection);
                    // gameType chooses which three cups are listed: bits 8, 16 and 32 with
                    // counters 3 to 5, or bits 1, 2 and 4 with counters 0 to 2. The frame drawn is
                    // the counter value, 0 to 2.
                    if (gameType == 9) {
                        if ((unlockedCups & 8) == 8 && bestRoundsLeft[3] < 3) {
                            headerNumbers.drawFrame(graphics, bestRoundsLeft[3], super.width - 28, menuTop + 0);
                        }
                        if ((unlockedCups & 0x10) == 16 && bestRoundsLeft[4] < 3) {
                            headerNumbers.drawFrame(graphics, bestRoundsLeft[4], super.width - 28, menuTop + 48);
                        }
                        if ((unlockedCups & 0x20) == 32 && bestRoundsLeft[5] < 3) {
                            headerNumbers.drawFrame(graphics, bestRoundsLeft[5], super.width - 28, menuTop + 96);
                        }
                    } else if (gameType == 8) {
                        if ((unlockedCups & 1) == 1 && bestRoundsLeft[0] < 3) {
                            headerNumbers.drawFrame(graphics, bestRoundsLeft[0], super.width - 28, menuTop + 0);
                        }
                        if ((unlockedCups & 2) == 2 && bestRoundsLeft[1] < 3) {
                            headerNumbers.drawFrame(graphics, bestRoundsLeft[1], super.width - 28, menuTop + 48);
                        }
                        if ((unlockedCups & 4) == 4 && bestRoundsLeft[2] < 3) {
                            headerNumbers.drawFrame(graphics, bestRoundsLeft[2], super.width - 28, menuTop + 96);
                        }
                    }
                    byte rowOffset = -16;
                    for (int item = 0; item < layout[7]; ++item) {
                        final int slide = 256 - sinTable[animOffsets[item]];
                        // split the item text at its first space into two lines
                        final String[] parts = {"", ""};
                        byte part = 0;
                        boolean splitPending = true;
                        for (int n = 0; n < super.texts[layout[9 + 2 * item]].length(); ++n) {
                            final char letter;
                            if ((letter = super.texts[layout[9 + 2 * item]].charAt(n)) == ' ' && splitPending) {
                                part++;
                                splitPending = false;
                            } else {
                                parts[part] = parts[part] + letter;
                            }
                        }
                        poolFont.drawString(graphics, parts[0], 21 - slide, menuTop + (16 + rowOffset));
                        final byte secondOffset = (byte) (rowOffset + 16);
                        poolFont.drawString(graphics, parts[1], 21 - slide, menuTop + (16 + secondOffset));
                        rowOffset = (byte) (secondOffset + 32);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The content is drawn over the list.
        drawScreenContent(graphics, layout[6]);
        drawOverlay(graphics);
        final int rowHeight = super.lineHeight;
        if (layout[2] != 0) {
            drawString(graphics, super.texts[layout[2]], textX, super.height - rowHeight - textY, textColor);
        }
        // On the bracket screen (8) after the last round, the right soft key label is hidden, and
        // handleKeys ignores that key under the same condition.
        if ((roundsTotal != roundIndex || super.screen != 8) && layout[4] != 0) {
            lastText = super.texts[layout[4]];
            drawString(graphics, lastText, super.width - super.font.stringWidth(lastText) - textX, super.height - rowHeight - textY, textColor);
        }
        endFrame(graphics);
    }

    /**
     * Finds the row whose first entry is screenId. It returns false and leaves layoutIndex
     * unchanged when there is no such row, as for the table (5).
     */
    private static boolean selectLayout(final byte screenId) {
        boolean found = false;
        final int length = screenLayouts.length;
        for (int i = 0; i < length; ++i) {
            if (screenLayouts[i][0] == screenId) {
                layoutIndex = (byte) i;
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Uniform value in [min, max], both ends included. randomRange(0, 1) gives 0 or 1, and
     * randomRange(-1000, 1000) takes the remainder by 2001 and shifts it down by 1000.
     */
    public static final int randomRange(final int min, final int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Generated entrant name: a random initial plus the surname at index, so index must be below
     * the 32 surnames.
     */
    private static String randomOpponentName(final int index) {
        final int initial = randomRange(0, 9);
        final String prefix = initials[initial] + " ";
        return prefix + surnames[index];
    }

    /**
     * Builds a bracket of entrantCount entrants. entrantCount must be a power of two, and roundsTotal
     * must be 0 beforehand because it is added to here. The random generator is seeded from seed,
     * so a saved cup rebuilds the same names and order.
     */
    private void setupTournament() {
        random.setSeed(seed);
        scrollX = 0;
        scrollY = 0;
        int size = 1;
        // Counts roundsTotal as log2(entrantCount). For example, 16 entrants give 4 rounds. Any
        // other value never reaches the loop's exit.
        while (entrantCount != size) {
            size <<= 1;
            roundsTotal++;
        }
        opponentNames = new String[entrantCount];
        // The player always holds slot 0, which the shuffle below never touches.
        opponentNames[0] = nameOneSaved;
        int prosLeft = proCount;
        for (int i = 1; i < entrantCount; i++) {
            // Up to proCount named pros fill the first slots, within the first 8. The remaining
            // slots get a generated initial and surname.
            if (i < 9 && prosLeft > 0) {
                opponentNames[i] = nicknames[i - 1];
                prosLeft--;
            } else {
                opponentNames[i] = randomOpponentName(i);
            }
        }
        // Shuffles slots 1 to n - 1 by swapping each with a random slot in that whole range. The
        // seeded generator makes a saved cup get the same order.
        for (int i = entrantCount - 1; i >= 1; i--) {
            final int swap = randomRange(1, entrantCount - 1);
            final String held = opponentNames[i];
            opponentNames[i] = opponentNames[swap];
            opponentNames[swap] = held;
        }
        // One winners list per round, filled by assignOpponents as rounds finish.
        opponentLists = new Vector[roundsTotal];
        for (int i = 0; i < roundsTotal; i++) {
            opponentLists[i] = new Vector();
        }
    }

    /**
     * Writes record 1 in the seven-field order that loadSettings reads: entrants, frames, pros,
     * game type, cup flag, round and unlocked cups.
     */
    private void saveProgress() {
        saveString = "";
        saveString = saveString + entrantCount + ",";
        saveString = saveString + matchFrames + ",";
        saveString = saveString + proCount + ",";
        saveString = saveString + gameType + ",";
        saveString = saveString + cupInProgress + ",";
        saveString = saveString + roundIndex + ",";
        saveString = saveString + unlockedCups + ",";
        settings.writeRecord(1, saveString);
    }

    // non-negative codes open a screen, negative codes run a menu action
    private final void handleAction(final int code) {
        if (code >= 0) {
            // Opening a screen records where to return to and starts at its first item.
            saveScreen();
            animSelection = 0;
            setScreen(code);
        } else {
            switch (code) {
                // -42 goes back from the profile to the opponent grid in single-match mode.
                case -42:
                    if (gameMode == 28) {
                        setScreen(6);
                    }
                    break;
                case -41:
                    started = true;
                    setScreen(4);
                    break;
                // Name menu entry: the drafts restart from the saved names, and the first key
                // press will clear them.
                case -40:
                    nameOneDraft = nameOneSaved;
                    nameTwoDraft = nameTwoSaved;
                    freshName = true;
                    setScreen(16);
                    break;
                // Option entries preload the current value as the selection. setScreen keeps
                // animSelection for screens 20, 21 and 27, so the current choice is highlighted.
                case -39:
                    animSelection = musicMode;
                    setScreen(21);
                    break;
                case -38:
                    animSelection = soundEffects;
                    setScreen(20);
                    break;
                case -37:
                    animSelection = detailLevel;
                    setScreen(27);
                    break;
                // Leaving an option screen returns to the pause menu during a match, and to the
                // options menu otherwise.
                case -36:
                    if (!inMatch) {
                        setScreen(16);
                        break;
                    }
                    setScreen(26);
                    break;
                case -35:
                    inMatch = false;
                    setScreen(4);
                    break;
                // Fire on the versus screen: a named pro opponent opens their profile (28) first;
                // otherwise the match starts through -19.
                case -34:
                    if (gameMode != 29) {
                        if (selectedOpponent.charAt(0) == '|') {
                            setScreen(28);
                            break;
                        }
                        handleAction(-19);
                        break;
                    }
                    handleAction(-19);
                    break;
                // -33 ends a cup. The cup is unlocked only when the player came within two rounds
                // (roundsLeft < 3). The progress fields are cleared, and records 1, 3 and 2 are
                // written before the main menu opens.
                case -33:
                    if (roundsLeft < 3) {
                        unlockedCups |= cupBit;
                    }
                    entrantCount = 0;
                    matchFrames = 0;
                    proCount = 0;
                    gameType = 0;
                    cupInProgress = 0;
                    roundIndex = 0;
                    roundsTotal = 0;
                    saveProgress();
                    saveString = "";
                    for (int i = 0; i < bestRoundsLeft.length; i++) {
                        saveString = saveString + bestRoundsLeft[i] + ",";
                    }
                    settings.writeRecord(3, saveString);
                    saveString = "";
                    for (int i = 0; i < unlockedFaces.length; i++) {
                        saveString = saveString + unlockedFaces[i] + ",";
                    }
                    settings.writeRecord(2, saveString);
                    setScreen(4);
                    break;
                // Cup presets. cupBit is the cup's bit, entrantCount is the number of entrants,
                // proCount is the number of named pros, and matchFrames is the number of frames in
                // a best-of match. For example, 32 entrants with 5 frames means 3 frame wins take
                // the match.
                case -32:
                    // Clearing the scroll velocities stops any leftover bracket scroll. With 32
                    // entrants setupTournament builds 5 rounds.
                    scrollVelX = 0;
                    scrollVelY = 0;
                    cupBit = 32;
                    cupIndex = 5;
                    entrantCount = 32;
                    proCount = 6;
                    matchFrames = 5;
                    cupInProgress = 1;
                    setupTournament();
                    setScreen(8);
                    break;
                case -31:
                    scrollVelX = 0;
                    scrollVelY = 0;
                    cupBit = 16;
                    cupIndex = 4;
                    entrantCount = 16;
                    proCount = 3;
                    matchFrames = 3;
                    cupInProgress = 1;
                    setupTournament();
                    setScreen(8);
                    break;
                case -30:
                    scrollVelX = 0;
                    scrollVelY = 0;
                    cupBit = 8;
                    cupIndex = 3;
                    entrantCount = 8;
                    proCount = 1;
                    matchFrames = 3;
                    cupInProgress = 1;
                    setupTournament();
                    setScreen(8);
                    break;
                case -29:
                    scrollVelX = 0;
                    scrollVelY = 0;
                    cupBit = 4;
                    cupIndex = 2;
                    entrantCount = 32;
                    proCount = 6;
                    matchFrames = 5;
                    cupInProgress = 1;
                    setupTournament();
                    setScreen(8);
                    break;
                case -28:
                    scrollVelX = 0;
                    scrollVelY = 0;
                    cupBit = 2;
                    cupIndex = 1;
                    entrantCount = 16;
                    proCount = 3;
                    matchFrames = 3;
                    cupInProgress = 1;
                    setupTournament();
                    setScreen(8);
                    break;
                case -27:
                    scrollVelX = 0;
                    scrollVelY = 0;
                    cupBit = 1;
                    cupIndex = 0;
                    entrantCount = 8;
                    proCount = 1;
                    matchFrames = 1;
                    cupInProgress = 1;
                    setupTournament();
                    setScreen(8);
                    break;
                // -26 ends a cup like -33, but always unlocks cupBit.
                case -26:
                    unlockedCups |= cupBit;
                    entrantCount = 0;
                    matchFrames = 0;
                    proCount = 0;
                    gameType = 0;
                    cupInProgress = 0;
                    roundIndex = 0;
                    roundsTotal = 0;
                    saveProgress();
                    saveString = "";
                    for (int i = 0; i < bestRoundsLeft.length; i++) {
                        saveString = saveString + bestRoundsLeft[i] + ",";
                    }
                    settings.writeRecord(3, saveString);
                    saveString = "";
                    for (int i = 0; i < unlockedFaces.length; i++) {
                        saveString = saveString + unlockedFaces[i] + ",";
                    }
                    settings.writeRecord(2, saveString);
                    setScreen(4);
                    break;
                // Right key on the bracket: saves progress, faces, seed and cup bit so the cup can
                // be resumed. Once the final is played it shows the trophy (12) if its winner is
                // the player (index 0) and the lost screen (13) otherwise; before that it returns
                // to the main menu.
                case -25:
                    saveProgress();
                    saveString = "";
                    for (int i = 0; i < unlockedFaces.length; i++) {
                        saveString = saveString + unlockedFaces[i] + ",";
                    }
                    settings.writeRecord(2, saveString);
                    settings.writeRecord(9, "" + seed);
                    settings.writeRecord(10, "" + cupBit);
                    if (roundsTotal == roundIndex) {
                        if (((Integer) opponentLists[roundIndex - 1].elementAt(0)).intValue() == 0) {
                            setScreen(12);
                            break;
                        }
                        setScreen(13);
                        break;
                    }
                    setScreen(4);
                    break;
                // Chooses which name the keyboard screen edits.
                case -24:
                    editingPlayerTwo = true;
                    setScreen(24);
                    break;
                case -23:
                    editingPlayerTwo = false;
                    setScreen(24);
                    break;
                // Abandons a cup: the progress is cleared and saved, then the options menu opens.
                case -22:
                    entrantCount = 0;
                    matchFrames = 0;
                    gameType = 0;
                    cupInProgress = 0;
                    roundIndex = 0;
                    roundsTotal = 0;
                    proCount = 0;
                    saveProgress();
                    setScreen(16);
                    break;
                case -21:
                    // The detail choice is saved as record 6; during a match darkMode follows it
                    // at once.
                    detailLevel = animSelection;
                    settings.writeRecord(6, "" + detailLevel);
                    if (!inMatch) {
                        setScreen(16);
                        break;
                    }
                    if (detailLevel == 2) {
                        darkMode = true;
                    } else {
                        darkMode = false;
                    }
                    setScreen(26);
                    break;
                case -20:
                    started = true;
                    screenMode = 1;
                    setScreen(5);
                    break;
                // Starts a match. It fills the header names (the second saved name for two
                // players, the opponent's name otherwise), clears the frame wins, resets the table
                // and opens screen 5, which has no layout row. screenMode 1 hands painting over to
                // paintGame.
                case -19:
                    playerNames[0] = nameOneSaved;
                    playerNameWidths[0] = ptsFont.stringWidth(nameOneSaved);
                    if (gameMode == 29) {
                        playerNames[1] = nameTwoSaved;
                        playerNameWidths[1] = ptsFont.stringWidth(nameTwoSaved);
                    } else {
                        playerNames[1] = selectedOpponent;
                        playerNameWidths[1] = ptsFont.stringWidth(selectedOpponent);
                    }
                    screenMode = 1;
                    frameWins[0] = 0;
                    frameWins[1] = 0;
                    inMatch = true;
                    resetShot();
                    stopMusic();
                    setScreen(5);
                    break;
                // Commits both drafts, but writes only the edited name's record, 7 or 8.
                case -18:
                    nameOneSaved = nameOneDraft;
                    nameTwoSaved = nameTwoDraft;
                    if (!editingPlayerTwo) {
                        settings.writeRecord(7, nameOneSaved);
                    } else {
                        settings.writeRecord(8, nameTwoSaved);
                    }
                    freshName = true;
                    setScreen(16);
                    break;
                // Back to the main menu with match state reset and, if music is on, the loop
                // playing.
                case -17:
                    inMatch = false;
                    if (musicMode == 1) {
                        playMusic(1, 1000000);
                    }
                    resetMatch();
                    setScreen(4);
                    break;
                // After the result screen, a cup returns to the bracket and other modes reset to
                // the main menu.
                case -16:
                    winCount = 0;
                    lossCount = 0;
                    if (gameMode == 31) {
                        setScreen(8);
                        break;
                    }
                    resetMatch();
                    setScreen(4);
                    break;
                // Fire on the bracket. Once the last round is played it shows the trophy (12) if
                // the player won it and the lost screen (13) otherwise; before that it opens the
                // versus screen (9) for the next match.
                case -15:
                    if (roundsTotal == roundIndex) {
                        if (((Integer) opponentLists[roundIndex - 1].elementAt(0)).intValue() == 0) {
                            setScreen(12);
                            break;
                        }
                        setScreen(13);
                        break;
                    }
                    setScreen(9);
                    break;
                // Quit: run sees quitRequested and exits.
                case -14:
                    stopMusic();
                    started = false;
                    quitRequested = true;
                    break;
                case -12: {
                    inMatch = false;
                    // A loss is counted, the match ends, and the result screen (11) follows.
                    lossCount++;
                    // In a cup, a loss still plays out the rest of the bracket with won = false,
                    // so the tree is complete. bestRoundsLeft keeps the lowest rounds-left value
                    // reached.
                    if (gameMode != 29 && gameMode != 28) {
                        final int remaining;
                        if ((remaining = roundsTotal - roundIndex) < bestRoundsLeft[cupIndex]) {
                            System.out.println("wtf: " + (byte) remaining);
                            bestRoundsLeft[cupIndex] = (byte) remaining;
                        }
                        while (roundIndex < roundsTotal) {
                            roundIndex++;
                            assignOpponents(false);
                        }
                        setScreen(11);
                        break;
                    }
                    setScreen(11);
                    break;
                }
                // A win is counted. In a cup the round is advanced and its winners are recorded
                // with the player going through.
                case -11:
                    inMatch = false;
                    winCount++;
                    if (gameMode != 29 && gameMode != 28) {
                        // After a win, the cup's counter keeps the fewest rounds still left,
                        // counted before roundIndex is advanced.
                        if (roundsTotal - roundIndex - 1 < bestRoundsLeft[cupIndex]) {
                            bestRoundsLeft[cupIndex] = (byte) (roundsTotal - roundIndex - 1);
                        }
                        roundIndex++;
                        assignOpponents(true);
                        setScreen(11);
                        break;
                    }
                    setScreen(11);
                    break;
                // Cup entry. A fresh start asks for the game (screen 7). Resuming selects the
                // saved game; if the bracket is not built, it is rebuilt from the seed and each
                // finished round is replayed as a player win. For roundIndex 2 that rebuilds
                // rounds 1 and 2 before the bracket screen opens.
                case -10: {
                    p1Face = 6;
                    if (cupInProgress == 0) {
                        gameMode = 31;
                        frameWins[0] = 0;
                        frameWins[1] = 0;
                        setScreen(7);
                        break;
                    }
                    gameMode = 31;
                    frameWins[0] = 0;
                    frameWins[1] = 0;
                    if (gameType == 8) {
                        TableModel.selectGame(8);
                    } else if (gameType == 9) {
                        TableModel.selectGame(9);
                    }
                    final int savedRound = roundIndex;
                    if (roundsTotal == 0) {
                        setupTournament();
                        roundIndex = 0;
                    }
                    for (int round = roundIndex; round < savedRound; round++) {
                        roundIndex++;
                        assignOpponents(true);
                    }
                    setScreen(8);
                    break;
                }
                // Two-player mode uses the fixed faces 6 and 7, then opens the game choice.
                case -9:
                    gameMode = 29;
                    p1Face = 6;
                    p2Face = 7;
                    setScreen(7);
                    break;
                // Single match: the game choice comes first, then the opponent grid.
                case -8:
                    gameMode = 28;
                    setScreen(7);
                    break;
                // Game choice: selects the table game and resets the table. A cup then lists its
                // cups (30 or 22), a single match goes to the opponent grid (6), and two players
                // go to the versus screen (9).
                case -7:
                    eightBall = false;
                    TableModel.selectGame(9);
                    resetShot();
                    if (gameMode == 31) {
                        gameType = 9;
                        setScreen(30);
                        break;
                    }
                    if (gameMode == 28) {
                        setScreen(6);
                        break;
                    }
                    setScreen(9);
                    break;
                case -6:
                    eightBall = true;
                    TableModel.selectGame(8);
                    resetShot();
                    if (gameMode == 31) {
                        gameType = 8;
                        setScreen(22);
                        break;
                    }
                    if (gameMode == 28) {
                        setScreen(6);
                        break;
                    }
                    setScreen(9);
                    break;
                // Sets the entrant count from the selection: 8, 16, 32 or 64. In a cup the bracket
                // is built at once.
                case -4:
                    scrollVelX = 0;
                    scrollVelY = 0;
                    switch (animSelection) {
                        case 0:
                            entrantCount = 8;
                            break;
                        case 1:
                            entrantCount = 16;
                            break;
                        case 2:
                            entrantCount = 32;
                            break;
                        case 3:
                            entrantCount = 64;
                            break;
                        default:
                            break;
                    }
                    if (gameMode == 31) {
                        setupTournament();
                        setScreen(23);
                        break;
                    }
                    setScreen(16);
                    break;
                // Music choice, saved as record 5. Turning music on restarts the loop, because
                // stopMusic clears the block first.
                case -3:
                    musicMode = animSelection;
                    if (musicMode == 0) {
                        stopMusic();
                    } else {
                        stopMusic();
                        playMusic(1, 1000000);
                    }
                    settings.writeRecord(5, "" + musicMode);
                    setScreen(16);
                    break;
                // Sound choice, saved as record 4, then back to where the player came from.
                case -2:
                    soundEffects = animSelection;
                    settings.writeRecord(4, "" + soundEffects);
                    if (!inMatch) {
                        setScreen(16);
                        break;
                    }
                    setScreen(26);
                    break;
                // Fire on the opponent grid in single-match mode: the chosen face becomes player
                // two with that pro's name, then -34 opens the profile.
                case -1:
                    if (gameMode == 28) {
                        p1Face = 6;
                        p2Face = selectedOpponentIndex;
                        selectedOpponent = nicknames[selectedOpponentIndex];
                        setScreen(-34);
                        handleAction(-34);
                    }
                    break;
                default:
                    break;
            }
        }
        // Every action restarts the slide-in animation for the screen it leads to.
        initAnims();
    }

    /**
     * Menu input for the current layout. keyState bits 1 and 2 step back and forward, 4 and 8 move
     * sideways, 0x10 is fire, 0x100 the left soft key and 0x200 the right soft key. Only one of
     * them is handled per press, in that order.
     */
    private final void handleKeys() {
        final int[] layout = screenLayouts[layoutIndex];
        final int content = layout[6];
        if (GameCanvasBase.keyPressed == 1) {
            if ((GameCanvasBase.keyState & 1) == 1) {
                scrollCounter--;
                switch (content) {
                    // Opponent grid up: faces 3 to 7 move one row up, with face 7 stepping 2 to
                    // reach 5. If that face is locked, the step goes two rows up: 6 to 0, or 7 to
                    // 2.
                    case 2: {
                        if (selectedOpponentIndex >= 3 && selectedOpponentIndex <= 7) {
                            int step = 3;
                            if (selectedOpponentIndex == 7) {
                                step = 2;
                            }
                            if (unlockedFaces[selectedOpponentIndex - step] == 1) {
                                selectedOpponentIndex -= step;
                                break;
                            }
                            int farStep = 6;
                            if (selectedOpponentIndex == 7) {
                                farStep = 5;
                            }
                            if (selectedOpponentIndex - farStep >= 0 && unlockedFaces[selectedOpponentIndex - farStep] == 1) {
                                selectedOpponentIndex -= farStep;
                            }
                        }
                        break;
                    }
                    // Bracket up: scrolls 80 pixels; drawScreenContent stops the view at the top.
                    case 4:
                        if (!scrolling) {
                            scrolling = true;
                            scrollVelY = 80;
                        }
                        break;
                    case 9:
                        if (actionCode == -1 && animSelection != 0) {
                            animSelection--;
                        }
                        break;
                    // Keyboard up: moves back one row of 8 keys.
                    case 11:
                        if (keyCursor - 8 >= 33) {
                            keyCursor -= 8;
                        }
                        break;
                    case 15:
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        break;
                    default:
                        if (actionCode == -1 && animSelection != 0) {
                            animSelection--;
                        }
                        break;
                }
            } else if ((GameCanvasBase.keyState & 2) == 2) {
                scrollCounter++;
                switch (content) {
                    case 2: {
                        // Opponent grid down: faces 0 to 5 other than 4 move one row down, with
                        // face 5 stepping 2 to reach 7. When that face is locked, a longer step is
                        // tried.
                        if (selectedOpponentIndex != 4 && selectedOpponentIndex >= 0 && selectedOpponentIndex <= 5) {
                            int step = 3;
                            if (selectedOpponentIndex == 5) {
                                step = 2;
                            }
                            if (unlockedFaces[selectedOpponentIndex + step] == 1) {
                                selectedOpponentIndex += step;
                                break;
                            }
                            int farStep = 6;
                            if (selectedOpponentIndex == 2) {
                                farStep = 5;
                            }
                            if (unlockedFaces[selectedOpponentIndex + farStep] == 1) {
                                selectedOpponentIndex += farStep;
                            }
                        }
                        break;
                    }
                    // Bracket down: scrolls 80 pixels, to at most 80 * pages; 16 entrants allow
                    // one page and 32 allow three.
                    case 4:
                        if (!scrolling) {
                            scrolling = true;
                            int pages = 0;
                            switch (entrantCount) {
                                case 4:
                                    pages = 0;
                                    break;
                                case 8:
                                    pages = 0;
                                    break;
                                case 16:
                                    pages = 1;
                                    break;
                                case 32:
                                    pages = 3;
                                    break;
                                default:
                                    break;
                            }
                            if (scrollY > -80 * pages) {
                                scrollVelY = -80;
                            }
                        }
                        break;
                    // Cup menu down: the limit grows by one for each later cup unlocked, so with
                    // both bits set item 2 can be reached.
                    case 9:
                        if (actionCode == -1) {
                            if (gameType == 8) {
                                byte unlocked = 0;
                                if ((unlockedCups & 1) == 1) {
                                    unlocked = 1;
                                }
                                if ((unlockedCups & 2) == 2) {
                                    unlocked++;
                                }
                                if (animSelection < unlocked) {
                                    animSelection++;
                                }
                                break;
                            }
                            byte unlocked = 0;
                            if ((unlockedCups & 8) == 8) {
                                unlocked = 1;
                            }
                            if ((unlockedCups & 0x10) == 16) {
                                unlocked++;
                            }
                            if (animSelection < unlocked) {
                                animSelection++;
                            }
                        }
                        break;
                    case 11:
                        if (keyCursor + 8 <= 60) {
                            keyCursor += 8;
                        }
                        break;
                    case 15:
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                        }
                        break;
                    default:
                        if (actionCode == -1 && animSelection < screenLayouts[layoutIndex][7] - 1) {
                            animSelection++;
                        }
                        break;
                }
            } else if ((GameCanvasBase.keyState & 4) == 4) {
                // Left and right on the grid search for the nearest unlocked face in that
                // direction.
                switch (content) {
                    case 2:
                        if (selectedOpponentIndex > 0) {
                            if (unlockedFaces[selectedOpponentIndex - 1] == 1) {
                                selectedOpponentIndex--;
                                break;
                            }
                            for (int i = selectedOpponentIndex - 1; i >= 0; i--) {
                                System.out.println("searching: " + i + " " + unlockedFaces[i]);
                                if (unlockedFaces[i] == 1) {
                                    selectedOpponentIndex = (byte) i;
                                    break;
                                }
                            }
                        }
                        break;
                    // Bracket sideways: left scrolls back, and right scrolls forward to at most 80
                    // * pages.
                    case 4:
                        if (!scrolling) {
                            scrolling = true;
                            scrollVelX = 80;
                        }
                        break;
                    case 11:
                        if (keyCursor > 33) {
                            keyCursor--;
                        }
                        break;
                    default:
                        break;
                }
            } else if ((GameCanvasBase.keyState & 8) == 8) {
                switch (content) {
                    case 2:
                        if (selectedOpponentIndex < 7) {
                            if (unlockedFaces[selectedOpponentIndex + 1] == 1) {
                                selectedOpponentIndex++;
                                break;
                            }
                            for (int i = selectedOpponentIndex + 1; i < unlockedFaces.length; i++) {
                                if (unlockedFaces[i] == 1) {
                                    selectedOpponentIndex = (byte) i;
                                    break;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (!scrolling) {
                            scrolling = true;
                            int pages = 0;
                            switch (entrantCount) {
                                case 4:
                                    pages = 1;
                                    break;
                                case 8:
                                    pages = 1;
                                    break;
                                case 16:
                                case 32:
                                    pages = 3;
                                    break;
                                default:
                                    break;
                            }
                            if (scrollX > -80 * pages) {
                                scrollVelX = -80;
                            }
                        }
                        break;
                    case 11:
                        if (keyCursor + 1 <= 60) {
                            keyCursor++;
                        }
                        break;
                    default:
                        break;
                }
            } else if ((GameCanvasBase.keyState & 0x10) == 16) {
                // Fire: style-1 lists store the action in actionCode and play the exit animation
                // first; other styles run the action at once.
                switch (content) {
                    case 0:
                        if (actionCode == -1) {
                            if (layout[8] == 1) {
                                actionCode = layout[10 + animSelection * 2];
                                initAnims();
                                break;
                            }
                            handleAction(layout[10 + animSelection * 2]);
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        handleAction(-1);
                        break;
                    case 5:
                        handleAction(-34);
                        break;
                    case 11:
                        // The first key after opening the keyboard clears the draft, so typing
                        // replaces the old name. Names are limited to 8 characters.
                        if (freshName) {
                            if (!editingPlayerTwo) {
                                nameOneDraft = "";
                            } else {
                                nameTwoDraft = "";
                            }
                            freshName = false;
                        }
                        if (selectedKey == 2) {
                            if (!editingPlayerTwo) {
                                if (nameOneDraft.length() < 8) {
                                    nameOneDraft = nameOneDraft + " ";
                                }
                                break;
                            }
                            if (nameTwoDraft.length() < 8) {
                                nameTwoDraft = nameTwoDraft + " ";
                            }
                            break;
                        }
                        if (selectedKey == 3) {
                            // Delete drops the last character; on an empty draft the loop does
                            // nothing.
                            String shortened = "";
                            if (!editingPlayerTwo) {
                                for (int i = 0; i < nameOneDraft.length() - 1; i++) {
                                    shortened = shortened + nameOneDraft.charAt(i);
                                }
                                nameOneDraft = shortened;
                                break;
                            }
                            for (int i = 0; i < nameTwoDraft.length() - 1; i++) {
                                shortened = shortened + nameTwoDraft.charAt(i);
                            }
                            nameTwoDraft = shortened;
                            break;
                        }
                        // Letter codes 33 to 58 become characters by adding 32.
                        if (!editingPlayerTwo) {
                            if (nameOneDraft.length() < 8) {
                                nameOneDraft = nameOneDraft + (char) (selectedKey + 32);
                            }
                            break;
                        }
                        if (nameTwoDraft.length() < 8) {
                            nameTwoDraft = nameTwoDraft + (char) (selectedKey + 32);
                        }
                        break;
                    case 12:
                        if (actionCode == -1) {
                            if (layout[8] == 1) {
                                actionCode = layout[10 + animSelection * 2];
                                initAnims();
                                break;
                            }
                            handleAction(layout[10 + animSelection * 2]);
                        }
                        break;
                    case 16:
                        if (actionCode == -1) {
                            if (layout[8] == 1) {
                                actionCode = layout[10 + animSelection * 2];
                                initAnims();
                                break;
                            }
                            handleAction(layout[10 + animSelection * 2]);
                        }
                        break;
                    default:
                        // A layout with its own fire action uses it. Otherwise fire triggers the
                        // highlighted item, and a screen with no items ignores it.
                        if (layout[3] != 0) {
                            if (layout[8] == 1) {
                                actionCode = layout[3];
                                initAnims();
                                break;
                            }
                            handleAction(layout[3]);
                            break;
                        }
                        if (layout[7] == 0) {
                            break;
                        }
                        if (layout[8] == 1) {
                            actionCode = layout[10 + animSelection * 2];
                            initAnims();
                            break;
                        }
                        handleAction(layout[10 + animSelection * 2]);
                        break;
                }
            } else if ((GameCanvasBase.keyState & 0x100) == 256) {
                // Left soft key: runs the layout's fire action, or the highlighted item when there
                // is none. It works only on screens that show a left label and when no action is
                // pending.
                if (actionCode == -1 && layout[2] != 0) {
                    if (layout[3] != 0) {
                        if (layout[8] == 1) {
                            actionCode = layout[3];
                            initAnims();
                        } else {
                            handleAction(layout[3]);
                        }
                    } else if (layout[8] == 1) {
                        actionCode = layout[10 + animSelection * 2];
                        initAnims();
                    } else {
                        handleAction(layout[10 + animSelection * 2]);
                    }
                }
            } else if ((GameCanvasBase.keyState & 0x200) == 512 && (roundsTotal != roundIndex || super.screen != 8)
                    && (layout[4] != 0 || content == 17)) {
                // Right soft key: runs the layout's back action, or else returns to the screen
                // saved by saveScreen. It is blocked on the final bracket screen, and it only
                // works where a right label is shown or on the profile screen (content 17).
                if (layout[5] != 0) {
                    handleAction(layout[5]);
                    clearPending();
                } else {
                    restoreScreen();
                }
            }
            // Each press is handled only once.
            GameCanvasBase.keyPressed = 0;
        }
    }

    /**
     * Advances every slot: a waiting slot counts down its delay, and a running slot adds 5 to its
     * sine index until it reaches 90.
     */
    private static void updateAnims() {
        for (int i = 0; i < animCount; ++i) {
            if (animTimers[i] == 0) {
                if (animOffsets[i] < 90) {
                    animOffsets[i] += 5;
                }
            } else {
                animTimers[i]--;
            }
        }
    }

    /**
     * Sets the screen and its layout. Option screens 20, 21 and 27 keep animSelection, which -37,
     * -38 and -39 have preloaded with the current value; all other screens start at item 0.
     */
    private final void setScreen(final int screenId) {
        super.screen = screenId;
        selectLayout((byte) screenId);
        if (screenId != 27 && screenId != 20 && screenId != 21) {
            animSelection = 0;
        }
    }

    /**
     * Creates a MIDI player from a resource; the caller then realises and prefetches it.
     */
    private Player createPlayer(final String locator) throws Exception {
        return Manager.createPlayer(getClass().getResourceAsStream(locator), "audio/midi");
    }

    /**
     * One loading step, called once per paint from the loading screen. Two garbage collections run
     * first to free memory. Any exception sets loadStep back to 0, and the caller's increment then
     * resumes loading at step 1.
     */
    private final void loadStage(final Graphics graphics, final int step) {
        drawText(graphics, "Loading...", super.height / 2 + 15, 0);
        try {
            System.gc();
            System.gc();
            switch (step) {
                case 0:
                    // Music failures are ignored, so loading continues without sound.
                    try {
                        players = new Player[2];
                        players[0] = createPlayer("/res/ball_coll1.mid");
                        players[0].realize();
                        players[1] = createPlayer("/res/pool11.mid");
                        players[1].realize();
                        players[0].prefetch();
                        players[1].prefetch();
                        players[0].setLoopCount(1);
                        players[1].setLoopCount(-1);
                        break;
                    }
                    catch (Exception ex) {
                        break;
                    }
                case 1:
                    // Settings load early because the loading bar and later screens depend on
                    // them.
                    loadSettings();
                    break;
                case 2:
                    buildSinTable();
                    break;
                case 3:
                    publisherLogo = new SpriteImage("rgl.png");
                    playerOneLogo = new SpriteImage("playerone1.png");
                    playerOneLogo.setFrames(1, 1);
                    publisherLogo.setFrames(1, 1);
                    poolLogo = new SpriteImage("176_208_Pool_Logo.png");
                    poolLogo.setFrames(1, 1);
                    break;
                case 4:
                    background = new SpriteImage("176_208_Pool_Back.png");
                    background.setFrames(1, 1);
                    topLogo = new SpriteImage("176_208_Pool_Top_Logo.png");
                    topLogo.setFrames(1, 1);
                    break;
                case 5:
                    characterFrame = new SpriteImage("character_frame.png");
                    characterFrame.setFrames(1, 1);
                    ptsFont = new SpriteImage("pts_font.png");
                    // smallFont uses the same image as ptsFont with different constructor
                    // arguments, and both get the same width table.
                    smallFont = new SpriteImage("pts_font.png", 0, 0, 0);
                    poolFont = new SpriteImage("PoolFont_Compressed_outline.png");
                    ptsFont.setCharWidths(ptsFontData, 7);
                    smallFont.setCharWidths(ptsFontData, 7);
                    poolFont.setCharWidths(poolFontData, 16);
                    poolFont.charSpacing = -2;
                    ptsFont.charSpacing = 0;
                    smallFont.charSpacing = 0;
                    break;
                case 6:
                    spinBall = new SpriteImage("pool_ball_spin.png");
                    spinBall.setFrames(8, 1);
                    spinBall.animDelay = 100;
                    faces = new SpriteImage("8_Faces.png");
                    faces.setFrames(4, 2);
                    profileBox = new SpriteImage("Red_Profile_Box.png");
                    profileBox.setFrames(1, 1);
                    statsPanel = new SpriteImage("Red_Stats_Panel.png");
                    statsPanel.setFrames(1, 1);
                    break;
                case 7:
                    menuBalls = new SpriteImage("menu_balls.png");
                    trophies = new SpriteImage("trophies.png");
                    versus = new SpriteImage("versus.png");
                    versus.setFrames(1, 1);
                    menuBalls.setFrames(2, 1);
                    trophies.setFrames(2, 1);
                    lostGameCue = new SpriteImage("lost_game_cue.png");
                    lostGameCue.setFrames(1, 1);
                    break;
                case 8:
                    lostGameBall = new SpriteImage("lost_game_ball.png");
                    lostGameBall.setFrames(1, 1);
                    chalk = new SpriteImage("spinning_chalk01.png");
                    chalk.setFrames(6, 1);
                    pageArrows = new SpriteImage("cue_power_overlay.png");
                    pageArrows.setFrames(2, 2);
                    padlock = new SpriteImage("padlock.png");
                    trophyBalls = new SpriteImage("trophy_balls.png");
                    padlock.setFrames(1, 1);
                    trophyBalls.setFrames(1, 1);
                    headerBalls = new SpriteImage("header_balls_ry.png");
                    headerBalls.setFrames(4, 1);
                    headerNumbers = new SpriteImage("header_balls_numbers.png");
                    headerNumbers.setFrames(9, 1);
                    break;
                case 9:
                    indicatorSprite = new SpriteImage("player_indicators.png");
                    indicatorSprite.setFrames(2, 1);
                    trayBallSprite = new SpriteImage("tray_balls.png");
                    trayBallSprite.setFrames(3, 1);
                    cuePowerSprite = new SpriteImage("cue_power_overlay.png");
                    cuePowerSprite.setFrames(2, 1);
                    spinIndicatorOverlay = new SpriteImage("spin_indicator_overlay.png");
                    spinIndicatorOverlay.setFrames(2, 1);
                    powerGauge = new SpriteImage("powerGauge.png");
                    camIcon = new SpriteImage("camicon.png");
                    camIcon.setFrames(1, 1);
                    break;
                case 10:
                    header = new SpriteImage("header.png");
                    spinIndicator = new SpriteImage("spin_indicator.png");
                    spinOverlay = new SpriteImage("spin_overlay.png");
                    powerCue = new SpriteImage("power_cue.png");
                    refereeSprite = new SpriteImage("michaela.png");
                    ballTray = new SpriteImage("ball_tray.png");
                    header.setFrames(1, 1);
                    ballTray.setFrames(1, 1);
                    // The tray positions need the tray, and the header balls loaded at step 8.
                    trayY = super.height - ballTray.frameHeight;
                    trayBallY = trayY + 5;
                    ballsX = super.width / 2 - headerBalls.frameWidth / 2;
                    break;
                case 11: {
                    gradientImage = Image.createImage(super.width, 20);
                    final Graphics gradient = gradientImage.getGraphics();
                    // Builds the strip column by column from the colour (114, 95, 174). Each
                    // channel rises by 1 for x from 11 to width/2 - 1 and falls by 1 from width/2
                    // + 1 to width - 11, capped at 1 and 254. At width 176 the middle reaches
                    // (191, 172, 251).
                    int red = 114;
                    int green = 95;
                    int blue = 174;
                    for (int i = 0; i < super.width; ++i) {
                        if (i > 10 && i < super.width / 2) {
                            if (red < 254) {
                                ++red;
                            }
                            if (green < 254) {
                                ++green;
                            }
                            if (blue < 254) {
                                ++blue;
                            }
                        } else if (i > super.width / 2 && i < super.width - 10) {
                            if (red > 1) {
                                --red;
                            }
                            if (green > 1) {
                                --green;
                            }
                            if (blue > 1) {
                                --blue;
                            }
                        }
                        gradient.setColor(red, green, blue);
                        gradient.fillRect(i, 0, 1, 20);
                    }
                    break;
                }
                case 12: {
                    // Loads the 135 texts in the chosen language, then replaces every QQ pair in
                    // text 79 with the version string.
                    super.texts = new String[135];
                    loadText(super.texts, languageIndex);
                    // "QQ" in the credits text is replaced by the application version
                    final String credits = super.texts[79];
                    String text = "";
                    for (int j = 0; j < credits.length(); ++j) {
                        if (credits.charAt(j) == 'Q' && j + 1 < credits.length() && credits.charAt(j + 1) == 'Q') {
                            text = text + appVersion;
                            ++j;
                        } else {
                            text = text + credits.charAt(j);
                        }
                    }
                    super.texts[79] = text;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        catch (Exception ex) {
            loadStep = 0;
            return;
        }
    }

    /**
     * Reads /res/name into array. It returns 0 on success, -1 if the resource is missing, -3 if
     * reading fails and -4 for any other failure. A shorter file leaves the rest of array as it
     * was; a longer one is cut to the array's length.
     */
    private final int readResource(final byte[] array, final String name) {
        try {
            final InputStream resourceAsStream = getClass().getResourceAsStream("/res/" + name);
            if (null == resourceAsStream) {
                return -1;
            }
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            if (null == dataInputStream) {
                return -2;
            }
            try {
                // A stream may hand the file over in parts, so it is read until it ends.
                int total = 0;
                int count;
                while (total < array.length && (count = dataInputStream.read(array, total, array.length - total)) > 0) {
                    total += count;
                }
                dataInputStream.close();
                return 0;
            }
            catch (Exception ex) {}
            return -3;
        }
        catch (Exception ex) {
            return -4;
        }
    }

    /**
     * Parses 135 entries, each a two-byte little-endian length followed by that many bytes, so for
     * a length of 5 the next entry starts 7 bytes later. Each string is upper-cased. A parse
     * failure stops the loop and leaves the later entries as they were.
     */
    private final void loadText(final String[] array, final int language) {
        // Codes indexed by languageIndex; the picker offers only the first five.
        final String[] codes = { "en", "fr", "it", "de", "es", "nl", "pt" };
        int offset = 0;
        readResource(textBuffer, "cUItext_" + codes[language] + ".bin");
        try {
            for (int i = 0; i < 135; ++i) {
                final short length = readShort(textBuffer, offset);
                offset += 2;
                array[i] = new String(textBuffer, offset, length);
                array[i] = array[i].toUpperCase();
                offset += length;
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    // '|' forces a line break
    private static String[] wrapText(final SpriteImage sprite, final String text, final int maxWidth) {
        // Text that already fits is returned as a single line.
        if (sprite.stringWidth(text) < maxWidth) {
            final String[] single = new String[1];
            single[0] = text;
            return single;
        }
        int backtrack = 0;
        int lineCount = 0;
        for (int i = 0; i < wrapBuffer.length; ++i) {
            wrapBuffer[i] = "";
        }
        String line = "";
        // Characters are added until the line reaches maxWidth or a '|'. The scan then looks back
        // for the last space or '|'; the text before it becomes a line, and j moves back by the
        // characters after it so they start the next line. For 'AB CD' breaking at 'AB C', the
        // lines are 'AB' and 'CD'.
        for (int j = 0; j < text.length(); ++j) {
            line = line + text.charAt(j);
            if (sprite.stringWidth(line) >= maxWidth || text.charAt(j) == '|') {
                for (int k = line.length() - 1; k > 0; --k) {
                    if (line.charAt(k) != ' ' && line.charAt(k) != '|') {
                        ++backtrack;
                    } else {
                        for (int n = 0; n < k; ++n) {
                            wrapBuffer[lineCount] = wrapBuffer[lineCount] + line.charAt(n);
                        }
                        ++lineCount;
                        if (line.charAt(k) == '|' || line.charAt(k) == ' ') {
                            ++j;
                        }
                        k = -1;
                    }
                }
                line = "";
                j -= backtrack + 1;
                backtrack = 0;
            }
        }
        // Whatever is left forms the last line.
        wrapBuffer[lineCount] = line;
        final String[] lines = new String[lineCount + 1];
        for (int l = 0; l < lineCount + 1; ++l) {
            lines[l] = wrapBuffer[l];
        }
        return lines;
    }

    /**
     * Draws wrapped text at 8 pixels per line from top. When pages > 0 it adds the page counter
     * and arrows: the first page shows only frame 3, middle pages show both frames, and the last
     * page shows only frame 1.
     */
    private void drawWrappedText(final Graphics graphics, final String text, final int pages, final int top) {
        final int nextX = super.width / 2 + 17;
        final int prevX = super.width / 2 - pageArrows.frameWidth - 10;
        final int nextY = super.height - pageArrows.frameHeight - 2;
        final int prevY = nextY;
        final String[] lines = wrapText(smallFont, text, super.width - 10);
        for (int i = 0; i < lines.length; ++i) {
            final int lineWidth = smallFont.stringWidth(lines[i]);
            smallFont.drawString(graphics, lines[i], super.width / 2 - lineWidth / 2, top + i * 8);
        }
        if (pages > 0) {
            smallFont.drawString(graphics, (pageIndex + 1) + "/" + pages, super.width / 2 - 7, super.height - smallFont.frameHeight - 2);
            if (pageIndex == 0) {
                pageArrows.drawFrame(graphics, 3, prevX, prevY);
                return;
            }
            if (pageIndex > 0 && pageIndex < pageCount - 1) {
                pageArrows.drawFrame(graphics, 1, nextX, nextY);
                pageArrows.drawFrame(graphics, 3, prevX, prevY);
                return;
            }
            pageArrows.drawFrame(graphics, 1, nextX, nextY);
        }
    }

    /**
     * Fills a polygon through the base class buffer.
     */
    private void fillPolygon(final int[] xs, final int xOffset, final int[] ys, final int yOffset, final int count, final int color) {
        super.buffer.fillPolygon(xs, xOffset, ys, yOffset, count, color);
    }

    /**
     * Builds the table world: screen-based sizes, 8-bit fixed point, the table model, the camera,
     * a 16-ball table and the HUD positions. It ends with resetShot, which needs the random
     * generator from initDefaults.
     */
    private void initWorld() {
        super.width = getWidth();
        super.height = screenHeight();
        worldWidth = super.width << 7;
        worldHeight = super.height << 7;
        super.screen = 5;
        FixedMath.setPrecision(8);
        blinkFrame = 0;
        TableModel.init();
        camera = new Camera3D();
        cameraEye = new Vector2(0, 0, 0, false);
        cameraTarget = new Vector2(0, 0, 0, false);
        slideSpeed = 10;
        targetColor = 16711680;
        tableBallCount = 16;
        table = new PoolTable(tableBallCount);
        for (int i = tableBallCount - 1; i >= 0; --i) {
            table.markNextBallPink();
        }
        projScale = 192;
        // For a 176-pixel screen this is 192 * 176 = 33792.
        focalLength = projScale * super.width;
        projX = new int[10];
        projY = new int[10];
        ballsMoving = false;
        playerTargets = new int[2];
        frameWins = new int[2];
        slideX = 0;
        portraitY = 20;
        score1X = 63;
        score2X = 109;
        scoreY = 18;
        spinX = super.width - 25;
        spinY = 20;
        refereeY = super.height - 98;
        bannerTextY = super.height - 49;
        powerCueX = spinX + 8;
        powerCueY = spinY + 18;
        spinDotX = powerCueX;
        spinDotY = spinY + 8;
        spinOffsetX = 0;
        spinOffsetY = 0;
        maxSpin = 5;
        fpsTimer = System.currentTimeMillis();
        tickTimer = System.currentTimeMillis();
        ready = true;
        pathfinder = new Pathfinder();
        resetShot();
    }

    /**
     * Resets everything for a new frame: shot and push-out state, camera, turn and intro banners,
     * pocket flags and targets. table.reset runs last.
     */
    private void resetShot() {
        pushOutOffered = false;
        pushOutChosen = false;
        pushOutTaken = false;
        showPushOutHint = true;
        PoolTable.cushionHits = 0;
        spinOffsetX = 0;
        spinOffsetY = 0;
        shotPhase = 0;
        cameraMode = 0;
        overheadView = false;
        roundsLeft = 10;
        aimX = 0;
        aimY = 256;
        ballsMoving = false;
        shotStart = 0L;
        camPitch = -64;
        camYaw = 0;
        camFocusX = table.balls[0].position.x;
        camFocusY = table.balls[0].position.y;
        camLookX = table.balls[0].position.x;
        camLookY = table.balls[0].position.y;
        camHeight = 0;
        camDistance = 30;
        placingCueBall = true;
        // In a cup, the saved game type decides eightBall.
        if (gameMode == 31) {
            if (gameType == 8) {
                eightBall = true;
            } else {
                eightBall = false;
            }
        }
        PoolTable.classicColors = eightBall;
        // Multi-frame matches pick a random breaker for the first frame and alternate after that;
        // single-frame matches pick at random.
        if (matchFrames > 1) {
            if (frameWins[0] + frameWins[1] == 0) {
                breakingPlayer = randomRange(0, 1);
                currentPlayer = breakingPlayer;
            } else {
                if (breakingPlayer == 0) {
                    breakingPlayer = 1;
                } else {
                    breakingPlayer = 0;
                }
                currentPlayer = breakingPlayer;
            }
        } else {
            currentPlayer = randomRange(0, 1);
        }
        aimAngle = 0;
        turnAccel = 0;
        moveAccel = 0;
        pitchAngle = -64;
        headerOffset = 0;
        savedHeaderOffset = 0;
        cameraTilt = -FixedMath.sin(pitchAngle);
        projScale = 192;
        bannerStep = 0;
        portraitStep = 0;
        shotCount = 0;
        introDone = false;
        bannerShown = false;
        bannerHidden = false;
        bannerDone = false;
        bannerTime = 0L;
        portraitShown = false;
        portraitHidden = false;
        portraitDone = false;
        portraitTime = 0L;
        turnPending = false;
        shotInProgress = false;
        switchStarted = false;
        groupsAssigned = false;
        shotsLeft = 1;
        PoolTable.hitFlags = 0;
        table.turnState = 0;
        table.redPocketed = 0;
        table.pocketedRedCount = 0;
        table.pocketedYellowCount = 0;
        // Pocket flag i holds i while ball i + 1 is on the table, and -1 once that ball is potted.
        for (int i = 0; i < 9; ++i) {
            PoolTable.pocketFlags[i] = i;
        }
        // The lowest-ball game aims at the lowest ball; the 8-ball game starts with no groups
        // (-1).
        if (!eightBall) {
            targetColor = 16776960;
            playerTargets[0] = 0;
            updateLowestBall();
        } else {
            playerTargets[0] = -1;
            playerTargets[1] = -1;
            targetColor = 16711680;
        }
        if (detailLevel == 2) {
            darkMode = true;
        } else {
            darkMode = false;
        }
        table.reset();
    }

    /**
     * Per-tick work in game mode: counts ticks per second, handles game keys once the intro is
     * over, and moves the camera.
     */
    private void tick() {
        ++tickCounter;
        if (System.currentTimeMillis() - tickTimer > 1000L) {
            tickTimer = System.currentTimeMillis();
            tickCounter = 0;
        }
        if (introDone) {
            handleGameKeys();
        }
        updateCamera();
    }

    /**
     * Sets the camera eye and target for the current mode, then applies them.
     */
    private void updateCamera() {
        switch (cameraMode) {
            case 0:
                dirX = FixedMath.sin(camYaw);
                dirY = FixedMath.cos(camYaw);
                dirZ = FixedMath.sin(camPitch);
                // On the computer's turn, the follow camera looks along the planned aim instead of
                // the yaw.
                if (currentPlayer == 1 && !ballsMoving && !overheadView && !humanTurn) {
                    dirX = aimX;
                    dirY = aimY;
                }
                camDistance = 30;
                focusCueBall();
                camHeight = 0;
                // The eye sits camDistance (30) behind the focus along the view direction.
                cameraEye.x = camFocusX - dirX * camDistance;
                cameraEye.y = camFocusY - dirY * camDistance;
                cameraEye.z = -camHeight + dirZ * camDistance;
                cameraTarget.x = camLookX;
                cameraTarget.y = camLookY;
                break;
            case 1:
                cameraEye.x = 510;
                cameraEye.y = 0;
                cameraEye.z = -46106;
                cameraTarget.x = 0;
                cameraTarget.y = 0;
                break;
            case 2:
                cameraEye.x = 0;
                cameraEye.y = -31915;
                cameraEye.z = -20439;
                cameraTarget.x = 0;
                cameraTarget.y = -14320;
                break;
            case 3:
                cameraEye.x = 0;
                cameraEye.y = 31915;
                cameraEye.z = -20439;
                cameraTarget.x = 0;
                cameraTarget.y = 14320;
                break;
            default:
                break;
        }
        cameraTarget.z = 0;
        camera.setView(cameraEye, cameraTarget);
    }

    /**
     * Draws faces from index from up to to - 1, adding a fill for each one in dark mode.
     */
    private void drawFaces(final Graphics graphics, final int from, final int to) {
        for (int i = from; i < to; ++i) {
            TableModel.faces[i].draw(graphics, super.width, super.height, camera, focalLength, darkMode, i);
            if (darkMode) {
                final int length = TableModel.faces[i].points.length;
                for (int j = 0; j < length; ++j) {
                    projX[j] = TableModel.faces[i].points[j].x;
                    projY[j] = TableModel.faces[i].points[j].y;
                }
                fillPolygon(projX, 0, projY, 0, length, TableModel.faces[i].color);
            }
        }
    }

    /**
     * Game input, handled when the intro is done and no banner is playing. The direction keys
     * match exact keyState values: 9 and 5 turn one step, 8 and 4 move sideways, and 1 and 2 move
     * in depth. The other keys are tested by bit.
     */
    private void handleGameKeys() {
        int blocked = 0;
        if (GameCanvasBase.keyPressed == 1 && !bannerActive) {
            // Only player one controls the table, except in two-player mode.
            if (gameMode == 29 || currentPlayer == 0) {
                if (GameCanvasBase.keyState == 9) {
                    aimAngle--;
                    camYaw = aimAngle;
                } else if (GameCanvasBase.keyState == 5) {
                    aimAngle++;
                    camYaw = aimAngle;
                } else if (GameCanvasBase.keyState == 8) {
                    // Placing the cue ball: it moves along the camera's side axis at a speed that
                    // grows to 10 per frame and is clamped (argument true for the 8-ball game or
                    // the break, false otherwise). It is moved back if it ends up close to any
                    // ball on the table.
                    if (placingCueBall) {
                        if (moveAccel < 10) {
                            moveAccel++;
                        }
                        table.balls[controlledBall].position.x += camera.sideAxis.x * moveAccel;
                        table.balls[controlledBall].position.y += camera.sideAxis.y * moveAccel;
                        if (eightBall) {
                            PoolTable.clampBallToTable(table.balls[0], true);
                        } else if (shotCount == 0) {
                            PoolTable.clampBallToTable(table.balls[0], true);
                        } else {
                            PoolTable.clampBallToTable(table.balls[0], false);
                        }
                        for (int i = 1; i < table.balls.length; ++i) {
                            if (table.balls[i].onTable && PoolTable.isClose(table.balls[0], table.balls[i])) {
                                blocked++;
                            }
                        }
                        if (blocked > 0) {
                            table.balls[controlledBall].position.x -= camera.sideAxis.x * moveAccel;
                            table.balls[controlledBall].position.y -= camera.sideAxis.y * moveAccel;
                        }
                        focusCueBall();
                    } else {
                        switch (shotPhase) {
                            case 0:
                                // Aim turns faster the longer the key is held: turnAccel grows by
                                // 256 per frame up to 5120, so the step grows 1, 2, and so on up
                                // to 20.
                                if (turnAccel < 5000) {
                                    turnAccel += 256;
                                }
                                aimAngle -= turnAccel >> fixedShift;
                                camYaw = aimAngle;
                                break;
                            case 1:
                                // Spin step: changes the sideways spin within maxSpin.
                                if (spinOffsetX < maxSpin) {
                                    spinOffsetX++;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (GameCanvasBase.keyState == 4) {
                    if (placingCueBall) {
                        if (moveAccel < 10) {
                            moveAccel++;
                        }
                        table.balls[controlledBall].position.x -= camera.sideAxis.x * moveAccel;
                        table.balls[controlledBall].position.y -= camera.sideAxis.y * moveAccel;
                        if (eightBall) {
                            PoolTable.clampBallToTable(table.balls[0], true);
                        } else if (shotCount == 0) {
                            PoolTable.clampBallToTable(table.balls[0], true);
                        } else {
                            PoolTable.clampBallToTable(table.balls[0], false);
                        }
                        for (int j = 1; j < table.balls.length; ++j) {
                            if (table.balls[j].onTable && PoolTable.isClose(table.balls[0], table.balls[j])) {
                                blocked++;
                            }
                        }
                        if (blocked > 0) {
                            table.balls[controlledBall].position.x += camera.sideAxis.x * moveAccel;
                            table.balls[controlledBall].position.y += camera.sideAxis.y * moveAccel;
                        }
                        focusCueBall();
                    } else {
                        switch (shotPhase) {
                            case 0:
                                if (turnAccel < 5000) {
                                    turnAccel += 256;
                                }
                                aimAngle += turnAccel >> fixedShift;
                                camYaw = aimAngle;
                                break;
                            case 1:
                                if (spinOffsetX > -maxSpin) {
                                    spinOffsetX--;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (GameCanvasBase.keyState == 1) {
                    if (placingCueBall) {
                        if (moveAccel < 10) {
                            moveAccel++;
                        }
                        table.balls[controlledBall].position.y -= camera.depthAxis.y * moveAccel;
                        table.balls[controlledBall].position.x -= camera.depthAxis.x * moveAccel;
                        // Same clamp rule as the other directions, written differently.
                        if (!eightBall && shotCount != 0) {
                            if (shotCount == 0) {
                                PoolTable.clampBallToTable(table.balls[0], true);
                            } else {
                                PoolTable.clampBallToTable(table.balls[0], false);
                            }
                        } else {
                            PoolTable.clampBallToTable(table.balls[0], true);
                        }
                        for (int k = 1; k < table.balls.length; ++k) {
                            if (table.balls[k].onTable && PoolTable.isClose(table.balls[0], table.balls[k])) {
                                blocked++;
                            }
                        }
                        if (blocked > 0) {
                            table.balls[controlledBall].position.y += camera.depthAxis.y * moveAccel;
                            table.balls[controlledBall].position.x += camera.depthAxis.x * moveAccel;
                        }
                        focusCueBall();
                    } else {
                        switch (shotPhase) {
                            case 0:
                                // Up tilts the camera toward -20 in steps of 10 and lets the
                                // header slide back down.
                                if (!overheadView) {
                                    if (pitchAngle < -20) {
                                        pitchAngle += 10;
                                        camPitch = pitchAngle;
                                        cameraTilt = -FixedMath.sin(camPitch);
                                    }
                                    if (headerOffset <= -2) {
                                        headerOffset += 2;
                                    }
                                }
                                break;
                            case 1:
                                if (spinOffsetY > -maxSpin) {
                                    spinOffsetY--;
                                }
                                break;
                            case 2:
                                // Power grows while the key is held: moveAccel adds 128 per frame,
                                // so the first frame adds 0 and later frames add up to 20. Power
                                // stays between 1 and 80.
                                if (moveAccel < 5000) {
                                    moveAccel += 128;
                                }
                                if (powerLevel > 2) {
                                    powerLevel -= moveAccel >> fixedShift;
                                }
                                if (powerLevel < 1) {
                                    powerLevel = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (GameCanvasBase.keyState == 2) {
                    if (placingCueBall) {
                        if (moveAccel < 10) {
                            moveAccel++;
                        }
                        table.balls[controlledBall].position.y += camera.depthAxis.y * moveAccel;
                        table.balls[controlledBall].position.x += camera.depthAxis.x * moveAccel;
                        if (eightBall) {
                            PoolTable.clampBallToTable(table.balls[0], true);
                        } else if (shotCount == 0) {
                            PoolTable.clampBallToTable(table.balls[0], true);
                        } else {
                            PoolTable.clampBallToTable(table.balls[0], false);
                        }
                        for (int l = 1; l < table.balls.length; ++l) {
                            if (table.balls[l].onTable && PoolTable.isClose(table.balls[0], table.balls[l])) {
                                blocked++;
                            }
                        }
                        if (blocked > 0) {
                            table.balls[controlledBall].position.y -= camera.depthAxis.y * moveAccel;
                            table.balls[controlledBall].position.x -= camera.depthAxis.x * moveAccel;
                        }
                        focusCueBall();
                    } else {
                        switch (shotPhase) {
                            case 0:
                                if (!overheadView) {
                                    if (pitchAngle > -350) {
                                        pitchAngle -= 10;
                                        camPitch = pitchAngle;
                                        cameraTilt = -FixedMath.sin(camPitch);
                                    }
                                    // Below pitch -214 the header slides up out of view.
                                    if (pitchAngle < -214 && headerOffset > -header.frameHeight) {
                                        headerOffset -= 2;
                                    }
                                }
                                break;
                            case 1:
                                if (spinOffsetY < maxSpin) {
                                    spinOffsetY++;
                                }
                                break;
                            case 2:
                                if (moveAccel < 5000) {
                                    moveAccel += 128;
                                }
                                if (powerLevel < 80) {
                                    powerLevel += moveAccel >> fixedShift;
                                }
                                if (powerLevel > 80) {
                                    powerLevel = 80;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if ((GameCanvasBase.keyState & 0x10) == 16 && super.screen != 17) {
                    GameCanvasBase.keyPressed = 0;
                    if (placingCueBall) {
                        placingCueBall = false;
                    } else if (!ballsMoving && !bannerActive) {
                        shotPhase++;
                        if (shotPhase == 2) {
                            // The sideways spin is stored on the cue ball when moving on to power.
                            table.balls[0].spin.x = spinOffsetX;
                        }
                        if (shotPhase == 3) {
                            if (shotCount >= 2 && !eightBall) {
                                pushOutChosen = false;
                                pushOutOffered = false;
                            }
                            // Vertical spin scales with (power / 2) squared; at power 40 it is
                            // spinOffsetY times -400.
                            table.balls[0].spin.y = -spinOffsetY * (powerLevel / 2 * (powerLevel / 2));
                            // The follow camera moves to the aim ball, high and flat, to watch the
                            // shot.
                            if (!overheadView) {
                                camFocusX = table.aimBall.position.x;
                                camFocusY = table.aimBall.position.y;
                                camLookX = table.aimBall.position.x;
                                camLookY = table.aimBall.position.y;
                                camPitch = -14;
                                camHeight = 24000;
                                cameraTilt = -FixedMath.sin(camPitch);
                            }
                            // The cue speed is 60 * power, so at most 4800. The end view is chosen
                            // by which speed sum is larger.
                            table.setCueVelocity(aimAngle, 60 * powerLevel);
                            table.anyBallMoving();
                            if (table.positiveSpeedSum > table.negativeSpeedSum) {
                                cameraMode = 3;
                            } else {
                                cameraMode = 2;
                            }
                            // Shot input resets for the next shot.
                            shotCount++;
                            shotsLeft--;
                            PoolTable.cushionHits = 0;
                            shotPhase = 0;
                            powerLevel = 1;
                            spinOffsetX = 0;
                            spinOffsetY = 0;
                            shotInProgress = true;
                            table.firstContact = true;
                        }
                    }
                } else if ((GameCanvasBase.keyState & 0x100) == 256) {
                    GameCanvasBase.keyPressed = 0;
                    // The left soft key toggles the overhead view, storing the header shift while
                    // the overhead view is shown.
                    if (overheadView) {
                        cameraMode = 0;
                        headerOffset = savedHeaderOffset;
                    } else {
                        savedHeaderOffset = headerOffset;
                        headerOffset = 0;
                        cameraMode = 1;
                    }
                    overheadView = !overheadView;
                } else if ((GameCanvasBase.keyState & 0x40) == 64) {
                    GameCanvasBase.keyPressed = 0;
                    // 0x40 takes a chosen push out on the second shot, or chooses one that was
                    // offered after the break.
                    if (pushOutChosen && shotCount == 2) {
                        pushOutTaken = true;
                        pushOutChosen = false;
                        pushOutOffered = false;
                    }
                    if (pushOutOffered && shotCount == 1) {
                        pushOutChosen = true;
                    }
                } else if ((GameCanvasBase.keyState & 0x80) != 128 && (GameCanvasBase.keyState & 0x20) == 32) {
                    GameCanvasBase.keyPressed = 0;
                    shotPhase = 0;
                    powerLevel = 1;
                    spinOffsetX = 0;
                    spinOffsetY = 0;
                }
            }
            // The right soft key pauses: it returns to menu mode on the pause screen (26).
            if ((GameCanvasBase.keyState & 0x200) == 512) {
                GameCanvasBase.keyPressed = 0;
                screenMode = 0;
                super.screen = 26;
                handleAction(26);
                return;
            }
        } else {
            // No key this frame, so hold acceleration starts over.
            turnAccel = 0;
            moveAccel = 0;
        }
    }

    /**
     * Points the focus and the look point at the cue ball.
     */
    private final void focusCueBall() {
        camFocusX = table.balls[0].position.x;
        camFocusY = table.balls[0].position.y;
        camLookX = table.balls[0].position.x;
        camLookY = table.balls[0].position.y;
    }

    /**
     * One game frame: draw the table and HUD, play the frame intro, step the physics, detect the
     * end of a shot, resolve it, then let the computer plan and shoot.
     */
    private final void paintGame(final Graphics graphics) {
        prepareFrame(graphics);
        drawTable(graphics);
        if (!introDone) {
            showTurnIntro(graphics);
        }
        table.stepPhysics();
        ballsMoving = table.anyBallMoving();
        // Once every ball has stopped, the end views hand back to the follow camera.
        if (table.positiveSpeedSum == 0 && table.negativeSpeedSum == 0 && !overheadView) {
            cameraMode = 0;
        }
        // A shot ends only when nothing moves, no banner is playing and no ball is still sinking.
        // turnPending then hands it to the rules below.
        if (!ballsMoving && shotInProgress && !bannerActive && PoolTable.sinkingBalls.size() == 0) {
            shotInProgress = false;
            turnPending = true;
            if (!overheadView) {
                focusCueBall();
                camPitch = pitchAngle;
                camHeight = 0;
                cameraTilt = -FixedMath.sin(camPitch);
            }
        }
        // A taken push out shows text 131 and passes the turn.
        if (pushOutTaken && showBanner(graphics, super.texts[131])) {
            endTurn(graphics);
        }
        // The rules run every frame while turnPending is set, because the handlers wait for their
        // banners and portraits to finish.
        if (turnPending && !shotInProgress && !ballsMoving && PoolTable.sinkingBalls.size() == 0) {
            if (!pushOutChosen) {
                resolveShot(graphics);
            } else {
                resolvePushOut(graphics);
            }
            camYaw = aimAngle;
            overheadView = false;
        }
        // The computer plays as player two in modes 28 and 31. It plans once the table is still,
        // then shoots aiDelay ms after planning.
        if (gameMode != 28 && gameMode != 31 || bannerActive || currentPlayer != 1) {
            humanTurn = true;
        } else {
            humanTurn = false;
            if (!ballsMoving && !bannerActive && PoolTable.sinkingBalls.size() == 0 && shotStart == 0L) {
                planAiShot();
            }
            if (System.currentTimeMillis() - shotStart > aiDelay && shotStart != 0L) {
                playAiShot();
                return;
            }
        }
    }

    /**
     * Draws the table frame: counts frames per second, clears to a colour set by game and dark
     * mode, draws the table faces and the balls, then the shot HUD, camera icon, header and ball
     * tray.
     */
    private final void drawTable(final Graphics graphics) {
        ++frameCounter;
        if (System.currentTimeMillis() - fpsTimer > 1000L) {
            fpsTimer = System.currentTimeMillis();
            fps = frameCounter;
            frameCounter = 0;
        }
        if (darkMode) {
            graphics.setColor(0);
        } else if (eightBall) {
            graphics.setColor(-13981667);
        } else {
            graphics.setColor(3707391);
        }
        graphics.fillRect(0, 0, super.width, super.height);
        for (int i = 0; i < TableModel.faceCount; ++i) {
            TableModel.faces[i].draw(graphics, super.width, super.height, camera, focalLength, darkMode, i);
            if (darkMode) {
                final int length = TableModel.faces[i].points.length;
                for (int j = 0; j < length; ++j) {
                    projX[j] = TableModel.faces[i].points[j].x;
                    projY[j] = TableModel.faces[i].points[j].y;
                }
                fillPolygon(projX, 0, projY, 0, length, TableModel.faces[i].color);
            }
        }
        cameraTilt = -FixedMath.sin(pitchAngle);
        table.draw(graphics, cameraTilt, super.width, super.height, focalLength, camera, aimAngle, humanTurn, detailLevel);
        // In dark mode, the side faces that face the camera are drawn again over the balls, picked
        // by the sign of the depth axis.
        if (darkMode && !overheadView) {
            if (camera.depthAxis.x > 0) {
                drawFaces(graphics, 20, 29);
            }
            if (camera.depthAxis.x < 0) {
                drawFaces(graphics, 6, 15);
            }
            if (camera.depthAxis.y > 0) {
                drawFaces(graphics, 15, 20);
            }
            if (camera.depthAxis.y < 0) {
                drawFaces(graphics, 1, 6);
            }
        }
        // The spin phase shows the spin target with a blinking outline. The power phase adds the
        // gauge, with the cue offset by half the power.
        switch (shotPhase) {
            case 1:
                spinIndicator.draw(graphics, spinX, spinY);
                spinIndicatorOverlay.drawFrame(graphics, blinkFrame, spinX - 5, spinY - 5);
                spinOverlay.draw(graphics, spinDotX + spinOffsetX, spinDotY + spinOffsetY);
                if (blinkElapsed(250)) {
                    if (blinkFrame == 0) {
                        blinkFrame = 1;
                    } else {
                        blinkFrame = 0;
                    }
                }
                break;
            case 2:
                spinIndicator.draw(graphics, spinX, spinY);
                spinOverlay.draw(graphics, spinDotX + spinOffsetX, spinDotY + spinOffsetY);
                powerGauge.draw(graphics, spinX + 3, spinY + 61);
                powerCue.draw(graphics, powerCueX, powerCueY + powerLevel / 2);
                cuePowerSprite.drawFrame(graphics, blinkFrame, spinX + 3, spinY + 103);
                if (blinkElapsed(250)) {
                    if (blinkFrame == 0) {
                        blinkFrame = 1;
                    } else {
                        blinkFrame = 0;
                    }
                }
                break;
            default:
                break;
        }
        // While the cue ball is being placed, the aim is reset and a blinking marker is shown.
        if (placingCueBall) {
            focusCueBall();
            aimAngle = 0;
            camYaw = aimAngle;
            if (blinkElapsed(250)) {
                if (blinkFrame == 0) {
                    blinkFrame = 1;
                } else {
                    blinkFrame = 0;
                }
            }
            if (overheadView) {
                spinIndicator.draw(graphics, spinX, spinY);
                spinIndicatorOverlay.drawFrame(graphics, blinkFrame, spinX - 5, spinY - 5);
            } else {
                spinIndicatorOverlay.drawFrame(graphics, blinkFrame, 72, 120);
            }
        }
        if (eightBall) {
            camIcon.draw(graphics, 1, trayY - camIcon.frameHeight - 2);
        } else {
            camIcon.draw(graphics, 1, super.height - 2 - camIcon.frameHeight);
        }
        ballsMoving = table.anyBallMoving();
        // The header and the push-out hints appear only while the balls are still.
        if (!ballsMoving) {
            drawHeader(graphics, headerOffset);
            if (showPushOutHint) {
                if (pushOutOffered && !pushOutChosen) {
                    ptsFont.drawString(graphics, super.texts[132], 4, 16);
                }
                if (pushOutChosen && shotCount == 1) {
                    ptsFont.drawString(graphics, super.texts[134], 4, 16);
                } else if (pushOutChosen && shotCount == 2) {
                    ptsFont.drawString(graphics, super.texts[133], 4, 16);
                }
            }
        }
        if (eightBall) {
            ballTray.draw(graphics, trayX, trayY);
            drawTray(graphics);
        }
    }

    /**
     * Header at the given vertical shift: both names centred at x 34 and 141, target balls, a
     * bouncing arrow for the shooter and, in a cup, the frame score and the match length.
     */
    private void drawHeader(final Graphics graphics, final int offset) {
        header.draw(graphics, 0, offset);
        final int nameY = 4 + offset;
        ptsFont.drawString(graphics, playerNames[0], 34 - playerNameWidths[0] / 2, nameY);
        ptsFont.drawString(graphics, playerNames[1], 141 - playerNameWidths[1] / 2, nameY);
        // Lowest-ball game: shows the two lowest balls, the second only while the lowest is below
        // 8.
        if (!eightBall) {
            final int ballY = headerBallY + offset;
            if (playerTargets[0] < 8) {
                headerNumbers.drawFrame(graphics, playerTargets[1], ballsX + 4, ballY);
            }
            headerNumbers.drawFrame(graphics, playerTargets[0], ballsX - 4, ballY);
        }
        if (currentPlayer == 0) {
            final int ballY = headerBallY + offset;
            // 8-ball game: the shooter's group icon, chosen by target value; 3750219 is drawn as
            // numbered frame 7, and -1 falls to the default frame.
            if (eightBall) {
                switch (playerTargets[0]) {
                    case 3750219:
                        headerNumbers.drawFrame(graphics, 7, ballsX, ballY);
                        break;
                    case 16711680:
                        headerBalls.drawFrame(graphics, 3, ballsX, ballY);
                        break;
                    case 16776960:
                        headerBalls.drawFrame(graphics, 2, ballsX, ballY);
                        break;
                    default:
                        headerBalls.drawFrame(graphics, 1, ballsX, ballY);
                        break;
                }
            }
            // The arrow moves one pixel every 50 ms from 0 to indicatorRange and back.
            if (indicator1Offset == indicatorRange) {
                indicatorStep = -1;
            } else if (indicator1Offset == 0) {
                indicatorStep = 1;
            }
            if (indicatorElapsed(50)) {
                indicator1Offset += indicatorStep;
            }
            indicatorSprite.drawFrame(graphics, 0, indicator1X + indicator1Offset, 2 + offset);
        } else {
            final int ballY = headerBallY + offset;
            if (eightBall) {
                switch (playerTargets[1]) {
                    case 3750219:
                        headerNumbers.drawFrame(graphics, 7, ballsX, ballY);
                        break;
                    case 16711680:
                        headerBalls.drawFrame(graphics, 3, ballsX, ballY);
                        break;
                    case 16776960:
                        headerBalls.drawFrame(graphics, 2, ballsX, ballY);
                        break;
                    default:
                        headerBalls.drawFrame(graphics, 1, ballsX, ballY);
                        break;
                }
            }
            if (indicator2Offset == indicatorRange) {
                indicatorStep = -1;
            } else if (indicator2Offset == 0) {
                indicatorStep = 1;
            }
            if (indicatorElapsed(50)) {
                indicator2Offset += indicatorStep;
            }
            indicatorSprite.drawFrame(graphics, 1, indicator2X + indicator2Offset, 2 + offset);
        }
        if (gameMode == 31) {
            final int rowY = scoreY + offset;
            ptsFont.drawString(graphics, "" + frameWins[0], score1X, rowY - 1);
            ptsFont.drawString(graphics, "" + frameWins[1], score2X, rowY - 1);
            ptsFont.drawString(graphics, "(" + matchFrames + ")", super.width / 2 - 5, rowY + 7);
        }
    }

    /**
     * Draws potted balls in the tray, with stride entries per ball in ballData. While entry 0 is
     * 1, entry 1 moves right 2 pixels per frame toward entry 2; after that entry 0 becomes 0 and
     * the ball rests at entry 2. Entry 3 is the ball's frame.
     */
    private final void drawTray(final Graphics graphics) {
        if (table.redPocketed > 0) {
            for (int i = 1; i < PoolTable.ballCount; i++) {
                final int base = i * table.stride;
                if (table.ballData[base] == 1) {
                    if (trayAnimCounter == 0 || table.ballData[base + 1] > -20) {
                        if (table.ballData[base + 1] <= table.ballData[base + 2]) {
                            table.ballData[base + 1] += 2;
                        } else {
                            table.ballData[base] = 0;
                        }
                        if (table.ballData[base + 1] < -10) {
                            trayAnimCounter++;
                        } else {
                            trayAnimCounter = 0;
                        }
                    }
                    if (table.ballData[base + 1] > -1) {
                        trayBallSprite.drawFrame(graphics, table.ballData[base + 3], table.ballData[base + 1], trayBallY);
                    }
                } else if (table.ballData[base] == 0) {
                    trayBallSprite.drawFrame(graphics, table.ballData[base + 3], table.ballData[base + 2], trayBallY);
                }
            }
        }
    }

    /**
     * Frame intro: the shooter's banner, then their portrait. When both have finished, their state
     * is reset and the keys are enabled.
     */
    private void showTurnIntro(final Graphics graphics) {
        boolean done = false;
        if (showBanner(graphics, playerNames[currentPlayer] + super.texts[22])) {
            done = showPortrait(graphics, currentPlayer);
        }
        if (done) {
            resetBanner();
            resetPortrait();
            introDone = true;
        }
    }

    private void resetBanner() {
        bannerShown = false;
        bannerHidden = false;
        bannerTime = 0L;
        bannerStep = 0;
        bannerDone = false;
    }

    private void resetPortrait() {
        portraitShown = false;
        portraitHidden = false;
        portraitTime = 0L;
        portraitStep = 0;
        portraitDone = false;
    }

    // slides the referee message in, holds it, slides it out; true once finished
    private boolean showBanner(final Graphics graphics, final String text) {
        // Slide speed is 220 / fps sine steps per frame; at 22 fps that is 10, so sliding in takes
        // 9 frames.
        if (fps != 0) {
            slideSpeed = 220 / fps;
        } else {
            slideSpeed = 20;
        }
        bannerDone = false;
        bannerActive = true;
        if (bannerStep < 90 && !bannerShown) {
            bannerStep += slideSpeed;
            if (bannerStep > 90) {
                bannerStep = 90;
            }
        } else {
            bannerShown = true;
        }
        // The banner holds for 2 s before sliding out.
        if (bannerShown) {
            if (bannerTime == 0L) {
                bannerTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - bannerTime > 2000L) {
                if (bannerStep > 0 && !bannerHidden) {
                    bannerStep -= slideSpeed;
                    if (bannerStep < 0) {
                        bannerStep = 0;
                    }
                } else {
                    bannerHidden = true;
                }
            }
        }
        // The positions come from the sine value; at step 90 (256) the text sits 150 pixels left
        // of the right edge.
        poolFont.drawString(graphics, text, super.width - (150 * sinTable[bannerStep] >> fixedShift), bannerTextY);
        slideX = super.width - ((refereeSprite.imageWidth() + 5) * sinTable[bannerStep] >> fixedShift);
        profileBox.draw(graphics, slideX, refereeY - 2);
        refereeSprite.draw(graphics, slideX + 2, refereeY);
        // The caller must call this every frame until it returns true, then call resetBanner.
        if (bannerHidden && bannerShown) {
            bannerDone = true;
            bannerActive = false;
        }
        return bannerDone;
    }

    /**
     * Same slide as showBanner, for a face, held for 1 s. Player 0 comes in from the left edge and
     * player 1 from the right.
     */
    private boolean showPortrait(final Graphics graphics, final int player) {
        if (fps != 0) {
            slideSpeed = 220 / fps;
        } else {
            slideSpeed = 20;
        }
        portraitDone = false;
        bannerActive = true;
        if (portraitStep < 90 && !portraitShown) {
            portraitStep += slideSpeed;
            if (portraitStep > 90) {
                portraitStep = 90;
            }
        } else {
            portraitShown = true;
        }
        if (portraitShown) {
            if (portraitTime == 0L) {
                portraitTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - portraitTime > 1000L) {
                if (portraitStep > 0 && !portraitHidden) {
                    portraitStep -= slideSpeed;
                    if (portraitStep < 0) {
                        portraitStep = 0;
                    }
                } else {
                    portraitHidden = true;
                }
            }
        }
        if (player == 0) {
            slideX = -faces.frameWidth + ((faces.frameWidth + 5) * sinTable[portraitStep] >> fixedShift);
        } else {
            slideX = super.width - ((faces.frameWidth + 5) * sinTable[portraitStep] >> fixedShift);
        }
        profileBox.draw(graphics, slideX - 2, portraitY - 2);
        if (player == 0) {
            faces.drawFrame(graphics, p1Face, slideX, portraitY);
        } else {
            faces.drawFrame(graphics, p2Face, slideX, portraitY);
        }
        if (portraitHidden && portraitShown) {
            portraitDone = true;
            bannerActive = false;
        }
        return portraitDone;
    }

    /**
     * Chooses the other player once, shows their portrait, and swaps currentPlayer only after the
     * portrait has finished; it returns true on that frame.
     */
    private boolean switchPlayer(final Graphics graphics) {
        if (!switchStarted) {
            if (currentPlayer == 0) {
                nextPlayer = 1;
            } else {
                nextPlayer = 0;
            }
            switchStarted = true;
        }
        if (showPortrait(graphics, nextPlayer)) {
            resetPortrait();
            currentPlayer = nextPlayer;
            switchStarted = false;
            return true;
        }
        return false;
    }

    /**
     * Passes the turn. In the lowest-ball game the break offers a push out, and the hint is hidden
     * when player one broke against the computer.
     */
    private void endTurn(final Graphics graphics) {
        if (!eightBall) {
            if (shotCount == 1) {
                pushOutOffered = true;
                if (currentPlayer == 0 && gameMode != 29) {
                    showPushOutHint = false;
                }
            } else {
                pushOutOffered = false;
            }
        }
        if (switchPlayer(graphics)) {
            turnPending = false;
            shotsLeft = 1;
            PoolTable.hitFlags = 0;
            pushOutTaken = false;
            resetBanner();
        }
    }

    /**
     * Foul: shows text 24 and switches players. In the 8-ball game the opponent gets 2 visits;
     * otherwise they get 1 visit with the cue ball in hand.
     */
    private void handleFoul(final Graphics graphics) {
        if (eightBall) {
            if (showBanner(graphics, super.texts[24]) && switchPlayer(graphics)) {
                PoolTable.cushionHits = 0;
                PoolTable.hitFlags = 0;
                shotsLeft = 2;
                resetBanner();
                turnPending = false;
                return;
            }
        } else {
            if (shotCount == 1) {
                pushOutOffered = true;
            } else {
                pushOutOffered = false;
            }
            if (showBanner(graphics, super.texts[24]) && switchPlayer(graphics)) {
                PoolTable.cushionHits = 0;
                PoolTable.hitFlags = 0;
                shotsLeft = 1;
                placingCueBall = true;
                resetBanner();
                turnPending = false;
            }
        }
    }

    /**
     * The shooter potted a ball they were allowed to pot. In the 8-ball game the shooter keeps the
     * table, and a cleared group moves on to the 3750219 target.
     */
    private void handlePottedOwn(final Graphics graphics, final int flags) {
        if (eightBall) {
            turnPending = false;
            shotsLeft = 1;
            PoolTable.hitFlags = 0;
            updateBlackTargets();
            return;
        }
        if (shotCount == 1) {
            pushOutOffered = true;
        } else {
            pushOutOffered = false;
        }
        // Bit 1 set: the cue ball went down, so text 26 plays and the turn passes. The cue ball
        // goes back on the first spot along y -91 (x -14, -8, up to 28) with no ball close to it,
        // in hand.
        if ((1 & flags) == 1) {
            if (shotCount == 1) {
                pushOutOffered = false;
            }
            if (showBanner(graphics, super.texts[26]) && switchPlayer(graphics)) {
                table.turnState = 0;
                aimAngle = 0;
                pitchAngle = -64;
                camPitch = pitchAngle;
                headerOffset = 0;
                cameraTilt = -FixedMath.sin(camPitch);
                projScale = 192;
                // put the cue ball back on the first free spot along the baulk line
                for (int i = 0; i < 8; i++) {
                    int blocked = 0;
                    for (int j = 1; j < table.balls.length; j++) {
                        if (PoolTable.isCloseTo(table.balls[j], new Vector2(-14 + i * 6, -91, -3, true))) {
                            blocked++;
                        }
                    }
                    if (blocked == 0) {
                        table.balls[0].setPosition(-14 + i * 6 << fixedShift, -23332, -768);
                        table.balls[0].onTable = true;
                        break;
                    }
                }
                shotsLeft = 1;
                PoolTable.hitFlags = 0;
                respotNineBall();
                placingCueBall = true;
                turnPending = false;
                updateLowestBall();
                resetBanner();
                return;
            }
        } else if (!checkNineBallPotted(graphics)) {
            turnPending = false;
            shotsLeft = 1;
            PoolTable.hitFlags = 0;
            updateLowestBall();
        }
    }

    /**
     * A player whose group is now empty (redLeft or yellowLeft at 0) switches to 3750219, the
     * value that resolveShot's 32768 case accepts for a win.
     */
    private void updateBlackTargets() {
        if (playerTargets[0] == 16711680 && table.redLeft == 0 || playerTargets[0] == 16776960 && table.yellowLeft == 0) {
            playerTargets[0] = 3750219;
        }
        if (playerTargets[1] == 16711680 && table.redLeft == 0 || playerTargets[1] == 16776960 && table.yellowLeft == 0) {
            playerTargets[1] = 3750219;
        }
    }

    /**
     * The shot broke the rules or potted the wrong ball. In the 8-ball game a 0x80 pot loses the
     * frame, and bit 1 passes the turn with 2 visits and the cue ball in hand. Any other wrong pot
     * lets the breaker continue, or on later shots passes the turn with 2 visits.
     */
    private void handlePottedOther(final Graphics graphics, final int flags) {
        if (eightBall) {
            if ((0x80 & flags) == 128) {
                loseFrame(graphics);
                return;
            }
            if ((1 & flags) == 1) {
                if (showBanner(graphics, super.texts[26]) && switchPlayer(graphics)) {
                    table.turnState = 0;
                    shotsLeft = 2;
                    aimAngle = 0;
                    pitchAngle = -64;
                    camPitch = pitchAngle;
                    headerOffset = 0;
                    cameraTilt = -FixedMath.sin(camPitch);
                    projScale = 192;
                    for (int i = 0; i < 8; i++) {
                        int blocked = 0;
                        for (int j = 1; j < table.balls.length; j++) {
                            if (PoolTable.isCloseTo(table.balls[j], new Vector2(-14 + i * 6, -91, -3, true))) {
                                blocked++;
                            }
                        }
                        if (blocked == 0) {
                            table.balls[0].setPosition(-14 + i * 6 << fixedShift, -23332, -768);
                            table.balls[0].onTable = true;
                            break;
                        }
                    }
                    PoolTable.hitFlags = 0;
                    placingCueBall = true;
                    turnPending = false;
                    updateBlackTargets();
                    resetBanner();
                    return;
                }
            } else {
                if (shotCount == 1) {
                    keepTurn();
                    return;
                }
                if (showBanner(graphics, super.texts[24]) && switchPlayer(graphics)) {
                    shotsLeft = 2;
                    table.turnState = 0;
                    PoolTable.hitFlags = 0;
                    resetBanner();
                    turnPending = false;
                    updateBlackTargets();
                    return;
                }
            }
        } else {
            // Lowest-ball game: the ball at pocket flag 8 is respotted and the targets updated
            // first. Then bit 1 passes the turn with the cue ball replaced; otherwise it is a
            // plain foul with the ball in hand.
            if (shotCount == 1) {
                pushOutOffered = false;
            }
            respotNineBall();
            updateLowestBall();
            if ((1 & flags) == 1) {
                if (showBanner(graphics, super.texts[26]) && switchPlayer(graphics)) {
                    table.turnState = 0;
                    shotsLeft = 2;
                    aimAngle = 0;
                    pitchAngle = -64;
                    camPitch = pitchAngle;
                    headerOffset = 0;
                    cameraTilt = -FixedMath.sin(camPitch);
                    projScale = 192;
                    for (int i = 0; i < 8; i++) {
                        int blocked = 0;
                        for (int j = 1; j < table.balls.length; j++) {
                            if (PoolTable.isCloseTo(table.balls[j], new Vector2(-14 + i * 6, -91, -3, true))) {
                                blocked++;
                            }
                        }
                        if (blocked == 0) {
                            table.balls[0].setPosition(-14 + i * 6 << fixedShift, -23332, -768);
                            table.balls[0].onTable = true;
                            break;
                        }
                    }
                    PoolTable.hitFlags = 0;
                    placingCueBall = true;
                    turnPending = false;
                    resetBanner();
                    return;
                }
            } else if (showBanner(graphics, super.texts[24]) && switchPlayer(graphics)) {
                shotsLeft = 1;
                table.turnState = 0;
                PoolTable.hitFlags = 0;
                placingCueBall = true;
                resetBanner();
                turnPending = false;
            }
        }
    }

    /**
     * Adds a frame win. Once one side reaches (matchFrames + 1) / 2 wins, it hands over to -11 for a
     * player win or -12 for a loss. In other modes one frame decides the match.
     */
    private void winFrame(final Graphics graphics) {
        // roundsLeft is set before the result so that -33 and content 21 can test it.
        boolean continueMatch = true;
        roundsLeft = roundsTotal - roundIndex;
        // Called every frame until the banner finishes; only then is the frame counted.
        if (showBanner(graphics, playerNames[currentPlayer] + "|" + super.texts[8])) {
            table.turnState = 0;
            turnPending = false;
            PoolTable.hitFlags = 0;
            if (gameMode == 31) {
                if (currentPlayer == 0) {
                    frameWins[0]++;
                } else {
                    frameWins[1]++;
                }
                // The match ends at (matchFrames + 1) / 2 frames: 1 of 1, 2 of 3, 3 of 5, 4 of 7.
                // A player win goes to -11, an opponent win to -12. Other lengths never end the
                // match here.
                switch (matchFrames) {
                    case 1:
                        if (frameWins[0] == 1) {
                            screenMode = 0;
                            super.screen = -11;
                            handleAction(-11);
                            continueMatch = false;
                            break;
                        }
                        if (frameWins[1] == 1) {
                            screenMode = 0;
                            roundsLeft = roundsTotal - roundIndex;
                            super.screen = -12;
                            handleAction(-12);
                            continueMatch = false;
                        }
                        break;
                    case 3:
                        if (frameWins[0] == 2) {
                            screenMode = 0;
                            super.screen = -11;
                            handleAction(-11);
                            continueMatch = false;
                            break;
                        }
                        if (frameWins[1] == 2) {
                            screenMode = 0;
                            roundsLeft = roundsTotal - roundIndex;
                            super.screen = -12;
                            handleAction(-12);
                            continueMatch = false;
                        }
                        break;
                    case 5:
                        if (frameWins[0] == 3) {
                            screenMode = 0;
                            super.screen = -11;
                            handleAction(-11);
                            continueMatch = false;
                            break;
                        }
                        if (frameWins[1] == 3) {
                            screenMode = 0;
                            roundsLeft = roundsTotal - roundIndex;
                            super.screen = -12;
                            handleAction(-12);
                            continueMatch = false;
                        }
                        break;
                    case 7:
                        if (frameWins[0] == 4) {
                            screenMode = 0;
                            super.screen = -11;
                            handleAction(-11);
                            continueMatch = false;
                            break;
                        }
                        if (frameWins[1] == 4) {
                            screenMode = 0;
                            roundsLeft = roundsTotal - roundIndex;
                            super.screen = -12;
                            handleAction(-12);
                            continueMatch = false;
                        }
                        break;
                    default:
                        break;
                }
                // The next frame starts only if the match goes on.
                if (continueMatch) {
                    resetShot();
                }
                resetBanner();
                return;
            }
            // Outside a cup one frame decides the match: player one's win is -11, otherwise -12.
            screenMode = 0;
            if (currentPlayer == 0) {
                super.screen = -11;
                handleAction(-11);
                return;
            }
            roundsLeft = roundsTotal - roundIndex;
            super.screen = -12;
            handleAction(-12);
        }
    }

    /**
     * The shooter loses the frame, so the other side gets it. This acts only in the 8-ball game,
     * and the match then ends as in winFrame.
     */
    private void loseFrame(final Graphics graphics) {
        boolean continueMatch = true;
        roundsLeft = roundsTotal - roundIndex;
        if (eightBall) {
            if (gameMode == 31) {
                roundsLeft = roundsTotal - roundIndex;
            }
            if (showBanner(graphics, playerNames[currentPlayer] + "|" + super.texts[9])) {
                table.turnState = 0;
                turnPending = false;
                PoolTable.hitFlags = 0;
                if (gameMode == 31) {
                    if (currentPlayer == 0) {
                        frameWins[1]++;
                    } else {
                        frameWins[0]++;
                    }
                    switch (matchFrames) {
                        case 1:
                            if (frameWins[0] == 1) {
                                screenMode = 0;
                                super.screen = -11;
                                handleAction(-11);
                                continueMatch = false;
                                break;
                            }
                            if (frameWins[1] == 1) {
                                screenMode = 0;
                                roundsLeft = roundsTotal - roundIndex;
                                super.screen = -12;
                                handleAction(-12);
                                continueMatch = false;
                            }
                            break;
                        case 3:
                            if (frameWins[0] == 2) {
                                screenMode = 0;
                                super.screen = -11;
                                handleAction(-11);
                                continueMatch = false;
                                break;
                            }
                            if (frameWins[1] == 2) {
                                screenMode = 0;
                                roundsLeft = roundsTotal - roundIndex;
                                super.screen = -12;
                                handleAction(-12);
                                continueMatch = false;
                            }
                            break;
                        case 5:
                            if (frameWins[0] == 3) {
                                screenMode = 0;
                                super.screen = -11;
                                handleAction(-11);
                                continueMatch = false;
                                break;
                            }
                            if (frameWins[1] == 3) {
                                screenMode = 0;
                                roundsLeft = roundsTotal - roundIndex;
                                super.screen = -12;
                                handleAction(-12);
                                continueMatch = false;
                            }
                            break;
                        case 7:
                            if (frameWins[0] == 4) {
                                screenMode = 0;
                                super.screen = -11;
                                handleAction(-11);
                                continueMatch = false;
                                break;
                            }
                            if (frameWins[1] == 4) {
                                screenMode = 0;
                                roundsLeft = roundsTotal - roundIndex;
                                super.screen = -12;
                                handleAction(-12);
                                continueMatch = false;
                            }
                            break;
                        default:
                            resetShot();
                            break;
                    }
                    if (continueMatch) {
                        resetShot();
                    }
                    resetBanner();
                    return;
                }
                screenMode = 0;
                if (currentPlayer == 0) {
                    roundsLeft = roundsTotal - roundIndex;
                    super.screen = -12;
                    handleAction(-12);
                    return;
                }
                super.screen = -11;
                handleAction(-11);
            }
        }
    }

    /**
     * Re-rack after a break that fails the break rule: text 23 and a switch of players. The counts
     * are reset with shotCount 0 so the next shot is a break, the cue ball is put in hand at the
     * first free spot, and table.reset runs.
     */
    private void rerack(final Graphics graphics) {
        if (showBanner(graphics, super.texts[23]) && switchPlayer(graphics)) {
            table.redPocketed = 0;
            table.pocketedRedCount = 0;
            table.pocketedYellowCount = 0;
            table.turnState = 0;
            turnPending = false;
            shotCount = 0;
            shotsLeft = 1;
            aimAngle = 0;
            pitchAngle = -64;
            camPitch = pitchAngle;
            headerOffset = 0;
            cameraTilt = -FixedMath.sin(camPitch);
            projScale = 192;
            for (int i = 0; i < 8; ++i) {
                int blocked = 0;
                for (int j = 1; j < table.balls.length; ++j) {
                    if (PoolTable.isCloseTo(table.balls[j], new Vector2(-14 + i * 6, -91, -3, true))) {
                        ++blocked;
                    }
                }
                if (blocked == 0) {
                    table.balls[0].setPosition(-14 + i * 6 << fixedShift, -23332, -768);
                    table.balls[0].onTable = true;
                    break;
                }
            }
            PoolTable.hitFlags = 0;
            PoolTable.cushionHits = 0;
            placingCueBall = true;
            resetBanner();
            table.reset();
            return;
        }
    }

    /**
     * Shot after a chosen push out. Without bit 1 it shows text 130, refreshes the targets and
     * passes the turn. With bit 1 it is handled as a wrong pot and the push out ends.
     */
    private void resolvePushOut(final Graphics graphics) {
        final int flags = PoolTable.hitFlags & 0x3ff;
        if ((1 & flags) != 1) {
            if (showBanner(graphics, super.texts[130])) {
                updateLowestBall();
                endTurn(graphics);
            }
            return;
        }
        handlePottedOther(graphics, flags);
        pushOutChosen = false;
        pushOutOffered = false;
    }

    // upper bits: colour of the first ball hit, lower bits: what was potted
    private boolean resolveShot(final Graphics graphics) {
        // hitFlags holds the first ball hit in bits 10 to 19 and what was potted in bits 0 to 9.
        int firstHit = PoolTable.hitFlags & 0xffc00;
        final int potted = PoolTable.hitFlags & 0x3ff;
        // Break rule: right after the break (shotCount 1), fewer than 4 cushion hits with no pot
        // beyond bit 1 forces a re-rack (-4).
        if (table.getCushionHits() < 4 && shotCount == 1 && potted <= 1) {
            firstHit = -4;
        }
        // Lowest-ball game after the break: no cushion hit and no pot is a foul (-1).
        if (table.getCushionHits() < 1 && shotCount > 1 && potted < 1 && !eightBall) {
            firstHit = -1;
        }
        // Each first-hit bit is checked against the shooter's target. A match with nothing potted
        // ends the turn, and a match with a pot calls handlePottedOwn; a mismatch is a foul or
        // goes to handlePottedOther.
        switch (firstHit) {
            case -4:
                rerack(graphics);
                break;
            case -1:
                handleFoul(graphics);
                break;
            // In the 8-ball game, the first pot of one group after the break (potted 4 here, 2 in
            // case 131072) gives the shooter that group.
            case 1024:
                switch (potted) {
                    case 0:
                        if (eightBall) {
                            if (playerTargets[currentPlayer] != 16776960 && playerTargets[currentPlayer] != -1) {
                                handleFoul(graphics);
                                break;
                            }
                            if (shotsLeft > 0) {
                                keepTurn();
                                break;
                            }
                            endTurn(graphics);
                            break;
                        }
                        if (targetColor == 16776960) {
                            endTurn(graphics);
                            break;
                        }
                        handleFoul(graphics);
                        break;
                    case 4:
                        if (eightBall) {
                            if (shotCount == 1) {
                                keepTurn();
                                break;
                            }
                            if (!groupsAssigned && shotCount > 1) {
                                groupsAssigned = true;
                                assignYellow(currentPlayer);
                                break;
                            }
                            if (playerTargets[currentPlayer] == 16776960) {
                                handlePottedOwn(graphics, potted);
                                break;
                            }
                            handlePottedOther(graphics, potted);
                            break;
                        }
                        if (targetColor == 16776960) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                    default:
                        if (eightBall) {
                            handlePottedOther(graphics, potted);
                            break;
                        }
                        if (targetColor == 16776960) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                }
                break;
            case 2048:
                switch (potted) {
                    case 0:
                        if (targetColor == 65280) {
                            endTurn(graphics);
                            break;
                        }
                        handleFoul(graphics);
                        break;
                    default:
                        if (targetColor == 65280) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                }
                break;
            case 4096:
                switch (potted) {
                    case 0:
                        if (targetColor == 9724190) {
                            endTurn(graphics);
                            break;
                        }
                        handleFoul(graphics);
                        break;
                    default:
                        if (targetColor == 9724190) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                }
                break;
            case 8192:
                switch (potted) {
                    case 0:
                        if (targetColor == 255) {
                            endTurn(graphics);
                            break;
                        }
                        handleFoul(graphics);
                        break;
                    default:
                        if (targetColor == 255) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                }
                break;
            case 16384:
                switch (potted) {
                    case 0:
                        if (targetColor == 16720112) {
                            endTurn(graphics);
                            break;
                        }
                        handleFoul(graphics);
                        break;
                    default:
                        if (targetColor == 16720112) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                }
                break;
            case 32768:
                switch (potted) {
                    case 0:
                        if (eightBall) {
                            if (playerTargets[currentPlayer] == 3750219) {
                                endTurn(graphics);
                                break;
                            }
                            handleFoul(graphics);
                            break;
                        }
                        if (targetColor == 3750219) {
                            endTurn(graphics);
                            break;
                        }
                        handleFoul(graphics);
                        break;
                    // Potting 128 after this first hit ends the 8-ball frame: a win if the shooter
                    // was on the 3750219 target, otherwise a loss.
                    case 128:
                        if (eightBall) {
                            if (playerTargets[currentPlayer] == 3750219) {
                                winFrame(graphics);
                                break;
                            }
                            loseFrame(graphics);
                            break;
                        }
                        if (targetColor == 3750219) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                    default:
                        if (eightBall) {
                            handlePottedOther(graphics, potted);
                            break;
                        }
                        if (targetColor == 3750219) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                }
                break;
            case 65536:
                switch (potted) {
                    case 0:
                        if (targetColor == 16548897) {
                            endTurn(graphics);
                            break;
                        }
                        handleFoul(graphics);
                        break;
                    default:
                        if (targetColor == 16548897) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                }
                break;
            case 131072:
                switch (potted) {
                    case 0:
                        if (eightBall) {
                            if (playerTargets[currentPlayer] != 16711680 && playerTargets[currentPlayer] != -1) {
                                handleFoul(graphics);
                                break;
                            }
                            if (shotsLeft > 0) {
                                keepTurn();
                                break;
                            }
                            endTurn(graphics);
                            break;
                        }
                        if (targetColor == 16711680) {
                            endTurn(graphics);
                            break;
                        }
                        handleFoul(graphics);
                        break;
                    case 2:
                        if (eightBall) {
                            if (shotCount == 1) {
                                keepTurn();
                                break;
                            }
                            if (!groupsAssigned && shotCount > 1) {
                                groupsAssigned = true;
                                assignRed(currentPlayer);
                                break;
                            }
                            if (playerTargets[currentPlayer] == 16711680) {
                                handlePottedOwn(graphics, potted);
                                break;
                            }
                            handlePottedOther(graphics, potted);
                            break;
                        }
                        if (targetColor == 16711680) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                    default:
                        if (eightBall) {
                            handlePottedOther(graphics, potted);
                            break;
                        }
                        if (targetColor == 16711680) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                }
                break;
            case 262144:
                switch (potted) {
                    case 0:
                        if (targetColor == 16777215) {
                            endTurn(graphics);
                            break;
                        }
                        handleFoul(graphics);
                        break;
                    default:
                        if (targetColor == 16777215) {
                            handlePottedOwn(graphics, potted);
                            break;
                        }
                        handlePottedOther(graphics, potted);
                        break;
                }
                break;
            // No first hit: nothing potted is a foul, and bit 1 alone counts as a wrong pot.
            default:
                switch (potted) {
                    case 0:
                        handleFoul(graphics);
                        break;
                    case 1:
                        handlePottedOther(graphics, potted);
                        break;
                    default:
                        break;
                }
                break;
        }
        // The result is always false, and the callers ignore it.
        return false;
    }

    /**
     * Plans the computer's shot and starts its delay. It loads the opponent's profile, places the
     * cue ball when in hand, sets the break spot when shotCount is 0, ranks candidate shots and
     * picks the aim.
     */
    private void planAiShot() {
        for (int i = 0; i < pathfinder.candidatesB.length; ++i) {
            pathfinder.candidatesB[i].reset();
        }
        for (int j = 0; j < pathfinder.candidatesA.length; ++j) {
            pathfinder.candidatesA[j].reset();
        }
        Pathfinder.resetAll(pathfinder.candidatesC);
        // Faces 0 to 5 read five profile values from aiProfiles; face 2 gives break -2, power 370,
        // skill 5 and a delay of 800 ms. Faces 6 and 7 use the fixed defaults.
        if (p2Face < 6) {
            aiBreakPosition = aiProfiles[p2Face * 5];
            aiPower = aiProfiles[p2Face * 5 + 1];
            aiSkill = aiProfiles[p2Face * 5 + 2];
            aiRetries = 0;
            aiDelay = aiProfiles[p2Face * 5 + 4];
        } else {
            aiBreakPosition = -1;
            aiPower = 256;
            aiSkill = 1;
            aiRetries = 1;
            aiDelay = 1000;
        }
        if (placingCueBall) {
            placingCueBall = false;
            if (!eightBall) {
                updateLowestBall();
            }
            // Ball in hand after the break in the lowest-ball game: up to 8 spots are tried, 4000
            // beyond the target ball toward the centre line and then 1536 further each time. After
            // each spot without a valid shot the search shifts sideways by 1536. The first free
            // spot with a valid shot is used; otherwise the last free spot found.
            if (shotCount > 0 && !eightBall) {
                // search spots near the target ball for a free position with a clear shot
                final Vector2 fallback = new Vector2();
                boolean placed = false;
                final int targetX = table.balls[playerTargets[0] + 1].position.x;
                final int targetY = table.balls[playerTargets[0] + 1].position.y;
                int offsetX = 0;
                int misses = 0;
                int stepX;
                if (targetX < 0) {
                    stepX = 1;
                } else {
                    stepX = -1;
                }
                int stepY;
                if (targetY < 0) {
                    stepY = 1;
                } else {
                    stepY = -1;
                }
                for (int step = 0; step < 8; step++) {
                    int blocked = 0;
                    for (int i = 1; i < table.balls.length; i++) {
                        if (PoolTable.isCloseTo(table.balls[i], new Vector2(targetX + offsetX, targetY + step * 1536 * stepY + stepY * 4000, -768, false))) {
                            blocked++;
                        }
                    }
                    if (blocked == 0) {
                        fallback.set(targetX, targetY + step * 1536 * stepY + stepY * 4000, -768);
                    }
                    table.balls[0].setPosition(targetX + offsetX, targetY + step * 1536 * stepY + stepY * 4000, -768);
                    setAiBias(aiSkill);
                    pathfinder.rankSegments(table.pockets, table.balls, aiBiasX, aiBiasY);
                    pathfinder.sortCandidates(targetColor);
                    // A candidate is usable when the best entry, the last one in candidatesB, has
                    // a score that is neither Integer.MAX_VALUE nor negative.
                    if (pathfinder.candidatesB[pathfinder.candidatesB.length - 1].score != Integer.MAX_VALUE
                            && pathfinder.candidatesB[pathfinder.candidatesB.length - 1].score >= 0) {
                        if (blocked == 0) {
                            placed = true;
                            table.balls[0].setPosition(targetX + offsetX, targetY + step * 1536 * stepY + stepY * 4000, -768);
                            break;
                        }
                    } else {
                        misses++;
                        offsetX = misses * 1536 * stepX;
                    }
                }
                if (!placed) {
                    table.balls[0].setPosition(fallback.x, fallback.y, fallback.z);
                }
            }
        }
        if (shotCount == 0) {
            setAiBreak(aiBreakPosition);
        }
        setAiBias(aiSkill);
        // In the 8-ball game the computer aims at player two's group; otherwise at targetColor.
        if (eightBall) {
            pathfinder.rankSegments(table.pockets, table.balls, aiBiasX, aiBiasY);
            pathfinder.sortCandidates(playerTargets[1]);
        } else {
            pathfinder.rankSegments(table.pockets, table.balls, aiBiasX, aiBiasY);
            pathfinder.sortCandidates(targetColor);
        }
        if (shotCount != 0) {
            if (pathfinder.candidatesB[pathfinder.candidatesB.length - 1].score != Integer.MAX_VALUE
                    && pathfinder.candidatesB[pathfinder.candidatesB.length - 1].score >= 0) {
                if (!placingCueBall) {
                    // A zero target component keeps the previous aim.
                    if (pathfinder.candidatesB[pathfinder.candidatesB.length - 1].target[0] != 0
                            && pathfinder.candidatesB[pathfinder.candidatesB.length - 1].target[1] != 0) {
                        aimX = pathfinder.candidatesB[pathfinder.candidatesB.length - 1].target[0];
                        aimY = pathfinder.candidatesB[pathfinder.candidatesB.length - 1].target[1];
                    }
                    aiRetries--;
                    shotStrength = FixedMath.abs(pathfinder.candidatesB[pathfinder.candidatesB.length - 1].gap)
                            + FixedMath.abs(pathfinder.candidatesB[pathfinder.candidatesB.length - 1].travel);
                }
            } else {
                // No usable shot: a fallback scoring fills candidatesC. The computer takes an
                // offered push out in a random normalised direction, or else aims at the best
                // fallback.
                if (eightBall) {
                    pathfinder.scoreSegments(table.balls, playerTargets[1]);
                } else {
                    pathfinder.scoreSegments(table.balls, targetColor);
                }
                if (!placingCueBall) {
                    if (pushOutChosen && shotCount == 2) {
                        pushOutTaken = true;
                        pushOutChosen = false;
                        pushOutOffered = false;
                    }
                    if (pushOutOffered && shotCount == 1) {
                        if (!pushOutChosen) {
                            final Vector2 push = new Vector2();
                            push.x = randomRange(-1000, 1000);
                            push.y = randomRange(-1000, 1000);
                            push.normalize();
                            aimX = push.x;
                            aimY = push.y;
                        }
                        pushOutChosen = true;
                    } else {
                        aimX = pathfinder.candidatesC[0].target[0];
                        aimY = pathfinder.candidatesC[0].target[1];
                    }
                    aiRetries = 0;
                }
            }
        } else {
            // The break aims at the first entry of candidatesA.
            aiRetries = 0;
            aimX = pathfinder.candidatesA[0].target[0];
            aimY = pathfinder.candidatesA[0].target[1];
        }
        // A taken push out leaves shotStart at 0, so no shot is fired this time.
        if (!pushOutTaken) {
            shotStart = System.currentTimeMillis();
        }
    }

    /**
     * Fires the planned shot. The speed is aim times 10 (20000 / 2000) times aiPower, shifted
     * right by 8, so aim 256 at power 256 gives 2560. The break uses 20 instead of 10 and adds no
     * jitter.
     */
    private void playAiShot() {
        if (shotCount >= 2 && !eightBall) {
            pushOutChosen = false;
            pushOutOffered = false;
        }
        placingCueBall = false;
        shotStrength = 20000;
        if (shotCount != 0) {
            table.balls[0].velocity.x = (aimX + aimJitterX) * (shotStrength / 2000) * aiPower >> fixedShift;
            table.balls[0].velocity.y = (aimY + aimJitterY) * (shotStrength / 2000) * aiPower >> fixedShift;
            table.cueVelocity = new Vector2(table.balls[0].velocity);
        } else {
            table.balls[0].velocity.x = aimX * (shotStrength / 1000) * aiPower >> fixedShift;
            table.balls[0].velocity.y = aimY * (shotStrength / 1000) * aiPower >> fixedShift;
            table.cueVelocity = new Vector2(table.balls[0].velocity);
        }
        table.anyBallMoving();
        if (table.positiveSpeedSum > table.negativeSpeedSum) {
            cameraMode = 3;
        } else {
            cameraMode = 2;
        }
        // Counts the shot and clears the shot input as for a human shot. shotStart goes back to 0
        // so planning can run again.
        if (!placingCueBall) {
            shotCount++;
            shotsLeft--;
            shotPhase = 0;
            powerLevel = 1;
            spinOffsetX = 0;
            spinOffsetY = 0;
            shotStart = 0L;
            shotInProgress = true;
            table.firstContact = true;
            PoolTable.cushionHits = 0;
            aiShotCount++;
        }
    }

    /**
     * Skill chooses the ranking bias and a random cue ball spin. Skill 1, the default for faces 6
     * and 7, takes its x bias from the cup.
     */
    private final void setAiBias(final int skill) {
        switch (skill) {
            case 1:
                switch (cupBit) {
                    case 1:
                        aiBiasX = 1536;
                        aiBiasY = -1536;
                        break;
                    case 2:
                        aiBiasX = 500;
                        aiBiasY = -1536;
                        break;
                    case 4:
                        aiBiasX = -100;
                        aiBiasY = -1536;
                        break;
                    case 8:
                        aiBiasX = 1536;
                        aiBiasY = -1536;
                        break;
                    case 16:
                        aiBiasX = 500;
                        aiBiasY = -1536;
                        break;
                    case 32:
                        aiBiasX = -100;
                        aiBiasY = -1536;
                        break;
                    default:
                        aiBiasX = 500;
                        aiBiasY = -1536;
                        break;
                }
                table.balls[0].spin.y = randomRange(-100, 0);
                table.balls[0].spin.x = 0;
                return;
            case 4:
                aiBiasX = -500;
                aiBiasY = -1536;
                table.balls[0].spin.y = randomRange(-1000, 200);
                table.balls[0].spin.x = randomRange(-2, 2);
                return;
            case 5:
                aiBiasX = -1000;
                aiBiasY = -1536;
                table.balls[0].spin.y = randomRange(-2000, 100);
                table.balls[0].spin.x = randomRange(-3, 3);
                return;
            case 6:
                aiBiasX = -1536;
                aiBiasY = -1536;
                table.balls[0].spin.y = randomRange(-200, 10);
                table.balls[0].spin.x = randomRange(-3, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Break spot code: puts the cue ball at one of six x positions on y -12800 and draws the
     * jitter ranges used on later shots.
     */
    private final void setAiBreak(final int position) {
        switch (position) {
            case -6:
                aimJitterX = randomRange(-15, 0);
                aimJitterY = randomRange(0, 100);
                table.balls[0].position.x = 8960;
                table.balls[0].position.y = -12800;
                return;
            case -5:
                aimJitterX = randomRange(0, 20);
                aimJitterY = randomRange(0, 5);
                table.balls[0].position.x = -8960;
                table.balls[0].position.y = -12800;
                return;
            case -4:
                aimJitterX = randomRange(0, 15);
                aimJitterY = randomRange(0, 5);
                table.balls[0].position.x = -2816;
                table.balls[0].position.y = -12800;
                return;
            case -3:
                aimJitterX = randomRange(-10, 0);
                aimJitterY = randomRange(0, 7);
                table.balls[0].position.x = 1792;
                table.balls[0].position.y = -12800;
                return;
            case -2:
                aimJitterX = randomRange(-10, 10);
                aimJitterY = randomRange(5, 10);
                table.balls[0].position.x = 0;
                table.balls[0].position.y = -12800;
                return;
            case -1:
                aimJitterX = randomRange(0, 10);
                aimJitterY = randomRange(0, 10);
                table.balls[0].position.x = -5012;
                table.balls[0].position.y = -12800;
                break;
            default:
                break;
        }
    }

    /**
     * Gives the player the 16711680 group and the opponent the 16776960 group.
     */
    private final void assignRed(final int player) {
        switch (player) {
            case 0:
                playerTargets[player] = 16711680;
                playerTargets[1] = 16776960;
                return;
            case 1:
                playerTargets[player] = 16711680;
                playerTargets[0] = 16776960;
                break;
            default:
                break;
        }
    }

    /**
     * Gives the player the 16776960 group and the opponent the 16711680 group.
     */
    private final void assignYellow(final int player) {
        switch (player) {
            case 0:
                playerTargets[player] = 16776960;
                playerTargets[1] = 16711680;
                return;
            case 1:
                playerTargets[player] = 16776960;
                playerTargets[0] = 16711680;
                break;
            default:
                break;
        }
    }

    /**
     * The same player shoots again: the pending result and the hit flags are cleared.
     */
    private final void keepTurn() {
        turnPending = false;
        PoolTable.hitFlags = 0;
    }

    /**
     * Pocket flag 8 at -1 means ball 9 is down, which wins the frame.
     */
    private final boolean checkNineBallPotted(final Graphics graphics) {
        if (PoolTable.pocketFlags[8] == -1) {
            winFrame(graphics);
            return true;
        }
        return false;
    }

    /**
     * Puts ball 9 back on the first free spot along x 0, starting at y 45 and moving up in steps
     * of 6, and marks it as on the table.
     */
    private final void respotNineBall() {
        if (PoolTable.pocketFlags[8] == -1) {
            for (int i = 0; i < 8; ++i) {
                int blocked = 0;
                for (int j = 1; j < table.balls.length; ++j) {
                    if (PoolTable.isCloseTo(table.balls[j], new Vector2(0, 45 + i * 6, -3, true))) {
                        ++blocked;
                    }
                }
                if (blocked == 0) {
                    table.balls[9].setPosition(0, 45 + i * 6 << fixedShift, -768);
                    table.balls[9].onTable = true;
                    PoolTable.pocketFlags[8] = 8;
                    return;
                }
            }
        }
    }

    // the two lowest balls still on the table become the targets
    private final void updateLowestBall() {
        // Scans the pocket flags from ball 1. The first ball still on the table sets targetColor
        // and playerTargets[0], the second sets playerTargets[1]. With one ball left, [1] keeps
        // its old value.
        boolean first = true;
        for (int i = 0; i < 9; ++i) {
            if (PoolTable.pocketFlags[i] != -1) {
                if (first) {
                    targetColor = PoolTable.nineBallColors[i];
                    playerTargets[0] = i;
                    first = false;
                } else {
                    playerTargets[1] = i;
                    return;
                }
            }
        }
    }

    /**
     * Returns true once interval ms have passed since the timer started, and the timer restarts on
     * the next call. Blinking therefore toggles about every interval plus one frame.
     */
    private boolean blinkElapsed(final int interval) {
        if (blinkTimer == 0L) {
            blinkTimer = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - blinkTimer > interval) {
            blinkTimer = 0L;
            return true;
        }
        return false;
    }

    /**
     * Same as blinkElapsed, with its own timer.
     */
    private boolean indicatorElapsed(final int interval) {
        if (indicatorTimer == 0L) {
            indicatorTimer = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - indicatorTimer > interval) {
            indicatorTimer = 0L;
            return true;
        }
        return false;
    }

    /**
     * Sets per-instance defaults and reads the MIDlet's version property for the credits.
     */
    public PoolGame(final PoolMIDlet owner) {
        frameCounter = 0;
        tickCounter = 0;
        humanTurn = true;
        fps = 10;
        indicator1Offset = 0;
        indicator2Offset = 0;
        indicatorStep = 1;
        camHeight = 50000;
        camDistance = 48;
        camYaw = 0;
        camPitch = -64;
        camFocusX = 0;
        camFocusY = 0;
        camLookX = 0;
        camLookY = 0;
        cameraMode = 0;
        blinkTimer = 0L;
        indicatorTimer = 0L;
        midlet = owner;
        runThread = null;
        quitRequested = false;
        ready = false;
        started = false;
        appVersion = midlet.getAppProperty("MIDlet-Version");
    }

    /**
     * When the app is hidden, the music players are closed and released to free memory, and the
     * game moves to a pause screen. updateMusic rebuilds the players later.
     */
    public final void hideNotify() {
        if (started) {
            stopMusic();
            try {
                players[1].close();
                players[0].close();
            }
            catch (Exception ex) {}
            players[1] = null;
            players[0] = null;
            System.gc();
            System.gc();
            // During a match the game pauses on screen 26; otherwise it shows screen 37, whose
            // only item returns to the main menu.
            if (inMatch) {
                screenMode = 0;
                super.screen = 26;
                handleAction(26);
                return;
            }
            super.screen = 37;
            handleAction(37);
        }
    }

    /**
     * Order matters: the sizes come first, initDefaults creates random, initWorld builds the table
     * and calls resetShot (which needs random), and startIntro shows the first screen.
     */
    public final void initialize() {
        canvasWidth = super.width = getWidth();
        canvasHeight = super.height = screenHeight();
        ready = true;
        initDefaults();
        initWorld();
        startIntro();
    }

    /**
     * Loops while this thread is still the base class's game thread, so replacing gameThread ends
     * the loop.
     */
    public final void run() {
        runThread = Thread.currentThread();
        while (runThread == super.gameThread) {
            frame();
            if (quitRequested) {
                midlet.exit();
                break;
            }
        }
    }

    /**
     * One loop pass: game ticks run only in game mode, then a repaint is requested. The pass is
     * padded to 35 ms, so 20 ms of work is followed by a 15 ms sleep, capping the rate near 28
     * passes per second.
     */
    private void frame() {
        frameStart = System.currentTimeMillis();
        if (screenMode == 1) {
            tick();
        }
        repaint(0, 0, super.width, super.height);
        frameEnd = System.currentTimeMillis();
        frameTime = frameEnd - frameStart;
        try {
            synchronized (this) {
                if (frameTime < 35L) {
                    Thread.sleep(35L - frameTime);
                } else {
                    Thread.yield();
                }
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws nothing until ready has been set by initialize, startIntro or initWorld.
     */
    public final void paint(final Graphics graphics) {
        if (ready) {
            render(graphics);
        }
    }

    private final void render(final Graphics graphics) {
        if (screenMode == 0) {
            paintScreen(graphics);
            return;
        }
        paintGame(graphics);
    }

    /**
     * Frees memory and waits half a second after loading before the splash.
     */
    private static void pauseBriefly() {
        try {
            System.gc();
            System.gc();
            Thread.sleep(500L);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Splits a comma list into bytes, one value more than there are commas. For '4,1,12' the cut
     * at each comma gives 4 and 1, and the last value runs to the end of the text, giving 12. A
     * value outside the byte range throws.
     */
    private static byte[] parseBytes(final String text) {
        int start = -1;
        int count = 1;
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) == ',') {
                count++;
            }
        }
        final byte[] values = new byte[count];
        int index = 0;
        for (int j = 0; j < length; ++j) {
            if (text.charAt(j) == ',' || j + 1 == length) {
                if (j + 1 == length) {
                    ++j;
                }
                values[index] = Byte.parseByte(text.substring(start + 1, j));
                ++index;
                start = j;
            }
        }
        return values;
    }
}
