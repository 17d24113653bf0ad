import java.util.Random;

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
     * Setting false here matches the Java default, so the scene starts unmuted.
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
}
