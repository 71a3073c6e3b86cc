/*
 * Runs the game's top-level state machine, its screens and its saved progress. Key, command and
 * app events set bits in smKeysAndEvents, and logicUpdate turns those bits into state changes.
 * changeGameState only records the wanted state in gameState and zeroes smLoadingProgress. On
 * later ticks updateLoading feeds that state's loader in 5% steps, then enterGameState does
 * per-state setup, copies gameState into smGameState and parks gameState at -2, the marker for a
 * live state. doDraw paints by smGameState, and the static raceState, raceOutcome and sprite
 * arrays are shared by the upgrade, ladder and race screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static and shared by every method. Only the intro-logo counters and images
 * belong to the instance. The public event methods (keys, app events, logic ticks and drawing)
 * reach everything else through these statics, so no two methods can be treated as independent of
 * each other's side effects.
 */
public class DCBolt extends DChocMIDlet
{
    /**
     * Seeded from the clock in the static initializer and advanced by each call to random(); the
     * same multiplier also drives the per-opponent hash in loadRobotData.
     */
    private static int randomSeed;
    /**
     * Maps a resource id (as Integer) to its decoded frame data; loadAnimation fills it and
     * freeResources clears it, so sprites built from the same id share one short[] until the next
     * free.
     */
    private static Hashtable animationCache;
    /**
     * Every sprite made by loadSpriteObject is added here so freeResources can dispose them all in
     * one pass; sprites built directly with new SpriteAnimation are not listed.
     */
    private static Vector loadedSprites;
    /**
     * Maps an image id to its Image for getImageById; evictImage removes single entries, and
     * freeResources leaves this cache alone.
     */
    private static Hashtable imageCache;
    /**
     * Resource ids appended by addRidToLoad; an id of -1 is never added.
     */
    private static Vector ridsToLoad;
    /**
     * Eight sprites that frame the textbox: in drawTextbox, 5 and 6 are tiled down the left and
     * right edges, 7 and 0 along the top and bottom, and 3, 4, 1 and 2 sit on the top-left,
     * top-right, bottom-left and bottom-right corners. Sprite 1 also sets the textbox padding.
     */
    private static SpriteAnimation[] tournamentSprites;
    /**
     * Bit set of held keys, one-shot key edges and commands. A number-key press sets a held bit
     * plus an edge bit (8 sets 0x8|0x20, 2 sets 0x4|0x10, 6 sets 0x2|0x80, 4 sets 0x1|0x40), but
     * release clears only the held bit. The edge bits therefore stay set until a state consumes
     * them or changeGameState zeroes the whole set. 0x100 is select and 0x400 a pause request.
     */
    public static int smKeysAndEvents;
    /**
     * Localized format string (resource 46) loaded by buildStaticMenu and used by
     * getFormattedScore to render every score.
     */
    private static String scoreFormat;
    /**
     * Shift register of typed digits, four bits per key, so it holds the last eight presses.
     */
    private static int cheatBuffer;
    /**
     * Once set, handleCheatKey accepts its extra keys, and saving of scores, ghosts and race
     * progress is skipped.
     */
    private static boolean cheatActivated;
    /**
     * Cleared by beginLoading at progress 0; finishRace awards points and advances the ladder only
     * when this or restartRequested is set.
     */
    private static boolean raceStarted;
    private static boolean pendingFlag = false;
    /**
     * Running sum of the deltaTime values passed to logicUpdate.
     */
    public static long elapsedTime;
    /**
     * Serialized race record used as the practice ghost. loadRobotData reads it from the "ghost"
     * store, startPracticeRace hands it to RaceEngine.loadRecord, and checkSaveGhost replaces it
     * on a new best.
     */
    public static byte[] ghostData;
    /**
     * Ring-buffer index for collisionBoxes; masked with 0x7, so it cycles through eight slots.
     */
    private static int collisionCounter;
    /**
     * Eight reusable int[4] results for getCollisionBox. A returned box is overwritten by the
     * eighth call after it, so callers must read or copy a box before making that many further
     * lookups.
     */
    private static int[][] collisionBoxes;
    public static final int GS_SMS = -3;
    public static final int GS_TAF = 3;
    public static final int GS_GMG = 5;
    public static final int GS_MENU_EXIT = 100;
    public static final int GS_MENU_MAIN = 113;
    public static final int GS_MENU_ABOUT = 116;
    /**
     * One flag per state id (0..199), set by enterGameState each time a state goes live and
     * persisted by saveSettings. Logic checks it to show the one-time screens 62, 63, 67, 68 and
     * 72 only if they have not been entered yet.
     */
    private static boolean[] unlockedStates;
    /**
     * Four persisted feature flags; index 0 is set by the debug key 3 and by menu actions
     * 1000–1002, 1009 and 1010.
     */
    private static boolean[] unlockedFeatures;
    /**
     * True when all four player stats have reached 100. It picks end screen 69 over 70 and decides
     * whether selection state 24 leads to 22 or back to the upgrade screen 31.
     */
    private static boolean allRobotsFit;
    /**
     * Indexed by state minus 60 for dialog states 60..76: column 0 is the text resource shown on
     * entry, and column 1 the state that follows once the box is open and a key is pressed.
     */
    private static final int[][] stateTransitions;
    /**
     * Counters read by the achievement checks: 0 bounces, 1 spin (divided by 1024), 2 race wins, 3
     * self-destructs, 4 lost body parts, 5 distance, 6 quick game distance (both divided by 10), 7
     * chips, 8 head hits.
     */
    private static int[] stats;
    /**
     * Both are read only by the ACHIEVEMENT_TYPE_SELF_DESTRUCT_IN_TIME check, which needs the flag
     * set and bestPosition no greater than the target.
     */
    private static boolean hasEndedRace;
    private static int bestPosition;
    /**
     * Two sprites animated by handleMenuAction while state 124 is showing.
     */
    private static SpriteAnimation[] pressTargets;
    /**
     * Achievement index that state 33 marks with progress 3 and shows in a challenge dialog.
     */
    private static int pendingAchievement;
    /**
     * Picks what state 33 paints under its textbox: the backdrop for 22–24, the upgrade HUD for
     * 31–32, otherwise the race view.
     */
    private static int lastDrawState;
    /**
     * Type -1 is a wildcard for checkAchievementsPerType; types 0 to 13 are matched against column
     * 0 of each achievementDefs row.
     */
    public static final int ACHIEVEMENT_TYPE_ANY_TYPE = -1;
    public static final int ACHIEVEMENT_TYPE_WIN_RACES = 0;
    public static final int ACHIEVEMENT_TYPE_WIN_TOURNAMENT = 1;
    public static final int ACHIEVEMENT_TYPE_HIT_HEAD = 2;
    public static final int ACHIEVEMENT_TYPE_UPGRADE_ARMOR = 3;
    public static final int ACHIEVEMENT_TYPE_PLAY_QUICKGAME = 4;
    public static final int ACHIEVEMENT_TYPE_SPIN = 5;
    public static final int ACHIEVEMENT_TYPE_BOUNCE = 6;
    public static final int ACHIEVEMENT_TYPE_REACH_DISTANCE_IN_QUICKGAME = 7;
    public static final int ACHIEVEMENT_TYPE_REACH_DISTANCE = 8;
    public static final int ACHIEVEMENT_TYPE_LOSE_BODYPARTS = 9;
    public static final int ACHIEVEMENT_TYPE_SELF_DESTRUCT_TIMES = 10;
    public static final int ACHIEVEMENT_TYPE_SELF_DESTRUCT_IN_TIME = 11;
    public static final int ACHIEVEMENT_TYPE_COLLECT_CHIPS = 12;
    public static final int ACHIEVEMENT_TYPE_FILL_SKILL = 13;
    /**
     * Rows describing achievements: column 0 is the type, 1 the target value, 3 the text resource
     * for the challenge dialog and 6 the points counted by currentAchievementPoints.
     */
    private static final int[][] achievementDefs;
    /**
     * Per achievement: 0 not won, 1 won, 2 won and waiting to be announced (found by
     * getNextUnawardedAchievement), 3 set when state 33 shows it. Any value above 0 blocks a
     * recheck and counts toward points.
     */
    private static int[] achievementProgress;
    /**
     * Set by RaceEngine.update returning 8 or by debug key 7 during a tournament race. finishRace
     * then treats the race as completed, and initTournamentGame clears it.
     */
    private static boolean restartRequested;
    /**
     * Sixteen sprites for the opponent ladder: row backgrounds at 0, 3 and 6 with their two goal
     * markers at +1 and +2, 9 digits, 10 the centre strip, 11 the selection frame, 12 the
     * highlight, and 14/15 the previous/next arrows.
     */
    private static SpriteAnimation[] trackSprites;
    /**
     * Car sprite indexes per opponent (29 rows, four columns) built by loadRobotData; the car
     * count in opponent field 14 is the number of columns used, so it must stay within four.
     */
    private static int[][] opponentSlots;
    /**
     * Twenty-two car sprites for the ladder rows; index 20 is the player's car, keyed by graphics
     * set, and 21 replaces every car on a fully cleared row.
     */
    private static SpriteAnimation[] carSprites;
    /**
     * Seventeen sprites for the upgrade panel: 0 the panel with its text, points and skill boxes,
     * 1/2 the minus/plus buttons, 3/4 unspent/spent point icons, 5–8 stat icons, 9/10
     * selected/normal stat rows, 11–13 number fonts, 14–16 the armor bar and its markers.
     */
    private static SpriteAnimation[] raceSprites;
    private static SpriteAnimation[] robotSprites;
    private static SpriteAnimation[] playerSprites;
    /**
     * Millisecond accumulator shared by the upgrade screens (slide timing and input repeat) and by
     * updateSelectionTimer; state setup in enterGameState resets it.
     */
    private static int menuTimer;
    /**
     * Minimum milliseconds between steps: 250 for upgrade input repeat, 500 or 1000 for the
     * selection animation.
     */
    private static int selectionDelay;
    /**
     * Twelve slots for the upgrade and selection screens: 0–3 pending gain per stat, 4 the
     * selected stat or animation cursor, 5 points earned, 6 points unspent, 7/8 the highlighted
     * and queued item, 9 the slide phase (below 0 sliding in, above 0 sliding out), 10 set when
     * the graphics set rises, 11 the direction of the last change (-1, 0 or 1).
     */
    private static int[] raceState;
    /**
     * Seven flags set by updateSelectionTimer as each highlighted item is passed; reset by
     * loadMenuSprites and when state 24 finishes.
     */
    private static boolean[] cleared;
    /**
     * Assigned on every upgrade-HUD draw from the selected stat, and read by the next logic tick
     * to measure its width for scrolling.
     */
    private static String scrollText;
    private static SpriteAnimation[] hudSprites;
    /**
     * Distance that maps to the full screen width on the race progress bar; positions are drawn at
     * distance * screenWidth / raceDistance, so it must be non-zero before drawRaceOverlay runs.
     */
    private static int raceDistance;
    /**
     * Rows 0, 1 and 2 track the velocity, speed and gap goals ([0] reached, [2] animation phase
     * with -1 done, [3] percent of target). Row 4 drives the milestone banner ([0] active, [2]
     * elapsed ms, [3] distance at the last check).
     */
    private static int[][] raceOutcome;
    /**
     * Wrapped text of the milestone banner; set when a threshold is crossed and nulled when the
     * banner ends or resetGameValues runs.
     */
    private static String[] dialogLines;
    /**
     * Practice milestones: row 0 holds distances and row 1 the text resource shown when each one
     * is passed.
     */
    private static int[][] opponentThresholds;
    /**
     * scrollOffset is the milliseconds left until the next one-pixel step, scrollDirection 1 to
     * move right and 0 to move left, and scrollPosition the current pixel shift of the upgrade
     * text.
     */
    private static int scrollOffset;
    private static int scrollDirection;
    private static int scrollPosition;
    /**
     * Requested state while it is loading or being set up; -2 once enterGameState has committed it
     * to smGameState.
     */
    private static int gameState;
    public static int smGameState;
    /**
     * Both are captured when a pause opens: previousState is the live state and pendingReturnState
     * the state still loading, or -2 if none; action 1005 uses them to resume.
     */
    private static int previousState;
    private static int pendingReturnState;
    public static boolean smFreeTrialMode;
    public static long smCurrentTime;
    public static long smPrevTime;
    public static int smRealDeltaTime;
    public static int smTimeStamp;
    /**
     * Set to 0 on entering the ladder state 9 and in its logic tick.
     */
    private static int menuSoundTimer;
    /**
     * One menu per state id; slots 100–199 hold the built list menus and are emptied by
     * clearMenus.
     */
    private static ListMenu[] stateMenus;
    /**
     * Per menu state, the state to go back to; buildMenu records the caller the first time the
     * slot is still 0.
     */
    private static byte[] stateHistory;
    /**
     * Selected item per menu state, refreshed every tick so a rebuilt menu refocuses the same
     * entry.
     */
    public static byte[] smMenuSelection;
    /**
     * Menu button sprites keyed by image id; clearMenus does not empty it, so buttons survive menu
     * rebuilds.
     */
    private static Hashtable menuItemCache;
    public static SpriteAnimation[] smTuningScreenBackground;
    /**
     * Index 0 is the logo shown in state 1 and index 1 the title image shown in states 2 and 3;
     * the array is dropped once the main menu is built.
     */
    private static Image[] logoImages;
    private static Image titleImage;
    /**
     * Index into smVar holding the game mode: 0 reset on the main menu, 1 tournament, 2 quick
     * game; drawRaceOverlay reads mode 1 as its endlessMode layout.
     */
    public static final int VAR_CURRENT_GAME_MODE = 10;
    /**
     * Shared scratch values: 0 startup step counter, 5 a counter set to 2 by changeGameState and
     * decremented each logic step, 6 the state to enter after the trial screen, 7 a trial flag, 8
     * a full-redraw request cleared after each paint, 10 game mode, 12 the quick game player whose
     * turn it is.
     */
    public static int[] smVar;
    /**
     * Final distance of each quick game player (up to four), ranked by state 66.
     */
    public static int[] smQuickGamePlayerScore;
    private static ShadowedFont smallBoldFont;
    private static ShadowedFont smallPlainFont;
    private static ShadowedFont mediumBoldFont;
    /**
     * Written first in the "s" record; state 101 or 117 raises it before state 7 wipes the saves.
     */
    private static int settingsVersion;
    private static HighscoreMenu highscoreMenu;
    private static TrialController trialController;
    public static int smCurrentSong;
    /**
     * Twenty-nine opponents with 17 fields each. As read here: 6 race length times ten, 10 gap
     * goal, 11 velocity goal, 12 speed goal, 14 car count, 8 the row background value, 7–9 and
     * 13–15 race parameters, and 16 the goal bits set by setGoalStatus.
     */
    public static int[][] smOpponentRobotData;
    /**
     * Seventeen fields saved with progress; 0–3 are the four stats, each capped at 100 by the
     * upgrade screen, and their sum picks the graphics set.
     */
    public static int[] smPlayerRobotData;
    /**
     * Opponents not yet beaten; starts at 29 and drops by one per win over the lead opponent
     * (index opponentCount-1). Zero means the tournament is won.
     */
    private static int opponentCount;
    /**
     * currentOpponent is the selected ladder row; lastOpponent remembers the row before a move or
     * race so the ladder can animate from it and states 22 and 32 can tell whether the selection
     * changed.
     */
    private static int currentOpponent;
    private static int lastOpponent;
    /**
     * Milliseconds the textbox has been opening, capped at 600; the box is drawn scaled by
     * timer/600 and its text only at 600.
     */
    public static int smTextboxTimer;
    public static int smTextboxClosedTime;
    public static ListMenu smTextboxMenu;
    public static String[] smTextboxParams;
    public static SpriteAnimation smTextboxGraphicalItem;
    /**
     * Indexes into smTextboxVar: the box's final width and height, and the resource ids of its two
     * text items.
     */
    public static final int TEXT_BOX_WIDTH = 0;
    public static final int TEXT_BOX_HEIGHT = 1;
    public static final int TEXT_BOX_TEXT1 = 2;
    public static final int TEXT_BOX_TEXT2 = 3;
    public static int[] smTextboxVar;
    /**
     * Runs 0 to 100 in steps of 5 while a state loads; 101 or above means loading is over and the
     * state can be entered.
     */
    public static int smLoadingProgress;
    /**
     * Result of checkSaveGhost for the last practice race; 1 means a new best and adds text 75 to
     * the result dialog.
     */
    private static int raceResultCode;
    /**
     * Set by menu actions 1000–1002 and 1009; state 60 then leaves to menu 125 instead of the
     * ladder and clears it.
     */
    private static boolean tournamentActive;
    /**
     * Number of quick game players (1..4), taken from the quick game menu selection.
     */
    private static int playerCount;
    public static int returnState;
    /**
     * introFrame counts paints of the current logo (50 per logo), introImageIndex picks which of
     * the three logos shows.
     */
    private int introFrame;
    private int introImageIndex;
    private Image introImages[];
    /**
     * Maps a resource id to a String[]: one element while raw, replaced by the wrapped lines after
     * the first wrapText call.
     */
    public static Hashtable stringCache;
    /**
     * Whether the ladder has an earlier or later selectable row; they control the arrow sprites on
     * the current row.
     */
    private static boolean hasPrevious;
    private static boolean hasNext;
    
    /**
     * Starts the intro at the first frame of the first of three logo slots, which appEventOccurred
     * fills.
     */
    public DCBolt() {
        this.introFrame = 0;
        this.introImageIndex = 0;
        this.introImages = new Image[3];
    }
    
    /**
     * Runs on every key press. The digit (keyCode minus KEY_NUM0, masked to four bits) is shifted
     * into cheatBuffer; for key 5, (53 - 48) & 0xF gives 5. When the buffer equals the fixed code,
     * debug keys unlock and the game jumps to notice state 99.
     */
    public static void handleCheatKey(final int keyCode) {
        // the last eight digits typed form the cheat code
        DCBolt.cheatBuffer = (keyCode - Canvas.KEY_NUM0 & 0xF) | DCBolt.cheatBuffer << 4;
        if (DCBolt.cheatBuffer == 641164343) {
            DCBolt.cheatActivated = true;
            changeGameState(99);
        }
        // Debug keys after activation: 1 requests a pause except in menu 125, 3 sets feature 0 and
        // leaves one opponent, 7 during a tournament race marks it completed, and 9 on the upgrade
        // screen adds four points to earn and spend.
        if (DCBolt.cheatActivated) {
            final int mappedKey = GameScreen.mapKeyCode(keyCode);
            if (mappedKey == Canvas.KEY_NUM1 && DCBolt.smGameState != 125) {
                DCBolt.smKeysAndEvents |= 0x400;
            }
            if (!DCBolt.unlockedFeatures[0] && mappedKey == Canvas.KEY_NUM3) {
                DCBolt.unlockedFeatures[0] = true;
                DCBolt.opponentCount = 1;
            }
            if (DCBolt.smGameState == 12 && mappedKey == Canvas.KEY_NUM7) {
                DCBolt.restartRequested = true;
            }
            if (DCBolt.smGameState == 31 && mappedKey == Canvas.KEY_NUM9) {
                DCBolt.stats[7] += 4;
                DCBolt.raceState[5] = 4;
                DCBolt.raceState[6] = 4;
            }
        }
    }
    
    /**
     * Submits the practice distance and, on a new best (result 1), stores the race record as the
     * ghost. With debug keys or free trial nothing is submitted and 20 is returned, which counts
     * as no new best.
     */
    private static int checkSaveGhost(final int distance) {
        int newBest = 20;
        if (!DCBolt.cheatActivated && !DCBolt.smFreeTrialMode) {
            newBest = DCBolt.highscoreMenu.submitScore(0, new int[] { distance }, null);
        }
        if (newBest == 1) {
            DCBolt.ghostData = RaceEngine.serializeRecord();
            if (DCBolt.ghostData != null) {
                GameScreen.saveRecordWithMode("ghost", DCBolt.ghostData, 1);
            }
        }
        return newBest;
    }
    
    /**
     * Called each tick while gameState holds a pending state. It runs that state's loader with the
     * current progress and then adds 5, so a state that loads fully takes 21 ticks (0, 5, ... 100)
     * before progress reaches 105. Loaders that finish early set 101 themselves. It returns true
     * while loading remains, which keeps logicUpdate from calling enterGameState.
     */
    private static boolean updateLoading() {
        if (DCBolt.smLoadingProgress < 101) {
            switch (DCBolt.gameState) {
                case 10:
                case 30: {
                    loadRaceSprites();
                    break;
                }
                case 12:
                case 76: {
                    loadScreenStep(1);
                    break;
                }
                case 21: {
                    loadMenuSprites();
                    break;
                }
                // These states have no loader but still walk through all 21 steps, so their load
                // bar shows for 21 ticks.
                case 29:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 96: {
                    break;
                }
                case 40:
                case 65: {
                    loadScreenStep(3);
                    break;
                }
                case 43: {
                    loadScreenStep(2);
                    break;
                }
                // The main menu loads at once; on its first step it also resets the quick game
                // player index and the game mode.
                case GS_MENU_MAIN: {
                    if (DCBolt.smLoadingProgress == 0) {
                        DCBolt.smVar[12] = 0;
                        DCBolt.smVar[VAR_CURRENT_GAME_MODE] = 0;
                    }
                    DCBolt.smLoadingProgress = 101;
                    break;
                }
                default: {
                    DCBolt.smLoadingProgress = 101;
                    break;
                }
            }
            // Runs only on a first step that left progress at 0, i.e. for the loader states above;
            // states that jumped to 101 skip it. It stops any playing song and, unless the old
            // state was the splash logo, sets soft key 9.
            if (DCBolt.smLoadingProgress == 0) {
                if (DCBolt.smCurrentSong != -1) {
                    GameScreen.releasePlayer();
                    DCBolt.smCurrentSong = -1;
                }
                if (DCBolt.smGameState != 1) {
                    GameScreen.updateSoftKey(9, 0);
                }
            }
            DCBolt.smLoadingProgress += 5;
        }
        if (DCBolt.smLoadingProgress < 101) {
            return true;
        }
        return false;
    }
    
    /**
     * Shared loader for race screens: type 1 tournament, 2 loading from state 43, 3 practice. Each
     * step loads a share of the race engine, HUD sprites and race strings in proportion to
     * progress. If RaceEngine reports itself finished, loading ends at once.
     */
    public static void loadScreenStep(final int type) {
        if (!RaceEngine.isFinished()) {
            beginLoading(DCBolt.smLoadingProgress);
            initHud(type, DCBolt.smLoadingProgress);
            // 120–122 are the texts drawTextLines shows for render codes 9, 8 and 7, and 90–98 the
            // practice milestone texts.
            final int[] rids = new int[] { 120, 121, 122, -2, 90, 91, 92, 93, 94, 95, 96, 97, 98 };
            preloadStrings(rids, DCBolt.smLoadingProgress);
            if (type == 2 && DCBolt.smLoadingProgress == 100) {}
        }
        else {
            DCBolt.smLoadingProgress = 101;
        }
        // For a tournament race, scales raceDistance so the opponent's distance lands where the
        // bar ends. Example: opponent field 6 of 10000 gives 1000; with screen width 240 and
        // barWidth 200, raceDistance = 1000 * 240 / 200 = 1200, and 1000 * 240 / 1200 = 200, the
        // bar end.
        if (DCBolt.smLoadingProgress >= 100 && type == 1) {
            final int opDistance = DCBolt.smOpponentRobotData[DCBolt.currentOpponent][6] / 10;
            final int width = GameScreen.getScreenWidth();
            final int barWidth = width - DCBolt.hudSprites[4].getOffsetX() + (DCBolt.hudSprites[4].getWidth() >> 1);
            DCBolt.raceDistance = opDistance * GameScreen.getScreenWidth() / barWidth;
        }
    }
    
    public final void pointerEventOccurred(final int x, final int y, final int event) {
    }
    
    /**
     * Turns a raw event into smKeysAndEvents bits, then, once the current state is live (gameState
     * -2), passes the same raw event to the widget that owns the screen. Presses (state 0) also
     * feed handleCheatKey; state 2 events stop right after that, and state 3 carries command codes
     * instead of key codes.
     */
    public final void keyEventOccurred(final int keyCode, final int state) {
        if (state == 0) {
            handleCheatKey(keyCode);
        }
        if (state == 2) {
            return;
        }
        final int k = GameScreen.mapKeyCode(keyCode);
        int mask = 0;
        if (state == 0) {
            switch (k) {
                case Canvas.KEY_NUM8: {
                    mask = 40;
                    break;
                }
                case Canvas.KEY_NUM6: {
                    mask = 130;
                    break;
                }
                case Canvas.KEY_NUM5: {
                    mask = 256;
                    break;
                }
                case Canvas.KEY_NUM4: {
                    mask = 65;
                    break;
                }
                case Canvas.KEY_NUM2: {
                    mask = 20;
                    break;
                }
            }
            DCBolt.smKeysAndEvents |= mask;
        }
        else if (state == 1) {
            switch (k) {
                case Canvas.KEY_NUM8: {
                    mask = 8;
                    break;
                }
                case Canvas.KEY_NUM6: {
                    mask = 2;
                    break;
                }
                case Canvas.KEY_NUM5: {
                    mask = 256;
                    break;
                }
                case Canvas.KEY_NUM4: {
                    mask = 1;
                    break;
                }
                case Canvas.KEY_NUM2: {
                    mask = 4;
                    break;
                }
            }
            DCBolt.smKeysAndEvents &= ~mask;
        }
        else if (state == 3) {
            // Command codes: 1 sets select (0x100, like key 5), 9 the pause request 0x400 and
            // releases the player, 13 sets 0x1000, which state 9 and the pause menu treat as
            // leaving, and 14 sets 0x800, which counts as anyKey. Codes 7, 2, 5 and 11 set 0x4000,
            // 0x2000, 0x8000 and 0x10000.
            switch (keyCode) {
                case 1: {
                    mask = 256;
                    break;
                }
                case 7: {
                    mask = 16384;
                    break;
                }
                case 2: {
                    mask = 8192;
                    break;
                }
                case 5: {
                    mask = 32768;
                    break;
                }
                case 11: {
                    mask = 65536;
                    break;
                }
                case 9: {
                    mask = 1024;
                    GameScreen.releasePlayer();
                    break;
                }
                case 13: {
                    mask = 4096;
                    break;
                }
                case 14: {
                    mask = 2048;
                    break;
                }
            }
            DCBolt.smKeysAndEvents |= mask;
        }
        // While a state is still loading, nothing is forwarded. Negative live states have no menu
        // slot, so they go straight to the textbox menu if one is open.
        if (DCBolt.gameState == -2) {
            switch (DCBolt.smGameState) {
                case 4: {
                    DCBolt.highscoreMenu.onPointer(keyCode, state);
                    return;
                }
                case 5:
                case 6: {
                    DCBolt.trialController.handlePointer(keyCode, state);
                    return;
                }
                default: {
                    ListMenu menuLocal = (DCBolt.smGameState < 0) ? null : DCBolt.stateMenus[DCBolt.smGameState];
                    if (menuLocal == null) {
                        if (DCBolt.smTextboxMenu == null) {
                            break;
                        }
                        menuLocal = DCBolt.smTextboxMenu;
                    }
                    menuLocal.handleKey(keyCode, state);
                    break;
                }
            }
        }
    }
    
    /**
     * Must run before any code that touches highscoreMenu or trialController; runStartupStep calls
     * it at step 60, ahead of step 80 and the start-screen choice at step 100.
     */
    private static final void initScreens() {
        DCBolt.highscoreMenu = GameScreen.createHighscoreMenu();
        DCBolt.trialController = GameScreen.getTrialController();
        // Trial mode follows the trial controller's reported mode; mode 4 means free trial.
        DCBolt.smFreeTrialMode = (DCBolt.trialController.getMode() == 4);
    }
    
    /**
     * App events: 2 starts the intro logos, 0 pauses (as if 0x400 were pressed), 1 resumes, and 5
     * opens the trial screen and returns to the main menu afterwards.
     */
    public final void appEventOccurred(final int event) {
        // Event 2 starts the intro state -1 and loads /logo0.png to /logo2.png into any empty
        // slot; the slots are cleared again when the intro ends.
        if (event == 2) {
            changeGameState(-1);
            for (int j = 0; j < this.introImages.length; ++j) {
                if (this.introImages[j] == null) {
                    this.introImages[j] = loadLogo(new StringBuffer().append("logo").append(j).toString());
                }
            }
            return;
        }
        if (event == 0) {
            ListMenu.scrollState = 0;
            DCBolt.smKeysAndEvents |= 0x400;
            return;
        }
        if (event == 1) {
            ListMenu.scrollState = 0;
            return;
        }
        if (event == 5) {
            changeGameState(6);
            DCBolt.smVar[6] = GS_MENU_MAIN;
        }
    }
    
    /**
     * Moves smPrevTime to now, so the next logic tick measures real time from this point instead
     * of including setup time.
     */
    public static final void resetGameTimer() {
        try {
            DChocMIDlet.getInstance().resetTimer();
            DCBolt.smPrevTime = System.currentTimeMillis();
        }
        catch (Exception ex) {}
    }
    
    /**
     * A single table whose title is resource 11.
     */
    public final String[][] getHighscoreTables() {
        final String[] rtr = { GameScreen.getLocalizedString(11) };
        return new String[][] { rtr };
    }
    
    /**
     * Table and position are ignored; every score uses the format string loaded by
     * buildStaticMenu.
     */
    public final String getFormattedScore(final int table, final int position, final int score) {
        return GameScreen.formatMessage(DCBolt.scoreFormat, new String[] { Integer.toString(score) });
    }
    
    /**
     * One logic tick. A pause request is handled first, then a pending state is loaded or entered
     * and the tick ends there. Only a live state gets the per-state update, and only if at least
     * 25 ms of real time have passed, with the step clamped to 200 ms.
     */
    public final void logicUpdate(final int deltaTime) {
        if (DCBolt.smGameState < 8 || DCBolt.smGameState >= 100) {
            DChocMIDlet.skipTimer();
        }
        try {
            Thread.sleep(0L);
        }
        catch (Exception e) {}
        DCBolt.elapsedTime += deltaTime;
        // While a state is still loading, the pause is judged by that pending state, not by the
        // one on screen.
        if ((DCBolt.smKeysAndEvents & 0x400) != 0x0) {
            int state = DCBolt.smGameState;
            if (DCBolt.gameState != -2) {
                state = DCBolt.gameState;
            }
            // These states ignore pause: splash, trial screens, cheat notice and the menus that are
            // already pause or exit screens.
            switch (state) {
                case -3:
                case -2:
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 99:
                case 101:
                case 114:
                case 115:
                case 117:
                case 118:
                case 119:
                case 121:
                case 122: {
                    break;
                }
                case 23:
                case 24:
                    GameScreen.releasePlayer();
                    // falls through to the pause menu
                default: {
                    // Saved so action 1005 can resume both the live state and any state that was
                    // still loading.
                    DCBolt.previousState = DCBolt.smGameState;
                    DCBolt.pendingReturnState = DCBolt.gameState;
                    changeGameState(115);
                    break;
                }
            }
            // Clears 0x400 whether or not a pause opened, so a request in a non-pausable state is
            // dropped, not queued.
            DCBolt.smKeysAndEvents &= 0xFFFFFBFF;
        }
        // Loading and entering take the whole tick; the new state's first update comes on a later
        // tick.
        if (DCBolt.gameState != -2) {
            if (updateLoading()) {
                return;
            }
            enterGameState();
            return;
        }
        DCBolt.smCurrentTime = System.currentTimeMillis();
        int deltaTimeReal = (int)(DCBolt.smCurrentTime - DCBolt.smPrevTime);
        // Example: 18 ms since the last run does nothing, so the next tick sees 18 plus its own;
        // after a 600 ms stall smRealDeltaTime is 600 but game logic advances only 200.
        if (deltaTimeReal >= 25) {
            DCBolt.smRealDeltaTime = deltaTimeReal;
            final int smRealDeltaTimeClamped = Math.min(DCBolt.smRealDeltaTime, 200);
            DCBolt.smPrevTime = DCBolt.smCurrentTime;
            // deltaTimeReal is reused from here on as the milliseconds since the state was
            // entered; smTimeStamp and the current time are both cut to int, so the difference
            // stays correct.
            deltaTimeReal = (int)DCBolt.smPrevTime - DCBolt.smTimeStamp;
            // anyKey is select (0x100) or 0x800.
            final boolean anyKey = (DCBolt.smKeysAndEvents & 0x100) != 0x0 || (DCBolt.smKeysAndEvents & 0x800) != 0x0;
            switch (DCBolt.smGameState) {
                case 0: {
                    runStartupStep();
                    break;
                }
                case 1: {
                    // The splash logo stays 3 s unless select is pressed; the title screen below
                    // stays 4 s.
                    if (deltaTimeReal >= 3000 || (DCBolt.smKeysAndEvents & 0x100) != 0x0) {
                        changeGameState(2);
                    }
                    break;
                }
                case 2:
                case 3: {
                    if (deltaTimeReal < 4000 && (DCBolt.smKeysAndEvents & 0x100) == 0x0) {
                        break;
                    }
                    changeGameState(GS_MENU_MAIN);
                    break;
                }
                case 4: {
                    final int action = DCBolt.highscoreMenu.handleInput(smRealDeltaTimeClamped);
                    if (action == 1) {
                        changeGameState(GS_MENU_MAIN);
                    }
                    break;
                }
                case 5:
                case 6: {
                    // A non-zero result ends the trial screen. Result 4 turns free trial on and
                    // any other result turns it off. Result 3 with smVar[7] set goes to the main
                    // menu; otherwise the game enters the state stored in smVar[6].
                    final int result = DCBolt.trialController.handleInput(smRealDeltaTimeClamped);
                    if (result != 0) {
                        DCBolt.smFreeTrialMode = (result == 4);
                        changeGameState((result == 3 && DCBolt.smVar[7] != 0) ? GS_MENU_MAIN : DCBolt.smVar[6]);
                        DCBolt.smVar[7] = 0;
                    }
                    break;
                }
                case 7: {
                    // Wipes progress: empties the "g" and "ghost" stores, then reloads the
                    // built-in defaults before returning to the main menu.
                    GameScreen.saveRecordWithMode("g", null, 0);
                    DCBolt.ghostData = null;
                    GameScreen.saveRecordWithMode("ghost", null, 1);
                    loadGameDataFromStorage();
                    changeGameState(GS_MENU_MAIN);
                    break;
                }
                case 8: {
                    // State 8 animates the ladder from lastOpponent to currentOpponent for 2 s
                    // (drawRaceTrack reads the same timer), then hands back to the interactive
                    // ladder.
                    SceneData.scroll(smRealDeltaTimeClamped);
                    spriteObjectArrayUpdate(DCBolt.trackSprites, smRealDeltaTimeClamped);
                    spriteObjectArrayUpdate(DCBolt.carSprites, smRealDeltaTimeClamped);
                    if (deltaTimeReal >= 2000 || anyKey) {
                        changeGameState(9);
                    }
                    break;
                }
                case 9: {
                    boolean opponentChanged = false;
                    SceneData.scroll(smRealDeltaTimeClamped);
                    spriteObjectArrayUpdate(DCBolt.trackSprites, smRealDeltaTimeClamped);
                    spriteObjectArrayUpdate(DCBolt.carSprites, smRealDeltaTimeClamped);
                    DCBolt.menuSoundTimer += smRealDeltaTimeClamped;
                    DCBolt.menuSoundTimer = 0;
                    // Edge bits are used here: 0x10 (from key 2) selects the previous row and 0x20
                    // (from key 8) the next one, each cleared at once so one press moves one row.
                    if ((DCBolt.smKeysAndEvents & 0x10) != 0x0) {
                        DCBolt.smKeysAndEvents &= 0xFFFFFFEF;
                        DCBolt.lastOpponent = DCBolt.currentOpponent;
                        selectPreviousOpponent();
                        if (DCBolt.currentOpponent != DCBolt.lastOpponent) {
                            opponentChanged = true;
                        }
                    }
                    else if ((DCBolt.smKeysAndEvents & 0x20) != 0x0) {
                        DCBolt.smKeysAndEvents &= 0xFFFFFFDF;
                        DCBolt.lastOpponent = DCBolt.currentOpponent;
                        selectNextOpponent();
                        if (DCBolt.currentOpponent != DCBolt.lastOpponent) {
                            opponentChanged = true;
                        }
                    }
                    // A move replays the scroll animation in state 8; changeGameState also clears
                    // every other key bit for this tick.
                    if (opponentChanged) {
                        changeGameState(8);
                        DCBolt.hasPrevious = hasPrevOpponent();
                        DCBolt.hasNext = hasNextOpponent();
                    }
                    if ((DCBolt.smKeysAndEvents & 0x1000) != 0x0) {
                        changeGameState(GS_MENU_MAIN);
                        break;
                    }
                    // A race starts only against a row with goals still open; lastOpponent records
                    // the row so later states can tell whether the selection moved.
                    if (anyKey && !getAllGoalsStatus(DCBolt.currentOpponent)) {
                        DCBolt.lastOpponent = DCBolt.currentOpponent;
                        changeGameState(11);
                    }
                    break;
                }
                case 10: {
                    SceneData.scroll(smRealDeltaTimeClamped);
                    spriteObjectArrayUpdate(DCBolt.trackSprites, smRealDeltaTimeClamped);
                    spriteObjectArrayUpdate(DCBolt.carSprites, smRealDeltaTimeClamped);
                    if (deltaTimeReal < 3000 && !anyKey) {
                        break;
                    }
                    // After a win the ladder scrolls for 3 s, then one-time screens are shown in
                    // order: 72 first, 67 when 19 opponents remain, 68 when 9 remain, the end
                    // screens when none remain; otherwise back to the ladder. Example:
                    // opponentCount 19 with 72 seen and 67 not seen gives 67.
                    changeGameState(!DCBolt.unlockedStates[72] ? 72 : (DCBolt.opponentCount == 19 && !DCBolt.unlockedStates[67]) ? 67 : (DCBolt.opponentCount == 9 && !DCBolt.unlockedStates[68]) ? 68 : (DCBolt.opponentCount == 0) ? (DCBolt.allRobotsFit ? 69 : 70) : 9);
                    break;
                }
                case 11: {
                    // Race set-up happens here, before state 76 loads the tournament HUD with
                    // loadScreenStep(1).
                    initTournamentGame();
                    changeGameState(76);
                    break;
                }
                case 12:
                case 40: {
                    // RaceEngine.update returns -1 when the race ends: a tournament race (12) is
                    // scored by finishRace, and a practice race (40) submits its distance and
                    // shows result 41. Return 8 marks the race as completed.
                    final int res = RaceEngine.update(smRealDeltaTimeClamped, DCBolt.smKeysAndEvents);
                    if (res == 8) {
                        DCBolt.restartRequested = true;
                    }
                    if (res == -1) {
                        if (DCBolt.smGameState == 12) {
                            finishRace();
                        }
                        if (DCBolt.smGameState == 40) {
                            DCBolt.raceResultCode = checkSaveGhost(getFinalDistance());
                            changeGameState(41);
                        }
                    }
                    // Runs every race tick, including the tick that ended the race.
                    updateRaceDistance(smRealDeltaTimeClamped, res);
                    break;
                }
                case 21: {
                    changeGameState(31);
                    break;
                }
                case 22: {
                    if (anyKey) {
                        saveRaceProgress();
                        // Continues after the selection screen: a won tournament goes to an end
                        // screen, an unchanged selection to the scroll-back view 30, and a changed
                        // selection (finishRace moved it) to the win animation 10.
                        changeGameState((DCBolt.opponentCount == 0) ? (DCBolt.allRobotsFit ? 69 : 70) : ((DCBolt.currentOpponent == DCBolt.lastOpponent) ? 30 : 10));
                    }
                    break;
                }
                case 23:
                case 24: {
                    // Steps the selection animation until updateSelectionTimer reports it
                    // finished, or any key skips it. State 24 then resets the cleared flags and
                    // goes to the upgrade screen unless all stats are already full.
                    if (anyKey || updateSelectionTimer(smRealDeltaTimeClamped)) {
                        if (DCBolt.smGameState == 23) {
                            changeGameState(22);
                        }
                        else {
                            for (int gi = 0; gi < DCBolt.cleared.length; ++gi) {
                                DCBolt.cleared[gi] = false;
                            }
                            changeGameState(DCBolt.allRobotsFit ? 22 : 31);
                        }
                    }
                    break;
                }
                case 29:
                case 33:
                case 43:
                case 44:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95: {
                    break;
                }
                case 30: {
                    SceneData.scroll(smRealDeltaTimeClamped);
                    spriteObjectArrayUpdate(DCBolt.trackSprites, smRealDeltaTimeClamped);
                    spriteObjectArrayUpdate(DCBolt.carSprites, smRealDeltaTimeClamped);
                    // The scroll-back lasts 10000 * (1 + opponentCount) / 30 ms: 10000 ms with all
                    // 29 left, 333 ms with none left; any key skips it.
                    if (deltaTimeReal >= 10000 * (1 + DCBolt.opponentCount) / 30 || anyKey || (DCBolt.smKeysAndEvents & 0x800) != 0x0) {
                        changeGameState(9);
                    }
                    break;
                }
                case 31: {
                    // Slide-in: input waits 2000 ms while drawRaceHud moves the panel in, then the
                    // one-time help screen 62 is shown if not yet seen.
                    if (DCBolt.raceState[9] < 0) {
                        DCBolt.menuTimer += smRealDeltaTimeClamped;
                        if (DCBolt.menuTimer <= 2000) {
                            break;
                        }
                        DCBolt.menuTimer = 0;
                        DCBolt.raceState[9] = 0;
                        if (!DCBolt.unlockedStates[62]) {
                            changeGameState(62);
                        }
                    }
                    if (DCBolt.scrollText != null) {
                        final int width = DCBolt.smallPlainFont.getTextWidth(DCBolt.scrollText);
                        final int[] scrollBox = getCollisionBox(DCBolt.raceSprites[0], 0);
                        updateHorizontalScrolling(smRealDeltaTimeClamped, width, scrollBox[2]);
                    }
                    if (anyKey) {
                        // Leaving is allowed when every stat plus its pending gain reaches 100 (go
                        // to 64 and mark allRobotsFit), or when no points are left to spend (slide
                        // into the confirm screen 32).
                        boolean goodToGo = true;
                        for (int j = 0; j < 4; ++j) {
                            if (DCBolt.smPlayerRobotData[j] + DCBolt.raceState[j] < 100) {
                                goodToGo = false;
                            }
                        }
                        if (goodToGo || DCBolt.raceState[6] == 0) {
                            if (goodToGo) {
                                DCBolt.allRobotsFit = true;
                                changeGameState(64);
                                break;
                            }
                            DCBolt.menuTimer = 0;
                            DCBolt.raceState[9] = -1;
                            changeGameState(32);
                            break;
                        }
                    }
                    else {
                        // Held keys repeat here once per selectionDelay (250 ms): 0x4 and 0x8 move
                        // the selection up and down through stats 0..3 with wrap-around.
                        DCBolt.menuTimer += smRealDeltaTimeClamped;
                        if (DCBolt.menuTimer > DCBolt.selectionDelay) {
                            if ((DCBolt.smKeysAndEvents & 0x4) != 0x0) {
                                DCBolt.scrollOffset = 0;
                                DCBolt.scrollPosition = 0;
                                DCBolt.menuTimer = 0;
                                --DCBolt.raceState[4];
                                if (DCBolt.raceState[4] < 0) {
                                    DCBolt.raceState[4] = 3;
                                }
                                playStateMusic();
                            }
                            else if ((DCBolt.smKeysAndEvents & 0x8) != 0x0) {
                                DCBolt.scrollOffset = 0;
                                DCBolt.scrollPosition = 0;
                                DCBolt.menuTimer = 0;
                                ++DCBolt.raceState[4];
                                if (DCBolt.raceState[4] > 3) {
                                    DCBolt.raceState[4] = 0;
                                }
                                playStateMusic();
                            }
                            else if ((DCBolt.smKeysAndEvents & 0x1) != 0x0) {
                                // Taking a point back removes 3 from the pending gain and returns
                                // one unspent point; only possible while the pending gain is above
                                // 0.
                                if (DCBolt.raceState[DCBolt.raceState[4]] > 0) {
                                    DCBolt.menuTimer = 0;
                                    DCBolt.raceState[DCBolt.raceState[4]] -= 3;
                                    ++DCBolt.raceState[6];
                                    // raceState[11] flips between a direction and 0 on each
                                    // repeated step, which makes drawRaceHud blink the pending
                                    // bar.
                                    DCBolt.raceState[11] = ((DCBolt.raceState[11] == 0) ? -1 : 0);
                                    playStateMusic();
                                }
                                else {
                                    DCBolt.raceState[11] = 0;
                                }
                            }
                            else if ((DCBolt.smKeysAndEvents & 0x2) != 0x0) {
                                // Spending adds 3 to the pending gain for one point, only while
                                // points remain and the stat plus gain is under 100. Example: stat
                                // 13 with one point spent shows 16.
                                if (DCBolt.raceState[6] > 0 && DCBolt.smPlayerRobotData[DCBolt.raceState[4]] + DCBolt.raceState[DCBolt.raceState[4]] < 100) {
                                    DCBolt.menuTimer = 0;
                                    DCBolt.raceState[DCBolt.raceState[4]] += 3;
                                    --DCBolt.raceState[6];
                                    DCBolt.raceState[11] = ((DCBolt.raceState[11] == 0) ? 1 : 0);
                                    playStateMusic();
                                }
                                else {
                                    DCBolt.raceState[11] = 0;
                                }
                            }
                            else {
                                DCBolt.raceState[11] = 0;
                            }
                        }
                    }
                    break;
                }
                case 32: {
                    // Soft keys are refreshed every tick here because they depend on whether the
                    // transfer has finished.
                    playStateMusic();
                    if (DCBolt.raceState[9] < 0) {
                        DCBolt.menuTimer += smRealDeltaTimeClamped;
                        if (DCBolt.menuTimer > 2000) {
                            DCBolt.menuTimer = 0;
                            DCBolt.raceState[9] = 0;
                        }
                        break;
                    }
                    // Slide-out: after 2000 ms the progress is saved and the game continues as in
                    // state 22.
                    if (DCBolt.raceState[9] > 0) {
                        DCBolt.menuTimer += smRealDeltaTimeClamped;
                        if (DCBolt.menuTimer <= 2000) {
                            break;
                        }
                        saveRaceProgress();
                        if (DCBolt.opponentCount == 0) {
                            changeGameState(DCBolt.allRobotsFit ? 69 : 70);
                            break;
                        }
                        changeGameState((DCBolt.currentOpponent == DCBolt.lastOpponent) ? 30 : 10);
                    }
                    if (DCBolt.scrollText != null) {
                        final int width = DCBolt.smallPlainFont.getTextWidth(DCBolt.scrollText);
                        final int[] scrollBox = getCollisionBox(DCBolt.raceSprites[0], 0);
                        updateHorizontalScrolling(smRealDeltaTimeClamped, width, scrollBox[2]);
                    }
                    // Moves one unit per stat per tick from the pending gain into the stat. If the
                    // total crosses a graphics-set threshold, raceState[10] is set.
                    boolean finished = true;
                    final int brOld = getPlayerRobotGraphicsSet();
                    for (int was = 0; was < 4; ++was) {
                        if (DCBolt.raceState[was] > 0) {
                            finished = false;
                            ++DCBolt.smPlayerRobotData[was];
                            --DCBolt.raceState[was];
                        }
                    }
                    if (getPlayerRobotGraphicsSet() > brOld) {
                        DCBolt.raceState[10] = 1;
                    }
                    // When the transfer is done, the one-time screen 63 takes priority; otherwise
                    // a key starts the slide-out.
                    if (finished && !DCBolt.unlockedStates[63]) {
                        changeGameState(63);
                        break;
                    }
                    if (anyKey && finished) {
                        DCBolt.menuTimer = 0;
                        DCBolt.raceState[9] = 1;
                    }
                    break;
                }
                case 39: {
                    startPracticeRace();
                    changeGameState(65);
                    break;
                }
                case 41: {
                    // Keys count only once the result box is fully open. A single player returns
                    // to the quick game menu 120; with several players the next player's practice
                    // starts, and after the last one the ranking 66 appears.
                    if (updateTextboxTimer(smRealDeltaTimeClamped) && anyKey) {
                        saveRaceProgress();
                        int next;
                        if (DCBolt.playerCount == 1) {
                            next = 120;
                        }
                        else {
                            ++DCBolt.smVar[12];
                            next = (DCBolt.smVar[12] == DCBolt.playerCount) ? 66 : 39;
                        }
                        changeGameState(next);
                    }
                    break;
                }
                case 42: {
                    if (updateTextboxTimer(smRealDeltaTimeClamped) && anyKey) {
                        DCBolt.unlockedStates[42] = true;
                        changeGameState(31);
                    }
                    break;
                }
                case 60: {
                    updateTextboxTimer(smRealDeltaTimeClamped);
                    // The race-failed dialog: 0x2000 or select retries the same opponent. 0x4000
                    // goes to the ladder, or to menu 125 once when tournamentActive is set.
                    if ((DCBolt.smKeysAndEvents & 0x2000) != 0x0 || (DCBolt.smKeysAndEvents & 0x100) != 0x0) {
                        changeGameState(11);
                        break;
                    }
                    if ((DCBolt.smKeysAndEvents & 0x4000) != 0x0) {
                        if (!DCBolt.tournamentActive) {
                            changeGameState(30);
                            break;
                        }
                        changeGameState(125);
                        DCBolt.tournamentActive = false;
                    }
                    break;
                }
                case 69: {
                    if (updateTextboxTimer(smRealDeltaTimeClamped) && (DCBolt.smKeysAndEvents & 0x100) != 0x0) {
                        changeGameState(GS_MENU_MAIN);
                    }
                    break;
                }
                case 70: {
                    if (updateTextboxTimer(smRealDeltaTimeClamped)) {
                        if ((DCBolt.smKeysAndEvents & 0x4000) != 0x0) {
                            changeGameState(GS_MENU_MAIN);
                            break;
                        }
                        if ((DCBolt.smKeysAndEvents & 0x2000) != 0x0) {
                            saveRaceProgress();
                            changeGameState(30);
                        }
                    }
                    break;
                }
                case 96: {
                    // 0x900 is select (0x100) or 0x800.
                    if ((DCBolt.smKeysAndEvents & 0x900) != 0x0) {
                        changeGameState(2);
                    }
                    break;
                }
                case 99: {
                    if (updateTextboxTimer(smRealDeltaTimeClamped) && anyKey) {
                        changeGameState(GS_MENU_MAIN);
                    }
                    break;
                }
                default: {
                    // Any state with a built menu: its selection is copied to smMenuSelection (an
                    // unset -1 becomes 0) before handleMenuAction acts on it.
                    if (DCBolt.smGameState >= 0 && DCBolt.stateMenus[DCBolt.smGameState] != null) {
                        if (DCBolt.smGameState == 115) {
                            DChocMIDlet.skipTimer();
                        }
                        DCBolt.smMenuSelection[DCBolt.smGameState] = (byte)DCBolt.stateMenus[DCBolt.smGameState].selectedIndex;
                        if (DCBolt.smMenuSelection[DCBolt.smGameState] == -1) {
                            DCBolt.smMenuSelection[DCBolt.smGameState] = 0;
                        }
                        handleMenuAction(smRealDeltaTimeClamped);
                        break;
                    }
                    // Remaining dialog states follow stateTransitions after the box is open and a
                    // key is pressed. Example: state 67 uses row 7, {67, 9}, so it shows text 67
                    // and returns to the ladder.
                    if (DCBolt.smGameState >= 60 && updateTextboxTimer(smRealDeltaTimeClamped) && anyKey) {
                        changeGameState(DCBolt.stateTransitions[DCBolt.smGameState - 60][1]);
                    }
                    break;
                }
            }
            // Counts down from the 2 set by changeGameState, once per logic step that passed the
            // 25 ms gate.
            --DCBolt.smVar[5];
        }
    }
    
    public static int updateEngineTutorial(final int c) {
        return 0;
    }
    
    /**
     * Builds the race HUD sprites in proportion to progress: type 1 uses 18 resources, others 9.
     * Example: 18 resources at progress 50 load the first 9. The array is reallocated only if the
     * needed length changes, so sprites already loaded are kept across steps.
     */
    public static void initHud(final int type, final int progress) {
        int[] rids;
        if (type == 1) {
            rids = new int[] { 196726, 196719, 196737, 196733, 196721, 262170, 262181, 262184, 262193, 262193, 262193, 262199, 262199, 262199, 262187, 262190, 262179, 196695 };
        }
        else {
            rids = new int[] { 196726, 196719, 196737, 196733, 196735, 196723, 262221, 262210, 262205 };
        }
        if (DCBolt.hudSprites == null || DCBolt.hudSprites.length != rids.length) {
            DCBolt.hudSprites = new SpriteAnimation[rids.length];
        }
        for (int i = 0; i < rids.length * progress / 100; ++i) {
            if (DCBolt.hudSprites[i] == null) {
                DCBolt.hudSprites[i] = new SpriteAnimation(SpriteAnimation.decodeFrames(rids[i]), true);
            }
        }
        // Final step: reset the HUD animations and, for practice, set the milestones and bar
        // scale; tournament HUDs also get their goal icons.
        if (progress == 100) {
            DCBolt.hudSprites[0].setFrame(0, -1, true);
            DCBolt.hudSprites[1].setFrame(0, 1, true);
            DCBolt.hudSprites[2].setFrame(0, 1, true);
            if (type == 3) {
                // raceDistance grows through the milestones: each threshold at or above the
                // current value resets it to threshold * width / barWidth. With width 240 and
                // barWidth 200: 2000 gives 2400, 3000 gives 3600, 4000 gives 4800, 5500 gives
                // 6600, 7000 gives 8400, 9000 gives 10800.
                DCBolt.opponentThresholds = new int[][] { { 150, 700, 1400, 2000, 3000, 4000, 5500, 7000, 9000 }, { 90, 91, 92, 93, 94, 95, 96, 97, 98 } };
                DCBolt.raceDistance = 1500;
                final int width = GameScreen.getScreenWidth();
                final int barWidth = width - DCBolt.hudSprites[4].getOffsetX() - DCBolt.hudSprites[4].getWidth();
                for (int i = 0; i < DCBolt.opponentThresholds[0].length; ++i) {
                    if (DCBolt.opponentThresholds[0][i] >= DCBolt.raceDistance) {
                        DCBolt.raceDistance = DCBolt.opponentThresholds[0][i] * GameScreen.getScreenWidth() / barWidth;
                    }
                }
            }
            if (type == 1) {
                updateGoalSprites();
            }
        }
    }
    
    /**
     * Resets the three goal icons and their popups, then shows key 5 on each icon whose goal bit
     * is already set: bit 4 (speed) on sprite 10, bit 2 (velocity) on 8, bit 1 (gap) on 9. Needs
     * the 18-sprite tournament HUD.
     */
    private static void updateGoalSprites() {
        DCBolt.hudSprites[8].setFrame(0, 1, true);
        DCBolt.hudSprites[11].setFrame(0, 1, true);
        DCBolt.hudSprites[11].seekKey(0);
        DCBolt.hudSprites[9].setFrame(0, 1, true);
        DCBolt.hudSprites[12].setFrame(0, 1, true);
        DCBolt.hudSprites[12].seekKey(0);
        DCBolt.hudSprites[10].setFrame(0, 1, true);
        DCBolt.hudSprites[13].setFrame(0, 1, true);
        DCBolt.hudSprites[13].seekKey(0);
        DCBolt.hudSprites[10].seekKey(getGoalStatus(4, DCBolt.currentOpponent) ? 5 : 0);
        DCBolt.hudSprites[8].seekKey(getGoalStatus(2, DCBolt.currentOpponent) ? 5 : 0);
        DCBolt.hudSprites[9].seekKey(getGoalStatus(1, DCBolt.currentOpponent) ? 5 : 0);
    }
    
    /**
     * Progress 0 marks a fresh race: the race is not yet counted as started.
     */
    private static final void beginLoading(final int progress) {
        if (progress == 0) {
            DChocMIDlet.skipTimer();
            DCBolt.raceStarted = false;
        }
        RaceEngine.loadProgress(progress);
    }
    
    /**
     * Practice always races opponent row 24 in mode 3, with the ghost loaded first so the engine
     * can replay it.
     */
    private static void startPracticeRace() {
        freeResources();
        resetGameValues();
        RaceEngine.loadRecord(DCBolt.ghostData);
        RaceEngine.initRace(DCBolt.smPlayerRobotData[2], DCBolt.smPlayerRobotData[0], DCBolt.smPlayerRobotData[1], DCBolt.smPlayerRobotData[3], -1, DCBolt.smOpponentRobotData[24][7], DCBolt.smOpponentRobotData[24][8], DCBolt.smOpponentRobotData[24][9], -1, 0, DCBolt.smOpponentRobotData[24][15], 3, getPlayerRobotGraphicsSet());
    }
    
    /**
     * Frees the previous screen's resources, clears the completion flag and banners, then starts a
     * mode 1 race. Player stats go in the order 2, 0, 1, 3, followed by the selected opponent's
     * fields 6–9 and 13–15.
     */
    public static void initTournamentGame() {
        freeResources();
        DCBolt.restartRequested = false;
        resetGameValues();
        RaceEngine.initRace(DCBolt.smPlayerRobotData[2], DCBolt.smPlayerRobotData[0], DCBolt.smPlayerRobotData[1], DCBolt.smPlayerRobotData[3], DCBolt.smOpponentRobotData[DCBolt.currentOpponent][6], DCBolt.smOpponentRobotData[DCBolt.currentOpponent][7], DCBolt.smOpponentRobotData[DCBolt.currentOpponent][8], DCBolt.smOpponentRobotData[DCBolt.currentOpponent][9], DCBolt.smOpponentRobotData[DCBolt.currentOpponent][13], DCBolt.smOpponentRobotData[DCBolt.currentOpponent][14], DCBolt.smOpponentRobotData[DCBolt.currentOpponent][15], 1, getPlayerRobotGraphicsSet());
        // Only when the engine reports itself finished and the tournament HUD is already built;
        // otherwise initHud sets the icons when loading reaches 100.
        if (RaceEngine.isFinished() && DCBolt.hudSprites.length > 9) {
            updateGoalSprites();
        }
    }
    
    /**
     * Scores a finished tournament race. One point is earned for beating the lead opponent and one
     * for each goal met for the first time. Example: beating the lead while reaching the speed
     * goal gives 2 points, stored as both earned and unspent before the upgrade flow starts. A
     * race neither started nor completed leads to the retry dialog 60.
     */
    private static void finishRace() {
        int increaseArmor = 0;
        int ns;
        if (DCBolt.restartRequested || DCBolt.raceStarted) {
            if (DCBolt.currentOpponent < DCBolt.opponentCount) {
                ++increaseArmor;
            }
            if (!getGoalStatus(4, DCBolt.currentOpponent) && RaceEngine.getMaxSpeed() >= DCBolt.smOpponentRobotData[DCBolt.currentOpponent][12]) {
                ++increaseArmor;
                setGoalStatus(4, DCBolt.currentOpponent);
            }
            if (!getGoalStatus(1, DCBolt.currentOpponent) && RaceEngine.getMaxGap() >= DCBolt.smOpponentRobotData[DCBolt.currentOpponent][10]) {
                ++increaseArmor;
                setGoalStatus(1, DCBolt.currentOpponent);
            }
            if (!getGoalStatus(2, DCBolt.currentOpponent) && RaceEngine.getMaxVelocityX() >= DCBolt.smOpponentRobotData[DCBolt.currentOpponent][11]) {
                ++increaseArmor;
                setGoalStatus(2, DCBolt.currentOpponent);
            }
            if (DCBolt.currentOpponent < DCBolt.opponentCount) {
                // Beating the lead opponent moves the frontier down by one; the selection goes to
                // the new lead, but never below index 0.
                --DCBolt.opponentCount;
                DCBolt.currentOpponent = DCBolt.opponentCount - 1;
                if (DCBolt.opponentCount < 0) {
                    DCBolt.opponentCount = 0;
                }
                if (DCBolt.currentOpponent < 0) {
                    DCBolt.currentOpponent = 0;
                }
            }
            else if (getAllGoalsStatus(DCBolt.currentOpponent)) {
                selectPreviousOpponent();
            }
            // Clears all upgrade slots so no pending gain or animation state carries over into the
            // new upgrade screen.
            for (int i = 0; i < 12; ++i) {
                DCBolt.raceState[i] = 0;
            }
            DCBolt.raceState[5] = increaseArmor;
            DCBolt.raceState[6] = DCBolt.raceState[5];
            ns = 21;
        }
        else {
            ns = 60;
        }
        changeGameState(ns);
    }
    
    /**
     * Clears the three goal trackers and the milestone banner before each race.
     */
    public static void resetGameValues() {
        DCBolt.dialogLines = null;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 4; ++j) {
                DCBolt.raceOutcome[i][j] = 0;
            }
        }
    }
    
    /**
     * t_sprites fill carSprites (22 entries) and c_sprites fill trackSprites (16 entries), each in
     * proportion to progress.
     */
    private static final void loadRaceSprites() {
        final int[] t_sprites = { 65696, 65701, 65705, 65707, 65711, 65713, 65715, 65717, 65720, 65722, 65725, 65729, 65726, 65727, 65728, 65733, 65735, 65734, 65736, 65731, 65685, 65737 };
        final int[] c_sprites = { 131099, 131101, 131101, 131084, 131086, 65761, 65766, 131082, 131082, 262230, 131079, 65762, 131088, 131092, 131090, 131100 };
        // When both arrays are already full, the saved data is reloaded and loading ends at once.
        if (DCBolt.carSprites != null && DCBolt.carSprites[t_sprites.length - 1] != null && DCBolt.trackSprites != null && DCBolt.trackSprites[c_sprites.length - 1] != null) {
            if (!DCBolt.cheatActivated) {
                loadGameDataFromStorage();
            }
            DCBolt.smLoadingProgress = 101;
            return;
        }
        // On the last step the saved progress is reread so the ladder shows the stored state;
        // skipped when debug keys are on.
        if (DCBolt.smLoadingProgress == 100 && !DCBolt.cheatActivated) {
            loadGameDataFromStorage();
        }
        DChocMIDlet.skipTimer();
        if (DCBolt.trackSprites == null) {
            DCBolt.trackSprites = new SpriteAnimation[c_sprites.length];
        }
        for (int i = 0; i < c_sprites.length * DCBolt.smLoadingProgress / 100; ++i) {
            DCBolt.trackSprites[i] = loadSpriteObject(c_sprites[i]);
        }
        if (DCBolt.carSprites == null) {
            DCBolt.carSprites = new SpriteAnimation[t_sprites.length];
        }
        for (int j = 0; j < t_sprites.length * DCBolt.smLoadingProgress / 100; ++j) {
            if (DCBolt.carSprites[j] == null) {
                DCBolt.carSprites[j] = loadSpriteObject(t_sprites[j]);
            }
        }
    }
    
    /**
     * Loads the upgrade screen sprites in proportion to progress. The robot images come from the
     * tables by current graphics set (bi); playerSprites use the next set, capped at 4, as a
     * preview.
     */
    private static final void loadMenuSprites() {
        DChocMIDlet.skipTimer();
        final int[][] p_sprites = { { 131244, 131225, 131203, 131232, 131239 }, { 131234, 131267, 131264, 131216, 131228 } };
        final int[][] b_sprites = { { 131237, 131257, 131233, 131294, 131190 }, { 131266, 131255, 131188, 131182, 131253 } };
        final int[] s_sprites = { 131286, 131201, 131219, 131250, 131289 };
        final int[] w_sprites = { 131185, 131210, 131240, 131206, 131282 };
        final int[] m_sprites = { 196627, 196640, 131307, 131312, 131297, 131295, 131310, 131305, 131299, 131301, 131314, 196629, 131326, 196614, 131322, 131320, 131318 };
        final int bi = getPlayerRobotGraphicsSet();
        final int bi2 = Math.min(4, getPlayerRobotGraphicsSet() + 1);
        final int[] l_sprites = { p_sprites[0][bi], p_sprites[1][bi], b_sprites[0][bi], b_sprites[1][bi], s_sprites[bi], w_sprites[bi], 131223, 131214, 131246, 131248, 131199, 131268, 131254, 131180, 131265, 131258 };
        final int[] bsa = { p_sprites[0][bi2], p_sprites[1][bi2], b_sprites[0][bi2], b_sprites[1][bi2], s_sprites[bi2], w_sprites[bi2], 131223 };
        if (DCBolt.raceSprites == null) {
            DCBolt.raceSprites = new SpriteAnimation[m_sprites.length];
        }
        for (int i = 0; i < m_sprites.length * DCBolt.smLoadingProgress / 100; ++i) {
            if (DCBolt.raceSprites[i] == null) {
                DCBolt.raceSprites[i] = loadSpriteObject(m_sprites[i]);
            }
        }
        if (DCBolt.robotSprites == null) {
            DCBolt.robotSprites = new SpriteAnimation[l_sprites.length];
        }
        for (int i = 0; i < l_sprites.length * DCBolt.smLoadingProgress / 100; ++i) {
            if (DCBolt.robotSprites[i] == null) {
                DCBolt.robotSprites[i] = loadSpriteObject(l_sprites[i]);
            }
        }
        if (DCBolt.playerSprites == null) {
            DCBolt.playerSprites = new SpriteAnimation[bsa.length];
        }
        for (int i = 0; i < bsa.length * DCBolt.smLoadingProgress / 100; ++i) {
            if (DCBolt.playerSprites[i] == null) {
                DCBolt.playerSprites[i] = loadSpriteObject(bsa[i]);
            }
            // Also clears the selection flags for the first seven indexes; cleared has exactly
            // seven entries, as does bsa.
            DCBolt.cleared[i] = false;
        }
    }
    
    /**
     * Only requests the change; logicUpdate loads and enters the state on later ticks. Zeroing the
     * key bits stops a key pressed in the old state from acting in the new one. Progress 0 also
     * makes doDraw paint nothing until the first load step.
     */
    public static final void changeGameState(final int newGameState) {
        DCBolt.smLoadingProgress = 0;
        DCBolt.gameState = newGameState;
        GameScreen.resetSoftKeys();
        DCBolt.smVar[5] = 2;
        DCBolt.smKeysAndEvents = 0;
        resetTextbox();
    }
    
    /**
     * Drops menus 100–199 and two cached images so the next build reloads them.
     */
    private static final void clearMenus() {
        for (int i = 100; i < 200; ++i) {
            DCBolt.stateMenus[i] = null;
        }
        evictImage(65648);
        evictImage(65646);
    }
    
    public static final void addRidToLoad(final int rid) {
        if (rid != -1) {
            DCBolt.ridsToLoad.addElement(new Integer(rid));
        }
    }
    
    public static final void addRidsToLoad(final int[] rids) {
        for (int i = 0; i < rids.length; ++i) {
            addRidToLoad(rids[i]);
        }
    }
    
    /**
     * Records where the menu was opened from and builds it, then restores the saved focus.
     */
    private static final void buildMenu() {
        clearMenus();
        // Menu 102 opened from the main or pause menu forgets its old caller so the new one is
        // recorded.
        if (DCBolt.gameState == 102 && (DCBolt.smGameState == GS_MENU_MAIN || DCBolt.smGameState == 115)) {
            DCBolt.stateHistory[DCBolt.gameState] = 0;
        }
        if (DCBolt.stateHistory[DCBolt.gameState] == 0) {
            DCBolt.stateHistory[DCBolt.gameState] = (byte)DCBolt.smGameState;
        }
        final int menuY = getPlayAreaHeight();
        final int currentState = DCBolt.gameState;
        switch (currentState) {
            // Only item 5 is placed, with action 1009 and action keys 0 and 5.
            case 125: {
                if (DCBolt.stateMenus[currentState] == null) {
                    (DCBolt.stateMenus[currentState] = new ListMenu()).initialize(0, 6, 0);
                    DCBolt.stateMenus[currentState].setTitle(GameScreen.getLocalizedString(39), null, 1);
                    GameScreen.getLocalizedString(40);
                    GameScreen.getLocalizedString(41);
                    GameScreen.getLocalizedString(42);
                    GameScreen.getLocalizedString(43);
                    GameScreen.getLocalizedString(44);
                    DCBolt.stateMenus[currentState].setItem(5, 0, GameScreen.getLocalizedString(45), null, 1009);
                    DCBolt.stateMenus[currentState].setActionKey(0, 0);
                    DCBolt.stateMenus[currentState].setActionKey(5, 1);
                    DCBolt.stateMenus[currentState].setBounds(GameScreen.getScreenWidth(), menuY);
                    break;
                }
                break;
            }
            default: {
                // clearMenus has just emptied slots 100–199, so this condition holds and the menu
                // is rebuilt on every entry.
                if (DCBolt.stateMenus[currentState] == null || currentState == 115 || currentState == GS_MENU_MAIN || currentState == 114) {
                    buildStaticMenu();
                    break;
                }
                break;
            }
        }
        DCBolt.stateMenus[currentState].focusItem(DCBolt.smMenuSelection[currentState]);
        // Resets the quick game menu's saved selection, which action 1011 reads as the player
        // count.
        DCBolt.smMenuSelection[120] = 0;
        // The logo images are only needed before the main menu; the title image stays referenced
        // by titleImage.
        if (DCBolt.gameState == GS_MENU_MAIN) {
            DCBolt.logoImages = null;
        }
        ListMenu.scrollState = 0;
    }
    
    /**
     * Builds one menu from a row of menuDefinitions (state minus 100). Items of type 1 are (text,
     * image) pairs; other types use (text, button, action) triples. Actions below 200 are states
     * and 1000 or above are commands for handleMenuAction. Example: state 103 is {0, 11, 0, 5, 4,
     * 65613, 111, 3, 65613, 112}, title 11 with two items leading to states 111 and 112.
     */
    private static void buildStaticMenu() {
        DCBolt.scoreFormat = GameScreen.getLocalizedString(46);
        int menuY = getPlayAreaHeight();
        final int gs = DCBolt.gameState;
        // per menu: type and flags, title, two action keys, then the item entries
        final int[][] menuDefinitions = { { 65539, 33, 2, 7, 10, -1 }, { 65539, 37, 2, 7, 38, -1 }, { 0, 13, 0, 5, 14, 65622, 106, 16, 65622, 107, 23, 65622, 108, 29, 65622, 109, -1, 65622, 110 }, { 0, 11, 0, 5, 4, 65613, 111, 3, 65613, 112 }, { 65539, -2, 1, -1, -2, -1 }, { 65536, 50, -1, 5, 50, -1 }, { 65536, 14, -1, 5, 15, -1 }, { 65536, 16, -1, 5, 17, -1, 18, -1, 19, -1, 20, -1, 21, -1, 22, -1 }, { 65536, 23, -1, 5, 24, -1, 26, -1, 27, -1, 28, -1 }, { 65536, 29, -1, 5, 30, -1 }, { 65536, -2, -1, 5, -2, -1 }, { 65536, 11, -1, 5 }, { 65536, 3, -1, 5 }, { 0, -1, 0, 6, DCBolt.cheatActivated ? 39 : -1, 65615, 125, -1, 65602, 1003, 12, 65664, 1005, 4, 65615, 1008, 3, 262259, 1006, -1, 262268, 1010, -1, 65628, 124, 11, 65613, 103, 13, 65622, 102, 32, 65604, 116, -1, 65602, -1 }, { 0, 8, 0, 5, 103, 65656, -1, 9, 65620, -1, 37, 65660, 101 }, { 0, 34, 0, 13, 35, 65664, 1005, 36, 65606, 1007, 13, 65622, 102, 103, 65656, -1 }, { 65536, 32, -1, 5, 48, -1 }, { 65539, -1, 2, 7, -1, 65646, 104, -1 }, { 3, -1, 0, -1 }, { 3, 9, 0, 5 }, { 0, 4, 0, 5, 52, 65626, 1011, 53, 65662, 1011, 54, 65662, 1011, 55, 65662, 1011 }, { 65539, 64, 2, 7, 65, -1 }, { 65539, 64, 2, 7, 66, -1 }, { 65539, 5, 2, 7, 7, -1 } };
        final ListMenu menu = new ListMenu();
        final int[] menuDefinition = menuDefinitions[gs - 100];
        // Column 0 packs the menu type in its upper 16 bits and flags in the lower 16.
        final int menuType = menuDefinition[0] >> 16;
        menu.initialize(menuType, 15, menuDefinition[0] & 0xFFFF);
        menu.setTitle(GameScreen.getLocalizedString(menuDefinition[1]), null, 1);
        menu.setActionKey(menuDefinition[2], 0);
        menu.setActionKey(menuDefinition[3], 1);
        int ptr = 4;
        int index = 0;
        while (ptr < menuDefinition.length) {
            if (menuType == 1) {
                int itemRid = menuDefinition[ptr++];
                final int spriteRid = menuDefinition[ptr++];
                // In free trial the about screen replaces text 48 with 47.
                if (gs == GS_MENU_ABOUT && itemRid == 48 && DCBolt.smFreeTrialMode) {
                    itemRid = 47;
                }
                final Image img = getImageById(spriteRid);
                menu.setItem(index, 1, GameScreen.getLocalizedString(itemRid), (img != null) ? new Image[] { img, img, img } : null, -1);
            }
            else {
                final int itemRid = menuDefinition[ptr++];
                final int spriteRid = menuDefinition[ptr++];
                int action = menuDefinition[ptr++];
                String menuText = null;
                // Items with action -1 get no text and are skipped, but index still advances, so
                // later items keep their slots.
                if (action != -1) {
                    menuText = GameScreen.getLocalizedString(itemRid);
                    if (gs == GS_MENU_MAIN) {
                        // In the main menu, entry 1003 shows the trial screen's title, and action
                        // 103 is relabelled and sent to the high score screen (state 4).
                        if (action == 1003) {
                            menuText = DCBolt.trialController.getTitle();
                        }
                        else if (itemRid != 12) {
                            if (action == 103) {
                                menuText = DCBolt.highscoreMenu.getTitle();
                                action = 4;
                            }
                        }
                        else {
                            menuText = null;
                        }
                    }
                    else if (gs == 114 || gs == 115) {
                        final String[] backLabels = { GameScreen.getLocalizedString(102), GameScreen.getLocalizedString(101) };
                        // Action 1007 appears only when the pause came from a race state.
                        if (action == 1007 && !isEndingState(DCBolt.previousState)) {
                            menuText = null;
                        }
                    }
                }
                if (menuText != null && menuText != "") {
                    menu.setWidgetItem(index, 0, menuText, getMenuItemButton(spriteRid), action);
                }
            }
            ++index;
        }
        // The main menu is shortened by the title's height plus 6 px so the title fits above it.
        if (gs == GS_MENU_MAIN) {
            menuY -= DCBolt.titleImage.getHeight() + 6;
        }
        else if (gs == 115) {
            // The pause menu always opens on its first item.
            DCBolt.smMenuSelection[115] = 0;
        }
        menu.setBounds(GameScreen.getScreenWidth(), menuY);
        DCBolt.stateMenus[gs] = menu;
    }
    
    /**
     * Per-state setup after loading, then the commit to smGameState. An exception skips the commit
     * and leaves gameState set, so updateLoading (already at 101) returns false and setup is
     * retried on the next tick.
     */
    private static final void enterGameState() {
        try {
            DChocMIDlet.skipTimer();
            switch (DCBolt.gameState) {
                case 0:
                // State 0 restarts the startup counter that runStartupStep advances.
                case 21: {
                    clearMenus();
                    DCBolt.smVar[0] = 0;
                    DCBolt.smVar[8] = 1;
                    break;
                }
                case 2:
                case 29:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 96: {
                    break;
                }
                case 3:
                case 5:
                case 6: {
                    DCBolt.trialController.buildMenus();
                    break;
                }
                case 4: {
                    DCBolt.highscoreMenu.handleInput(1);
                    break;
                }
                case 9: {
                    DCBolt.menuSoundTimer = 0;
                    DCBolt.hasPrevious = hasPrevOpponent();
                    DCBolt.hasNext = hasNextOpponent();
                    break;
                }
                case 22:
                case 32: {
                    DCBolt.scrollOffset = 0;
                    DCBolt.scrollPosition = 0;
                    DCBolt.menuTimer = 0;
                    DCBolt.raceState[4] = 0;
                    break;
                }
                // Selection animation: the first step fires at once (timer equals delay), then
                // 1000 ms per step from position 0 upward.
                case 23: {
                    DCBolt.menuTimer = 1000;
                    DCBolt.selectionDelay = 1000;
                    DCBolt.raceState[4] = 0;
                    DCBolt.raceState[9] = 0;
                    DCBolt.raceState[7] = -1;
                    DCBolt.raceState[8] = -1;
                    break;
                }
                // The reverse animation runs at 500 ms per step from position 2 downward.
                case 24: {
                    DCBolt.menuTimer = 500;
                    DCBolt.selectionDelay = 500;
                    DCBolt.raceState[4] = 2;
                    DCBolt.raceState[7] = -1;
                    DCBolt.raceState[8] = -1;
                    break;
                }
                case 31: {
                    DCBolt.scrollOffset = 0;
                    DCBolt.scrollPosition = 0;
                    // Returning from help screen 62 skips the slide-in, which already played
                    // before the help appeared.
                    if (DCBolt.smGameState != 62) {
                        DCBolt.raceState[9] = -1;
                    }
                    DCBolt.menuTimer = 0;
                    DCBolt.selectionDelay = 250;
                    DCBolt.raceState[4] = 0;
                    break;
                }
                case 33: {
                    DCBolt.achievementProgress[DCBolt.pendingAchievement] = 3;
                    showChallengeDialog(DCBolt.pendingAchievement);
                    break;
                }
                case 41: {
                    // The result dialog fills its slots with the formatted score, distance/1000,
                    // finished count, spin/1024 and passes; the title 75 appears only on a new
                    // best.
                    final int score = getFinalDistance();
                    DCBolt.smQuickGamePlayerScore[DCBolt.smVar[12]] = score;
                    int result = -1;
                    if (DCBolt.raceResultCode == 1) {
                        result = 75;
                    }
                    final String[] params = { DChocMIDlet.getInstance().getFormattedScore(0, 0, score), Integer.toString(RaceEngine.getDistanceTravelled() / 1000), Integer.toString(RaceEngine.getFinishedCount()), Integer.toString(RaceEngine.getTotalSpin() / 1024), Integer.toString(RaceEngine.getPasses()) };
                    showDialog(null, result, 76, params);
                    break;
                }
                case 42: {
                    showDialogWithStrings(null, -1, -2, null);
                    break;
                }
                case 65: {
                    String[] params2 = null;
                    int titleRid;
                    // With several players, the title shows the 1-based player number.
                    if (DCBolt.playerCount > 1) {
                        params2 = new String[] { Integer.toString(DCBolt.smVar[12] + 1) };
                        titleRid = 72;
                    }
                    else {
                        titleRid = 73;
                    }
                    final int helpRid = (DCBolt.ghostData != null) ? 74 : -1;
                    showDialog(null, titleRid, helpRid, params2);
                    break;
                }
                case 66: {
                    int titleRid2 = 77;
                    if (DCBolt.playerCount == 3) {
                        titleRid2 = 78;
                    }
                    else if (DCBolt.playerCount == 4) {
                        titleRid2 = 79;
                    }
                    final String[] params3 = new String[DCBolt.playerCount * 3];
                    final int[] places = new int[DCBolt.playerCount];
                    for (int p = 0; p < DCBolt.playerCount; ++p) {
                        places[p] = p;
                    }
                    final int[] s2 = new int[DCBolt.playerCount];
                    for (int j = 0; j < DCBolt.playerCount; ++j) {
                        s2[j] = DCBolt.smQuickGamePlayerScore[j];
                    }
                    // sort scores in descending order, keeping player numbers aligned
                    for (int j = 0; j < DCBolt.playerCount; ++j) {
                        // Each j is compared with every k, swapping when s2[k] < s2[j]. Example:
                        // scores {120, 300, 200} end as {300, 200, 120} with places {1, 2, 0}, so
                        // the dialog lists player 2, 3, then 1.
                        for (int k = 0; k < DCBolt.playerCount; ++k) {
                            if (s2[k] < s2[j]) {
                                final int v = s2[j];
                                s2[j] = s2[k];
                                s2[k] = v;
                                final int p2 = places[j];
                                places[j] = places[k];
                                places[k] = p2;
                            }
                        }
                    }
                    int d = 0;
                    for (int i = 0; i < DCBolt.playerCount; ++i) {
                        params3[d++] = Integer.toString(places[i] + 1);
                        params3[d++] = DChocMIDlet.getInstance().getFormattedScore(0, 0, s2[i]);
                    }
                    showDialog(null, -1, titleRid2, params3);
                    break;
                }
                case 99: {
                    showDialog(null, -1, 50, null);
                    break;
                }
                case 120: {
                    // The quick game menu also resets the player index, then falls through to menu
                    // building.
                    DCBolt.smVar[VAR_CURRENT_GAME_MODE] = 2;
                    DCBolt.smVar[12] = 0;
                }
                default: {
                    // Remaining menu states are built. Dialog states 60 and above show their
                    // stateTransitions text; lower states need no setup.
                    if (DCBolt.gameState >= 100) {
                        buildMenu();
                        break;
                    }
                    if (DCBolt.gameState < 60) {
                        break;
                    }
                    final int[] transition = DCBolt.stateTransitions[DCBolt.gameState - 60];
                    showDialog(null, transition[0], -1, null);
                    break;
                }
            }
            // The state is committed only after setup succeeds; seen flags are persisted with the
            // settings. The intro (-1) has no flag.
            DCBolt.smGameState = DCBolt.gameState;
            if (DCBolt.smGameState >= 0) {
                DCBolt.unlockedStates[DCBolt.smGameState] = true;
            }
            // Refreshes the soft keys for the new state.
            playStateMusic();
            clearPendingFlag();
            DCBolt.gameState = -2;
            DCBolt.smVar[8] = 1;
            resetGameTimer();
            // Start time used by logic ticks and ladder drawing for per-state timers.
            DCBolt.smTimeStamp = (int)System.currentTimeMillis();
        }
        catch (Exception ex) {}
    }
    
    /**
     * ListMenu.tick returns null or a pair. [0] == 1 means an item was chosen, with [1] its
     * action; [0] == 0 means an action key, with [1] the key value from the menu's definition row
     * (for example 2 and 7 for state 100).
     */
    private static final void handleMenuAction(final int deltaTime) {
        final ListMenu menu;
        final int[] action = (menu = DCBolt.stateMenus[DCBolt.smGameState]).tick(DCBolt.smRealDeltaTime);
        if (DCBolt.smGameState == 124) {
            DCBolt.pressTargets[0].advance(deltaTime);
            DCBolt.pressTargets[1].advance(deltaTime);
        }
        if (action != null) {
            if (action[0] == 1) {
                final int rid = action[1];
                int next;
                // Actions below 200 are target states, entered with their saved selection reset;
                // the high score screen (4) also gets its open command.
                if (rid < 200) {
                    DCBolt.smMenuSelection[rid] = 0;
                    if (rid == 4) {
                        DCBolt.highscoreMenu.handleCommand(0);
                    }
                    next = rid;
                }
                else {
                    switch (rid) {
                        case 1000:
                        case 1001:
                        case 1002:
                        case 1009: {
                            // Sets all four player stats and the selected opponent from
                            // ListMenu.getDefaultLabel() parsed as ints, turns on tournamentActive
                            // and starts a race.
                            DCBolt.unlockedFeatures[0] = true;
                            DCBolt.tournamentActive = true;
                            DCBolt.smPlayerRobotData[0] = Integer.parseInt(ListMenu.getDefaultLabel());
                            DCBolt.smPlayerRobotData[1] = Integer.parseInt(ListMenu.getDefaultLabel());
                            DCBolt.smPlayerRobotData[2] = Integer.parseInt(ListMenu.getDefaultLabel());
                            DCBolt.smPlayerRobotData[3] = Integer.parseInt(ListMenu.getDefaultLabel());
                            DCBolt.currentOpponent = Integer.parseInt(ListMenu.getDefaultLabel());
                            DCBolt.smVar[VAR_CURRENT_GAME_MODE] = 1;
                            next = 11;
                            break;
                        }
                        case 1003: {
                            DCBolt.smVar[6] = GS_MENU_MAIN;
                            DCBolt.trialController.handleKey(4);
                            next = 6;
                            break;
                        }
                        case 1005: {
                            // Resume. If the pause came while a state was loading, the live state
                            // is restored and the pending one re-requested, which restarts its
                            // loading.
                            saveSettings();
                            clearMenus();
                            if (DCBolt.pendingReturnState != -2) {
                                DCBolt.smGameState = DCBolt.previousState;
                                next = DCBolt.pendingReturnState;
                                break;
                            }
                            next = DCBolt.previousState;
                            break;
                        }
                        case 1006: {
                            // Calls changeGameState itself, so it returns without the shared call
                            // below.
                            changeGameState(getPostRaceState());
                            DCBolt.returnState = getPostRaceState();
                            return;
                        }
                        case 1007: {
                            saveSettings();
                            // Restarts the race in the current mode: tournament (11) or practice
                            // (39).
                            next = (DCBolt.smVar[VAR_CURRENT_GAME_MODE] == 1) ? 11 : 39;
                            break;
                        }
                        case 1008: {
                            changeGameState(120);
                            DCBolt.returnState = 120;
                            return;
                        }
                        case 1010: {
                            DCBolt.unlockedFeatures[0] = true;
                            DCBolt.returnState = 44;
                            next = 44;
                            break;
                        }
                        case 1011: {
                            // Selection 0 means one player.
                            DCBolt.playerCount = DCBolt.smMenuSelection[120] + 1;
                            next = 39;
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                }
                changeGameState(next);
                return;
            }
            if (action[0] == 0) {
                final int index = action[1];
                int next;
                switch (DCBolt.smGameState) {
                    case GS_MENU_EXIT:
                    case 104: {
                        // Exit confirm: key 2 saves and asks the MIDlet to quit; the other key
                        // returns to the calling state.
                        if (index == 2) {
                            saveSettings();
                            DChocMIDlet.getInstance().quitRequested = true;
                            return;
                        }
                        next = DCBolt.stateHistory[DCBolt.smGameState];
                        break;
                    }
                    case 101:
                    case 117: {
                        // Reset confirm: key 2 bumps the settings version and goes to state 7,
                        // which wipes the saves.
                        if (index == 2) {
                            ++DCBolt.settingsVersion;
                            next = 7;
                            break;
                        }
                        next = DCBolt.stateHistory[DCBolt.smGameState];
                        break;
                    }
                    case GS_MENU_MAIN: {
                        next = GS_MENU_EXIT;
                        break;
                    }
                    case 114: {
                        saveSettings();
                        next = GS_MENU_MAIN;
                        break;
                    }
                    case 115: {
                        // The pause menu reacts only to 0x1000. It leaves to the abort confirm for
                        // tournament (122) or practice (121) races, otherwise to the main menu.
                        if ((DCBolt.smKeysAndEvents & 0x1000) == 0x0) {
                            return;
                        }
                        switch (DCBolt.previousState) {
                            case 2:
                            case 90:
                            case 91:
                            case 92:
                            case 93:
                            case 94:
                            case 95:
                            case 96: {
                                next = GS_MENU_MAIN;
                                break;
                            }
                            case 11:
                            case 12:
                            case 21:
                            case 73:
                            case 74:
                            case 75:
                            case 76: {
                                next = 122;
                                break;
                            }
                            case 39:
                            case 40:
                            case 65: {
                                next = 121;
                                break;
                            }
                            default: {
                                next = GS_MENU_MAIN;
                                break;
                            }
                        }
                        break;
                    }
                    case 120: {
                        if (index == 5) {
                            next = GS_MENU_MAIN;
                            break;
                        }
                        return;
                    }
                    case 121:
                    case 122: {
                        // Abort confirm: key 2 goes to the main menu, key 7 back to the pause
                        // menu.
                        if (index == 2) {
                            next = GS_MENU_MAIN;
                            break;
                        }
                        if (index == 7) {
                            next = 115;
                            break;
                        }
                        return;
                    }
                    case 123: {
                        if (index == 2) {
                            next = 44;
                            break;
                        }
                        if (index == 7) {
                            next = DCBolt.returnState;
                            break;
                        }
                        return;
                    }
                    default: {
                        // Other menus go back on key 5 to the state recorded by buildMenu.
                        if (index == 5) {
                            System.out.println(new StringBuffer().append("state    ====   ").append(DCBolt.stateHistory[DCBolt.smGameState]).toString());
                            next = DCBolt.stateHistory[DCBolt.smGameState];
                            break;
                        }
                        return;
                    }
                }
                changeGameState(next);
            }
        }
    }
    
    /**
     * Also sets the game mode to tournament; returns 69 when the tournament is won with all stats
     * full, else the scroll-back view 30.
     */
    private static final int getPostRaceState() {
        DCBolt.smVar[VAR_CURRENT_GAME_MODE] = 1;
        int nextMenuState = 0;
        if (DCBolt.opponentCount == 0 && DCBolt.allRobotsFit) {
            if (DCBolt.allRobotsFit) {
                nextMenuState = 69;
            }
            else {
                nextMenuState = 70;
            }
        }
        else {
            nextMenuState = 30;
        }
        return nextMenuState;
    }
    
    /**
     * Creates three monospace ShadowedFonts with white text (0xFFFFFF) and registers them as
     * ListMenu's defaults.
     */
    private static final void loadFonts() {
        final Font smallPlain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final Font smallBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        final Font mediumBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        try {
            GameScreen.loadImage(-1);
            GameScreen.openResourceStream(-1);
            DCBolt.smallBoldFont = new ShadowedFont(smallBold, 16777215, 0);
            GameScreen.loadImage(-1);
            GameScreen.openResourceStream(-1);
            DCBolt.smallPlainFont = new ShadowedFont(smallPlain, 16777215, -1);
            GameScreen.loadImage(-1);
            GameScreen.openResourceStream(-1);
            DCBolt.mediumBoldFont = new ShadowedFont(mediumBold, 16777215, 0);
            new ShadowedFont(smallPlain, 0, -1);
        }
        catch (IOException ex) {}
        ListMenu.setDefaultFonts(DCBolt.mediumBoldFont, DCBolt.smallBoldFont, DCBolt.smallBoldFont);
    }
    
    /**
     * One startup chunk per call in state 0. smVar[0] rises by 10 each time, and doDraw shows it
     * as the load bar. Work happens at 10 (resources, fonts, settings), 20 (logos), 50 (textbox
     * frame), 60 (screens), 70 (robot data) and 80 (high scores); at 100 the start screen is
     * chosen.
     */
    private static final void runStartupStep() {
        switch (DCBolt.smVar[0]) {
            case 10: {
                try {
                    SpriteAnimation.loadResources();
                }
                catch (IOException ex) {}
                loadFonts();
                ListMenu.setArrows(new SpriteAnimation(SpriteAnimation.decodeAllFrames(new int[] { 65642, 65644 }), false), new SpriteAnimation(SpriteAnimation.decodeAllFrames(new int[] { 65638, 65640 }), false));
                loadSettings();
                registerMenuHandlers();
                break;
            }
            case 20: {
                DCBolt.logoImages = new Image[] { GameScreen.loadImage(65537), null };
                DCBolt.titleImage = loadLogo("title");
                DCBolt.logoImages[1] = DCBolt.titleImage;
                break;
            }
            case 50: {
                DCBolt.tournamentSprites = new SpriteAnimation[] { new SpriteAnimation(SpriteAnimation.decodeFrames(65668), true), new SpriteAnimation(SpriteAnimation.decodeFrames(65672), true), new SpriteAnimation(SpriteAnimation.decodeFrames(65677), true), new SpriteAnimation(SpriteAnimation.decodeFrames(65670), true), new SpriteAnimation(SpriteAnimation.decodeFrames(65679), true), new SpriteAnimation(SpriteAnimation.decodeFrames(65675), true), new SpriteAnimation(SpriteAnimation.decodeFrames(65678), true), new SpriteAnimation(SpriteAnimation.decodeFrames(65673), true) };
                break;
            }
            case 60: {
                initScreens();
                break;
            }
            case 70: {
                loadRobotData(true);
                break;
            }
            case 80: {
                DCBolt.highscoreMenu.buildMenus();
                break;
            }
        }
        if (DCBolt.smVar[0] == 100) {
            chooseStartScreen();
        }
        DCBolt.smVar[0] += 10;
    }
    
    private static final void loadGameDataFromStorage() {
        loadRobotData(false);
    }
    
    /**
     * Loads the built-in opponent table and default player stats, then lets the "g" record
     * override them. In free trial this happens only when restartGame is set; otherwise only the
     * selection below is reset.
     */
    private static final void loadRobotData(final boolean restartGame) {
        if (!DCBolt.smFreeTrialMode || restartGame) {
            DCBolt.smOpponentRobotData = new int[29][17];
            final DataInputStream t_stream = GameScreen.openResourceStream(65600);
            try {
                for (int i = 0; i < 29; ++i) {
                    // The resource holds 16 ints per opponent, and field 15 is stored one higher
                    // than used. Field 16, the goal bits, starts at 0.
                    for (int j = 0; j < 16; ++j) {
                        DCBolt.smOpponentRobotData[i][j] = t_stream.readInt();
                        if (j == 15) {
                            --DCBolt.smOpponentRobotData[i][j];
                        }
                    }
                }
            }
            catch (Exception ex) {}
            DCBolt.opponentCount = 29;
            DCBolt.smPlayerRobotData[0] = 13;
            DCBolt.smPlayerRobotData[1] = 13;
            DCBolt.smPlayerRobotData[2] = 13;
            DCBolt.smPlayerRobotData[3] = 13;
            DCBolt.smPlayerRobotData[4] = 0;
            DCBolt.smPlayerRobotData[5] = 0;
            DCBolt.smPlayerRobotData[6] = 0;
            DCBolt.allRobotsFit = false;
            DCBolt.ghostData = GameScreen.loadRecordStore("ghost");
            byte[] data;
            // The "g" layout must match saveRaceProgress: 17 player ints, 29 × 17 opponent ints,
            // then one byte for opponentCount. A failed read keeps whatever was read before the
            // error.
            if ((data = GameScreen.loadRecordStore("g")) != null) {
                try {
                    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                    for (int i = 0; i < 17; ++i) {
                        DCBolt.smPlayerRobotData[i] = dataInputStream.readInt();
                    }
                    for (int i = 0; i < 29; ++i) {
                        for (int j = 0; j < 17; ++j) {
                            DCBolt.smOpponentRobotData[i][j] = dataInputStream.readInt();
                        }
                    }
                    DCBolt.opponentCount = dataInputStream.read();
                    boolean allFit = true;
                    for (int i = 0; i < 4; ++i) {
                        if (DCBolt.smPlayerRobotData[i] < 100) {
                            allFit = false;
                        }
                    }
                    DCBolt.allRobotsFit = allFit;
                }
                catch (Exception ex2) {}
            }
            // Gives each opponent's cars sprite indexes between falloff and 19. Example: opponent
            // 28 has falloff 19 - 532 / 29 = 1 and scale 3, so its cars use indexes 1 to 4;
            // opponent 0 has falloff 19 and scale 0, so always 19. falloff + scale never exceeds
            // 19, so indexes 20 and 21 stay free.
            for (int i = 0; i < 29; ++i) {
                int currentScale = 3;
                final int currentFalloff = 19 - i * 19 / 29;
                if (currentFalloff + 3 > 19) {
                    currentScale = 19 - currentFalloff;
                }
                for (int k = 0; k < DCBolt.smOpponentRobotData[i][14]; ++k) {
                    // deterministic pseudo-random spread per opponent and slot
                    int hash = -1644122275 * k + i;
                    hash = hash * -1644122275 - 1644122275;
                    hash = hash * -1644122275 - 1644122275;
                    // Bits 10–17 of the hash give 0..255; times (scale + 1) and shifted right by
                    // 8, this yields 0..scale.
                    final int spread = (currentScale + 1) * (hash * -1644122275 - 1644122275 >> 10 & 0xFF) >> 8;
                    DCBolt.opponentSlots[i][k] = currentFalloff + spread;
                }
            }
        }
        // The selection starts on the lead opponent, or row 0 once none remain.
        DCBolt.currentOpponent = DCBolt.opponentCount - 1;
        if (DCBolt.currentOpponent < 0) {
            DCBolt.currentOpponent = 0;
        }
        DCBolt.lastOpponent = DCBolt.currentOpponent;
    }
    
    private static final void chooseStartScreen() {
        // If the trial screen asks to be shown (handleKey(2) true), show it and continue to state 1
        // afterwards; otherwise go straight to the title.
        if (DCBolt.trialController.handleKey(2)) {
            changeGameState(6);
            DCBolt.smVar[6] = 1;
        }
        else {
            changeGameState(2);
        }
    }
    
    /**
     * Settings are saved every time; progress only without debug keys or free trial. The byte
     * written for opponentCount holds its low 8 bits, enough for 0..29.
     */
    private static final void saveRaceProgress() {
        saveSettings();
        if (!DCBolt.cheatActivated && !DCBolt.smFreeTrialMode) {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                final DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                for (int i = 0; i < 17; ++i) {
                    dataOutputStream.writeInt(DCBolt.smPlayerRobotData[i]);
                }
                for (int i = 0; i < 29; ++i) {
                    for (int j = 0; j < 17; ++j) {
                        dataOutputStream.writeInt(DCBolt.smOpponentRobotData[i][j]);
                    }
                }
                dataOutputStream.write(DCBolt.opponentCount);
                dataOutputStream.close();
            }
            catch (IOException ex) {}
            GameScreen.saveRecordWithMode("g", outputStream.toByteArray(), 0);
        }
    }
    
    /**
     * "s" layout: settingsVersion, 200 state flags, 4 feature flags; loadSettings reads the same
     * order.
     */
    public static final void saveSettings() {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(b);
        try {
            dataOutputStream.writeInt(DCBolt.settingsVersion);
            for (int i = 0; i < 200; ++i) {
                dataOutputStream.writeBoolean(DCBolt.unlockedStates[i]);
            }
            for (int i = 0; i < 4; ++i) {
                dataOutputStream.writeBoolean(DCBolt.unlockedFeatures[i]);
            }
            dataOutputStream.close();
        }
        catch (IOException ex) {}
        GameScreen.saveRecordWithMode("s", b.toByteArray(), 1);
    }
    
    /**
     * Resets the soft keys and sets the labels the current state needs; a failure is ignored.
     */
    private static final void playStateMusic() {
        try {
            GameScreen.resetSoftKeys();
            int left = -1;
            int right = -1;
            switch (DCBolt.smGameState) {
                case 29:
                case 30:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 96: {
                    left = 14;
                    break;
                }
                case 22:
                case 33:
                case 41:
                case 42:
                case 69: {
                    left = 1;
                    break;
                }
                case 12:
                case 21:
                case 40:
                case 43: {
                    right = 9;
                    break;
                }
                case 8: {
                    left = 14;
                    break;
                }
                case 60:
                case 70: {
                    left = 7;
                    right = 2;
                    break;
                }
                case 4: {
                    left = 5;
                    break;
                }
                case 9: {
                    left = 1;
                    right = 13;
                    break;
                }
                case 10: {
                    left = 14;
                    break;
                }
                case 23: {
                    left = 14;
                    break;
                }
                case 24: {
                    left = 14;
                    break;
                }
                // The upgrade screen shows its confirm key only when it can be left: no points
                // left or all stats full.
                case 31: {
                    boolean done = true;
                    for (int i = 0; i < 4; ++i) {
                        if (DCBolt.smPlayerRobotData[i] + DCBolt.raceState[i] < 100) {
                            done = false;
                        }
                    }
                    if (DCBolt.raceState[6] == 0 || done) {
                        left = 1;
                        break;
                    }
                    break;
                }
                case 32: {
                    boolean finished = true;
                    for (int i = 0; i < 4; ++i) {
                        if (DCBolt.raceState[i] > 0) {
                            finished = false;
                        }
                    }
                    if (finished && DCBolt.raceState[9] == 0) {
                        left = 1;
                        break;
                    }
                    break;
                }
                default: {
                    if (DCBolt.stateMenus[DCBolt.smGameState] != null) {
                        DCBolt.stateMenus[DCBolt.gameState].resetScroll();
                        break;
                    }
                    // Dialog states show the confirm key once the box is fully open;
                    // updateTextboxTimer calls this again at that moment.
                    if (DCBolt.smGameState >= 60 && DCBolt.smTextboxTimer == 600) {
                        left = 1;
                        break;
                    }
                    break;
                }
            }
            if (left != -1) {
                GameScreen.updateSoftKey(left, 0);
            }
            if (right != -1) {
                GameScreen.updateSoftKey(right, 0);
            }
        }
        catch (Exception ex) {}
    }
    
    private static final void clearPendingFlag() {
        if (DCBolt.pendingFlag) {
            DCBolt.pendingFlag = false;
            return;
        }
    }
    
    public static final void playSoundEffect(final int sid) {
    }
    
    /**
     * Version 1 and all-false feature flags are the defaults when no "s" record exists.
     */
    private static final void loadSettings() {
        final byte[] data = GameScreen.loadRecordStore("s");
        DCBolt.settingsVersion = 1;
        DCBolt.unlockedFeatures = new boolean[4];
        if (data != null) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                DCBolt.settingsVersion = dataInputStream.readInt();
                for (int i = 0; i < 200; ++i) {
                    DCBolt.unlockedStates[i] = dataInputStream.readBoolean();
                }
                for (int i = 0; i < 4; ++i) {
                    DCBolt.unlockedFeatures[i] = dataInputStream.readBoolean();
                }
            }
            catch (Exception ex) {}
        }
        for (int i = 0; i < 200; ++i) {
            DCBolt.unlockedStates[i] = true;
        }
        for (int i = 0; i < 4; ++i) {
            DCBolt.unlockedFeatures[i] = true;
        }
    }
    
    /**
     * Fills the top and bottom halves with drawGradientRect; with the same colour at both ends the
     * fill is flat. The title is centred when asked for.
     */
    public static final void drawMenuBackground(final Graphics g, final boolean drawTitle) {
        final int height = GameScreen.getScreenHeight();
        final int width = GameScreen.getScreenWidth();
        final int split = height >> 1;
        final int sky = 7801959;
        drawGradientRect(g, 0, 0, width, split, sky, sky, 1);
        drawGradientRect(g, 0, split, width, height - split, sky, sky, 1);
        if (drawTitle) {
            g.drawImage(DCBolt.titleImage, width >> 1, height >> 1, 3);
        }
    }
    
    /**
     * Paints the current logo centred on white. Timing counts paints, not time: 50 paints per
     * logo, and after the third the startup state 0 begins and the images are released.
     */
    private void drawIntroScreen(final Graphics g) {
        final int canvasWidth = GameScreen.getScreenWidth();
        final int canvasHeight = GameScreen.getScreenHeight();
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (this.introImages[this.introImageIndex] != null) {
            final int imageWidth = this.introImages[this.introImageIndex].getWidth();
            final int imageHeight = this.introImages[this.introImageIndex].getHeight();
            g.drawImage(this.introImages[this.introImageIndex], canvasWidth - imageWidth >> 1, canvasHeight - imageHeight >> 1, 0);
        }
        ++this.introFrame;
        if (this.introFrame == 50) {
            this.introFrame = 0;
            ++this.introImageIndex;
        }
        if (this.introImageIndex == 3) {
            changeGameState(0);
            for (int i = 0; i < this.introImages.length; ++i) {
                if (this.introImages[i] != null) {
                    this.introImages[i] = null;
                }
            }
            System.gc();
        }
    }
    
    /**
     * Loads "/name.png" from the JAR; on failure it logs and returns null.
     */
    private static Image loadLogo(final String name) {
        Image img = null;
        try {
            img = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        }
        catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("creat image is err");
        }
        return img;
    }
    
    /**
     * While loading, the background and progress bar show from the first 5% on; at 0 nothing is
     * drawn. smVar[8] is cleared after each paint, so dialog states paint their underlying scene
     * only on the first frame after a change, and later frames draw just the textbox over it.
     */
    public final void doDraw(final Graphics g) {
        final int width = GameScreen.getScreenWidth();
        final int height = GameScreen.getScreenHeight();
        if (DCBolt.smLoadingProgress < 101) {
            if (DCBolt.smLoadingProgress > 0) {
                drawMenuBackground(g, true);
                drawLoadBar(g, DCBolt.smLoadingProgress, false);
            }
            return;
        }
        switch (DCBolt.smGameState) {
            case -1: {
                this.drawIntroScreen(g);
                break;
            }
            case 0: {
                g.setColor(16777215);
                g.fillRect(0, 0, width, height);
                drawLoadBar(g, DCBolt.smVar[0], true);
                break;
            }
            case 1: {
                g.setColor(16777215);
                g.fillRect(0, 0, width, height);
                g.drawImage(DCBolt.logoImages[0], width >> 1, height >> 1, 3);
                break;
            }
            case 3:
            case 2: {
                g.setColor(16777215);
                g.fillRect(0, 0, width, height);
                g.drawImage(DCBolt.logoImages[1], width >> 1, height >> 1, 3);
                break;
            }
            case 4: {
                drawMenuBackground(g, false);
                DCBolt.highscoreMenu.paint(g);
                break;
            }
            case 5:
            case 6: {
                drawMenuBackground(g, false);
                DCBolt.trialController.paint(g);
                break;
            }
            case 8:
            case 10:
            case 30:
            case 9: {
                drawRaceTrack(g);
                break;
            }
            case 12: {
                // Render codes pick an overlay text: 9 shows 120 and 8 shows 121; in practice
                // (state 40) 7 shows 122.
                final int renderCode = RaceEngine.render(g);
                drawRaceOverlay(g);
                if (renderCode == 9) {
                    drawTextLines(g, 120, DCBolt.mediumBoldFont, width / 2, height / 2);
                    break;
                }
                if (renderCode == 8) {
                    drawTextLines(g, 121, DCBolt.mediumBoldFont, width / 2, height / 2);
                    break;
                }
                break;
            }
            case 23:
            case 24:
            case 22: {
                drawBackdrop(g);
                break;
            }
            case 29:
            case 42:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96: {
                break;
            }
            case 31:
            case 32: {
                drawBackdrop(g);
                drawRaceHud(g);
                break;
            }
            case 33: {
                if (DCBolt.smVar[8] != 0) {
                    switch (DCBolt.lastDrawState) {
                        case 22:
                        case 23:
                        case 24: {
                            drawBackdrop(g);
                            break;
                        }
                        case 31:
                        case 32: {
                            drawRaceHud(g);
                            break;
                        }
                        default: {
                            RaceEngine.render(g);
                            drawRaceOverlay(g);
                            break;
                        }
                    }
                }
                drawTextbox(g);
                break;
            }
            case 40: {
                final int renderCode = RaceEngine.render(g);
                drawRaceOverlay(g);
                if (renderCode == 7) {
                    drawTextLines(g, 122, DCBolt.mediumBoldFont, width / 2, height / 2);
                }
                break;
            }
            case 41:
            case 60:
            case 65:
            case 66:
            case 73:
            case 74:
            case 75:
            case 76: {
                if (DCBolt.smVar[8] != 0) {
                    RaceEngine.render(g);
                    drawRaceOverlay(g);
                }
                drawTextbox(g);
                break;
            }
            case 43: {
                if (RaceEngine.render(g) == 7) {
                    drawTextLines(g, 122, DCBolt.mediumBoldFont, width / 2, height / 2);
                }
                break;
            }
            case 61:
            case 67:
            case 68:
            case 72: {
                if (DCBolt.smVar[8] != 0) {
                    drawRaceTrack(g);
                }
                drawTextbox(g);
                break;
            }
            case 62:
            case 63:
            case 64:
            case 71: {
                drawBackdrop(g);
                drawRaceHud(g);
                drawTextbox(g);
                break;
            }
            case 69:
            case 70: {
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                drawTextbox(g);
                break;
            }
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85: {
                if (DCBolt.smVar[8] != 0) {
                    RaceEngine.render(g);
                }
                drawTextbox(g);
                break;
            }
            case 99: {
                drawTextbox(g);
                break;
            }
            default: {
                final ListMenu menu = DCBolt.stateMenus[DCBolt.smGameState];
                if (menu != null) {
                    final int bottom = menu.height + GameScreen.getBarHeight();
                    drawMenuBackground(g, false);
                    if (DCBolt.smGameState == GS_MENU_MAIN) {
                        g.drawImage(DCBolt.titleImage, width >> 1, height - bottom >> 1, 3);
                    }
                    menu.paint(g, 0, height - bottom);
                    break;
                }
                break;
            }
        }
        DCBolt.smVar[8] = 0;
    }
    
    /**
     * Caches the first progress-share of the resource texts as one-element arrays, skipping -1 and
     * ids already cached. Example: 13 ids at progress 50 load the first 6.
     */
    public static void preloadStrings(final int[] rids, final int progress) {
        final int j_progress = Math.min(progress, 100);
        if (DCBolt.stringCache == null) {
            DCBolt.stringCache = new Hashtable();
        }
        for (int j = 0; j < j_progress * rids.length / 100; ++j) {
            if (!DCBolt.stringCache.containsKey(new Integer(rids[j])) && rids[j] != -1) {
                final String s = GameScreen.getLocalizedString(rids[j]);
                final String[] sr = { s };
                DCBolt.stringCache.put(new Integer(rids[j]), sr);
            }
        }
    }
    
    public static void drawTextLines(final Graphics g, final int rid, final ShadowedFont font, final int x, final int y) {
        if (rid != -1) {
            // Always wraps with mediumBoldFont, whatever font is passed; the font argument only sets
            // line height.
            final String[] textLines = wrapText(rid, DCBolt.mediumBoldFont, GameScreen.getScreenWidth());
            if (textLines != null) {
                // The block is centred on y: it starts half its total height above.
                int yn = y - textLines.length * font.getTextHeight() / 2;
                for (int i = 0; i < textLines.length; ++i) {
                    DCBolt.mediumBoldFont.drawText(g, textLines[i], x, yn, 17);
                    yn += font.getTextHeight();
                }
            }
        }
    }
    
    /**
     * Returns null if the text was never cached. The first call wraps the cached raw string and
     * stores the lines, so later calls return those lines whatever font or width is passed. A text
     * that wraps to one line stays length 1 and is wrapped again on each call.
     */
    public static String[] wrapText(final int rid, final ShadowedFont font, final int width) {
        if (rid != -1) {
            final Integer key = new Integer(rid);
            String[] textLines;
            if ((textLines = (String[])DCBolt.stringCache.get(key)) != null) {
                if (textLines.length == 1) {
                    textLines = ListMenu.wrapText(textLines[0], font, width);
                    DCBolt.stringCache.put(key, textLines);
                }
                return textLines;
            }
        }
        return null;
    }
    
    /**
     * Paints the upgrade panel. The panel slides on menuTimer: in from the right while
     * raceState[9] < 0 on state 31, out to the right while it is above 0. States 32, 63 and 71
     * also show the armor bar above it.
     */
    private static final void drawRaceHud(final Graphics g) {
        final int width = GameScreen.getScreenWidth();
        final int height = GameScreen.getScreenHeight() - 0;
        final int bottom = GameScreen.getScreenHeight();
        int middleX = width >> 1;
        int middleY = height >> 1;
        if (DCBolt.smGameState == 31 && DCBolt.raceState[9] < 0) {
            // Example with width 240 and panel width 100: x starts at 240 + 50 = 290 and ends at
            // 290 - 170 × 2000 / 2000 = 120, the centre; sliding out reverses this, 120 to 290.
            middleX = width + (DCBolt.raceSprites[0].getWidth() >> 1) - (width + DCBolt.raceSprites[0].getWidth() >> 1) * DCBolt.menuTimer / 2000;
        }
        else if (DCBolt.raceState[9] > 0) {
            middleX = (width >> 1) + (width + DCBolt.raceSprites[0].getWidth() >> 1) * DCBolt.menuTimer / 2000;
        }
        boolean drawRobotHud = false;
        if (DCBolt.smGameState == 32 || DCBolt.smGameState == 63 || DCBolt.smGameState == 71) {
            drawRobotHud = true;
        }
        if (drawRobotHud) {
            if (DCBolt.raceState[9] < 0) {
                middleY -= DCBolt.raceSprites[14].getHeight() - DCBolt.raceSprites[14].getHeight() * DCBolt.menuTimer / 2000;
            }
            DCBolt.raceSprites[14].draw(g, middleX, middleY);
            final int[] box = getCollisionBox(DCBolt.raceSprites[14], 0);
            final int x0 = middleX + box[0];
            final int y0 = middleY + box[1];
            final int width2 = box[2];
            int offset = 0;
            final int height2 = box[3];
            // The armor bar fills the sum of the four stats out of 400. Markers at 80, 150, 240
            // and 350 match the getPlayerRobotGraphicsSet thresholds, drawn with sprite 15 once
            // reached and 16 before.
            final int parts = DCBolt.smPlayerRobotData[0] + DCBolt.smPlayerRobotData[1] + DCBolt.smPlayerRobotData[2] + DCBolt.smPlayerRobotData[3];
            g.setColor(3294070);
            g.fillRect(x0, y0, parts * box[2] / 400, height2);
            for (int i = 0; i < 4; ++i) {
                switch (i) {
                    case 0: {
                        offset = 80 * width2 / 400;
                        break;
                    }
                    case 1: {
                        offset = 150 * width2 / 400;
                        break;
                    }
                    case 2: {
                        offset = 240 * width2 / 400;
                        break;
                    }
                    case 3: {
                        offset = 350 * width2 / 400;
                        break;
                    }
                }
                if (getPlayerRobotGraphicsSet() > i) {
                    DCBolt.raceSprites[15].draw(g, middleX + box[0] + offset, middleY);
                }
                else {
                    DCBolt.raceSprites[16].draw(g, middleX + box[0] + offset, middleY);
                }
            }
        }
        final int cy0 = height >> 1;
        DCBolt.raceSprites[0].draw(g, middleX, cy0);
        // Text 62 on the confirm screen, otherwise the help text of the selected stat (58–61); the
        // next logic tick measures it for scrolling.
        DCBolt.scrollText = GameScreen.getLocalizedString(62);
        if (DCBolt.smGameState != 32) {
            switch (DCBolt.raceState[4]) {
                case 0: {
                    DCBolt.scrollText = GameScreen.getLocalizedString(58);
                    break;
                }
                case 1: {
                    DCBolt.scrollText = GameScreen.getLocalizedString(59);
                    break;
                }
                case 2: {
                    DCBolt.scrollText = GameScreen.getLocalizedString(60);
                    break;
                }
                case 3: {
                    DCBolt.scrollText = GameScreen.getLocalizedString(61);
                    break;
                }
            }
        }
        final int[] collision = getCollisionBox(DCBolt.raceSprites[0], 0);
        g.setClip(middleX + collision[0], cy0 + collision[1] + 0, collision[2], collision[3]);
        int x2 = middleX + collision[0];
        // Text narrower than the box is centred; wider text is shifted left by scrollPosition
        // inside the clip.
        x2 = ((DCBolt.smallPlainFont.getTextWidth(DCBolt.scrollText) < collision[2]) ? (x2 + (collision[2] - DCBolt.smallPlainFont.getTextWidth(DCBolt.scrollText) >> 1)) : (x2 - DCBolt.scrollPosition));
        DCBolt.smallPlainFont.drawText(g, DCBolt.scrollText, x2, cy0 + collision[1] + 0, 20);
        g.setClip(0, 0, width, bottom);
        final int[] c = getCollisionBox(DCBolt.raceSprites[0], 1);
        int s = c[2] >> 2;
        int yn = cy0 + c[1] + (c[3] >> 1) + 0;
        int i = middleX + c[0] + (s >> 1);
        // One icon per point earned, spaced a quarter of box 1 apart; the first raceState[6] are
        // unspent (sprite 3), the rest spent (4).
        for (int c2 = 0; c2 < DCBolt.raceState[5]; ++c2) {
            SpriteAnimation spriteObject;
            if (c2 < DCBolt.raceState[6]) {
                spriteObject = DCBolt.raceSprites[3];
            }
            else {
                spriteObject = DCBolt.raceSprites[4];
            }
            spriteObject.draw(g, i, yn);
            i += s;
        }
        final int[] skillBox = getCollisionBox(DCBolt.raceSprites[0], 2);
        s = skillBox[3] >> 2;
        yn = cy0 + skillBox[1] + 0;
        // Four stat rows spaced a quarter of skill box 2's height apart. Each shows the stored
        // value as a bar and the pending gain after it (at least 1 px). Minus and plus buttons
        // appear only when they would act.
        for (int c2 = 0; c2 <= 3; ++c2) {
            final int x4 = middleX - (DCBolt.raceSprites[10].getWidth() >> 1);
            final int ym = yn + (DCBolt.raceSprites[10].getHeight() >> 1);
            if (DCBolt.smGameState == 31 && DCBolt.raceState[4] == c2 && DCBolt.raceState[c2] > 0) {
                if ((DCBolt.smKeysAndEvents & 0x1) != 0x0) {
                    DCBolt.raceSprites[1].seekKey(1);
                }
                else {
                    DCBolt.raceSprites[1].seekKey(0);
                }
                DCBolt.raceSprites[1].draw(g, x4, ym);
            }
            if (DCBolt.raceState[4] == c2) {
                DCBolt.raceSprites[9].draw(g, x4, yn);
            }
            else {
                DCBolt.raceSprites[10].draw(g, x4, yn);
            }
            DCBolt.raceSprites[5 + c2].draw(g, x4, yn);
            final int[] bb = getCollisionBox(DCBolt.raceSprites[10], 0);
            final int barX = x4 + bb[0];
            final int y2 = yn + bb[1];
            final int height2 = bb[3];
            g.setColor(3294070);
            final int filled = DCBolt.smPlayerRobotData[c2] * bb[2] / 100;
            g.fillRect(barX, y2, filled, height2);
            final int x5 = barX + filled;
            if (DCBolt.raceState[c2] > 0) {
                g.setColor(12576497);
                if (DCBolt.smGameState == 31 && DCBolt.raceState[4] == c2 && DCBolt.raceState[11] != 0) {
                    g.setColor(3294070);
                }
                g.fillRect(x5, y2, Math.max(1, DCBolt.raceState[c2] * bb[2] / 100), height2);
            }
            SpriteAnimation sa = DCBolt.raceSprites[11];
            if (DCBolt.smGameState == 31 && DCBolt.raceState[4] == c2 && DCBolt.raceState[11] < 0) {
                sa = DCBolt.raceSprites[13];
            }
            else if (DCBolt.smGameState == 31 && DCBolt.raceState[4] == c2 && DCBolt.raceState[11] > 0) {
                sa = DCBolt.raceSprites[12];
            }
            final int[] bc = getCollisionBox(DCBolt.raceSprites[10], 1);
            // The first call passes a null Graphics to measure the number's width so the second
            // can centre it.
            final int e_width = drawGraphicalNumbers(null, DCBolt.smPlayerRobotData[c2] + DCBolt.raceState[c2], -1, 0, 0, sa, false);
            drawGraphicalNumbers(g, DCBolt.smPlayerRobotData[c2] + DCBolt.raceState[c2], -1, x4 + bc[0] + (bc[2] >> 1) - (e_width >> 1), yn + bc[1], sa, false);
            if (DCBolt.smGameState == 31 && DCBolt.raceState[4] == c2 && DCBolt.raceState[6] > 0 && DCBolt.smPlayerRobotData[c2] + DCBolt.raceState[c2] < 100) {
                if ((DCBolt.smKeysAndEvents & 0x2) != 0x0) {
                    DCBolt.raceSprites[2].seekKey(1);
                }
                else {
                    DCBolt.raceSprites[2].seekKey(0);
                }
                final int p_x = x4 + DCBolt.raceSprites[10].getWidth();
                DCBolt.raceSprites[2].draw(g, p_x, ym);
            }
            yn += s;
        }
    }
    
    private static final void drawSky(final Graphics g) {
        GameScreen.getScreenWidth();
        GameScreen.getScreenHeight();
        g.setColor(4022646);
        g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }
    
    /**
     * Sky colour over the whole screen, then a black strip of height 0 at the bottom.
     */
    private static final void drawBackdrop(final Graphics g) {
        final int width = GameScreen.getScreenWidth();
        final int height = GameScreen.getScreenHeight();
        drawSky(g);
        g.setColor(0);
        g.fillRect(0, height - 0, width, 0);
    }
    
    /**
     * Race overlay: progress bar, milestone banner, then a distance counter (when not in mode 1)
     * or goal gauges (mode 1). Positions convert distance to x as distance * screenWidth /
     * raceDistance.
     */
    private static void drawRaceOverlay(final Graphics g) {
        final int screenWidth = GameScreen.getScreenWidth();
        final int barHeight = GameScreen.getBarHeight();
        final int bottom = GameScreen.getScreenHeight() - barHeight;
        final boolean endlessMode = DCBolt.smVar[VAR_CURRENT_GAME_MODE] == 1;
        int distance = getFinalDistance();
        if (distance < 0) {
            distance = 0;
        }
        final int currentDistanceCoordinate = distance * screenWidth / DCBolt.raceDistance;
        g.setClip(0, 0, screenWidth, bottom);
        // Outside mode 1, once the player reaches the end of the bar, sprite 0 replaces the whole
        // bar.
        if (!endlessMode && currentDistanceCoordinate >= screenWidth - DCBolt.hudSprites[4].getOffsetX()) {
            DCBolt.hudSprites[0].draw(g, screenWidth, bottom);
        }
        else {
            final int barStart = DCBolt.hudSprites[3].getWidth();
            final int barEnd = screenWidth - DCBolt.hudSprites[4].getOffsetX() + (DCBolt.hudSprites[4].getWidth() >> 1);
            final int[] barBox = getCollisionBox(DCBolt.hudSprites[3], 0);
            g.setColor(0);
            g.fillRect(barStart, bottom + barBox[1], barEnd - barStart, barBox[3]);
            final int[] lineBox = getCollisionBox(DCBolt.hudSprites[3], 1);
            g.setColor(16777215);
            g.drawLine(barStart, bottom + lineBox[1], barEnd, bottom + lineBox[1]);
            DCBolt.hudSprites[4].draw(g, screenWidth, bottom);
            if (endlessMode) {
                DCBolt.hudSprites[3].draw(g, 0, bottom);
            }
            if (!endlessMode) {
                for (int l = 0; l < DCBolt.opponentThresholds[0].length; ++l) {
                    if (DCBolt.opponentThresholds[0][l] > 0) {
                        DCBolt.hudSprites[5].draw(g, DCBolt.opponentThresholds[0][l] * screenWidth / DCBolt.raceDistance, bottom);
                    }
                }
            }
            final int[] dist = RaceEngine.getCarPositions();
            for (int j = 0; j < dist.length; ++j) {
                // Car positions are tenths of the distance unit; markers left of the bar start are
                // held at its start.
                int d = dist[j] / 10;
                if (d < 0) {
                    d = 0;
                }
                final int x;
                if ((x = d * screenWidth / DCBolt.raceDistance) > (DCBolt.hudSprites[3].getWidth() >> 1) - DCBolt.hudSprites[3].getOffsetX()) {
                    DCBolt.hudSprites[2].draw(g, x, bottom);
                }
                else {
                    DCBolt.hudSprites[2].draw(g, (DCBolt.hudSprites[3].getWidth() >> 1) - DCBolt.hudSprites[3].getOffsetX(), bottom);
                }
            }
            if (endlessMode) {
                DCBolt.hudSprites[17].seekKey(RaceEngine.getPlayerRank());
            }
            if (currentDistanceCoordinate > (DCBolt.hudSprites[3].getWidth() >> 1) - DCBolt.hudSprites[3].getOffsetX()) {
                DCBolt.hudSprites[1].draw(g, currentDistanceCoordinate, bottom);
                if (endlessMode) {
                    DCBolt.hudSprites[17].draw(g, currentDistanceCoordinate, bottom);
                }
            }
            else {
                DCBolt.hudSprites[1].draw(g, (DCBolt.hudSprites[3].getWidth() >> 1) - DCBolt.hudSprites[3].getOffsetX(), bottom);
                if (endlessMode) {
                    DCBolt.hudSprites[17].draw(g, (DCBolt.hudSprites[3].getWidth() >> 1) - DCBolt.hudSprites[3].getOffsetX(), bottom);
                }
            }
        }
        // Banner phases on raceOutcome[4][2]: 0–250 ms a stripe grows, 250–2250 ms the text shows,
        // 2250–2500 ms the stripe shrinks. Example: text height 15 at 125 ms gives 15 × 33 / 100 =
        // 4, then 4 × 125 / 250 = 2 px, too thin for the outline drawn above 3 px.
        if (DCBolt.raceOutcome[4][0] > 0) {
            final int y2 = bottom - bottom * 30 / 100;
            if (DCBolt.raceOutcome[4][2] < 250) {
                final int middle = y2 + (DCBolt.mediumBoldFont.getTextHeight() >> 1);
                final int stripe = DCBolt.mediumBoldFont.getTextHeight() * 33 / 100 * DCBolt.raceOutcome[4][2] / 250;
                if (stripe > 3) {
                    g.setColor(16768512);
                    g.fillRect(0, middle - (stripe >> 1) - 1, screenWidth, stripe + 2);
                }
                g.setColor(16777215);
                g.fillRect(0, middle - (stripe >> 1), screenWidth, stripe);
            }
            else if (DCBolt.raceOutcome[4][2] < 2250) {
                final int centerX = screenWidth >> 1;
                final int lineHeight = DCBolt.mediumBoldFont.getTextHeight();
                final int top = y2 - ((DCBolt.dialogLines.length - 1) * lineHeight >> 1);
                for (int b = 0; b < DCBolt.dialogLines.length; ++b) {
                    DCBolt.mediumBoldFont.drawText(g, DCBolt.dialogLines[b], centerX, top + b * lineHeight, 17);
                }
            }
            else {
                final int middle = y2 + (DCBolt.mediumBoldFont.getTextHeight() >> 1);
                final int remaining = 2500 - DCBolt.raceOutcome[4][2];
                final int stripe = DCBolt.mediumBoldFont.getTextHeight() * 33 / 100 * remaining / 250;
                if (stripe > 3) {
                    g.setColor(16768512);
                    g.fillRect(0, middle - (stripe >> 1) - 1, screenWidth, stripe + 2);
                }
                g.setColor(16777215);
                g.fillRect(0, middle - (stripe >> 1), screenWidth, stripe);
            }
        }
        if (!endlessMode) {
            final int x2 = screenWidth;
            DCBolt.hudSprites[6].draw(g, x2, 0);
            final int elapsed = RaceEngine.getPlayerVelocityX();
            // Four digits of the distance, capped at 9999; 1234 splits into 1, 2, 3 and 4. A digit
            // is drawn with sprite 8 instead of its digit frame when the value from
            // getPlayerVelocityX passes that digit's limit (60000, 30000, 9000, 3000) and the
            // digit place is in use.
            final int d2 = Math.min(distance, 9999);
            int[] bb = getCollisionBox(DCBolt.hudSprites[6], 0);
            int digit = d2 / 1000;
            int rest = d2 - digit * 1000;
            int spriteIndex;
            if (elapsed >= 60000 && distance >= 1000) {
                spriteIndex = 8;
            }
            else {
                DCBolt.hudSprites[7].seekKey(digit);
                spriteIndex = 7;
            }
            DCBolt.hudSprites[spriteIndex].draw(g, x2 + bb[0], 0 + bb[1]);
            bb = getCollisionBox(DCBolt.hudSprites[6], 1);
            digit = rest / 100;
            rest -= digit * 100;
            if (elapsed >= 30000 && distance >= 100) {
                spriteIndex = 8;
            }
            else {
                DCBolt.hudSprites[7].seekKey(digit);
                spriteIndex = 7;
            }
            DCBolt.hudSprites[spriteIndex].draw(g, x2 + bb[0], 0 + bb[1]);
            bb = getCollisionBox(DCBolt.hudSprites[6], 2);
            digit = rest / 10;
            rest -= digit * 10;
            if (elapsed >= 9000 && distance >= 10) {
                spriteIndex = 8;
            }
            else {
                DCBolt.hudSprites[7].seekKey(digit);
                spriteIndex = 7;
            }
            DCBolt.hudSprites[spriteIndex].draw(g, x2 + bb[0], 0 + bb[1]);
            bb = getCollisionBox(DCBolt.hudSprites[6], 3);
            digit = rest;
            if (elapsed >= 3000 && digit != 0) {
                spriteIndex = 8;
            }
            else {
                DCBolt.hudSprites[7].seekKey(digit);
                spriteIndex = 7;
            }
            DCBolt.hudSprites[spriteIndex].draw(g, x2 + bb[0], 0 + bb[1]);
        }
        if (endlessMode) {
            final int x2 = screenWidth;
            final int y3 = 0;
            int[] bb2 = getCollisionBox(DCBolt.hudSprites[5], 6);
            // The speed goal is a pie: sweep = percent × 360 / 100, drawn clockwise from the top.
            // Above 90° it takes two arcs. Example: 50% gives 180°, first 90→0, then 0→-90.
            if (!getGoalStatus(4, DCBolt.currentOpponent) && DCBolt.raceOutcome[1][0] == 0) {
                g.setColor(7400703);
                g.fillRect(x2 + bb2[0], y3 + bb2[1], bb2[2], bb2[3]);
                int sweep = DCBolt.raceOutcome[1][3] * 360 / 100;
                int start = 90;
                g.setColor(0);
                if (sweep > 90) {
                    g.fillArc(x2 + bb2[0] - 1, y3 + bb2[1] - 1, bb2[2] + 2, bb2[3] + 2, 90, -90);
                    start = 0;
                    sweep -= 90;
                }
                g.fillArc(x2 + bb2[0] - 1, y3 + bb2[1] - 1, bb2[2] + 2, bb2[3] + 2, start, -sweep);
            }
            DCBolt.hudSprites[5].draw(g, x2, y3);
            if (getGoalStatus(4, DCBolt.currentOpponent) || DCBolt.raceOutcome[1][0] > 0) {
                DCBolt.hudSprites[16].draw(g, x2 + bb2[0] - 1, y3 + bb2[1] - 1);
            }
            bb2 = getCollisionBox(DCBolt.hudSprites[5], 1);
            if (!getGoalStatus(2, DCBolt.currentOpponent) && DCBolt.raceOutcome[0][0] <= 0) {
                // The velocity gauge is clipped from the left by its percent, the gap gauge from
                // the bottom up.
                g.setClip(x2 + bb2[0], y3 + bb2[1], DCBolt.raceOutcome[0][3] * bb2[2] / 100, bb2[3]);
                DCBolt.hudSprites[6].draw(g, x2 + bb2[0], y3 + bb2[1]);
            }
            else {
                DCBolt.hudSprites[14].draw(g, x2 + bb2[0] - 1, y3 + bb2[1] - 1);
            }
            bb2 = getCollisionBox(DCBolt.hudSprites[5], 2);
            if (!getGoalStatus(1, DCBolt.currentOpponent) && DCBolt.raceOutcome[2][0] <= 0) {
                final int fill = DCBolt.raceOutcome[2][3] * bb2[3] / 100;
                g.setClip(x2 + bb2[0], y3 + bb2[1] + bb2[3] - fill, bb2[2], fill);
                DCBolt.hudSprites[7].draw(g, x2 + bb2[0], y3 + bb2[1]);
            }
            else {
                g.setClip(0, 0, screenWidth, bottom);
                DCBolt.hudSprites[15].draw(g, x2 + bb2[0] - 1, y3 + bb2[1] - 1);
            }
            g.setClip(0, 0, screenWidth, bottom);
            int offset = 0;
            // Popups for newly reached goals centre on the screen. If both the speed and velocity
            // popups show, the velocity popup moves left by sprite 11's width; the gap popup goes
            // left of centre when one earlier popup shows and right when both do.
            if (getGoalStatus(4, DCBolt.currentOpponent) || DCBolt.raceOutcome[1][0] > 0) {
                bb2 = getCollisionBox(DCBolt.hudSprites[5], 4);
                DCBolt.hudSprites[10].draw(g, x2 + bb2[0] + (bb2[2] >> 1), y3 + bb2[1] + (bb2[3] >> 1));
                if (!getGoalStatus(4, DCBolt.currentOpponent) && !DCBolt.hudSprites[13].isFinished()) {
                    offset = screenWidth >> 1;
                    DCBolt.hudSprites[13].draw(g, offset, bottom);
                }
            }
            if (getGoalStatus(2, DCBolt.currentOpponent) || DCBolt.raceOutcome[0][0] > 0) {
                bb2 = getCollisionBox(DCBolt.hudSprites[5], 3);
                DCBolt.hudSprites[8].draw(g, x2 + bb2[0] + (bb2[2] >> 1), y3 + bb2[1] + (bb2[3] >> 1));
                if (!getGoalStatus(2, DCBolt.currentOpponent) && !DCBolt.hudSprites[11].isFinished()) {
                    offset = ((offset != 0) ? ((screenWidth >> 1) - DCBolt.hudSprites[11].getWidth()) : (screenWidth >> 1));
                    DCBolt.hudSprites[11].draw(g, offset, bottom);
                }
            }
            if (getGoalStatus(1, DCBolt.currentOpponent) || DCBolt.raceOutcome[2][0] > 0) {
                bb2 = getCollisionBox(DCBolt.hudSprites[5], 5);
                DCBolt.hudSprites[9].draw(g, x2 + bb2[0] + (bb2[2] >> 1), y3 + bb2[1] + (bb2[3] >> 1));
                if (!getGoalStatus(1, DCBolt.currentOpponent) && !DCBolt.hudSprites[12].isFinished()) {
                    final int x3 = ((offset != 0) ? ((offset == screenWidth >> 1) ? ((screenWidth >> 1) - DCBolt.hudSprites[11].getWidth()) : ((screenWidth >> 1) + DCBolt.hudSprites[11].getWidth())) : (screenWidth >> 1));
                    DCBolt.hudSprites[12].draw(g, x3, bottom);
                }
            }
        }
        g.setClip(0, 0, screenWidth, bottom);
    }
    
    /**
     * Advances the banner timer every race tick and ends a banner after 2500 ms.
     */
    private static final void updateRaceDistance(final int delta, final int renderResult) {
        DCBolt.raceOutcome[4][2] += delta;
        if (DCBolt.raceOutcome[4][0] > 0 && DCBolt.raceOutcome[4][2] > 2500) {
            DCBolt.dialogLines = null;
            DCBolt.raceOutcome[4][0] = 0;
        }
        if (DCBolt.smGameState == 40) {
            DCBolt.hudSprites[0].advance(delta);
            DCBolt.hudSprites[8].advance(delta);
            for (int f3 = 6; f3 < 8; ++f3) {
                DCBolt.hudSprites[f3].advance(delta);
            }
            if (DCBolt.raceOutcome[4][0] != 0) {
                return;
            }
            // A milestone counts when the distance passes it between the last check and now. If
            // several pass in one tick, the last one's text wins.
            for (int t = 0; t < DCBolt.opponentThresholds[0].length; ++t) {
                if (DCBolt.raceOutcome[4][3] < DCBolt.opponentThresholds[0][t] && getFinalDistance() >= DCBolt.opponentThresholds[0][t]) {
                    DCBolt.raceOutcome[4][2] = 0;
                    DCBolt.raceOutcome[4][0] = 1;
                    DCBolt.dialogLines = wrapText(DCBolt.opponentThresholds[1][t], DCBolt.mediumBoldFont, RaceEngine.screenWidth);
                }
            }
            DCBolt.raceOutcome[4][3] = getFinalDistance();
        }
        else if (DCBolt.smGameState == 12 && renderResult == 3) {
            // Each goal's percent of target is recomputed. Once the best value meets the target,
            // the goal is flagged and its icon and popup animate until both finish, then phase -1
            // stops further animation. Example: gap 30 against a target of 60 shows 50%.
            DCBolt.raceOutcome[2][3] = RaceEngine.getPlayerGap() * 100 / DCBolt.smOpponentRobotData[DCBolt.currentOpponent][10];
            if (DCBolt.raceOutcome[2][2] == 0 && RaceEngine.getMaxGap() >= DCBolt.smOpponentRobotData[DCBolt.currentOpponent][10]) {
                DCBolt.raceOutcome[2][0] = 1;
                DCBolt.hudSprites[9].advance(delta);
                DCBolt.hudSprites[12].advance(delta);
                if (DCBolt.hudSprites[9].isFinished() && DCBolt.hudSprites[12].isFinished()) {
                    DCBolt.raceOutcome[2][2] = -1;
                }
            }
            DCBolt.raceOutcome[0][3] = RaceEngine.getPlayerVelocityX() * 100 / DCBolt.smOpponentRobotData[DCBolt.currentOpponent][11];
            if (DCBolt.raceOutcome[0][2] == 0 && RaceEngine.getMaxVelocityX() >= DCBolt.smOpponentRobotData[DCBolt.currentOpponent][11]) {
                DCBolt.raceOutcome[0][0] = 1;
                DCBolt.hudSprites[8].advance(delta);
                DCBolt.hudSprites[11].advance(delta);
                if (DCBolt.hudSprites[8].isFinished() && DCBolt.hudSprites[11].isFinished()) {
                    DCBolt.raceOutcome[0][2] = -1;
                }
            }
            DCBolt.raceOutcome[1][3] = Math.max(RaceEngine.getPlayerSpeed(), 0) * 100 / DCBolt.smOpponentRobotData[DCBolt.currentOpponent][12];
            if (DCBolt.raceOutcome[1][2] == 0 && RaceEngine.getMaxSpeed() >= DCBolt.smOpponentRobotData[DCBolt.currentOpponent][12]) {
                DCBolt.raceOutcome[1][0] = 1;
                DCBolt.hudSprites[10].advance(delta);
                DCBolt.hudSprites[13].advance(delta);
                if (DCBolt.hudSprites[10].isFinished() && DCBolt.hudSprites[13].isFinished()) {
                    DCBolt.raceOutcome[1][2] = -1;
                }
            }
        }
    }
    
    /**
     * Registers the menu entries with GameScreen, each pairing an id with a target state, or -2,
     * an optional image and a final argument.
     */
    private static final void registerMenuHandlers() {
        GameScreen.registerMenuItem(3, -2, null, 1);
        GameScreen.registerMenuItem(4, 114, null, 1);
        GameScreen.registerMenuItem(8, -2, null, 4);
        GameScreen.registerMenuItem(10, 115, null, 2);
        GameScreen.registerMenuItem(21, 117, null, 0);
        GameScreen.registerMenuItem(13, 112, null, 2);
        GameScreen.registerMenuItem(1, 105, null, 0);
        GameScreen.registerMenuItem(0, 106, null, 0);
        GameScreen.registerMenuItem(2, 107, null, 0);
        GameScreen.registerMenuItem(5, 108, null, 2);
        GameScreen.registerMenuItem(6, 109, null, 3);
        GameScreen.registerMenuItem(7, 110, null, 2);
        GameScreen.registerMenuItem(9, 111, getImageById(65650), 2);
        GameScreen.registerMenuItem(11, 113, null, 2);
        GameScreen.registerMenuItem(14, 116, null, 0);
        GameScreen.registerMenuItem(26, 118, null, 0);
        GameScreen.registerMenuItem(23, 119, null, 2);
        GameScreen.registerMenuItem(12, -2, null, 0);
    }
    
    /**
     * States in which the pause menu offers restart (action 1007).
     */
    private static final boolean isEndingState(final int state) {
        switch (state) {
            case 12:
            case 40:
            case 73:
            case 74:
            case 75: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Screen height minus the soft-key bar.
     */
    private static final int getPlayAreaHeight() {
        final int gameHeight = GameScreen.getScreenHeight();
        return gameHeight - GameScreen.getBarHeight();
    }
    
    /**
     * Loads an image once and serves it from imageCache; id -1 gives null.
     */
    private static final Image getImageById(final int imgId) {
        if (imgId != -1) {
            final Integer key = new Integer(imgId);
            if (DCBolt.imageCache.get(key) == null) {
                DCBolt.imageCache.put(key, SpriteAnimation.loadImage(imgId, 0, 1));
            }
            return (Image)DCBolt.imageCache.get(key);
        }
        return null;
    }
    
    private static final void evictImage(final int imgId) {
        DCBolt.imageCache.remove(new Integer(imgId));
    }
    
    /**
     * Button sprites have four frames, three of imgRid and a last one of imgRid2; 65656 uses 65658
     * for that last frame.
     */
    private static final SpriteAnimation getMenuItemButton(final int imgRid) {
        if (imgRid != -1) {
            if (DCBolt.menuItemCache == null) {
                DCBolt.menuItemCache = new Hashtable();
            }
            final Integer key = new Integer(imgRid);
            if (DCBolt.menuItemCache.get(key) == null) {
                int imgRid2 = imgRid;
                if (imgRid == 65656) {
                    imgRid2 = 65658;
                }
                DCBolt.menuItemCache.put(key, new SpriteAnimation(SpriteAnimation.decodeAllFrames(new int[] { imgRid, imgRid, imgRid, imgRid2 }), false));
            }
            return (SpriteAnimation)DCBolt.menuItemCache.get(key);
        }
        return null;
    }
    
    public final void drawLetterBox(final Graphics g, final int width, final int startY, final int size) {
    }
    
    /**
     * Tiles the image from the top-left corner (anchor 20, TOP|LEFT) until the rectangle is
     * covered; a width or height of 1 gives a single column or row, which the textbox edges use.
     */
    public static final void drawTiledImage(final Graphics g, final Image img, int x, int y, final int w, final int h) {
        final int x_path = x + w;
        final int iw = img.getWidth();
        for (int y_path = y + h; y < y_path; y += img.getHeight()) {
            for (int ix = x; ix < x_path; ix += iw) {
                g.drawImage(img, ix, y, 20);
            }
        }
    }
    
    public static final void drawTiledSpriteObject(final Graphics g, final SpriteAnimation sprite, int x, int y, final int w, final int h) {
        final int x_path = x + w;
        final int iw = sprite.getWidth();
        for (int y_path = y + h; y < y_path; y += sprite.getHeight()) {
            for (int ix = x; ix < x_path; ix += iw) {
                sprite.draw(g, ix, y);
            }
        }
    }
    
    /**
     * The bar is 118/176 of the screen wide and 3/208 of it high, at least 3. Example on 240×320:
     * 160 px wide, 4 px high. With clear set it is outlined and centred (startup); otherwise
     * framed above the soft-key bar. The fill is at least 1 px.
     */
    public static final void drawLoadBar(final Graphics g, final int progress, final boolean clear) {
        final int jprogress = Math.min(progress, 100);
        final int screenWidth = GameScreen.getScreenWidth();
        final int screenHeight = GameScreen.getScreenHeight();
        final int width = 118 * screenWidth / 176;
        final int height = Math.max(3 * screenHeight / 208, 3);
        final int fullHeight = height + 2;
        final int x = screenWidth - width >> 1;
        int y = screenHeight - GameScreen.getBarHeight() - fullHeight - 0;
        if (clear) {
            y = screenHeight - fullHeight >> 1;
            g.setColor(0);
            g.drawRect(x - 2, y - 2, width + 3, height + 3);
        }
        else {
            y -= screenHeight / 100;
            g.setColor(9814231);
            g.fillRect(x - 1, y - 1, width + 2, height + 2);
            g.setColor(0);
            g.fillRect(x, y, width, height);
            g.setColor(14548998);
        }
        g.fillRect(x, y, Math.max(1, width * jprogress / 100), height);
    }
    
    /**
     * Centres the block of lines vertically within totalHeight below top, each line horizontally
     * centred.
     */
    public static final void drawCenteredText(final Graphics g, final String[] lines, final int top, final int totalHeight, final ShadowedFont font) {
        final int h = font.getTextHeight();
        final int y = top + (totalHeight - h * lines.length >> 1);
        for (int width = GameScreen.getScreenWidth(), cx = width >> 1, i = 0; i < lines.length; ++i) {
            font.drawText(g, lines[i], cx, y + i * h, 17);
        }
    }
    
    public static final SpriteAnimation loadSpriteObject(final int rid) {
        return loadSpriteObject(new int[] { rid });
    }
    
    /**
     * Builds one sprite from several animations; any -1 id yields null and nothing is registered.
     * Animations come from the shared cache, so only sprite objects are new.
     */
    public static final SpriteAnimation loadSpriteObject(final int[] rids) {
        boolean error = false;
        final short[][] frames = new short[rids.length][];
        for (int i = 0; i < frames.length; ++i) {
            if (rids[i] != -1) {
                frames[i] = loadAnimation(rids[i]);
            }
            else {
                error = true;
            }
        }
        if (!error) {
            final SpriteAnimation obj = new SpriteAnimation(frames, true);
            DCBolt.loadedSprites.addElement(obj);
            return obj;
        }
        return null;
    }
    
    public static final short[] loadAnimation(final int rid) {
        final Integer key = new Integer(rid);
        if (DCBolt.animationCache.get(key) == null) {
            DCBolt.animationCache.put(key, SpriteAnimation.decodeFrames(rid));
        }
        return (short[])DCBolt.animationCache.get(key);
    }
    
    /**
     * Called before each race set-up. It resets a finished startup counter, closes the textbox,
     * drops menus, disposes every registered sprite and clears the animation cache and sprite
     * arrays. The image cache, button cache and string cache are kept.
     */
    public static final void freeResources() {
        if (DCBolt.smVar[0] >= 100) {
            DCBolt.smVar[0] = 0;
        }
        resetTextbox();
        clearMenus();
        for (int i = 0; i < DCBolt.loadedSprites.size(); ++i) {
            if (DCBolt.loadedSprites.elementAt(i) != null) {
                ((SpriteAnimation)DCBolt.loadedSprites.elementAt(i)).dispose();
            }
        }
        DCBolt.animationCache.clear();
        DCBolt.loadedSprites.removeAllElements();
        SceneData.release();
        DCBolt.trackSprites = null;
        DCBolt.carSprites = null;
        DCBolt.raceSprites = null;
        DCBolt.robotSprites = null;
        DCBolt.playerSprites = null;
        DCBolt.scrollText = null;
        System.gc();
    }
    
    public static final int random(final int range) {
        // linear congruential step, scaled to [0, range)
        DCBolt.randomSeed = DCBolt.randomSeed * -1644122275 - 1644122275;
        // Only the low 16 bits are used: the product shifted right by 16 lands in [0, range).
        // Example: low bits 0x8000 with range 2 give 1.
        return range * (DCBolt.randomSeed & 0xFFFF) >>> 16;
    }

    /**
     * Builds the achievement textbox like showDialogMenu: a title, a blank line and the formatted
     * challenge. Targets for the timed self-destruct type are stored in ms and shown in seconds,
     * so 30000 shows 30.
     */
    private static final void showChallengeDialog(final int achievementIndex) {
        smTextboxMenu = new ListMenu();
        smTextboxMenu.initialize(1, 4, 3);
        smTextboxMenu.setFonts(smallBoldFont, smallBoldFont, smallBoldFont);
        final String challengeFormat = GameScreen.getLocalizedString(DCBolt.achievementDefs[achievementIndex][3]);
        int challengeCount = DCBolt.achievementDefs[achievementIndex][1];
        if (DCBolt.achievementDefs[achievementIndex][0] == ACHIEVEMENT_TYPE_SELF_DESTRUCT_IN_TIME) {
            challengeCount /= 1000;
        }
        final String challengeText = GameScreen.formatMessage(challengeFormat, new String[] { Integer.toString(challengeCount) });
        smTextboxMenu.setItem(0, 1, GameScreen.getLocalizedString(-2), null, -1);
        smTextboxMenu.setItem(1, 1, " ", null, -1);
        smTextboxMenu.setItem(2, 1, challengeText, null, -1);
        final int screenWidth = GameScreen.getScreenWidth();
        final int screenHeight = GameScreen.getScreenHeight();
        final int width = screenWidth * 90 / 100;
        final int height = screenHeight * 90 / 100;
        smTextboxVar[TEXT_BOX_WIDTH] = width;
        smTextboxVar[TEXT_BOX_HEIGHT] = Math.min(height, screenHeight - (GameScreen.getBarHeight() << 1));
        final int padding = getTextboxPadding() << 1;
        final int menuHeight = smTextboxVar[TEXT_BOX_HEIGHT] - padding;
        smTextboxMenu.setBounds(smTextboxVar[TEXT_BOX_WIDTH] - padding, menuHeight);
        smTextboxTimer = Math.max(1, smTextboxTimer);
        smTextboxMenu.resetScroll();
        GameScreen.clearResources();
    }
    
    /**
     * Looks up both texts by resource id and passes them with their ids to showDialogMenu.
     */
    private static final void showDialog(final SpriteAnimation graphicalItem, final int textRid, final int itemRid, final String[] functionParams) {
        showDialogMenu(graphicalItem, textRid, GameScreen.getLocalizedString(textRid), itemRid, GameScreen.getLocalizedString(itemRid), functionParams);
    }
    
    /**
     * Like showDialog, but texts come from and are added to stringCache; -1 leaves a text null.
     */
    private static final void showDialogWithStrings(final SpriteAnimation graphicalItem, final int textRid, final int itemRid, final String[] params) {
        String s = null;
        String s2 = null;
        if (textRid != -1) {
            final Integer key = new Integer(textRid);
            if (DCBolt.stringCache.containsKey(key)) {
                s = ((String[])DCBolt.stringCache.get(key))[0];
            }
            else {
                s = GameScreen.getLocalizedString(textRid);
                final String[] sr = { s };
                DCBolt.stringCache.put(key, sr);
            }
        }
        if (itemRid != -1) {
            final Integer key = new Integer(itemRid);
            if (DCBolt.stringCache.containsKey(key)) {
                s2 = ((String[])DCBolt.stringCache.get(key))[0];
            }
            else {
                s2 = GameScreen.getLocalizedString(itemRid);
                final String[] sr = { s2 };
                DCBolt.stringCache.put(key, sr);
            }
        }
        showDialogMenu(graphicalItem, textRid, s, itemRid, s2, params);
    }
    
    /**
     * Builds the textbox menu with an optional graphic, the text and the item, both formatted with
     * the same parameters. The box is 90% of the screen, no taller than the screen minus twice the
     * bar. Example on 240×320 with a 20 px bar: width 216, height min(288, 280) = 280.
     */
    private static final void showDialogMenu(final SpriteAnimation graphicalItem, final int textRid, final String text, final int itemRid, final String item, final String[] functionParams) {
        DCBolt.smTextboxMenu = new ListMenu();
        DCBolt.smTextboxMenu.initialize(1, 3, 3);
        DCBolt.smTextboxMenu.setFonts(DCBolt.smallBoldFont, DCBolt.smallBoldFont, DCBolt.smallBoldFont);
        DCBolt.smTextboxParams = functionParams;
        int i = 0;
        DCBolt.smTextboxGraphicalItem = graphicalItem;
        if (DCBolt.smTextboxGraphicalItem != null) {
            DCBolt.smTextboxMenu.setWidgetItem(i++, 1, "\\n", graphicalItem, -1);
        }
        DCBolt.smTextboxVar[TEXT_BOX_TEXT1] = textRid;
        if (textRid != -1) {
            String text2 = text;
            if (functionParams != null) {
                text2 = GameScreen.formatMessage(text2, functionParams);
            }
            DCBolt.smTextboxMenu.setItem(i++, 1, text2, null, -1);
        }
        DCBolt.smTextboxVar[TEXT_BOX_TEXT2] = itemRid;
        if (itemRid != -1) {
            String item2 = item;
            if (functionParams != null) {
                item2 = GameScreen.formatMessage(item2, functionParams);
            }
            DCBolt.smTextboxMenu.setItem(i, 1, item2, null, -1);
        }
        final int screenWidth = GameScreen.getScreenWidth();
        final int screenHeight = GameScreen.getScreenHeight();
        final int width = screenWidth * 90 / 100;
        final int height = screenHeight * 90 / 100;
        DCBolt.smTextboxVar[TEXT_BOX_WIDTH] = width;
        DCBolt.smTextboxVar[TEXT_BOX_HEIGHT] = Math.min(height, screenHeight - (GameScreen.getBarHeight() << 1));
        final int padding = getTextboxPadding() << 1;
        final int menuHeight = DCBolt.smTextboxVar[TEXT_BOX_HEIGHT] - padding;
        DCBolt.smTextboxMenu.setBounds(DCBolt.smTextboxVar[TEXT_BOX_WIDTH] - padding, menuHeight);
        // Keeps an existing timer, so replacing an open dialog does not replay the opening; a new
        // box starts at 1.
        DCBolt.smTextboxTimer = Math.max(1, DCBolt.smTextboxTimer);
        DCBolt.smTextboxMenu.resetScroll();
        GameScreen.clearResources();
    }
    
    /**
     * Half the larger side of corner sprite 1, minus one.
     */
    private static final int getTextboxPadding() {
        return Math.max(DCBolt.tournamentSprites[1].getWidth() >> 1, DCBolt.tournamentSprites[1].getHeight() >> 1) - Math.min(3, 1);
    }
    
    private static final void resetTextbox() {
        DCBolt.smTextboxTimer = 0;
        DCBolt.smTextboxMenu = null;
        DCBolt.smTextboxParams = null;
        DCBolt.smTextboxGraphicalItem = null;
        DCBolt.smVar[8] = 1;
    }
    
    /**
     * Draws nothing while a state is pending or before the timer passes 1. The box grows from the
     * centre at timer/600 of full size; 300 ms gives half size. The text appears only at 600.
     */
    private static final void drawTextbox(final Graphics g) {
        if (DCBolt.gameState != -2) {
            return;
        }
        if (DCBolt.smTextboxTimer > 1) {
            final int width = DCBolt.smTextboxVar[TEXT_BOX_WIDTH] * DCBolt.smTextboxTimer / 600;
            final int height = DCBolt.smTextboxVar[TEXT_BOX_HEIGHT] * DCBolt.smTextboxTimer / 600;
            final int bgWidth = GameScreen.getScreenWidth();
            final int bgHeight = GameScreen.getScreenHeight();
            final int x = bgWidth - width >> 1;
            final int y = bgHeight - height >> 1;
            g.setClip(x, y, width, height);
            drawGradientRect(g, x, y, width, height, 1673151, 1271706, 1);
            drawTiledSpriteObject(g, DCBolt.tournamentSprites[5], x, y, 1, height);
            drawTiledSpriteObject(g, DCBolt.tournamentSprites[6], x + width, y, 1, height);
            drawTiledSpriteObject(g, DCBolt.tournamentSprites[7], x, y, width, 1);
            drawTiledSpriteObject(g, DCBolt.tournamentSprites[0], x, y + height, width, 1);
            g.setClip(0, 0, bgWidth, bgHeight);
            DCBolt.tournamentSprites[3].draw(g, x, y);
            DCBolt.tournamentSprites[4].draw(g, x + width, y);
            DCBolt.tournamentSprites[1].draw(g, x, y + height);
            DCBolt.tournamentSprites[2].draw(g, x + width, y + height);
            if (DCBolt.smTextboxTimer == 600) {
                final int padding = getTextboxPadding();
                DCBolt.smTextboxMenu.paint(g, x + padding, y + height - padding - DCBolt.smTextboxMenu.height);
            }
        }
    }
    
    /**
     * Steps the selection animation once per selectionDelay. Returns true when the cursor
     * raceState[4] leaves the range -1..3; state 23 moves it up, state 24 down. At 0 and 1 a
     * random pair is picked with one item shown and its partner queued; at 2 and 3 items 4 and 5
     * show. The previous item is marked in cleared before each step.
     */
    private static final boolean updateSelectionTimer(final int deltaTime) {
        int quickGame = 0;
        DCBolt.menuTimer += deltaTime;
        if (DCBolt.menuTimer > DCBolt.selectionDelay) {
            final int step = (DCBolt.smGameState == 24) ? -1 : 1;
            DCBolt.menuTimer = 0;
            if (DCBolt.raceState[7] >= 0) {
                DCBolt.cleared[DCBolt.raceState[7]] = true;
            }
            // In state 23 an odd raceState[9] holds one step: 3 drops to 2, and the next step goes
            // on.
            if (DCBolt.smGameState == 23 && DCBolt.raceState[9] % 2 != 0) {
                --DCBolt.raceState[9];
            }
            else {
                // A queued item from the last pair is shown next, and the cursor then advances.
                switch (DCBolt.raceState[8]) {
                    case 0:
                    case 2: {
                        DCBolt.raceState[7] = DCBolt.raceState[8];
                        DCBolt.raceState[8] = -1;
                        DCBolt.raceState[9] = 1;
                        DCBolt.raceState[4] += step;
                        break;
                    }
                    case 1:
                    case 3: {
                        DCBolt.raceState[7] = DCBolt.raceState[8];
                        DCBolt.raceState[8] = -1;
                        DCBolt.raceState[9] = 3;
                        DCBolt.raceState[4] += step;
                        break;
                    }
                    default: {
                        if (DCBolt.smGameState == 23 && DCBolt.raceState[4] <= 3 && DCBolt.raceState[4] >= 0) {
                            quickGame = 1;
                        }
                        switch (DCBolt.raceState[4]) {
                            // Past the items a 1000 ms pause follows before the cursor moves out
                            // of range and the animation reports done.
                            case -1: {
                                DCBolt.selectionDelay = 1000;
                                DCBolt.raceState[7] = -1;
                                DCBolt.raceState[4] += step;
                                break;
                            }
                            case 0: {
                                if (DCBolt.smGameState != 24 && quickGame == 0) {
                                    DCBolt.raceState[7] = -1;
                                    DCBolt.menuTimer = DCBolt.selectionDelay >> 1;
                                    DCBolt.raceState[4] += step;
                                    break;
                                }
                                final int s = random(2);
                                DCBolt.raceState[7] = ((s == 0) ? 2 : 3);
                                DCBolt.raceState[9] = ((s == 0) ? 1 : 3);
                                DCBolt.raceState[8] = ((s == 0) ? 3 : 2);
                                break;
                            }
                            case 1: {
                                if (DCBolt.smGameState != 24 && quickGame == 0) {
                                    DCBolt.raceState[7] = -1;
                                    DCBolt.menuTimer = DCBolt.selectionDelay >> 1;
                                    DCBolt.raceState[4] += step;
                                    break;
                                }
                                final int s = random(2);
                                DCBolt.raceState[7] = ((s == 0) ? 0 : 1);
                                DCBolt.raceState[9] = ((s == 0) ? 1 : 3);
                                DCBolt.raceState[8] = ((s == 0) ? 1 : 0);
                                break;
                            }
                            case 2: {
                                if (DCBolt.smGameState != 24 && quickGame == 0) {
                                    DCBolt.raceState[7] = -1;
                                    DCBolt.menuTimer = DCBolt.selectionDelay >> 1;
                                }
                                else {
                                    DCBolt.raceState[7] = 4;
                                    final int s = random(2);
                                    DCBolt.raceState[9] = ((s == 0) ? 1 : 3);
                                }
                                DCBolt.raceState[4] += step;
                                break;
                            }
                            case 3: {
                                if (DCBolt.smGameState != 24 && quickGame == 0) {
                                    DCBolt.raceState[7] = -1;
                                    DCBolt.menuTimer = DCBolt.selectionDelay >> 1;
                                }
                                else {
                                    DCBolt.raceState[7] = 5;
                                    final int s = random(2);
                                    DCBolt.raceState[9] = ((s == 0) ? 1 : 3);
                                }
                                DCBolt.raceState[4] += step;
                                break;
                            }
                            default: {
                                return true;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Opens the textbox by deltaTime and ticks its menu once fully open; the soft keys are
     * refreshed on the tick it reaches 600. Example with 200 ms steps: 1, 201, 401, then 600 and
     * true.
     */
    private static final boolean updateTextboxTimer(final int deltaTime) {
        final int v1 = DCBolt.smTextboxTimer;
        DCBolt.smTextboxTimer = Math.min(DCBolt.smTextboxTimer + deltaTime, 600);
        spriteObjectArrayUpdate(DCBolt.tournamentSprites, deltaTime);
        if (DCBolt.smTextboxTimer == 600) {
            DCBolt.smTextboxMenu.tick(deltaTime);
            if (v1 < 600) {
                playStateMusic();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Steps each channel in fixed point with the colour in bits 16–23 so fractions carry between
     * rows. Example: red 0 to 0xFF over 255 rows gives a step of 0xFF0000 / 255 = 0x10000, one
     * level per row. p_h must be above zero.
     */
    public static final void drawGradientRect(final Graphics g, final int p_x, int p_y, final int p_w, final int p_h, final int ca, final int cb, final int step) {
        int rca = ca & 0xFF0000;
        final int rcb = cb & 0xFF0000;
        final int rck = (rcb - rca) * step / p_h;
        int gca = (ca & 0xFF00) << 8;
        final int gcb = (cb & 0xFF00) << 8;
        final int gck = (gcb - gca) * step / p_h;
        int bca = (ca & 0xFF) << 16;
        final int bcb = (cb & 0xFF) << 16;
        final int bck = (bcb - bca) * step / p_h;
        for (int y = p_y + p_h; p_y < y; p_y += step) {
            g.setColor((rca & 0xFF0000) | gca >> 8 & 0xFF00 | bca >> 16);
            g.fillRect(p_x, p_y, p_w, step);
            rca += rck;
            gca += gck;
            bca += bck;
        }
    }
    
    /**
     * Scans the current frame's box list: a count, then five shorts per box (id, x, y, w, h).
     * Returns the box with the given id from the shared ring, or null if absent.
     */
    public static final int[] getCollisionBox(final SpriteAnimation sa, final int id) {
        final short[] frame = sa.getFrame();
        int p = sa.getDataOffset();
        int count = frame[p++];
        while (--count >= 0) {
            if (frame[p] == id) {
                final int[] box = DCBolt.collisionBoxes[DCBolt.collisionCounter++ & 0x7];
                box[0] = frame[++p];
                box[1] = frame[++p];
                box[2] = frame[++p];
                box[3] = frame[++p];
                return box;
            }
            p += 5;
        }
        return null;
    }
    
    public static final void spriteObjectArrayUpdate(final SpriteAnimation[] sprites, final int delta) {
        for (int len = sprites.length, i = 0; i < len; ++i) {
            if (sprites[i] != null) {
                sprites[i].advance(delta);
            }
        }
    }
    
    /**
     * With holder -1 the number is drawn without leading zeros (345 gives 100 as the start, then
     * 3, 4, 5; 0 gives one digit). Otherwise it is capped to holder × 10 - 1 and padded. A null
     * Graphics measures only. Returns the drawn width.
     */
    public static final int drawGraphicalNumbers(final Graphics g, int number, int holder, final int x1, final int y1, final SpriteAnimation numbers, final boolean showUnit) {
        final int value = x1;
        int x2 = x1;
        if (holder == -1) {
            int unit = 1;
            while (unit * 10 <= number) {
                unit *= 10;
            }
            holder = unit;
        }
        else {
            number = Math.min(number, holder * 10 - 1);
        }
        while (holder != 0) {
            final int v1 = number / holder;
            number -= v1 * holder;
            numbers.seekKey(v1);
            if (g != null) {
                numbers.draw(g, x2, y1);
            }
            x2 += getCollisionBox(numbers, 0)[2];
            holder /= 10;
        }
        if (showUnit) {
            numbers.seekKey(10);
            if (g != null) {
                numbers.draw(g, x2, y1);
            }
            x2 += getCollisionBox(numbers, 0)[2];
        }
        return x2 - value;
    }
    
    /**
     * Paints the opponent ladder with the selected row centred. State 10 eases the view down one
     * row over 3000 ms after a win; state 8 eases across the rows between lastOpponent and
     * currentOpponent over 2000 ms. Easing is ot² / duration: at 1500 of 3000 ms the view has
     * moved a quarter row.
     */
    private static final void drawRaceTrack(final Graphics g) {
        final int screenWidth = GameScreen.getScreenWidth();
        final int screenHeight = GameScreen.getScreenHeight();
        final SpriteAnimation rowSprite = DCBolt.trackSprites[0];
        final int lineHeight = rowSprite.getHeight() + 10;
        int ot = (int)System.currentTimeMillis() - DCBolt.smTimeStamp;
        int op = 0;
        int opp = DCBolt.currentOpponent;
        if (DCBolt.smGameState == 10) {
            opp = DCBolt.opponentCount;
            final int clamped = Math.min(ot, 3000);
            ot = clamped * clamped / 3000;
            op = lineHeight * 1 * ot / 3000;
        }
        if (DCBolt.smGameState == 8) {
            opp = DCBolt.lastOpponent;
            final int os = Math.abs(DCBolt.currentOpponent - DCBolt.lastOpponent);
            final int clamped = Math.min(ot, 2000);
            ot = clamped * clamped / 2000;
            op = lineHeight * os * ot / 2000;
        }
        int off = (opp + 1) * lineHeight;
        if (DCBolt.smGameState == 10) {
            off -= op;
        }
        if (DCBolt.smGameState == 8) {
            if (DCBolt.currentOpponent < DCBolt.lastOpponent) {
                off -= op;
            }
            else if (DCBolt.currentOpponent > DCBolt.lastOpponent) {
                off += op;
            }
        }
        int tileBoundY = screenHeight >> 1;
        // With all 29 opponents left the view is pinned to the bottom of the screen, and state 10
        // eases it back toward the middle.
        if (opp == 29) {
            tileBoundY = screenHeight - GameScreen.getBarHeight() - (rowSprite.getHeight() - rowSprite.getOffsetY());
            if (DCBolt.smGameState == 10) {
                tileBoundY -= (tileBoundY - (screenHeight >> 1)) * ot / 3000;
            }
        }
        int m_y = off - tileBoundY;
        if (DCBolt.smGameState == 30) {
            // eased scroll back from the player's row
            final int duration = 10000 * (1 + DCBolt.opponentCount) / 30;
            final int ft = Math.min(ot, duration);
            final int round0 = lineHeight * opp;
            final int p0 = round0;
            final int p1 = round0;
            final int t2 = ot * ot / duration;
            final int t3 = t2 * ft / duration;
            final int curve = (0 + (0 + p0) * ft + (0 + 4 * p0 - p1) * t2 + (0 - 3 * p0 + p1) * t3 >> 1) / duration;
            // curve runs from 0 at the start to round0 at the end, so the view scrolls from the
            // top of the ladder down to the selected row; the halving applies to the whole sum
            // before dividing by duration.
            m_y = m_y - round0 + curve;
        }
        int lines = 0;
        for (int i = 0; i < 10; ++i) {
            lines += SceneData.lineHeights[i];
        }
        // The scene background scrolls at the rate of its first ten line heights per 30 ladder
        // rows.
        SceneData.paintBackground(g, (m_y + screenHeight) * lines / (30 * lineHeight), 1);
        final int s_width = DCBolt.trackSprites[10].getWidth();
        final int s_x = screenWidth >> 1;
        g.setClip(s_x - (s_width >> 1), 0, s_width, screenHeight);
        drawTiledSpriteObject(g, DCBolt.trackSprites[10], s_x, 0, 1, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (DCBolt.smGameState == 8 || DCBolt.smGameState == 10) {
            final int x = screenWidth >> 1;
            final int y = screenHeight >> 1;
            DCBolt.trackSprites[12].draw(g, x, y);
            DCBolt.trackSprites[11].seekKey(0);
            DCBolt.trackSprites[11].draw(g, x, y);
        }
        // Rows are numbered 1 to 29; opponent i is drawn at (i + 1) × lineHeight - m_y.
        for (int i = 0; i < 29; ++i) {
            final int row = i + 1;
            drawRobotRow(g, DCBolt.smOpponentRobotData[i], row, row * lineHeight - m_y, i);
        }
    }
    
    /**
     * Draws one ladder row and returns false when it is off screen. Background set 3 marks the
     * lead and beaten rows, 6 the rows below the lead and 0 rows with every goal done, whose cars
     * all use sprite 21.
     */
    private static final boolean drawRobotRow(final Graphics g, final int[] robot, final int row, final int y, final int slot) {
        final int middleX = GameScreen.getScreenWidth() >> 1;
        boolean currentRow = false;
        if (slot == DCBolt.currentOpponent && DCBolt.smGameState != 8 && DCBolt.smGameState != 10) {
            currentRow = true;
        }
        int t = 3;
        if (slot < DCBolt.opponentCount - 1) {
            t = 6;
        }
        if (getAllGoalsStatus(slot)) {
            t = 0;
        }
        final SpriteAnimation background = DCBolt.trackSprites[t + 0];
        if (!rectangleCollision(0, 0, 1, GameScreen.getScreenHeight(), 0, y - background.getOffsetY(), 1, background.getHeight())) {
            return false;
        }
        if (currentRow) {
            DCBolt.trackSprites[12].draw(g, middleX, y);
        }
        int repeats;
        // Frame choice: (field 8 - 100) / 100, never below 0, used only if the background has that
        // many frames.
        if ((repeats = (robot[8] - 100) / 100) < 0) {
            repeats = 0;
        }
        if (repeats < background.getRemainingRepeats()) {
            background.seekKey(repeats);
        }
        background.draw(g, middleX, y);
        final int cs = DCBolt.carSprites[0].getWidth();
        int numCars = robot[14];
        // The selected row also shows the player's car in slot 1. Example: two opponent cars
        // become three, ordered opponent slot 0, player, opponent slot 1, centred as a group.
        if (currentRow) {
            ++numCars;
        }
        for (int cnd = 0; cnd < numCars; ++cnd) {
            int c_i;
            if (cnd == 1 && currentRow) {
                DCBolt.carSprites[20].seekKey(getPlayerRobotGraphicsSet());
                c_i = 20;
            }
            else {
                c_i = 0 + DCBolt.opponentSlots[slot][(currentRow && cnd > 1) ? (cnd - 1) : cnd];
                if (t == 0) {
                    c_i = 21;
                }
            }
            DCBolt.carSprites[c_i].draw(g, middleX + cnd * cs - ((numCars - 1) * cs >> 1), y);
        }
        // Marker box 0 shows whether the opponent is beaten; boxes 1–3 show the velocity (2),
        // speed (4) and gap (1) goal bits.
        int[] c = getCollisionBox(background, 0);
        if (DCBolt.opponentCount <= slot) {
            DCBolt.trackSprites[t + 1].draw(g, middleX + c[0], y + c[1]);
        }
        else {
            DCBolt.trackSprites[t + 2].draw(g, middleX + c[0], y + c[1]);
        }
        c = getCollisionBox(background, 1);
        if (getGoalStatus(2, slot)) {
            DCBolt.trackSprites[t + 1].draw(g, middleX + c[0], y + c[1]);
        }
        else {
            DCBolt.trackSprites[t + 2].draw(g, middleX + c[0], y + c[1]);
        }
        c = getCollisionBox(background, 2);
        if (getGoalStatus(4, slot)) {
            DCBolt.trackSprites[t + 1].draw(g, middleX + c[0], y + c[1]);
        }
        else {
            DCBolt.trackSprites[t + 2].draw(g, middleX + c[0], y + c[1]);
        }
        c = getCollisionBox(background, 3);
        if (getGoalStatus(1, slot)) {
            DCBolt.trackSprites[t + 1].draw(g, middleX + c[0], y + c[1]);
        }
        else {
            DCBolt.trackSprites[t + 2].draw(g, middleX + c[0], y + c[1]);
        }
        final SpriteAnimation sa = DCBolt.trackSprites[9];
        final int[] bc = getCollisionBox(background, 4);
        drawGraphicalNumbers(g, row, -1, middleX - (drawGraphicalNumbers(null, row, -1, -1, -1, sa, false) >> 1), y + bc[1], sa, false);
        if (currentRow) {
            DCBolt.trackSprites[11].seekKey(2);
            DCBolt.trackSprites[11].draw(g, middleX, y);
            DCBolt.trackSprites[13].draw(g, middleX, y);
            // Boxes 0 and 2 of the frame hold the previous-row arrows, 1 and 3 the next-row
            // arrows.
            for (int b = 0; b < 4; ++b) {
                c = getCollisionBox(DCBolt.trackSprites[11], b);
                if (b % 2 == 0 && DCBolt.hasPrevious) {
                    DCBolt.trackSprites[14].draw(g, middleX + c[0], y + c[1]);
                }
                else if (b % 2 != 0 && DCBolt.hasNext) {
                    DCBolt.trackSprites[15].draw(g, middleX + c[0], y + c[1]);
                }
            }
        }
        return true;
    }
    
    /**
     * Strict overlap test; rectangles that only touch edges do not collide.
     */
    public static final boolean rectangleCollision(final int ax, final int ay, final int aw, final int ah, final int bx, final int by, final int bw, final int bh) {
        return ay + ah > by && ay < by + bh && ax + aw > bx && ax < bx + bw;
    }
    
    public static final void readDaVinciShapes(final SpriteAnimation sa) {
    }
    
    /**
     * Distance in the units used by the HUD, scores and milestones: engine progress divided by 10.
     */
    public static final int getFinalDistance() {
        return RaceEngine.getPlayerProgress() / 10;
    }
    
    /**
     * Graphics set from the four stats' sum (0..400). Example: the default 13 each gives 52, set
     * 0; 80 gives set 1; 350 or more gives 4.
     */
    public static final int getPlayerRobotGraphicsSet() {
        final int armor = DCBolt.smPlayerRobotData[0] + DCBolt.smPlayerRobotData[1] + DCBolt.smPlayerRobotData[2] + DCBolt.smPlayerRobotData[3];
        if (armor >= 350) {
            return 4;
        }
        if (armor >= 240) {
            return 3;
        }
        if (armor >= 150) {
            return 2;
        }
        if (armor >= 80) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Field 16 holds goal bits: 1 gap, 2 velocity, 4 speed.
     */
    public static final void setGoalStatus(final int type, final int opponent) {
        DCBolt.smOpponentRobotData[opponent][16] |= type;
    }
    
    public static final boolean getGoalStatus(final int type, final int opponent) {
        return (DCBolt.smOpponentRobotData[opponent][16] & type) != 0x0;
    }
    
    public static final boolean getAllGoalsStatus(final int opponent) {
        return (DCBolt.smOpponentRobotData[opponent][16] & 0x1) != 0x0 && (DCBolt.smOpponentRobotData[opponent][16] & 0x2) != 0x0 && (DCBolt.smOpponentRobotData[opponent][16] & 0x4) != 0x0;
    }
    
    /**
     * Ping-pongs text wider than its box one pixel per 40 ms between -25 and overflow + 25.
     * Example: text 300 px in a 200 px box moves between -25 and 125; a 120 ms tick moves 3 px.
     */
    public static void updateHorizontalScrolling(final int delta, final int textWidth, final int boxWidth) {
        final int maxOverflow = textWidth - boxWidth;
        if (maxOverflow <= 0) {
            DCBolt.scrollPosition = 0;
            return;
        }
        final int maxValue = maxOverflow + 25;
        DCBolt.scrollOffset -= delta;
        while (DCBolt.scrollOffset < 0) {
            DCBolt.scrollPosition += ((DCBolt.scrollDirection == 1) ? 1 : -1);
            if (DCBolt.scrollPosition > maxValue) {
                DCBolt.scrollPosition = maxValue;
                DCBolt.scrollDirection = 0;
            }
            else if (DCBolt.scrollPosition < -25) {
                DCBolt.scrollPosition = -25;
                DCBolt.scrollDirection = 1;
            }
            DCBolt.scrollOffset += 40;
        }
    }
    
    /**
     * Moves toward lower indexes, which are the unbeaten rows, skipping rows with every goal done.
     * It stops at the lead (index below opponentCount), at an open row or at row 0. Nothing moves
     * if the selection is already on an unbeaten row. Example: count 10 at row 12 with row 11 done
     * stops at 10.
     */
    private static void selectPreviousOpponent() {
        int candidate = DCBolt.currentOpponent;
        if (DCBolt.currentOpponent >= DCBolt.opponentCount && DCBolt.currentOpponent > 0) {
            do {
                --candidate;
            } while (candidate >= DCBolt.opponentCount && candidate > 0 && getAllGoalsStatus(candidate));
        }
        DCBolt.currentOpponent = candidate;
    }
    
    /**
     * Runs the same scan as selectPreviousOpponent without moving, and reports whether it would
     * move.
     */
    private static boolean hasPrevOpponent() {
        int o = DCBolt.currentOpponent;
        if (DCBolt.currentOpponent >= DCBolt.opponentCount && DCBolt.currentOpponent > 0) {
            do {
                --o;
            } while (o >= DCBolt.opponentCount && o > 0 && getAllGoalsStatus(o));
        }
        return DCBolt.currentOpponent != o;
    }
    
    /**
     * Moves to the next higher row with goals still open, skipping done rows. The selection stays
     * put if none exists below 29.
     */
    private static void selectNextOpponent() {
        int candidate = DCBolt.currentOpponent;
        if (DCBolt.currentOpponent < 29) {
            do {
                ++candidate;
            } while (candidate < 29 && getAllGoalsStatus(candidate));
        }
        if (candidate < 29 && !getAllGoalsStatus(candidate)) {
            DCBolt.currentOpponent = candidate;
        }
    }
    
    private static boolean hasNextOpponent() {
        int o = DCBolt.currentOpponent;
        if (DCBolt.currentOpponent < 29) {
            do {
                ++o;
            } while (o < 29 && getAllGoalsStatus(o));
        }
        return o < 29 && !getAllGoalsStatus(o);
    }
    
    /**
     * Checks one achievement that has not yet been won. The type selects the counter compared with
     * the target in column 1. A win sets progress 1, or 2 for the listed types, which
     * getNextUnawardedAchievement later reports.
     */
    public static final boolean checkSpecificAchievement(final int index) {
        if (DCBolt.achievementProgress[index] > 0) {
            return false;
        }
        final int prize = DCBolt.achievementDefs[index][1];
        boolean won = false;
        switch (DCBolt.achievementDefs[index][0]) {
            case ACHIEVEMENT_TYPE_WIN_RACES: {
                won = (DCBolt.stats[2] >= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_WIN_TOURNAMENT: {
                won = (DCBolt.opponentCount == 0);
                break;
            }
            case ACHIEVEMENT_TYPE_HIT_HEAD: {
                won = (DCBolt.stats[8] >= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_UPGRADE_ARMOR: {
                won = (getPlayerRobotGraphicsSet() == prize);
                break;
            }
            case ACHIEVEMENT_TYPE_PLAY_QUICKGAME: {
                won = (DCBolt.smGameState == 41 && DCBolt.playerCount - 1 == prize);
                break;
            }
            case ACHIEVEMENT_TYPE_SPIN: {
                won = (DCBolt.stats[1] / 1024 >= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_BOUNCE: {
                won = (DCBolt.stats[0] >= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_REACH_DISTANCE_IN_QUICKGAME: {
                won = (DCBolt.stats[6] / 10 >= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_REACH_DISTANCE: {
                won = (DCBolt.stats[5] / 10 >= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_LOSE_BODYPARTS: {
                won = (DCBolt.stats[4] >= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_SELF_DESTRUCT_TIMES: {
                won = (DCBolt.stats[3] >= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_SELF_DESTRUCT_IN_TIME: {
                won = (DCBolt.hasEndedRace && DCBolt.bestPosition <= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_COLLECT_CHIPS: {
                won = (DCBolt.stats[7] >= prize);
                break;
            }
            case ACHIEVEMENT_TYPE_FILL_SKILL: {
                won = (DCBolt.smPlayerRobotData[prize] >= 100);
                break;
            }
        }
        if (won) {
            DCBolt.achievementProgress[index] = 1;
            if (DCBolt.achievementDefs[index][0] == ACHIEVEMENT_TYPE_FILL_SKILL || DCBolt.achievementDefs[index][0] == ACHIEVEMENT_TYPE_UPGRADE_ARMOR || DCBolt.achievementDefs[index][0] == ACHIEVEMENT_TYPE_PLAY_QUICKGAME || DCBolt.achievementDefs[index][0] == ACHIEVEMENT_TYPE_HIT_HEAD || DCBolt.achievementDefs[index][0] == ACHIEVEMENT_TYPE_WIN_TOURNAMENT || DCBolt.achievementDefs[index][0] == ACHIEVEMENT_TYPE_WIN_RACES || DCBolt.achievementDefs[index][0] == ACHIEVEMENT_TYPE_COLLECT_CHIPS) {
                DCBolt.achievementProgress[index] = 2;
            }
        }
        return won;
    }
    
    /**
     * Checks every achievement of the type, or all for -1, and returns the last one newly won, or
     * -1. Each check records its win, so this is not a read-only query.
     */
    public static final int checkAchievementsPerType(final int type) {
        int latest_achievement = -1;
        for (int i = 0; i < DCBolt.achievementDefs.length; ++i) {
            if ((DCBolt.achievementDefs[i][0] != type && type != ACHIEVEMENT_TYPE_ANY_TYPE) || !checkSpecificAchievement(i)) {
                continue;
            }
            latest_achievement = i;
        }
        return latest_achievement;
    }
    
    /**
     * First achievement at or after lastIndex still waiting to be announced, or -1.
     */
    public static final int getNextUnawardedAchievement(final int lastIndex) {
        for (int i = lastIndex; i < DCBolt.achievementDefs.length; ++i) {
            if (DCBolt.achievementProgress[i] == 2) {
                return i;
            }
        }
        return -1;
    }
    
    public static final int currentAchievementPoints() {
        int sum = 0;
        for (int i = 0; i < DCBolt.achievementDefs.length; ++i) {
            if (DCBolt.achievementProgress[i] > 0) {
                sum += DCBolt.achievementDefs[i][6];
            }
        }
        return sum;
    }
    
    /**
     * Counter value shown for an achievement, or -1 for types without one and for the chip target
     * 116.
     */
    public static final int getAchievementScore(final int index) {
        int score = -1;
        switch (DCBolt.achievementDefs[index][0]) {
            case ACHIEVEMENT_TYPE_WIN_RACES: {
                score = DCBolt.stats[2];
                break;
            }
            case ACHIEVEMENT_TYPE_HIT_HEAD: {
                score = DCBolt.stats[8];
                break;
            }
            case ACHIEVEMENT_TYPE_SPIN: {
                score = DCBolt.stats[1] / 1024;
                break;
            }
            case ACHIEVEMENT_TYPE_BOUNCE: {
                score = DCBolt.stats[0];
                break;
            }
            case ACHIEVEMENT_TYPE_REACH_DISTANCE_IN_QUICKGAME: {
                score = DCBolt.stats[6] / 10;
                break;
            }
            case ACHIEVEMENT_TYPE_REACH_DISTANCE: {
                score = DCBolt.stats[5] / 10;
                break;
            }
            case ACHIEVEMENT_TYPE_LOSE_BODYPARTS: {
                score = DCBolt.stats[4];
                break;
            }
            case ACHIEVEMENT_TYPE_SELF_DESTRUCT_TIMES: {
                score = DCBolt.stats[3];
                break;
            }
            case ACHIEVEMENT_TYPE_COLLECT_CHIPS: {
                if (DCBolt.achievementDefs[index][1] != 116) {
                    score = DCBolt.stats[7];
                    break;
                }
                score = -1;
                break;
            }
        }
        return score;
    }
    
    static {
        DCBolt.randomSeed = (int)System.currentTimeMillis();
        DCBolt.animationCache = new Hashtable();
        DCBolt.loadedSprites = new Vector();
        DCBolt.imageCache = new Hashtable();
        DCBolt.ridsToLoad = new Vector();
        DCBolt.pendingFlag = false;
        DCBolt.collisionBoxes = new int[8][4];
        DCBolt.unlockedStates = new boolean[200];
        DCBolt.unlockedFeatures = new boolean[4];
        // Rows for dialog states 60..76: {text shown on entry, state after dismissal}.
        stateTransitions = new int[][] { { 57, 30 }, { -2, 11 }, { -2, 31 }, { -2, 32 }, { 63, 32 }, { -1, 40 }, { -1, 113 }, { 67, 9 }, { 68, 9 }, { 70, 113 }, { 71, 30 }, { -2, 32 }, { -2, 9 }, { -2, 12 }, { -2, 12 }, { -2, 12 }, { 80, 12 } };
        DCBolt.stats = new int[9];
        DCBolt.lastDrawState = -2;
        achievementDefs = null;
        DCBolt.achievementProgress = null;
        DCBolt.opponentSlots = new int[29][4];
        DCBolt.raceState = new int[12];
        DCBolt.cleared = new boolean[7];
        DCBolt.raceOutcome = new int[5][4];
        DCBolt.stateMenus = new ListMenu[200];
        DCBolt.stateHistory = new byte[200];
        DCBolt.smMenuSelection = new byte[200];
        DCBolt.smVar = new int[13];
        DCBolt.smQuickGamePlayerScore = new int[4];
        DCBolt.smCurrentSong = -1;
        DCBolt.smPlayerRobotData = new int[17];
        DCBolt.smTextboxVar = new int[4];
        // Starting above 100 keeps updateLoading and doDraw out of loading mode until the first
        // changeGameState.
        DCBolt.smLoadingProgress = 101;
    }
}
