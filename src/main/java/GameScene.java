/*
 * Runs a session of timed mini-game phases on a MIDP canvas. step() loads resources in eight
 * numbered stages and builds a phase script. finish() and update() then walk that script:
 * advanceState() sets up each phase, tick() advances its timers and rules, and render() draws it.
 * Every phase passes through one shared round state machine: intro, slide-in, play, outro slide,
 * result needle and panel slide-out. endRound() folds the phase's 0..100 gauge into a running
 * average that later phases, the needle and the result screen read. A 16-slot effect system runs
 * small command scripts from eventTable, and collected popups fly along four-point paths into a
 * stack of boost charges. A tile board built by buildBoard() is animated, swept and revealed in
 * phases 7, 11 and 15, while the owning GameMenu supplies tuning values through frameTable, text,
 * keys, music and shared sprites.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state lives in instance fields shared by tick(), render(), updateState() and
 * advanceState(). A field set while one phase was being set up keeps that value in later phases
 * unless advanceState() resets it at the top of its loop or the new phase sets it again. The
 * AnimData constants BODY_FRAMES, ITEM_FRAMES, ANIM_TABLE, trackSequence and laneTypes drive the
 * character animation.
 */
public final class GameScene implements Screen, AnimData {
    /**
     * Supplies keys, text, music, shared sprites and settings. release() sets it to null as its
     * last step, so no other method may run after release().
     */
    private GameMenu game;
    /**
     * Static song id passed to GameMenu.songData.load() in phase 6. The static initialiser sets
     * 99, and stage 1 overwrites it with 0 before any phase can load a song.
     */
    private static int trackId;
    /**
     * One-shot flag. Stage 1 sets it and restartMusic() clears it after the first restart, so
     * later rounds leave the running music alone.
     */
    private boolean musicPending;
    /**
     * System time of the last music restart, or 0. The first played tick of phase 6 consumes it
     * once, setting songTime from the real time since the restart, and then clears it.
     */
    private long resumeTime;
    /**
     * Phase ids in play order, filled by stage 1 (for example 15, 6, 5, 4, 9, 7, 10, 11) and
     * consumed by advanceState(). The 11 at the end makes update() finish before anything past it
     * is read.
     */
    private int[] phaseScript;
    /**
     * Index of the next phaseScript entry. After advanceState() it points one past the running
     * phase, so render() reads the upcoming phase id from phaseScript[phaseScriptPos] to pick its
     * hint text.
     */
    private int phaseScriptPos;
    /**
     * Id of the running phase. tick(), render(), update(), paintMenu() and the intro title (text
     * id 102 + phase - 1) all switch on it.
     */
    private int phase;
    /**
     * Set by the phase 11 teardown in update() after it returns to the menu. From then on update()
     * returns without advancing or ticking.
     */
    private boolean finished;
    /**
     * Step value handed to update(), capped there at 250. Stage 1 starts it at 10. Most timers in
     * tick() and updateState() add it or scale by it.
     */
    private int frameTime;
    /**
     * Play time of the current phase. It grows only in roundState 4, after startDelay is used up,
     * and is clamped to timeLimit while timerRunning is set. Markers, the fuse and the countdown
     * digit are all measured against it.
     */
    private int elapsed;
    /**
     * Time that must pass before elapsed grows again. Phase 7 adds timeBonus to it on every
     * reached target, which lengthens the phase.
     */
    private int startDelay;
    /**
     * Play length in the same units as elapsed. advanceState() sets a default of 3000, and each
     * phase overrides it from frameTable, usually a seconds value times 1000.
     */
    private int timeLimit;
    /**
     * Timer for a phase's sub-step: the phase 4 run toward runTargetX and the phase 11 star
     * reveal, which ends at 2000.
     */
    private int modeTimer;
    /**
     * Raised when elapsed reaches timeLimit while timerRunning is set. Each phase's tick branch
     * ends its round when it sees this flag.
     */
    private boolean timeUp;
    /**
     * Set by tick() when a phase is over. The next update() tears the phase down and calls
     * advanceState().
     */
    private boolean phaseDone;
    /**
     * While set, render() draws the tile board in place of the sky and ground, and tick()
     * animates, sweeps and reveals the cells. Phases 7, 11 and 15 set it, and it also stops
     * advanceState() from starting a new animation track.
     */
    private boolean gridShown;
    /**
     * Shows the bomb, fuse and countdown digit in render(), and makes tick() vibrate while less
     * than 1000 of time is left. It is cleared when time runs out, when a phase sets it false, or
     * when updateState() slides the bomb off-screen.
     */
    private boolean timeWarning;
    /**
     * Set in roundState 5 when the result panel, needle and next-phase hint start to draw.
     * advanceState() clears it for each new phase.
     */
    private boolean outroStarted;
    /**
     * Set in stage 1. It enables the per-phase markers, the popups that fly to the stack, the
     * bursts when a marker is missed, and the drawing of the charge stack.
     */
    private boolean laneActive;
    /**
     * Only while this is set does roundState 4 clamp elapsed to timeLimit and raise timeUp. Phases
     * that end on their own, such as phase 6 and the second phase 4 press, clear it.
     */
    private boolean timerRunning;
    /**
     * Set when a throw or miss ends phase 8 or 9. The next advanceState() then starts animation 45
     * once instead of loading the next track.
     */
    private boolean anim45Pending;
    /**
     * Latched by playCue() whenever it gets an id other than -1. In roundState 1 it holds the
     * intro until key mask 135200 is consumed, and afterwards it lets paintMenu() draw its hints.
     */
    private boolean waitForStartKey;
    /**
     * Setting false here matches the Java default, so the scene starts with its background drawn.
     */
    private boolean blankBackground = false;
    /**
     * height - 16. The bomb, the boost stack and the result panel are all placed relative to this
     * line.
     */
    private int baseline;
    /**
     * Left x of the current phase's HUD panel or meter, set per phase in advanceState().
     */
    private int originX;
    /**
     * Top of the HUD. It slides from baseY to endY in roundState 3 and back in roundState 6. Phase
     * 6 uses it as the top of the note track, and phases 8 and 9 use it as the gauge x.
     */
    private int bannerY;
    /**
     * Resting bannerY after the slide-in. Phases 8 and 9 also use it as the x of the gauge
     * numbers.
     */
    private int endY;
    /**
     * Hidden bannerY value before the slide-in and after the slide-out. Phase 6 hides its HUD
     * labels while bannerY still equals it.
     */
    private int baseY;
    /**
     * Current bomb x, slid between bombHiddenX and bombShownX together with the HUD.
     */
    private int bombX;
    /**
     * Set to baseline - 5 - bombHeight in every advanceState() pass.
     */
    private int bombY;
    private int bombShownX;
    /**
     * -4 - bombWidth, which puts the bomb wholly past the left edge. updateState() also pushes the
     * bomb here and clears timeWarning once it gets past this point.
     */
    private int bombHiddenX;
    /**
     * Bomb sprite size, read in stage 8. It centres the countdown digit and the time-up burst on
     * the bomb.
     */
    private int bombHeight;
    private int bombWidth;
    /**
     * Fuse sprite height, read in stage 8 and used as the tiling step for the fuse in render(). It
     * must be positive.
     */
    private int fuseStep;
    /**
     * Fuse length in pixels at full time, set to centerY in every advanceState() pass.
     */
    private int fuseLength;
    /**
     * Intro title y, slid from titleStartY (height / 5, from stage 6) to titleEndY (-32) during
     * roundState 3.
     */
    private int titleY;
    private int titleStartY;
    private int titleEndY;
    /**
     * Result panel x. It slides in from resultPanelHiddenX during roundState 6 and back out during
     * roundState 10.
     */
    private int resultPanelX;
    private int resultPanelY;
    private int resultPanelShownX;
    private int resultPanelHiddenX;
    /**
     * Top y of the next-phase hint text, which slides with the result panel.
     */
    private int hintY;
    /**
     * Round state: 1 intro, 2 music start, 3 slide-in, 4 play, 5 pause, 6 slide-out with the panel
     * coming in, 7 pause, 8 needle swing, 9 pause, 10 panel out. advanceState() starts at 1 (phase
     * 15 starts at 3), and endRound() jumps to 5.
     */
    private int roundState;
    /**
     * Time spent in the current roundState, reset at most state changes. The intro also reads its
     * 0x200 bit to animate the key icon.
     */
    private int stateTimer;
    /**
     * Phase 5 uses it as the balance position within ±(gaugeRange - 1). Phase 10 uses it as the
     * pump meter in 0..powerMax.
     */
    private int gaugeValue;
    /**
     * Phase 5 balance speed, clamped to ±maxVelocity after each change.
     */
    private int gaugeVelocity;
    /**
     * Raw score of the phase. In phase 5 it counts thousandths of the gauge, in phase 6 it is the
     * sum of note rewards, and in phase 7 it is bonusStep per reached target.
     */
    private int points;
    /**
     * Progress percentage from stage 1; the fixed 50000 of 54000 gives 92. It sets the board fill
     * and the phase 15 reveal length.
     */
    private int percent;
    /**
     * Integer mean of every gauge sample so far, seeded with percent. Phase 7 is skipped below
     * frameTable[118], and the final tile mix is chosen from this value.
     */
    private int gaugeAverage;
    /**
     * The current phase's result on a 0..100 scale. clampGauge() clamps it before it is averaged.
     */
    private int gauge;
    /**
     * Sum and count behind gaugeAverage. Stage 1 seeds them with one sample.
     */
    private int gaugeSum;
    private int gaugeSamples;
    /**
     * Popups collected in the session. addPopup() adds one and each spent boost charge removes
     * one. advanceState() copies it into boostCharges.
     */
    private int counter;
    /**
     * 0 or 1, flipped on every update(). It picks the flying popup sprite, blinks messages that
     * have flag 0x10, and swaps the end frames of the lightning line.
     */
    private int skinIndex;
    /**
     * HUD text. In phase 6 it is the left label; in phases 8 and 9 it is the prompt above the
     * speed box. update() drops both labels at every teardown.
     */
    private String label = null;
    private String rightLabel = null;
    /**
     * Four key masks. pickPumpKey() takes one at random for phase 10. The same masks are tested
     * directly by the phase 5 buttons and by the steering in updateState().
     */
    private static int[] pumpKeys;
    /**
     * sprites[0] draws markers and the boost stack, and sprites[skinIndex] draws the flying
     * popups, so both entries must be loaded.
     */
    private Sprite[] sprites = new Sprite[2];
    /**
     * Sheets picked by effect command 5001 with operands 0, 1 and 2. These slots are drawn with
     * anchor 5120.
     */
    private Sprite[] effectSprites = new Sprite[3];
    /**
     * Sheet for effect command 5001 operand 3 (drawn with anchor 1536), and for the two end
     * markers of drawBezier().
     */
    private Sprite bannerSprite;
    /**
     * Frames 0..2 of this sheet are the phase 6 hold sparks, painted centred above each active
     * lane's hit point.
     */
    private Sprite cannon;
    /**
     * Tile sheets. assignTiles() loads entries 0 and 1, and render() only indexes those two.
     */
    private Sprite[] bitmaps = new Sprite[4];
    private Sprite[] bankC = new Sprite[2];
    private Sprite fuseSprite;
    private Sprite bombSprite;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private Sprite downArrow;
    private Sprite upArrow;
    /**
     * Cell animation tables, read in (packed frame, delay) pairs. render() draws the packed value
     * of the current pair, and tick() holds each pair for its delay times 80.
     */
    private static int[] typeOneFrames;
    private static int[] typeTwoFrames;
    private static int[] typeThreeFrames;
    private static int[] typeThreeAltFrames;
    private static int[] slideFrames;
    private static int[] dropFrames;
    private static int[] sweepFrames;
    /**
     * Shared random source, used both through randomRange() and through direct nextInt() masks.
     */
    private static Random random;
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    /**
     * GameMenu.selectedChapter + 2. It picks the scenery layout in stage 2, the note speed and
     * event codes in phase 6, and the limit on the progress unlock in phase 11.
     */
    private int mode;
    /**
     * Together with minValue this gives the progress ratio of stage 1: minValue is clamped to
     * maxValue into clamped, and percent is derived from that.
     */
    private int maxValue;
    private int minValue;
    private int clamped;
    /**
     * True only from the end of the slide-in until endRound(). Player input is read only while it
     * is set.
     */
    private boolean playing;
    /**
     * Frames of screen shake left. render() offsets the whole frame by -2..2 on each axis and
     * counts this down once per drawn frame.
     */
    private int shakeTicks = 0;
    /**
     * gaugeAverage before the latest sample. The result needle swings from it to the new average.
     */
    private int previousAverage;
    /**
     * Phase 15 step: 0 uncovering tiles, 3 prompting, 4 holding the hint, after which phaseDone is
     * set.
     */
    private int revealState;
    private int maxCells;
    /**
     * Number of calls over which phase 15 uncovers every tile. revealTimer counts calls here, not
     * frameTime.
     */
    private int revealTime;
    private int revealTimer;
    private Sprite backdrop;
    /**
     * Half the backdrop width. The phase 4 marker runs from gaugeMargin to width - gaugeMargin,
     * and the accuracy tolerances scale with it.
     */
    private int gaugeMargin;
    private int gaugeMarkerX;
    /**
     * Duration of the phase 4 run, from off the left edge to runTargetX.
     */
    private int runTime;
    /**
     * Dial speed per unit of frameTime on the 0..10000 scale. The second sweep switches to
     * frameTable[95].
     */
    private int gaugeSpeed;
    private int gaugePauseTime;
    /**
     * Full scale of the phase 10 meter. The gauge percentage and the drawn meter width both divide
     * by it, so it must be nonzero.
     */
    private int powerMax = 10000;
    /**
     * flickerOnTicks is how long the pump icon stays hidden before it shows again; flickerOffTicks
     * is how long it stays shown.
     */
    private int flickerOnTicks = 200;
    private int flickerOffTicks = 300;
    /**
     * Direction 1..4 of the pump icon drawn by drawIcon(), and -1 before the first pick.
     */
    private int pumpArrow;
    /**
     * Key mask matching pumpArrow, copied from pumpKeys.
     */
    private int pumpKey;
    /**
     * Shows left before pickPumpKey() chooses another key. Each change from hidden to shown takes
     * one.
     */
    private int blinksLeft;
    private int flickerTimer;
    private boolean flickerOn;
    /**
     * Eased dial results of the two phase 4 sweeps on the 0..10000 scale. The red and green HUD
     * bars draw them.
     */
    private int firstGauge;
    private int secondGauge;
    /**
     * Screen x where the phase 4 run ends, mapped from secondGauge the same way the marker x is
     * mapped from firstGauge.
     */
    private int runTargetX;
    /**
     * Phase 4 step: 0 first sweep, 3 second sweep, 4 waiting for the character to leave on the
     * left, 5 the run.
     */
    private int gaugeState;
    /**
     * Phase 10 boost: 0 none, 2 charges waiting for key mask 131072, 1 spending one charge per
     * boostInterval.
     */
    private int boostState;
    private int boostTimer;
    /**
     * Number shown above the phase 4 marker and beside the phases 8/9 gauge, on the 0..100 scale.
     */
    private int barValue;
    /**
     * Amount by which the final gauge fell short of the number shown before. It is drawn in style
     * 6 next to barValue while positive.
     */
    private int scoreDelta;
    /**
     * Phase 10 meter drain, applied as decelRate * frameTime >> 6 per tick. Slow key presses force
     * it to 25.
     */
    private int decelRate;
    private int boostBase;
    private int boostRange;
    private int boostInterval;
    private int boostPerCharge;
    /**
     * Width of the black bars closing in from both sides in phase 10. It shrinks by 2 on each call
     * in roundStates 1 and 3, and blankBackground is cleared when it reaches 0.
     */
    private int curtainWidth;
    private Sprite meterFrame;
    private Sprite meterFill;
    /**
     * Three rectangles (x, y, width, height) relative to originX and bannerY, filled behind the
     * phase 10 meter.
     */
    private int[][] hudRects = {
        {0x16,0x0d,0x15,0x0d},
        {0x2b,0x09,0x12,0x0e},
        {0x3f,0x06,0x0c,0x0f}};
    /**
     * In phase 5, the distance of the panel below bannerY and the y of the popup marker.
     */
    private int hudOffsetY;
    /**
     * Width of each phase 5 side bar area. The right bar starts at width - sideWidth + 7.
     */
    private int sideWidth;
    /**
     * Last tilt animation started in phase 5, so startAnim() runs only when the animation changes;
     * -1 forces the first start.
     */
    private int lastAnim;
    private int lastTiltStep;
    /**
     * Tilt steps on each side of the centre. gaugeValue * tiltSteps / gaugeRange stays within
     * -5..5 because gaugeValue stays within ±(gaugeRange - 1).
     */
    private int tiltSteps = 6;
    /**
     * tiltAnims and tiltEffects both hold 12 entries, twice tiltSteps. Keep their lengths equal when
     * editing either one.
     */
    private int[] tiltAnims = {0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28};
    /**
     * Pairs of text id and style for showMessage(), indexed by absStep << 1, so absStep 0..5 uses
     * all twelve values.
     */
    private int[] tiltEffects = {133, 5, 132, 3, 131, 3, 130, 6, 130, 6, 129, 6};
    private int gaugeRange = 10000;
    private int maxVelocity = 500;
    /**
     * Phase 5 tuning taken from frameTable 84..90. deadZone and chargeRange are scaled by 100 to
     * match the ±10000 balance range.
     */
    private int inputAccel;
    private int driftAccel;
    private int deadZone;
    private int chargeRate;
    private int burnBonus;
    private int chargeRange;
    private int burnRate;
    /**
     * Stored charge of 0..1000, built while the balance is near the centre. Burning it adds
     * chargeAmount times burnBonus points in total.
     */
    private int chargeAmount;
    private int burnRemaining;
    /**
     * Bit 1 is set by mask 8196 and bit 2 by mask 33024. The two presses may come in different
     * frames, and reaching 3 starts the burn.
     */
    private int buttonBits;
    /**
     * 0 none, 1 charging, 2 burning. render() draws the lightning line for states 1 and 2.
     */
    private int chargeState;
    /**
     * Phase 5 lightning endpoints. Charging runs from (lineX1, lineY) to (lineEndX1,
     * headerBottom), and burning runs from (lineX2, lineY) to (lineEndX2, lineY).
     */
    private int lineY;
    private int headerBottom;
    private int lineX1;
    private int lineX2;
    private int lineEndX2;
    private int lineEndX1;
    private int numberDrift;
    private int bobOffset;
    private int[] barStarts;
    private int[] barFlags;
    private int[] barLengths;
    private int[] stripeStarts;
    private int stripeCount;
    private int itemCount;
    private int songLength;
    private int timeScale;
    private int holdUnit;
    private int hitWindow;
    private int baseReward;
    private int holdRate;
    private int scoreMax;
    private int clearCount;
    private int stageOneTarget;
    private int stageTwoTarget;
    private int stageIndex;
    private int clearTimer;
    private int flashLevel;
    private static int[] bandColors;
    private int lastButtons;
    private int songTime;
    private int bonusValue;
    private int bonusTextTimer;
    private int bonusX;
    private int comboStep;
    private Sprite trackBackdrop;
    private Sprite[] bandSprites;
    private int groundHeight;
    private int trackBottom;
    private int trackLeft;
    private int trackTop;
    private int farHeadHeight;
    private int scrollTarget;
    private int viewHeight;
    private int hitLineRow;
    private int[] trackCurve;
    /**
     * farX and nearX both hold 5 entries. Keep them the same length.
     */
    private int[] farX = {35, 44, 59, 74, 81};
    private int[] nearX = {1, 25, 59, 93, 117};
    private int bottomY;
    private int bonusY;
    private int[] padX;
    private int[] laneSlopes;
    private int hitCount;
    private int missedBonus;
    private int scrollDistance;
    private int trackIndex;
    private int dropTicks;
    private int timeBonus;
    private int bonusDecay;
    private int bonusStep;
    private int cursorSpeedLimit;
    private int cursorAccel;
    private int cursorFriction;
    private int jitter;
    private int dropSpeed;
    private int minDelay;
    private int maxDelay;
    private int targetCell;
    private int bonusCell;
    private int startCell;
    private int cellPosX;
    private int cellPosY;
    private int animStartX;
    private int animStartY;
    private int boardOffsetY;
    private int markerX;
    private int markerY;
    private int cursorState;
    private int[] nodeCells = new int[9];
    private int selectedSlot;
    private int dropTimer;
    private static int[] popOffsets;
    private int waveIndex;
    private int minCursorX;
    private int minCursorY;
    private int maxCursorX;
    private int maxCursorY;
    private int cursorX;
    private int cursorY;
    private int velocityX;
    private int velocityY;
    private int spawnTimer;
    private Sprite markerSprite;
    private int heading;
    private int angle;
    private int angularVel;
    private int absAngularVel;
    private int cosAngle;
    private int dirY;
    private int carBaseX;
    private int carBaseY;
    private int carScale;
    private int aimX;
    private boolean levelUp;
    private int levelCounter;
    private int blinkTicks;
    private int pendulumGravity;
    private int steerDamp;
    private int steerGain;
    private int maxAngularVel;
    private static int[] poseItemFrame;
    private static int[] poseBodyPair;
    private Sprite panelSprite;
    private Sprite gaugeMarkSprite;
    private Sprite dialLarge;
    private Sprite barSprite;
    private boolean dialShown;
    private int gaugeLevel;
    private boolean bonusReady;
    private boolean awaitingPress;
    private int gaugeX;
    private int barY;
    private int panelX;
    private int panelY;
    private int panelW;
    private int bonusBand;
    private int dialBonus;
    private int dialAngle;
    private int gaugeDirection;
    private int popVelFixed;
    private int popVel;
    private int popAccel;
    private int gaugePause;
    private int upperBand;
    private int lowerBand;
    private int targetBonus;
    private int barFill;
    private int barPeak;
    private int[] gaugeLevels = new int[4];
    /**
     * burstY and burstVel share a capacity of 3, so an index of 3 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] burstY = new int[3];
    private int[] burstVel = new int[3];
    private int burstIndex;
    private int dialMode;
    private int dialY;
    private int meterVel;
    private int dialPhase;
    private int popupTimer;
    private int[] markers = new int[7];
    private int markerIndex;
    private boolean markerOpen = false;
    private int popupX;
    private int popupY;
    private boolean alert;
    private int[] digits = new int[3];
    private int[] digitOffsets = new int[3];
    private int resultState;
    private int rating;
    private static int[] shakeTable;
    private int shakeTimer = 0;
    private int gradeBoxX;
    private int starsShown;
    private Sprite bodySprite;
    private Sprite effectLayer;
    private Sprite effectSheet;
    private Sprite bodySheet;
    private Sprite effectLayerSheet;
    private Sprite effectSheetSprite;
    private short[][] bodyFrames;
    private short[][] itemFrames;
    private short[][] animTable;
    private int loopCount;
    private short[] curveTable;
    private int scriptPos;
    private int jumpPos;
    private int currentTrack;
    private int[] trackSeq;
    private int trackPos;
    private Sprite itemSprite;
    private int bodyFrame = 0;
    private int itemFrame = 0;
    private int itemIndex = 0;
    private int posX;
    private int posY;
    private int targetPosX;
    private int drawX;
    private int drawY;
    private int offsetX;
    private int offsetY;
    private int freeScrnX;
    private int freeScrnY;
    private int progress = 50;
    private int waitTimer;
    private int bubbleX;
    private int bubbleY;
    private boolean bubbleShown;
    private int bubbleIndex;
    private boolean animSignal;
    private int animId;
    private boolean animLooping;
    private int[] ptX1;
    private int[] ptX2;
    private int[] ptY1;
    private int[] ptY2;
    private static int[] angleStops;
    private int itemSheetId;
    private boolean useCosTable;
    private int[] branchTable = new int[8];
    private int branchCount;
    private boolean dropped = false;
    private static int panelWidth;
    private static int panelHeight;
    private static int needleTarget;
    private static int needlePos;
    private static int needleStep;
    private int score;
    private int levelIndex;
    private boolean wasLow;
    private static int[] musicTracks;
    private int msgX;
    private int msgY;
    private int msgFlags;
    private int msgStyle;
    private int msgDuration;
    private String message;
    private boolean hasMessage = false;
    private boolean messageOn = false;
    private boolean messageCentered;
    private int fxFrame;
    private int[] fxX = new int[3];
    private int[] fxY = new int[3];
    private boolean[] fxActive = new boolean[3];
    private int fxLoops;
    private int[] columnX;
    private int columnY;
    private int[] slotFrame;
    private int[] slotX;
    private int[] slotY;
    private int[] slotDx;
    private int[] slotDy;
    private int[] slotScriptPos;
    private int[][] slotScripts;
    private int[] slotRepeat;
    private int[] slotSleep;
    private Sprite[] slotSprites;
    private boolean[] slotBig;
    private int pendingEvent;
    // Scripts: values from 5001 up are commands, the rest their operands.
    private int[][] eventTable = {
        {5001, 0, 5005, 0, 5006, 0, 0, 1, 2, 3, 4},
        {5001, 1, 5005, 0, 5006, 0, 0, 1, 2, 3, 4},
        {5001, 2, 5005, 0, 5006, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5},
        {5001, 3, 5007, 2, 2, 3, 4, 5},
        {5001, 3, 5007, 2, 8, 9, 10, 11},
        {5001, 3, 5007, 2, 14, 15, 16, 17},
        {5001, 3, 5007, 2, 20, 21, 22, 23},
        {5001, 3, 5007, 2, 26, 27, 28, 29},
        {5001, 3, 5003, 5002, 3, 0, 5002, 3, 1, 5004},
        {5001, 3, 5003, 5002, 4, 6, 5002, 4, 7, 5004},
        {5001, 3, 5003, 5002, 5, 12, 5002, 5, 13, 5004},
        {5001, 3, 5003, 5002, 6, 18, 5002, 6, 19, 5004},
        {5001, 3, 5003, 5002, 7, 24, 5002, 7, 25, 5004},
        {5001, 3, 5010, 2, 5003, 5002, 3, 0, 5002, 3, 1, 5004},
        {5001, 3, 5010, 2, 5003, 5002, 4, 6, 5002, 4, 7, 5004},
        {5001, 3, 5010, 2, 5003, 5002, 5, 12, 5002, 5, 13, 5004},
        {5001, 3, 5010, 2, 5003, 5002, 6, 18, 5002, 6, 19, 5004},
        {5001, 3, 5010, 2, 5003, 5002, 7, 24, 5002, 7, 25, 5004},
        {5008, 0, 5002, 2, 5009, 5008, 1, 5002, 2, 5009, 5008, 2, 5002, 2, 5009, 5008, 3, 5002, 2, 5009, 5008, 4, 5002, 2, 5009, 5008, 5, 5002, 2},
        {5008, 5, 5002, 2, 5009, 5008, 4, 5002, 2, 5009, 5008, 3, 5002, 2, 5009, 5008, 2, 5002, 2, 5009, 5008, 1, 5002, 2, 5009, 5008, 0, 5002, 2},
        {5008, 1, 5002, 0, 5006, -20, 5005, 10, 5002, 8, 5008, 4, 5002, 0, 5005, -10, 5002, 8},
        {5006, -15, 5008, 0, 5002, 1, 5002, 17, 5009, 5008, 1, 5002, 1, 5002, 16, 5009, 5008, 2, 5002, 1, 5002, 14, 5009, 5008, 3, 5002, 1, 5002, 14, 5009, 5008, 4, 5002, 1, 5002, 16, 5009, 5008, 5, 5002, 1, 5002, 17},
        {5006, -15, 5008, 2, 5002, 0, 5002, 15, 5008, 3, 5002, 0, 5002, 15, 5009, 5009, 5008, 1, 5002, 0, 5002, 17, 5008, 4, 5002, 0, 5002, 17, 5009, 5009, 5006, -20, 5008, 0, 5002, 2, 5002, 8, 5008, 5, 5002, 2, 5002, 8},
        {5002, 18, 5011, 5, 5002, 20, 5011, 2, 5002, 22, 5011, 2, 5002, 19},
        {5002, 18, 5011, 5, 5002, 22},
        {5002, 0, 5009, 5006, -20, 5005, 10, 5002, 8, 5009, 5006, -10, 5005, -20, 5002, 12, 5009, 5006, -20, 5005, -10, 5002, 9, 5009, 5006, -10, 5005, 20, 5002, 10, 5009, 5002, 1} };
    /**
     * flyTimers, flyY and flyX hold 4 entries each, the same as each side of the 4x4 matrices
     * below.
     */
    private int[] flyTimers = new int[4];
    private int[] flyY = new int[4];
    private int[] flyX = new int[4];
    private int[][] flyPathX = new int[4][4];
    private int[][] flyPathY = new int[4][4];
    private int boostCharges;
    private int stackX;
    private int stackY;
    private int grabOffsetX;
    private int grabOffsetY;
    private int gridColumns;
    private int gridRows;
    private int cellCount;
    private int tileTotal;
    private int[] cellX;
    private int[] cellY;
    private int[][] cellFrames;
    private int[] frameDelays;
    private int[] frameIndex;
    private int[] cellKind;
    private int[] cellState;
    private int boardLeft;
    private int boardTop;
    private int sweepDirection;
    private int sweepLine;
    private int sweepClock;
    private int revealedCells;
    private int[] palette = {0x3e1400, 0xa04500};
    private int[] paletteLow;
    private int[] paletteHigh;
    private int[] spriteSizes;
    private int skyHeight;
    private int groundBandHeight;
    private int sceneryCount;
    private int[] sceneryEntries;
    private Sprite[] propSprites;
    private Sprite[] mirroredPropSprites;
    private int scrollY;
    private int[] activePalette;
    private int[] selectedPalette;

    static {
        // The local arrays in this block are never read.
        boolean[] flagTable = {false, true, false, true, true, true, true, false, false, true, false, false, false, false,
                false, false};
        trackId = 99;
        int[] rowStarts = {1, 21, 41, 61, 81};
        pumpKeys = new int[]{8196, 33024, 65552, 16448};
        typeOneFrames = new int[]{1, 10, 2, 3, 1, 3, 3, 10, 1, 19, 3, 3, 1, 3, 2, 4, 1, 7, 3, 10};
        typeTwoFrames = new int[]{8, 3, 10, 3, 8, 3, 10, 3, 8, 3, 10, 3, 8, 2};
        typeThreeFrames = new int[]{14, 5, 15, 2, 14, 2, 15, 2, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1, 14, 1, 782, 1, 1038, 1, 782,
                1, 14, 1, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1, 14, 8};
        typeThreeAltFrames = new int[]{14, 5, 15, 2, 14, 2, 15, 2, 14, 2, 15, 2, 14, 2, 15, 2, 14, 2, 15, 2, 14, 2, 14, 1, 782, 1,
                1038, 1, 782, 1, 14, 1, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1,
                14, 2, 15, 2, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1, 14, 1, 782,
                1, 1038, 1, 782, 1, 14, 1, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1,
                15, 3, 14, 2, 15, 2, 14, 1, 15, 2};
        slideFrames = new int[]{14, 2, 782, 1, 1038, 1, 782, 1, 14, 1, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1, 14, 1, 782, 1,
                1294, 1, 782, 1, 14, 1, 14, 2, 15, 2, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1, 14, 1, 782, 1, 1294, 1,
                782, 1, 14, 1, 14, 1, 782, 1, 1038, 1, 782, 1, 14, 1};
        dropFrames = new int[]{1, 1, 8, 1, 14, 5, 8, 1, 1, 1};
        sweepFrames = new int[]{15, 2, 14, 2};
        random = new Random();
        int[] layoutValues = {29, 4, 0, 1};
        int[] stepValues = {1, 3, 2, 2};
        int[] waveOffsets = {0, 4, 6, 4, 0};
        bandColors = new int[]{3729464, 1091600, 32768, 15218744, 11014160, 8388608, 15788088, 11577360, 8945664, 8421504,
                4210752, 2105376};
        int[] sizeSteps = {16, 32, 64};
        int[] orderMap = {0, 1, 2, 4, 3, 5, 6, 0, 7};
        popOffsets = new int[]{1, 2, 1, -1, -2, -1};
        // poseItemFrame, poseBodyPair and angleStops each hold 19 entries, so an index from 0 to 18
        // fits all three. Lengthening one without the others breaks that match.
        poseItemFrame = new int[]{17, 17, 17, 17, 17, 17, 5, 5, 5, 5, 5, 5, 5, 11, 11, 11, 11, 11, 11};
        poseBodyPair = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 2};
        shakeTable = new int[]{0, -1, 2};
        angleStops = new int[]{358, 29, 41, 47, 50, 79, 80, 85, 89, 113, 154, 199, 241, 282, 308, 319, 329, 338, 349};
        int[] bandStarts = {6, 14, 24};
        int[] bandSizes = {6, 6, 6};
        musicTracks = new int[]{1, 1, 2, 2, 3};
        int[] slotDefaults = {0, 17, 2, 1, 0, 1, 0, 0, 0, 17, 0, 0, 0, 0, 17, 0};
    }

    public GameScene(GameMenu menu) {
        // This local array is never read.
        int[] layoutOffsets = {0, 0, 3, -4, 8, 3, 3, 3, 3, 3, 3, 3, 3, 15, 8, 3, 3, 3, 3, 3, 3, 3, 3};
        paletteLow = new int[]{0, 0, 3, 4, 4, -6, 1017, 3, 12, 4, 3, -1, 5, 0};
        paletteHigh = new int[]{0, 0, 3, 4, 4, 15, 1020, 4, 15, 991, 4, -6, 1022, 4, -6, 993, 3, -1, 6, 3, -1, -19, 0};
        spriteSizes = new int[]{2, 5, 5, 7, 3, 17, 4, 8};
        game = menu;
        width = GameCanvas.screenWidth;
        centerX = GameCanvas.screenWidth >> 1;
        height = GameCanvas.screenHeight;
        centerY = GameCanvas.screenHeight >> 1;
    }

    /**
     * Runs one loading step; the stage number selects which values and
     * resources are set up. Errors are printed and otherwise ignored.
     *
     * @param stage the loading step (1-8)
     */
    public final void step(int stage) {
        try {
            switch (stage) {
                case 1: {
                    // Reset the session state and derive the progress values.
                    this.baseline = this.height - 16;
                    this.laneActive = false;
                    this.finished = false;
                    this.anim45Pending = false;
                    this.counter = 0;
                    this.maxValue = 0;
                    this.clamped = 0;
                    this.percent = 0;
                    this.musicPending = true;
                    this.mode = GameMenu.selectedChapter + 2;
                    trackId = 0;
                    System.out.println(new StringBuffer().append("Trying tune: ").append(trackId).toString());
                    int nSongIndex = this.mode - 1;
                    this.laneActive = true;
                    this.minValue = 50000;
                    this.maxValue = 54000;
                    if (this.minValue < 2) {
                        this.minValue = 2;
                    }
                    this.clamped = this.minValue;
                    if (this.minValue >= this.maxValue) {
                        this.clamped = this.maxValue;
                        this.percent = 100;
                    } else {
                        this.percent = this.clamped * 100 / this.maxValue;
                    }
                    this.gaugeAverage = this.percent;
                    this.buildBoard(this.percent);
                    // Start the running average with the current value.
                    this.gaugeSamples = 1;
                    this.gaugeSum = this.gaugeAverage;
                    this.phaseScript = new int[16];
                    int slot = 0;
                    this.phaseScript[slot++] = 15;
                    this.phaseScript[slot++] = 6;
                    // nSongIndex is GameMenu.selectedChapter + 1, so the three extra entries are added
                    // whenever selectedChapter is 0 or more.
                    if (nSongIndex > 0) {
                        int[] tmp = new int[3];
                        tmp[2] = 9;
                        int scorePhase = 2;
                        System.out.println(scorePhase);
                        tmp[1] = 4;
                        scorePhase = 1;
                        System.out.println(scorePhase);
                        scorePhase = 1;
                        System.out.println(scorePhase);
                        tmp[0] = 5;
                        scorePhase = 0;
                        System.out.println(scorePhase);
                        int aIdx = 0;
                        while (aIdx < tmp.length) {
                            this.phaseScript[slot++] = tmp[aIdx];
                            aIdx++;
                        }
                    }
                    if (this.percent >= GameMenu.frameTable[117]) {
                        this.phaseScript[slot++] = 7;
                    }
                    this.phaseScript[slot++] = 10;
                    // The final write does not advance slot, so 11 is always the last filled
                    // slot.
                    this.phaseScript[slot] = 11;
                    this.phaseScriptPos = 0;
                    this.frameTime = 10;
                    break;
                }
                case 2: {
                    this.activePalette = this.palette;
                    // Modes below 4 use the low palette, the rest the high one.
                    if (this.mode < 4) {
                        this.selectedPalette = this.paletteLow;
                    } else {
                        this.selectedPalette = this.paletteHigh;
                    }
                    this.groundBandHeight = 37;
                    this.skyHeight = GameCanvas.screenHeight - this.groundBandHeight - 20;
                    // 37 * 3 >> 2 is 111 / 4 = 27, so groundY is skyHeight + 27; with a screen
                    // height of 320 that is 263 + 27 = 290.
                    GameMenu.groundY = this.skyHeight + (this.groundBandHeight * 3 >> 2);
                    this.loadLevel(this.selectedPalette);
                    this.initEffects();
                    break;
                }
                case 3: {
                    this.bodySheet = Sprite.createSpriteWithFlags(5, 32);
                    this.bodySheet.applyCommands();
                    this.effectLayerSheet = Sprite.createSpriteWithFlags(6, 32);
                    this.effectLayerSheet.applyCommands();
                    this.effectSheetSprite = Sprite.createSprite(7);
                    this.effectSheetSprite.applyCommands();
                    this.bodySprite = this.bodySheet;
                    this.effectLayer = this.effectLayerSheet;
                    this.effectSheet = this.effectSheetSprite;
                    this.bodyFrames = AnimData.BODY_FRAMES;
                    this.itemFrames = AnimData.ITEM_FRAMES;
                    this.animTable = AnimData.ANIM_TABLE;
                    break;
                }
                case 4: {
                    this.itemSheetId = 8;
                    this.itemSprite = Sprite.createSpriteWithFlags(8, 32);
                    this.itemSprite.applyCommands();
                    this.initCosTables();
                    break;
                }
                case 5: {
                    // Panel size: 72x54 pixels.
                    panelWidth = 72;
                    panelHeight = 54;
                    // Panel sits 5px above the baseline.
                    this.resultPanelY = this.baseline - panelHeight - 5;
                    // Right-aligned with a 10px margin.
                    this.resultPanelShownX = this.width - panelWidth - 10;
                    // Just past the right edge of the screen.
                    this.resultPanelHiddenX = this.width + 8;
                    break;
                }
                case 6: {
                    this.game.loadAsset(34);
                    this.game.loadAsset(37);
                    this.titleStartY = this.height / 5;
                    this.titleEndY = -32;
                    break;
                }
                case 7: {
                    this.upArrow = Sprite.createSprite(41);
                    this.upArrow.applyCommands();
                    this.downArrow = Sprite.createSprite(42);
                    this.downArrow.applyCommands();
                    this.leftArrow = Sprite.createSprite(43);
                    this.leftArrow.applyCommands();
                    this.rightArrow = Sprite.createSprite(44);
                    this.rightArrow.applyCommands();
                    break;
                }
                case 8: {
                    this.sprites[0] = Sprite.createSprite(9);
                    this.sprites[1] = Sprite.createSprite(10);
                    Sprite.refreshSprites(this.sprites, 0, 1);
                    this.effectSprites[0] = GameScene.loadSprite(11);
                    this.effectSprites[1] = GameScene.loadSprite(12);
                    this.effectSprites[2] = GameScene.loadSprite(13);
                    this.bannerSprite = GameScene.loadSprite(14);
                    this.cannon = GameScene.loadSprite(15);
                    this.bombSprite = Sprite.createSprite(16);
                    this.bombSprite.applyCommands();
                    this.fuseSprite = Sprite.createSprite(17);
                    this.fuseSprite.applyCommands();
                    // Cell sizes come from the loaded glyphs.
                    this.bombWidth = this.bombSprite.getDefaultWidth();
                    this.bombHeight = this.bombSprite.getDefaultHeight();
                    this.fuseStep = this.fuseSprite.getDefaultHeight();
                    Sprite.closeStream();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-frame entry point: resets the canvas keys, advances the state
     * and runs one tick.
     */
    public final void finish() {
        game.setSoftKeyLabels(0, 8);
        this.advanceState();
        this.tick();
    }

    /**
     * When sound is on and the scene still has musicPending set, restarts the music once and records
     * the time.
     */
    private void restartMusic() {
        // Cleared first, so resumeTime stays 0 unless this call actually restarts the music.
        this.resumeTime = 0L;
        if (GameCanvas.soundEnabled) {
            // musicPending works as a one-shot flag: stage 1 sets it, and the first halt clears it.
            if (!this.musicPending) {
                return;
            }
            this.game.stopMusic(false);
            this.game.startMusic();
            this.musicPending = false;
            this.resumeTime = System.currentTimeMillis();
        }
    }

    /**
     * Releases all resources held by the scene and drops the reference to the game.
     */
    public final void release() {
        this.game.stopMusic(false);
        this.game.releaseAssets();
        if (this.propSprites != null) {
            // When propSprites is set, both caches must hold at least four entries.
            for (int i = 0; i < 4; i++) {
                this.propSprites[i] = null;
                this.mirroredPropSprites[i] = null;
            }
        }
        this.propSprites = null;
        this.mirroredPropSprites = null;
        this.sceneryEntries = null;
        this.clearSprites();
        this.releaseSwingSprites();
        this.meterFrame = null;
        this.backdrop = null;
        this.releaseResources();
        this.resetSprite();
        this.clearTiles();
        // These ids match the sheets created in stage 3, and itemSheetId is the number sheet id 8
        // from stage 4.
        Sprite.releaseFrameData(5);
        Sprite.releaseFrameData(6);
        Sprite.releaseFrameData(7);
        if (this.itemSheetId >= 0) {
            Sprite.releaseFrameData(this.itemSheetId);
        }
        this.bodySheet = null;
        this.effectLayerSheet = null;
        this.effectSheetSprite = null;
        this.bodySprite = null;
        this.effectLayer = null;
        this.effectSheet = null;
        this.itemSprite = null;
        this.bankC[0] = null;
        this.bankC[1] = null;
        this.sprites[0] = null;
        this.sprites[1] = null;
        this.effectSprites[0] = null;
        this.effectSprites[1] = null;
        this.effectSprites[2] = null;
        this.bannerSprite = null;
        this.cannon = null;
        this.upArrow = null;
        this.downArrow = null;
        this.leftArrow = null;
        this.rightArrow = null;
        this.bombSprite = null;
        this.fuseSprite = null;
        Sprite.releasePixelBuffer();
        Sprite.collectGarbage();
        this.game = null;
    }

    /**
     * Stores the value (capped at 250), and when phaseDone is set releases what the
     * current phase no longer needs and advances the state before ticking.
     */
    public final void update(int delta) {
        this.frameTime = delta;
        if (this.frameTime > 250) {
            this.frameTime = 250;
        }
        // Alternates between 0 and 1 on each call.
        this.skinIndex = this.skinIndex + 1 & 1;
        if (this.phaseDone) {
            this.label = null;
            this.rightLabel = null;

            this.bodySprite.setFrameCacheSize(0);
            this.effectLayer.setFrameCacheSize(0);
            this.itemSprite.setFrameCacheSize(0);
            switch (this.phase) {
                case 4: {
                    this.backdrop = null;
                    break;
                }
                case 5: {
                    this.meterFrame = null;
                    break;
                }
                case 6: {
                    this.releaseResources();
                    break;
                }
                case 7: {
                    this.resetSprite();
                    break;
                }
                case 8: {
                    this.releaseSwingSprites();
                    this.gauge = this.levelCounter * 100 / GameMenu.frameTable[62];
                    this.updateAverage();
                    break;
                }
                case 10: {
                    this.clearSprites();
                    break;
                }
                case 11: {
                    this.game.returnToMenu();
                    this.finished = true;
                    break;
                }
            }
            if (this.finished) {
                return;
            }
            this.advanceState();
            if (this.finished) {
                return;
            }
        }
        FrameProfiler.startTimer(1);
        this.tick();
        FrameProfiler.stopTimer(1);
    }

    /**
     * Advances the round by one call: first the intro and outro state in roundState, then the
     * active phase, then the grid, message and flight effects. Most timers add frameTime, but
     * curtainWidth, revealTimer, the needle, shakeTimer and numberDrift count calls.
     */
    private void tick() {
        switch (roundState) {
            case 1:
                {
                    stateTimer += frameTime;
                    int introTime = GameMenu.frameTable[18];
                    if (waitForStartKey) {
                        if (game.consumeKey(135200)) {
                            game.setLeftLabel(0);
                            roundState = 2;
                            stateTimer = 0;
                            if (phase == 4) {
                                playCue(-1, 158);
                            }
                        }
                        return;
                    }
                    if (curtainWidth > 0) {
                        // curtainWidth falls by 2 per call whatever frameTime is.
                        curtainWidth -= 2;
                        if (curtainWidth <= 0) {
                            blankBackground = false;
                            curtainWidth = 0;
                        }
                    }
                    if (stateTimer >= introTime && curtainWidth == 0) {
                        roundState = 2;
                        stateTimer = 0;
                    }
                    break;
                }
            case 2:
                // For phase 6 the music is restarted in case 3 when the slide ends, the same call in
                // which playing turns on.
                if (phase != 6) {
                    restartMusic();
                }
                roundState = 3;
                // falls through
            case 3:
                if (curtainWidth > 0) {
                    curtainWidth -= 2;
                    if (curtainWidth <= 0) {
                        blankBackground = false;
                        curtainWidth = 0;
                    }
                } else {
                    stateTimer += frameTime;
                    int slideTime = GameMenu.frameTable[19];
                    if (stateTimer >= slideTime) {
                        roundState = 4;
                        bombX = bombShownX;
                        bannerY = endY;
                        titleY = titleEndY;
                        scrollY = bobOffset;
                        playing = true;
                        if (phase == 6) {
                            restartMusic();
                        }
                        if (boostState == 2) {
                            game.setLeftLabel(11);
                        }
                    } else {
                        bombX = GameMenu.interpolate(bombHiddenX, bombShownX, stateTimer, slideTime, 3);
                        bannerY = GameMenu.interpolate(baseY, endY, stateTimer, slideTime, 3);
                        titleY = GameMenu.interpolate(titleStartY, titleEndY, stateTimer, slideTime, 2);
                        scrollY = GameMenu.interpolate(0, bobOffset, stateTimer, slideTime, 4);
                    }
                }
                break;
            case 4:
                // The start delay is used up first; the remainder goes to the elapsed time.
                if (startDelay > 0) {
                    startDelay -= frameTime;
                    if (startDelay < 0) {
                        elapsed -= startDelay;
                        startDelay = 0;
                    }
                } else {
                    elapsed += frameTime;
                }
                if (timerRunning) {
                    if (elapsed >= timeLimit) {
                        elapsed = timeLimit;
                        timeUp = true;
                        if (timeWarning) {
                            spawnEffect(2, bombX + (bombWidth >> 1), bombY + (bombHeight >> 1), 0, 0);
                            timeWarning = false;
                        }
                    }
                    int remaining;
                    if (timeWarning && ((remaining = timeLimit - elapsed) > 0 && remaining < 1000)) {
                        vibrate(50);
                    }
                }
                break;
            case 5:
                stateTimer += frameTime;
                if (stateTimer >= GameMenu.frameTable[18]) {
                    roundState = 6;
                    stateTimer = 0;
                    if (!gridShown) {
                        targetPosX = centerX;
                    }
                    outroStarted = true;
                    resultPanelX = resultPanelHiddenX;
                    hintY = height;
                }
                break;
            case 6:
                {
                    stateTimer += frameTime;
                    int slideTime = GameMenu.frameTable[19];
                    if (stateTimer >= slideTime) {
                        roundState = 7;
                        stateTimer = 0;
                        bombX = bombHiddenX;
                        bannerY = baseY;
                        resultPanelX = resultPanelShownX;
                        hintY = resultPanelY;
                        scrollY = 0;
                        break;
                    }
                    bombX = GameMenu.interpolate(bombShownX, bombHiddenX, stateTimer, slideTime, 2);
                    bannerY = GameMenu.interpolate(endY, baseY, stateTimer, slideTime, 2);
                    resultPanelX = GameMenu.interpolate(resultPanelHiddenX, resultPanelShownX, stateTimer, slideTime, 3);
                    hintY = GameMenu.interpolate(height, resultPanelY, stateTimer, slideTime, 3);
                    scrollY = GameMenu.interpolate(bobOffset, 0, stateTimer, slideTime, 4);
                    break;
                }
            case 7:
                stateTimer += frameTime;
                if (stateTimer >= GameMenu.frameTable[20]) {
                    roundState++;
                }
                break;
            case 8:
                {
                    // The result needle swings around its target before it settles.
                    boolean settled;
                    switch (needleStep) {
                        case 1:
                        case 12:
                            if ((needlePos += 4) >= 53) {
                                needlePos = 52;
                                needleStep++;
                            }
                            settled = false;
                            break;
                        case 2:
                        case 11:
                            if ((needlePos -= 4) <= 8) {
                                needleStep++;
                            }
                            settled = false;
                            break;
                        case 3:
                        case 5:
                        case 7:
                            if ((needlePos += 4) >= needleTarget) {
                                if ((needlePos = needleTarget) >= 53) {
                                    needleStep = 8;
                                    settled = false;
                                    break;
                                }
                                needleStep++;
                            }
                            settled = false;
                            break;
                        case 4:
                        case 6:
                            if ((needlePos -= 4) <= needleTarget - 2) {
                                needlePos = needleTarget - 2;
                                needleStep++;
                            }
                            settled = false;
                            break;
                        case 8:
                        case 18:
                            needlePos = needleTarget;
                            settled = true;
                            break;
                        case 13:
                        case 15:
                        case 17:
                            if ((needlePos -= 4) <= needleTarget) {
                                needlePos = needleTarget;
                                needleStep++;
                            }
                            settled = false;
                            break;
                        case 14:
                        case 16:
                            if ((needlePos += 4) >= needleTarget + 2) {
                                needlePos = needleTarget + 2;
                                needleStep++;
                            }
                            settled = false;
                            break;
                        default:
                            settled = false;
                            break;
                    }
                    if (settled) {
                        roundState++;
                        stateTimer = 0;
                        if (needlePos >= 53) {
                            vibrate(501);
                        }
                    }
                    break;
                }
            case 9:
                stateTimer += frameTime;
                if (stateTimer >= GameMenu.frameTable[21]) {
                    stateTimer = 0;
                    roundState++;
                }
                break;
            case 10:
                {
                    stateTimer += frameTime;
                    int slideTime = GameMenu.frameTable[19];
                    // After the slide, phaseDone is set on every call and roundState stays 10.
                    if (stateTimer >= slideTime) {
                        resultPanelX = resultPanelHiddenX;
                        phaseDone = true;
                        break;
                    }
                    resultPanelX = GameMenu.interpolate(resultPanelShownX, resultPanelHiddenX, stateTimer, slideTime, 2);
                    hintY = GameMenu.interpolate(resultPanelY, height, stateTimer, slideTime, 2);
                    break;
                }
            default:
                break;
        }
        switch (phase) {
            case 4:
                {
                    if (playing) {
                        switch (gaugeState) {
                            case 0:
                            case 3:
                                {
                                    if (gaugePause > 0) {
                                        gaugePause -= frameTime;
                                        if (gaugePause < 0) {
                                            gaugePause = 0;
                                        }
                                    } else {
                                        dialAngle += gaugeDirection * frameTime * gaugeSpeed;
                                        if (dialAngle >= 10000) {
                                            dialAngle = 10000;
                                            gaugeDirection = -1;
                                        }
                                        if (dialAngle <= 0) {
                                            dialAngle = 0;
                                            gaugeDirection = 1;
                                            gaugePause = gaugePauseTime;
                                        }
                                    }
                                    // Average of the level and its square and cube, all on the 0..10000 scale.
                                    int squared;
                                    int cubed = (squared = dialAngle * dialAngle / 10000) * dialAngle / 10000;
                                    int eased = (dialAngle + squared + cubed) / 3;
                                    if (gaugeState == 0) {
                                        firstGauge = eased;
                                        // Maps 0..10000 onto gaugeMargin..screenWidth -
                                        // gaugeMargin. Example: width 240 and gaugeMargin 20 put
                                        // firstGauge 5000 at 200 * 5000 / 10000 + 20 = 120.
                                        gaugeMarkerX = (width - (gaugeMargin << 1)) * firstGauge / 10000 + gaugeMargin;
                                        barValue = firstGauge / 100;
                                        if (game.consumeKey(4128)) {
                                            gaugeState = 3;
                                            playCue(-1, 159);
                                            dialAngle = 0;
                                            gaugeDirection = 1;
                                            gaugeSpeed = GameMenu.frameTable[95];
                                            gaugePauseTime = GameMenu.frameTable[97];
                                            modeTimer = 0;
                                            gauge = GameMenu.frameTable[98] * firstGauge / 100;
                                            setScoreAndNotify(gauge, 3);
                                        }
                                        break;
                                    }
                                    secondGauge = eased;
                                    if (game.consumeKey(4128)) {
                                        gaugeState++;
                                        runTargetX = (width - (gaugeMargin << 1)) * secondGauge / 10000 + gaugeMargin;
                                        modeTimer = 0;
                                        startAnim(2, true);
                                        timeWarning = false;
                                        int power = firstGauge / 100;
                                        int diff = Math.abs(power - secondGauge / 100);
                                        int perfectRange = gaugeMargin >> 1;
                                        int limitRange;
                                        // Both tolerances come from gaugeMargin and apply to a
                                        // difference between percentages. Example: gaugeMargin 20 gives
                                        // full accuracy below 10, none from 30 on, and 75 for a
                                        // difference of 15, from (30 - 15) * 100 / 20. span is
                                        // zero only when gaugeMargin is 0, and then neither branch
                                        // runs, so it is never divided by.
                                        int span = (limitRange = gaugeMargin * 3 >> 1) - perfectRange;
                                        int accuracy = 0;
                                        if (diff < perfectRange) {
                                            accuracy = 100;
                                        } else if (diff < limitRange) {
                                            accuracy = (limitRange - diff) * 100 / span;
                                        }
                                        gauge = power * accuracy / 100;
                                        setScoreAndNotify(gauge, 3);
                                        timerRunning = false;
                                    }
                                    break;
                                }
                            case 4:
                                // The run in case 5 starts from -(screenWidth >> 2), so it begins
                                // only once posX is at or left of that point.
                                if (posX <= -(width >> 2)) {
                                    gaugeState = 5;
                                    startAnim(4, true);
                                    modeTimer = 0;
                                    markerIndex = 0;
                                }
                                break;
                            case 5:
                                modeTimer += frameTime;
                                if (modeTimer >= runTime) {
                                    startAnim(5, true);
                                    startEffect(21);
                                    scoreDelta = barValue - gauge;
                                    barValue = gauge;
                                    numberDrift = 1;
                                    if (laneActive) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (markers[(slot << 1) + 1] >= 0) {
                                                spawnMany(markers[slot << 1], popupY);
                                            }
                                            markers[(slot << 1) + 1] = -1;
                                        }
                                    }
                                    endRound();
                                    break;
                                }
                                posX = GameMenu.interpolate(-(width >> 2), runTargetX, modeTimer, runTime, 3);
                                // At most one marker is passed per call. markers holds (x, flag)
                                // pairs in 0..5, and markers[6] is compared after three passes, so
                                // it must hold an x that posX never exceeds.
                                if (laneActive && posX > markers[markerIndex]) {
                                    addPopup(markers[markerIndex], popupY);
                                    markers[markerIndex + 1] = -1;
                                    markerIndex += 2;
                                }
                                break;
                            default:
                                break;
                        }
                        if (timeUp) {
                            endRound();
                        }
                    } else {
                        game.clearKeys();
                    }
                    updateSprites();
                    if (gaugeState >= 4) {
                        bannerY--;
                    }
                    if (numberDrift > 0) {
                        numberDrift++;
                    }
                    break;
                }
            case 5:
                {
                    if (playing) {
                        int keys = game.heldKeys;
                        int accel = 0;
                        if ((keys & 0x4040) != 0) {
                            accel = inputAccel;
                        }
                        if ((keys & 0x10010) != 0) {
                            accel -= inputAccel;
                        }
                        if (accel == 0) {
                            if (gaugeValue < 0) {
                                accel = -driftAccel;
                            } else {
                                accel = driftAccel;
                            }
                        }
                        gaugeVelocity += accel * frameTime >> 7;
                        if (gaugeVelocity > maxVelocity) {
                            gaugeVelocity = maxVelocity;
                        }
                        if (gaugeVelocity < -maxVelocity) {
                            gaugeVelocity = -maxVelocity;
                        }
                        gaugeValue += gaugeVelocity * frameTime >> 6;
                        if (gaugeValue >= gaugeRange) {
                            gaugeValue = gaugeRange - 1;
                            gaugeVelocity = 0;
                        }
                        if (gaugeValue <= -gaugeRange) {
                            gaugeValue = -gaugeRange + 1;
                            gaugeVelocity = 0;
                        }
                        int tiltStep;
                        int absStep = Math.abs(tiltStep = gaugeValue * tiltSteps / gaugeRange);
                        int frameIndex = tiltStep + tiltSteps;
                        int anim = tiltAnims[frameIndex];
                        chargeState = 0;
                        if (burnRemaining > 0) {
                            int burn;
                            if ((burn = frameTime * burnRate / 10) > burnRemaining) {
                                burn = burnRemaining;
                            }
                            burnRemaining -= burn;
                            chargeAmount -= burn;
                            points += burn * burnBonus;
                            setScoreAndNotify(points / 1000, 0);
                            anim = 28;
                            chargeState = 2;
                        } else {
                            int absValue;
                            if ((absValue = Math.abs(gaugeValue)) < chargeRange) {
                                int closeness = chargeRange - absValue;
                                int gain = chargeRate * frameTime * closeness / chargeRange;
                                chargeAmount += gain / 100;
                                if (chargeAmount > 1000) {
                                    chargeAmount = 1000;
                                }
                                chargeState = 1;
                            }
                            if (game.consumeKey(8196)) {
                                buttonBits |= 1;
                            }
                            if (game.consumeKey(33024)) {
                                buttonBits |= 2;
                            }
                            // Both buttons pressed: spend the stored charge.
                            if (buttonBits == 3) {
                                burnRemaining = chargeAmount;
                                buttonBits = 0;
                            }
                        }
                        if (lastAnim != anim) {
                            lastAnim = anim;
                            startAnim(lastAnim, true);
                        }
                        if (absStep != lastTiltStep) {
                            lastTiltStep = absStep;
                            showMessage(tiltEffects[absStep << 1], 2, tiltEffects[(absStep << 1) + 1], posX, posY);
                        }
                        if (absStep == 0) {
                            shakeTicks = 2;
                        }
                        if (laneActive) {
                            if (markerOpen && gaugeValue > -deadZone && gaugeValue < deadZone) {
                                addPopup(popupX, popupY);
                                markerOpen = false;
                            }
                            if (elapsed >= markers[markerIndex]) {
                                boolean wasOpen = markerOpen;
                                markerOpen = (markerIndex & 1) == 0;
                                markerIndex++;
                                if (wasOpen && !markerOpen) {
                                    spawnMany(popupX, popupY);
                                }
                            }
                        }
                        if (timeUp || points >= 100000) {
                            gauge = points / 1000;
                            endRound();
                            clearMessage();
                            shakeTicks = 0;
                            chargeState = 0;
                        }
                    }
                    updateSprites();
                    break;
                }
            case 6:
                {
                    int previousFlash = this.flashLevel;
                    if (playing) {
                        if (resumeTime > 0L) {
                            long sinceResume = System.currentTimeMillis() - resumeTime;
                            resumeTime = 0L;
                            songTime = (int) sinceResume * timeScale;
                        } else {
                            songTime += frameTime * timeScale;
                        }
                        // scrollDistance is a quarter of songTime and never negative.
                        scrollDistance = songTime > 0 ? songTime >> 2 : 0;
                        int pointsBefore = points;
                        // The break leaves mode 6 at once, so this frame skips the flash recovery,
                        // setMusicLevel and updateSprites.
                        if (scrollDistance > songLength) {
                            gauge = points * 100 / scoreMax;
                            endRound();
                            flashLevel = 1000;
                            break;
                        }
                        // pressedKeys is cleared only after this loop, so within one frame
                        // every unjudged note of that lane within reach sees the same press.
                        for (int note = 0; note < itemCount; note++) {
                            // Note times and scrollDistance carry 8 fractional bits, and the
                            // subtraction binds before the shift. noteY is positive before the
                            // judging point and negative after it; the hit window is centred on 0.
                            int noteY = barStarts[note] - scrollDistance >> 8;
                            int length = barLengths[note] >> 8;
                            int screenY;
                            // Only notes whose span overlaps 0..viewHeight are judged; notes
                            // outside it are neither hit nor missed this frame.
                            if ((screenY = noteY + hitLineRow) + length >= 0 && screenY < viewHeight) {
                                int lane = barFlags[note] & 7;
                                int x = padX[lane];
                                int y = trackBottom - (7 * groundHeight >> 3);
                                // 0x2000: a hold note that is being held down.
                                if ((barFlags[note] & 0x2000) != 0) {
                                    // If the tail passes while the key is still held, the hold is
                                    // closed as missed and its bonus goes to missedBonus, not to
                                    // points.
                                    if (noteY + length < 0) {
                                        barFlags[note] &= ~0x2000;
                                        barFlags[note] |= 0x800;
                                        showMessage(144, 12, 3, x, y);
                                        stopSparks();
                                        missedBonus += bonusValue;
                                        numberDrift = 1;
                                    } else {
                                        // The bonus grows as the note moves past 0; timeScale must be
                                        // non-zero. Example: noteY -40, holdRate 10, holdUnit 4
                                        // and timeScale 50 give 40 * 10 / 4 * 100 / 50 = 200 on top of
                                        // baseReward.
                                        int holdExtra = -noteY * holdRate / holdUnit * 100 / timeScale;
                                        bonusValue = baseReward + holdExtra;
                                        bonusTextTimer = 1;
                                        // Releasing every key of the hitting press ends the hold
                                        // and pays bonusValue. With the tail within hitWindow it
                                        // shows message 143, otherwise 145.
                                        if ((game.heldKeys & lastButtons) == 0) {
                                            barFlags[note] &= ~0x2000;
                                            points += bonusValue;
                                            numberDrift = -1;
                                            stopSparks();
                                            if (noteY + length <= hitWindow) {
                                                showMessage(143, 12, 5, x, y);
                                            } else {
                                                showMessage(145, 12, 3, x, y);
                                            }
                                        }
                                    }
                                }
                                if (noteY < -hitWindow && (barFlags[note] & 0x1800) == 0) {
                                    barFlags[note] |= 0x800;
                                    flashLevel = 300;
                                    showMessage(142, 12, 6, x, y);
                                    if ((barFlags[note] & 0x400) != 0) {
                                        barFlags[note] |= 0x200;
                                    }
                                }
                                int pressed;
                                if (noteY < hitWindow && (barFlags[note] & 0x1800) == 0
                                        && (pressed = game.pressedKeys & 0x3ff) != 0) {
                                    int keyIndex = -1;
                                    for (int bits = pressed; bits != 0; bits >>= 1) {
                                        keyIndex++;
                                    }
                                    if (keyIndex == lane + 1) {
                                        comboStep = 1;
                                        lastButtons = pressed;
                                        barFlags[note] |= 0x1000;
                                        bonusValue = baseReward / comboStep;
                                        bonusTextTimer = 1;
                                        bonusX = x;
                                        flashLevel = 1000;
                                        hitCount++;
                                        boolean isHold = false;
                                        if (barLengths[note] > 0) {
                                            isHold = true;
                                            numberDrift = 0;
                                        } else {
                                            if ((barFlags[note] & 0x4000) == 0) {
                                                showMessage(143, 12, 5, x, y);
                                            }
                                            points += bonusValue;
                                            numberDrift = -1;
                                        }
                                        spawnEffect(1, padX[lane], bannerY + bonusY, 0, 0);
                                        if (isHold) {
                                            barFlags[note] |= 0x2000;
                                            if (lane < 3) {
                                                fxActive[lane] = true;
                                                fxX[lane] = padX[lane];
                                                fxY[lane] = bannerY + bonusY;
                                                fxFrame = 1;
                                                fxLoops = 2;
                                            }
                                        }
                                        if ((barFlags[note] & 0x400) != 0) {
                                            barFlags[note] |= 0x100;
                                        }
                                    }
                                }
                            }
                        }
                        game.pressedKeys = 0;
                        if (points > pointsBefore) {
                            setScoreAndNotify(points * 100 / scoreMax, 1);
                        }
                        switch (stageIndex) {
                            case 0:
                                if (points >= stageOneTarget) {
                                    stageIndex++;
                                    clearTimer = 99999999;
                                }
                                break;
                            case 1:
                                // Reaching stageTwoTarget raises scoreMax to it. When clearTimer runs
                                // out, scoreMax is set to stageTwoTarget and clearCount grows.
                                if (points >= stageTwoTarget) {
                                    stageIndex++;
                                    clearTimer = 99999999;
                                    scoreMax = stageTwoTarget;
                                }
                                break;
                            default:
                                break;
                        }
                        if (clearTimer > 0) {
                            clearTimer -= frameTime;
                            if (clearTimer <= 0) {
                                clearTimer = 0;
                                scoreMax = stageTwoTarget;
                                clearCount++;
                            }
                        }
                        if (bonusTextTimer > 0) {
                            bonusTextTimer += frameTime;
                            if (bonusTextTimer >= 500) {
                                bonusTextTimer = 0;
                            }
                            if (numberDrift > 0) {
                                numberDrift++;
                            }
                            if (numberDrift < 0) {
                                numberDrift--;
                            }
                        }
                    }
                    flashLevel += frameTime >> 1;
                    if (flashLevel > 1000) {
                        flashLevel = 1000;
                    }
                    if (flashLevel != previousFlash) {
                        game.setMusicLevel(flashLevel);
                    }
                    updateSprites();
                    break;
                }
            case 7:
                {
                    if (playing) {
                        spawnTimer -= frameTime;
                        if (spawnTimer <= 0) {
                            startSweep(1 + (random.nextInt() & 3));
                            spawnTimer = randomRange(minDelay, maxDelay);
                        }
                        switch (cursorState) {
                            case 0:
                                velocityY = -cursorSpeedLimit;
                                cursorY += velocityY;
                                posY = (cursorY >> 8) + boardOffsetY;
                                if (cursorY < maxCursorY) {
                                    cursorState = 1;
                                }
                                break;
                            case 1:
                                {
                                    int keys = game.heldKeys & 0x1e154;
                                    int accel = cursorAccel * frameTime / 50;
                                    int friction = cursorFriction * frameTime / 50;
                                    if ((keys & 0x2004) != 0) {
                                        velocityY -= accel;
                                    }
                                    if ((keys & 0x8100) != 0) {
                                        velocityY += accel;
                                    }
                                    if ((keys & 0x10010) != 0) {
                                        velocityX -= accel;
                                    }
                                    if ((keys & 0x4040) != 0) {
                                        velocityX += accel;
                                    }
                                    if (velocityY > 0) {
                                        velocityY -= friction;
                                        if (velocityY > cursorSpeedLimit) {
                                            velocityY = cursorSpeedLimit;
                                        }
                                    } else if (velocityY < 0) {
                                        velocityY += friction;
                                        if (velocityY < -cursorSpeedLimit) {
                                            velocityY = -cursorSpeedLimit;
                                        }
                                    }
                                    if (velocityX > 0) {
                                        velocityX -= friction;
                                        if (velocityX > cursorSpeedLimit) {
                                            velocityX = cursorSpeedLimit;
                                        }
                                    } else if (velocityX < 0) {
                                        velocityX += friction;
                                        if (velocityX < -cursorSpeedLimit) {
                                            velocityX = -cursorSpeedLimit;
                                        }
                                    }
                                    velocityX += randomRange(-jitter, jitter);
                                    velocityY += randomRange(-jitter, jitter);
                                    int stepX = velocityX * frameTime / 50;
                                    int stepY = velocityY * frameTime / 50;
                                    // Steps are scaled by 128/176, so a step of 176 moves 128. The
                                    // cursor keeps 8 fractional bits, as cursorX >> 8 for posX
                                    // shows.
                                    int moveX = (stepX << 7) / 176;
                                    int moveY = (stepY << 7) / 176;
                                    cursorX += moveX;
                                    cursorY += moveY;
                                    if (cursorX < minCursorX) {
                                        cursorX = minCursorX;
                                        velocityX = 0;
                                    }
                                    if (cursorX > maxCursorX) {
                                        cursorX = maxCursorX;
                                        velocityX = 0;
                                    }
                                    if (cursorY < minCursorY) {
                                        cursorY = minCursorY;
                                        velocityY = 0;
                                    }
                                    if (cursorY > maxCursorY) {
                                        cursorY = maxCursorY;
                                        velocityY = 0;
                                    }
                                    posX = cursorX >> 8;
                                    posY = (cursorY >> 8) + boardOffsetY;
                                    int cell;
                                    if ((cell = cellAt(posX, posY - boardOffsetY)) < cellCount) {
                                        if (cellState[cell] == 0) {
                                            cursorState = 2;
                                            dropTimer = 0;
                                            startAnim(7, false);
                                            animStartX = posX;
                                            animStartY = posY;
                                            storeCellPosition(cell);
                                        } else if ((cellKind[cell] & 0x40) != 0) {
                                            // Moving cells carry the cursor along with the sweep.
                                            int push = (dropSpeed * frameTime << 7) / 176;
                                            switch (sweepDirection) {
                                                case 1:
                                                    cursorY -= push;
                                                    break;
                                                case 2:
                                                    cursorY += push;
                                                    break;
                                                case 3:
                                                    cursorX -= push;
                                                    break;
                                                case 4:
                                                    cursorX += push;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        int targetRow = targetCell / gridColumns;
                                        if (isNear(cellToX(targetCell - targetRow * gridColumns), cellToY(targetRow) + boardOffsetY)) {
                                            setCellMode(targetCell, 0);
                                            int nextSlot;
                                            if ((nextSlot = selectedSlot + 1 & 7) == 0) {
                                                storeRandomNode(0, 1, 3);
                                                storeRandomNode(1, 0, 2);
                                                storeRandomNode(2, 0, 1);
                                                storeRandomNode(3, 1, 0);
                                                storeRandomNode(4, 2, 0);
                                                storeRandomNode(5, 3, 1);
                                                storeRandomNode(6, 3, 2);
                                                storeRandomNode(7, 2, 3);
                                            }
                                            selectNode(nextSlot);
                                            points += bonusStep;
                                            blinkTicks = 5;
                                            setScoreAndNotify(points, 3);
                                            startDelay += timeBonus;
                                            timeBonus = timeBonus * bonusDecay / 100;
                                        }
                                        if (markerOpen && isNear(popupX + grabOffsetX, popupY + grabOffsetY + boardOffsetY)) {
                                            addPopup(popupX, popupY);
                                            markerOpen = false;
                                        }
                                    }
                                    break;
                                }
                            case 2:
                                dropTimer += frameTime;
                                posX = GameMenu.interpolate(animStartX, cellPosX, dropTimer, dropTicks, 3);
                                posY = GameMenu.interpolate(animStartY, cellPosY, dropTimer, dropTicks, 3);
                                if (dropTimer >= dropTicks) {
                                    placeStart();
                                }
                                break;
                            default:
                                break;
                        }
                        if (elapsed >= markers[markerIndex]) {
                            boolean wasOpen = markerOpen;
                            markerOpen = (markerIndex & 1) == 0;
                            markerIndex++;
                            if (markerOpen && !wasOpen) {
                                int row = targetCell / gridColumns;
                                storeRandomNode(8, targetCell - row * gridColumns >= gridColumns >> 1 ? 1 : 2, row >= gridRows >> 1 ? 1 : 2);
                                bonusCell = nodeCells[8];
                                int bonusRow = bonusCell / gridColumns;
                                popupX = cellToX(bonusCell - bonusRow * gridColumns) - grabOffsetX;
                                popupY = cellToY(bonusRow) - grabOffsetY - 14;
                            } else if (wasOpen && !markerOpen) {
                                spawnMany(popupX, popupY);
                            }
                        }
                        if (timeUp && cursorState != 2) {
                            gauge = points;
                            if (markerOpen) {
                                spawnMany(popupX, popupY);
                            }
                            endRound();
                        }
                    } else if (roundState >= 6) {
                        if (sweepDirection == 0 && posY < height + (boardOffsetY << 1)) {
                            startSweep(2);
                        }
                        int cell;
                        if ((cell = cellAt(posX, posY - boardOffsetY)) >= 0 && cell < cellCount && sweepDirection == 2
                                && (cellKind[cell] & 0x40) != 0) {
                            cursorY += dropSpeed * frameTime;
                            velocityY += cursorFriction * frameTime / 50;
                        }
                        if (velocityY < 0) {
                            velocityY = 0;
                        }
                        cursorY += velocityY;
                        posY = (cursorY >> 8) + boardOffsetY;
                    }
                    updateSprites();
                    if (++waveIndex >= popOffsets.length) {
                        waveIndex = 0;
                    }
                    break;
                }
            case 8:
            case 9:
                updateSprites();
                updateState();
                break;
            case 10:
                {
                    if (playing) {
                        if (!timeUp) {
                            if (game.consumeKey(pumpKey)) {
                                int push = boostBase + boostRange * (powerMax - gaugeValue) / powerMax;
                                gaugeValue += push * 50 >> 6;
                                if (gaugeValue > powerMax) {
                                    gaugeValue = powerMax;
                                }
                            }
                            if (boostState == 2 && game.consumeKey(131072)) {
                                boostState = 1;
                                boostTimer = 0;
                                game.setLeftLabel(0);
                            }
                            gaugeValue -= decelRate * frameTime >> 6;
                            if (gaugeValue < 0) {
                                gaugeValue = 0;
                            }
                            boost: {
                                if (boostState == 1) {
                                    boostTimer += frameTime;
                                    do {
                                        if (boostTimer < boostInterval) {
                                            break boost;
                                        }
                                        boostTimer -= boostInterval;
                                        boostCharges--;
                                        counter--;
                                        gaugeValue += boostPerCharge;
                                    } while (boostCharges != 0);
                                    boostState = 0;
                                }
                            }
                            flickerTimer += frameTime;
                            if (flickerOn) {
                                if (flickerTimer > flickerOffTicks) {
                                    flickerTimer = 0;
                                    flickerOn = false;
                                }
                            } else if (flickerTimer > flickerOnTicks) {
                                flickerTimer = 0;
                                flickerOn = true;
                                if (--blinksLeft <= 0) {
                                    pickPumpKey();
                                }
                            }
                        }
                        gauge = gaugeValue * 100 / powerMax;
                        setScoreAndNotify(gauge, 3);
                        if (timeUp) {
                            game.setLeftLabel(0);
                            blankBackground = false;
                            if (gauge > 70) {
                                startAnim(8, true);
                            } else if (gauge > 40) {
                                startAnim(29, false);
                            }
                            endRound();
                        }
                    } else {
                        game.clearKeys();
                    }
                    updateSprites();
                    break;
                }
            case 11:
                {
                    if (playing) {
                        switch (resultState) {
                            case 1:
                                {
                                    modeTimer += frameTime;
                                    int earned;
                                    // One star is earned per 300 of modeTimer, capped at
                                    // the rating, and at most one new star appears per call.
                                    if ((earned = modeTimer / 300) > rating) {
                                        earned = rating;
                                    }
                                    if (earned > starsShown) {
                                        starsShown++;
                                        int starY = bannerY + 78;
                                        spawnEffect(0, (width - 12 >> 1) + (starsShown - 3) * 12 + (game.sprites[2].getFrameWidth(1) >> 1),
                                                starY + (game.sprites[2].getFrameHeight(1) >> 1), 0, 0);
                                        vibrate(100);
                                        shakeTimer = shakeTable.length;
                                    }
                                    if (modeTimer >= 2000) {
                                        resultState = 2;
                                        game.setSoftKeyLabels(6, 8);
                                    }
                                    break;
                                }
                            case 2:
                                if (game.consumeKey(135200)) {
                                    phaseDone = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (shakeTimer > 0) {
                        shakeTimer--;
                    }
                    break;
                }
            case 15:
                {
                    switch (revealState) {
                        case 0:
                            revealTimer++;
                            if (revealTimer >= revealTime) {
                                revealTimer = 0;
                                for (int cell = 0; cell < cellCount; cell++) {
                                    cellState[cell] &= ~0x400;
                                }
                                revealedCells = tileTotal;
                                revealState = 3;
                            }
                            break;
                        case 3:
                            revealTimer++;
                            if (revealTimer == 1) {
                                waitForStartKey = true;
                                playCue(-1, 150);
                                break;
                            }
                            if (revealTimer >= 24) {
                                revealTimer = 0;
                                revealState++;
                            }
                            break;
                        case 4:
                            revealTimer++;
                            if (revealTimer >= 24) {
                                phaseDone = true;
                                revealTimer = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            default:
                break;
        }
        if (gridShown) {
            // Uncover hidden cells at random in step with the reveal timer.
            if (phase == 15 && revealState == 0) {
                // Cells are uncovered in proportion to revealTimer: tileTotal 40, revealTime 100
                // and revealTimer 25 want 10 uncovered. From a random cell the loop probes
                // forward, wrapping at cellCount, for up to target cells, and a miss retries from
                // a new random cell.
                int target = tileTotal * revealTimer / revealTime;
                while (target > revealedCells) {
                    int cell = randomRange(0, cellCount);
                    for (int tries = 0; tries < target; tries++) {
                        if ((cellState[cell] & 0x400) != 0) {
                            cellState[cell] &= ~0x400;
                            revealedCells++;
                            break;
                        }
                        cell++;
                        if (cell >= cellCount) {
                            cell = 0;
                        }
                    }
                }
            }
            if (sweepDirection != 0) {
                sweepClock += frameTime;
                if (sweepClock >= 100) {
                    switch (sweepDirection) {
                        case 1:
                            if (--sweepLine < 0) {
                                sweepDirection = 0;
                                break;
                            }
                            sweepRow();
                            break;
                        case 2:
                            if (++sweepLine >= gridRows) {
                                sweepDirection = 0;
                                break;
                            }
                            sweepRow();
                            break;
                        case 3:
                            if (--sweepLine < 0) {
                                sweepDirection = 0;
                                break;
                            }
                            sweepColumn();
                            break;
                        case 4:
                            if (++sweepLine >= gridColumns) {
                                sweepDirection = 0;
                                break;
                            }
                            sweepColumn();
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int cell = 0; cell < cellCount; cell++) {
                if (cellFrames[cell] != null) {
                    frameDelays[cell] -= frameTime;
                    if (frameDelays[cell] <= 0) {
                        // Animation data holds pairs of frame and delay.
                        int next = frameIndex[cell] + 2;
                        int[] frames = cellFrames[cell];
                        if (next >= frames.length) {
                            next = 0;
                            if ((cellKind[cell] & 0x40) != 0) {
                                setCellMode(cell, 0);
                            }
                        }
                        frameIndex[cell] = next;
                        frameDelays[cell] = frames[next + 1] * 80;
                    }
                }
            }
        }
        if ((msgFlags & 4) != 0) {
            msgDuration -= frameTime;
            if (msgDuration <= 0) {
                clearMessage();
            }
        }
        if (laneActive) {
            for (int slot = 0; slot < 4; slot++) {
                if (flyTimers[slot] > 0) {
                    flyTimers[slot] -= frameTime;
                    if (flyTimers[slot] <= 0) {
                        flyTimers[slot] = 0;
                        boostCharges++;
                    } else {
                        // Flight progress 0..3072 over 800 ms along a four-point path.
                        int progress;
                        int segment = (progress = (800 - flyTimers[slot]) * 3072 / 800) >> 10;
                        int easing = 4;
                        if (progress == 0) {
                            easing = 3;
                        }
                        if (progress == 2) {
                            easing = 2;
                        }
                        int segmentX = GameMenu.interpolate(flyPathX[slot][segment], flyPathX[slot][segment + 1], progress & 0x3ff, 1024, easing);
                        int segmentY = GameMenu.interpolate(flyPathY[slot][segment], flyPathY[slot][segment + 1], progress & 0x3ff, 1024, easing);
                        int middleX = flyPathX[slot][1] + flyPathX[slot][2] >> 1;
                        int middleY = flyPathY[slot][1] + flyPathY[slot][2] >> 1;
                        int curveX;
                        int curveY;
                        if (progress < 1536) {
                            curveX = GameMenu.interpolate(flyPathX[slot][0], middleX, progress, 1536, 4);
                            curveY = GameMenu.interpolate(flyPathY[slot][0], middleY, progress, 1536, 4);
                        } else {
                            progress -= 1536;
                            curveX = GameMenu.interpolate(middleX, flyPathX[slot][3], progress, 1536, 4);
                            curveY = GameMenu.interpolate(middleY, flyPathY[slot][3], progress, 1536, 4);
                        }
                        flyX[slot] = segmentX + curveX >> 1;
                        flyY[slot] = segmentY + curveY >> 1;
                    }
                }
            }
        }
        updateEffects();
    }

    // Ends play and starts the outro of the round.
    private void endRound() {
        updateAverage();
        computeDirection(GameMenu.frameTable[22], GameMenu.frameTable[23], previousAverage, gaugeAverage);
        roundState = 5;
        stateTimer = 0;
        playing = false;
    }

    public final void render(Graphics g) {
        FrameProfiler.startTimer(2);
        if (phase == 6 && game.resumeAfterPause && game.syncPromptPending && game.musicStarted && GameCanvas.syncWarning) {
            game.saveAndOpenMenu();
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int offsetX = 0;
        int offsetY = 0;
        if (phase != 16) {
            if (shakeTicks > 0) {
                shakeTicks--;
                offsetX = randomRange(-2, 3);
                offsetY = randomRange(-2, 3);
            }
            g.translate(offsetX, offsetY);
            FrameProfiler.startTimer(3);
            if (gridShown) {
                g.setColor(0);
                g.setClip(0, 0, width, height);
                g.fillRect(0, 0, width, height);
                int count = cellCount;
                for (int cell = 0; cell < count; cell++) {
                    if (cellFrames[cell] != null && (cellState[cell] & 0x400) == 0) {
                        // high byte: vertical lift, low byte: frame number plus one
                        int packed = cellFrames[cell][frameIndex[cell]];
                        int lift = packed >> 8;
                        int sf = (packed & 0xff) - 1;
                        int sheet = (cellState[cell] & 7) - 1 & 1;
                        bitmaps[sheet].paintFrame(g, cellX[cell], cellY[cell] - lift, sf, 5120);
                    }
                }
            } else if (blankBackground) {
                g.setColor(0);
                g.setClip(0, 0, width, height);
                g.fillRect(0, 0, width, height);
            } else {
                int scrollTop = scrollY;
                int skyH = skyHeight + groundBandHeight;
                g.setClip(0, 0, width, height);
                int fadeRows = height - skyH;
                for (int row = 0; row < fadeRows; row++) {
                    int shade = 96 * (fadeRows - row) / fadeRows;
                    g.setColor(shade >> 2, shade / 3, shade >> 1);
                    g.fillRect(0, skyH + row + scrollTop, width, 1);
                }
                // sky gradient from the first palette color to the second
                int topColor = activePalette[0];
                int bottomColor = activePalette[1];
                if (topColor == bottomColor) {
                    g.setColor(topColor);
                    g.fillRect(0, scrollTop, width, skyHeight);
                } else {
                    int r0 = topColor >> 16 & 0xff;
                    int g0 = topColor >> 8 & 0xff;
                    int b0 = topColor & 0xff;
                    int dr = (bottomColor >> 16 & 0xff) - r0;
                    int dg = (bottomColor >> 8 & 0xff) - g0;
                    int db = (bottomColor & 0xff) - b0;
                    // Per-row color steps are 8.8 fixed point, and skyHeight serves as the sky
                    // height. It must be nonzero whenever the two colors differ. Example: red 0 to
                    // 255 over 64 rows gives step 1020, and the last row reaches 1020 * 63 >> 8 =
                    // 251, not quite the bottom color.
                    int sr = (dr << 8) / skyHeight;
                    int sg = (dg << 8) / skyHeight;
                    int sb = (db << 8) / skyHeight;
                    for (int y = 0; y < skyHeight; y++) {
                        g.setColor(r0 + (sr * y >> 8), g0 + (sg * y >> 8), b0 + (sb * y >> 8));
                        g.fillRect(0, y + scrollTop, width, 1);
                    }
                }
                // ground band
                int edgeH = groundBandHeight / 10;
                g.setColor(4210752);
                g.fillRect(0, skyHeight + scrollTop, width, 1);
                g.setColor(5789784);
                g.fillRect(0, skyHeight + scrollTop + 1, width, groundBandHeight - edgeH - 1);
                g.setColor(3684408);
                g.fillRect(0, skyHeight + scrollTop + groundBandHeight - edgeH, width, edgeH - 1);
                g.setColor(0);
                g.fillRect(0, skyHeight + scrollTop + groundBandHeight - 1, width, 1);
                g.setColor(0);
                g.fillRect(0, skyHeight + groundBandHeight + scrollTop, width, 1);
                // scenery entries: sprite, frame, x, y and two unused values each
                int idx = 0;
                // Each entry takes six ints in sceneryEntries, so sceneryCount must not exceed
                // sceneryEntries.length / 6. Only the first four are read, and x is drawn 2 px
                // right of the stored value.
                for (int entry = 0; entry < sceneryCount; entry++) {
                    int si = sceneryEntries[idx++];
                    int sf = sceneryEntries[idx++];
                    int xx = sceneryEntries[idx++] + 2;
                    int yy = sceneryEntries[idx++];
                    propSprites[si].paint(g, xx, yy + scrollY, sf);
                    idx += 2;
                }
            }
            FrameProfiler.stopTimer(3);
        }
        FrameProfiler.startTimer(4);
        switch (phase) {
            case 4: {
                backdrop.draw(g, gaugeMarkerX, posY, 1536);
                paintSprites(g);
                if (laneActive) {
                    for (int target = 0; target < 3; target++) {
                        // markers holds (x, state) pairs. Only the first three pairs are read
                        // here, and a negative state hides that marker.
                        int targetX = markers[target << 1];
                        if (markers[(target << 1) + 1] >= 0) {
                            drawMarker(g, targetX, popupY);
                        }
                    }
                }
                if (roundState >= 4 && roundState <= 6) {
                    GameMenu.selectFont(2);
                    if (scoreDelta > 0) {
                        game.setFontStyle(6);
                        GameMenu.drawText(g, String.valueOf(scoreDelta), gaugeMarkerX, posY + numberDrift, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (barValue > 0 || numberDrift == 0) {
                        if (numberDrift > 0) {
                            if (barValue >= 100) {
                                game.setFontStyle(3);
                            } else {
                                game.setFontStyle(5);
                            }
                        } else {
                            game.setFontStyle(0);
                        }
                        GameMenu.drawText(g, String.valueOf(barValue), gaugeMarkerX, posY - numberDrift, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                int barLeft = originX + 7;
                int barTop = bannerY + 5;
                g.setColor(0);
                g.fillRect(barLeft, barTop, 55, 6);
                g.setColor(16711680);
                g.fillRect(barLeft, barTop, 55 * firstGauge / 10000, 6);
                g.setColor(65280);
                g.fillRect(barLeft, barTop + 1, 55 * secondGauge / 10000, 4);
                drawFrame(g, barLeft, barTop, 55, 6);
                break;
            }
            case 5: {
                int tx1 = 0;
                int ty1 = 0;
                int tx2 = 0;
                int ty2 = 0;
                if (chargeAmount >= 1000) {
                    tx1 = randomRange(-1, 2);
                    ty1 = randomRange(-1, 2);
                }
                if (points >= 100000) {
                    tx2 = randomRange(-1, 2);
                    ty2 = randomRange(-1, 2);
                }
                int bar2X = width - sideWidth + 7;
                int barTop = bannerY + 5;
                GameMenu.selectFont(2);
                game.setFontStyle(0);
                g.setColor(0);
                g.fillRect(tx1 + 7, barTop + ty1, 27, 6);
                g.fillRect(bar2X + tx2, barTop + ty2, 27, 6);
                g.setColor(16711680);
                // This bar is full at chargeAmount 1000 (27 px); the green one is full at points
                // 100000. At or above those limits the bar jitters by the randomRange(-1, 2)
                // offsets.
                int fill = chargeAmount * 27 / 1000;
                g.fillRect(tx1 + 7, barTop + ty1, fill, 6);
                drawFrame(g, tx1 + 7, barTop + ty1, 27, 6);
                String txt = String.valueOf(chargeAmount * burnBonus / 1000);
                int tw2;
                if ((tw2 = fill - GameMenu.stringWidth(2, txt) >> 1) < 0) {
                    tw2 = 0;
                }
                GameMenu.drawText(g, txt, tx1 + 7 + tw2, barTop + ty1 + 3, Graphics.LEFT | Graphics.VCENTER);
                g.setColor(65280);
                int fill2 = points * 27 / 100000;
                g.fillRect(bar2X + tx2, barTop + ty2, fill2, 6);
                drawFrame(g, bar2X + tx2, barTop + ty2, 27, 6);
                // The label shows points in thousands, fixed at "100" once the bar is full.
                String txt2 = points < 100000 ? String.valueOf(points / 1000) : "100";
                int tw3;
                if ((tw3 = fill2 - GameMenu.stringWidth(2, txt2) >> 1) < 0) {
                    tw3 = 0;
                }
                if (points >= 100000) {
                    game.setFontStyle(3);
                }
                GameMenu.drawText(g, txt2, bar2X + tx2 + tw3, barTop + ty2 + 3, Graphics.LEFT | Graphics.VCENTER);
                drawPanel(g, originX, bannerY + hudOffsetY, 8);
                if (markerOpen && playing) {
                    drawMarker(g, popupX, popupY);
                }
                // Example: gaugeValue 4000 gives pointer value 46; gaugeValue 10000 gives 61.
                int yi = 36 + gaugeValue / 400;
                drawPointer(g, originX, bannerY + hudOffsetY + 40, yi);
                if (playing) {
                    switch (chargeState) {
                        case 1:
                            drawBezier(g, lineX1, lineY, lineEndX1, headerBottom);
                            break;
                        case 2:
                            drawBezier(g, lineX2, lineY, lineEndX2, lineY);
                            break;
                        default:
                            break;
                    }
                }
                paintSprites(g);
                break;
            }
            case 6: {
                paintSprites(g);
                FrameProfiler.startTimer(11);
                int trackY = bannerY + groundHeight;
                g.setClip(0, bannerY, width, groundHeight);
                trackBackdrop.paint(g, centerX, bannerY, 1024);
                FrameProfiler.stopTimer(11);
                FrameProfiler.startTimer(12);
                for (int stripe = 0; stripe < stripeCount; stripe++) {
                    int row;
                    // Stripe and bar positions are 8.8 fixed point relative to scrollDistance. Row
                    // must lie in 0..viewHeight-1 before it indexes trackCurve.
                    if ((row = (stripeStarts[stripe] - scrollDistance >> 8) + hitLineRow) >= 0 && row < viewHeight) {
                        int rise = trackCurve[row] >> 8;
                        // x is interpolated from nearX at rise 0 (near) to farX at rise
                        // groundHeight (far). Example for the left edge: rise 0 gives 1, rise
                        // groundHeight gives 35, plus trackLeft in both cases.
                        int tx = farX[0] + (nearX[0] - farX[0]) * (groundHeight - rise) / groundHeight + trackLeft;
                        int ex = farX[4] + (nearX[4] - farX[4]) * (groundHeight - rise) / groundHeight + trackLeft;
                        g.setColor(8421504);
                        g.fillRect(tx, trackY - rise, ex - tx, 1);
                    }
                }
                int farWidth = farX[4] - farX[0];
                int nearWidth = nearX[4] - nearX[0];
                for (int bar = 0; bar < itemCount; bar++) {
                    int row = (barStarts[bar] - scrollDistance >> 8) + hitLineRow;
                    int length = barLengths[bar] >> 8;
                    // Bars starting above the view still draw while their tail reaches row 0;
                    // their start then uses trackCurve[0].
                    if (row + length >= 0 && row < viewHeight) {
                        int barFlag;
                        int lane;
                        // lane indexes farX[lane + 1], nearX[lane + 1] and bandSprites[lane].
                        // With five edge entries, lane must stay in 0..3. Flag 0x800 forces
                        // palette 3 but keeps the lane.
                        int pal = lane = (barFlag = barFlags[bar]) & 7;
                        if ((barFlag & 0x800) != 0) {
                            pal = 3;
                        }
                        boolean steer = (barFlag & 0x400) != 0;
                        int endRise = 0;
                        int startRise;
                        if (row >= 0) {
                            startRise = trackCurve[row] >> 8;
                        } else {
                            startRise = trackCurve[0] >> 8;
                        }
                        int depth = groundHeight - startRise;
                        if (length > 0) {
                            int endRow;
                            if ((endRow = row + length) >= viewHeight) {
                                endRow = viewHeight - 1;
                            }
                            if ((endRise = trackCurve[endRow] >> 8) > groundHeight) {
                                endRise = groundHeight;
                            }
                            int cut = 0;
                            // Bars with 0x1000 have their band cut at the rise of row trackIndex +
                            // trackTop, and their head sprite is not drawn.
                            if ((barFlags[bar] & 0x1000) != 0) {
                                cut = trackCurve[trackIndex + trackTop] >> 8;
                            }
                            if (startRise < cut) {
                                startRise = cut;
                            }
                        }
                        int lx1 = farX[lane + 1] + trackLeft;
                        int lx2 = nearX[lane + 1] + trackLeft;
                        int headX = lx1 + (lx2 - lx1) * depth / groundHeight;
                        if (length > 0 && endRise >= startRise) {
                            int x1 = lx1 + (lx2 - lx1) * (groundHeight - endRise) / groundHeight;
                            int x2 = lx1 + (lx2 - lx1) * (groundHeight - startRise) / groundHeight;
                            int shade1 = (endRise * farWidth + (groundHeight - endRise) * nearWidth) * 11 / (groundHeight * nearWidth);
                            int shade2 = (startRise * farWidth + (groundHeight - startRise) * nearWidth) * 11 / (groundHeight * nearWidth);
                            fillColorBand(g, x1, bannerY + groundHeight - endRise, shade1, x2, bannerY + groundHeight - startRise, shade2, pal);
                        }
                        if (row > 0) {
                            int fi;
                            if ((fi = depth * 7 / groundHeight) < 0) {
                                fi = 0;
                            }
                            if (fi >= 6) {
                                fi = 5;
                            }
                            if ((barFlags[bar] & 0x1000) == 0) {
                                bandSprites[lane].paintFrame(g, headX, bannerY + depth, fi, 1536);
                            }
                            if (steer) {
                                int labelY = bannerY + depth;
                                if ((barFlags[bar] & 0x100) != 0) {
                                    barFlags[bar] &= ~0x500;
                                    addPopup(headX, labelY);
                                } else if ((barFlags[bar] & 0x200) != 0) {
                                    barFlags[bar] &= ~0x600;
                                    spawnMany(headX, labelY);
                                } else {
                                    drawMarker(g, headX, labelY);
                                }
                            }
                        }
                    }
                }
                FrameProfiler.stopTimer(12);
                FrameProfiler.startTimer(13);
                g.setClip(0, 0, width, height);
                for (int pad = 0; pad < 3; pad++) {
                    bandSprites[pad + 3].paint(g, padX[pad], bannerY + bottomY, 1536);
                    if ((game.heldKeys & 2 << pad) != 0) {
                        bandSprites[pad + 3].paint(g, padX[pad], bannerY + bottomY - 2, 1536);
                    }
                }
                if (fxFrame > 0) {
                    int ffi = fxFrame - 1;
                    int fw = cannon.getFrameWidth(ffi);
                    int fh = cannon.getFrameHeight(ffi);
                    for (int fx = 0; fx < 3; fx++) {
                        if (fxActive[fx]) {
                            cannon.paintFrame(g, fxX[fx] - (fw >> 1), fxY[fx] - fh, ffi, 0);
                        }
                    }
                    if (++fxFrame > 3) {
                        fxFrame = fxLoops;
                    }
                }
                FrameProfiler.stopTimer(13);
                FrameProfiler.startTimer(14);
                int rightEdge = width - 4;
                GameMenu.selectFont(2);
                int lc = (GameMenu.fontHeight(2) << 1) / 3;
                game.setFontStyle(0);
                int tsx = 0;
                int tsy = 0;
                if (clearTimer > 0) {
                    tsx = randomRange(-1, 2);
                    tsy = randomRange(-1, 2);
                    game.setFontStyle(3);
                }
                // HUD labels are hidden while bannerY equals baseY.
                if (bannerY != baseY) {
                    GameMenu.drawText(g, label, tsx + 4, bannerY + tsy, Graphics.LEFT | Graphics.TOP);
                    GameMenu.drawText(g, String.valueOf(points), tsx + 4, bannerY + tsy + lc, Graphics.LEFT | Graphics.TOP);
                    GameMenu.drawText(g, rightLabel, rightEdge + tsx, bannerY + tsy, Graphics.RIGHT | Graphics.TOP);
                    GameMenu.drawText(g, String.valueOf(scoreMax), rightEdge + tsx, bannerY + tsy + lc, Graphics.RIGHT | Graphics.TOP);
                }
                if (bonusTextTimer > 0) {
                    if (numberDrift > 0) {
                        game.setFontStyle(6);
                    } else if (numberDrift < 0) {
                        game.setFontStyle(5);
                    }
                    GameMenu.drawText(g, String.valueOf(bonusValue), bonusX, bannerY + bonusY + numberDrift, Graphics.HCENTER | Graphics.VCENTER);
                }
                FrameProfiler.stopTimer(14);
                break;
            }
            case 7: {
                if (playing) {
                    markerSprite.paintFrame(g, markerX, markerY + popOffsets[waveIndex], 1, 5120);
                }
                if (markerOpen) {
                    drawMarker(g, popupX, popupY);
                }
                paintSprites(g);
                if (points > 0) {
                    if (blinkTicks > 0) {
                        blinkTicks--;
                    }
                    if ((blinkTicks & 1) == 0) {
                        int ax = width - 8;
                        int ay = 0;
                        GameMenu.selectFont(2);
                        game.setFontStyle(0);
                        if (points >= 100) {
                            ax += randomRange(-1, 2);
                            ay += randomRange(-1, 2);
                            game.setFontStyle(3);
                        }
                        GameMenu.drawText(g, String.valueOf(points), ax, ay, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                break;
            }
            case 8:
            case 9: {
                GameMenu.selectFont(2);
                game.setFontStyle(0);
                if (dialShown) {
                    panelSprite.paint(g, panelX, panelY, 0);
                    panelSprite.paint(g, panelX + (panelW >> 1), panelY, 1);
                    int cx = panelX + (panelW >> 1);
                    int cy = panelY + 18;
                    g.setColor(60, 242, 25);
                    g.fillArc(cx - 11, cy - 11, 22, 22, 180, -dialAngle);
                    int ad;
                    if ((ad = dialAngle) > 90) {
                        ad = 180 - dialAngle;
                    }
                    int a;
                    int ny = GameMenu.sineLookup(a = (ad << 10) / 90) * 11 >> 10;
                    int nx = GameMenu.sineLookup(1024 - a) * 11 >> 10;
                    if (dialAngle < 90) {
                        nx = -nx;
                    }
                    g.setColor(255, 255, 0);
                    drawLineSpan(g, cx, cy, 2, cx + nx, cy - ny, 2);
                }
                if (gaugeLevel > 0) {
                    // This writes state on every frame: gaugeX is reset to bannerY before the gauge
                    // is laid out, so any other value set elsewhere does not survive a render in
                    // phases 8 and 9.
                    gaugeX = bannerY;
                    int gaugeLeft = gaugeX + 5;
                    // gaugeBottom is the bottom of the 55 px gauge; fill, peak and target band are measured
                    // upward from it.
                    int gaugeBottom = barY + 7 + 55;
                    g.setColor(0);
                    g.fillRect(gaugeLeft, gaugeBottom - 55, 6, 55);
                    if (barPeak > barFill) {
                        g.setColor(8323072);
                        g.fillRect(gaugeLeft, gaugeBottom - barPeak, 6, barPeak);
                    }
                    if (gaugeLevel >= 3) {
                        g.setColor(65280);
                    } else {
                        g.setColor(16711680);
                    }
                    g.fillRect(gaugeLeft, gaugeBottom - barFill, 6, barFill);
                    drawFrame(g, gaugeLeft, gaugeBottom - 55, 6, 55);
                    for (int mark = 0; mark < 3; mark++) {
                        gaugeMarkSprite.paint(g, gaugeX, burstY[mark], 0);
                    }
                    if (gaugeLevel >= 2) {
                        g.setColor(65280);
                        g.fillRect(gaugeLeft - 3, gaugeBottom - upperBand, 3, upperBand - lowerBand);
                        g.fillRect(gaugeLeft + 6, gaugeBottom - upperBand, 3, upperBand - lowerBand);
                    }
                    if (roundState >= 4 && roundState <= 6) {
                        GameMenu.selectFont(2);
                        if (scoreDelta > 0) {
                            game.setFontStyle(6);
                            GameMenu.drawText(g, String.valueOf(scoreDelta), endY, gaugeBottom - barPeak + numberDrift, Graphics.VCENTER | Graphics.RIGHT);
                        }
                        if (barValue > 0 || numberDrift == 0) {
                            if (barValue >= 100) {
                                game.setFontStyle(3);
                            } else if (numberDrift > 0) {
                                game.setFontStyle(5);
                            } else {
                                game.setFontStyle(0);
                            }
                            GameMenu.drawText(g, String.valueOf(barValue), endY, gaugeBottom - barPeak - numberDrift, Graphics.VCENTER | Graphics.RIGHT);
                        }
                    }
                }
                if (bonusReady) {
                    int bx = (width << 1) / 3;
                    int af = -1;
                    switch (dialMode) {
                        case 0:
                            dialLarge.paintFrame(g, bx, dialY, 0, 5120);
                            break;
                        case 1:
                            if (dialPhase == 14) {
                                af = 2 + skinIndex;
                                break;
                            }
                            af = 4;
                            break;
                        case 2:
                            af = 5;
                            break;
                        case 3:
                            af = 1;
                            break;
                        case 4:
                            af = 0;
                            break;
                        default:
                            break;
                    }
                    if (af >= 0) {
                        barSprite.paintFrame(g, bx, dialY, af, 5120);
                    }
                }
                if (awaitingPress && playing) {
                    // odometer: three rolling digits, the last one scrolls by sixteenths
                    int v = Math.abs(absAngularVel) * 1600 / GameMenu.frameTable[72];
                    digits[0] = v / 1600;
                    int rest = v % 1600;
                    digits[1] = rest / 160;
                    int fraction = rest % 160;
                    digits[2] = fraction >> 4;
                    digitOffsets[0] = 0;
                    digitOffsets[1] = 0;
                    digitOffsets[2] = fraction % 16;
                    if (digits[2] == 9) {
                        digitOffsets[1] = digitOffsets[2];
                        if (digits[1] == 9) {
                            digitOffsets[0] = digitOffsets[1];
                        }
                    }
                    int yy = panelX + (panelW - 27 >> 1);
                    int boxY = panelY + 18;
                    if (GameCanvas.screenHeight < 128) {
                        boxY = panelY + 5;
                    }
                    GameMenu.drawText(g, label, centerX, boxY, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setColor(0);
                    g.fillRect(yy, boxY, 27, 13);
                    g.setClip(yy, boxY, 27, 13);
                    for (int j = 0; j < 3; j++) {
                        GameMenu.drawText(g, String.valueOf(digits[j]), yy + j * 9 + 3, boxY + 2 - digitOffsets[j], Graphics.TOP | Graphics.LEFT);
                        if (digitOffsets[j] > 2) {
                            GameMenu.drawText(g, String.valueOf((digits[j] + 1) % 10), yy + j * 9 + 3,
                                    boxY + 2 - digitOffsets[j] + 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g.setClip(0, 0, width, height);
                    g.setColor(255, 255, 255);
                    g.fillRect(yy, boxY, 27, 1);
                    g.fillRect(yy, boxY + 13, 28, 1);
                    for (int j = 0; j < 4; j++) {
                        g.fillRect(yy + j * 9, boxY, 1, 13);
                    }
                }
                paintSprites(g);
                if (markerOpen && playing) {
                    drawMarker(g, popupX, popupY);
                }
                if (waitForStartKey && playing && alert) {
                    int face = angularVel > 0 ? 1 : 0;
                    // Inside [1024, 3072) the arrow side is flipped relative to the sign of
                    // angularVel.
                    if (angle >= 1024 && angle < 3072) {
                        face = face == 0 ? 1 : 0;
                    }
                    if (face != 0) {
                        rightArrow.paint(g, aimX, posY - 5, 5120);
                    } else {
                        leftArrow.paint(g, aimX, posY - 5, 5120);
                    }
                }
                if (popupTimer > 0) {
                    if (popupTimer > 1) {
                        popupTimer--;
                    }
                    int popY = posY + GameMenu.fontHeight(2) + 5;
                    game.sprites[2].paintFrame(g, centerX, popY, 20, 0);
                    game.sprites[2].paintFrame(g, centerX, popY - (popupTimer > 1 ? 8 : 5), 21, 0);
                }
                break;
            }
            case 10: {
                backdrop.draw(g, posX, posY, 1536);
                paintSprites(g);
                if (curtainWidth > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, curtainWidth, height);
                    g.fillRect(width - curtainWidth, 0, curtainWidth, height);
                }
                g.setColor(105, 105, 66);
                for (int i = 0; i < hudRects.length; i++) {
                    int[] r = hudRects[i];
                    g.fillRect(originX + r[0], bannerY + r[1], r[2], r[3]);
                }
                // Example: gaugeValue at half of powerMax reveals half of the bar image. powerMax
                // must be nonzero.
                int w = meterFill.getDefaultWidth() * gaugeValue / powerMax;
                g.setClip(originX + 21, 0, w, height);
                meterFill.draw(g, originX + 21, bannerY + 4, 0);
                g.setClip(0, 0, width, height);
                meterFrame.draw(g, originX, bannerY, 0);
                if (flickerOn && playing && !timeUp) {
                    drawIcon(g, pumpArrow, originX + 3, bannerY + 12, 0);
                }
                break;
            }
            case 11: {
                switch (resultState) {
                    case 1:
                    case 2: {
                        int top = bannerY - shakeTable[shakeTimer];
                        int contentY;
                        int titleLineY = (contentY = game.drawWindow(g, originX, top)) + 30;
                        GameMenu.selectFont(2);
                        game.setFontStyle(0);
                        GameMenu.drawText(g, game.getText(112), centerX, titleLineY, Graphics.HCENTER | Graphics.TOP);
                        GameMenu.drawFrame(g, gradeBoxX, contentY + 50);
                        int gradeY = contentY + 51;
                        GameMenu.selectFont(1);
                        game.setFontStyle(2);
                        GameMenu.drawText(g, game.getText(94 + rating), centerX, gradeY, Graphics.HCENTER | Graphics.TOP);
                        int starY = contentY + 78;
                        int starX = width - 60 >> 1;
                        for (int star = 0; star < 5; star++) {
                            int starFrame = star < starsShown ? 1 : 0;
                            game.sprites[2].paintFrame(g, starX, starY, starFrame, 0);
                            starX += 12;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 15: {
                GameMenu.selectFont(1);
                game.setFontStyle(0);
                int msgId;
                if (revealState == 4 && (msgId = phaseScript[phaseScriptPos]) >= 1 && msgId <= 10) {
                    int hLine = GameMenu.fontHeight(1);
                    GameMenu.drawText(g, game.getText(120), 0, height - (hLine << 1), Graphics.LEFT | Graphics.BOTTOM);
                    GameMenu.drawText(g, game.getText(msgId + 102 - 1), 0, height - hLine, Graphics.LEFT | Graphics.BOTTOM);
                }
                if (revealState == 3 && revealTimer > 0) {
                    GameMenu.selectFont(2);
                    game.setFontStyle(0);
                    int size = game.messageLines.size();
                    int lineTop = 77;
                    for (int i = 0; i < size; i++) {
                        GameMenu.drawText(g, (String) game.messageLines.elementAt(i), centerX, lineTop, Graphics.HCENTER | Graphics.TOP);
                        lineTop += 11;
                    }
                }
                break;
            }
            default:
                break;
        }
        FrameProfiler.stopTimer(4);
        FrameProfiler.startTimer(6);
        for (int i = 0; i < 16; i++) {
            int sf;
            if (slotScriptPos[i] > 0 && (sf = slotFrame[i]) >= 0) {
                int x = slotX[i];
                int y = slotY[i];
                int anchor;
                if (slotBig[i]) {
                    anchor = 5120;
                } else {
                    anchor = 1536;
                }
                if (null != slotSprites[i]) {
                    slotSprites[i].paintFrame(g, x, y, sf, anchor);
                }
            }
        }
        if (laneActive) {
            if (boostCharges > 0) {
                int artY = stackY;
                for (int i = 0; i < boostCharges; i++) {
                    sprites[0].draw(g, stackX, artY, 0);
                    artY -= 3;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (flyTimers[i] > 0) {
                    sprites[skinIndex].draw(g, flyX[i], flyY[i], 0);
                }
            }
        }
        FrameProfiler.stopTimer(6);
        FrameProfiler.startTimer(7);
        if (roundState == 1 && phase < 11) {
            if (waitForStartKey && game.sprites[5] != null) {
                int tw = game.sprites[5].getDefaultWidth();
                int th = game.sprites[5].getDefaultHeight();
                for (int y = 0; y < height; y += th) {
                    for (int x = 0; x < width; x += tw) {
                        game.sprites[5].paint(g, x, y, 0);
                    }
                }
            }
            int textX = centerX;
            int ty = titleY - 6;
            if (waitForStartKey && phase == 6) {
                ty >>= 1;
            }
            if (waitForStartKey && phase == 6) {
                ty >>= 1;
            }
            GameMenu.selectFont(2);
            game.setFontStyle(0);
            GameMenu.drawTextStyled(g, game.getText(102 + phase - 1), textX, ty, Graphics.HCENTER | Graphics.TOP, true);
            if (waitForStartKey) {
                boolean keyUp = (stateTimer & 0x200) == 0;
                game.setFontStyle(0);
                switch (phase) {
                    case 1:
                    case 4: {
                        int size = game.messageLines.size();
                        int ty2 = titleY + 10;
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.messageLines.elementAt(i), textX, ty2, Graphics.HCENTER | Graphics.TOP);
                            ty2 += 11;
                        }
                        break;
                    }
                    case 2:
                        leftArrow.paint(g, textX - 5, titleY + 10, 2048);
                        rightArrow.paint(g, textX + 5, titleY + 10, 0);
                        break;
                    case 5: {
                        int ty3 = titleY + 10;
                        leftArrow.paint(g, textX - 5, ty3, 2048);
                        rightArrow.paint(g, textX + 5, ty3, 0);
                        ty3 += 19;
                        GameMenu.drawTextStyled(g, game.getText(161), textX, ty3, Graphics.HCENTER | Graphics.TOP, false);
                        ty3 += 11;
                        ty3 += 11;
                        if (stateTimer / 400 % 3 == 0) {
                            upArrow.paint(g, textX, ty3, 1024);
                        } else {
                            downArrow.paint(g, textX, ty3, 1024);
                        }
                        ty3 += 19;
                        GameMenu.drawTextStyled(g, game.getText(162), textX, ty3, Graphics.HCENTER | Graphics.TOP, false);
                        break;
                    }
                    case 6: {
                        int ty2;
                        int ty4 = ty2 = ty + 10 + 5;
                        int fh = GameMenu.fontHeight(0);
                        int size = game.messageLines.size();
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.messageLines.elementAt(i), textX, ty4, Graphics.HCENTER | Graphics.TOP);
                            ty4 += fh + 1;
                            ty2 += 11;
                        }
                        ty2 += 11;
                        bandSprites[1].paintFrame(g, textX, ty2, 2, 1024);
                        ty2 += bandSprites[1].getFrameHeight(2);
                        GameMenu.drawTextStyled(g, game.getText(166), textX, ty2, Graphics.HCENTER | Graphics.TOP, false);
                        ty2 += 16;
                        fillColorBand(g, textX - 3, ty2, 6, textX - 4, ty2 + 11, 8, 1);
                        ty2 += 11;
                        GameMenu.drawTextStyled(g, game.getText(167), textX, ty2, Graphics.HCENTER | Graphics.TOP, false);
                        GameMenu.drawTextStyled(g, game.getText(168), textX, ty2 + (fh + 1), Graphics.HCENTER | Graphics.TOP, false);
                        break;
                    }
                    case 7: {
                        int size = game.messageLines.size();
                        int ty2 = titleY + 10;
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.messageLines.elementAt(i), textX, ty2, Graphics.HCENTER | Graphics.TOP);
                            ty2 += 11;
                        }
                        ty2 += 5;
                        upArrow.paint(g, textX, ty2, 1024);
                        ty2 += 19;
                        leftArrow.paint(g, textX - 5, ty2, 2048);
                        rightArrow.paint(g, textX + 5, ty2, 0);
                        ty2 += 19;
                        downArrow.paint(g, textX, ty2, 1024);
                        break;
                    }
                    case 8:
                    case 9: {
                        int size = game.messageLines.size();
                        int ty2 = titleY + 10;
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.messageLines.elementAt(i), textX, ty2, Graphics.HCENTER | Graphics.TOP);
                            ty2 += 11;
                        }
                        ty2 += 11;
                        leftArrow.paint(g, textX - 5, ty2, 2048);
                        rightArrow.paint(g, textX + 5, ty2, 0);
                        int keyY = ty2 + leftArrow.getDefaultHeight();
                        game.sprites[2].paintFrame(g, textX, keyY + 8, 20, 0);
                        game.sprites[2].paintFrame(g, textX, keyY + 8 - (keyUp ? 8 : 5), 21, 0);
                        break;
                    }
                    case 10: {
                        int ty2 = titleY + 10;
                        GameMenu.drawTextStyled(g, game.getText(172), textX, ty2, Graphics.HCENTER | Graphics.TOP, false);
                        int iconY = titleY + 27;
                        drawIcon(g, pumpArrow, textX, iconY + 5, 1024);
                        game.sprites[2].paintFrame(g, textX, iconY + 5 - (keyUp ? 8 : 5), 21, 0);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        FrameProfiler.stopTimer(7);
        FrameProfiler.startTimer(8);
        if (outroStarted) {
            int px = resultPanelX;
            int py = resultPanelY;
            int level = 0;
            boolean heavy = false;
            if (needlePos >= 28) {
                level++;
            }
            if (needlePos >= 44) {
                level++;
            }
            if (needlePos >= 65) {
                heavy = true;
            }
            if (heavy) {
                px += (random.nextInt() & 3) - 2;
                py += (random.nextInt() & 3) - 2;
            }
            drawPanel(g, px, py, level);
            drawPointer(g, px, py + 40, needlePos);
            int msgId = phaseScript[phaseScriptPos];
            if (revealState > 0 && msgId >= 1 && msgId <= 10 && (msgId != 7 || gaugeAverage >= GameMenu.frameTable[118])) {
                int hLine = GameMenu.fontHeight(1);
                GameMenu.selectFont(1);
                game.setFontStyle(0);
                GameMenu.drawText(g, game.getText(120), 0, hintY + hLine, Graphics.LEFT | Graphics.TOP);
                GameMenu.drawText(g, game.getText(msgId + 102 - 1), 0, hintY + hLine + hLine, Graphics.LEFT | Graphics.TOP);
            }
        }
        FrameProfiler.stopTimer(8);
        FrameProfiler.startTimer(9);
        int maxLen;
        // The fuse shortens from fuseLength to 0 as elapsed reaches timeLimit, which must be
        // nonzero. A positive length also means remaining time is positive, so level below is
        // never negative.
        if (timeWarning && (maxLen = fuseLength * (timeLimit - elapsed) / timeLimit) > 0) {
            int[] countdownDigits = {1, 2, 3, 0};
            int[] jitterAmounts = {3, 2, 1, 0};
            int level;
            if ((level = (timeLimit - elapsed) / 1000) > 3) {
                level = 3;
            }
            int cx = bombX;
            int cy = bombY;
            int shake;
            if ((shake = jitterAmounts[level]) > 0) {
                cx += randomRange(-shake, shake + 1);
                cy += randomRange(-shake, shake + 1);
            }
            int x = cx + 2;
            int y;
            int clipY = (y = cy + 1) - maxLen;
            g.setClip(0, clipY, width, height);
            // The fuse is tiled upward every fuseStep pixels and clipped at its current top.
            // fuseStep must be positive or this loop never ends.
            for (; y >= clipY; y -= fuseStep) {
                fuseSprite.paint(g, x, y - fuseStep, 0);
            }
            g.setClip(0, 0, width, height);
            bombSprite.paint(g, cx, cy, 0);
            int count;
            if ((count = countdownDigits[level]) > 0) {
                String digit = String.valueOf((char) (count + 48));
                GameMenu.selectFont(2);
                game.setFontStyle(6);
                GameMenu.drawText(g, digit, cx + (bombWidth >> 1), cy + (bombHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            // Once the start delay is used up, two effects spawn at the fuse top on every rendered frame.
            if (startDelay == 0) {
                spawnRandomEffect(x + 1, clipY);
                spawnRandomEffect(x + 2, clipY);
            }
        }
        FrameProfiler.stopTimer(9);
        FrameProfiler.startTimer(10);
        if (messageOn && hasMessage && ((msgFlags & 0x10) == 0 || skinIndex != 0)) {
            GameMenu.selectFont(2);
            game.setFontStyle(msgStyle);
            GameMenu.drawTextStyled(g, message, msgX, msgY, Graphics.HCENTER | Graphics.TOP, messageCentered);
        }
        if (waitForStartKey && roundState != 1) {
            paintMenu(g);
        }
        FrameProfiler.stopTimer(10);
        g.translate(-offsetX, -offsetY);
        FrameProfiler.stopTimer(2);
    }

    // Reads the next state from the script and sets it up; state 7 is skipped
    // while the score is below its threshold.
    private void advanceState() {
        // Only case 7 reaches the continue at the end of its case, when gaugeAverage is below its
        // threshold; that pass consumes a script entry and sets nothing up, so the next entry is
        // read. Every other path leaves through the return after the switch.
        while (true) {
            phase = phaseScript[phaseScriptPos++];
            roundState = 1;
            waitForStartKey = false;
            stateTimer = 0;
            gridShown = false;
            timeWarning = true;
            timerRunning = true;
            outroStarted = false;
            scrollY = 0;
            bobOffset = 0;
            timeLimit = 3000;
            elapsed = 0;
            startDelay = 0;
            timeUp = false;
            phaseDone = false;
            playing = false;
            curtainWidth = 0;
            posY = GameMenu.groundY;
            posX = centerX;
            targetPosX = -1;
            titleY = titleStartY;
            bombShownX = 5;
            bombHiddenX = -4 - bombWidth;
            bombX = bombHiddenX;
            bombY = baseline - 5 - bombHeight;
            fuseLength = centerY;
            boostCharges = counter;
            for (int i = 0; i < 4; i++) {
                flyTimers[i] = 0;
            }
            int spriteW = sprites[0].getDefaultWidth();
            int spriteH = sprites[0].getDefaultHeight();
            grabOffsetX = spriteW >> 1;
            grabOffsetY = spriteH >> 1;
            stackX = width - spriteW;
            stackY = baseline - spriteH;
            score = -1;
            levelIndex = 0;
            wasLow = false;
            currentTrack = 0;
            trackPos = 0;
            scriptPos = -1;
            setTrack(1);
            clearMessage();
            if (GameCanvas.reducedSound && phase != 6) {
                game.stopMusic(false);
            }
            switch (phase) {
                case 4:
                    {
                        clearTiles();
                        timeLimit = GameMenu.frameTable[91] * 1000;
                        runTime = GameMenu.frameTable[92];
                        gaugeSpeed = GameMenu.frameTable[94];
                        gaugePauseTime = GameMenu.frameTable[96];
                        playCue(4, 160);
                        backdrop = Sprite.createSprite(23);
                        backdrop.applyCommands();
                        gaugeMargin = backdrop.getDefaultWidth() >> 1;
                        gaugeMarkerX = centerX;
                        originX = width - 69 >> 1;
                        baseY = -18;
                        bannerY = -18;
                        endY = 2;
                        gaugeValue = 0;
                        barValue = 0;
                        scoreDelta = 0;
                        numberDrift = 0;
                        flickerOn = true;
                        flickerTimer = 0;
                        pumpArrow = -1;
                        pickPumpKey();
                        setTrack(2);
                        gaugeState = 0;
                        if (laneActive) {
                            // Each even index holds a position and the odd index after it a value.
                            // Here they are the quarter points of width - gaugeMargin, jittered by up
                            // to width/12. For example width 240 and gaugeMargin 20 give 55, 110 and
                            // 165, each within ±20.
                            for (int i = 0; i < 3; i++) {
                                int range = width / 12;
                                markers[i << 1] = ((width - gaugeMargin) * (i + 1) >> 2) + randomRange(-range, range);
                                markers[(i << 1) + 1] = 1;
                            }
                            markers[6] = 999999999;
                            popupY = posY;
                        }
                        dialAngle = 0;
                        gaugeDirection = 0;
                        gaugePause = 0;
                        firstGauge = 0;
                        secondGauge = 0;
                        gauge = 0;
                        setScoreAndNotify(gauge, 0);
                        break;
                    }
                case 5:
                    {
                        clearTiles();
                        timeLimit = GameMenu.frameTable[83] * 1000;
                        inputAccel = GameMenu.frameTable[84];
                        driftAccel = GameMenu.frameTable[85];
                        deadZone = GameMenu.frameTable[86] * 100;
                        chargeRange = GameMenu.frameTable[87] * 100;
                        chargeRate = GameMenu.frameTable[88];
                        burnBonus = GameMenu.frameTable[89];
                        burnRate = GameMenu.frameTable[90];
                        // (nextInt() & 1) is 0 or 1, so this is -100 or +100 with equal odds, and
                        // gaugeValue becomes -400 or +400.
                        gaugeVelocity = (random.nextInt() & 1) * 200 - 100;
                        gaugeValue = 4 * gaugeVelocity;
                        points = 0;
                        playCue(5, 163);
                        originX = width - 72 >> 1;
                        sideWidth = 41;
                        hudOffsetY = 16;
                        bannerY = baseY = -(54 + hudOffsetY + 2);
                        endY = 0;
                        lineY = hudOffsetY >> 1;
                        headerBottom = hudOffsetY + 54 - 5;
                        lineX1 = 7;
                        lineX2 = sideWidth - 7;
                        lineEndX2 = width - sideWidth + 7;
                        lineEndX1 = centerX;
                        setTrack(2);
                        if (laneActive) {
                            for (int i = 0; i < 3; i++) {
                                // Quarter points of timeLimit, jittered by ±1600, each followed by
                                // start + 1000. For example timeLimit 30000 gives 7500, 15000 and
                                // 22500, and the end marker is 60000.
                                markers[i << 1] = (timeLimit * (i + 1) >> 2) + randomRange(-1600, 1600);
                                markers[(i << 1) + 1] = markers[i << 1] + 1000;
                            }
                            markerIndex = 0;
                            markers[6] = timeLimit << 1;
                            popupX = centerX - grabOffsetX;
                            popupY = hudOffsetY;
                        }
                        burnRemaining = 0;
                        chargeAmount = 0;
                        buttonBits = 0;
                        lastAnim = -1;
                        lastTiltStep = -1;
                        break;
                    }
                case 6:
                    {
                        clearTiles();
                        int modeStep = mode;
                        if (modeStep > 1) {
                            modeStep -= 2;
                        }
                        int minScale = GameMenu.frameTable[63];
                        timeScale = minScale + ((GameMenu.frameTable[64] - minScale) * modeStep >> 2);
                        holdUnit = GameMenu.frameTable[66];
                        hitWindow = GameMenu.frameTable[69];
                        baseReward = GameMenu.frameTable[70];
                        holdRate = GameMenu.frameTable[71];
                        hitWindow <<= 1;
                        bandSprites = new Sprite[6];
                        trackBackdrop = Sprite.createSprite(24);
                        trackBackdrop.applyCommands();
                        groundHeight = trackBackdrop.getDefaultHeight();
                        trackLeft = width - trackBackdrop.getDefaultWidth() >> 1;
                        for (int i = 0; i < 3; i++) {
                            bandSprites[i] = Sprite.createSprite(25 + (i << 1));
                            bandSprites[i + 3] = Sprite.createSprite(26 + (i << 1));
                        }
                        Sprite.refreshSprites(bandSprites, 0, 5);
                        int totalH = skyHeight + groundBandHeight;
                        trackBottom = height;
                        int trackGap = trackBottom - groundHeight;
                        bobOffset = trackGap - totalH;
                        if (trackGap < 47) {
                            bobOffset += 47 - trackGap + height / 100;
                        }
                        timeScale = timeScale * groundHeight / 112;
                        originX = 0;
                        bannerY = baseY = height;
                        endY = trackGap;
                        trackTop = bandSprites[0].getFrameHeight(5);
                        farHeadHeight = bandSprites[0].getFrameHeight(0);
                        trackCurve = new int[4 * groundHeight];
                        padX = new int[3];
                        laneSlopes = new int[5];
                        int xSpan = nearX[4] - nearX[0];
                        int ySpan = farX[4] - farX[0];
                        int pos = 0;
                        int count = 0;
                        int row = 0;
                        scrollTarget = groundHeight + trackTop + farHeadHeight;
                        // Builds the fixed-point row offsets of the perspective track
                        while (pos < scrollTarget << 8) {
                            trackCurve[count] = pos;
                            // The step is in fixed point with 8 fractional bits, i.e. 256 = one
                            // row. At row == trackTop it is exactly 256. It shrinks linearly to
                            // ySpan/xSpan of a row at trackTop + groundHeight, which is
                            // 46*256/116 = 101 with these tables. Rows above trackTop give steps
                            // over 256, so entries crowd together toward the bottom of the track.
                            pos += (xSpan + (ySpan - xSpan) * (row - trackTop) / groundHeight << 8) / xSpan;
                            row = pos >> 8;
                            count++;
                        }
                        viewHeight = count;
                        trackIndex = 16;
                        // Rebases the table so that view line trackTop maps to 0; earlier lines
                        // become negative. hitLineRow is the first line at or past 16 rows (16
                        // << 8 = 4096).
                        int startPos = trackCurve[trackTop];
                        hitLineRow = 0;
                        for (int i = 0; i < viewHeight; i++) {
                            trackCurve[i] -= startPos;
                            if (hitLineRow == 0 && trackCurve[i] >= trackIndex << 8) {
                                hitLineRow = i;
                            }
                        }
                        bottomY = groundHeight - trackIndex;
                        bonusY = bottomY + (bandSprites[3].getDefaultHeight() >> 1);
                        for (int i = 0; i < 3; i++) {
                            // farX holds the lane x at the top of the backdrop and nearX the
                            // x at the bottom. This takes lanes 1..3 at row bottomY, e.g. top
                            // 44, bottom 25, groundHeight 112 and bottomY 96 give 44 +
                            // (-19*96/112) = 44 - 16 = 28.
                            int topX = farX[i + 1] + trackLeft;
                            int bottomX = nearX[i + 1] + trackLeft;
                            padX[i] = topX + (bottomX - topX) * bottomY / groundHeight;
                        }
                        for (int i = 0; i < 5; i++) {
                            // The x change per row of lane i, from its top x (farX) to its
                            // bottom x (nearX), is kept with 19 fractional bits (<< 3 << 16).
                            // For lane 0 the change is 1 - 35 = -34 over groundHeight rows.
                            laneSlopes[i] = (nearX[i] - farX[i] << 3 << 16) / groundHeight;
                        }
                        songTime = 0;
                        playCue(6, 165);
                        itemCount = 0;
                        GameMenu.songData.load(trackId);
                        int slotBase = 12 * (5 - modeStep);
                        int barTotal = 0;
                        int itemTotal = 0;
                        // The first pass only counts, to size the arrays; the second pass must
                        // apply the same kind and slot tests. A kind-1 entry with code 0 is a
                        // stripe. Codes slotBase..slotBase+2 open slots 0..2, and a kind-2 entry
                        // with the same code closes that slot into one item.
                        for (int i = 0; i < GameMenu.songData.eventCount; i++) {
                            if (GameMenu.songData.channels[i] == 1) {
                                byte code = GameMenu.songData.params[i];
                                int slot;
                                if (code == 0) {
                                    barTotal++;
                                    slot = -1;
                                } else {
                                    slot = code - slotBase;
                                }
                                if (slot >= 0 && slot < 3) {
                                    itemTotal++;
                                }
                            }
                        }
                        stripeStarts = new int[barTotal];
                        barStarts = new int[itemTotal];
                        barFlags = new int[itemTotal];
                        barLengths = new int[itemTotal];
                        int[] slotStarts = new int[3];
                        int lengthSum = 0;
                        itemCount = 0;
                        stripeCount = 0;
                        for (int i = 0; i < GameMenu.songData.eventCount; i++) {
                            if (GameMenu.songData.channels[i] == 1) {
                                byte code = GameMenu.songData.params[i];
                                int slot;
                                if (code == 0) {
                                    // Stripe and item positions all take the same
                                    // times-timeScale/4 scaling.
                                    stripeStarts[stripeCount] = GameMenu.songData.timestamps[i] * timeScale >> 2;
                                    stripeCount++;
                                    slot = -1;
                                } else {
                                    slot = code - slotBase;
                                }
                                if (slot >= 0 && slot < 3) {
                                    slotStarts[slot] = GameMenu.songData.timestamps[i];
                                }
                            }
                            int endSlot;
                            if (GameMenu.songData.channels[i] == 2 && (endSlot = GameMenu.songData.params[i] - slotBase) >= 0 && endSlot < 3) {
                                int end = GameMenu.songData.timestamps[i];
                                barFlags[itemCount] = endSlot;
                                barStarts[itemCount] = slotStarts[endSlot] * timeScale >> 2;
                                int length = end - slotStarts[endSlot];
                                if (length < 350) {
                                    length = 0;
                                }
                                barLengths[itemCount] = length * timeScale >> 2;
                                lengthSum += length;
                                itemCount++;
                            }
                        }
                        // Worked example: with 10 items, baseReward 50, lengthSum 20480 (>> 10
                        // gives 20), holdRate 3 and holdUnit 60, target = 500 + 20*3*100/60 =
                        // 600.
                        int target = itemCount * baseReward + (lengthSum >> 10) * holdRate * 100 / holdUnit;
                        stageTwoTarget = 99999999;
                        stageOneTarget = (target - 20) / 50 * 50;
                        scoreMax = stageOneTarget;
                        clearCount = modeStep + 180;
                        stageIndex = 0;
                        clearTimer = 0;
                        if (itemCount > 0) {
                            // Ends at the tail of the last item plus hitLineRow shifted by 8
                            // bits; with no items a fixed 100 is used.
                            songLength = barStarts[itemCount - 1] + barLengths[itemCount - 1] + (hitLineRow << 8);
                        } else {
                            songLength = 100;
                        }
                        // Both passes above read songData, so it is cleared only after them.
                        GameMenu.songData.clear();
                        if (laneActive && itemCount > 0) {
                            // Marks the items at the quarter indices, e.g. with 8 items it marks
                            // 2, 4 and 6. With 4 to 7 items the step is 1, and with fewer the step
                            // is 0 and every mark falls on item 0; with no items nothing is marked.
                            int step = itemCount >> 2;
                            for (int i = 1; i < 4; i++) {
                                barFlags[step * i] |= 0x400;
                            }
                        }
                        flashLevel = 1000;
                        game.resetKeys();
                        timeWarning = false;
                        timerRunning = false;
                        game.syncPromptPending = true;
                        points = 0;
                        hitCount = 0;
                        bonusValue = 0;
                        bonusTextTimer = 0;
                        label = game.getText(178);
                        rightLabel = game.getText(179);
                        setTrack(2);
                        missedBonus = 0;
                        game.clearKeys();
                        break;
                    }
                case 7:
                    if (gaugeAverage >= GameMenu.frameTable[118]) {
                        timeLimit = GameMenu.frameTable[105] * 1000;
                        dropTicks = GameMenu.frameTable[107];
                        timeBonus = GameMenu.frameTable[108];
                        bonusDecay = GameMenu.frameTable[109];
                        bonusStep = GameMenu.frameTable[106];
                        cursorSpeedLimit = GameMenu.frameTable[119];
                        cursorAccel = GameMenu.frameTable[120];
                        cursorFriction = GameMenu.frameTable[121];
                        jitter = GameMenu.frameTable[122];
                        dropSpeed = GameMenu.frameTable[123];
                        minDelay = GameMenu.frameTable[124];
                        maxDelay = GameMenu.frameTable[125];
                        gridShown = true;
                        playCue(7, 164);
                        assignTiles(100, 0, 0);
                        spawnTimer = maxDelay;
                        boardOffsetY = 12;
                        minCursorX = cellToX(0) << 8;
                        minCursorY = cellToY(0) << 8;
                        maxCursorX = cellToX(gridColumns - 1) << 8;
                        maxCursorY = cellToY(gridRows - 1) << 8;
                        velocityX = 0;
                        velocityY = 0;
                        points = 0;
                        storeRandomNode(0, 1, 3);
                        storeRandomNode(1, 0, 2);
                        storeRandomNode(2, 0, 1);
                        storeRandomNode(3, 1, 0);
                        storeRandomNode(4, 2, 0);
                        storeRandomNode(5, 3, 1);
                        storeRandomNode(6, 3, 2);
                        storeRandomNode(7, 2, 3);
                        placeStart();
                        selectNode(0);
                        for (int i = 0; i < 3; i++) {
                            markers[i << 1] = (timeLimit * (i + 1) >> 2) + randomRange(-1600, 1600);
                            markers[(i << 1) + 1] = markers[i << 1] + 4000;
                        }
                        markerIndex = 0;
                        markers[6] = timeLimit << 1;
                        markerSprite = Sprite.createSpriteWithFlags(31, 0);
                        markerSprite.applyCommands();
                        game.clearKeys();
                        break;
                    }
                    continue;
                case 8:
                case 9:
                    {
                        clearTiles();
                        playCue(8, 171);
                        dialShown = false;
                        gaugeLevel = 0;
                        bonusReady = false;
                        panelSprite = Sprite.createSpriteWithFlags(20, 8192);
                        panelSprite.applyCommands();
                        gaugeMarkSprite = Sprite.createSprite(21);
                        gaugeMarkSprite.applyCommands();
                        barSprite = Sprite.createSpriteWithFlags(22, 32);
                        barSprite.applyCommands();
                        barSprite.setFrameCacheSize(1);
                        dialLarge = Sprite.createSpriteWithFlags(0, 32);
                        dialLarge.applyCommands();
                        barY = width - 69 >> 1;
                        endY = width - 24;
                        baseY = width + 2;
                        panelW = panelSprite.getDefaultWidth();
                        panelW <<= 1;
                        panelX = width - panelW >> 1;
                        panelY = panelSprite.getDefaultHeight();
                        bonusBand = GameMenu.frameTable[73];
                        for (int i = 0; i < 3; i++) {
                            gaugeLevels[i] = GameMenu.frameTable[i + 80];
                            // Maps a 0..100 level onto a 55-pixel span from the right: 100 lands
                            // at barY + 7, 0 at barY + 62. The bands below use the same 55/100
                            // scale.
                            burstY[i] = barY + 7 + (100 - gaugeLevels[i]) * 55 / 100;
                            burstVel[i] = -4;
                        }
                        gaugeLevels[3] = 100;
                        burstIndex = -1;
                        timeLimit = GameMenu.frameTable[56] * 1000;
                        heading = GameMenu.frameTable[57];
                        if ((random.nextInt() & 1) == 0) {
                            heading = 4096 - heading;
                        }
                        pendulumGravity = GameMenu.frameTable[58];
                        steerDamp = GameMenu.frameTable[59];
                        steerGain = GameMenu.frameTable[60];
                        maxAngularVel = GameMenu.frameTable[61];
                        popVel = GameMenu.frameTable[78] << 8;
                        popAccel = GameMenu.frameTable[126];
                        popVelFixed = 0;
                        upperBand = GameMenu.frameTable[127] * 55 / 100;
                        lowerBand = GameMenu.frameTable[128] * 55 / 100;
                        angularVel = 0;
                        levelCounter = 0;
                        levelUp = true;
                        resetCar();
                        alert = false;
                        animSignal = false;
                        short[] frame = bodyFrames[0];
                        carBaseX = posX - frame[0] + frame[4];
                        carBaseY = posY - frame[1] + frame[5];
                        carScale = posY - carBaseY >> 1;
                        carBaseY -= carScale >> 1;
                        aimX = carBaseX;
                        if (laneActive) {
                            for (int i = 0; i < 3; i++) {
                                markers[i << 1] = (timeLimit * (i + 1) >> 2) + randomRange(-1600, 1600);
                                markers[(i << 1) + 1] = markers[i << 1] + 1000;
                            }
                            markerIndex = 0;
                            markers[6] = timeLimit << 1;
                            popupX = carBaseX - grabOffsetX;
                            popupY = carBaseY - grabOffsetY - (carScale << 1);
                        }
                        dialPhase = -1;
                        popupTimer = 0;
                        barValue = 0;
                        scoreDelta = 0;
                        numberDrift = 0;
                        break;
                    }
                case 10:
                    {
                        clearTiles();
                        timeLimit = GameMenu.frameTable[99] * 1000;
                        decelRate = GameMenu.frameTable[74];
                        boostBase = GameMenu.frameTable[102];
                        boostRange = GameMenu.frameTable[103];
                        boostInterval = GameMenu.frameTable[100];
                        boostPerCharge = GameMenu.frameTable[101];
                        if (GameCanvas.slowKeypress) {
                            decelRate = 25;
                        }
                        playCue(9, 173);
                        meterFrame = Sprite.createSprite(38);
                        meterFrame.applyCommands();
                        meterFill = Sprite.createSprite(39);
                        meterFill.applyCommands();
                        originX = width - meterFrame.getDefaultWidth() >> 1;
                        int meterH = meterFrame.getDefaultHeight();
                        endY = 2;
                        bannerY = baseY = 0 - meterH - 2;
                        backdrop = Sprite.createSprite(23);
                        backdrop.applyCommands();
                        blankBackground = true;
                        curtainWidth = centerX;
                        gaugeValue = 0;
                        flickerOn = true;
                        flickerTimer = 0;
                        pumpArrow = -1;
                        pickPumpKey();
                        setTrack(2);
                        boostState = 0;
                        // boostCharges was copied from counter at the top of the loop; a positive
                        // value starts this phase in boostState 2.
                        if (boostCharges > 0) {
                            boostState = 2;
                        }
                        break;
                    }
                case 11:
                    {
                        // The thresholds are checked from highest down, e.g. needleTarget 50 gives rating
                        // 3 and anything under 28 gives 0.
                        rating = needleTarget >= 65 ? 5 : needleTarget >= 52 ? 4 : needleTarget >= 44 ? 3 : needleTarget >= 36 ? 2 : needleTarget >= 28 ? 1 : 0;
                        if (rating >= 3 && mode - 2 >= game.progress) {
                            game.progress++;
                        }
                        gridShown = true;
                        timeWarning = false;
                        timerRunning = false;
                        int high = 0;
                        // Splits 100 by gaugeAverage: 0 gives low 100, 50 gives low 33, high 33 and
                        // middle 34, and 100 gives high 100. Between 25 and 75 both ends take a
                        // share.
                        if (gaugeAverage > 25) {
                            high = (gaugeAverage - 25) * 100 / 75;
                        }
                        int low = 0;
                        if (gaugeAverage < 75) {
                            low = (75 - gaugeAverage) * 100 / 75;
                        }
                        assignTiles(low, 100 - low - high, high);
                        timeLimit = GameMenu.frameTable[21];
                        gridShown = true;
                        timeWarning = false;
                        timerRunning = false;
                        originX = width - panelWidth;
                        bannerY = baseline - panelHeight;
                        resultState = 1;
                        modeTimer = 0;
                        game.loadAsset(35);
                        game.loadAsset(36);
                        int menuW = game.sprites[3].getDefaultWidth();
                        originX = width - menuW >> 1;
                        endY = 0;
                        bannerY = baseY = height + 2;
                        gradeBoxX = width - 113 >> 1;
                        starsShown = 0;
                        boostCharges = 0;
                        boostState = 0;
                        break;
                    }
                case 15:
                    {
                        roundState = 3;
                        revealState = 0;
                        int high = 0;
                        if (gaugeAverage > 25) {
                            high = (gaugeAverage - 25) * 100 / 75;
                        }
                        int low = 0;
                        if (gaugeAverage < 75) {
                            low = (75 - gaugeAverage) * 100 / 75;
                        }
                        assignTiles(low, 100 - low - high, high);
                        if (phase == 15) {
                            game.loadAsset(34);
                            revealTimer = 0;
                            for (int i = 0; i < cellCount; i++) {
                                if (cellState[i] != 0) {
                                    cellState[i] |= 0x400;
                                }
                            }
                            revealedCells = 0;
                            // For example mode 2 and percent 60 give 5*60/100 = 3 cells, and
                            // revealTime = 6 + (30 + 14 + 7)/4 = 18. The result never goes below
                            // 1.
                            maxCells = (mode << 1) + 1;
                            maxCells = maxCells * percent / 100;
                            if (maxCells < 1) {
                                maxCells = 1;
                            }
                            revealTime = 6 + (30 + (maxCells >> 1) * 14 + 7) / 4;
                        } else {
                            computeDirection(GameMenu.frameTable[22], GameMenu.frameTable[23], previousAverage, gaugeAverage);
                        }
                        timeLimit = GameMenu.frameTable[21];
                        gridShown = true;
                        timeWarning = false;
                        timerRunning = false;
                        originX = width - panelWidth;
                        bannerY = baseline - panelHeight;
                        break;
                    }
                default:
                    break;
            }
            // Phases 7, 11 and 15 set gridShown and skip this. Any other phase either plays
            // animation 45 once, consuming anim45Pending, or loads the next track.
            if (!gridShown) {
                if (anim45Pending) {
                    anim45Pending = false;
                    startAnim(45, false);
                } else {
                    loadNextTrack();
                }
            }
            Sprite.closeStream();
            bodySprite.setFrameCacheSize(4);
            effectLayer.setFrameCacheSize(4);
            itemSprite.setFrameCacheSize(3);
            if (waitForStartKey) {
                game.setLeftLabel(17);
            }
            return;
        }
    }

    /**
     * Adds the clamped gauge to the running total and recomputes the
     * average, keeping the previous average.
     */
    private void updateAverage() {
        int current = clampGauge();
        gaugeSum += current;
        gaugeSamples++;
        previousAverage = gaugeAverage;
        gaugeAverage = gaugeSum / gaugeSamples;
    }

    private int clampGauge() {
        if (gauge < 0) {
            gauge = 0;
        }
        if (gauge > 100) {
            gauge = 100;
        }
        return gauge;
    }

    /** Paints the sprite for state 1..4 at (x, y). */
    private void drawIcon(Graphics g, int direction, int x, int y, int align) {
        switch (direction) {
            case 1:
                upArrow.paint(g, x, y, align);
                break;
            case 2:
                downArrow.paint(g, x, y, align);
                break;
            case 3:
                leftArrow.paint(g, x, y, align);
                break;
            case 4:
                rightArrow.paint(g, x, y, align);
                break;
        }
    }

    /** Releases the remaining overlay sprites. */
    private void clearSprites() {
        this.meterFrame = null;
        this.meterFill = null;
        this.backdrop = null;
    }

    /**
     * Picks a random slot (1..4) that differs from the current one and
     * caches its table value in {@link #pumpKey}.
     */
    private void pickPumpKey() {
        int old;
        // pumpArrow holds the slot plus one (1..4), so an initial 0 never matches and the first
        // pick is taken. After that the loop repeats until the slot changes.
        do {
            old = this.pumpArrow;
            // Mask with 3 so the choice stays inside the table's range.
            int slot = random.nextInt() & 3;
            this.pumpArrow = slot + 1;
            this.pumpKey = pumpKeys[slot];
        } while (this.pumpArrow == old);
        this.blinksLeft = 999999;
    }

    /**
     * Draws a jittered three-segment zig-zag between two points: the two
     * inner points get a random offset that scales with the distance, and
     * a marker sprite is painted at each end.
     */
    private void drawBezier(Graphics g, int srcX, int srcY, int destX, int destY) {
        int dx = destX - srcX;
        int dy = destY - srcY;
        int c1x = srcX + dx / 3;
        int c2x = destX - dx / 3;
        int c1y = srcY + dy / 3;
        int c2y = destY - dy / 3;
        // Approximate length: the longer axis plus half the shorter one.
        int noise = (Math.abs(dx) > Math.abs(dy)
                ? Math.abs(dx) + (Math.abs(dy) >> 1)
                : Math.abs(dy) + (Math.abs(dx) >> 1)) / 6;
        c1x += randomRange(-noise, noise + 1);
        c2x += randomRange(-noise, noise + 1);
        c1y += randomRange(-noise, noise + 1);
        c2y += randomRange(-noise, noise + 1);
        g.setColor(randomRange(100, 255), 255, 255);
        drawLineSpan(g, srcX, srcY, 2, c1x, c1y, 2);
        drawLineSpan(g, c1x, c1y, 2, c2x, c2y, 2);
        drawLineSpan(g, c2x, c2y, 2, destX, destY, 2);
        int halfW = bannerSprite.getFrameWidth(0) >> 1;
        int halfH = bannerSprite.getFrameHeight(0) >> 1;
        // The two end markers show opposite frames.
        bannerSprite.paintFrame(g, srcX - halfW, srcY - halfH, skinIndex, 0);
        bannerSprite.paintFrame(g, destX - halfW, destY - halfH, skinIndex ^ 1, 0);
    }

    /**
     * Lets the owner release its images, then drops the band sprites and
     * the tables that belong to them.
     */
    private void releaseResources() {
        game.endRhythmPhase();
        this.trackBackdrop = null;
        if (bandSprites != null) {
            for (int i = 0; i < 3; i++) {
                bandSprites[i] = null;
            }
        }
        this.bandSprites = null;
        this.trackCurve = null;
        this.padX = null;
        this.laneSlopes = null;
    }

    /**
     * Fills a trapezoid row by row, from width w1 centred on x1 at row y1
     * to width w2 centred on x2 at row y2: a left edge pixel, the inner span
     * and a right edge pixel, each in its colour from the chosen triple of
     * bandColors. The edges are stepped in 24.8 fixed point.
     */
    private static void fillColorBand(Graphics g, int x1, int y1, int w1, int x2, int y2, int w2, int colorSet) {
        int dy = y2 - y1;
        int leftStart = (x1 << 8) + 0x80 - (w1 << 7);
        int rightStart = leftStart + (w1 << 8);
        int leftEnd = (x2 << 8) + 0x80 - (w2 << 7);
        int rightEnd = leftEnd + (w2 << 8);
        int slopeLeft = 0;
        int slopeRight = 0;
        if (dy > 0) {
            slopeLeft = (leftEnd - leftStart) / dy;
            slopeRight = (rightEnd - rightStart) / dy;
        }
        for (int y = y1; y < y2; y++) {
            int left = leftStart >> 8;
            int right = rightStart >> 8;
            g.setColor(bandColors[colorSet * 3]);
            g.fillRect(left, y, 1, 1);
            g.setColor(bandColors[colorSet * 3 + 1]);
            g.fillRect(left + 1, y, right - left - 1, 1);
            g.setColor(bandColors[colorSet * 3 + 2]);
            g.fillRect(right, y, 1, 1);
            leftStart += slopeLeft;
            rightStart += slopeRight;
        }
    }

    /**
     * Draws a 2 px thick line by marching along whichever axis is longer and
     * filling the perpendicular span at each step. Endpoints may be given in
     * either order. The width is fixed; size and endSize are not read.
     */
    private void drawLineSpan(Graphics g, int x1, int y1, int size, int x2, int y2, int endSize) {
        if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
            int x = x1;
            while (x2 - x < 0) {
                int sy = y2;
                int sx = x2;
                y2 = y1;
                x2 = x;
                y1 = sy;
                x = sx;
            }
            int pos1 = (y1 << 8) + 0x80 - 256;
            int pos1Right = pos1 + 512;
            int pos2 = (y2 << 8) + 0x80 - 256;
            int pos2Right = pos2 + 512;
            int slopeLeft = 0;
            int slopeRight = 0;
            if (x2 - x > 0) {
                slopeLeft = (pos2 - pos1) / (x2 - x);
                slopeRight = (pos2Right - pos1Right) / (x2 - x);
            }
            while (x < x2) {
                g.fillRect(x, pos1 >> 8, 1, pos1Right - pos1 >> 8);
                pos1 += slopeLeft;
                pos1Right += slopeRight;
                x++;
            }
        } else {
            int x = x1;
            int y = y1;
            while (y2 - y < 0) {
                int sy = y2;
                y2 = y;
                y = sy;
                int sx = x2;
                x2 = x;
                x = sx;
            }
            int pos1 = (x << 8) + 0x80 - 256;
            int pos1Right = pos1 + 512;
            int pos2 = (x2 << 8) + 0x80 - 256;
            int pos2Right = pos2 + 512;
            int slopeLeft = 0;
            int slopeRight = 0;
            if (y2 - y > 0) {
                slopeLeft = (pos2 - pos1) / (y2 - y);
                slopeRight = (pos2Right - pos1Right) / (y2 - y);
            }
            while (y < y2) {
                g.fillRect(pos1 >> 8, y, pos1Right - pos1 >> 8, 1);
                pos1 += slopeLeft;
                pos1Right += slopeRight;
                y++;
            }
        }
    }

    /** Releases sprite resource 31 and drops the car sprite. */
    private void resetSprite() {
        Sprite.releaseFrameData(31);
        this.markerSprite = null;
    }

    /**
     * Picks the player's starting cell: searches outward in both directions
     * from cellCount - gridColumns / 2 for the nearest open cell (flag bit
     * 0x100), places the player there and starts animation 6.
     */
    private void placeStart() {
        // The search stops only at an open cell, so one must exist at center ± offset inside
        // cellState. At each distance the + side is tried first.
        int center = cellCount - (gridColumns >> 1);
        int offset = 0;
        while (true) {
            startCell = center + offset;
            if ((cellState[startCell] & 256) != 0) {
                break;
            }
            startCell = center - offset;
            if ((cellState[startCell] & 256) != 0) {
                break;
            }
            offset++;
        }
        storeCellPosition(startCell);
        this.animStartX = this.cellPosX;
        this.posX = animStartX;
        this.cursorX = this.posX << 8;
        this.animStartY = height + (boardOffsetY << 1);
        this.posY = animStartY;
        this.cursorState = 0;
        this.dropTimer = 0;
        this.cursorY = this.posY << 8;
        this.velocityY = -cursorSpeedLimit;
        startAnim(6, true);
    }

    /**
     * Stores the screen position of a cell index in cellPosX and cellPosY: the
     * row is the index divided by the row length {@link #gridColumns}.
     */
    private void storeCellPosition(int index) {
        // E.g. gridColumns 10 and index 23 give row 2, column 3: x = boardLeft + 42, y = boardTop
        // + 36 + boardOffsetY.
        int row = index / gridColumns;
        this.cellPosX = cellToX(index - row * gridColumns);
        this.cellPosY = cellToY(row) + boardOffsetY;
    }

    /** Grid-to-screen mapping. */
    private int cellToX(int col) {
        return boardLeft + col * 14;
    }

    private int cellToY(int row) {
        return boardTop + row * 18;
    }

    /** Screen-to-grid mapping: the index of the cell nearest to (x, y). */
    private int cellAt(int x, int y) {
        int col = (x - boardLeft + 7) / 14;
        return (y - boardTop + 9) / 18 * gridColumns + col;
    }

    /**
     * Stores in nodeCells[slot] a random open cell (flag bit 0x100) from
     * quarter quarterX of the columns and quarter quarterY of the rows,
     * widening the range after every four failed tries.
     */
    private void storeRandomNode(int slot, int quarterX, int quarterY) {
        // The upper bounds round up, e.g. gridColumns 10 and quarterX 1 give columns 2 to 5.
        int loX = (quarterX * gridColumns) >> 2;
        int hiX = (((quarterX + 1) * gridColumns) + 3) >> 2;
        int loY = (quarterY * gridRows) >> 2;
        int hiY = (((quarterY + 1) * gridRows) + 3) >> 2;
        int result = -1;
        while (result < 0) {
            for (int attempt = 0; attempt < 4; attempt++) {
                int nx = randomRange(loX, hiX);
                int ny = randomRange(loY, hiY);
                int idx = nx + ny * gridColumns;
                if ((cellState[idx] & 256) != 0) {
                    result = idx;
                    break;
                }
            }
            if (result < 0) {
                if (loX > 0) loX--;
                if (hiX < gridColumns) hiX++;
                if (loY > 1) loY--;
                if (hiY < gridRows) hiY++;
            }
        }
        this.nodeCells[slot] = result;
    }

    /**
     * Makes the cell stored in slot {@code index} the current one, marks it
     * and places the marker one row above it.
     */
    private void selectNode(int index) {
        this.selectedSlot = index;
        this.targetCell = this.nodeCells[this.selectedSlot];
        setCellMode(this.targetCell, 16);
        // The marker sits 18 px, one row, above it.
        int row = this.targetCell / gridColumns;
        this.markerX = cellToX(this.targetCell - row * gridColumns);
        this.markerY = cellToY(row) - 18;
    }

    /**
     * Returns whether the player is within ±10 px horizontally and ±16 px
     * vertically of the given position.
     */
    private boolean isNear(int pieceX, int pieceY) {
        int deltaX = this.posX - pieceX;
        if (deltaX > 10 || deltaX < -10) {
            return false;
        }
        int deltaY = this.posY - pieceY;
        if (deltaY > 16 || deltaY < -16) {
            return false;
        }
        return true;
    }

    /** Drops the panel, dial and bar sprites, releases resources 22 and 0 and clears the message. */
    private void releaseSwingSprites() {
        this.panelSprite = null;
        Sprite.releaseFrameData(22);
        Sprite.releaseFrameData(0);
        this.dialLarge = null;
        this.barSprite = null;
        clearMessage();
    }

    /**
     * One game tick: runs the dial phases during play, turns the
     * pendulum, and moves the bursts and the sliding panel.
     */
    private void updateState() {
        if (roundState == 3) {
            playCue(-1, 151);
        }
        if (this.playing) {
            // Every velocity change is multiplied by frameTime and shifted right 16, so the rates scale
            // with frameTime.
            int rotAccel = this.pendulumGravity * this.cosAngle;
            this.angularVel += (rotAccel * frameTime) >> 16;
            switch (this.dialPhase) {
                case -1:
                    this.awaitingPress = true;
                    this.label = game.getText(175);
                    game.resetKeys();
                    this.dialPhase = 0;
                    // falls through
                case 0:
                    this.alert = true;
                    this.angularVel -= (this.steerDamp * this.angularVel * frameTime) >> 16;
                    if (game.isKeyDown(65552)) {
                        this.angularVel += (this.steerGain * this.dirY * frameTime) >> 16;
                    }
                    if (game.isKeyDown(16448)) {
                        this.angularVel -= (this.steerGain * this.dirY * frameTime) >> 16;
                    }
                    this.absAngularVel = Math.abs(this.angularVel);
                    if (game.consumeKey(4128)) {
                        this.dialPhase = 1;
                        this.timerRunning = false;
                        this.dialShown = true;
                        this.awaitingPress = false;
                        this.dialAngle = 0;
                        this.gaugeDirection = 1;
                        playCue(-1, 153);
                    } else if (this.timeUp) {
                        this.gauge = 0;
                        endRound();
                    }
                    break;
                case 1: {
                    boolean stop = !game.isKeyDown(4128);
                    this.popVel += this.popAccel * frameTime;
                    this.popVelFixed += (this.popVel >> 8) * frameTime;
                    this.dialAngle = this.popVelFixed >> 8;
                    if (this.dialAngle >= 179) {
                        stop = true;
                        this.dialAngle = 179;
                    }
                    if (stop) {
                        int degree = (this.dialAngle * 200) / 180;
                        // Folded onto 0..100, highest in the middle of the sweep.
                        int normalized = degree;
                        if (degree > 100) {
                            normalized = 200 - normalized;
                        }
                        int messageId;
                        int messageAlign;
                        if (normalized >= 100 - bonusBand) {
                            this.dialPhase = 10;
                            int low = GameMenu.frameTable[75];
                            this.dialBonus = low + (GameMenu.frameTable[76] - low) * (normalized - (100 - bonusBand)) / bonusBand;
                            if (this.dialBonus > 100) {
                                this.dialBonus = 100;
                            }
                            this.gaugeLevel = 1;
                            this.barFill = 0;
                            if (normalized >= 98) {
                                messageId = 143;
                            } else if (this.dialBonus == 100) {
                                messageId = 133;
                            } else {
                                messageId = 131;
                            }
                            messageAlign = 5;
                        } else {
                            this.dialPhase = 2;
                            this.dialBonus = GameMenu.frameTable[74];
                            if (degree > 100) {
                                messageId = 144;
                            } else {
                                messageId = 145;
                            }
                            messageAlign = 3;
                        }
                        showMessage(messageId, 4, messageAlign, this.posX, this.posY);
                        this.popupTimer = 0;
                    }
                    break;
                }
                case 2:
                case 10:
                    if (this.angularVel * this.cosAngle > 0) {
                        this.dialPhase++;
                    }
                    break;
                case 3:
                case 11:
                    if (this.angularVel * this.cosAngle < 0) {
                        if (this.angularVel > 0) {
                            startAnim(41, false);
                        } else {
                            startAnim(42, false);
                        }
                        this.alert = false;
                        this.dialPhase++;
                    }
                    break;
                case 4:
                    if (this.animSignal) {
                        this.barFill = -15;
                        this.drawY += this.barFill;
                        this.drawX += 7;
                        // Power is the swing speed as a percentage of frameTable[72], capped at
                        // 100. E.g. speed 150 against 300 gives 50, and with dialBonus 80 the
                        // gauge becomes 40.
                        int power = (Math.abs(this.absAngularVel) * 100) / GameMenu.frameTable[72];
                        if (power > 100) {
                            power = 100;
                        }
                        this.gauge = (power * this.dialBonus) / 100;
                        this.dialPhase++;
                    }
                    break;
                case 5:
                    this.drawY += this.barFill;
                    this.barFill++;
                    this.drawX += 7;
                    if (this.drawX > width << 1) {
                        this.anim45Pending = true;
                        endRound();
                    }
                    break;
                case 12:
                    if (this.animSignal) {
                        this.dialShown = false;
                        startEffect(22);
                        int power = (Math.abs(this.absAngularVel) * 100) / GameMenu.frameTable[72];
                        if (power > 100) {
                            power = 100;
                        }
                        this.targetBonus = power * this.dialBonus;
                        this.gauge = this.targetBonus / 100;
                        this.targetBonus = (this.targetBonus * 55) / 10000;
                        this.dialMode = 0;
                        for (int i = 0; i < 4; i++) {
                            if (this.gauge >= this.gaugeLevels[i]) {
                                this.dialMode++;
                            }
                        }
                        this.dialY = -centerY - (this.dialMode * 100);
                        this.meterVel = 10;
                        this.dialPhase++;
                        showMessage(137, 4, 6, this.posX, this.posY);
                    }
                    break;
                case 13: {
                    this.drawY -= 15;
                    this.barFill += GameMenu.frameTable[79];
                    if (this.barFill >= this.targetBonus) {
                        this.barFill = this.targetBonus;
                        this.bonusReady = true;
                        this.dialPhase++;
                        if (this.gauge == 100) {
                            showMessage(141, 4, 6, this.posX, this.posY);
                        }
                    }
                    this.barPeak = this.barFill;
                    // Maps the fill back onto the 0..100 scale.
                    this.barValue = (this.barPeak * 100) / 55;
                    // Row of the top of the fill in a 55 px bar whose inside starts 7 px below
                    // barY. The burstIndex < 2 test keeps burstIndex + 1 inside burstY.
                    int barTop = this.barY + 7 + 55 - this.barFill;
                    if (this.burstIndex < 2 && barTop <= this.burstY[this.burstIndex + 1]) {
                        this.burstIndex++;
                        this.spawnEffect(2, this.bannerY + 8, this.burstY[this.burstIndex], 0, 0);
                        showMessage(138 + this.burstIndex, 4, 3, this.posX, this.posY);
                    }
                    break;
                }
                case 14:
                    this.dialY += this.meterVel;
                    this.meterVel++;
                    if (this.dialY >= GameMenu.groundY) {
                        this.dialY = GameMenu.groundY;
                        this.meterVel = -(this.meterVel >> 2);
                        vibrate(100);
                        if (this.meterVel == 0) {
                            this.dialPhase = 15;
                            this.gaugeLevel = 2;
                            playCue(-1, 154);
                        }
                    }
                    break;
                case 15: {
                    boolean stop = game.consumeKey(4128);
                    // The drain scales with frameTime + 1. Running dry forces the check as if the key
                    // were pressed.
                    this.barFill -= (GameMenu.frameTable[79] * 55 * (frameTime + 1)) / 5000;
                    if (this.barFill <= 0) {
                        stop = true;
                        this.barFill = 0;
                    }
                    if (stop) {
                        boolean success = (this.barFill >= this.lowerBand && this.barFill <= this.upperBand);
                        this.animSignal = false;
                        clearMessage();
                        this.numberDrift = 1;
                        if (success) {
                            this.dialPhase = 16;
                            setTrack(2);
                            startAnim(43, false);
                            this.gaugeLevel = 3;
                            showMessage(176, 20, 5, this.posX, this.posY);
                        } else {
                            this.dialPhase = 20;
                            startAnim(44, false);
                            // A miss scales the gauge by frameTable[77] percent and records the
                            // drop in scoreDelta.
                            this.gauge = (this.gauge * GameMenu.frameTable[77]) / 100;
                            this.scoreDelta = this.barValue - this.gauge;
                            this.barValue = this.gauge;
                            showMessage(177, 4, 3, this.posX, this.posY);
                        }
                    }
                    break;
                }
                case 16:
                    if (this.animSignal) {
                        startEffect(18);
                        endRound();
                        this.bonusReady = false;
                        this.dialPhase = 21;
                    }
                    break;
                case 20:
                    if (this.animSignal) {
                        startEffect(21);
                        endRound();
                        this.bonusReady = false;
                        this.anim45Pending = true;
                        this.dialPhase = 21;
                    }
                    break;
                default:
                    break;
            }
            if (this.laneActive && this.elapsed >= this.markers[this.markerIndex]) {
                boolean wasOpen = this.markerOpen;
                this.markerOpen = this.alert && (this.markerIndex & 1) == 0;
                this.markerIndex++;
                if (wasOpen && !this.markerOpen) {
                    this.spawnMany(popupX, popupY);
                }
            }
        } else if (roundState == 3) {
            if (!this.alert) {
                startAnim(47, false);
                this.dropped = true;
                this.alert = true;
            }
            // Outside play, phase 3 starts animation 47 once, guarded by alert. After
            // that it moves the angle toward 2048 each tick.
            this.angle = GameMenu.interpolate(2048, this.heading, this.stateTimer, GameMenu.frameTable[19], 4);
        }
        if (this.alert) {
            // Clamping before integrating limits the turn to maxAngularVel * frameTime >> 8 per tick.
            if (this.angularVel > maxAngularVel) {
                this.angularVel = maxAngularVel;
            }
            if (this.angularVel < -maxAngularVel) {
                this.angularVel = -maxAngularVel;
            }
            this.angle += (this.angularVel * frameTime) >> 8;
            // Outside the swing, a turning pendulum inside 1536..2560 comes to rest at 1792.
            if (!this.playing && this.angularVel != 0 && this.angle > 1536 && this.angle < 2560) {
                this.angle = 1792;
                this.angularVel = 0;
            }
            updateAngle();
            int pose = (this.angle * 19) >> 12;
            this.itemIndex = poseItemFrame[pose];
            this.drawX = this.carBaseX + ((this.cosAngle * this.carScale) >> 10);
            this.drawY = this.carBaseY + ((this.dirY * this.carScale) >> 10);
            int pair = poseBodyPair[pose];
            this.bodyFrame = this.curveTable[pair << 1];
            this.itemFrame = this.curveTable[(pair << 1) + 1] - 100;
            // Without timeUp the gauge follows levelCounter times 8, clamped to 0..100.
            if (!this.timeUp) {
                this.gauge = (this.levelCounter << 3);
                clampGauge();
            }
        } else {
            updateLevel();
        }
        if (this.gaugeLevel > 0) {
            for (int i = 0; i <= this.burstIndex; i++) {
                this.burstY[i] += this.burstVel[i];
                this.burstVel[i] += 2;
            }
        }
        // The panel slides 4 px per tick until it passes bombHiddenX, and only after the dial has
        // started.
        if (this.dialPhase > 0) {
            if (this.timeWarning) {
                this.bombX -= 4;
                if (this.bombX < this.bombHiddenX) {
                    this.timeWarning = false;
                }
            }
        }
        if (this.numberDrift > 0) {
            this.numberDrift++;
        }
    }

    /**
     * Puts the swing back at rest, hanging straight down, before phase 8/9 sets its base from it.
     * Loading (initCosTables) leaves the angle and its sine and cosine at the last table entry.
     */
    private void resetCar() {
        angle = 2048;
        updateAngle();
    }

    /** A turn over the top while playing: a shake of the phone and a pop-up message. */
    private void onFullTurn() {
        if (!playing) return;
        vibrate(100);
        showMessage(136, 4, 6, posX, posY);
    }

    private void updateAngle() {
        if (angle > 1024 && angle < 3072) {
            levelUp = true;
        } else {
            if (angle < 0) {
                angle += 4096;
                onFullTurn();
            }
            if (angle >= 4096) {
                angle -= 4096;
                onFullTurn();
            }
        }
        if (angle < 0) {
            angle += 4096;
        }
        if (angle >= 4096) {
            angle -= 4096;
        }
        if (angle < 1024) {
            cosAngle = GameMenu.sineLookup(angle);
            dirY = -GameMenu.sineLookup(1024 - angle);
        } else if (angle < 2048) {
            cosAngle = GameMenu.sineLookup(2048 - angle);
            dirY = GameMenu.sineLookup(angle - 1024);
        } else if (angle < 3072) {
            cosAngle = -GameMenu.sineLookup(angle - 2048);
            dirY = GameMenu.sineLookup(3072 - angle);
        } else {
            cosAngle = -GameMenu.sineLookup(4096 - angle);
            dirY = -GameMenu.sineLookup(angle - 3072);
        }
    }

    /////////////////////////////////////////////////////////////////
    //application

    /////////////////////////////////////////////////////////////////
    //timing & signals

    /////////////////////////////////////////////////////////////////
    //assets

    /////////////////////////////////////////////////////////////////
    //screen

    /////////////////////////////////////////////////////////////////
    //text

    /////////////////////////////////////////////////////////////////
    //anim

    /////////////////////////////////////////////////////////////////
    //angle

    /////////////////////////////////////////////////////////////////
    //coords

    /////////////////////////////////////////////////////////////////
    //score

    /////////////////////////////////////////////////////////////////
    //message

    /////////////////////////////////////////////////////////////////
    //other

    /////////////////////////////////////////////////////////////////
    //methods

    private void updateLevel()
    {
        if (!playing) return;
        if (levelUp)
        {
            levelUp = false;
            ++levelCounter;
            blinkTicks = 5;
            if (markerOpen)
            {
                addPopup(popupX, popupY);
                markerOpen = false;
            }
        }
        if (dialPhase == 0 && levelCounter == 1)
        {
            clearMessage();
            playCue(-1, 152);
        }
        // Score is the absolute angular velocity as a percentage of frameTable[72]. notifyFlags of
        // 0 means no track change and no message.
        setScoreAndNotify(Math.abs(angularVel) * 100 / GameMenu.frameTable[72], 0);
    }

    private void initCosTables()
    {
        this.ptX1 = new int[19];
        this.ptY1 = new int[19];
        this.ptX2 = new int[19];
        this.ptY2 = new int[19];
        for (int i = 0; i < 19; ++i)
        {
            this.angle = (angleStops[i] << 12) / 360;
            updateAngle();
            int m1 = 6 * cosAngle, m2 = 6 * dirY, m3 = 12 * cosAngle, m4 = 12 * dirY;
            this.angle += 1024;
            updateAngle();
            int m5 = 3 * cosAngle, m6 = 3 * dirY;
            ptX1[i] = m1 + m5 >> 10;
            ptY1[i] = m2 + m6 >> 10;
            ptX2[i] = m3 + m5 >> 10;
            ptY2[i] = m4 + m6 >> 10;
        }
        this.useCosTable = true;
    }

    private void setTrack(int n)
    {
        if (n != currentTrack)
        {
            currentTrack = n;
            trackSeq = AnimData.trackSequence;
        }
    }

    private void loadNextTrack()
    {
        // Running off the end wraps to the start. A negative entry -n is a loop count n for the id
        // after it, so it must never be the last entry.
        if (trackPos >= trackSeq.length)
            trackPos = 0;
        loopCount = 1;
        animId = trackSeq[trackPos++];
        if (animId < 0)
        {
            loopCount = -animId;
            animId = trackSeq[trackPos++];
        }

        curveTable = animTable[animId];

        resetAnimState();
    }

    private void startAnim(int id, boolean looping)
    {
        this.animId = id;
        this.curveTable = animTable[id];
        resetAnimState();
        this.waitTimer = 0;
        this.animLooping = looping;
    }

    private void resetAnimState()
    {
        scriptPos = 0;
        jumpPos = 0;
        branchCount = 0;
        offsetY = 0;
        offsetX = 0;
        freeScrnY = 0;
        freeScrnX = 0;
        dropped = false;
        bubbleShown = false;
        if (animId == 9)
        {
            this.progress = 100;
        }else{
            this.progress = randomRange(0, 100);
        }
    }

    private void updateSprites()
    {
        int code;
        // targetPosX is where posX walks to, and -1 means none. Anim 2 runs until posX falls to the
        // target and anim 3 until it rises to it, then track 1 resumes. If posX already equals the
        // target under another anim, the target stays pending.
        if (targetPosX >= 0)
        {
            if (animId == 2)
            {
                if (posX <= targetPosX)
                {
                    setTrack(1);
                    loadNextTrack();
                    targetPosX = -1;
                }
            }else if (animId == 3)
            {
                if (posX >= targetPosX)
                {
                    setTrack(1);
                    loadNextTrack();
                    targetPosX = -1;
                }
            }else
            {
                if (posX < targetPosX)
                {
                    startAnim(3, true);
                }else if (posX > targetPosX)
                {
                    startAnim(2, true);
                }
            }
        }

        waitTimer -= frameTime;
        if (waitTimer <= 0)
        {
            int stepDone = 0;
            int passDone = 0;
            if (scriptPos < 0)
                loadNextTrack();
            if (scriptPos >= curveTable.length)
                loadNextTrack();
            do
            {
                // values below 1000 select frames, 1000 and above are script commands
                if ((code = curveTable[scriptPos++]) < 1000)
                {
                    if (code < 300)
                    {
                        if (code >= 200)
                            itemIndex = code - 200;
                        else if (code >= 100)
                            itemFrame = code - 100;
                        else
                            bodyFrame = code;
                    }
                }else
                {
                    // Every command restarts the 80 wait, so the step just closed holds until frameTime
                    // has drained it again.
                    waitTimer = 80;
                    switch (code)
                    {
                        case 1001:
                        stepDone = 1;
                        break;

                        case 1002:
                        stepDone = 1;
                        passDone = 1;
                        break;

                        case 1003:
                        --scriptPos;
                        stepDone = 1;
                        break;

                        case 1004:
                        jumpPos = scriptPos;
                        stepDone = 1;
                        break;

                        case 1005:
                        boolean last = false;
                        do
                        {
                            int j;
                            if ((j = curveTable[scriptPos++]) != 1005)
                                branchTable[branchCount++] = j - 100;
                            else
                                last = true;
                        }while (!last);
                        break;

                        case 1006:
                        animSignal = true;
                        break;

                        case 1007:
                        offsetX = curveTable[scriptPos++];
                        offsetY = curveTable[scriptPos++];
                        break;

                        case 1008:
                        posX += curveTable[scriptPos++];
                        break;

                        case 1009:
                        posY += curveTable[scriptPos++];
                        break;

                        case 1010:
                        dropped = true;
                        break;

                        case 1011:
                        dropped = false;
                        break;

                        case 1012:
                        drawX += curveTable[scriptPos++];
                        break;

                        case 1013:
                        drawY += curveTable[scriptPos++];
                        break;

                        case 1014:
                        freeScrnX = curveTable[scriptPos++];
                        freeScrnY = curveTable[scriptPos++];
                        break;

                        case 1015:
                        bubbleX = drawX;
                        bubbleY = drawY;
                        bubbleIndex = itemIndex;
                        bubbleShown = true;
                        pendingEvent = 1016;
                        shakeTicks = 5;
                        break;

                        case 1017:
                        case 1018:
                        pendingEvent = code;
                    }
                    // A 1002 ends one pass. With animLooping set it loops forever; otherwise loopCount
                    // counts passes, and -1 makes the next expired wait load a new track.
                    if (passDone != 0)
                    {
                        if (animLooping)
                        {
                            scriptPos = jumpPos;
                        }
                        else
                        {
                            --loopCount;
                            if (loopCount <= 0)
                            {
                                scriptPos = -1;
                            }
                            else {
                                scriptPos = jumpPos;
                                progress = randomRange(0, 100);
                            }
                        }
                    }
                    if (stepDone != 0 && branchCount > 0)
                    {
                        int n = 0;
                        if ((loopCount & 1) != 0)
                            n = randomRange(0, branchCount);
                        itemFrame = branchTable[n];
                    }
                }
            }while (stepDone == 0);
        }
    }

    private void paintSprites(Graphics g)
    {
        FrameProfiler.startTimer(5);
        int bodyX = posX;
        int bodyY = posY + scrollY;
        short[] row = bodyFrames[bodyFrame];
        short pivotX = row[0];
        short pivotY = row[1];
        bodySprite.paintFrame(g, bodyX - pivotX, bodyY - pivotY, bodyFrame, 0);
        int overlayX = row[2];
        int overlayY = row[3];
        if (overlayX != -1 || overlayY != -1)
        {
            overlayX += bodyX - pivotX;
            overlayY += bodyY - pivotY;
        }
        if (dropped)
        {
            if (bubbleShown)
            {
                int halfWidth = itemSprite.getFrameWidth(bubbleIndex) >> 1;
                byte bubbleOffsetX = Sprite.framePositions[itemSheetId][bubbleIndex << 1];
                g.setClip(0, 0, bubbleX + bubbleOffsetX + halfWidth, height);
                int bubbleShiftY = scrollY - bobOffset;
                itemSprite.paintFrame(g, bubbleX, bubbleY + bubbleShiftY, bubbleIndex, 0);
                byte itemX = Sprite.framePositions[itemSheetId][itemIndex << 1];
                byte itemY = Sprite.framePositions[itemSheetId][(itemIndex << 1) + 1];
                switch (AnimData.laneTypes[itemIndex])
                {
                    case 0:
                    int halfHeight = itemSprite.getFrameHeight(itemIndex) >> 1;
                    g.setClip(0, drawY + itemY + halfHeight, width, height);
                    break;

                    case 1:
                    halfWidth = itemSprite.getFrameWidth(itemIndex) >> 1;
                    g.setClip(0, 0, drawX + itemX + halfWidth, height);
                    break;

                    case 2:
                    halfHeight = itemSprite.getFrameHeight(itemIndex) >> 1;
                    g.setClip(0, 0, width, drawY + itemY + halfHeight);
                    break;

                    case 3:
                    halfWidth = itemSprite.getFrameWidth(itemIndex) >> 1;
                    g.setClip(drawX + itemX + halfWidth, 0, width, height);
                    break;
                }
                itemSprite.paintFrame(g, drawX, drawY, itemIndex, 0);
                g.setClip(0, 0, width, height);
            } else
            {
                itemSprite.paintFrame(g, drawX, drawY, itemIndex, 0);
            }
        } else
        {
            int anchorX = row[4];
            int anchorY = row[5];
            if (anchorX != -1 || anchorY != -1)
            {
                drawX = anchorX + bodyX - pivotX + offsetX;
                drawY = anchorY + bodyY - pivotY + offsetY;
                itemSprite.paintFrame(g, drawX, drawY, itemIndex, 0);
                int effectX;
                int effectY;
                if (useCosTable)
                {
                    int fromX = ptX1[itemIndex];
                    int fromY = ptY1[itemIndex];
                    int toX = ptX2[itemIndex];
                    int toY = ptY2[itemIndex];
                    // Linear blend by percentage, e.g. fromX 2, toX 10 and progress 50 give drawX + 6.
                    effectX = drawX + fromX + (toX - fromX) * progress / 100;
                    effectY = drawY + fromY + (toY - fromY) * progress / 100;
                } else
                {
                    int fromX = row[4] + drawX - pivotX;
                    int fromY = row[5] + drawY - pivotY;
                    int toX = row[6] + drawX - pivotX;
                    int toY = row[7] + drawY - pivotY;
                    effectX = fromX + (toX - fromX) * progress / 100;
                    effectY = fromY + (toY - fromY) * progress / 100;
                }
                if (freeScrnY == 0)
                    drawEffect(g, effectX, effectY);
            }
        }
        if (freeScrnY != 0)
            drawEffect(g, bodyX + freeScrnX, bodyY + freeScrnY);
        if (overlayX != -1 || overlayY != -1)
        {
            row = itemFrames[itemFrame];
            pivotX = row[0];
            pivotY = row[1];
            effectLayer.paintFrame(g, overlayX - pivotX, overlayY - pivotY, itemFrame, 0);
        }
        FrameProfiler.stopTimer(5);
    }

    private void drawEffect(Graphics g, int x, int y)
    {
        effectSheet.paint(g, x, y, 1536);
    }

    private static void computeDirection(int n, int n2, int n3, int n4)
    {
        needleTarget = GameMenu.interpolate(12, 65, n4 - n, n2 - n, 1);
        needlePos = GameMenu.interpolate(12, 65, n3 - n, n2 - n, 1);
        if (needlePos >= 36)
        {
            needleStep = 1;
        }else
        {
            needleStep = 11;
        }
    }

    private static void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        int[] rings = {1, 0, 2, 7368776, 1, 0};
        for (int i = 0; i < rings.length; i += 2)
        {
            int thickness;
            thickness = rings[i];
            g.setColor(rings[i + 1]);
            x -= thickness;
            y -= thickness;
            w += thickness << 1;
            h += thickness << 1;
            fillBorder(g, x, y, w, h, thickness, rings[i + 1]);
        }
    }

    /**
     * Draws four strips of the given thickness inside the rectangle. h must be at least twice the
     * thickness for the side strips to have height.
     */
    private static void fillBorder(Graphics g, int x, int y, int w, int h, int thickness, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, w, thickness);
        g.fillRect(x, y + thickness, thickness, h - (thickness << 1));
        g.fillRect(x + w - thickness, y + thickness, thickness, h - (thickness << 1));
        g.fillRect(x, y + h - thickness, w, thickness);
    }

    /**
     * The panel is 72x54 with a 58x40 face at an offset of 7. bandMode 8 draws a seven-band gauge.
     * Otherwise three bands are drawn, and bandMode 0, 1 or anything else replaces the first, second
     * or third colour.
     */
    private static void drawPanel(Graphics g, int x, int y, int bandMode)
    {
        fillBorder(g, x, y, 72, 54, 1, 0);
        fillBorder(g, x + 1, y + 1, 70, 52, 5, 5263440);
        fillBorder(g, x + 1 + 5, y + 1 + 5, 60, 42, 1, 0);
        x += 7;
        y += 7;
        g.setColor(11184750);
        g.fillRect(x, y, 58, 40);
        fillBorder(g, x + 4, y + 5, 50, 18, 1, 9474144);
        int leftover = 48;
        int bandX = x + 5;
        int bandY = y + 6;
        fillBorder(g, x + 3, y + 32, 52, 5, 1, 9474144);
        g.setColor(4737064);
        g.fillRect(x + 4, y + 33, 50, 3);
        int[] colors;
        if (bandMode == 8)
        {
            colors = new int[]{15732752, 15761424, 15790096, 1110032, 15790096, 15761424, 15732752};
        }else
        {
            colors = new int[]{12582912, 12632064, 49152};
            if (bandMode == 0)
                colors[0] = 16744576;
            else if (bandMode == 1)
                colors[1] = 16777088;
            else
                colors[2] = 8454016;
        }
        int length;
        int[] widths = new int[length = colors.length];
        int bandW = 48 / length;
        for (int i = 0; i < length; ++i)
        {
            widths[i] = bandW;
            leftover -= bandW;
        }
        widths[length >> 1] += leftover;
        for (int i = 0; i < length; ++i)
        {
            g.setColor(colors[i]);
            g.fillRect(bandX, bandY, widths[i], 16);
            bandX += widths[i];
        }
    }

    /**
     * pos is clamped to 59. The 7-wide base bar centred on it is trimmed so its left edge is never
     * before x + 11 and its right edge never past x + 61. For example, pos 12 draws from x + 11
     * with width 5.
     */
    private static void drawPointer(Graphics g, int x, int y, int pos)
    {
        if (pos > 59)
            pos = 59;
        g.setColor(0);
        g.fillRect(x + pos - 1, y - 25 + 3, 3, 22);
        g.fillRect(x + pos, y - 25, 1, 3);
        int baseX = x + pos - 3;
        int baseW = 7;
        int overLeft;
        if ((overLeft = pos - 12 - 2) < 0)
        {
            baseX -= overLeft;
            baseW += overLeft;
        }
        int overRight;
        if ((overRight = pos - 59 + 2) > 0)
            baseW -= overRight;
        g.fillRect(baseX, y, baseW, 3);
    }

    private void playCue(int id, int param)
    {
        // Any id other than -1 latches waitForStartKey, and nothing here clears it. Later -1 calls still
        // show text once it is latched.
        if (id != -1)
            waitForStartKey = true;
        if (waitForStartKey && param != -1)
        {
            int savedTime = game.messageWidth;
            // The 90 applies to this message only; the previous messageWidth is restored straight
            // after.
            game.messageWidth = 90;
            game.setMessage(game.getText(param));
            game.messageWidth = savedTime;
        }
    }

    private void paintMenu(Graphics g)
    {
        int showList = 0;
        int showCursor = 0;
        int showPrompt = 0;
        int textY = 0;
        int textX = centerX;
        switch (phase)
        {
            case 4:
            if (gaugeState == 0)
            {
                textY = bannerY + 16;
                showList = showCursor = 1;
            } else
            if (gaugeState == 3)
            {
                textY = bannerY + 16;
                showList = showCursor = 1;
            }
            break;

            case 5:
            if (chargeAmount > 500 && points < 20)
            {
                showList = 1;
                textY = bannerY + 16 + 22;
                showPrompt = 1;
            }
            break;

            case 9:
            textY = posY;
            int rows = game.messageLines.size();
            for (; textY + rows * 11 > height - 5; textY -= 11);
            textX = posX;
            if (dialPhase == 0)
            {
                showList = 1;
                if (levelCounter > 0)
                    showCursor = 1;
            } else
            if (dialPhase == 1)
            {
                showList = showCursor = 1;
            } else
            if (dialPhase == 3 || dialPhase == -1)
            {
                showList = 1;
            }
            if (dialPhase == 15)
            {
                textX = gaugeX - (GameMenu.stringWidth(2, game.getText(154)) >> 1);
                textX -= 5;
                textY = barY + 7 + 55 - upperBand - 3;
                showList = showCursor = 1;
            }
            break;

            case 10:
            if (boostState == 2 && boostTimer > 0)
            {
                showList = 1;
                textY = centerY;
            }
            break;
        }
        if (showList != 0)
        {
            int count = game.messageLines.size();
            int listTop = textY;
            int indent = 0;
            int bounce = elapsed / 500 % 2 != 0 ? 0 : 1;
            if (showCursor != 0)
                indent = 10;
            if (count > 0)
            {
                GameMenu.selectFont(2);
                game.setFontStyle(0);
                int maxWidth = 0;
                for (int i = 0; i < count; ++i)
                {
                    int w;
                    if ((w = GameMenu.stringWidth(2, (String) game.messageLines.elementAt(i))) > maxWidth)
                        maxWidth = w;
                    GameMenu.drawText(g, (String) game.messageLines.elementAt(i), textX + (indent >> 1), textY, Graphics.HCENTER | Graphics.TOP);
                    textY += 11;
                }
                if (showCursor != 0)
                {
                    game.sprites[2].paintFrame(g, textX + (indent - maxWidth >> 1) - 10, listTop + 8, 20, 0);
                    game.sprites[2].paintFrame(g, textX + (indent - maxWidth >> 1) - 10, listTop + 8 - (bounce != 0 ? 8 : 5), 21, 0);
                }
                if (showPrompt != 0)
                {
                    textY += 11;
                    // upArrow shows for one third of each 1200-unit cycle, downArrow for the rest.
                    if ((elapsed / 400 % 3 == 0 ? 1 : 0) != 0)
                    {
                        upArrow.paint(g, textX, textY, 1024);
                        return;
                    }
                    downArrow.paint(g, textX, textY, 1024);
                }
            }
        }
    }

    private void setScoreAndNotify(int n, int notifyFlags)
    {
        boolean firstCall = this.score < 0;
        if (n < 0)
            n = 0;
        if (n > 99)
            n = 99;
        this.score = n;
        n = 0;
        int oldLevel = this.levelIndex;
        this.levelIndex = this.score / 20;
        if (playing && !firstCall)
        {
            // Bit 1 of notifyFlags switches the music track; bit 2 posts a level-change message.
            if ((notifyFlags & 1) != 0)
                setTrack(musicTracks[levelIndex]);
            if ((notifyFlags & 2) != 0)
            {
                if (levelIndex != oldLevel)
                {
                    n = 129 + levelIndex;
                    if (levelIndex > oldLevel)
                    {
                        if (wasLow && oldLevel == 0)
                            n = 135;
                    } else
                    {
                        if (oldLevel == 4)
                            n = 134;
                        if (levelIndex == 0)
                            wasLow = true;
                    }
                }
                if (n > 0 && elapsed > 1500)
                {
                    int textX = centerX;
                    int textY;
                    if ((textY = posY) > height - 11)
                        textY = centerY;
                    showMessage(n, 6, 3, textX, textY);
                }
            }
        }
    }

    private void showMessage(int textId, int flagBits, int style, int x, int y)
    {
        messageOn = true;
        hasMessage = true;
        msgX = x;
        msgY = y;
        msgFlags = flagBits;
        msgStyle = style;
        message = game.getText(textId);
        messageCentered = (msgFlags & 2) != 0;
        if ((msgFlags & 4) != 0)
        {
            msgDuration = (msgFlags & 8) != 0 ? 500 : 1000;
        }
    }

    private void clearMessage()
    {
        message = null;
        messageOn = false;
    }

    private void stopSparks()
    {
        for (int i = 0; i < 3; ++i)
        {
            this.fxActive[i] = false;
        }
        fxFrame = 0;
        this.fxLoops = 0;
    }

    // Sets up the effect slots.
    private void initEffects() {
        columnY = skyHeight + groundBandHeight;
        columnX = new int[6];
        int colStep = width / 6;
        for (int i = 0; i < 6; i++) {
            columnX[i] = centerX + colStep * i - (colStep * 5 >> 1);
        }
        slotScriptPos = new int[16];
        slotFrame = new int[16];
        slotX = new int[16];
        slotY = new int[16];
        slotDx = new int[16];
        slotDy = new int[16];
        slotRepeat = new int[16];
        slotSleep = new int[16];
        slotScripts = new int[16][];
        slotSprites = new Sprite[16];
        slotBig = new boolean[16];
        for (int i = 0; i < 16; i++) {
            slotScriptPos[i] = -1;
        }
        fxFrame = 0;
        pendingEvent = 0;
    }

    // Starts the event's effect animation.
    private void startEffect(int event) {
        spawnEffect(event, 0, 0, 0, 0);
    }

    private void spawnEffect(int event, int x, int y, int velX, int velY) {
        // Scans for a free slot; with all full, takes the one furthest into its script.
        int slot = -1;
        // When all 16 slots are busy, the slot furthest into its script is reused, the first one
        // on ties. Starting maxScriptPos at -1 means a slot is always chosen.
        int maxScriptPos = -1;
        
        int i = 0;
        while (i < 16) {
            if (slotScriptPos[i] < 0) { slot = i; break; }
            if (slotScriptPos[i] > maxScriptPos) { maxScriptPos = slotScriptPos[i]; slot = i; }
            i++;
        }
        
        slotScripts[slot] = eventTable[event];
        slotFrame[slot] = -1;
        slotScriptPos[slot] = 0;
        slotRepeat[slot] = 0;
        slotSleep[slot] = 0;
        slotX[slot] = x;
        slotY[slot] = y;
        slotDx[slot] = velX;
        slotDy[slot] = velY;
    }

    private void spawnRandomEffect(int x, int y) {
        // 3..7
        int event = 3 + randomRange(0, 5);
        spawnEffect(event, x, y, 0, 0);
    }

    // Handles the pending event, then runs each slot's animation script.
    private void updateEffects() {
        // Handle the pending event
        int n = pendingEvent;
        if (n != 0) {
            switch (n) {
                case 1016:
                    vibrate(100);
                    spawnEffect(25, posX + 48, posY + scrollY, 0, 0);
                    break;
                case 1017: startEffect(24); break;
                case 1018: startEffect(23); break;
            }
            pendingEvent = 0;
        }
        
        for (int slot = 0; slot < 16; slot++) {
            if (slotScriptPos[slot] < 0) continue;
            
            if (slotSleep[slot] > 0) { slotSleep[slot]--; continue; }
            
            // Script command loop
            int ip = slotScriptPos[slot];
            int[] script = slotScripts[slot];
            int scriptLen = script.length;
            boolean wait = false;
            boolean kill = false;
            
            while (!wait && !kill) {
                // No command: the animation has ended
                if (ip >= scriptLen) { kill = true; break; }
                
                int cmd = script[ip++];
                if (cmd < 5001) {
                    // Set the current frame and wait for the next update
                    slotFrame[slot] = cmd;
                    wait = true;
                    continue;
                }
                
                switch (cmd) {
                    // Choose the sprite
                    case 5001: 
                        int idx = script[ip++];
                        switch (idx) {
                            case 0: slotSprites[slot] = effectSprites[0]; slotBig[slot] = true; break;
                            case 1: slotSprites[slot] = effectSprites[1]; slotBig[slot] = true; break;
                            case 2: slotSprites[slot] = effectSprites[2]; slotBig[slot] = true; break;
                            case 3: slotSprites[slot] = bannerSprite; slotBig[slot] = false; break;
                        }
                        break;
                    // Set the repeat count
                    case 5010: slotRepeat[slot] = script[ip++]; break;
                    case 5004:
                        if (slotRepeat[slot] > 0) {
                            slotRepeat[slot]--;
                            if (slotRepeat[slot] == 0) break;
                        }
                        // Back to the start of the script, past the first 5003/5004 marker
                        ip = 0;
                        while (true) {
                            int jump = script[ip++];
                            if (jump == 5003) break;
                            if (jump == 5004) break;
                        }
                        break;
                    case 5003: break;
                    case 5005: slotDx[slot] = script[ip++]; break;
                    case 5006: slotDy[slot] = script[ip++]; break;
                    case 5007:
                        int range = script[ip++];
                        slotDx[slot] = randomSigned(range);
                        slotDy[slot] = randomSigned(range);
                        break;
                    case 5008: slotX[slot] = columnX[script[ip++]]; slotY[slot] = columnY; break;
                    case 5002: spawnEffect(script[ip++], slotX[slot], slotY[slot], slotDx[slot], slotDy[slot]); break;
                    case 5011: slotSleep[slot] = script[ip++]; wait = true; break;
                    case 5009: wait = true; break;
                }
            }
            
            // Store the script position back once the script has run
            slotScriptPos[slot] = ip;
            
            // Each update moves by the velocity
            if (slotDx[slot] != 0) {
                // A particle more than 10 px past the screen edge has ended
                slotX[slot] += slotDx[slot];
                if (slotX[slot] < -10) kill = true;
                if (slotX[slot] > width + 10) kill = true;
            }
            if (slotDy[slot] != 0) {
                slotY[slot] += slotDy[slot];
                if (slotY[slot] < -10) kill = true;
                if (slotY[slot] > height + 10) kill = true;
            }
            
            if (kill) {
                // Free the slot
                slotScriptPos[slot] = -1;
                slotSprites[slot] = null;
            }
        }
    }

    // A random integer, positive or negative.
    private static int randomSigned(int range) {
        int v = range + randomRange(0, range + 1);
        if ((random.nextInt() & 1) == 0) v = -v;
        return v;
    }

    private void drawMarker(Graphics g, int x, int y) {
        // Drawn with the first sprite
        sprites[0].draw(g, x, y, 0);
    }

    private void addPopup(int x, int y) {
        // Find a free slot
        counter++;
        int slot = 0;
        
        // Up to four popups can be live. A slot is free while its cooldown is 0 and gets 800 when
        // taken. With all four busy, the popup is only counted in boostCharges.
        while (slot < 4) {
            if (flyTimers[slot] == 0) break;
            if (slot == 3) { boostCharges++; return; }
            slot++;
        }
        
        flyTimers[slot] = 800;
        int dir = 0;
        if (x > centerX) dir++;   // right half of the screen
        if (y > centerY) dir += 2;   // lower half of the screen
        
        flyPathX[slot][0] = x;
        flyPathY[slot][0] = y;
        
        int margin = width >> 3;
        switch (dir) {
            case 0: flyPathX[slot][1] = width - margin; flyPathY[slot][1] = margin; flyPathX[slot][2] = margin; flyPathY[slot][2] = height - margin; break;
            case 1: flyPathX[slot][1] = margin;         flyPathY[slot][1] = height - margin; flyPathX[slot][2] = margin; flyPathY[slot][2] = margin; break;
            case 2:
            case 3: flyPathX[slot][1] = width - margin; flyPathY[slot][1] = margin; flyPathX[slot][2] = margin; flyPathY[slot][2] = margin; break;
        }
        
        // The end y falls with each popup
        flyPathY[slot][3] = stackY - (counter - 1) * 3;
        // counter grows on every call, dropped or not, so the third call stores stackY - 6.
        flyPathX[slot][3] = stackX;
    }

    private void spawnMany(int x0, int y0) {
        int n = 16;
        int i = 0;
        while (i < n) {
            spawnRandomEffect(x0, y0);
            i++;
        }
    }

    private void buildBoard(int fillPct) {
        // Grid size from the screen size
        int rows = height / 18;
        // rows and columns are counts of 18 px rows and 14 px columns, not pixel sizes. tileTotal
        // is always at least 1, and fillPct 100 fills every cell.
        int columns = width / 14;
        
        // Tiles needed for the fill percentage
        tileTotal = 1 + (fillPct * (columns * rows - 1)) / 100;
        
        // Shrink the longer side until the density is enough
        while (tileTotal * 100 / (columns * rows) <= 75) {
            int w = columns >= rows ? columns - 1 : columns;
            int h = columns >= rows ? rows : rows - 1;
            if (tileTotal * 100 / (w * h) > 90) break;
            columns = w;
            rows = h;
        }
        
        gridRows = rows;
        gridColumns = columns;
        cellCount = gridRows * gridColumns;
        
        // Random placement, repeated until at least 2/3 of the tiles are connected
        int reachedCount;
        // The board is rebuilt until at least two thirds of the tiles, rounded, are reached: 145
        // tiles need 2*146/3 = 97. With the test off, reachedCount equals tileTotal, which always
        // passes, so the loop runs once.
        do {
            cellState = new int[cellCount];
            
            // Fill in order, cycling the types, so each type has the same count
            for (int i = 0; i < tileTotal; i++) cellState[i] = (i & 3) + 1;
            shuffle(cellState);
            
            // Without the connection test, go straight on
            if (fillPct >= GameMenu.frameTable[117]) {
                // Keep the bottom area's cells non-empty (swapped with a non-empty cell above)
                int bottomStart = (gridRows - 2) * gridColumns - 2;
                // bottomStart is the first index that must hold a tile: the last two cells of row
                // gridRows-3 plus both bottom rows. An empty one takes a random tile from above,
                // which is then emptied, so the count stays tileTotal.
                for (int i = bottomStart; i < cellCount; i++) {
                    if (cellState[i] == 0) {
                        int s;
                        do { s = randomRange(0, bottomStart); } while (cellState[s] == 0);
                        cellState[i] = cellState[s];
                        cellState[s] = 0;
                    }
                }
                
                // Rotate the contents of a few middle cells
                int ci = (gridRows - 3) * gridColumns + (gridColumns >> 1);
                // The four values rotate: ci takes bottomStart's, bottomStart takes ci-1's, ci-1 takes
                // bottomStart+1's, and bottomStart+1 takes the old ci.
                int temp = cellState[ci];
                cellState[ci] = cellState[bottomStart];
                cellState[bottomStart] = cellState[ci - 1];
                cellState[ci - 1] = cellState[bottomStart + 1];
                cellState[bottomStart + 1] = temp;
                
                // Start the search from a non-empty cell in the middle of the bottom row
                ci = (gridRows - 1) * gridColumns + (gridColumns >> 1);
                if (cellState[ci] == 0) {
                    ci++;
                    if (cellState[ci] == 0) ci -= 2;
                }
                
                // In the flood fill, 0x100 marks a reached tile and 0x200 one whose neighbours are
                // still to be checked. The seed is marked but not counted, so reachedCount is the
                // number of other tiles reached through orthogonal neighbours.
                reachedCount = 0;
                if (cellState[ci] != 0) cellState[ci] |= 0x300;
                
                boolean changed;
                do {
                    changed = false;
                    // Scan bottom-up, checking reachable neighbours
                    for (int r = gridRows - 1; r >= 0; r--) {
                        for (int c = 0; c < gridColumns; c++) {
                            int idx = r * gridColumns + c;
                            if ((cellState[idx] & 0x200) != 0) {
                                cellState[idx] &= ~0x200;
                                if (c < gridColumns - 1) { if (claimTile(idx + 1)) { reachedCount++; changed = true; } }
                                if (r < gridRows - 1) { if (claimTile(idx + gridColumns)) { reachedCount++; changed = true; } }
                                if (c > 0)    { if (claimTile(idx - 1)) { reachedCount++; changed = true; } }
                                if (r > 0)    { if (claimTile(idx - gridColumns)) { reachedCount++; changed = true; } }
                            }
                        }
                    }
                } while (changed);
            } else {
                reachedCount = tileTotal;
            }
        } while (reachedCount < ((tileTotal + 1) << 1) / 3);
        
        // Clear the 0x100 flag of the edge cells
        if (fillPct >= GameMenu.frameTable[117]) {
            for (int r = gridRows / 3; r < gridRows; r++) {
                cellState[r * gridColumns] &= ~0x100;
            }
            cellState[(gridRows - 1) * gridColumns + 1] &= ~0x100;
            cellState[(gridRows - 2) * gridColumns + 1] &= ~0x100;
            for (int i = 0; i < (gridColumns << 1); i++) {
                cellState[i] &= ~0x100;
            }
            for (int r = 0; r < gridRows; r++) {
                cellState[r * gridColumns + gridColumns - 1] &= ~0x100;
            }
        }
        
        // Centre on the screen and set each cell's offset
        cellX = new int[cellCount];
        cellY = new int[cellCount];
        boardLeft = (width - (gridColumns - 1) * 14) >> 1;
        boardTop = (height - (gridRows - 2) * 18) >> 1;
        
        int idx = 0;
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridColumns; c++) {
                cellX[idx] = boardLeft + c * 14 - 2 + (random.nextInt() & 3);
                cellY[idx] = boardTop + r * 18 + (random.nextInt() & 7);
                idx++;
            }
        }
    }

    /** Helper of the connection test. */
    private boolean claimTile(int idx) {
        if (cellState[idx] != 0 && (cellState[idx] & 0x100) == 0) {
            cellState[idx] |= 0x300;
            return true;
        }
        return false;
    }

    /** Shuffles an int array. */
    private static void shuffle(int[] arr) {
        int n = arr.length;
        for (int i = 0; i < n; i++) {
            int j = randomRange(0, n);
            int tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
        }
    }

    private void assignTiles(int percent1, int percent2, int percent3) {
        if (bitmaps[0] == null) {
            bitmaps[0] = loadSprite(18);
            bitmaps[1] = loadSprite(19);
        }
        
        cellFrames = new int[cellCount][];
        frameDelays = new int[cellCount];
        frameIndex = new int[cellCount];
        cellKind = new int[cellCount];
        
        // Count of each type, then a shuffled fill
        int typeThreeCount = (percent3 * tileTotal) / 100;
        int typeTwoCount = (percent2 * tileTotal) / 100;
        int typeOneCount = tileTotal - typeTwoCount - typeThreeCount;
        
        int[] pool = new int[tileTotal];
        int pos = 0;
        int i = 0;
        while (i < typeThreeCount) { pool[pos++] = 3; i++; }
        i = 0;
        while (i < typeTwoCount) { pool[pos++] = 2; i++; }
        i = 0;
        while (i < typeOneCount) { pool[pos++] = 1; i++; }
        shuffle(pool);
        
        // Give each non-empty cell a type and its first animation
        int cell = 0;
        int p = 0;
        while (cell < cellCount) {
            if (cellState[cell] != 0) {
                int type = pool[p++];
                cellKind[cell] = type;
                setCellMode(cell, 0);
            }
            cell++;
        }
        
        sweepDirection = 0;
    }

    // Looks up the frame sequence and the frame interval.
    private void setCellMode(int cell, int flag) {
        if (cellState[cell] == 0) return;
        if (flag == 0x40 && cellKind[cell] > 0x07) return;   // no switch while already in a special state
        
        int type = cellKind[cell] & 0x07;
        cellKind[cell] = type | flag;
        
        switch (flag) {
            case 0: {
                int[] seq = null;
                switch (type) {
                    case 1: seq = typeOneFrames; break;
                    case 2: seq = typeTwoFrames; break;
                    case 3:
                        int variant = (cellState[cell] & 0x07) - 1;
                        seq = (variant == 1) ? typeThreeAltFrames : typeThreeFrames;
                        break;
                }
                cellFrames[cell] = seq;
                int s = (random.nextInt() & 0xFF) * seq.length >> 8;
                // Align the frame position to an even number
                frameIndex[cell] = s & 0xFFFE;
                break;
            }
            case 0x10: cellFrames[cell] = slideFrames;  frameIndex[cell] = 0; break;
            case 0x20: cellFrames[cell] = sweepFrames; frameIndex[cell] = 0; break;
            case 0x40: cellFrames[cell] = dropFrames;  frameIndex[cell] = 0; break;
        }
        
        frameDelays[cell] = cellFrames[cell][frameIndex[cell] + 1] * ((10 + random.nextInt()) & 0x3F);
    }

    // Starts a sweep in the given direction.
    private void startSweep(int dir) {
        sweepDirection = dir;
        // Direction 1 starts at the bottom row, 2 at the top row, 3 at the right column and 4 at
        // the left column. Other values only store sweepDirection.
        switch (dir) {
            case 1: sweepLine = gridRows - 1; sweepRow(); break;
            case 2: sweepLine = 0; sweepRow(); break;
            case 3: sweepLine = gridColumns - 1; sweepColumn(); break;
            case 4: sweepLine = 0; sweepColumn(); break;
        }
    }

    // Puts the cells of row sweepLine into the clearing state.
    private void sweepRow() {
        for (int c = 0; c < gridColumns; c++) {
            setCellMode(sweepLine * gridColumns + c, 0x40);
        }
        sweepClock = 0;
    }

    private void sweepColumn() {
        for (int r = 0; r < gridRows; r++) {
            setCellMode(r * gridColumns + sweepLine, 0x40);
        }
        sweepClock = 0;
    }

    private void clearTiles() {
        // Release the tile bitmaps
        for (int i = 0; i < 4; i++) bitmaps[i] = null;
    }

    // Parses the level data into draw entries.
    private void loadLevel(int[] data) {
        // Two sets of 4 sprites
        propSprites = new Sprite[4];
        int[] viewXA = new int[4];
        int[] viewYA = new int[4];
        mirroredPropSprites = new Sprite[4];
        int[] viewXB = new int[4];
        
        if (data[2] != 0) {
            propSprites[2] = Sprite.createSpriteWithFlags(1, 8192);
            mirroredPropSprites[2] = Sprite.createSpriteWithFlags(2, 8192);
        }
        if (data[3] != 0) {
            propSprites[3] = Sprite.createSpriteWithFlags(3, 8192);
            mirroredPropSprites[3] = Sprite.createSpriteWithFlags(4, 8192);
        }
        
        Sprite.refreshSprites(propSprites, 0, 3);
        Sprite.refreshSprites(mirroredPropSprites, 0, 3);
        
        for (int i = 0; i < 4; i++) {
            if (propSprites[i] != null) {
                viewXA[i] = propSprites[i].getDefaultWidth();
                viewYA[i] = propSprites[i].getDefaultHeight();
                viewXB[i] = mirroredPropSprites[i].getDefaultWidth();
            }
        }
        
        // Vertical base position
        int start = skyHeight + (groundBandHeight >> 1);
        
        // Work out the entry count
        boolean done = false;
        int p = 4;
        sceneryCount = 0;
        while (!done) {
            int v = data[p];
            if (v == 0) { done = true; continue; }
            if (v > 0) sceneryCount += 2;
            else sceneryCount++;
            p += 3;
        }
        
        // Build the packed entry data
        sceneryEntries = new int[sceneryCount * 6];
        done = false;
        p = 4;
        int k = 0;
        while (!done) {
            int kind = data[p++];
            if (kind == 0) { done = true; continue; }
            int entryX       = data[p++];
            int yOff      = data[p++];
            
            boolean swapped = false;
            if (kind < 0) { kind = -kind; swapped = true; }
            
            int cell = kind - 1;
            int vx = width - entryX;
            int vy;
            // Two coordinate modes
            if (yOff < 500) vy = start + yOff - viewYA[cell];
            else            vy = yOff - 1000;
            
            int w = spriteSizes[cell << 1];
            int h = spriteSizes[(cell << 1) + 1];
            
            // Forward entry
            sceneryEntries[k++] = cell;
            sceneryEntries[k++] = 0;
            sceneryEntries[k++] = entryX;
            sceneryEntries[k++] = vy;
            sceneryEntries[k++] = entryX + w;
            sceneryEntries[k++] = vy + h;
            
            if (!swapped) {
                // Mirrored entry
                sceneryEntries[k++] = cell;
                sceneryEntries[k++] = 1;
                sceneryEntries[k++] = vx - viewXA[cell];
                sceneryEntries[k++] = vy;
                sceneryEntries[k++] = vx - viewXB[cell] - w;
                sceneryEntries[k++] = vy + h;
            }
        }
    }

    private void vibrate(int durationMs) {
        if (GameCanvas.vibrationEnabled && game.vibrationOn > 0) {
            game.display.vibrate(durationMs);
        }
    }

    private static Sprite loadSprite(int index) {
        Sprite sprite = Sprite.createSprite(index);
        sprite.applyCommands();
        return sprite;
    }

    /** A random integer in [min, max). */
    static int randomRange(int min, int max) {
        int r = random.nextInt() & 0x3FF;
        return min + ((max - min) * r >> 10);
    }
}
