import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameScene implements Screen, Updatable {
    private GameMenu game;
    private static int deltaTimeMs;
    private boolean paused;
    private long lastTickTime;
    private int[] colorTable;
    private int dataPos;
    private int phase;
    private boolean finished;
    private int cols;
    private int elapsed;
    private int bassLevel;
    private int cellH;
    private int lives;
    private boolean autoSteer;
    private boolean active;
    private boolean darkened;
    private boolean flashing;
    private boolean introDone;
    private boolean laneActive;
    private boolean crashed;
    private boolean finished2;
    private boolean active2;
    /**
     * Setting false here matches the Java default, so the scene starts with its background drawn.
     */
    private boolean sfxMuted = false;
    private int baseline;
    private int originX;
    private int bannerY;
    private int endY;
    private int baseY;
    private int curX;
    private int baseY2;
    private int endX;
    private int fadeLimit;
    private int cellHeight;
    private int cellWidth;
    private int gap;
    private int laneIndex;
    private int bonus;
    private int boardWidth;
    private int boardHeight;
    private int curScroll;
    private int leftEdge;
    private int level;
    private int scrollEnd;
    private int curTilt;
    private int level2;
    private int flagBits;
    private int score2;
    private int spinVelocity;
    private int cash;
    private int percent;
    private int cameraY;
    private int gauge;
    private int gaugeSum;
    private int gaugeSamples;
    private int counter;
    private int frameTint;
    /**
     * Both labels start null, so any read must allow for null until a string is stored.
     */
    private String label = null;
    private String pendingLabel = null;
    private static int[] rndTable;
    /**
     * Reference arrays start with every slot null; these sizes only fix capacity.
     */
    private Sprite[] sprites = new Sprite[2];
    private Sprite[] bankB = new Sprite[3];
    private Sprite bannerSprite;
    private Sprite cannon;
    private Sprite[] bitmaps = new Sprite[4];
    private Sprite[] bankC = new Sprite[2];
    private Sprite glyphB;
    private Sprite glyphA;
    private Sprite glyphC;
    private Sprite glyphD;
    private Sprite glyphE;
    private Sprite glyphF;
    private static int[] typeOneFrames;
    private static int[] typeTwoFrames;
    private static int[] typeThreeFrames;
    private static int[] typeThreeAltFrames;
    private static int[] slideFrames;
    private static int[] dropFrames;
    private static int[] sweepFrames;
    private static Random random;
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    private int mode;
    private int slotIndex;
    private int minValue;
    private int clamped;
    private boolean active3;
    private int phase2 = 0;
    private int cellIndex;
    private int phaseIndex;
    private int cellRow;
    private int cycleLength;
    private int messageCount;
    private Sprite backdrop;
    private int margin;
    private int barX;
    private int phaseDuration;
    private int spinSpeed;
    private int cooldownMax;
    private int maxProgress = 10000;
    private int flickerOnTicks = 200;
    private int flickerOffTicks = 300;
    private int randomSeed;
    private int inputMask;
    private int livesLeft;
    private int flickerTimer;
    private boolean flickerOn;
    private int healthNow;
    private int healthDelay;
    private int targetBar;
    private int stage;
    private int bonusState;
    private int bonusTimer;
    private int barValue;
    private int barDelta;
    private int decelRate;
    private int boostBase;
    private int boostRange;
    private int bonusStepTicks;
    private int bonusStepValue;
    private int blinkTimer;
    private Sprite frame;
    private Sprite menuSprite2;
    /**
     * Three rows of exactly four entries each. A row with fewer entries throws on the missing
     * index.
     */
    private int[][] hudRects = {
        {0x16,0x0d,0x15,0x0d},
        {0x2b,0x09,0x12,0x0e},
        {0x3f,0x06,0x0c,0x0f}};
    private int hudOffsetY;
    private int hudWidth;
    private int lastArt;
    private int lastSpeedBucket;
    private int speedSteps = 6;
    /**
     * speedMap and speedArt both hold 12 entries, twice speedSteps. Keep their lengths equal when
     * editing either one.
     */
    private int[] speedMap = {0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28};
    private int[] speedArt = {133, 5, 132, 3, 131, 3, 130, 6, 130, 6, 129, 6};
    private int speedLimit = 10000;
    private int spinLimit = 500;
    private int inputAccel;
    private int steerAccel;
    private int deadZone;
    private int chargeRate;
    private int bonusPerStep;
    private int chargeRange;
    private int burnRate;
    private int burnAmount;
    private int burnRemaining;
    private int buttonBits;
    private int modeFlag;
    private int lineY;
    private int lineW;
    private int lineX1;
    private int lineX2;
    private int lineLen2;
    private int lineLen1;
    private int bonusWindow;
    private int bobOffset;
    private int[] barStarts;
    private int[] barFlags;
    private int[] barLengths;
    private int[] barRewards;
    private int blockCount;
    private int itemCount;
    private int maxBonusDelay;
    private int timeScale;
    private int hitDivisor;
    private int hitRange;
    private int baseReward;
    private int hitCoef;
    private int lastCount;
    private int roundsWon;
    private int stageOneTarget;
    private int stageTwoTarget;
    private int stageIndex;
    private int shakeX;
    private int fadeAlpha;
    private static int[] colorTable2;
    private int lastButtons;
    private int elapsedTime;
    private int bonusValue;
    private int bonusTimer2;
    private int bonusX;
    private int comboStep;
    private Sprite backdrop2;
    private Sprite[] bandSprites;
    private int groundHeight;
    private int baseSlot;
    private int scrollOffset;
    private int scrollLimit;
    private int pauseTicks;
    private int scrollTarget;
    private int viewHeight;
    private int scrollOffset2;
    private int[] curveTable2;
    /**
     * angleTable and rightX both hold 5 entries. Keep them the same length.
     */
    private int[] angleTable = {35, 44, 59, 74, 81};
    private int[] rightX = {1, 25, 59, 93, 117};
    private int bottomY;
    private int bonusY;
    private int[] itemArt;
    private int[] nodeFlags;
    private int hitCount;
    private int missedBonus;
    private int scrollDistance;
    private int trackIndex;
    private int pieceTicks;
    private int pieceBonus;
    private int bonusDecay;
    private int bonusStep;
    private int carSpeed;
    private int accelX;
    private int accelY;
    private int jitter;
    private int dropSpeed;
    private int minDelay;
    private int maxDelay;
    private int cursorIndex;
    private int targetCell;
    private int foundNode;
    private int cellX2;
    private int cellY2;
    private int animStartX;
    private int animStartY;
    private int boardOffsetY;
    private int markerX;
    private int markerY;
    private int pieceState;
    private int[] cellSelect = new int[9];
    private int nodeSlot;
    private int animTicks;
    private static int[] popOffsets;
    private int popFrame;
    private int minPosX;
    private int minPosY;
    private int maxPosX;
    private int maxPosY;
    private int posFixed;
    private int posFixedY;
    private int velX;
    private int reverseSpeed;
    private int spawnTimer;
    private Sprite hudSprite;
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
    private int steerAccel2;
    private int steerDamp;
    private int steerGain;
    private int maxAngularVel;
    private static int[] cosTable;
    private static int[] sinIndexTable;
    private Sprite bannerSprite2;
    private Sprite carSprite;
    private Sprite dialLarge;
    private Sprite barSprite;
    private boolean bonusArmed;
    private int gaugeLevel;
    private boolean bonusReady;
    private boolean celebrating;
    private int barX2;
    private int barY;
    private int panelX;
    private int panelY;
    private int panelW;
    private int bonusBand;
    private int bonusValue2;
    private int dialAngle;
    private int popStep;
    private int popVelFixed;
    private int popVel;
    private int popAccel;
    private int sineCooldown;
    private int fontHeight;
    private int lowerBand;
    private int targetBonus;
    private int barFill;
    private int barPeak;
    private int[] gaugeLevels = new int[4];
    /**
     * burstX and burstVel share a capacity of 3, so an index of 3 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] burstX = new int[3];
    private int[] burstVel = new int[3];
    private int burstIndex;
    private int dialMode;
    private int dialY;
    private int meterVel;
    private int dialPhase;
    private int popupTimer;
    private int[] checkpoints = new int[7];
    private int beatIndex;
    private boolean heldButton = false;
    private int extraX;
    private int extraY;
    private boolean alert;
    private int[] digits = new int[3];
    private int[] digitOffsets = new int[3];
    private int menuState;
    private int menuMaxIndex;
    private static int[] stepTable;
    private int menuFlashTicks = 0;
    private int infoCount;
    private int menuDrawn;
    private Sprite hudLayer;
    private Sprite effectLayer;
    private Sprite effectSheet;
    private Sprite spriteF;
    private Sprite spriteG;
    private Sprite spriteH;
    private short[][] bodyFrames;
    private short[][] itemFrames;
    private short[][] animTable;
    private int loopCount;
    private short[] curveTable;
    private int scriptPos;
    private int jumpPos;
    private int currentTrack;
    private int[] trackValues;
    private int trackPos;
    private Sprite itemSprite;
    private int frameIndex2 = 0;
    private int itemFrame = 0;
    private int itemIndex = 0;
    private int posX;
    private int posY;
    private int savedBottom;
    private int drawX;
    private int drawY;
    private int offsetX;
    private int offsetY;
    private int shadowX;
    private int shadowY;
    private int progress = 50;
    private int waitTimer;
    private int bubbleX;
    private int bubbleY;
    private boolean bubbleShown;
    private int bubbleIndex;
    private boolean bubbleMoving;
    private int animId;
    private boolean animLooping;
    private int[] pathX;
    private int[] pathY;
    private int[] pathDx;
    private int[] pathDy;
    private static int[] angleStops;
    private int branchCount;
    private boolean branchTaken;
    private int[] stepCounts = new int[8];
    private int entryCount;
    private boolean dropped = false;
    private static int panelWidth;
    private static int panelHeight;
    private static int dirX;
    private static int difficulty;
    private static int dirMode;
    private int score;
    private int levelIndex;
    private boolean levelCleared;
    private static int[] rankSteps;
    private int msgX;
    private int msgY;
    private int flags;
    private int msgStyle;
    private int msgDuration;
    private String message;
    private boolean hasMessage = false;
    private boolean messageOn = false;
    private boolean messageCentered;
    private int fxCount;
    /**
     * fxX, fxY and fxActive all have length 3, and every fxActive entry starts false.
     */
    private int[] fxX = new int[3];
    private int[] fxY = new int[3];
    private boolean[] fxActive = new boolean[3];
    private int currentSlot;
    private int[] columnX;
    private int slotCount;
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
    private int scriptCount;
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
     * cooldowns, tileY and tileX hold 4 entries each, the same as each side of the 4x4 matrices
     * below.
     */
    private int[] cooldowns = new int[4];
    private int[] tileY = new int[4];
    private int[] tileX = new int[4];
    private int[][] matrixA = new int[4][4];
    private int[][] matrixB = new int[4][4];
    private int cellOriginX;
    private int cellOriginY;
    private int cellSpacing;
    private int cellCols;
    private int cellRows;
    private int cellCursor;
    private int cellTimer;
    private int cellsLeft;
    private int cellScore;
    private int[] cellX;
    private int[] cellY;
    private int[][] cellMap;
    private int[] frameDelays;
    private int[] frameIndex;
    private int[] cellKind;
    private int[] cellState;
    private int paletteIndex;
    private int fadeStep;
    private int fadeTimer;
    private int fadeLevel;
    private int flashTimer;
    private int flashColor;
    private int[] palette = {0x3e1400, 0xa04500};
    private int[] paletteLow;
    private int[] paletteHigh;
    private int[] spriteSizes;
    private int cacheSize;
    private int cacheIndex;
    private int cacheTimer;
    private int[] cache;
    private Sprite[] cacheA;
    private Sprite[] cacheB;
    private int cacheCount;
    private int[] activePalette;
    private int[] selectedPalette;

    static {
        // The local arrays in this block are never read.
        boolean[] flagTable = {false, true, false, true, true, true, true, false, false, true, false, false, false, false,
                false, false};
        // Static, so every GameScene shares this one value. This block runs once, when the class
        // is first initialised, and does not run again for each new scene.
        deltaTimeMs = 99;
        int[] rowStarts = {1, 21, 41, 61, 81};
        // Like every static table here, this field is not final, so reassigning it anywhere
        // changes it for all scenes at once.
        rndTable = new int[]{8196, 33024, 65552, 16448};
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
        // One generator is shared by all scenes. The no-argument constructor seeds it differently
        // on each run, so sequences are not repeatable between runs.
        random = new Random();
        int[] layoutValues = {29, 4, 0, 1};
        int[] stepValues = {1, 3, 2, 2};
        int[] waveOffsets = {0, 4, 6, 4, 0};
        colorTable2 = new int[]{3729464, 1091600, 32768, 15218744, 11014160, 8388608, 15788088, 11577360, 8945664, 8421504,
                4210752, 2105376};
        int[] sizeSteps = {16, 32, 64};
        int[] orderMap = {0, 1, 2, 4, 3, 5, 6, 0, 7};
        // The six offsets sum to 0 (1+2+1-1-2-1), so adding all of them in order returns a
        // position to where it started.
        popOffsets = new int[]{1, 2, 1, -1, -2, -1};
        // cosTable, sinIndexTable and angleStops each hold 19 entries, so an index from 0 to 18
        // fits all three. Lengthening one without the others breaks that match.
        cosTable = new int[]{17, 17, 17, 17, 17, 17, 5, 5, 5, 5, 5, 5, 5, 11, 11, 11, 11, 11, 11};
        sinIndexTable = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 2};
        stepTable = new int[]{0, -1, 2};
        angleStops = new int[]{358, 29, 41, 47, 50, 79, 80, 85, 89, 113, 154, 199, 241, 282, 308, 319, 329, 338, 349};
        int[] bandStarts = {6, 14, 24};
        int[] bandSizes = {6, 6, 6};
        // The entries never decrease from one to the next.
        rankSteps = new int[]{1, 1, 2, 2, 3};
        int[] slotDefaults = {0, 17, 2, 1, 0, 1, 0, 0, 0, 17, 0, 0, 0, 0, 17, 0};
    }

    /**
     * Only the menu reference, the screen size and the per-instance tables are set here. Every
     * other field keeps its initializer or the Java default (null, 0, false).
     */
    public GameScene(GameMenu menu) {
        // This local array is never read.
        int[] layoutOffsets = {0, 0, 3, -4, 8, 3, 3, 3, 3, 3, 3, 3, 3, 15, 8, 3, 3, 3, 3, 3, 3, 3, 3};
        // These arrays are built per instance, unlike the static tables, so changing an entry in
        // one scene leaves other scenes untouched.
        paletteLow = new int[]{0, 0, 3, 4, 4, -6, 1017, 3, 12, 4, 3, -1, 5, 0};
        paletteHigh = new int[]{0, 0, 3, 4, 4, 15, 1020, 4, 15, 991, 4, -6, 1022, 4, -6, 993, 3, -1, 6, 3, -1, -19, 0};
        spriteSizes = new int[]{2, 5, 5, 7, 3, 17, 4, 8};
        game = menu;
        width = GameCanvas.screenWidth;
        // Halving by shift rounds down: a width of 240 gives 120, and 241 also gives 120. The
        // screen size is read only once, here, so a later change to GameCanvas.screenWidth does
        // not reach width or centerX.
        centerX = GameCanvas.screenWidth >> 1;
        height = GameCanvas.screenHeight;
        // Same rounding for the vertical centre: a height of 321 gives 160.
        centerY = GameCanvas.screenHeight >> 1;
    }

    /**
     * Runs one loading step; the stage number selects which values and
     * resources are set up. Errors are printed and otherwise ignored.
     *
     * @param stage the loading step (1-8)
     */
    public final void step(int stage) {
        // An exception ends the current stage, and every field that stage had not yet assigned
        // keeps its previous value, which for sprites may still be null.
        try {
            switch (stage) {
                case 1: {
                    // Reset the session state and derive the progress values.
                    this.baseline = this.height - 16;
                    this.laneActive = false;
                    this.finished = false;
                    this.finished2 = false;
                    this.counter = 0;
                    this.slotIndex = 0;
                    this.clamped = 0;
                    this.percent = 0;
                    this.paused = true;
                    this.mode = GameMenu.selectedChapter + 2;
                    deltaTimeMs = 0;
                    System.out.println(new StringBuffer().append("Trying tune: ").append(deltaTimeMs).toString());
                    int nSongIndex = this.mode - 1;
                    this.laneActive = true;
                    this.minValue = 50000;
                    this.slotIndex = 54000;
                    // The lower bound of 2 is applied before the comparison, so a maximum of 2 or
                    // less always yields 100 percent.
                    if (this.minValue < 2) {
                        this.minValue = 2;
                    }
                    this.clamped = this.minValue;
                    if (this.minValue >= this.slotIndex) {
                        this.clamped = this.slotIndex;
                        this.percent = 100;
                    } else {
                        // Integer division truncates: 50000 * 100 / 54000 gives 92, not 93.
                        this.percent = this.clamped * 100 / this.slotIndex;
                    }
                    this.cameraY = this.percent;
                    this.buildBoard(this.percent);
                    // Start the running average with the current value.
                    this.gaugeSamples = 1;
                    this.gaugeSum = this.cameraY;
                    this.colorTable = new int[16];
                    int animIdx = 0;
                    // At most eight of the sixteen slots are written (15, 6, then 5, 4, 9, then 7,
                    // 10, 11); the remaining slots stay 0.
                    this.colorTable[animIdx++] = 15;
                    this.colorTable[animIdx++] = 6;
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
                            this.colorTable[animIdx++] = tmp[aIdx];
                            aIdx++;
                        }
                    }
                    if (this.percent >= GameMenu.frameTable[117]) {
                        this.colorTable[animIdx++] = 7;
                    }
                    this.colorTable[animIdx++] = 10;
                    // The final write does not advance animIdx, so 11 is always the last filled
                    // slot.
                    this.colorTable[animIdx] = 11;
                    this.dataPos = 0;
                    this.cols = 10;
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
                    this.cacheIndex = 37;
                    this.cacheSize = GameCanvas.screenHeight - this.cacheIndex - 20;
                    // 37 * 3 >> 2 is 111 / 4 = 27, so groundY is cacheSize + 27; with a screen
                    // height of 320 that is 263 + 27 = 290.
                    GameMenu.groundY = this.cacheSize + (this.cacheIndex * 3 >> 2);
                    this.loadLevel(this.selectedPalette);
                    this.initEffects();
                    break;
                }
                case 3: {
                    this.spriteF = Sprite.createSpriteWithFlags(5, 32);
                    this.spriteF.applyCommands();
                    this.spriteG = Sprite.createSpriteWithFlags(6, 32);
                    this.spriteG.applyCommands();
                    this.spriteH = Sprite.createSprite(7);
                    this.spriteH.applyCommands();
                    this.hudLayer = this.spriteF;
                    this.effectLayer = this.spriteG;
                    this.effectSheet = this.spriteH;
                    this.bodyFrames = Updatable.BODY_FRAMES;
                    this.itemFrames = Updatable.ITEM_FRAMES;
                    this.animTable = Updatable.ANIM_TABLE;
                    break;
                }
                case 4: {
                    this.branchCount = 8;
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
                    this.leftEdge = this.baseline - panelHeight - 5;
                    // Right-aligned with a 10px margin.
                    this.level = this.width - panelWidth - 10;
                    // Just past the right edge of the screen.
                    this.scrollEnd = this.width + 8;
                    break;
                }
                case 6: {
                    this.game.loadAsset(34);
                    this.game.loadAsset(37);
                    this.boardWidth = this.height / 5;
                    this.boardHeight = -32;
                    break;
                }
                case 7: {
                    this.glyphF = Sprite.createSprite(41);
                    this.glyphF.applyCommands();
                    this.glyphE = Sprite.createSprite(42);
                    this.glyphE.applyCommands();
                    this.glyphC = Sprite.createSprite(43);
                    this.glyphC.applyCommands();
                    this.glyphD = Sprite.createSprite(44);
                    this.glyphD.applyCommands();
                    break;
                }
                case 8: {
                    this.sprites[0] = Sprite.createSprite(9);
                    this.sprites[1] = Sprite.createSprite(10);
                    Sprite.refreshSprites(this.sprites, 0, 1);
                    this.bankB[0] = GameScene.loadSprite(11);
                    this.bankB[1] = GameScene.loadSprite(12);
                    this.bankB[2] = GameScene.loadSprite(13);
                    this.bannerSprite = GameScene.loadSprite(14);
                    this.cannon = GameScene.loadSprite(15);
                    this.glyphA = Sprite.createSprite(16);
                    this.glyphA.applyCommands();
                    this.glyphB = Sprite.createSprite(17);
                    this.glyphB.applyCommands();
                    // Cell sizes come from the loaded glyphs.
                    this.cellWidth = this.glyphA.getDefaultWidth();
                    this.cellHeight = this.glyphA.getDefaultHeight();
                    this.gap = this.glyphB.getDefaultHeight();
                    // Runs only after the final sprite of the last stage has been loaded.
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
        // The state is advanced before the tick, so the tick draws the new state.
        this.advanceState();
        this.tick();
    }

    /**
     * When sound is on and the scene still has paused set, restarts the music once and records
     * the time.
     */
    private void beginMode() {
        // Cleared first, so lastTickTime stays 0 unless this call actually restarts the music.
        this.lastTickTime = 0L;
        if (GameCanvas.soundEnabled) {
            // paused works as a one-shot flag: stage 1 sets it, and the first halt clears it.
            if (!this.paused) {
                return;
            }
            this.game.stopMusic(false);
            this.game.startMusic();
            this.paused = false;
            this.lastTickTime = System.currentTimeMillis();
        }
    }

    /**
     * Releases all resources held by the scene and drops the reference to the game.
     */
    public final void release() {
        this.game.stopMusic(false);
        this.game.releaseAssets();
        if (this.cacheA != null) {
            // When cacheA is set, both caches must hold at least four entries.
            for (int i_2 = 0; i_2 < 4; i_2++) {
                this.cacheA[i_2] = null;
                this.cacheB[i_2] = null;
            }
        }
        this.cacheA = null;
        this.cacheB = null;
        this.cache = null;
        this.clearSprites();
        this.resetAll();
        this.frame = null;
        this.backdrop = null;
        this.releaseResources();
        this.resetSprite();
        this.clearTiles();
        // These ids match the sheets created in stage 3, and branchCount is the number sheet id 8
        // from stage 4.
        Sprite.releaseFrameData(5);
        Sprite.releaseFrameData(6);
        Sprite.releaseFrameData(7);
        if (this.branchCount >= 0) {
            Sprite.releaseFrameData(this.branchCount);
        }
        this.spriteF = null;
        this.spriteG = null;
        this.spriteH = null;
        this.hudLayer = null;
        this.effectLayer = null;
        this.effectSheet = null;
        this.itemSprite = null;
        this.bankC[0] = null;
        this.bankC[1] = null;
        this.sprites[0] = null;
        this.sprites[1] = null;
        this.bankB[0] = null;
        this.bankB[1] = null;
        this.bankB[2] = null;
        this.bannerSprite = null;
        this.cannon = null;
        this.glyphF = null;
        this.glyphE = null;
        this.glyphC = null;
        this.glyphD = null;
        this.glyphA = null;
        this.glyphB = null;
        Sprite.releasePixelBuffer();
        Sprite.collectGarbage();
        // Cleared last because the calls above still use game; after this, refresh or release
        // would fail on the null reference.
        this.game = null;
    }

    /**
     * Stores the value (capped at 250), and when active releases what the
     * current phase no longer needs and advances the state before ticking.
     */
    public final void update(int vol) {
        this.cols = vol;
        // Only the upper bound is enforced, so negative values are stored unchanged.
        if (this.cols > 250) {
            this.cols = 250;
        }
        // Alternates between 0 and 1 on each call.
        this.frameTint = this.frameTint + 1 & 1;
        if (this.active) {
            this.label = null;
            this.pendingLabel = null;

            // Requires stages 3 and 4 to have run, because these sheets are created there.
            this.hudLayer.setFrameCacheSize(0);
            this.effectLayer.setFrameCacheSize(0);
            this.itemSprite.setFrameCacheSize(0);
            // Each phase drops the resource that only the previous phase used.
            switch (this.phase) {
                case 4: {
                    this.backdrop = null;
                    break;
                }
                case 5: {
                    this.frame = null;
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
                    this.resetAll();
                    // Throws ArithmeticException when frameTable[62] is zero; with levelCounter 30
                    // and frameTable[62] 40 the gauge is 3000 / 40 = 75.
                    this.gauge = this.levelCounter * 100 / GameMenu.frameTable[62];
                    this.updateAverage();
                    break;
                }
                case 10: {
                    this.clearSprites();
                    break;
                }
                // Phase 11 ends the scene: it saves, returns, and then skips both advanceState and
                // the tick.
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
            // advanceState may set finished, and then this frame's tick is skipped as well.
            if (this.finished) {
                return;
            }
        }
        // Timer 1 measures only the tick; when the scene is inactive, the tick is the only work
        // done.
        FrameProfiler.startTimer(1);
        this.tick();
        FrameProfiler.stopTimer(1);
    }

    /**
     * Advances the round by one call: first the intro and outro state in roundState, then the
     * active phase, then the grid, message and flight effects. Most timers add frameTime, but
     * blinkTimer, messageCount, the needle, menuFlashTicks and bonusWindow count calls.
     */
    private void tick() {
        switch (level2) {
            case 1:
                {
                    flagBits += cols;
                    int introTime = GameMenu.frameTable[18];
                    if (active2) {
                        if (game.consumeKey(135200)) {
                            game.setLeftLabel(0);
                            level2 = 2;
                            flagBits = 0;
                            if (phase == 4) {
                                playCue(-1, 158);
                            }
                        }
                        // This is a return, not a break. While the start key is awaited, the mode
                        // update, grid, markers, messages and updateEffects are all skipped.
                        return;
                    }
                    if (blinkTimer > 0) {
                        // blinkTimer falls by 2 per call whatever frameTime is.
                        blinkTimer -= 2;
                        if (blinkTimer <= 0) {
                            sfxMuted = false;
                            blinkTimer = 0;
                        }
                    }
                    // The intro ends only when its time has passed and the flash is over.
                    if (flagBits >= introTime && blinkTimer == 0) {
                        level2 = 2;
                        flagBits = 0;
                    }
                    break;
                }
            case 2:
                // For phase 6 the music is restarted in case 3 when the slide ends, the same call in
                // which playing turns on.
                if (phase != 6) {
                    beginMode();
                }
                // Control falls into case 3 in the same call, so the slide starts this frame.
                level2 = 3;
                // falls through
            case 3:
                // A running flash holds the slide timer still.
                if (blinkTimer > 0) {
                    blinkTimer -= 2;
                    if (blinkTimer <= 0) {
                        sfxMuted = false;
                        blinkTimer = 0;
                    }
                } else {
                    flagBits += cols;
                    int slideTime = GameMenu.frameTable[19];
                    if (flagBits >= slideTime) {
                        level2 = 4;
                        // The slide ends on the exact target values, even when stateTimer has
                        // passed slideTime.
                        curX = endX;
                        bannerY = endY;
                        bonus = boardHeight;
                        cacheCount = bobOffset;
                        active3 = true;
                        if (phase == 6) {
                            beginMode();
                        }
                        if (bonusState == 2) {
                            game.setLeftLabel(11);
                        }
                    } else {
                        curX = GameMenu.interpolate(fadeLimit, endX, flagBits, slideTime, 3);
                        bannerY = GameMenu.interpolate(baseY, endY, flagBits, slideTime, 3);
                        bonus = GameMenu.interpolate(boardWidth, boardHeight, flagBits, slideTime, 2);
                        cacheCount = GameMenu.interpolate(0, bobOffset, flagBits, slideTime, 4);
                    }
                }
                break;
            case 4:
                // The start delay is used up first; the remainder goes to the elapsed time.
                if (bassLevel > 0) {
                    bassLevel -= cols;
                    if (bassLevel < 0) {
                        // startDelay is negative here, so this adds the overshoot: startDelay 30
                        // and frameTime 50 leave 20 for elapsed.
                        elapsed -= bassLevel;
                        bassLevel = 0;
                    }
                } else {
                    elapsed += cols;
                }
                if (crashed) {
                    if (elapsed >= cellH) {
                        // Clamping keeps the remaining time from going negative. timeWarning is
                        // cleared together with the expiry effect, so the effect spawns once.
                        elapsed = cellH;
                        autoSteer = true;
                        if (flashing) {
                            spawnEffect(2, curX + (cellWidth >> 1), baseY2 + (cellHeight >> 1), 0, 0);
                            flashing = false;
                        }
                    }
                    int remaining;
                    // While timeWarning holds, every frame in the last 1000 units of time
                    // vibrates. Example: timeLimit 30000 and elapsed 29200 leave 800.
                    if (flashing && ((remaining = cellH - elapsed) > 0 && remaining < 1000)) {
                        vibrate(50);
                    }
                }
                break;
            case 5:
                flagBits += cols;
                if (flagBits >= GameMenu.frameTable[18]) {
                    level2 = 6;
                    flagBits = 0;
                    if (!darkened) {
                        savedBottom = centerX;
                    }
                    introDone = true;
                    curScroll = scrollEnd;
                    curTilt = height;
                }
                break;
            case 6:
                {
                    flagBits += cols;
                    int slideTime = GameMenu.frameTable[19];
                    // On the last step everything is set to its start or hidden position instead
                    // of being interpolated.
                    if (flagBits >= slideTime) {
                        level2 = 7;
                        flagBits = 0;
                        curX = fadeLimit;
                        bannerY = baseY;
                        curScroll = level;
                        curTilt = leftEdge;
                        cacheCount = 0;
                        break;
                    }
                    curX = GameMenu.interpolate(endX, fadeLimit, flagBits, slideTime, 2);
                    bannerY = GameMenu.interpolate(endY, baseY, flagBits, slideTime, 2);
                    curScroll = GameMenu.interpolate(scrollEnd, level, flagBits, slideTime, 3);
                    curTilt = GameMenu.interpolate(height, leftEdge, flagBits, slideTime, 3);
                    cacheCount = GameMenu.interpolate(bobOffset, 0, flagBits, slideTime, 4);
                    break;
                }
            case 7:
                flagBits += cols;
                if (flagBits >= GameMenu.frameTable[20]) {
                    level2++;
                }
                break;
            case 8:
                {
                    // The result needle swings around its target before it settles.
                    boolean settled;
                    // Each step moves the needle 4 units per call, not per frameTime. From step 1
                    // it goes up to 52, down to 8 or below, then makes three rises to needleTarget
                    // with two dips to needleTarget - 2, and settles at step 8. From step 11 it
                    // goes down to 8, up to 52, then makes three falls to needleTarget with two
                    // rises to needleTarget + 2, and settles at step 18.
                    switch (dirMode) {
                        case 1:
                        case 12:
                            if ((difficulty += 4) >= 53) {
                                difficulty = 52;
                                dirMode++;
                            }
                            settled = false;
                            break;
                        case 2:
                        case 11:
                            if ((difficulty -= 4) <= 8) {
                                dirMode++;
                            }
                            settled = false;
                            break;
                        case 3:
                        case 5:
                        case 7:
                            if ((difficulty += 4) >= dirX) {
                                // A target of 53 or more ends the swing at once through step 8,
                                // leaving the needle on the target even though the swing peaks at
                                // 52.
                                if ((difficulty = dirX) >= 53) {
                                    dirMode = 8;
                                    settled = false;
                                    break;
                                }
                                dirMode++;
                            }
                            settled = false;
                            break;
                        case 4:
                        case 6:
                            if ((difficulty -= 4) <= dirX - 2) {
                                difficulty = dirX - 2;
                                dirMode++;
                            }
                            settled = false;
                            break;
                        case 8:
                        case 18:
                            difficulty = dirX;
                            settled = true;
                            break;
                        case 13:
                        case 15:
                        case 17:
                            if ((difficulty -= 4) <= dirX) {
                                difficulty = dirX;
                                dirMode++;
                            }
                            settled = false;
                            break;
                        case 14:
                        case 16:
                            if ((difficulty += 4) >= dirX + 2) {
                                difficulty = dirX + 2;
                                dirMode++;
                            }
                            settled = false;
                            break;
                        // Any other step, including 0, 9 and 10, leaves the needle where it is and
                        // keeps roundState at 8.
                        default:
                            settled = false;
                            break;
                    }
                    if (settled) {
                        level2++;
                        flagBits = 0;
                        // Only a needle resting at 53 or more vibrates.
                        if (difficulty >= 53) {
                            vibrate(501);
                        }
                    }
                    break;
                }
            case 9:
                flagBits += cols;
                if (flagBits >= GameMenu.frameTable[21]) {
                    flagBits = 0;
                    level2++;
                }
                break;
            case 10:
                {
                    flagBits += cols;
                    int slideTime = GameMenu.frameTable[19];
                    // After the slide, active is set on every call and roundState stays 10.
                    if (flagBits >= slideTime) {
                        curScroll = scrollEnd;
                        active = true;
                        break;
                    }
                    curScroll = GameMenu.interpolate(level, scrollEnd, flagBits, slideTime, 2);
                    curTilt = GameMenu.interpolate(leftEdge, height, flagBits, slideTime, 2);
                    break;
                }
            default:
                break;
        }
        switch (phase) {
            case 4:
                {
                    if (active3) {
                        switch (stage) {
                            case 0:
                            case 3:
                                {
                                    if (sineCooldown > 0) {
                                        sineCooldown -= cols;
                                        if (sineCooldown < 0) {
                                            sineCooldown = 0;
                                        }
                                    } else {
                                        dialAngle += popStep * cols * spinSpeed;
                                        // The level turns at 10000 without a pause and waits
                                        // gaugePauseTime only at 0.
                                        if (dialAngle >= 10000) {
                                            dialAngle = 10000;
                                            popStep = -1;
                                        }
                                        if (dialAngle <= 0) {
                                            dialAngle = 0;
                                            popStep = 1;
                                            sineCooldown = cooldownMax;
                                        }
                                    }
                                    // Average of the level and its square and cube, all on the 0..10000 scale.
                                    int squared;
                                    // Multiplying before dividing stays within int, since 10000 *
                                    // 10000 is 10^8. The result stays within 0..10000, with 0 and
                                    // 10000 mapping to themselves. Example: level 5000 gives
                                    // squared 2500, cubed 1250 and eased (5000 + 2500 + 1250) / 3
                                    // = 2916.
                                    int cubed = (squared = dialAngle * dialAngle / 10000) * dialAngle / 10000;
                                    int eased = (dialAngle + squared + cubed) / 3;
                                    if (stage == 0) {
                                        healthNow = eased;
                                        // Maps 0..10000 onto gaugeMargin..screenWidth -
                                        // gaugeMargin. Example: width 240 and margin 20 put
                                        // firstGauge 5000 at 200 * 5000 / 10000 + 20 = 120.
                                        barX = (width - (margin << 1)) * healthNow / 10000 + margin;
                                        barValue = healthNow / 100;
                                        if (game.consumeKey(4128)) {
                                            stage = 3;
                                            playCue(-1, 159);
                                            dialAngle = 0;
                                            popStep = 1;
                                            spinSpeed = GameMenu.frameTable[95];
                                            cooldownMax = GameMenu.frameTable[97];
                                            lives = 0;
                                            gauge = GameMenu.frameTable[98] * healthNow / 100;
                                            setScoreAndNotify(gauge, 3);
                                        }
                                        break;
                                    }
                                    healthDelay = eased;
                                    if (game.consumeKey(4128)) {
                                        stage++;
                                        targetBar = (width - (margin << 1)) * healthDelay / 10000 + margin;
                                        lives = 0;
                                        startAnim(2, true);
                                        flashing = false;
                                        int power = healthNow / 100;
                                        int diff = Math.abs(power - healthDelay / 100);
                                        int perfectRange = margin >> 1;
                                        int limitRange;
                                        // Both tolerances come from gaugeMargin and apply to a
                                        // difference between percentages. Example: margin 20 gives
                                        // full accuracy below 10, none from 30 on, and 75 for a
                                        // difference of 15, from (30 - 15) * 100 / 20. span is
                                        // zero only when gaugeMargin is 0, and then neither branch
                                        // runs, so it is never divided by.
                                        int span = (limitRange = margin * 3 >> 1) - perfectRange;
                                        int accuracy = 0;
                                        if (diff < perfectRange) {
                                            accuracy = 100;
                                        } else if (diff < limitRange) {
                                            accuracy = (limitRange - diff) * 100 / span;
                                        }
                                        gauge = power * accuracy / 100;
                                        setScoreAndNotify(gauge, 3);
                                        crashed = false;
                                    }
                                    break;
                                }
                            case 4:
                                // The run in case 5 starts from -(screenWidth >> 2), so it begins
                                // only once posX is at or left of that point.
                                if (posX <= -(width >> 2)) {
                                    stage = 5;
                                    startAnim(4, true);
                                    lives = 0;
                                    beatIndex = 0;
                                }
                                break;
                            case 5:
                                lives += cols;
                                if (lives >= phaseDuration) {
                                    startAnim(5, true);
                                    startEffect(21);
                                    // scoreDelta takes the shown power before it is replaced by
                                    // the score.
                                    barDelta = barValue - gauge;
                                    barValue = gauge;
                                    bonusWindow = 1;
                                    if (laneActive) {
                                        // A flag of -1 marks a marker already passed; markers not
                                        // reached by the end of the run spawn here instead.
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (checkpoints[(slot << 1) + 1] >= 0) {
                                                spawnMany(checkpoints[slot << 1], extraY);
                                            }
                                            checkpoints[(slot << 1) + 1] = -1;
                                        }
                                    }
                                    endRound();
                                    break;
                                }
                                posX = GameMenu.interpolate(-(width >> 2), targetBar, lives, phaseDuration, 3);
                                // At most one marker is passed per call. markers holds (x, flag)
                                // pairs in 0..5, and markers[6] is compared after three passes, so
                                // it must hold an x that posX never exceeds.
                                if (laneActive && posX > checkpoints[beatIndex]) {
                                    addPopup(checkpoints[beatIndex], extraY);
                                    checkpoints[beatIndex + 1] = -1;
                                    beatIndex += 2;
                                }
                                break;
                            default:
                                break;
                        }
                        if (autoSteer) {
                            endRound();
                        }
                    } else {
                        game.clearKeys();
                    }
                    updateSprites();
                    if (stage >= 4) {
                        // The banner rises one pixel per call once the run has started.
                        bannerY--;
                    }
                    if (bonusWindow > 0) {
                        bonusWindow++;
                    }
                    break;
                }
            case 5:
                {
                    if (active3) {
                        int keys = game.heldKeys;
                        int accel = 0;
                        // Opposite keys cancel each other. With no net push, the gauge drifts away
                        // from 0 (zero drifts positive), so it has to be corrected all the time.
                        if ((keys & 0x4040) != 0) {
                            accel = inputAccel;
                        }
                        if ((keys & 0x10010) != 0) {
                            accel -= inputAccel;
                        }
                        if (accel == 0) {
                            if (score2 < 0) {
                                accel = -steerAccel;
                            } else {
                                accel = steerAccel;
                            }
                        }
                        // The * binds before the >>. Example: accel 100 and frameTime 50 add 5000
                        // >> 7 = 39. The shift rounds negative values down, so -5000 gives -40.
                        spinVelocity += accel * cols >> 7;
                        if (spinVelocity > spinLimit) {
                            spinVelocity = spinLimit;
                        }
                        if (spinVelocity < -spinLimit) {
                            spinVelocity = -spinLimit;
                        }
                        score2 += spinVelocity * cols >> 6;
                        // The stop is gaugeRange - 1, not gaugeRange, which keeps the tilt lookup
                        // below in range. Velocity is zeroed so the gauge rests against the stop.
                        if (score2 >= speedLimit) {
                            score2 = speedLimit - 1;
                            spinVelocity = 0;
                        }
                        if (score2 <= -speedLimit) {
                            score2 = -speedLimit + 1;
                            spinVelocity = 0;
                        }
                        int tiltStep;
                        // Because gaugeValue stays within ±(gaugeRange - 1), tiltStep stays in
                        // -5..5 with tiltSteps 6, so frameIndex is 1..11 and absStep * 2 + 1 is at
                        // most 11, inside both 12-entry tables. Example: 9999 * 6 / 10000 = 5,
                        // while 10000 would give 6 and index 12. Java division truncates toward
                        // zero, so -9999 gives -5, and any value from -1666 to 1666 gives step 0.
                        int absStep = Math.abs(tiltStep = score2 * speedSteps / speedLimit);
                        int frameIndex = tiltStep + speedSteps;
                        int frame = speedMap[frameIndex];
                        modeFlag = 0;
                        if (burnRemaining > 0) {
                            int burn;
                            // Example: frameTime 50 and burnRate 20 burn 100 per frame, capped at
                            // what is left. Each unit adds burnBonus points, and the score shown
                            // is points / 1000. Burning and charging never happen in the same
                            // frame.
                            if ((burn = cols * burnRate / 10) > burnRemaining) {
                                burn = burnRemaining;
                            }
                            burnRemaining -= burn;
                            burnAmount -= burn;
                            cash += burn * bonusPerStep;
                            setScoreAndNotify(cash / 1000, 0);
                            frame = 28;
                            modeFlag = 2;
                        } else {
                            int absValue;
                            if ((absValue = Math.abs(score2)) < chargeRange) {
                                int closeness = chargeRange - absValue;
                                // The gain is full at the centre and falls to nothing at
                                // chargeRange. Example: chargeRate 100, frameTime 50, chargeRange
                                // 2000 and gauge 500 give 100 * 50 * 1500 / 2000 = 3750, which
                                // adds 37.
                                int gain = chargeRate * cols * closeness / chargeRange;
                                burnAmount += gain / 100;
                                if (burnAmount > 1000) {
                                    burnAmount = 1000;
                                }
                                modeFlag = 1;
                            }
                            // buttonBits keeps its bits across frames, so the two buttons may be
                            // pressed on different frames. Presses made during a burn are not
                            // recorded.
                            if (game.consumeKey(8196)) {
                                buttonBits |= 1;
                            }
                            if (game.consumeKey(33024)) {
                                buttonBits |= 2;
                            }
                            // Both buttons pressed: spend the stored charge.
                            if (buttonBits == 3) {
                                // The whole charge is queued, and chargeAmount falls as it burns.
                                burnRemaining = burnAmount;
                                buttonBits = 0;
                            }
                        }
                        if (lastArt != frame) {
                            lastArt = frame;
                            startAnim(lastArt, true);
                        }
                        if (absStep != lastSpeedBucket) {
                            lastSpeedBucket = absStep;
                            // tiltEffects holds two values per step, read at absStep * 2 and
                            // absStep * 2 + 1, and the message is shown only when the step
                            // changes.
                            showMessage(speedArt[absStep << 1], 2, speedArt[(absStep << 1) + 1], posX, posY);
                        }
                        if (absStep == 0) {
                            phase2 = 2;
                        }
                        if (laneActive) {
                            // An open window is collected when the gauge is within deadZone of 0.
                            // A window that closes uncollected spawns instead.
                            if (heldButton && score2 > -deadZone && score2 < deadZone) {
                                addPopup(extraX, extraY);
                                heldButton = false;
                            }
                            // Here markers holds times: even indices open a window and odd ones
                            // close it, and one threshold is crossed per call at most. markerIndex
                            // 7 would index past the 7-entry array, so markers[6] has to stay
                            // above elapsed while play continues.
                            if (elapsed >= checkpoints[beatIndex]) {
                                boolean wasHeld = heldButton;
                                heldButton = (beatIndex & 1) == 0;
                                beatIndex++;
                                if (wasHeld && !heldButton) {
                                    spawnMany(extraX, extraY);
                                }
                            }
                        }
                        // 100000 points, shown as 100, ends the round before time is up.
                        if (autoSteer || cash >= 100000) {
                            gauge = cash / 1000;
                            endRound();
                            clearMessage();
                            phase2 = 0;
                            modeFlag = 0;
                        }
                    }
                    updateSprites();
                    break;
                }
            case 6:
                {
                    int previousFlash = this.fadeAlpha;
                    if (active3) {
                        // resumeTime is used once and reset, so later frames step by frameTime
                        // again.
                        if (lastTickTime > 0L) {
                            long paused = System.currentTimeMillis() - lastTickTime;
                            lastTickTime = 0L;
                            elapsedTime = (int) paused * timeScale;
                        } else {
                            elapsedTime += cols * timeScale;
                        }
                        // scrollDistance is a quarter of songTime and never negative.
                        scrollDistance = elapsedTime > 0 ? elapsedTime >> 2 : 0;
                        int pointsBefore = cash;
                        // The break leaves mode 6 at once, so this frame skips the flash recovery,
                        // setMusicLevel and updateSprites.
                        if (scrollDistance > maxBonusDelay) {
                            gauge = cash * 100 / lastCount;
                            endRound();
                            fadeAlpha = 1000;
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
                            if ((screenY = noteY + scrollOffset2) + length >= 0 && screenY < viewHeight) {
                                int lane = barFlags[note] & 7;
                                int x = itemArt[lane];
                                int y = baseSlot - (7 * groundHeight >> 3);
                                // 0x2000: a hold note that is being held down.
                                if ((barFlags[note] & 0x2000) != 0) {
                                    // If the tail passes while the key is still held, the hold is
                                    // closed as missed and its bonus goes to missedBonus, not to
                                    // points.
                                    if (noteY + length < 0) {
                                        barFlags[note] &= ~0x2000;
                                        barFlags[note] |= 0x800;
                                        showMessage(144, 12, 3, x, y);
                                        updateCombo();
                                        missedBonus += bonusValue;
                                        bonusWindow = 1;
                                    } else {
                                        // The bonus grows as the note moves past 0; timeScale must be
                                        // non-zero. Example: noteY -40, holdRate 10, holdUnit 4
                                        // and timeScale 50 give 40 * 10 / 4 * 100 / 50 = 200 on top of
                                        // baseReward.
                                        int holdExtra = -noteY * hitCoef / hitDivisor * 100 / timeScale;
                                        bonusValue = baseReward + holdExtra;
                                        bonusTimer2 = 1;
                                        // Releasing every key of the hitting press ends the hold
                                        // and pays bonusValue. With the tail within hitWindow it
                                        // shows message 143, otherwise 145.
                                        if ((game.heldKeys & lastButtons) == 0) {
                                            barFlags[note] &= ~0x2000;
                                            cash += bonusValue;
                                            bonusWindow = -1;
                                            updateCombo();
                                            if (noteY + length <= hitRange) {
                                                showMessage(143, 12, 5, x, y);
                                            } else {
                                                showMessage(145, 12, 3, x, y);
                                            }
                                        }
                                    }
                                }
                                // The miss test runs before the hit test for the same note. A note
                                // more than hitWindow past 0 is marked missed first, so the hit
                                // test, which checks only noteY < hitWindow, accepts
                                // -hitWindow..hitWindow. Notes with 0x1000 (set on hit) or 0x800
                                // (set on miss) are never judged again.
                                if (noteY < -hitRange && (barFlags[note] & 0x1800) == 0) {
                                    barFlags[note] |= 0x800;
                                    fadeAlpha = 300;
                                    showMessage(142, 12, 6, x, y);
                                    // Notes with 0x400 record a miss in 0x200 and a hit in 0x100.
                                    if ((barFlags[note] & 0x400) != 0) {
                                        barFlags[note] |= 0x200;
                                    }
                                }
                                int pressed;
                                if (noteY < hitRange && (barFlags[note] & 0x1800) == 0
                                        && (pressed = game.pressedKeys & 0x3ff) != 0) {
                                    int keyIndex = -1;
                                    // keyIndex ends as the position of the highest set bit of
                                    // pressed: 0b1000 gives 3, which matches lane 2. Lane n needs
                                    // bit n + 1, so bit 0 never hits a note, and with several keys
                                    // down only the highest one counts.
                                    for (int bits = pressed; bits != 0; bits >>= 1) {
                                        keyIndex++;
                                    }
                                    if (keyIndex == lane + 1) {
                                        comboStep = 1;
                                        lastButtons = pressed;
                                        barFlags[note] |= 0x1000;
                                        bonusValue = baseReward / comboStep;
                                        bonusTimer2 = 1;
                                        bonusX = x;
                                        fadeAlpha = 1000;
                                        hitCount++;
                                        boolean isHold = false;
                                        if (barLengths[note] > 0) {
                                            isHold = true;
                                            bonusWindow = 0;
                                        } else {
                                            if ((barFlags[note] & 0x4000) == 0) {
                                                showMessage(143, 12, 5, x, y);
                                            }
                                            cash += bonusValue;
                                            bonusWindow = -1;
                                        }
                                        spawnEffect(1, itemArt[lane], bannerY + bonusY, 0, 0);
                                        if (isHold) {
                                            barFlags[note] |= 0x2000;
                                            // The spark arrays hold three entries, so only lanes
                                            // 0..2 get a spark.
                                            if (lane < 3) {
                                                fxActive[lane] = true;
                                                fxX[lane] = itemArt[lane];
                                                fxY[lane] = bannerY + bonusY;
                                                fxCount = 1;
                                                currentSlot = 2;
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
                        if (cash > pointsBefore) {
                            // The score is reported as a percentage of scoreMax, which must be
                            // non-zero. Example: 450 of 600 gives 75.
                            setScoreAndNotify(cash * 100 / lastCount, 1);
                        }
                        switch (stageIndex) {
                            case 0:
                                if (cash >= stageOneTarget) {
                                    stageIndex++;
                                    shakeX = 99999999;
                                }
                                break;
                            case 1:
                                // Reaching stageTwoTarget raises scoreMax to it. When clearTimer runs
                                // out, scoreMax is set to stageTwoTarget and clearCount grows.
                                if (cash >= stageTwoTarget) {
                                    stageIndex++;
                                    shakeX = 99999999;
                                    lastCount = stageTwoTarget;
                                }
                                break;
                            default:
                                break;
                        }
                        if (shakeX > 0) {
                            shakeX -= cols;
                            if (shakeX <= 0) {
                                shakeX = 0;
                                lastCount = stageTwoTarget;
                                roundsWon++;
                            }
                        }
                        if (bonusTimer2 > 0) {
                            bonusTimer2 += cols;
                            if (bonusTimer2 >= 500) {
                                bonusTimer2 = 0;
                            }
                            if (bonusWindow > 0) {
                                bonusWindow++;
                            }
                            if (bonusWindow < 0) {
                                bonusWindow--;
                            }
                        }
                    }
                    // A miss drops flashLevel to 300. It climbs by frameTime / 2 per call, so with
                    // frameTime 50 it is back at 1000 after 28 calls. The frame is flushed only
                    // when the level changed.
                    fadeAlpha += cols >> 1;
                    if (fadeAlpha > 1000) {
                        fadeAlpha = 1000;
                    }
                    if (fadeAlpha != previousFlash) {
                        game.setMusicLevel(fadeAlpha);
                    }
                    updateSprites();
                    break;
                }
            case 7:
                {
                    if (active3) {
                        spawnTimer -= cols;
                        if (spawnTimer <= 0) {
                            // The low two bits give a sweep direction of 1..4.
                            startSweep(1 + (random.nextInt() & 3));
                            spawnTimer = randomRange(minDelay, maxDelay);
                        }
                        switch (pieceState) {
                            case 0:
                                // The cursor first rises at full speed, without frameTime scaling,
                                // until it is above maxCursorY and inside the clamp range.
                                reverseSpeed = -carSpeed;
                                posFixedY += reverseSpeed;
                                posY = (posFixedY >> 8) + boardOffsetY;
                                if (posFixedY < maxPosY) {
                                    pieceState = 1;
                                }
                                break;
                            case 1:
                                {
                                    int keys = game.heldKeys & 0x1e154;
                                    // Rates are given per 50 of frameTime, so frameTime 25 applies
                                    // half of each.
                                    int accel = accelX * cols / 50;
                                    int friction = accelY * cols / 50;
                                    if ((keys & 0x2004) != 0) {
                                        reverseSpeed -= accel;
                                    }
                                    if ((keys & 0x8100) != 0) {
                                        reverseSpeed += accel;
                                    }
                                    if ((keys & 0x10010) != 0) {
                                        velX -= accel;
                                    }
                                    if ((keys & 0x4040) != 0) {
                                        velX += accel;
                                    }
                                    // Friction acts toward zero, and the speed is clamped before
                                    // jitter is added, so velocity can exceed cursorSpeedLimit by
                                    // up to jitter.
                                    if (reverseSpeed > 0) {
                                        reverseSpeed -= friction;
                                        if (reverseSpeed > carSpeed) {
                                            reverseSpeed = carSpeed;
                                        }
                                    } else if (reverseSpeed < 0) {
                                        reverseSpeed += friction;
                                        if (reverseSpeed < -carSpeed) {
                                            reverseSpeed = -carSpeed;
                                        }
                                    }
                                    if (velX > 0) {
                                        velX -= friction;
                                        if (velX > carSpeed) {
                                            velX = carSpeed;
                                        }
                                    } else if (velX < 0) {
                                        velX += friction;
                                        if (velX < -carSpeed) {
                                            velX = -carSpeed;
                                        }
                                    }
                                    velX += randomRange(-jitter, jitter);
                                    reverseSpeed += randomRange(-jitter, jitter);
                                    int stepX = velX * cols / 50;
                                    int stepY = reverseSpeed * cols / 50;
                                    // Steps are scaled by 128/176, so a step of 176 moves 128. The
                                    // cursor keeps 8 fractional bits, as cursorX >> 8 for posX
                                    // shows.
                                    int moveX = (stepX << 7) / 176;
                                    int moveY = (stepY << 7) / 176;
                                    posFixed += moveX;
                                    posFixedY += moveY;
                                    if (posFixed < minPosX) {
                                        posFixed = minPosX;
                                        velX = 0;
                                    }
                                    if (posFixed > maxPosX) {
                                        posFixed = maxPosX;
                                        velX = 0;
                                    }
                                    if (posFixedY < minPosY) {
                                        posFixedY = minPosY;
                                        reverseSpeed = 0;
                                    }
                                    if (posFixedY > maxPosY) {
                                        posFixedY = maxPosY;
                                        reverseSpeed = 0;
                                    }
                                    posX = posFixed >> 8;
                                    posY = (posFixedY >> 8) + boardOffsetY;
                                    int cell;
                                    // A cell with state 0 starts a drop into it. Otherwise a cell
                                    // with 0x40 pushes the cursor in the sweep direction.
                                    if ((cell = cellAt(posX, posY - boardOffsetY)) < cellsLeft) {
                                        if (cellState[cell] == 0) {
                                            pieceState = 2;
                                            animTicks = 0;
                                            startAnim(7, false);
                                            animStartX = posX;
                                            animStartY = posY;
                                            setCellIndex(cell);
                                        } else if ((cellKind[cell] & 0x40) != 0) {
                                            // Moving cells carry the cursor along with the sweep.
                                            int push = (dropSpeed * cols << 7) / 176;
                                            switch (fadeTimer) {
                                                case 1:
                                                    posFixedY -= push;
                                                    break;
                                                case 2:
                                                    posFixedY += push;
                                                    break;
                                                case 3:
                                                    posFixed -= push;
                                                    break;
                                                case 4:
                                                    posFixed += push;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        int targetRow = cursorIndex / cellCursor;
                                        if (isNear(cellToX(cursorIndex - targetRow * cellCursor), cellToY(targetRow) + boardOffsetY)) {
                                            setCellMode(cursorIndex, 0);
                                            int nextSlot;
                                            // This is (selectedSlot + 1) & 7, so slots cycle
                                            // through 0..7, and each wrap to 0 refills nodeCells
                                            // 0..7 before slot 0 is selected.
                                            if ((nextSlot = nodeSlot + 1 & 7) == 0) {
                                                storeNearestNode(0, 1, 3);
                                                storeNearestNode(1, 0, 2);
                                                storeNearestNode(2, 0, 1);
                                                storeNearestNode(3, 1, 0);
                                                storeNearestNode(4, 2, 0);
                                                storeNearestNode(5, 3, 1);
                                                storeNearestNode(6, 3, 2);
                                                storeNearestNode(7, 2, 3);
                                            }
                                            selectNode(nextSlot);
                                            cash += bonusStep;
                                            blinkTicks = 5;
                                            setScoreAndNotify(cash, 3);
                                            // startDelay is used up before elapsed grows, so
                                            // adding to it gives time back. Example: timeBonus
                                            // 3000 with bonusDecay 80 grants 3000, then 2400, then
                                            // 1920.
                                            bassLevel += pieceBonus;
                                            pieceBonus = pieceBonus * bonusDecay / 100;
                                        }
                                        if (heldButton && isNear(extraX + cellCols, extraY + cellRows + boardOffsetY)) {
                                            addPopup(extraX, extraY);
                                            heldButton = false;
                                        }
                                    }
                                    break;
                                }
                            case 2:
                                animTicks += cols;
                                posX = GameMenu.interpolate(animStartX, cellX2, animTicks, pieceTicks, 3);
                                posY = GameMenu.interpolate(animStartY, cellY2, animTicks, pieceTicks, 3);
                                if (animTicks >= pieceTicks) {
                                    placeStart();
                                }
                                break;
                            default:
                                break;
                        }
                        if (elapsed >= checkpoints[beatIndex]) {
                            boolean wasHeld = heldButton;
                            heldButton = (beatIndex & 1) == 0;
                            beatIndex++;
                            if (heldButton && !wasHeld) {
                                int row = cursorIndex / cellCursor;
                                // nodeCells[8] is a separate slot for the bonus cell, filled when
                                // a marker window opens.
                                storeNearestNode(8, cursorIndex - row * cellCursor >= cellCursor >> 1 ? 1 : 2, row >= cellTimer >> 1 ? 1 : 2);
                                targetCell = cellSelect[8];
                                int bonusRow = targetCell / cellCursor;
                                extraX = cellToX(targetCell - bonusRow * cellCursor) - cellCols;
                                extraY = cellToY(bonusRow) - cellRows - 14;
                            } else if (wasHeld && !heldButton) {
                                spawnMany(extraX, extraY);
                            }
                        }
                        // Time up waits for a drop in progress to finish.
                        if (autoSteer && pieceState != 2) {
                            gauge = cash;
                            if (heldButton) {
                                spawnMany(extraX, extraY);
                            }
                            endRound();
                        }
                    } else if (level2 >= 6) {
                        // After play, a downward sweep starts once the player is high enough.
                        // Moving cells then carry the cursor down without the 128/176 scale, and
                        // velocityY is kept non-negative so the cursor only falls.
                        if (fadeTimer == 0 && posY < height + (boardOffsetY << 1)) {
                            startSweep(2);
                        }
                        int cell;
                        if ((cell = cellAt(posX, posY - boardOffsetY)) >= 0 && cell < cellsLeft && fadeTimer == 2
                                && (cellKind[cell] & 0x40) != 0) {
                            posFixedY += dropSpeed * cols;
                            reverseSpeed += accelY * cols / 50;
                        }
                        if (reverseSpeed < 0) {
                            reverseSpeed = 0;
                        }
                        posFixedY += reverseSpeed;
                        posY = (posFixedY >> 8) + boardOffsetY;
                    }
                    updateSprites();
                    // waveIndex advances on every call, also outside play.
                    if (++popFrame >= popOffsets.length) {
                        popFrame = 0;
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
                    if (active3) {
                        if (!autoSteer) {
                            if (game.consumeKey(inputMask)) {
                                // Each held frame adds push * 50 >> 6 whatever frameTime is, and
                                // the push is larger the lower the gauge. Example: base 100 and
                                // extra 200 at 2500 of 10000 give push 250, which adds 195.
                                int push = boostBase + boostRange * (maxProgress - score2) / maxProgress;
                                score2 += push * 50 >> 6;
                                if (score2 > maxProgress) {
                                    score2 = maxProgress;
                                }
                            }
                            if (bonusState == 2 && game.consumeKey(131072)) {
                                bonusState = 1;
                                bonusTimer = 0;
                                game.setLeftLabel(0);
                            }
                            score2 -= decelRate * cols >> 6;
                            if (score2 < 0) {
                                score2 = 0;
                            }
                            boost: {
                                if (bonusState == 1) {
                                    bonusTimer += cols;
                                    // Several intervals may pass in one frame, each applying one
                                    // charge, and the leftover boostTimer carries over.
                                    // boostCharges must be at least 1 at the start, since the loop
                                    // ends only when it reaches exactly 0.
                                    do {
                                        if (bonusTimer < bonusStepTicks) {
                                            break boost;
                                        }
                                        bonusTimer -= bonusStepTicks;
                                        cellOriginX--;
                                        counter--;
                                        score2 += bonusStepValue;
                                    } while (cellOriginX != 0);
                                    bonusState = 0;
                                }
                            }
                            // Each change from off to on uses up one blink.
                            flickerTimer += cols;
                            if (flickerOn) {
                                if (flickerTimer > flickerOffTicks) {
                                    flickerTimer = 0;
                                    flickerOn = false;
                                }
                            } else if (flickerTimer > flickerOnTicks) {
                                flickerTimer = 0;
                                flickerOn = true;
                                if (--livesLeft <= 0) {
                                    pickRandomStep();
                                }
                            }
                        }
                        // The score is the gauge as a percentage of powerMax.
                        gauge = score2 * 100 / maxProgress;
                        setScoreAndNotify(gauge, 3);
                        if (autoSteer) {
                            game.setLeftLabel(0);
                            sfxMuted = false;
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
                    if (active3) {
                        switch (menuState) {
                            case 1:
                                {
                                    lives += cols;
                                    int earned;
                                    // One star is earned per 300 of modeTimer, capped at
                                    // the rating, and at most one new star appears per call.
                                    if ((earned = lives / 300) > menuMaxIndex) {
                                        earned = menuMaxIndex;
                                    }
                                    if (earned > menuDrawn) {
                                        menuDrawn++;
                                        int starY = bannerY + 78;
                                        // Stars sit 12 pixels apart around the centre. Example:
                                        // width 240 puts the third star at 114 plus half its frame
                                        // width.
                                        spawnEffect(0, (width - 12 >> 1) + (menuDrawn - 3) * 12 + (game.sprites[2].getFrameWidth(1) >> 1),
                                                starY + (game.sprites[2].getFrameHeight(1) >> 1), 0, 0);
                                        vibrate(100);
                                        // The shake lasts shakeTable.length calls and is counted
                                        // down even when not playing.
                                        menuFlashTicks = stepTable.length;
                                    }
                                    // Once 2000 has passed, the confirm key is accepted.
                                    if (lives >= 2000) {
                                        menuState = 2;
                                        game.setSoftKeyLabels(6, 8);
                                    }
                                    break;
                                }
                            case 2:
                                if (game.consumeKey(135200)) {
                                    active = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (menuFlashTicks > 0) {
                        menuFlashTicks--;
                    }
                    break;
                }
            case 15:
                {
                    switch (phaseIndex) {
                        case 0:
                            // revealTimer counts calls, not frameTime.
                            messageCount++;
                            if (messageCount >= cycleLength) {
                                messageCount = 0;
                                for (int cell = 0; cell < cellsLeft; cell++) {
                                    // When time runs out, every cell is uncovered at once and the
                                    // count is set to match.
                                    cellState[cell] &= ~0x400;
                                }
                                flashColor = cellScore;
                                phaseIndex = 3;
                            }
                            break;
                        case 3:
                            messageCount++;
                            // The first call of state 3 arms waitForStartKey, which holds
                            // roundState 1 until the start key is pressed.
                            if (messageCount == 1) {
                                active2 = true;
                                playCue(-1, 150);
                                break;
                            }
                            if (messageCount >= 24) {
                                messageCount = 0;
                                phaseIndex++;
                            }
                            break;
                        case 4:
                            messageCount++;
                            if (messageCount >= 24) {
                                active = true;
                                messageCount = 0;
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
        if (darkened) {
            // Uncover hidden cells at random in step with the reveal timer.
            if (phase == 15 && phaseIndex == 0) {
                // Cells are uncovered in proportion to revealTimer: tileTotal 40, revealTime 100
                // and revealTimer 25 want 10 uncovered. From a random cell the loop probes
                // forward, wrapping at cellCount, for up to target cells, and a miss retries from
                // a new random cell.
                int target = cellScore * messageCount / cycleLength;
                while (target > flashColor) {
                    int cell = randomRange(0, cellsLeft);
                    for (int tries = 0; tries < target; tries++) {
                        if ((cellState[cell] & 0x400) != 0) {
                            cellState[cell] &= ~0x400;
                            flashColor++;
                            break;
                        }
                        cell++;
                        if (cell >= cellsLeft) {
                            cell = 0;
                        }
                    }
                }
            }
            // Directions 1 and 3 step sweepLine down and stop below 0. Directions 2 and 4 step it
            // up and stop at gridRows or gridColumns. A step runs only once sweepClock reaches
            // 100.
            if (fadeTimer != 0) {
                flashTimer += cols;
                if (flashTimer >= 100) {
                    switch (fadeTimer) {
                        case 1:
                            if (--fadeLevel < 0) {
                                fadeTimer = 0;
                                break;
                            }
                            sweepRow();
                            break;
                        case 2:
                            if (++fadeLevel >= cellTimer) {
                                fadeTimer = 0;
                                break;
                            }
                            sweepRow();
                            break;
                        case 3:
                            if (--fadeLevel < 0) {
                                fadeTimer = 0;
                                break;
                            }
                            sweepColumn();
                            break;
                        case 4:
                            if (++fadeLevel >= cellCursor) {
                                fadeTimer = 0;
                                break;
                            }
                            sweepColumn();
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int cell = 0; cell < cellsLeft; cell++) {
                if (cellMap[cell] != null) {
                    frameDelays[cell] -= cols;
                    if (frameDelays[cell] <= 0) {
                        // Animation data holds pairs of frame and delay.
                        int next = frameIndex[cell] + 2;
                        int[] frames = cellMap[cell];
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
        // Messages time out only while flag 4 is set.
        if ((flags & 4) != 0) {
            msgDuration -= cols;
            if (msgDuration <= 0) {
                clearMessage();
            }
        }
        if (laneActive) {
            for (int slot = 0; slot < 4; slot++) {
                if (cooldowns[slot] > 0) {
                    cooldowns[slot] -= cols;
                    if (cooldowns[slot] <= 0) {
                        cooldowns[slot] = 0;
                        // Each finished flight adds one boost charge.
                        cellOriginX++;
                    } else {
                        // Flight progress 0..3072 over 800 ms along a four-point path.
                        int progress;
                        // flyTimers must start at 800 or below. The timer reaching zero is handled
                        // above, so progress stays below 3072 and segment is at most 2, which
                        // keeps segment + 1 inside the four-point path. Example: 400 left gives
                        // progress 1536, which is segment 1, 512 into it.
                        int segment = (progress = (800 - cooldowns[slot]) * 3072 / 800) >> 10;
                        int easing = 4;
                        if (progress == 0) {
                            easing = 3;
                        }
                        if (progress == 2) {
                            easing = 2;
                        }
                        int segmentX = GameMenu.interpolate(matrixA[slot][segment], matrixA[slot][segment + 1], progress & 0x3ff, 1024, easing);
                        int segmentY = GameMenu.interpolate(matrixB[slot][segment], matrixB[slot][segment + 1], progress & 0x3ff, 1024, easing);
                        int middleX = matrixA[slot][1] + matrixA[slot][2] >> 1;
                        int middleY = matrixB[slot][1] + matrixB[slot][2] >> 1;
                        int curveX;
                        int curveY;
                        // The final position averages the three-segment path with a two-leg curve
                        // through the midpoint of points 1 and 2.
                        if (progress < 1536) {
                            curveX = GameMenu.interpolate(matrixA[slot][0], middleX, progress, 1536, 4);
                            curveY = GameMenu.interpolate(matrixB[slot][0], middleY, progress, 1536, 4);
                        } else {
                            progress -= 1536;
                            curveX = GameMenu.interpolate(middleX, matrixA[slot][3], progress, 1536, 4);
                            curveY = GameMenu.interpolate(middleY, matrixB[slot][3], progress, 1536, 4);
                        }
                        tileX[slot] = segmentX + curveX >> 1;
                        tileY[slot] = segmentY + curveY >> 1;
                    }
                }
            }
        }
        updateEffects();
    }

    // Ends play and starts the outro of the round.
    private void endRound() {
        updateAverage();
        computeDirection(GameMenu.frameTable[22], GameMenu.frameTable[23], cellIndex, cameraY);
        // Play stops from the next call on; code after endRound in the same mode branch still runs
        // this frame.
        level2 = 5;
        flagBits = 0;
        active3 = false;
    }

    public final void render(Graphics g) {
        FrameProfiler.startTimer(2);
        // This returns before the translate below, so no untranslate is needed on this path.
        if (phase == 6 && game.resumeAfterPause && game.syncPromptPending && game.musicStarted && GameCanvas.syncWarning) {
            game.saveAndOpenMenu();
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int offsetX = 0;
        int offsetY = 0;
        // Phase 16 skips both the shake and the whole background; only the black clear above shows
        // behind it.
        if (phase != 16) {
            // shakeTicks drops by one per rendered frame, so a shake lasts a number of frames, not
            // a fixed time.
            if (phase2 > 0) {
                phase2--;
                offsetX = randomRange(-2, 3);
                offsetY = randomRange(-2, 3);
            }
            // Everything drawn until the matching translate at the end is offset, including HUD,
            // slots and menu. Clips set in between are in translated coordinates too, so they
            // shake with the scene.
            g.translate(offsetX, offsetY);
            FrameProfiler.startTimer(3);
            if (darkened) {
                g.setColor(0);
                g.setClip(0, 0, width, height);
                g.fillRect(0, 0, width, height);
                int count = cellsLeft;
                for (int cell = 0; cell < count; cell++) {
                    if (cellMap[cell] != null && (cellState[cell] & 0x400) == 0) {
                        // high byte: vertical lift, low byte: frame number plus one
                        int packed = cellMap[cell][frameIndex[cell]];
                        // Example: packed 0x0305 lifts the cell 3 px and paints frame 4. A low
                        // byte of 0 gives frame -1.
                        int lift = packed >> 8;
                        int sf = (packed & 0xff) - 1;
                        // The subtraction binds before the mask, so this is ((state & 7) - 1) & 1.
                        // Only bitmaps[0] or bitmaps[1] is ever chosen: 1 and 3 give 0, 2 gives 1,
                        // and 0 gives 1 because -1 & 1 is 1.
                        int sheet = (cellState[cell] & 7) - 1 & 1;
                        bitmaps[sheet].paintFrame(g, cellX[cell], cellY[cell] - lift, sf, 5120);
                    }
                }
            } else if (sfxMuted) {
                g.setColor(0);
                g.setClip(0, 0, width, height);
                g.fillRect(0, 0, width, height);
            } else {
                int scrollTop = cacheCount;
                int skyH = cacheSize + cacheIndex;
                g.setClip(0, 0, width, height);
                // Rows below the sky and ground bands fade toward black. With no rows left the
                // loop does not run, so fadeRows is never a divisor of zero here.
                int fadeRows = height - skyH;
                for (int row = 0; row < fadeRows; row++) {
                    // Example: on the first row shade is 96, giving color (24, 32, 48); shade then
                    // falls toward 0 at the bottom.
                    int shade = 96 * (fadeRows - row) / fadeRows;
                    g.setColor(shade >> 2, shade / 3, shade >> 1);
                    g.fillRect(0, skyH + row + scrollTop, width, 1);
                }
                // sky gradient from the first palette color to the second
                int topColor = activePalette[0];
                int bottomColor = activePalette[1];
                if (topColor == bottomColor) {
                    g.setColor(topColor);
                    g.fillRect(0, scrollTop, width, cacheSize);
                } else {
                    int r0 = topColor >> 16 & 0xff;
                    int g0 = topColor >> 8 & 0xff;
                    int b0 = topColor & 0xff;
                    int dr = (bottomColor >> 16 & 0xff) - r0;
                    int dg = (bottomColor >> 8 & 0xff) - g0;
                    int db = (bottomColor & 0xff) - b0;
                    // Per-row color steps are 8.8 fixed point, and cacheSize serves as the sky
                    // height. It must be nonzero whenever the two colors differ. Example: red 0 to
                    // 255 over 64 rows gives step 1020, and the last row reaches 1020 * 63 >> 8 =
                    // 251, not quite the bottom color.
                    int sr = (dr << 8) / cacheSize;
                    int sg = (dg << 8) / cacheSize;
                    int sb = (db << 8) / cacheSize;
                    for (int y = 0; y < cacheSize; y++) {
                        g.setColor(r0 + (sr * y >> 8), g0 + (sg * y >> 8), b0 + (sb * y >> 8));
                        g.fillRect(0, y + scrollTop, width, 1);
                    }
                }
                // ground band
                int edgeH = cacheIndex / 10;
                // Grays: 0x404040 top line, 0x585858 body, 0x383838 bottom tenth, then two black
                // lines.
                g.setColor(4210752);
                g.fillRect(0, cacheSize + scrollTop, width, 1);
                g.setColor(5789784);
                g.fillRect(0, cacheSize + scrollTop + 1, width, cacheIndex - edgeH - 1);
                g.setColor(3684408);
                g.fillRect(0, cacheSize + scrollTop + cacheIndex - edgeH, width, edgeH - 1);
                g.setColor(0);
                g.fillRect(0, cacheSize + scrollTop + cacheIndex - 1, width, 1);
                g.setColor(0);
                g.fillRect(0, cacheSize + cacheIndex + scrollTop, width, 1);
                // scenery entries: sprite, frame, x, y and two unused values each
                int idx = 0;
                // Each entry takes six ints in cache, so cacheTimer must not exceed cache.length /
                // 6. Only the first four are read, and x is drawn 2 px right of the stored value.
                for (int entry = 0; entry < cacheTimer; entry++) {
                    int si = cache[idx++];
                    int sf = cache[idx++];
                    int xx = cache[idx++] + 2;
                    int yy = cache[idx++];
                    cacheA[si].paint(g, xx, yy + cacheCount, sf);
                    idx += 2;
                }
            }
            FrameProfiler.stopTimer(3);
        }
        FrameProfiler.startTimer(4);
        switch (phase) {
            case 4: {
                backdrop.draw(g, barX, posY, 1536);
                paintSprites(g);
                if (laneActive) {
                    for (int target = 0; target < 3; target++) {
                        // checkpoints holds (x, state) pairs. Only the first three pairs are read
                        // here, and a negative state hides that marker.
                        int targetX = checkpoints[target << 1];
                        if (checkpoints[(target << 1) + 1] >= 0) {
                            drawMarker(g, targetX, extraY);
                        }
                    }
                }
                if (level2 >= 4 && level2 <= 6) {
                    GameMenu.selectFont(2);
                    if (barDelta > 0) {
                        game.setFontStyle(6);
                        GameMenu.drawText(g, String.valueOf(barDelta), barX, posY + bonusWindow, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (barValue > 0 || bonusWindow == 0) {
                        if (bonusWindow > 0) {
                            if (barValue >= 100) {
                                game.setFontStyle(3);
                            } else {
                                game.setFontStyle(5);
                            }
                        } else {
                            game.setFontStyle(0);
                        }
                        GameMenu.drawText(g, String.valueOf(barValue), barX, posY - bonusWindow, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                int barLeft = originX + 7;
                int barTop = bannerY + 5;
                g.setColor(0);
                g.fillRect(barLeft, barTop, 55, 6);
                g.setColor(16711680);
                // Both bars map 0..10000 onto 55 px; example: 5000 gives 27 px. The red trail is
                // drawn full height behind the green value, which is 1 px shorter at top and
                // bottom, so the trail shows where it exceeds power.
                g.fillRect(barLeft, barTop, 55 * healthNow / 10000, 6);
                g.setColor(65280);
                g.fillRect(barLeft, barTop + 1, 55 * healthDelay / 10000, 4);
                drawFrame(g, barLeft, barTop, 55, 6);
                break;
            }
            case 5: {
                int tx1 = 0;
                int ty1 = 0;
                int tx2 = 0;
                int ty2 = 0;
                if (burnAmount >= 1000) {
                    tx1 = randomRange(-1, 2);
                    ty1 = randomRange(-1, 2);
                }
                if (cash >= 100000) {
                    tx2 = randomRange(-1, 2);
                    ty2 = randomRange(-1, 2);
                }
                int bar2X = width - hudWidth + 7;
                int barTop = bannerY + 5;
                GameMenu.selectFont(2);
                game.setFontStyle(0);
                g.setColor(0);
                g.fillRect(tx1 + 7, barTop + ty1, 27, 6);
                g.fillRect(bar2X + tx2, barTop + ty2, 27, 6);
                g.setColor(16711680);
                // This bar is full at burnAmount 1000 (27 px); the green one is full at cash
                // 100000. At or above those limits the bar jitters by the randomRange(-1, 2)
                // offsets.
                int fill = burnAmount * 27 / 1000;
                g.fillRect(tx1 + 7, barTop + ty1, fill, 6);
                drawFrame(g, tx1 + 7, barTop + ty1, 27, 6);
                String txt = String.valueOf(burnAmount * bonusPerStep / 1000);
                int tw2;
                // The subtraction binds before the shift, so the text is centered inside the
                // filled part. When it is wider than the fill the offset is clamped to 0 and the
                // text starts at the bar's left edge.
                if ((tw2 = fill - GameMenu.stringWidth(2, txt) >> 1) < 0) {
                    tw2 = 0;
                }
                GameMenu.drawText(g, txt, tx1 + 7 + tw2, barTop + ty1 + 3, Graphics.LEFT | Graphics.VCENTER);
                g.setColor(65280);
                int fill2 = cash * 27 / 100000;
                g.fillRect(bar2X + tx2, barTop + ty2, fill2, 6);
                drawFrame(g, bar2X + tx2, barTop + ty2, 27, 6);
                // The label shows cash in thousands, fixed at "100" once the bar is full.
                String txt2 = cash < 100000 ? String.valueOf(cash / 1000) : "100";
                int tw3;
                if ((tw3 = fill2 - GameMenu.stringWidth(2, txt2) >> 1) < 0) {
                    tw3 = 0;
                }
                if (cash >= 100000) {
                    game.setFontStyle(3);
                }
                GameMenu.drawText(g, txt2, bar2X + tx2 + tw3, barTop + ty2 + 3, Graphics.LEFT | Graphics.VCENTER);
                drawPanel(g, originX, bannerY + hudOffsetY, 8);
                if (heldButton && active3) {
                    drawMarker(g, extraX, extraY);
                }
                // Example: score2 4000 gives pointer value 46; score2 10000 gives 61.
                int yi = 36 + score2 / 400;
                drawPointer(g, originX, bannerY + hudOffsetY + 40, yi);
                if (active3) {
                    switch (modeFlag) {
                        case 1:
                            drawBezier(g, lineX1, lineY, lineLen1, lineW);
                            break;
                        case 2:
                            drawBezier(g, lineX2, lineY, lineLen2, lineY);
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
                backdrop2.paint(g, centerX, bannerY, 1024);
                FrameProfiler.stopTimer(11);
                FrameProfiler.startTimer(12);
                for (int stripe = 0; stripe < blockCount; stripe++) {
                    int row;
                    // Stripe and bar positions are 8.8 fixed point relative to scrollDistance. Row
                    // must lie in 0..viewHeight-1 before it indexes curveTable2.
                    if ((row = (barRewards[stripe] - scrollDistance >> 8) + scrollOffset2) >= 0 && row < viewHeight) {
                        int rise = curveTable2[row] >> 8;
                        // x is interpolated from rightX at rise 0 (near) to angleTable at rise
                        // groundHeight (far). Example for the left edge: rise 0 gives 1, rise
                        // groundHeight gives 35, plus scrollOffset in both cases.
                        int tx = angleTable[0] + (rightX[0] - angleTable[0]) * (groundHeight - rise) / groundHeight + scrollOffset;
                        int ex = angleTable[4] + (rightX[4] - angleTable[4]) * (groundHeight - rise) / groundHeight + scrollOffset;
                        g.setColor(8421504);
                        g.fillRect(tx, trackY - rise, ex - tx, 1);
                    }
                }
                int farWidth = angleTable[4] - angleTable[0];
                int nearWidth = rightX[4] - rightX[0];
                for (int bar = 0; bar < itemCount; bar++) {
                    int row = (barStarts[bar] - scrollDistance >> 8) + scrollOffset2;
                    int length = barLengths[bar] >> 8;
                    // Bars starting above the view still draw while their tail reaches row 0;
                    // their start then uses curveTable2[0].
                    if (row + length >= 0 && row < viewHeight) {
                        int barFlag;
                        int lane;
                        // lane indexes angleTable[lane + 1], rightX[lane + 1] and bandSprites[lane].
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
                            startRise = curveTable2[row] >> 8;
                        } else {
                            startRise = curveTable2[0] >> 8;
                        }
                        // depth is taken before the 0x1000 clamp below, so the head sprite stays
                        // at the bar's real start even when the band is cut.
                        int depth = groundHeight - startRise;
                        if (length > 0) {
                            int endRow;
                            if ((endRow = row + length) >= viewHeight) {
                                endRow = viewHeight - 1;
                            }
                            if ((endRise = curveTable2[endRow] >> 8) > groundHeight) {
                                endRise = groundHeight;
                            }
                            int cut = 0;
                            // Bars with 0x1000 have their band cut at the rise of row trackIndex +
                            // scrollLimit, and their head sprite is not drawn.
                            if ((barFlags[bar] & 0x1000) != 0) {
                                cut = curveTable2[trackIndex + scrollLimit] >> 8;
                            }
                            if (startRise < cut) {
                                startRise = cut;
                            }
                        }
                        int lx1 = angleTable[lane + 1] + scrollOffset;
                        int lx2 = rightX[lane + 1] + scrollOffset;
                        int headX = lx1 + (lx2 - lx1) * depth / groundHeight;
                        if (length > 0 && endRise >= startRise) {
                            int x1 = lx1 + (lx2 - lx1) * (groundHeight - endRise) / groundHeight;
                            int x2 = lx1 + (lx2 - lx1) * (groundHeight - startRise) / groundHeight;
                            // The shade runs from 11 at rise 0 down to 11 * farWidth / nearWidth
                            // at rise groundHeight. With the current edges that is 46 * 11 / 116 =
                            // 4.
                            int shade1 = (endRise * farWidth + (groundHeight - endRise) * nearWidth) * 11 / (groundHeight * nearWidth);
                            int shade2 = (startRise * farWidth + (groundHeight - startRise) * nearWidth) * 11 / (groundHeight * nearWidth);
                            fillColorBand(g, x1, bannerY + groundHeight - endRise, shade1, x2, bannerY + groundHeight - startRise, shade2, pal);
                        }
                        if (row > 0) {
                            int fi;
                            // Frame is depth scaled to 0..7, then clamped to 0..5 for the six head
                            // frames.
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
                                    // Drawing has side effects here. A steered bar with 0x100 set
                                    // clears 0x100 and 0x400 and calls addPopup. One with 0x200
                                    // clears 0x200 and 0x400 and calls spawnMany. Because the bits
                                    // are cleared, each fires only once, on the first frame its
                                    // head is drawn with row above 0.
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
                    bandSprites[pad + 3].paint(g, itemArt[pad], bannerY + bottomY, 1536);
                    // << binds before &, so pads 0..2 test bits 2, 4 and 8. A set bit paints the
                    // pad a second time 2 px higher.
                    if ((game.heldKeys & 2 << pad) != 0) {
                        bandSprites[pad + 3].paint(g, itemArt[pad], bannerY + bottomY - 2, 1536);
                    }
                }
                if (fxCount > 0) {
                    int ffi = fxCount - 1;
                    int fw = cannon.getFrameWidth(ffi);
                    int fh = cannon.getFrameHeight(ffi);
                    for (int fx = 0; fx < 3; fx++) {
                        if (fxActive[fx]) {
                            cannon.paintFrame(g, fxX[fx] - (fw >> 1), fxY[fx] - fh, ffi, 0);
                        }
                    }
                    // Frames 1..3 play once per render. After the third, fxFrame becomes fxLoops,
                    // which restarts or stops the effect.
                    if (++fxCount > 3) {
                        fxCount = currentSlot;
                    }
                }
                FrameProfiler.stopTimer(13);
                FrameProfiler.startTimer(14);
                int rightEdge = width - 4;
                GameMenu.selectFont(2);
                // Two lines of HUD text sit two thirds of a font height apart.
                int lc = (GameMenu.fontHeight(2) << 1) / 3;
                game.setFontStyle(0);
                int tsx = 0;
                int tsy = 0;
                if (shakeX > 0) {
                    tsx = randomRange(-1, 2);
                    tsy = randomRange(-1, 2);
                    game.setFontStyle(3);
                }
                // HUD labels are hidden while bannerY equals baseY.
                if (bannerY != baseY) {
                    GameMenu.drawText(g, label, tsx + 4, bannerY + tsy, Graphics.LEFT | Graphics.TOP);
                    GameMenu.drawText(g, String.valueOf(cash), tsx + 4, bannerY + tsy + lc, Graphics.LEFT | Graphics.TOP);
                    GameMenu.drawText(g, pendingLabel, rightEdge + tsx, bannerY + tsy, Graphics.RIGHT | Graphics.TOP);
                    GameMenu.drawText(g, String.valueOf(lastCount), rightEdge + tsx, bannerY + tsy + lc, Graphics.RIGHT | Graphics.TOP);
                }
                if (bonusTimer2 > 0) {
                    if (bonusWindow > 0) {
                        game.setFontStyle(6);
                    } else if (bonusWindow < 0) {
                        game.setFontStyle(5);
                    }
                    GameMenu.drawText(g, String.valueOf(bonusValue), bonusX, bannerY + bonusY + bonusWindow, Graphics.HCENTER | Graphics.VCENTER);
                }
                FrameProfiler.stopTimer(14);
                break;
            }
            case 7: {
                if (active3) {
                    hudSprite.paintFrame(g, markerX, markerY + popOffsets[popFrame], 1, 5120);
                }
                if (heldButton) {
                    drawMarker(g, extraX, extraY);
                }
                paintSprites(g);
                if (cash > 0) {
                    if (blinkTicks > 0) {
                        blinkTicks--;
                    }
                    // blinkTicks counts down once per frame, and odd values hide the number, so it
                    // blinks every other frame until it reaches 0.
                    if ((blinkTicks & 1) == 0) {
                        int ax = width - 8;
                        int ay = 0;
                        GameMenu.selectFont(2);
                        game.setFontStyle(0);
                        if (cash >= 100) {
                            ax += randomRange(-1, 2);
                            ay += randomRange(-1, 2);
                            game.setFontStyle(3);
                        }
                        GameMenu.drawText(g, String.valueOf(cash), ax, ay, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                break;
            }
            case 8:
            case 9: {
                GameMenu.selectFont(2);
                game.setFontStyle(0);
                if (bonusArmed) {
                    bannerSprite2.paint(g, panelX, panelY, 0);
                    bannerSprite2.paint(g, panelX + (panelW >> 1), panelY, 1);
                    int cx = panelX + (panelW >> 1);
                    int cy = panelY + 18;
                    g.setColor(60, 242, 25);
                    // A negative arc angle sweeps clockwise, so the green fill grows from the left
                    // end of the half dial by dialAngle degrees.
                    g.fillArc(cx - 11, cy - 11, 22, 22, 180, -dialAngle);
                    int ad;
                    // The angle is folded into 0..90 and scaled so 90 becomes 1024. ny uses a and
                    // nx uses 1024 - a, both scaled to the 11 px dial radius. Example: dialAngle
                    // 45 gives a = 512. Below 90 the needle points left.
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
                    // This writes state on every frame: barX2 is reset to bannerY before the gauge
                    // is laid out, so any other value set elsewhere does not survive a render in
                    // phases 8 and 9.
                    barX2 = bannerY;
                    int g1 = barX2 + 5;
                    // g2 is the bottom of the 55 px gauge; fill, peak and target band are measured
                    // upward from it.
                    int g2 = barY + 7 + 55;
                    g.setColor(0);
                    g.fillRect(g1, g2 - 55, 6, 55);
                    // The dark red 0x7F0000 peak shows only where it exceeds the current fill.
                    if (barPeak > barFill) {
                        g.setColor(8323072);
                        g.fillRect(g1, g2 - barPeak, 6, barPeak);
                    }
                    if (gaugeLevel >= 3) {
                        g.setColor(65280);
                    } else {
                        g.setColor(16711680);
                    }
                    g.fillRect(g1, g2 - barFill, 6, barFill);
                    drawFrame(g, g1, g2 - 55, 6, 55);
                    for (int mark = 0; mark < 3; mark++) {
                        carSprite.paint(g, barX2, burstX[mark], 0);
                    }
                    if (gaugeLevel >= 2) {
                        g.setColor(65280);
                        g.fillRect(g1 - 3, g2 - fontHeight, 3, fontHeight - lowerBand);
                        g.fillRect(g1 + 6, g2 - fontHeight, 3, fontHeight - lowerBand);
                    }
                    if (level2 >= 4 && level2 <= 6) {
                        GameMenu.selectFont(2);
                        if (barDelta > 0) {
                            game.setFontStyle(6);
                            GameMenu.drawText(g, String.valueOf(barDelta), endY, g2 - barPeak + bonusWindow, Graphics.VCENTER | Graphics.RIGHT);
                        }
                        if (barValue > 0 || bonusWindow == 0) {
                            if (barValue >= 100) {
                                game.setFontStyle(3);
                            } else if (bonusWindow > 0) {
                                game.setFontStyle(5);
                            } else {
                                game.setFontStyle(0);
                            }
                            GameMenu.drawText(g, String.valueOf(barValue), endY, g2 - barPeak - bonusWindow, Graphics.VCENTER | Graphics.RIGHT);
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
                                af = 2 + frameTint;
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
                if (celebrating && active3) {
                    // odometer: three rolling digits, the last one scrolls by sixteenths
                    int v = Math.abs(absAngularVel) * 1600 / GameMenu.frameTable[72];
                    // Example: v 2465 gives digits 1, 5, 4 with the last one scrolled 1 px (865 /
                    // 160 = 5, 65 >> 4 = 4, 65 % 16 = 1).
                    digits[0] = v / 1600;
                    int rest = v % 1600;
                    digits[1] = rest / 160;
                    int fraction = rest % 160;
                    digits[2] = fraction >> 4;
                    digitOffsets[0] = 0;
                    digitOffsets[1] = 0;
                    digitOffsets[2] = fraction % 16;
                    // A digit scrolls only while everything to its right is at 9, like a carry, so
                    // the middle and first digits roll only on the way to the next value.
                    if (digits[2] == 9) {
                        digitOffsets[1] = digitOffsets[2];
                        if (digits[1] == 9) {
                            digitOffsets[0] = digitOffsets[1];
                        }
                    }
                    int yy = panelX + (panelW - 27 >> 1);
                    int s1 = panelY + 18;
                    if (GameCanvas.screenHeight < 128) {
                        s1 = panelY + 5;
                    }
                    GameMenu.drawText(g, label, centerX, s1, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setColor(0);
                    g.fillRect(yy, s1, 27, 13);
                    g.setClip(yy, s1, 27, 13);
                    for (int j = 0; j < 3; j++) {
                        GameMenu.drawText(g, String.valueOf(digits[j]), yy + j * 9 + 3, s1 + 2 - digitOffsets[j], Graphics.TOP | Graphics.LEFT);
                        // Past 2 px of scroll, the next digit is drawn 16 px below so it slides
                        // into the 13 px clipped window.
                        if (digitOffsets[j] > 2) {
                            GameMenu.drawText(g, String.valueOf((digits[j] + 1) % 10), yy + j * 9 + 3,
                                    s1 + 2 - digitOffsets[j] + 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g.setClip(0, 0, width, height);
                    g.setColor(255, 255, 255);
                    g.fillRect(yy, s1, 27, 1);
                    g.fillRect(yy, s1 + 13, 28, 1);
                    for (int j = 0; j < 4; j++) {
                        g.fillRect(yy + j * 9, s1, 1, 13);
                    }
                }
                paintSprites(g);
                if (heldButton && active3) {
                    drawMarker(g, extraX, extraY);
                }
                if (active2 && active3 && alert) {
                    int face = angularVel > 0 ? 1 : 0;
                    // Inside [1024, 3072) the arrow side is flipped relative to the sign of
                    // angularVel.
                    if (angle >= 1024 && angle < 3072) {
                        face = face == 0 ? 1 : 0;
                    }
                    if (face != 0) {
                        glyphD.paint(g, aimX, posY - 5, 5120);
                    } else {
                        glyphC.paint(g, aimX, posY - 5, 5120);
                    }
                }
                if (popupTimer > 0) {
                    // The timer stops at 1 instead of 0, so the popup stays visible. Above 1 the
                    // key is drawn raised 8 px, at 1 raised 5 px.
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
                if (blinkTimer > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, blinkTimer, height);
                    g.fillRect(width - blinkTimer, 0, blinkTimer, height);
                }
                g.setColor(105, 105, 66);
                for (int i = 0; i < hudRects.length; i++) {
                    int[] r = hudRects[i];
                    g.fillRect(originX + r[0], bannerY + r[1], r[2], r[3]);
                }
                // Example: score2 at half of maxProgress reveals half of the bar image. maxProgress
                // must be nonzero.
                int w = menuSprite2.getDefaultWidth() * score2 / maxProgress;
                g.setClip(originX + 21, 0, w, height);
                menuSprite2.draw(g, originX + 21, bannerY + 4, 0);
                g.setClip(0, 0, width, height);
                frame.draw(g, originX, bannerY, 0);
                if (flickerOn && active3 && !autoSteer) {
                    drawIcon(g, randomSeed, originX + 3, bannerY + 12, 0);
                }
                break;
            }
            case 11: {
                switch (menuState) {
                    case 1:
                    case 2: {
                        int top = bannerY - stepTable[menuFlashTicks];
                        int contentY;
                        int titleLineY = (contentY = game.drawWindow(g, originX, top)) + 30;
                        GameMenu.selectFont(2);
                        game.setFontStyle(0);
                        GameMenu.drawText(g, game.getText(112), centerX, titleLineY, Graphics.HCENTER | Graphics.TOP);
                        GameMenu.drawFrame(g, infoCount, contentY + 50);
                        int gradeY = contentY + 51;
                        GameMenu.selectFont(1);
                        game.setFontStyle(2);
                        GameMenu.drawText(g, game.getText(94 + menuMaxIndex), centerX, gradeY, Graphics.HCENTER | Graphics.TOP);
                        int starY = contentY + 78;
                        // Five stars at 12 px spacing span 60 px, so this centers the row.
                        int starX = width - 60 >> 1;
                        for (int star = 0; star < 5; star++) {
                            int starFrame = star < menuDrawn ? 1 : 0;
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
                // Hint ids 1..10 select texts 102..111 under the heading text 120.
                if (phaseIndex == 4 && (msgId = colorTable[dataPos]) >= 1 && msgId <= 10) {
                    int hLine = GameMenu.fontHeight(1);
                    GameMenu.drawText(g, game.getText(120), 0, height - (hLine << 1), Graphics.LEFT | Graphics.BOTTOM);
                    GameMenu.drawText(g, game.getText(msgId + 102 - 1), 0, height - hLine, Graphics.LEFT | Graphics.BOTTOM);
                }
                if (phaseIndex == 3 && messageCount > 0) {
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
        // There are 16 slots, so every slot array needs at least 16 entries. A negative frame or a
        // null sprite skips that slot.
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
            if (cellOriginX > 0) {
                int artY = cellSpacing;
                // Dropped pieces stack upward 3 px apart from stackY.
                for (int i = 0; i < cellOriginX; i++) {
                    sprites[0].draw(g, cellOriginY, artY, 0);
                    artY -= 3;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (cooldowns[i] > 0) {
                    sprites[frameTint].draw(g, tileX[i], tileY[i], 0);
                }
            }
        }
        FrameProfiler.stopTimer(6);
        FrameProfiler.startTimer(7);
        if (level2 == 1 && phase < 11) {
            if (active2 && game.sprites[5] != null) {
                int tw = game.sprites[5].getDefaultWidth();
                int th = game.sprites[5].getDefaultHeight();
                // Tiles sprites[5] over the whole screen at its default size.
                for (int y = 0; y < height; y += th) {
                    for (int x = 0; x < width; x += tw) {
                        game.sprites[5].paint(g, x, y, 0);
                    }
                }
            }
            int textX = centerX;
            int ty = bonus - 6;
            if (active2 && phase == 6) {
                ty >>= 1;
            }
            if (active2 && phase == 6) {
                ty >>= 1;
            }
            GameMenu.selectFont(2);
            game.setFontStyle(0);
            // Phase 1 selects text 102, and each later phase the next one.
            GameMenu.drawTextStyled(g, game.getText(102 + phase - 1), textX, ty, Graphics.HCENTER | Graphics.TOP, true);
            if (active2) {
                // Bit 0x200 of ticks flips every 512 ticks, which toggles the key press animation.
                boolean insText = (flagBits & 0x200) == 0;
                game.setFontStyle(0);
                switch (phase) {
                    case 1:
                    case 4: {
                        int size = game.messageLines.size();
                        int ty2 = bonus + 10;
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.messageLines.elementAt(i), textX, ty2, Graphics.HCENTER | Graphics.TOP);
                            ty2 += 11;
                        }
                        break;
                    }
                    case 2:
                        glyphC.paint(g, textX - 5, bonus + 10, 2048);
                        glyphD.paint(g, textX + 5, bonus + 10, 0);
                        break;
                    case 5: {
                        int ty3 = bonus + 10;
                        glyphC.paint(g, textX - 5, ty3, 2048);
                        glyphD.paint(g, textX + 5, ty3, 0);
                        ty3 += 19;
                        GameMenu.drawTextStyled(g, game.getText(161), textX, ty3, Graphics.HCENTER | Graphics.TOP, false);
                        ty3 += 11;
                        ty3 += 11;
                        // Shows the up arrow for one third of each 1200-tick cycle, the down arrow
                        // otherwise.
                        if (flagBits / 400 % 3 == 0) {
                            glyphF.paint(g, textX, ty3, 1024);
                        } else {
                            glyphE.paint(g, textX, ty3, 1024);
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
                        int ty2 = bonus + 10;
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.messageLines.elementAt(i), textX, ty2, Graphics.HCENTER | Graphics.TOP);
                            ty2 += 11;
                        }
                        ty2 += 5;
                        glyphF.paint(g, textX, ty2, 1024);
                        ty2 += 19;
                        glyphC.paint(g, textX - 5, ty2, 2048);
                        glyphD.paint(g, textX + 5, ty2, 0);
                        ty2 += 19;
                        glyphE.paint(g, textX, ty2, 1024);
                        break;
                    }
                    case 8:
                    case 9: {
                        int size = game.messageLines.size();
                        int ty2 = bonus + 10;
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.messageLines.elementAt(i), textX, ty2, Graphics.HCENTER | Graphics.TOP);
                            ty2 += 11;
                        }
                        ty2 += 11;
                        glyphC.paint(g, textX - 5, ty2, 2048);
                        glyphD.paint(g, textX + 5, ty2, 0);
                        int keyY = ty2 + glyphC.getDefaultHeight();
                        game.sprites[2].paintFrame(g, textX, keyY + 8, 20, 0);
                        game.sprites[2].paintFrame(g, textX, keyY + 8 - (insText ? 8 : 5), 21, 0);
                        break;
                    }
                    case 10: {
                        int ty2 = bonus + 10;
                        GameMenu.drawTextStyled(g, game.getText(172), textX, ty2, Graphics.HCENTER | Graphics.TOP, false);
                        int iconY = bonus + 27;
                        drawIcon(g, randomSeed, textX, iconY + 5, 1024);
                        game.sprites[2].paintFrame(g, textX, iconY + 5 - (insText ? 8 : 5), 21, 0);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        FrameProfiler.stopTimer(7);
        FrameProfiler.startTimer(8);
        if (introDone) {
            int px = curScroll;
            int py = leftEdge;
            int level = 0;
            boolean heavy = false;
            // Difficulty 28 and 44 raise the panel level to 1 and 2; from 65 the panel jitters by
            // -2..1 px on each axis.
            if (difficulty >= 28) {
                level++;
            }
            if (difficulty >= 44) {
                level++;
            }
            if (difficulty >= 65) {
                heavy = true;
            }
            if (heavy) {
                px += (random.nextInt() & 3) - 2;
                py += (random.nextInt() & 3) - 2;
            }
            drawPanel(g, px, py, level);
            drawPointer(g, px, py + 40, difficulty);
            int msgId = colorTable[dataPos];
            // Hint 7 is held back until distance reaches frameTable[118].
            if (phaseIndex > 0 && msgId >= 1 && msgId <= 10 && (msgId != 7 || cameraY >= GameMenu.frameTable[118])) {
                int hLine = GameMenu.fontHeight(1);
                GameMenu.selectFont(1);
                game.setFontStyle(0);
                GameMenu.drawText(g, game.getText(120), 0, curTilt + hLine, Graphics.LEFT | Graphics.TOP);
                GameMenu.drawText(g, game.getText(msgId + 102 - 1), 0, curTilt + hLine + hLine, Graphics.LEFT | Graphics.TOP);
            }
        }
        FrameProfiler.stopTimer(8);
        FrameProfiler.startTimer(9);
        int maxLen;
        // The fuse shortens from fuseLength to 0 as elapsed reaches cellH, which must be
        // nonzero. A positive length also means remaining time is positive, so level below is
        // never negative.
        if (flashing && (maxLen = laneIndex * (cellH - elapsed) / cellH) > 0) {
            int[] shakes = {1, 2, 3, 0};
            int[] lengths = {3, 2, 1, 0};
            int level;
            // Example: 2500 left gives level 2, jitter 1 and digit "3". 500 left gives level 0,
            // jitter 3 and digit "1". From 3000 left there is no jitter and no digit.
            if ((level = (cellH - elapsed) / 1000) > 3) {
                level = 3;
            }
            int cx = curX;
            int cy = baseY2;
            int shake;
            if ((shake = lengths[level]) > 0) {
                cx += randomRange(-shake, shake + 1);
                cy += randomRange(-shake, shake + 1);
            }
            int x = cx + 2;
            int y;
            int clipY = (y = cy + 1) - maxLen;
            g.setClip(0, clipY, width, height);
            // The fuse is tiled upward every gap pixels and clipped at its current top. gap must
            // be positive or this loop never ends.
            for (; y >= clipY; y -= gap) {
                glyphB.paint(g, x, y - gap, 0);
            }
            g.setClip(0, 0, width, height);
            glyphA.paint(g, cx, cy, 0);
            int count;
            if ((count = shakes[level]) > 0) {
                // Adding 48 gives the ASCII digit character.
                String digit = String.valueOf((char) (count + 48));
                GameMenu.selectFont(2);
                game.setFontStyle(6);
                GameMenu.drawText(g, digit, cx + (cellWidth >> 1), cy + (cellHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            // Once the start delay is used up, two effects spawn at the fuse top on every rendered frame.
            if (bassLevel == 0) {
                spawnRandomEffect(x + 1, clipY);
                spawnRandomEffect(x + 2, clipY);
            }
        }
        FrameProfiler.stopTimer(9);
        FrameProfiler.startTimer(10);
        // Messages with flag 0x10 stay hidden while skinIndex is 0.
        if (messageOn && hasMessage && ((flags & 0x10) == 0 || frameTint != 0)) {
            GameMenu.selectFont(2);
            game.setFontStyle(msgStyle);
            GameMenu.drawTextStyled(g, message, msgX, msgY, Graphics.HCENTER | Graphics.TOP, messageCentered);
        }
        // The menu is painted last so it lies over everything else, still inside the shake offset.
        if (active2 && level2 != 1) {
            paintMenu(g);
        }
        FrameProfiler.stopTimer(10);
        g.translate(-offsetX, -offsetY);
        FrameProfiler.stopTimer(2);
    }

    // Reads the next state from the script and sets it up; state 7 is skipped
    // while the score is below its threshold.
    private void advanceState() {
        // Only case 7 reaches the continue at the end of its case, when cameraY is below its
        // threshold; that pass consumes a script entry and sets nothing up, so the next entry is
        // read. Every other path leaves through the return after the switch.
        while (true) {
            phase = colorTable[dataPos++];
            level2 = 1;
            active2 = false;
            flagBits = 0;
            darkened = false;
            flashing = true;
            crashed = true;
            introDone = false;
            cacheCount = 0;
            bobOffset = 0;
            cellH = 3000;
            elapsed = 0;
            bassLevel = 0;
            autoSteer = false;
            active = false;
            active3 = false;
            blinkTimer = 0;
            posY = GameMenu.groundY;
            posX = centerX;
            savedBottom = -1;
            bonus = boardWidth;
            endX = 5;
            fadeLimit = -4 - cellWidth;
            curX = fadeLimit;
            baseY2 = baseline - 5 - cellHeight;
            laneIndex = centerY;
            cellOriginX = counter;
            for (int i = 0; i < 4; i++) {
                cooldowns[i] = 0;
            }
            int spriteW = sprites[0].getDefaultWidth();
            int spriteH = sprites[0].getDefaultHeight();
            // Halves round down, e.g. a 31-wide sprite grabs at 15.
            cellCols = spriteW >> 1;
            cellRows = spriteH >> 1;
            cellOriginY = width - spriteW;
            cellSpacing = baseline - spriteH;
            score = -1;
            levelIndex = 0;
            levelCleared = false;
            currentTrack = 0;
            trackPos = 0;
            scriptPos = -1;
            // Every phase starts on track 1; phases 4, 5, 6 and 10 move to track 2 during their
            // own setup.
            setTrack(1);
            clearMessage();
            // Music is switched off on request for every phase except 6.
            if (GameCanvas.reducedSound && phase != 6) {
                game.stopMusic(false);
            }
            switch (phase) {
                case 4:
                    {
                        clearTiles();
                        cellH = GameMenu.frameTable[91] * 1000;
                        phaseDuration = GameMenu.frameTable[92];
                        spinSpeed = GameMenu.frameTable[94];
                        cooldownMax = GameMenu.frameTable[96];
                        playCue(4, 160);
                        backdrop = Sprite.createSprite(23);
                        backdrop.applyCommands();
                        margin = backdrop.getDefaultWidth() >> 1;
                        barX = centerX;
                        // Subtraction binds tighter than >>, so this is (width - 69) / 2, e.g. 85
                        // for width 240.
                        originX = width - 69 >> 1;
                        baseY = -18;
                        bannerY = -18;
                        endY = 2;
                        score2 = 0;
                        barValue = 0;
                        barDelta = 0;
                        bonusWindow = 0;
                        flickerOn = true;
                        flickerTimer = 0;
                        randomSeed = -1;
                        pickRandomStep();
                        setTrack(2);
                        stage = 0;
                        if (laneActive) {
                            // Each even index holds a position and the odd index after it a value.
                            // Here they are the quarter points of width - margin, jittered by up
                            // to width/12. For example width 240 and margin 20 give 55, 110 and
                            // 165, each within ±20.
                            for (int i = 0; i < 3; i++) {
                                int range = width / 12;
                                checkpoints[i << 1] = ((width - margin) * (i + 1) >> 2) + randomRange(-range, range);
                                checkpoints[(i << 1) + 1] = 1;
                            }
                            // A large end marker follows the three pairs.
                            checkpoints[6] = 999999999;
                            extraY = posY;
                        }
                        dialAngle = 0;
                        popStep = 0;
                        sineCooldown = 0;
                        healthNow = 0;
                        healthDelay = 0;
                        gauge = 0;
                        setScoreAndNotify(gauge, 0);
                        break;
                    }
                case 5:
                    {
                        clearTiles();
                        cellH = GameMenu.frameTable[83] * 1000;
                        inputAccel = GameMenu.frameTable[84];
                        steerAccel = GameMenu.frameTable[85];
                        deadZone = GameMenu.frameTable[86] * 100;
                        chargeRange = GameMenu.frameTable[87] * 100;
                        chargeRate = GameMenu.frameTable[88];
                        bonusPerStep = GameMenu.frameTable[89];
                        burnRate = GameMenu.frameTable[90];
                        // (nextInt() & 1) is 0 or 1, so this is -100 or +100 with equal odds, and
                        // score2 becomes -400 or +400.
                        spinVelocity = (random.nextInt() & 1) * 200 - 100;
                        score2 = 4 * spinVelocity;
                        cash = 0;
                        playCue(5, 163);
                        originX = width - 72 >> 1;
                        hudWidth = 41;
                        hudOffsetY = 16;
                        // Chained assignment: both fields become -(54 + 16 + 2) = -72.
                        // headerBottom below is 16 + 54 - 5 = 65.
                        bannerY = baseY = -(54 + hudOffsetY + 2);
                        endY = 0;
                        lineY = hudOffsetY >> 1;
                        lineW = hudOffsetY + 54 - 5;
                        lineX1 = 7;
                        lineX2 = hudWidth - 7;
                        // With sideWidth 41 the left band spans 7..34 and the right band starts 34
                        // pixels from the right edge.
                        lineLen2 = width - hudWidth + 7;
                        lineLen1 = centerX;
                        setTrack(2);
                        if (laneActive) {
                            for (int i = 0; i < 3; i++) {
                                // Quarter points of cellH, jittered by ±1600, each followed by
                                // start + 1000. For example cellH 30000 gives 7500, 15000 and
                                // 22500, and the end marker is 60000.
                                checkpoints[i << 1] = (cellH * (i + 1) >> 2) + randomRange(-1600, 1600);
                                checkpoints[(i << 1) + 1] = checkpoints[i << 1] + 1000;
                            }
                            beatIndex = 0;
                            checkpoints[6] = cellH << 1;
                            extraX = centerX - cellCols;
                            extraY = hudOffsetY;
                        }
                        burnRemaining = 0;
                        burnAmount = 0;
                        buttonBits = 0;
                        lastArt = -1;
                        lastSpeedBucket = -1;
                        break;
                    }
                case 6:
                    {
                        clearTiles();
                        // Values above 1 are lowered by 2 (3 becomes 1), so modeStep picks the
                        // quarter step below and the item slot codes.
                        int modeStep = mode;
                        if (modeStep > 1) {
                            modeStep -= 2;
                        }
                        int minScale = GameMenu.frameTable[63];
                        // Interpolates in quarters from frameTable[63] toward frameTable[64], e.g.
                        // 100 and 200 with modeStep 2 give 100 + 100*2/4 = 150.
                        timeScale = minScale + ((GameMenu.frameTable[64] - minScale) * modeStep >> 2);
                        hitDivisor = GameMenu.frameTable[66];
                        hitRange = GameMenu.frameTable[69];
                        baseReward = GameMenu.frameTable[70];
                        hitCoef = GameMenu.frameTable[71];
                        hitRange <<= 1;
                        bandSprites = new Sprite[6];
                        backdrop2 = Sprite.createSprite(24);
                        backdrop2.applyCommands();
                        groundHeight = backdrop2.getDefaultHeight();
                        scrollOffset = width - backdrop2.getDefaultWidth() >> 1;
                        for (int i = 0; i < 3; i++) {
                            bandSprites[i] = Sprite.createSprite(25 + (i << 1));
                            bandSprites[i + 3] = Sprite.createSprite(26 + (i << 1));
                        }
                        Sprite.refreshSprites(bandSprites, 0, 5);
                        int totalH = cacheSize + cacheIndex;
                        baseSlot = height;
                        int trackGap = baseSlot - groundHeight;
                        bobOffset = trackGap - totalH;
                        // A gap under 47 rows pushes bobOffset down by the shortfall plus one
                        // pixel per 100 of screen height.
                        if (trackGap < 47) {
                            bobOffset += 47 - trackGap + height / 100;
                        }
                        // Scales against a 112-row backdrop, so a 168-row backdrop gives 1.5 times
                        // the value.
                        timeScale = timeScale * groundHeight / 112;
                        originX = 0;
                        bannerY = baseY = height;
                        endY = trackGap;
                        scrollLimit = bandSprites[0].getFrameHeight(5);
                        pauseTicks = bandSprites[0].getFrameHeight(0);
                        curveTable2 = new int[4 * groundHeight];
                        itemArt = new int[3];
                        nodeFlags = new int[5];
                        int xSpan = rightX[4] - rightX[0];
                        int ySpan = angleTable[4] - angleTable[0];
                        int pos = 0;
                        int count = 0;
                        int row = 0;
                        scrollTarget = groundHeight + scrollLimit + pauseTicks;
                        // Builds the fixed-point row offsets of the perspective track
                        while (pos < scrollTarget << 8) {
                            curveTable2[count] = pos;
                            // The step is in fixed point with 8 fractional bits, i.e. 256 = one
                            // row. At row == trackTop it is exactly 256. It shrinks linearly to
                            // ySpan/xSpan of a row at trackTop + groundHeight, which is
                            // 46*256/116 = 101 with these tables. Rows above trackTop give steps
                            // over 256, so entries crowd together toward the bottom of the track.
                            pos += (xSpan + (ySpan - xSpan) * (row - scrollLimit) / groundHeight << 8) / xSpan;
                            row = pos >> 8;
                            count++;
                        }
                        viewHeight = count;
                        trackIndex = 16;
                        // Rebases the table so that view line trackTop maps to 0; earlier lines
                        // become negative. scrollOffset2 is the first line at or past 16 rows (16
                        // << 8 = 4096).
                        int startPos = curveTable2[scrollLimit];
                        scrollOffset2 = 0;
                        for (int i = 0; i < viewHeight; i++) {
                            curveTable2[i] -= startPos;
                            if (scrollOffset2 == 0 && curveTable2[i] >= trackIndex << 8) {
                                scrollOffset2 = i;
                            }
                        }
                        bottomY = groundHeight - trackIndex;
                        bonusY = bottomY + (bandSprites[3].getDefaultHeight() >> 1);
                        for (int i = 0; i < 3; i++) {
                            // angleTable holds the lane x at the top of the backdrop and rightX the
                            // x at the bottom. This takes lanes 1..3 at row bottomY, e.g. top
                            // 44, bottom 25, groundHeight 112 and bottomY 96 give 44 +
                            // (-19*96/112) = 44 - 16 = 28.
                            int topX = angleTable[i + 1] + scrollOffset;
                            int bottomX = rightX[i + 1] + scrollOffset;
                            itemArt[i] = topX + (bottomX - topX) * bottomY / groundHeight;
                        }
                        for (int i = 0; i < 5; i++) {
                            // The x change per row of lane i, from its top x (angleTable) to its
                            // bottom x (rightX), is kept with 19 fractional bits (<< 3 << 16).
                            // For lane 0 the change is 1 - 35 = -34 over groundHeight rows.
                            nodeFlags[i] = (rightX[i] - angleTable[i] << 3 << 16) / groundHeight;
                        }
                        elapsedTime = 0;
                        playCue(6, 165);
                        itemCount = 0;
                        GameMenu.songData.load(deltaTimeMs);
                        // slotBase is 60 for modeStep 0 and 48 for modeStep 1, so each mode reads
                        // its own three slot codes.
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
                        barRewards = new int[barTotal];
                        // These are sized by the slot openings counted above but filled once per
                        // kind-2 closing, so the data needs no more closings than openings in
                        // these slots.
                        barStarts = new int[itemTotal];
                        barFlags = new int[itemTotal];
                        barLengths = new int[itemTotal];
                        int[] slotStarts = new int[3];
                        int lengthSum = 0;
                        itemCount = 0;
                        blockCount = 0;
                        for (int i = 0; i < GameMenu.songData.eventCount; i++) {
                            if (GameMenu.songData.channels[i] == 1) {
                                byte code = GameMenu.songData.params[i];
                                int slot;
                                if (code == 0) {
                                    // Stripe and item positions all take the same
                                    // times-timeScale/4 scaling.
                                    barRewards[blockCount] = GameMenu.songData.timestamps[i] * timeScale >> 2;
                                    blockCount++;
                                    slot = -1;
                                } else {
                                    slot = code - slotBase;
                                }
                                if (slot >= 0 && slot < 3) {
                                    // A second opening in the same slot before its closing
                                    // overwrites the first start.
                                    slotStarts[slot] = GameMenu.songData.timestamps[i];
                                }
                            }
                            int endSlot;
                            if (GameMenu.songData.channels[i] == 2 && (endSlot = GameMenu.songData.params[i] - slotBase) >= 0 && endSlot < 3) {
                                int end = GameMenu.songData.timestamps[i];
                                barFlags[itemCount] = endSlot;
                                barStarts[itemCount] = slotStarts[endSlot] * timeScale >> 2;
                                int length = end - slotStarts[endSlot];
                                // Holds shorter than 350 become zero-length items and add nothing
                                // to lengthSum.
                                if (length < 350) {
                                    length = 0;
                                }
                                barLengths[itemCount] = length * timeScale >> 2;
                                lengthSum += length;
                                itemCount++;
                            }
                        }
                        // Worked example: with 10 items, baseReward 50, lengthSum 20480 (>> 10
                        // gives 20), hitCoef 3 and hitDivisor 60, target = 500 + 20*3*100/60 =
                        // 600.
                        int target = itemCount * baseReward + (lengthSum >> 10) * hitCoef * 100 / hitDivisor;
                        stageTwoTarget = 99999999;
                        // This subtracts 20 and truncates to a multiple of 50, e.g. 600 becomes
                        // 550 and 1234 becomes 1200. Integer division truncates toward zero, so a
                        // target of 0 gives 0.
                        stageOneTarget = (target - 20) / 50 * 50;
                        lastCount = stageOneTarget;
                        roundsWon = modeStep + 180;
                        stageIndex = 0;
                        shakeX = 0;
                        if (itemCount > 0) {
                            // Ends at the tail of the last item plus scrollOffset2 shifted by 8
                            // bits; with no items a fixed 100 is used.
                            maxBonusDelay = barStarts[itemCount - 1] + barLengths[itemCount - 1] + (scrollOffset2 << 8);
                        } else {
                            maxBonusDelay = 100;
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
                        fadeAlpha = 1000;
                        game.resetKeys();
                        flashing = false;
                        crashed = false;
                        game.syncPromptPending = true;
                        cash = 0;
                        hitCount = 0;
                        bonusValue = 0;
                        bonusTimer2 = 0;
                        label = game.getText(178);
                        pendingLabel = game.getText(179);
                        setTrack(2);
                        missedBonus = 0;
                        game.clearKeys();
                        break;
                    }
                case 7:
                    // Below frameTable[118] the case falls to the continue below, and this phase
                    // is skipped.
                    if (cameraY >= GameMenu.frameTable[118]) {
                        cellH = GameMenu.frameTable[105] * 1000;
                        pieceTicks = GameMenu.frameTable[107];
                        pieceBonus = GameMenu.frameTable[108];
                        bonusDecay = GameMenu.frameTable[109];
                        bonusStep = GameMenu.frameTable[106];
                        carSpeed = GameMenu.frameTable[119];
                        accelX = GameMenu.frameTable[120];
                        accelY = GameMenu.frameTable[121];
                        jitter = GameMenu.frameTable[122];
                        dropSpeed = GameMenu.frameTable[123];
                        minDelay = GameMenu.frameTable[124];
                        maxDelay = GameMenu.frameTable[125];
                        darkened = true;
                        playCue(7, 164);
                        assignTiles(100, 0, 0);
                        spawnTimer = maxDelay;
                        boardOffsetY = 12;
                        minPosX = cellToX(0) << 8;
                        minPosY = cellToY(0) << 8;
                        maxPosX = cellToX(cellCursor - 1) << 8;
                        maxPosY = cellToY(cellTimer - 1) << 8;
                        velX = 0;
                        reverseSpeed = 0;
                        cash = 0;
                        storeNearestNode(0, 1, 3);
                        storeNearestNode(1, 0, 2);
                        storeNearestNode(2, 0, 1);
                        storeNearestNode(3, 1, 0);
                        storeNearestNode(4, 2, 0);
                        storeNearestNode(5, 3, 1);
                        storeNearestNode(6, 3, 2);
                        storeNearestNode(7, 2, 3);
                        placeStart();
                        selectNode(0);
                        for (int i = 0; i < 3; i++) {
                            checkpoints[i << 1] = (cellH * (i + 1) >> 2) + randomRange(-1600, 1600);
                            // This phase gives each checkpoint a span of 4000 instead of the 1000
                            // used by the other phases.
                            checkpoints[(i << 1) + 1] = checkpoints[i << 1] + 4000;
                        }
                        beatIndex = 0;
                        checkpoints[6] = cellH << 1;
                        hudSprite = Sprite.createSpriteWithFlags(31, 0);
                        hudSprite.applyCommands();
                        game.clearKeys();
                        break;
                    }
                    continue;
                case 8:
                case 9:
                    {
                        clearTiles();
                        playCue(8, 171);
                        bonusArmed = false;
                        gaugeLevel = 0;
                        bonusReady = false;
                        bannerSprite2 = Sprite.createSpriteWithFlags(20, 8192);
                        bannerSprite2.applyCommands();
                        carSprite = Sprite.createSprite(21);
                        carSprite.applyCommands();
                        barSprite = Sprite.createSpriteWithFlags(22, 32);
                        barSprite.applyCommands();
                        barSprite.setFrameCacheSize(1);
                        dialLarge = Sprite.createSpriteWithFlags(0, 32);
                        dialLarge.applyCommands();
                        barY = width - 69 >> 1;
                        endY = width - 24;
                        baseY = width + 2;
                        panelW = bannerSprite2.getDefaultWidth();
                        panelW <<= 1;
                        panelX = width - panelW >> 1;
                        panelY = bannerSprite2.getDefaultHeight();
                        bonusBand = GameMenu.frameTable[73];
                        for (int i = 0; i < 3; i++) {
                            gaugeLevels[i] = GameMenu.frameTable[i + 80];
                            // Maps a 0..100 level onto a 55-pixel span from the right: 100 lands
                            // at barY + 7, 0 at barY + 62. The bands below use the same 55/100
                            // scale.
                            burstX[i] = barY + 7 + (100 - gaugeLevels[i]) * 55 / 100;
                            burstVel[i] = -4;
                        }
                        // Only three levels come from the table; the fourth is fixed at 100.
                        gaugeLevels[3] = 100;
                        burstIndex = -1;
                        cellH = GameMenu.frameTable[56] * 1000;
                        heading = GameMenu.frameTable[57];
                        // Half the time a heading h becomes 4096 - h, e.g. 1000 becomes 3096.
                        if ((random.nextInt() & 1) == 0) {
                            heading = 4096 - heading;
                        }
                        steerAccel2 = GameMenu.frameTable[58];
                        steerDamp = GameMenu.frameTable[59];
                        steerGain = GameMenu.frameTable[60];
                        maxAngularVel = GameMenu.frameTable[61];
                        popVel = GameMenu.frameTable[78] << 8;
                        popAccel = GameMenu.frameTable[126];
                        popVelFixed = 0;
                        fontHeight = GameMenu.frameTable[127] * 55 / 100;
                        lowerBand = GameMenu.frameTable[128] * 55 / 100;
                        angularVel = 0;
                        levelCounter = 0;
                        levelUp = true;
                        resetCar();
                        alert = false;
                        bubbleMoving = false;
                        // These use posX and posY as set at the top of the loop. For example posY
                        // 200 and carBaseY 160 give carScale 20, and carBaseY is then raised to
                        // 150.
                        short[] frame = bodyFrames[0];
                        carBaseX = posX - frame[0] + frame[4];
                        carBaseY = posY - frame[1] + frame[5];
                        carScale = posY - carBaseY >> 1;
                        carBaseY -= carScale >> 1;
                        aimX = carBaseX;
                        if (laneActive) {
                            for (int i = 0; i < 3; i++) {
                                checkpoints[i << 1] = (cellH * (i + 1) >> 2) + randomRange(-1600, 1600);
                                checkpoints[(i << 1) + 1] = checkpoints[i << 1] + 1000;
                            }
                            beatIndex = 0;
                            checkpoints[6] = cellH << 1;
                            extraX = carBaseX - cellCols;
                            extraY = carBaseY - cellRows - (carScale << 1);
                        }
                        dialPhase = -1;
                        popupTimer = 0;
                        barValue = 0;
                        barDelta = 0;
                        bonusWindow = 0;
                        break;
                    }
                case 10:
                    {
                        clearTiles();
                        cellH = GameMenu.frameTable[99] * 1000;
                        decelRate = GameMenu.frameTable[74];
                        boostBase = GameMenu.frameTable[102];
                        boostRange = GameMenu.frameTable[103];
                        bonusStepTicks = GameMenu.frameTable[100];
                        bonusStepValue = GameMenu.frameTable[101];
                        // The easy-mode value must come after the table read, or the table would
                        // override it.
                        if (GameCanvas.slowKeypress) {
                            decelRate = 25;
                        }
                        playCue(9, 173);
                        frame = Sprite.createSprite(38);
                        frame.applyCommands();
                        menuSprite2 = Sprite.createSprite(39);
                        menuSprite2.applyCommands();
                        originX = width - frame.getDefaultWidth() >> 1;
                        int meterH = frame.getDefaultHeight();
                        endY = 2;
                        bannerY = baseY = 0 - meterH - 2;
                        backdrop = Sprite.createSprite(23);
                        backdrop.applyCommands();
                        sfxMuted = true;
                        blinkTimer = centerX;
                        score2 = 0;
                        flickerOn = true;
                        flickerTimer = 0;
                        randomSeed = -1;
                        pickRandomStep();
                        setTrack(2);
                        bonusState = 0;
                        // cellOriginX was copied from counter at the top of the loop; a positive
                        // value starts this phase in bonusState 2.
                        if (cellOriginX > 0) {
                            bonusState = 2;
                        }
                        break;
                    }
                case 11:
                    {
                        // The thresholds are checked from highest down, e.g. dirX 50 gives rating
                        // 3 and anything under 28 gives 0.
                        menuMaxIndex = dirX >= 65 ? 5 : dirX >= 52 ? 4 : dirX >= 44 ? 3 : dirX >= 36 ? 2 : dirX >= 28 ? 1 : 0;
                        // progress rises by one only on a rating of 3 or more, and only while mode
                        // - 2 has not fallen below it.
                        if (menuMaxIndex >= 3 && mode - 2 >= game.progress) {
                            game.progress++;
                        }
                        darkened = true;
                        flashing = false;
                        crashed = false;
                        int high = 0;
                        // Splits 100 by cameraY: 0 gives low 100, 50 gives low 33, high 33 and
                        // middle 34, and 100 gives high 100. Between 25 and 75 both ends take a
                        // share.
                        if (cameraY > 25) {
                            high = (cameraY - 25) * 100 / 75;
                        }
                        int low = 0;
                        if (cameraY < 75) {
                            low = (75 - cameraY) * 100 / 75;
                        }
                        assignTiles(low, 100 - low - high, high);
                        cellH = GameMenu.frameTable[21];
                        darkened = true;
                        flashing = false;
                        crashed = false;
                        originX = width - panelWidth;
                        bannerY = baseline - panelHeight;
                        menuState = 1;
                        lives = 0;
                        game.loadAsset(35);
                        game.loadAsset(36);
                        int menuW = game.sprites[3].getDefaultWidth();
                        originX = width - menuW >> 1;
                        endY = 0;
                        bannerY = baseY = height + 2;
                        infoCount = width - 113 >> 1;
                        menuDrawn = 0;
                        cellOriginX = 0;
                        bonusState = 0;
                        break;
                    }
                case 15:
                    {
                        level2 = 3;
                        phaseIndex = 0;
                        int high = 0;
                        if (cameraY > 25) {
                            high = (cameraY - 25) * 100 / 75;
                        }
                        int low = 0;
                        if (cameraY < 75) {
                            low = (75 - cameraY) * 100 / 75;
                        }
                        assignTiles(low, 100 - low - high, high);
                        if (phase == 15) {
                            game.loadAsset(34);
                            messageCount = 0;
                            for (int i = 0; i < cellsLeft; i++) {
                                if (cellState[i] != 0) {
                                    // Only non-empty cells get the 0x400 bit; empty cells stay 0.
                                    cellState[i] |= 0x400;
                                }
                            }
                            flashColor = 0;
                            // For example mode 2 and percent 60 give 5*60/100 = 3 cells, and
                            // cycleLength = 6 + (30 + 14 + 7)/4 = 18. The result never goes below
                            // 1.
                            cellRow = (mode << 1) + 1;
                            cellRow = cellRow * percent / 100;
                            if (cellRow < 1) {
                                cellRow = 1;
                            }
                            cycleLength = 6 + (30 + (cellRow >> 1) * 14 + 7) / 4;
                        } else {
                            computeDirection(GameMenu.frameTable[22], GameMenu.frameTable[23], cellIndex, cameraY);
                        }
                        cellH = GameMenu.frameTable[21];
                        darkened = true;
                        flashing = false;
                        crashed = false;
                        originX = width - panelWidth;
                        bannerY = baseline - panelHeight;
                        break;
                    }
                default:
                    break;
            }
            // Phases 7, 11 and 15 set darkened and skip this. Any other phase either plays
            // animation 45 once, consuming finished2, or loads the next track.
            if (!darkened) {
                if (finished2) {
                    finished2 = false;
                    startAnim(45, false);
                } else {
                    loadNextTrack();
                }
            }
            // This runs after every createSprite call of the chosen phase.
            Sprite.closeStream();
            hudLayer.setFrameCacheSize(4);
            effectLayer.setFrameCacheSize(4);
            itemSprite.setFrameCacheSize(3);
            if (active2) {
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
        cellIndex = cameraY;
        // gaugeSamples is incremented first, so the divisor is at least 1.
        cameraY = gaugeSum / gaugeSamples;
    }

    /**
     * Clamps gauge to 0..100 in place as well as returning it.
     */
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
    private void drawIcon(Graphics g, int stateValue, int x, int y, int align) {
        // Any other value paints nothing.
        switch (stateValue) {
            case 1:
                glyphF.paint(g, x, y, align);
                break;
            case 2:
                glyphE.paint(g, x, y, align);
                break;
            case 3:
                glyphC.paint(g, x, y, align);
                break;
            case 4:
                glyphD.paint(g, x, y, align);
                break;
        }
    }

    /** Releases the remaining overlay sprites. */
    private void clearSprites() {
        this.frame = null;
        this.menuSprite2 = null;
        this.backdrop = null;
    }

    /**
     * Picks a random slot (1..4) that differs from the current one and
     * caches its table value in {@link #inputMask}.
     */
    private void pickRandomStep() {
        int old;
        // randomSeed holds the slot plus one (1..4), so an initial 0 never matches and the first
        // pick is taken. After that the loop repeats until the slot changes.
        do {
            old = this.randomSeed;
            // Mask with 3 so the choice stays inside the table's range.
            int slot = random.nextInt() & 3;
            this.randomSeed = slot + 1;
            this.inputMask = rndTable[slot];
        } while (this.randomSeed == old);
        this.livesLeft = 999999;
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
        // E.g. dx 60 and dy 30 give (60 + 15) / 6 = 12, so the jitter grows with the length and is
        // 0 for lengths under 6.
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
        bannerSprite.paintFrame(g, srcX - halfW, srcY - halfH, frameTint, 0);
        bannerSprite.paintFrame(g, destX - halfW, destY - halfH, frameTint ^ 1, 0);
    }

    /**
     * Lets the owner release its images, then drops the band sprites and
     * the tables that belong to them.
     */
    private void releaseResources() {
        game.endRhythmPhase();
        this.backdrop2 = null;
        if (bandSprites != null) {
            // When present, bandSprites must have at least three entries.
            for (int i = 0; i < 3; i++) {
                bandSprites[i] = null;
            }
        }
        this.bandSprites = null;
        this.curveTable2 = null;
        this.itemArt = null;
        this.nodeFlags = null;
    }

    /**
     * Fills a trapezoid row by row, from width w1 centred on x1 at row y1
     * to width w2 centred on x2 at row y2: a left edge pixel, the inner span
     * and a right edge pixel, each in its colour from the chosen triple of
     * colorTable2. The edges are stepped in 24.8 fixed point.
     */
    private static void fillColorBand(Graphics g, int x1, int y1, int w1, int x2, int y2, int w2, int colorSet) {
        int dy = y2 - y1;
        // 0x80 adds half a pixel and w1 << 7 is half the width. E.g. x1 10 and w1 4 give 2176, so
        // the left edge is pixel 8, the right edge pixel 12, and 9..11 are filled between.
        int leftStart = (x1 << 8) + 0x80 - (w1 << 7);
        int rightStart = leftStart + (w1 << 8);
        int leftEnd = (x2 << 8) + 0x80 - (w2 << 7);
        int rightEnd = leftEnd + (w2 << 8);
        int slopeLeft = 0;
        int slopeRight = 0;
        // Rows run from y1 to y2 - 1, so y2 <= y1 draws nothing and the slopes are never divided
        // by zero. The slopes are truncated, so the last row can miss the end width by a pixel.
        if (dy > 0) {
            slopeLeft = (leftEnd - leftStart) / dy;
            slopeRight = (rightEnd - rightStart) / dy;
        }
        for (int y = y1; y < y2; y++) {
            int left = leftStart >> 8;
            int right = rightStart >> 8;
            g.setColor(colorTable2[colorSet * 3]);
            g.fillRect(left, y, 1, 1);
            g.setColor(colorTable2[colorSet * 3 + 1]);
            g.fillRect(left + 1, y, right - left - 1, 1);
            g.setColor(colorTable2[colorSet * 3 + 2]);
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
            // Swaps the endpoints so the march runs upward; after one swap the test fails, so the
            // body runs at most once.
            while (x2 - x < 0) {
                int sy = y2;
                int sx = x2;
                y2 = y1;
                x2 = x;
                y1 = sy;
                x = sx;
            }
            // The top edge starts one pixel above the centre line and the bottom edge 512 (2 px)
            // below it. Both share one slope, so the span stays 2 px.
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
            // The end point itself is not drawn, and equal endpoints draw nothing.
            while (x < x2) {
                // The shift binds looser than the subtraction, so this is the span height in whole
                // pixels.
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
        this.hudSprite = null;
    }

    /**
     * Picks the player's starting cell: searches outward in both directions
     * from cellsLeft - cellCursor / 2 for the nearest open cell (flag bit
     * 0x100), places the player there and starts animation 6.
     */
    private void placeStart() {
        // The search stops only at an open cell, so one must exist at center ± offset inside
        // cellState. At each distance the + side is tried first.
        int center = cellsLeft - (cellCursor >> 1);
        int offset = 0;
        while (true) {
            foundNode = center + offset;
            if ((cellState[foundNode] & 256) != 0) {
                break;
            }
            foundNode = center - offset;
            if ((cellState[foundNode] & 256) != 0) {
                break;
            }
            offset++;
        }
        setCellIndex(foundNode);
        this.animStartX = this.cellX2;
        this.posX = animStartX;
        // The position is also kept in 24.8 fixed point.
        this.posFixed = this.posX << 8;
        this.animStartY = height + (boardOffsetY << 1);
        this.posY = animStartY;
        this.pieceState = 0;
        this.animTicks = 0;
        this.posFixedY = this.posY << 8;
        this.reverseSpeed = -carSpeed;
        startAnim(6, true);
    }

    /**
     * Stores the screen position of a cell index in cellX2 and cellY2: the
     * row is the index divided by the row length {@link #cellCursor}.
     */
    private void setCellIndex(int index) {
        // E.g. cellCursor 10 and index 23 give row 2, column 3: x = paletteIndex + 42, y = fadeStep
        // + 36 + boardOffsetY.
        int anchorY = index / cellCursor;
        this.cellX2 = cellToX(index - anchorY * cellCursor);
        this.cellY2 = cellToY(anchorY) + boardOffsetY;
    }

    /** Grid-to-screen mapping. */
    private int cellToX(int col) {
        return paletteIndex + col * 14;
    }

    private int cellToY(int row) {
        return fadeStep + row * 18;
    }

    /** Screen-to-grid mapping: the index of the cell nearest to (x, y). */
    private int cellAt(int x, int y) {
        // Adding half a cell (7 of 14, 9 of 18) rounds to the nearest cell. Division truncates
        // toward zero, so a point a little left of paletteIndex still gives column 0.
        int col = (x - paletteIndex + 7) / 14;
        return (y - fadeStep + 9) / 18 * cellCursor + col;
    }

    /**
     * Stores in cellSelect[slot] a random open cell (flag bit 0x100) from
     * quarter targetX of the columns and quarter targetY of the rows,
     * widening the range after every four failed tries.
     */
    private void storeNearestNode(int slot, int targetX, int targetY) {
        // The upper bounds round up, e.g. cellCursor 10 and targetX 1 give columns 2 to 5.
        int loX = (targetX * cellCursor) >> 2;
        int hiX = (((targetX + 1) * cellCursor) + 3) >> 2;
        int loY = (targetY * cellTimer) >> 2;
        int hiY = (((targetY + 1) * cellTimer) + 3) >> 2;
        int result = -1;
        // Keeps trying until an open cell turns up.
        while (result < 0) {
            for (int attempt = 0; attempt < 4; attempt++) {
                int nx = randomRange(loX, hiX);
                int ny = randomRange(loY, hiY);
                int idx = nx + ny * cellCursor;
                if ((cellState[idx] & 256) != 0) {
                    result = idx;
                    break;
                }
            }
            if (result < 0) {
                if (loX > 0) loX--;
                if (hiX < cellCursor) hiX++;
                // Widening stops at row 1, so row 0 is searched only if the first range covers it.
                if (loY > 1) loY--;
                if (hiY < cellTimer) hiY++;
            }
        }
        this.cellSelect[slot] = result;
    }

    /**
     * Makes the cell stored in slot {@code index} the current one, marks it
     * and places the marker one row above it.
     */
    private void selectNode(int index) {
        this.nodeSlot = index;
        this.cursorIndex = this.cellSelect[this.nodeSlot];
        setCellMode(this.cursorIndex, 16);
        // The marker sits 18 px, one row, above it.
        int anchorX = this.cursorIndex / cellCursor;
        this.markerX = cellToX(this.cursorIndex - anchorX * cellCursor);
        this.markerY = cellToY(anchorX) - 18;
    }

    /**
     * Returns whether the player is within ±10 px horizontally and ±16 px
     * vertically of the given position.
     */
    private boolean isNear(int pieceX, int pieceY) {
        // Both limits are inclusive.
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
    private void resetAll() {
        this.bannerSprite2 = null;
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
        // Phase 3 plays cue 151 on every tick, whatever else happens.
        if (level2 == 3) {
            playCue(-1, 151);
        }
        if (this.active3) {
            // Every velocity change is multiplied by cols and shifted right 16, so the rates scale
            // with cols.
            int rotAccel = this.steerAccel2 * this.cosAngle;
            this.angularVel += (rotAccel * cols) >> 16;
            switch (this.dialPhase) {
                // The setup step falls through, so the same tick also handles steering.
                case -1:
                    this.celebrating = true;
                    this.label = game.getText(175);
                    game.resetKeys();
                    this.dialPhase = 0;
                    // falls through
                case 0:
                    this.alert = true;
                    this.angularVel -= (this.steerDamp * this.angularVel * cols) >> 16;
                    if (game.isKeyDown(65552)) {
                        this.angularVel += (this.steerGain * this.dirY * cols) >> 16;
                    }
                    if (game.isKeyDown(16448)) {
                        this.angularVel -= (this.steerGain * this.dirY * cols) >> 16;
                    }
                    this.absAngularVel = Math.abs(this.angularVel);
                    if (game.consumeKey(4128)) {
                        this.dialPhase = 1;
                        this.crashed = false;
                        this.bonusArmed = true;
                        this.celebrating = false;
                        this.dialAngle = 0;
                        this.popStep = 1;
                        playCue(-1, 153);
                    } else if (this.autoSteer) {
                        this.gauge = 0;
                        endRound();
                    }
                    break;
                case 1: {
                    boolean bl = !game.isKeyDown(4128);
                    this.popVel += this.popAccel * cols;
                    this.popVelFixed += (this.popVel >> 8) * cols;
                    this.dialAngle = this.popVelFixed >> 8;
                    if (this.dialAngle >= 179) {
                        bl = true;
                        this.dialAngle = 179;
                    }
                    if (bl) {
                        // Maps the dial angle 0..179 onto 0..198, e.g. 90 gives 100, and 135 gives
                        // 150, which folds to 50.
                        int degree = (this.dialAngle * 200) / 180;
                        // Folded onto 0..100, highest in the middle of the sweep.
                        int normalized = degree;
                        if (degree > 100) {
                            normalized = 200 - normalized;
                        }
                        int messageId;
                        int messageAlign;
                        // The success band is the top bonusBand points of the folded scale.
                        // bonusBand is the divisor below, so it must be positive. With bonusBand
                        // 20 and normalized 90, the bonus lands halfway between frameTable[75] and
                        // frameTable[76].
                        if (normalized >= 100 - bonusBand) {
                            this.dialPhase = 10;
                            int low = GameMenu.frameTable[75];
                            this.bonusValue2 = low + (GameMenu.frameTable[76] - low) * (normalized - (100 - bonusBand)) / bonusBand;
                            if (this.bonusValue2 > 100) {
                                this.bonusValue2 = 100;
                            }
                            this.gaugeLevel = 1;
                            this.barFill = 0;
                            if (normalized >= 98) {
                                messageId = 143;
                            } else if (this.bonusValue2 == 100) {
                                messageId = 133;
                            } else {
                                messageId = 131;
                            }
                            messageAlign = 5;
                        } else {
                            this.dialPhase = 2;
                            this.bonusValue2 = GameMenu.frameTable[74];
                            // A miss past the middle of the sweep shows 144; one short of it shows
                            // 145.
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
                    // Phases 2/3 and 10/11 wait for a full swing before the release animation:
                    // first angularVel takes the sign of cosAngle, then the opposite one.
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
                    if (this.bubbleMoving) {
                        this.barFill = -15;
                        this.drawY += this.barFill;
                        this.drawX += 7;
                        // Power is the swing speed as a percentage of frameTable[72], capped at
                        // 100. E.g. speed 150 against 300 gives 50, and with bonusValue2 80 the
                        // gauge becomes 40.
                        int power = (Math.abs(this.absAngularVel) * 100) / GameMenu.frameTable[72];
                        if (power > 100) {
                            power = 100;
                        }
                        this.gauge = (power * this.bonusValue2) / 100;
                        this.dialPhase++;
                    }
                    break;
                case 5:
                    this.drawY += this.barFill;
                    this.barFill++;
                    this.drawX += 7;
                    if (this.drawX > width << 1) {
                        this.finished2 = true;
                        endRound();
                    }
                    break;
                case 12:
                    if (this.bubbleMoving) {
                        this.bonusArmed = false;
                        startEffect(22);
                        int power = (Math.abs(this.absAngularVel) * 100) / GameMenu.frameTable[72];
                        if (power > 100) {
                            power = 100;
                        }
                        // targetBonus first holds power times bonus, up to 10000. The gauge keeps
                        // this on 0..100 and the bar target on 0..55 pixels, e.g. 10000 gives
                        // gauge 100 and target 55.
                        this.targetBonus = power * this.bonusValue2;
                        this.gauge = this.targetBonus / 100;
                        this.targetBonus = (this.targetBonus * 55) / 10000;
                        this.dialMode = 0;
                        // dialMode counts the gaugeLevels thresholds the gauge reaches (0..4).
                        // Each one starts the dial 100 px higher.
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
                    // barY. The burstIndex < 2 test keeps burstIndex + 1 inside burstX.
                    int barTop = this.barY + 7 + 55 - this.barFill;
                    if (this.burstIndex < 2 && barTop <= this.burstX[this.burstIndex + 1]) {
                        this.burstIndex++;
                        this.spawnEffect(2, this.bannerY + 8, this.burstX[this.burstIndex], 0, 0);
                        showMessage(138 + this.burstIndex, 4, 3, this.posX, this.posY);
                    }
                    break;
                }
                case 14:
                    this.dialY += this.meterVel;
                    this.meterVel++;
                    // Each impact vibrates and reverses the speed to a quarter, e.g. 20 rebounds
                    // at -5. Once the impact speed is below 4, the quarter is 0 and the dial
                    // settles.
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
                    boolean bl = game.consumeKey(4128);
                    // The drain scales with cols + 1. Running dry forces the check as if the key
                    // were pressed.
                    this.barFill -= (GameMenu.frameTable[79] * 55 * (cols + 1)) / 5000;
                    if (this.barFill <= 0) {
                        bl = true;
                        this.barFill = 0;
                    }
                    if (bl) {
                        // Both band limits are inclusive.
                        boolean success = (this.barFill >= this.lowerBand && this.barFill <= this.fontHeight);
                        this.bubbleMoving = false;
                        clearMessage();
                        this.bonusWindow = 1;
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
                            // drop in barDelta.
                            this.gauge = (this.gauge * GameMenu.frameTable[77]) / 100;
                            this.barDelta = this.barValue - this.gauge;
                            this.barValue = this.gauge;
                            showMessage(177, 4, 3, this.posX, this.posY);
                        }
                    }
                    break;
                }
                case 16:
                    if (this.bubbleMoving) {
                        startEffect(18);
                        endRound();
                        this.bonusReady = false;
                        this.dialPhase = 21;
                    }
                    break;
                case 20:
                    if (this.bubbleMoving) {
                        startEffect(21);
                        endRound();
                        this.bonusReady = false;
                        this.finished2 = true;
                        this.dialPhase = 21;
                    }
                    break;
                default:
                    break;
            }
            // At most one checkpoint is passed per tick. The held state is on for even beats while
            // alert, and spawnMany runs only on the tick it turns off.
            if (this.laneActive && this.elapsed >= this.checkpoints[this.beatIndex]) {
                boolean oldButton = this.heldButton;
                this.heldButton = this.alert && (this.beatIndex & 1) == 0;
                this.beatIndex++;
                if (oldButton && !this.heldButton) {
                    this.spawnMany(extraX, extraY);
                }
            }
        } else if (level2 == 3) {
            if (!this.alert) {
                startAnim(47, false);
                this.dropped = true;
                this.alert = true;
            }
            // Outside play, phase 3 starts animation 47 once, guarded by alert. After
            // that it moves the angle toward 2048 each tick.
            this.angle = GameMenu.interpolate(2048, this.heading, this.flagBits, GameMenu.frameTable[19], 4);
        }
        if (this.alert) {
            // Clamping before integrating limits the turn to maxAngularVel * cols >> 8 per tick.
            if (this.angularVel > maxAngularVel) {
                this.angularVel = maxAngularVel;
            }
            if (this.angularVel < -maxAngularVel) {
                this.angularVel = -maxAngularVel;
            }
            this.angle += (this.angularVel * cols) >> 8;
            // Outside the swing, a turning pendulum inside 1536..2560 comes to rest at 1792.
            if (!this.active3 && this.angularVel != 0 && this.angle > 1536 && this.angle < 2560) {
                this.angle = 1792;
                this.angularVel = 0;
            }
            updateAngle();
            // The angle runs 0..4095 per full turn. Multiplying by 19 and shifting by 12 maps it
            // onto pose entries 0..18, e.g. angle 2048 gives 38912 >> 12 = 9.
            int dim1 = (this.angle * 19) >> 12;
            this.itemIndex = cosTable[dim1];
            this.drawX = this.carBaseX + ((this.cosAngle * this.carScale) >> 10);
            this.drawY = this.carBaseY + ((this.dirY * this.carScale) >> 10);
            int qq = sinIndexTable[dim1];
            // curveTable holds a pair per pose entry: the frame, then the item frame stored 100
            // higher.
            this.frameIndex2 = this.curveTable[qq << 1];
            this.itemFrame = this.curveTable[(qq << 1) + 1] - 100;
            // Without autoSteer the gauge follows levelCounter times 8, clamped to 0..100.
            if (!this.autoSteer) {
                this.gauge = (this.levelCounter << 3);
                clampGauge();
            }
        } else {
            updateLevel();
        }
        // Bursts fall with a pull of 2 per tick, only once a gaugeLevel is set.
        if (this.gaugeLevel > 0) {
            for (int i = 0; i <= this.burstIndex; i++) {
                this.burstX[i] += this.burstVel[i];
                this.burstVel[i] += 2;
            }
        }
        // The panel slides 4 px per tick until it passes fadeLimit, and only after the dial has
        // started.
        if (this.dialPhase > 0) {
            if (this.flashing) {
                this.curX -= 4;
                if (this.curX < this.fadeLimit) {
                    this.flashing = false;
                }
            }
        }
        // Counts ticks after case 15 sets it to 1.
        if (this.bonusWindow > 0) {
            this.bonusWindow++;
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
        if (!active3) return;
        vibrate(100);
        showMessage(136, 4, 6, posX, posY);
    }

    /**
     * Keeps angle in 0..4095 and refreshes cosAngle and dirY. Inside 1024..3072 it only sets
     * levelUp. Each wrap past 0 or 4096 calls onFullTurn once, so one step must stay smaller than
     * 4096.
     */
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
        // Each branch turns the angle into an offset of 0..1024 within its quarter turn, so
        // sineLookup is only called on that range. cosAngle follows the sine of the angle and dirY
        // minus its cosine.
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
        if (!active3) return;
        // levelUp is consumed once per call, and a held button adds at most one popup.
        if (levelUp)
        {
            levelUp = false;
            ++levelCounter;
            blinkTicks = 5;
            if (heldButton)
            {
                addPopup(extraX, extraY);
                heldButton = false;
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
        this.pathX = new int[19];
        this.pathDx = new int[19];
        this.pathY = new int[19];
        this.pathDy = new int[19];
        for (int i = 0; i < 19; ++i)
        {
            // Degrees are converted to a 4096-per-turn scale, e.g. 90 gives 1024. Adding 1024
            // turns the direction by a quarter.
            this.angle = (angleStops[i] << 12) / 360;
            updateAngle();
            int m1 = 6 * cosAngle, m2 = 6 * dirY, m3 = 12 * cosAngle, m4 = 12 * dirY;
            this.angle += 1024;
            updateAngle();
            int m5 = 3 * cosAngle, m6 = 3 * dirY;
            // The addition binds tighter than the shift, so the sum is scaled down by 1024 as a
            // whole. With cosAngle at 1024 and the side term at 0, ptX1 is 6. These tables are
            // indexed by itemIndex, so itemIndex must stay below 19 once useCosTable is set.
            pathX[i] = m1 + m5 >> 10;
            pathDx[i] = m2 + m6 >> 10;
            pathY[i] = m3 + m5 >> 10;
            pathDy[i] = m4 + m6 >> 10;
        }
        this.branchTaken = true;
    }

    private void setTrack(int n)
    {
        // Only a change of n re-points trackSeq. trackPos is kept, and nothing is loaded until
        // loadNextTrack is called.
        if (n != currentTrack)
        {
            currentTrack = n;
            trackValues = Updatable.trackSequence;
        }
    }

    private void loadNextTrack()
    {
        // Running off the end wraps to the start. A negative entry -n is a loop count n for the id
        // after it, so it must never be the last entry.
        if (trackPos >= trackValues.length)
            trackPos = 0;
        loopCount = 1;
        animId = trackValues[trackPos++];
        if (animId < 0)
        {
            loopCount = -animId;
            animId = trackValues[trackPos++];
        }

        curveTable = animTable[animId];

        resetAnimState();
    }

    private void startAnim(int n, boolean b)
    {
        this.animId = n;
        this.curveTable = animTable[n];
        resetAnimState();
        this.waitTimer = 0;
        this.animLooping = b;
    }

    private void resetAnimState()
    {
        scriptPos = 0;
        jumpPos = 0;
        entryCount = 0;
        offsetY = 0;
        offsetX = 0;
        shadowY = 0;
        shadowX = 0;
        dropped = false;
        bubbleShown = false;
        // progress is the percentage along the effect line in paintSprites. Anim 9 always starts
        // at the far end.
        if (animId == 9)
        {
            this.progress = 100;
        }else{
            this.progress = randomRange(0, 100);
        }
    }

    private void updateSprites()
    {
        int i;
        // lastAmount is a target posX, and -1 means none. Anim 2 runs until posX falls to the
        // target and anim 3 until it rises to it, then track 1 resumes. If posX already equals the
        // target under another anim, the target stays pending.
        if (savedBottom >= 0)
        {
            if (animId == 2)
            {
                if (posX <= savedBottom)
                {
                    setTrack(1);
                    loadNextTrack();
                    savedBottom = -1;
                }
            }else if (animId == 3)
            {
                if (posX >= savedBottom)
                {
                    setTrack(1);
                    loadNextTrack();
                    savedBottom = -1;
                }
            }else
            {
                if (posX < savedBottom)
                {
                    startAnim(3, true);
                }else if (posX > savedBottom)
                {
                    startAnim(2, true);
                }
            }
        }

        // startAnim zeroes waitTimer, so the next call reads the first step at once.
        waitTimer -= cols;
        if (waitTimer <= 0)
        {
            int nextState = 0;
            int nextId = 0;
            if (scriptPos < 0)
                loadNextTrack();
            if (scriptPos >= curveTable.length)
                loadNextTrack();
            do
            {
                // values below 1000 select frames, 1000 and above are script commands
                if ((i = curveTable[scriptPos++]) < 1000)
                {
                    if (i < 300)
                    {
                        if (i >= 200)
                            itemIndex = i - 200;
                        else if (i >= 100)
                            itemFrame = i - 100;
                        else
                            frameIndex2 = i;
                    }
                }else
                {
                    // Every command restarts the 80 wait, so the step just closed holds until cols
                    // has drained it again.
                    waitTimer = 80;
                    switch (i)
                    {
                        case 1001:
                        nextState = 1;
                        break;

                        case 1002:
                        nextState = 1;
                        nextId = 1;
                        break;

                        // Stepping back onto 1003 makes every later wait re-run the same command,
                        // so the script parks here until startAnim or loadNextTrack replaces it.
                        case 1003:
                        --scriptPos;
                        nextState = 1;
                        break;

                        case 1004:
                        // The loop restarts just after this command, not at the command itself.
                        jumpPos = scriptPos;
                        nextState = 1;
                        break;

                        // Reads values up to a closing 1005 and stores each minus 100 as an item
                        // frame. branchTable has 8 slots and branchCount is reset only by
                        // resetAnimState, so all lists in one run must hold 8 entries or fewer.
                        case 1005:
                        boolean last = false;
                        do
                        {
                            int j;
                            if ((j = curveTable[scriptPos++]) != 1005)
                                stepCounts[entryCount++] = j - 100;
                            else
                                last = true;
                        }while (!last);
                        break;

                        case 1006:
                        bubbleMoving = true;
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
                        shadowX = curveTable[scriptPos++];
                        shadowY = curveTable[scriptPos++];
                        break;

                        case 1015:
                        bubbleX = drawX;
                        bubbleY = drawY;
                        bubbleIndex = itemIndex;
                        bubbleShown = true;
                        scriptCount = 1016;
                        phase2 = 5;
                        break;

                        case 1017:
                        case 1018:
                        scriptCount = i;
                    }
                    // A 1002 ends one pass. With animLooping set it loops forever; otherwise loopCount
                    // counts passes, and -1 makes the next expired wait load a new track.
                    if (nextId != 0)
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
                    if (nextState != 0 && entryCount > 0)
                    {
                        // An odd loopCount gives a random branch; an even one (negative included)
                        // always takes the first entry.
                        int n = 0;
                        if ((loopCount & 1) != 0)
                            n = randomRange(0, entryCount);
                        itemFrame = stepCounts[n];
                    }
                }
            }while (nextState == 0);
        }
    }

    private void paintSprites(Graphics g)
    {
        FrameProfiler.startTimer(5);
        int fX = posX;
        int fY = posY + cacheCount;
        // Body row layout: [0,1] is the pivot subtracted from the position, [2,3] the overlay
        // point, [4,5] the item anchor and [6,7] the far end of the effect line. A point of -1,-1
        // means it is absent.
        short[] a = bodyFrames[frameIndex2];
        short a2 = a[0];
        short a3 = a[1];
        hudLayer.paintFrame(g, fX - a2, fY - a3, frameIndex2, 0);
        int anctorX = a[2];
        int anctorY = a[3];
        if (anctorX != -1 || anctorY != -1)
        {
            anctorX += fX - a2;
            anctorY += fY - a3;
        }
        // While frozen, drawX/drawY keep their last values, so the item stays where it was
        // released instead of following the body.
        if (dropped)
        {
            if (bubbleShown)
            {
                int halfWidth = itemSprite.getFrameWidth(bubbleIndex) >> 1;
                byte posxOffset = Sprite.framePositions[branchCount][bubbleIndex << 1];
                // The bubble shows only left of its own centre. laneTypes 0-3 then clip the item
                // so only the half past its centre on one side is drawn. The full-screen clip is
                // restored before anything else paints.
                g.setClip(0, 0, bubbleX + posxOffset + halfWidth, height);
                int buh = cacheCount - bobOffset;
                itemSprite.paintFrame(g, bubbleX, bubbleY + buh, bubbleIndex, 0);
                byte itemX = Sprite.framePositions[branchCount][itemIndex << 1];
                byte itemY = Sprite.framePositions[branchCount][(itemIndex << 1) + 1];
                switch (Updatable.laneTypes[itemIndex])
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
            int manchorX = a[4];
            int manchorY = a[5];
            if (manchorX != -1 || manchorY != -1)
            {
                drawX = manchorX + fX - a2 + offsetX;
                drawY = manchorY + fY - a3 + offsetY;
                itemSprite.paintFrame(g, drawX, drawY, itemIndex, 0);
                int gX;
                int gY;
                if (branchTaken)
                {
                    int l1 = pathX[itemIndex];
                    int j3 = pathDx[itemIndex];
                    int l3 = pathY[itemIndex];
                    int j4 = pathDy[itemIndex];
                    // Linear blend by percentage, e.g. l1 2, l3 10 and progress 50 give drawX + 6.
                    gX = drawX + l1 + (l3 - l1) * progress / 100;
                    gY = drawY + j3 + (j4 - j3) * progress / 100;
                } else
                {
                    int i1 = a[4] + drawX - a2;
                    int k1 = a[5] + drawY - a3;
                    int k2 = a[6] + drawX - a2;
                    int k3 = a[7] + drawY - a3;
                    gX = i1 + (k2 - i1) * progress / 100;
                    gY = k1 + (k3 - k1) * progress / 100;
                }
                if (shadowY == 0)
                    drawEffect(g, gX, gY);
            }
        }
        // A non-zero freeScrnY moves the effect to a fixed offset from the body. A non-zero
        // freeScrnX alone does not.
        if (shadowY != 0)
            drawEffect(g, fX + shadowX, fY + shadowY);
        if (anctorX != -1 || anctorY != -1)
        {
            a = itemFrames[itemFrame];
            a2 = a[0];
            a3 = a[1];
            effectLayer.paintFrame(g, anctorX - a2, anctorY - a3, itemFrame, 0);
        }
        FrameProfiler.stopTimer(5);
    }

    private void drawEffect(Graphics g, int j, int k)
    {
        effectSheet.paint(g, j, k, 1536);
    }

    private static void computeDirection(int n, int n2, int n3, int n4)
    {
        dirX = GameMenu.interpolate(12, 65, n4 - n, n2 - n, 1);
        difficulty = GameMenu.interpolate(12, 65, n3 - n, n2 - n, 1);
        if (difficulty >= 36)
        {
            dirMode = 1;
        }else
        {
            dirMode = 11;
        }
    }

    /**
     * The array holds pairs of (thickness, colour). Each pass grows the rectangle by its thickness
     * on every side before drawing, so the rings nest outward. For example, 10,10,100,50 puts the
     * first ring at 9,9,102,52.
     */
    private static void drawFrame(Graphics g, int n, int n2, int n3, int n4)
    {
        int[] array = {1, 0, 2, 7368776, 1, 0};
        for (int i = 0; i < array.length; i += 2)
        {
            int n5;
            n5 = array[i];
            g.setColor(array[i + 1]);
            n -= n5;
            n2 -= n5;
            n3 += n5 << 1;
            n4 += n5 << 1;
            fillBorder(g, n, n2, n3, n4, n5, array[i + 1]);
        }
    }

    /**
     * Draws four strips of the given thickness inside the rectangle. h must be at least twice the
     * thickness for the side strips to have height.
     */
    private static void fillBorder(Graphics g, int n, int n2, int n3, int n4, int n5, int n6)
    {
        g.setColor(n6);
        g.fillRect(n, n2, n3, n5);
        g.fillRect(n, n2 + n5, n5, n4 - (n5 << 1));
        g.fillRect(n + n3 - n5, n2 + n5, n5, n4 - (n5 << 1));
        g.fillRect(n, n2 + n4 - n5, n3, n5);
    }

    /**
     * The panel is 72x54 with a 58x40 face at an offset of 7. bandMode 8 draws a seven-band gauge.
     * Otherwise three bands are drawn, and bandMode 0, 1 or anything else replaces the first, second
     * or third colour.
     */
    private static void drawPanel(Graphics g, int n, int n2, int n3)
    {
        fillBorder(g, n, n2, 72, 54, 1, 0);
        fillBorder(g, n + 1, n2 + 1, 70, 52, 5, 5263440);
        fillBorder(g, n + 1 + 5, n2 + 1 + 5, 60, 42, 1, 0);
        n += 7;
        n2 += 7;
        g.setColor(11184750);
        g.fillRect(n, n2, 58, 40);
        fillBorder(g, n + 4, n2 + 5, 50, 18, 1, 9474144);
        int n4 = 48;
        int n5 = n + 5;
        int n6 = n2 + 6;
        fillBorder(g, n + 3, n2 + 32, 52, 5, 1, 9474144);
        g.setColor(4737064);
        g.fillRect(n + 4, n2 + 33, 50, 3);
        int[] array;
        if (n3 == 8)
        {
            array = new int[]{15732752, 15761424, 15790096, 1110032, 15790096, 15761424, 15732752};
        }else
        {
            array = new int[]{12582912, 12632064, 49152};
            if (n3 == 0)
                array[0] = 16744576;
            else if (n3 == 1)
                array[1] = 16777088;
            else
                array[2] = 8454016;
        }
        int length;
        int[] array2 = new int[length = array.length];
        // The 48-pixel gauge is split evenly and the leftover goes to the middle band. Seven bands
        // give 6 each plus 6 extra on band 3; three bands give exactly 16 each.
        int j = 48 / length;
        for (int i = 0; i < length; ++i)
        {
            array2[i] = j;
            n4 -= j;
        }
        array2[length >> 1] += n4;
        for (int i = 0; i < length; ++i)
        {
            g.setColor(array[i]);
            g.fillRect(n5, n6, array2[i], 16);
            n5 += array2[i];
        }
    }

    /**
     * pos is clamped to 59. The 7-wide base bar centred on it is trimmed so its left edge is never
     * before x + 11 and its right edge never past x + 61. For example, pos 12 draws from x + 11
     * with width 5.
     */
    private static void drawPointer(Graphics g, int n, int n2, int n3)
    {
        if (n3 > 59)
            n3 = 59;
        g.setColor(0);
        g.fillRect(n + n3 - 1, n2 - 25 + 3, 3, 22);
        g.fillRect(n + n3, n2 - 25, 1, 3);
        int n4 = n + n3 - 3;
        int n5 = 7;
        int n6;
        if ((n6 = n3 - 12 - 2) < 0)
        {
            n4 -= n6;
            n5 += n6;
        }
        int n7;
        if ((n7 = n3 - 59 + 2) > 0)
            n5 -= n7;
        g.fillRect(n4, n2, n5, 3);
    }

    private void playCue(int id, int param)
    {
        // Any id other than -1 latches active2, and nothing here clears it. Later -1 calls still
        // show text once it is latched.
        if (id != -1)
            active2 = true;
        if (active2 && param != -1)
        {
            int g = game.messageWidth;
            // The 90 applies to this message only; the previous messageWidth is restored straight
            // after.
            game.messageWidth = 90;
            game.setMessage(game.getText(param));
            game.messageWidth = g;
        }
    }

    private void paintMenu(Graphics g)
    {
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        int n6 = 0;
        int n10 = centerX;
        switch (phase)
        {
            case 4:
            if (stage == 0)
            {
                n6 = bannerY + 16;
                n7 = n8 = 1;
            } else
            if (stage == 3)
            {
                n6 = bannerY + 16;
                n7 = n8 = 1;
            }
            break;

            case 5:
            if (burnAmount > 500 && cash < 20)
            {
                n7 = 1;
                n6 = bannerY + 16 + 22;
                n9 = 1;
            }
            break;

            case 9:
            n6 = posY;
            int j3 = game.messageLines.size();
            // Moves the list up in 11-pixel rows until it ends at least 5 above the bottom. For
            // example, posY 200, 3 items and height 208 give 167.
            for (; n6 + j3 * 11 > height - 5; n6 -= 11);
            n10 = posX;
            if (dialPhase == 0)
            {
                n7 = 1;
                if (levelCounter > 0)
                    n8 = 1;
            } else
            if (dialPhase == 1)
            {
                n7 = n8 = 1;
            } else
            if (dialPhase == 3 || dialPhase == -1)
            {
                n7 = 1;
            }
            if (dialPhase == 15)
            {
                n10 = barX2 - (GameMenu.stringWidth(2, game.getText(154)) >> 1);
                n10 -= 5;
                n6 = barY + 7 + 55 - fontHeight - 3;
                n7 = n8 = 1;
            }
            break;

            case 10:
            if (bonusState == 2 && bonusTimer > 0)
            {
                n7 = 1;
                n6 = centerY;
            }
            break;
        }
        if (n7 != 0)
        {
            int n = game.messageLines.size();
            int n4 = n6;
            int n5 = 0;
            // Toggles every 500 units of elapsed to bounce the cursor.
            int n2 = elapsed / 500 % 2 != 0 ? 0 : 1;
            // With the cursor shown, the centred text shifts 5 right to make room.
            if (n8 != 0)
                n5 = 10;
            if (n > 0)
            {
                GameMenu.selectFont(2);
                game.setFontStyle(0);
                int n3 = 0;
                for (int n11 = 0; n11 < n; ++n11)
                {
                    int j2;
                    if ((j2 = GameMenu.stringWidth(2, (String) game.messageLines.elementAt(n11))) > n3)
                        n3 = j2;
                    GameMenu.drawText(g, (String) game.messageLines.elementAt(n11), n10 + (n5 >> 1), n6, Graphics.HCENTER | Graphics.TOP);
                    n6 += 11;
                }
                if (n8 != 0)
                {
                    game.sprites[2].paintFrame(g, n10 + (n5 - n3 >> 1) - 10, n4 + 8, 20, 0);
                    game.sprites[2].paintFrame(g, n10 + (n5 - n3 >> 1) - 10, n4 + 8 - (n2 != 0 ? 8 : 5), 21, 0);
                }
                if (n9 != 0)
                {
                    n6 += 11;
                    // glyphF shows for one third of each 1200-unit cycle, glyphE for the rest.
                    if ((elapsed / 400 % 3 == 0 ? 1 : 0) != 0)
                    {
                        glyphF.paint(g, n10, n6, 1024);
                        return;
                    }
                    glyphE.paint(g, n10, n6, 1024);
                }
            }
        }
    }

    private void setScoreAndNotify(int n, int n2)
    {
        // A negative score marks the first call, which only stores the value and never switches
        // track or posts a message.
        boolean b = this.score < 0;
        if (n < 0)
            n = 0;
        if (n > 99)
            n = 99;
        this.score = n;
        n = 0;
        int n3 = this.levelIndex;
        // Score is clamped to 0-99, giving levels 0-4, e.g. 57 gives 2. musicTracks needs five
        // entries.
        this.levelIndex = this.score / 20;
        if (active3 && !b)
        {
            // Bit 1 of notifyFlags switches the music track; bit 2 posts a level-change message.
            if ((n2 & 1) != 0)
                setTrack(rankSteps[levelIndex]);
            if ((n2 & 2) != 0)
            {
                if (levelIndex != n3)
                {
                    n = 129 + levelIndex;
                    if (levelIndex > n3)
                    {
                        // Climbing out of level 0 after an earlier drop to it uses text 135.
                        // Falling from level 4 uses 134 instead of the level's own text.
                        if (levelCleared && n3 == 0)
                            n = 135;
                    } else
                    {
                        if (n3 == 4)
                            n = 134;
                        if (levelIndex == 0)
                            levelCleared = true;
                    }
                }
                // No message in the first 1500 units of elapsed. Near the bottom edge the message
                // moves to screen centre.
                if (n > 0 && elapsed > 1500)
                {
                    int n2x = centerX;
                    int n3x;
                    if ((n3x = posY) > height - 11)
                        n3x = centerY;
                    // Flags 6 give a centred, timed message of 1000.
                    showMessage(n, 6, 3, n2x, n3x);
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
        flags = flagBits;
        msgStyle = style;
        message = game.getText(textId);
        // Bit 2 centres the text and bit 4 sets a timeout, with bit 8 shortening it to 500.
        // Without bit 4, msgDuration keeps its old value.
        messageCentered = (flags & 2) != 0;
        if ((flags & 4) != 0)
        {
            msgDuration = (flags & 8) != 0 ? 500 : 1000;
        }
    }

    private void clearMessage()
    {
        // hasMessage is left set.
        message = null;
        messageOn = false;
    }

    private void updateCombo()
    {
        for (int i = 0; i < 3; ++i)
        {
            this.fxActive[i] = false;
        }
        fxCount = 0;
        this.currentSlot = 0;
    }

    // 初始化特效槽位
    private void initEffects() {
        slotCount = cacheSize + cacheIndex;
        // Six columns width/6 apart are centred on centerX: width 240 with centerX 120 gives 20,
        // 60, 100, 140, 180 and 220.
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
        // -1 marks a free slot; this must run before any spawnEffect.
        for (int i = 0; i < 16; i++) {
            slotScriptPos[i] = -1;
        }
        fxCount = 0;
        scriptCount = 0;
    }

    // 触发动画播放（将event动画加入effects）
    private void startEffect(int event) {
        spawnEffect(event, 0, 0, 0, 0);
    }

    private void spawnEffect(int event, int x, int y, int velX, int velY) {
        // 线性扫描空闲槽；全满时占用脚本位置最靠后的槽
        int slot = -1;
        // When all 16 slots are busy, the slot furthest into its script is reused, the first one
        // on ties. Starting maxCount at -1 means a slot is always chosen.
        int maxCount = -1;
        
        int i = 0;
        while (i < 16) {
            if (slotScriptPos[i] < 0) { slot = i; break; }
            if (slotScriptPos[i] > maxCount) { maxCount = slotScriptPos[i]; slot = i; }
            i++;
        }
        
        slotScripts[slot] = eventTable[event];
        // Frame -1 means no frame yet; the script's first frame value sets it.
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

    // 处理待触发事件并逐槽执行动画脚本
    private void updateEffects() {
        // 处理待触发的事件
        int n = scriptCount;
        // Only one pending event is handled per update and then cleared. Codes other than 1016 to
        // 1018 are dropped.
        if (n != 0) {
            switch (n) {
                case 1016:
                    vibrate(100);
                    spawnEffect(25, posX + 48, posY + cacheCount, 0, 0);
                    break;
                case 1017: startEffect(24); break;
                case 1018: startEffect(23); break;
            }
            scriptCount = 0;
        }
        
        for (int slot = 0; slot < 16; slot++) {
            if (slotScriptPos[slot] < 0) continue;
            
            // A sleeping slot neither runs its script nor moves; 5011 with N skips the next N
            // updates.
            if (slotSleep[slot] > 0) { slotSleep[slot]--; continue; }
            
            // 脚本指令解释循环
            int ip = slotScriptPos[slot];
            int[] script = slotScripts[slot];
            int scriptLen = script.length;
            boolean wait = false;
            boolean kill = false;
            
            // Values below 5001 are frame numbers and end the slot's turn. Opcodes not listed
            // below are skipped without reading an operand, so operands stay aligned only with
            // known opcodes.
            while (!wait && !kill) {
                // 无指令 — 标记动画结束
                if (ip >= scriptLen) { kill = true; break; }
                
                int cmd = script[ip++];
                if (cmd < 5001) {
                    // 设置当前帧并等待下一次更新
                    slotFrame[slot] = cmd;
                    wait = true;
                    continue;
                }
                
                switch (cmd) {
                    // 指定使用哪个精灵
                    case 5001: 
                        int idx = script[ip++];
                        switch (idx) {
                            // An index outside 0..3 keeps the current sprite.
                            case 0: slotSprites[slot] = bankB[0]; slotBig[slot] = true; break;
                            case 1: slotSprites[slot] = bankB[1]; slotBig[slot] = true; break;
                            case 2: slotSprites[slot] = bankB[2]; slotBig[slot] = true; break;
                            case 3: slotSprites[slot] = bannerSprite; slotBig[slot] = false; break;
                        }
                        break;
                    // 设置循环次数
                    case 5010: slotRepeat[slot] = script[ip++]; break;
                    // With a count set by 5010 the body runs that many times: a count of 3 jumps
                    // back at 2 and 1 and falls through at 0. With a count of 0 it never falls
                    // through. Each pass must reach a frame, 5009 or 5011, or this update cannot
                    // return.
                    case 5004:
                        if (slotRepeat[slot] > 0) {
                            slotRepeat[slot]--;
                            if (slotRepeat[slot] == 0) break;
                        }
                        // 回到脚本开头，跳到第一个 5003/5004 标记之后
                        ip = 0;
                        // The scan always stops, at the latest on the 5004 just executed, and
                        // execution resumes after the first marker found. A loop therefore needs a
                        // 5003 at its start. Without one, execution carries on after the first
                        // 5004 in the script.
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
                    // The operand must be 0 to 5, a column of columnX.
                    case 5008: slotX[slot] = columnX[script[ip++]]; slotY[slot] = slotCount; break;
                    // The child starts with this slot's position and speed.
                    case 5002: spawnEffect(script[ip++], slotX[slot], slotY[slot], slotDx[slot], slotDy[slot]); break;
                    case 5011: slotSleep[slot] = script[ip++]; wait = true; break;
                    case 5009: wait = true; break;
                }
            }
            
            // 脚本执行完毕后，回写 IP
            slotScriptPos[slot] = ip;
            
            // 每次更新按速度移动
            if (slotDx[slot] != 0) {
                // 超出屏幕边缘 10 像素的粒子被标记为结束
                slotX[slot] += slotDx[slot];
                // Only an axis with non-zero speed is bounds-checked, so a still slot lasts until
                // its script ends.
                if (slotX[slot] < -10) kill = true;
                if (slotX[slot] > width + 10) kill = true;
            }
            if (slotDy[slot] != 0) {
                slotY[slot] += slotDy[slot];
                if (slotY[slot] < -10) kill = true;
                if (slotY[slot] > height + 10) kill = true;
            }
            
            // A slot whose script ran out is freed in that same update.
            if (kill) {
                // 释放该槽
                slotScriptPos[slot] = -1;
                slotSprites[slot] = null;
            }
        }
    }

    // 取正负随机整数
    private static int randomSigned(int range) {
        // The size lies between range and 2*range. With range 3, randomRange(0, 4) gives 0..3, so
        // the result is one of ±3..±6.
        int v = range + randomRange(0, range + 1);
        if ((random.nextInt() & 1) == 0) v = -v;
        return v;
    }

    private void drawMarker(Graphics g, int angle, int cx) {
        // 用第一个精灵绘制
        sprites[0].draw(g, angle, cx, 0);
    }

    private void addPopup(int value, int id) {
        // 查找空槽
        counter++;
        int slot = 0;
        
        // Up to four popups can be live. A slot is free while its cooldown is 0 and gets 800 when
        // taken. With all four busy, the popup is only counted in cellOriginX.
        while (slot < 4) {
            if (cooldowns[slot] == 0) break;
            if (slot == 3) { cellOriginX++; return; }
            slot++;
        }
        
        cooldowns[slot] = 800;
        // Bit 0 is set right of centerX and bit 1 below centerY; equal values count as left or
        // top. Both bottom quadrants share one path.
        int dir = 0;
        if (value > centerX) dir++;   // 右半屏
        if (id > centerY) dir += 2;   // 下半屏
        
        matrixA[slot][0] = value;
        matrixB[slot][0] = id;
        
        // One margin of width/8 is used on both axes.
        int margin = width >> 3;
        switch (dir) {
            case 0: matrixA[slot][1] = width - margin; matrixB[slot][1] = margin; matrixA[slot][2] = margin; matrixB[slot][2] = height - margin; break;
            case 1: matrixA[slot][1] = margin;         matrixB[slot][1] = height - margin; matrixA[slot][2] = margin; matrixB[slot][2] = margin; break;
            case 2:
            case 3: matrixA[slot][1] = width - margin; matrixB[slot][1] = margin; matrixA[slot][2] = margin; matrixB[slot][2] = margin; break;
        }
        
        // 终点纵坐标随弹出次数递减
        matrixB[slot][3] = cellSpacing - (counter - 1) * 3;
        // counter grows on every call, dropped or not, so the third call stores cellSpacing - 6.
        matrixA[slot][3] = cellOriginY;
    }

    private void spawnMany(int x0, int y0) {
        // Sixteen effects can fill every slot and reuse running ones.
        int n = 16;
        int i = 0;
        while (i < n) {
            spawnRandomEffect(x0, y0);
            i++;
        }
    }

    private void buildBoard(int fillPct) {
        // 按屏幕尺寸计算网格尺寸
        int cellH = height / 18;
        // cellH and cellW are counts of 18 px rows and 14 px columns, not pixel sizes. tileTotal
        // is always at least 1, and fillPct 100 fills every cell.
        int cellW = width / 14;
        
        // 按填充百分比计算所需砖块数
        cellScore = 1 + (fillPct * (cellW * cellH - 1)) / 100;
        
        // 缩小较长的一边，直到密度足够
        while (cellScore * 100 / (cellW * cellH) <= 75) {
            // The longer side shrinks (width on ties) until more than 75 % of cells hold tiles,
            // stopping before a step would pass 90 %. At 240x320 and fillPct 50, 17x17 cells give
            // 145 tiles, and the grid ends at 13 columns by 14 rows, 79 % full.
            int w = cellW >= cellH ? cellW - 1 : cellW;
            int h = cellW >= cellH ? cellH : cellH - 1;
            if (cellScore * 100 / (w * h) > 90) break;
            cellW = w;
            cellH = h;
        }
        
        cellTimer = cellH;
        cellCursor = cellW;
        cellsLeft = cellTimer * cellCursor;
        
        // 初始随机放置 — 循环直到连通率 >= 2/3
        int selectCount;
        // The board is rebuilt until at least two thirds of the tiles, rounded, are reached: 145
        // tiles need 2*146/3 = 97. With the test off, selectCount equals tileTotal, which always
        // passes, so the loop runs once.
        do {
            // Tile values cycle 1..4, so each appears tileTotal/4 times, give or take one; the
            // other cells stay 0, meaning empty.
            cellState = new int[cellsLeft];
            
            // 顺序填充，循环类型 — 使每种类型数量相等
            for (int i = 0; i < cellScore; i++) cellState[i] = (i & 3) + 1;
            shuffle(cellState);
            
            // 若连通率测试未启用，则快速继续
            if (fillPct >= GameMenu.frameTable[117]) {
                // 确保底部区域的格子非空（与上方的非空格交换）
                int zeroCount = (cellTimer - 2) * cellCursor - 2;
                // zeroCount is the first index that must hold a tile: the last two cells of row
                // gridRows-3 plus both bottom rows. An empty one takes a random tile from above,
                // which is then emptied, so the count stays tileTotal.
                for (int i = zeroCount; i < cellsLeft; i++) {
                    if (cellState[i] == 0) {
                        int s;
                        do { s = randomRange(0, zeroCount); } while (cellState[s] == 0);
                        cellState[i] = cellState[s];
                        cellState[s] = 0;
                    }
                }
                
                // 轮换中间几个格子的内容
                int ci = (cellTimer - 3) * cellCursor + (cellCursor >> 1);
                // The four values rotate: ci takes zeroCount's, zeroCount takes ci-1's, ci-1 takes
                // zeroCount+1's, and zeroCount+1 takes the old ci.
                int temp = cellState[ci];
                cellState[ci] = cellState[zeroCount];
                cellState[zeroCount] = cellState[ci - 1];
                cellState[ci - 1] = cellState[zeroCount + 1];
                cellState[zeroCount + 1] = temp;
                
                // 在最底行中间找一个非空格作为搜索起点
                ci = (cellTimer - 1) * cellCursor + (cellCursor >> 1);
                if (cellState[ci] == 0) {
                    ci++;
                    if (cellState[ci] == 0) ci -= 2;
                }
                
                // In the flood fill, 0x100 marks a reached tile and 0x200 one whose neighbours are
                // still to be checked. The seed is marked but not counted, so selectCount is the
                // number of other tiles reached through orthogonal neighbours.
                selectCount = 0;
                if (cellState[ci] != 0) cellState[ci] |= 0x300;
                
                boolean changed;
                // Whole passes repeat until one adds nothing. Every 0x200 is cleared when its cell
                // is expanded, so none is left afterwards.
                do {
                    changed = false;
                    // 自下而上扫描，检查可达邻居
                    for (int r = cellTimer - 1; r >= 0; r--) {
                        for (int c = 0; c < cellCursor; c++) {
                            int idx = r * cellCursor + c;
                            if ((cellState[idx] & 0x200) != 0) {
                                cellState[idx] &= ~0x200;
                                if (c < cellCursor - 1) { if (resp(idx + 1)) { selectCount++; changed = true; } }
                                if (r < cellTimer - 1) { if (resp(idx + cellCursor)) { selectCount++; changed = true; } }
                                if (c > 0)    { if (resp(idx - 1)) { selectCount++; changed = true; } }
                                if (r > 0)    { if (resp(idx - cellCursor)) { selectCount++; changed = true; } }
                            }
                        }
                    }
                } while (changed);
            } else {
                selectCount = cellScore;
            }
        } while (selectCount < ((cellScore + 1) << 1) / 3);
        
        // 清除边缘格子的 0x100 标志
        if (fillPct >= GameMenu.frameTable[117]) {
            // The 0x100 reach flag stays set elsewhere. It is cleared on the left column from row
            // gridRows/3 down, on column 1 of the two bottom rows, on the two top rows and on the
            // whole right column.
            for (int r = cellTimer / 3; r < cellTimer; r++) {
                cellState[r * cellCursor] &= ~0x100;
            }
            cellState[(cellTimer - 1) * cellCursor + 1] &= ~0x100;
            cellState[(cellTimer - 2) * cellCursor + 1] &= ~0x100;
            for (int i = 0; i < (cellCursor << 1); i++) {
                cellState[i] &= ~0x100;
            }
            for (int r = 0; r < cellTimer; r++) {
                cellState[r * cellCursor + cellCursor - 1] &= ~0x100;
            }
        }
        
        // 计算屏幕居中位置和逐格偏移
        cellX = new int[cellsLeft];
        cellY = new int[cellsLeft];
        // Vertical centring counts gridRows-2 gaps of 18 px, so the block sits 9 px below true
        // centre.
        paletteIndex = (width - (cellCursor - 1) * 14) >> 1;
        fadeStep = (height - (cellTimer - 2) * 18) >> 1;
        
        int idx = 0;
        for (int r = 0; r < cellTimer; r++) {
            for (int c = 0; c < cellCursor; c++) {
                // Jitter moves x by -2..+1 and y by 0..7.
                cellX[idx] = paletteIndex + c * 14 - 2 + (random.nextInt() & 3);
                cellY[idx] = fadeStep + r * 18 + (random.nextInt() & 7);
                idx++;
            }
        }
    }

    /** 连通率测试的辅助方法 */
    private boolean resp(int idx) {
        // Only a non-empty tile not yet reached is claimed. It gets both flags so a later scan
        // expands it.
        if (cellState[idx] != 0 && (cellState[idx] & 0x100) == 0) {
            cellState[idx] |= 0x300;
            return true;
        }
        return false;
    }

    /** 打乱 int 数组 */
    private static void shuffle(int[] arr) {
        int n = arr.length;
        for (int i = 0; i < n; i++) {
            // Each position swaps with any position, including itself; an empty array is left as
            // is.
            int j = randomRange(0, n);
            int tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
        }
    }

    private void assignTiles(int percent1, int percent2, int percent3) {
        // The bitmaps load once and are kept until clearTiles nulls them.
        if (bitmaps[0] == null) {
            bitmaps[0] = loadSprite(18);
            bitmaps[1] = loadSprite(19);
        }
        
        cellMap = new int[cellsLeft][];
        frameDelays = new int[cellsLeft];
        frameIndex = new int[cellsLeft];
        cellKind = new int[cellsLeft];
        
        // 计算每种类型的数量，并打乱填充
        int c1 = (percent3 * cellScore) / 100;
        // The pool length equals the number of non-empty cells from buildBoard, so p never passes
        // its end. With tileTotal 145, percent3 10 and percent2 30, there are 14 of type 3, 43 of
        // type 2 and 88 of type 1.
        int c2 = (percent2 * cellScore) / 100;
        int c3 = cellScore - c2 - c1;
        
        int[] pool = new int[cellScore];
        int pos = 0;
        int i = 0;
        while (i < c1) { pool[pos++] = 3; i++; }
        i = 0;
        while (i < c2) { pool[pos++] = 2; i++; }
        i = 0;
        while (i < c3) { pool[pos++] = 1; i++; }
        shuffle(pool);
        
        // 为每个非空格分配类型并设置初始动画
        int cell = 0;
        int p = 0;
        while (cell < cellsLeft) {
            if (cellState[cell] != 0) {
                int type = pool[p++];
                cellKind[cell] = type;
                setCellMode(cell, 0);
            }
            cell++;
        }
        
        fadeTimer = 0;
    }

    // 帧序列查找和帧间隔计算
    private void setCellMode(int cell, int flag) {
        if (cellState[cell] == 0) return;
        // Any flag above the low three bits blocks a new 0x40, so a cell already sliding, sweeping
        // or dropping keeps its state; the other modes are not guarded.
        if (flag == 0x40 && cellKind[cell] > 0x07) return;   // 已处于特殊状态时不切换
        
        int type = cellKind[cell] & 0x07;
        cellKind[cell] = type | flag;
        
        switch (flag) {
            case 0: {
                int[] seq = null;
                // The type must be 1 to 3 here; no other type has a sequence.
                switch (type) {
                    case 1: seq = typeOneFrames; break;
                    case 2: seq = typeTwoFrames; break;
                    case 3:
                        // For type 3, a cellState value of 2 from buildBoard selects the alternate
                        // sequence.
                        int tVar = (cellState[cell] & 0x07) - 1;
                        seq = (tVar == 1) ? typeThreeAltFrames : typeThreeFrames;
                        break;
                }
                cellMap[cell] = seq;
                // Sequences hold pairs of frame and delay, so the start is a random entry forced
                // even. With 8 entries and a random byte of 200, 200*8>>8 = 6.
                int s = (random.nextInt() & 0xFF) * seq.length >> 8;
                // 帧位置对齐为偶数
                frameIndex[cell] = s & 0xFFFE;
                break;
            }
            case 0x10: cellMap[cell] = slideFrames;  frameIndex[cell] = 0; break;
            case 0x20: cellMap[cell] = sweepFrames; frameIndex[cell] = 0; break;
            case 0x40: cellMap[cell] = dropFrames;  frameIndex[cell] = 0; break;
        }
        
        // The delay is the pair's second value times a factor from 0 to 63, so it can be 0.
        frameDelays[cell] = cellMap[cell][frameIndex[cell] + 1] * ((10 + random.nextInt()) & 0x3F);
    }

    // 按方向开始扫除
    private void startSweep(int dir) {
        fadeTimer = dir;
        // Direction 1 starts at the bottom row, 2 at the top row, 3 at the right column and 4 at
        // the left column. Other values only store fadeTimer.
        switch (dir) {
            case 1: fadeLevel = cellTimer - 1; sweepRow(); break;
            case 2: fadeLevel = 0; sweepRow(); break;
            case 3: fadeLevel = cellCursor - 1; sweepColumn(); break;
            case 4: fadeLevel = 0; sweepColumn(); break;
        }
    }

    // 将第 fadeLevel 行的格子设为消除状态
    private void sweepRow() {
        for (int c = 0; c < cellCursor; c++) {
            // setCellMode skips empty cells and cells already in a special state.
            setCellMode(fadeLevel * cellCursor + c, 0x40);
        }
        flashTimer = 0;
    }

    private void sweepColumn() {
        for (int r = 0; r < cellTimer; r++) {
            setCellMode(r * cellCursor + fadeLevel, 0x40);
        }
        flashTimer = 0;
    }

    private void clearTiles() {
        // 释放砖块位图
        for (int i = 0; i < 4; i++) bitmaps[i] = null;
    }

    // 解析关卡数据，生成绘制条目
    private void loadLevel(int[] data) {
        // 两组 4 个精灵
        cacheA = new Sprite[4];
        int[] viewXA = new int[4];
        int[] viewYA = new int[4];
        cacheB = new Sprite[4];
        int[] viewXB = new int[4];
        
        // data[2] and data[3] switch on the sprite pairs for cells 2 and 3.
        if (data[2] != 0) {
            cacheA[2] = Sprite.createSpriteWithFlags(1, 8192);
            cacheB[2] = Sprite.createSpriteWithFlags(2, 8192);
        }
        if (data[3] != 0) {
            cacheA[3] = Sprite.createSpriteWithFlags(3, 8192);
            cacheB[3] = Sprite.createSpriteWithFlags(4, 8192);
        }
        
        Sprite.refreshSprites(cacheA, 0, 3);
        Sprite.refreshSprites(cacheB, 0, 3);
        
        for (int i = 0; i < 4; i++) {
            if (cacheA[i] != null) {
                viewXA[i] = cacheA[i].getDefaultWidth();
                viewYA[i] = cacheA[i].getDefaultHeight();
                viewXB[i] = cacheB[i].getDefaultWidth();
            }
        }
        
        // 纵向基准位置
        int start = cacheSize + (cacheIndex >> 1);
        
        // 确定条目数
        boolean done = false;
        // From index 4, data holds triples of kind, x and y, ended by a kind of 0. A positive kind
        // yields a normal and a mirrored entry, a negative one only the normal entry. This
        // counting pass must match the building pass below.
        int p = 4;
        cacheTimer = 0;
        while (!done) {
            int v = data[p];
            if (v == 0) { done = true; continue; }
            if (v > 0) cacheTimer += 2;
            else cacheTimer++;
            p += 3;
        }
        
        // 构建紧凑条目数据
        cache = new int[cacheTimer * 6];
        // Each entry is six ints: cell index, mirror flag, left, top, right and bottom.
        done = false;
        p = 4;
        int k = 0;
        while (!done) {
            int kind = data[p++];
            if (kind == 0) { done = true; continue; }
            int angle       = data[p++];
            int yOff      = data[p++];
            
            boolean swapped = false;
            if (kind < 0) { kind = -kind; swapped = true; }
            
            // kind must be 1 to 4. Cells 0 and 1 get no sprites here, so their view offsets stay
            // 0.
            int cell = kind - 1;
            // The mirrored entry reflects x across the screen width.
            int vx = width - angle;
            // A y below 500 is relative to start and lifts the sprite by its height. A value of
            // 500 or more is absolute after subtracting 1000, so 1040 puts the top at 40.
            int vy;
            // 使用两种坐标模式
            if (yOff < 500) vy = start + yOff - viewYA[cell];
            else            vy = yOff - 1000;
            
            int w = spriteSizes[cell << 1];
            int h = spriteSizes[(cell << 1) + 1];
            
            // ── 正向条目 ──
            cache[k++] = cell;
            cache[k++] = 0;
            cache[k++] = angle;
            cache[k++] = vy;
            cache[k++] = angle + w;
            cache[k++] = vy + h;
            
            if (!swapped) {
                // ── 镜像条目 ──
                cache[k++] = cell;
                cache[k++] = 1;
                cache[k++] = vx - viewXA[cell];
                cache[k++] = vy;
                cache[k++] = vx - viewXB[cell] - w;
                cache[k++] = vy + h;
            }
        }
    }

    private void vibrate(int durationMs) {
        // The device vibrates only when it supports vibration and the player has vibration on.
        if (GameCanvas.vibrationEnabled && game.vibrationOn > 0) {
            game.display.vibrate(durationMs);
        }
    }

    private static Sprite loadSprite(int index) {
        Sprite sprite = Sprite.createSprite(index);
        sprite.applyCommands();
        return sprite;
    }

    /** 生成 [min, max) 范围内的随机整数 */
    static int randomRange(int min, int max) {
        // Only ten random bits are used, so the result takes at most 1024 distinct values. It
        // stays in [min, max) when max > min, and equal bounds return min. randomRange(0, 5) with
        // r = 1023 gives 5*1023>>10 = 4.
        int r = random.nextInt() & 0x3FF;
        return min + ((max - min) * r >> 10);
    }
}
