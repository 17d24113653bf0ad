import java.util.Random;

/**
 * Every phase shares these flat fields. advanceState resets the common ones each time a phase
 * starts, so a field it leaves alone carries its value over from the previous phase.
 */
public final class GameScene implements Screen, Updatable {
    private GameMenu game;
    private static int flashTimer;
    private boolean ready;
    private int[] colorTable;
    private int dataPos;
    private int phase;
    private int ticks;
    private int elapsed;
    private int barY;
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
    private int laneIndex;
    private int bonus;
    private int boardWidth;
    private int flagBits;
    private int level;
    private int subState;
    private int score2;
    private int spinVelocity;
    private int cash;
    private int percent;
    private int cameraY;
    private int gauge;
    private int scoreStage2;
    private String pendingLabel = null;
    private String label = null;
    private Sprite[] sprites = new Sprite[2];
    private Sprite cursorSprite;
    private static Random random;
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    private int mode;
    private boolean showPopup;
    private int cellIndex;
    private int tipIndex;
    private int maxCells;
    private int cycleLength;
    private int messageCount;
    private Sprite backdrop;
    private int margin;
    private int barX;
    private int phaseDuration;
    private int spinSpeed;
    private int cooldownMax;
    private int randomSeed;
    private int flickerTimer;
    private boolean flickerOn;
    private int healthNow;
    private int healthDelay;
    private int stage;
    private int bonusState;
    private int barValue;
    private int barDelta;
    private int decelRate;
    private int boostBase;
    private int boostRange;
    private int bonusStepTicks;
    private int bonusStepValue;
    private int aimX;
    private Sprite meterSprite;
    private Sprite meterFill;
    private int headerHeight;
    private int sideWidth;
    private int lastLeft;
    private int lastRight;
    private int balanceDrift;
    private int balanceGust;
    private int balanceLimit;
    private int balanceRecover;
    private int balancePush;
    private int balanceRange;
    private int balanceBonus;
    private int tiltSpeed;
    private int tiltAngle;
    private int tiltTimer;
    private int headerMid;
    private int headerBottom;
    private int leftMin;
    private int leftMax;
    private int rightMin;
    private int balanceCenter;
    private int bonusWindow;
    private int bobOffset;
    private int[] barStarts;
    private int[] barFlags;
    private int[] barLengths;
    private int[] barRewards;
    private int barCount;
    private int itemCount;
    private int hitRange;
    private int timeScale;
    private int cellScale;
    private int scoreScale;
    private int baseBonus;
    private int bonusScale;
    private int lastCount;
    private int roundsWon;
    private int stageOneTarget;
    private int scoreCap;
    private int stageIndex;
    private int shakeX;
    private int fadeAlpha;
    private int elapsedTime;
    private int bonusPhase;
    private int bonusTimer2;
    private Sprite trackBackdrop;
    private Sprite[] trackSprites;
    private int backdropCount;
    private int trackY;
    private int trackLeft;
    private int trackTop;
    private int trackHeight;
    private int rowCount;
    private int viewHeight;
    private int scrollOffset2;
    private int[] curveTable;
    /**
     * Paired by index with marginX: one x per lane edge, five edges, used by case 6 as the top and
     * bottom x of each lane.
     */
    private int[] marginY = {35, 44, 59, 74, 81};
    private int[] marginX = {1, 25, 59, 93, 117};
    private int scrollLimit;
    private int bonusY;
    private int[] itemArt;
    private int[] nodeFlags;
    private int bonusValue;
    private int hitCount;
    private int trackIndex;
    private int bmMarker;
    private int bonusLow;
    private int bonusHigh;
    private int bonusStep;
    private int carSpeed;
    private int accelX;
    private int accelY;
    private int jitter;
    private int dropSpeed;
    private int minDelay;
    private int maxDelay;
    private int boardOffsetY;
    private int minPosX;
    private int minPosY;
    private int maxPosX;
    private int maxPosY;
    private int velX;
    private int reverseSpeed;
    private int spawnTimer;
    private Sprite hudSprite;
    private int heading;
    private int angularVel;
    private int carBaseX;
    private int carBaseY;
    private int carScale;
    private int carX;
    private boolean levelUp;
    private int steerTimer;
    private int steerAccel;
    private int steerDamp;
    private int steerGain;
    private int maxAngularVel;
    private Sprite panelSprite;
    private Sprite carSprite;
    private Sprite dialLarge;
    private Sprite barSprite;
    private boolean bonusArmed;
    private int gaugeLevel;
    private boolean bonusReady;
    private int gaugeX;
    private int panelX;
    private int panelH;
    private int panelW;
    private int bonusBand;
    private int dialAngle;
    private int popStep;
    private int popVel;
    private int popVelFixed;
    private int popInterval;
    private int sineCooldown;
    private int lowerBand;
    private int upperBand;
    /**
     * Three levels read from the table plus a fixed fourth.
     */
    private int[] gaugeLevels = new int[4];
    private int[] burstX = new int[3];
    private int[] burstVel = new int[3];
    private int activeGauge;
    private int dialPhase;
    private int popupTimer;
    /**
     * Three position/value pairs plus an end marker at index 6.
     */
    private int[] checkpoints = new int[7];
    private int beatIndex;
    private int extraX;
    private int extraY;
    private boolean alert;
    private int menuState;
    private int rating;
    private int infoX;
    private int menuDrawn;
    private Sprite hudLayer;
    private Sprite effectLayer;
    private short[][] bodyFrames;
    private int scriptPos;
    private int currentTrack;
    private int trackPos;
    private Sprite numberSheet;
    private int posX;
    private int posY;
    private int savedBottom;
    private boolean confirmed;
    private static int panelWidth;
    private static int panelHeight;
    private static int dirX;
    private int score;
    private int levelIndex;
    private boolean wasLow;
    private int[] cooldowns = new int[4];
    private int dropped;
    private int baseSpeed;
    private int baseTimer;
    private int grabOffsetX;
    private int grabOffsetY;
    private int cols;
    private int rows;
    private int cellCount;
    private int[] cellState;
    private int revealed;
    private int areaWidth;
    private int areaHeight;
    private int angleNow;

    // Reads the next state from the script and sets it up; state 7 is skipped
    // while the score is below its threshold.
    private void advanceState() {
        // Only case 7 reaches the continue at the end of its case, when cameraY is below its
        // threshold; that pass consumes a script entry and sets nothing up, so the next entry is
        // read. Every other path leaves through the return after the switch.
        while (true) {
            phase = colorTable[dataPos++];
            level = 1;
            active2 = false;
            subState = 0;
            darkened = false;
            flashing = true;
            crashed = true;
            introDone = false;
            angleNow = 0;
            bobOffset = 0;
            cellH = 3000;
            elapsed = 0;
            barY = 0;
            autoSteer = false;
            active = false;
            showPopup = false;
            aimX = 0;
            posY = GameMenu.frameTick;
            posX = centerX;
            savedBottom = -1;
            bonus = boardWidth;
            endX = 5;
            fadeLimit = -4 - cellWidth;
            curX = fadeLimit;
            baseY2 = baseline - 5 - cellHeight;
            laneIndex = centerY;
            dropped = scoreStage2;
            for (int i = 0; i < 4; i++) {
                cooldowns[i] = 0;
            }
            int spriteW = sprites[0].getDefaultWidth();
            int spriteH = sprites[0].getDefaultHeight();
            // Halves round down, e.g. a 31-wide sprite grabs at 15.
            grabOffsetX = spriteW >> 1;
            grabOffsetY = spriteH >> 1;
            baseSpeed = width - spriteW;
            baseTimer = baseline - spriteH;
            score = -1;
            levelIndex = 0;
            wasLow = false;
            currentTrack = 0;
            trackPos = 0;
            scriptPos = -1;
            // Every phase starts on track 1; phases 4, 5, 6 and 10 move to track 2 during their
            // own setup.
            setTrack(1);
            clearMessage();
            // Music is switched off on request for every phase except 6.
            if (GameCanvas.musicStopRequested && phase != 6) {
                ((GameCanvas) game).setMusicEnabled(false);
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
                        balanceDrift = GameMenu.frameTable[84];
                        balanceGust = GameMenu.frameTable[85];
                        balanceLimit = GameMenu.frameTable[86] * 100;
                        balanceRange = GameMenu.frameTable[87] * 100;
                        balanceRecover = GameMenu.frameTable[88];
                        balancePush = GameMenu.frameTable[89];
                        balanceBonus = GameMenu.frameTable[90];
                        // (nextInt() & 1) is 0 or 1, so this is -100 or +100 with equal odds, and
                        // score2 becomes -400 or +400.
                        spinVelocity = (random.nextInt() & 1) * 200 - 100;
                        score2 = 4 * spinVelocity;
                        cash = 0;
                        playCue(5, 163);
                        originX = width - 72 >> 1;
                        sideWidth = 41;
                        headerHeight = 16;
                        // Chained assignment: both fields become -(54 + 16 + 2) = -72.
                        // headerBottom below is 16 + 54 - 5 = 65.
                        bannerY = baseY = -(54 + headerHeight + 2);
                        endY = 0;
                        headerMid = headerHeight >> 1;
                        headerBottom = headerHeight + 54 - 5;
                        leftMin = 7;
                        leftMax = sideWidth - 7;
                        // With sideWidth 41 the left band spans 7..34 and the right band starts 34
                        // pixels from the right edge.
                        rightMin = width - sideWidth + 7;
                        balanceCenter = centerX;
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
                            extraX = centerX - grabOffsetX;
                            extraY = headerHeight;
                        }
                        tiltAngle = 0;
                        tiltSpeed = 0;
                        tiltTimer = 0;
                        lastLeft = -1;
                        lastRight = -1;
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
                        cellScale = GameMenu.frameTable[66];
                        scoreScale = GameMenu.frameTable[69];
                        baseBonus = GameMenu.frameTable[70];
                        bonusScale = GameMenu.frameTable[71];
                        scoreScale <<= 1;
                        trackSprites = new Sprite[6];
                        trackBackdrop = Sprite.createSprite(24);
                        trackBackdrop.applyCommands();
                        backdropCount = trackBackdrop.getDefaultHeight();
                        trackLeft = width - trackBackdrop.getDefaultWidth() >> 1;
                        for (int i = 0; i < 3; i++) {
                            trackSprites[i] = Sprite.createSprite(25 + (i << 1));
                            trackSprites[i + 3] = Sprite.createSprite(26 + (i << 1));
                        }
                        Sprite.refreshSprites(trackSprites, 0, 5);
                        int totalH = areaWidth + areaHeight;
                        trackY = height;
                        int trackGap = trackY - backdropCount;
                        bobOffset = trackGap - totalH;
                        // A gap under 47 rows pushes bobOffset down by the shortfall plus one
                        // pixel per 100 of screen height.
                        if (trackGap < 47) {
                            bobOffset += 47 - trackGap + height / 100;
                        }
                        // Scales against a 112-row backdrop, so a 168-row backdrop gives 1.5 times
                        // the value.
                        timeScale = timeScale * backdropCount / 112;
                        originX = 0;
                        bannerY = baseY = height;
                        endY = trackGap;
                        trackTop = trackSprites[0].getFrameHeight(5);
                        trackHeight = trackSprites[0].getFrameHeight(0);
                        curveTable = new int[4 * backdropCount];
                        itemArt = new int[3];
                        nodeFlags = new int[5];
                        int xSpan = marginX[4] - marginX[0];
                        int ySpan = marginY[4] - marginY[0];
                        int pos = 0;
                        int count = 0;
                        int row = 0;
                        rowCount = backdropCount + trackTop + trackHeight;
                        // Builds the fixed-point row offsets of the perspective track
                        while (pos < rowCount << 8) {
                            curveTable[count] = pos;
                            // The step is in fixed point with 8 fractional bits, i.e. 256 = one
                            // row. At row == trackTop it is exactly 256. It shrinks linearly to
                            // ySpan/xSpan of a row at trackTop + backdropCount, which is
                            // 46*256/116 = 101 with these tables. Rows above trackTop give steps
                            // over 256, so entries crowd together toward the bottom of the track.
                            pos += (xSpan + (ySpan - xSpan) * (row - trackTop) / backdropCount << 8) / xSpan;
                            row = pos >> 8;
                            count++;
                        }
                        viewHeight = count;
                        trackIndex = 16;
                        // Rebases the table so that view line trackTop maps to 0; earlier lines
                        // become negative. scrollOffset2 is the first line at or past 16 rows (16
                        // << 8 = 4096).
                        int startPos = curveTable[trackTop];
                        scrollOffset2 = 0;
                        for (int i = 0; i < viewHeight; i++) {
                            curveTable[i] -= startPos;
                            if (scrollOffset2 == 0 && curveTable[i] >= trackIndex << 8) {
                                scrollOffset2 = i;
                            }
                        }
                        scrollLimit = backdropCount - trackIndex;
                        bonusY = scrollLimit + (trackSprites[3].getDefaultHeight() >> 1);
                        for (int i = 0; i < 3; i++) {
                            // marginY holds the lane x at the top of the backdrop and marginX the
                            // x at the bottom. This takes lanes 1..3 at row scrollLimit, e.g. top
                            // 44, bottom 25, backdropCount 112 and scrollLimit 96 give 44 +
                            // (-19*96/112) = 44 - 16 = 28.
                            int topX = marginY[i + 1] + trackLeft;
                            int bottomX = marginX[i + 1] + trackLeft;
                            itemArt[i] = topX + (bottomX - topX) * scrollLimit / backdropCount;
                        }
                        for (int i = 0; i < 5; i++) {
                            // The x change per row of lane i, from its top x (marginY) to its
                            // bottom x (marginX), is kept with 19 fractional bits (<< 3 << 16).
                            // For lane 0 the change is 1 - 35 = -34 over backdropCount rows.
                            nodeFlags[i] = (marginX[i] - marginY[i] << 3 << 16) / backdropCount;
                        }
                        elapsedTime = 0;
                        playCue(6, 165);
                        itemCount = 0;
                        GameMenu.levelState.load(flashTimer);
                        // slotBase is 60 for modeStep 0 and 48 for modeStep 1, so each mode reads
                        // its own three slot codes.
                        int slotBase = 12 * (5 - modeStep);
                        int barTotal = 0;
                        int itemTotal = 0;
                        // The first pass only counts, to size the arrays; the second pass must
                        // apply the same kind and slot tests. A kind-1 entry with code 0 is a bar
                        // reward. Codes slotBase..slotBase+2 open slots 0..2, and a kind-2 entry
                        // with the same code closes that slot into one item.
                        for (int i = 0; i < GameMenu.levelState.entryCount; i++) {
                            if (GameMenu.levelState.kinds[i] == 1) {
                                byte code = GameMenu.levelState.codes[i];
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
                        barCount = 0;
                        for (int i = 0; i < GameMenu.levelState.entryCount; i++) {
                            if (GameMenu.levelState.kinds[i] == 1) {
                                byte code = GameMenu.levelState.codes[i];
                                int slot;
                                if (code == 0) {
                                    // Reward amounts and item positions all take the same
                                    // times-timeScale/4 scaling.
                                    barRewards[barCount] = GameMenu.levelState.amounts[i] * timeScale >> 2;
                                    barCount++;
                                    slot = -1;
                                } else {
                                    slot = code - slotBase;
                                }
                                if (slot >= 0 && slot < 3) {
                                    // A second opening in the same slot before its closing
                                    // overwrites the first start.
                                    slotStarts[slot] = GameMenu.levelState.amounts[i];
                                }
                            }
                            int endSlot;
                            if (GameMenu.levelState.kinds[i] == 2 && (endSlot = GameMenu.levelState.codes[i] - slotBase) >= 0 && endSlot < 3) {
                                int end = GameMenu.levelState.amounts[i];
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
                        // Worked example: with 10 items, baseBonus 50, lengthSum 20480 (>> 10
                        // gives 20), bonusScale 3 and cellScale 60, target = 500 + 20*3*100/60 =
                        // 600.
                        int target = itemCount * baseBonus + (lengthSum >> 10) * bonusScale * 100 / cellScale;
                        scoreCap = 99999999;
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
                            hitRange = barStarts[itemCount - 1] + barLengths[itemCount - 1] + (scrollOffset2 << 8);
                        } else {
                            hitRange = 100;
                        }
                        // Both passes above read levelState, so it is cleared only after them.
                        GameMenu.levelState.clear();
                        if (laneActive) {
                            // Marks the items at the quarter indices, e.g. with 8 items it marks
                            // 2, 4 and 6. With 4 to 7 items the step is 1, and with fewer the step
                            // is 0 and every mark falls on item 0.
                            int step = itemCount >> 2;
                            for (int i = 1; i < 4; i++) {
                                barFlags[step * i] |= 0x400;
                            }
                        }
                        fadeAlpha = 1000;
                        ((GameCanvas) game).resetInput();
                        flashing = false;
                        crashed = false;
                        ((GameCanvas) game).redrawPending = true;
                        cash = 0;
                        bonusValue = 0;
                        bonusPhase = 0;
                        bonusTimer2 = 0;
                        pendingLabel = ((GameCanvas) game).readText(178);
                        label = ((GameCanvas) game).readText(179);
                        setTrack(2);
                        hitCount = 0;
                        ((GameCanvas) game).refreshView();
                        break;
                    }
                case 7:
                    // Below frameTable[118] the case falls to the continue below, and this phase
                    // is skipped.
                    if (cameraY >= GameMenu.frameTable[118]) {
                        cellH = GameMenu.frameTable[105] * 1000;
                        bmMarker = GameMenu.frameTable[107];
                        bonusLow = GameMenu.frameTable[108];
                        bonusHigh = GameMenu.frameTable[109];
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
                        maxPosX = cellToX(cols - 1) << 8;
                        maxPosY = cellToY(rows - 1) << 8;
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
                        ((GameCanvas) game).refreshView();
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
                        panelSprite = Sprite.createSpriteWithFlags(20, 8192);
                        panelSprite.applyCommands();
                        carSprite = Sprite.createSprite(21);
                        carSprite.applyCommands();
                        barSprite = Sprite.createSpriteWithFlags(22, 32);
                        barSprite.applyCommands();
                        barSprite.setFrameCacheSize(1);
                        dialLarge = Sprite.createSpriteWithFlags(0, 32);
                        dialLarge.applyCommands();
                        gaugeX = width - 69 >> 1;
                        endY = width - 24;
                        baseY = width + 2;
                        panelW = panelSprite.getDefaultWidth();
                        panelW <<= 1;
                        panelX = width - panelW >> 1;
                        panelH = panelSprite.getDefaultHeight();
                        bonusBand = GameMenu.frameTable[73];
                        for (int i = 0; i < 3; i++) {
                            gaugeLevels[i] = GameMenu.frameTable[i + 80];
                            // Maps a 0..100 level onto a 55-pixel span from the right: 100 lands
                            // at gaugeX + 7, 0 at gaugeX + 62. The bands below use the same 55/100
                            // scale.
                            burstX[i] = gaugeX + 7 + (100 - gaugeLevels[i]) * 55 / 100;
                            burstVel[i] = -4;
                        }
                        // Only three levels come from the table; the fourth is fixed at 100.
                        gaugeLevels[3] = 100;
                        activeGauge = -1;
                        cellH = GameMenu.frameTable[56] * 1000;
                        heading = GameMenu.frameTable[57];
                        // Half the time a heading h becomes 4096 - h, e.g. 1000 becomes 3096.
                        if ((random.nextInt() & 1) == 0) {
                            heading = 4096 - heading;
                        }
                        steerAccel = GameMenu.frameTable[58];
                        steerDamp = GameMenu.frameTable[59];
                        steerGain = GameMenu.frameTable[60];
                        maxAngularVel = GameMenu.frameTable[61];
                        popVelFixed = GameMenu.frameTable[78] << 8;
                        popInterval = GameMenu.frameTable[126];
                        popVel = 0;
                        lowerBand = GameMenu.frameTable[127] * 55 / 100;
                        upperBand = GameMenu.frameTable[128] * 55 / 100;
                        angularVel = 0;
                        steerTimer = 0;
                        levelUp = true;
                        resetCar();
                        alert = false;
                        confirmed = false;
                        // These use posX and posY as set at the top of the loop. For example posY
                        // 200 and carBaseY 160 give carScale 20, and carBaseY is then raised to
                        // 150.
                        short[] frame = bodyFrames[0];
                        carBaseX = posX - frame[0] + frame[4];
                        carBaseY = posY - frame[1] + frame[5];
                        carScale = posY - carBaseY >> 1;
                        carBaseY -= carScale >> 1;
                        carX = carBaseX;
                        if (laneActive) {
                            for (int i = 0; i < 3; i++) {
                                checkpoints[i << 1] = (cellH * (i + 1) >> 2) + randomRange(-1600, 1600);
                                checkpoints[(i << 1) + 1] = checkpoints[i << 1] + 1000;
                            }
                            beatIndex = 0;
                            checkpoints[6] = cellH << 1;
                            extraX = carBaseX - grabOffsetX;
                            extraY = carBaseY - grabOffsetY - (carScale << 1);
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
                        if (GameCanvas.easyMode) {
                            decelRate = 25;
                        }
                        playCue(9, 173);
                        meterSprite = Sprite.createSprite(38);
                        meterSprite.applyCommands();
                        meterFill = Sprite.createSprite(39);
                        meterFill.applyCommands();
                        originX = width - meterSprite.getDefaultWidth() >> 1;
                        int meterH = meterSprite.getDefaultHeight();
                        endY = 2;
                        bannerY = baseY = 0 - meterH - 2;
                        backdrop = Sprite.createSprite(23);
                        backdrop.applyCommands();
                        sfxMuted = true;
                        aimX = centerX;
                        score2 = 0;
                        flickerOn = true;
                        flickerTimer = 0;
                        randomSeed = -1;
                        pickRandomStep();
                        setTrack(2);
                        bonusState = 0;
                        // dropped was copied from scoreStage2 at the top of the loop; a positive
                        // value starts this phase in bonusState 2.
                        if (dropped > 0) {
                            bonusState = 2;
                        }
                        break;
                    }
                case 11:
                    {
                        // The thresholds are checked from highest down, e.g. dirX 50 gives rating
                        // 3 and anything under 28 gives 0.
                        rating = dirX >= 65 ? 5 : dirX >= 52 ? 4 : dirX >= 44 ? 3 : dirX >= 36 ? 2 : dirX >= 28 ? 1 : 0;
                        // progress rises by one only on a rating of 3 or more, and only while mode
                        // - 2 has not fallen below it.
                        if (rating >= 3 && mode - 2 >= game.progress) {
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
                        infoX = width - 113 >> 1;
                        menuDrawn = 0;
                        dropped = 0;
                        bonusState = 0;
                        break;
                    }
                case 15:
                    {
                        level = 3;
                        tipIndex = 0;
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
                            for (int i = 0; i < cellCount; i++) {
                                if (cellState[i] != 0) {
                                    // Only non-empty cells get the 0x400 bit; empty cells stay 0.
                                    cellState[i] |= 0x400;
                                }
                            }
                            revealed = 0;
                            // For example mode 2 and percent 60 give 5*60/100 = 3 cells, and
                            // cycleLength = 6 + (30 + 14 + 7)/4 = 18. The result never goes below
                            // 1.
                            maxCells = (mode << 1) + 1;
                            maxCells = maxCells * percent / 100;
                            if (maxCells < 1) {
                                maxCells = 1;
                            }
                            cycleLength = 6 + (30 + (maxCells >> 1) * 14 + 7) / 4;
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
            numberSheet.setFrameCacheSize(3);
            if (active2) {
                ((GameCanvas) game).playEffect(17);
            }
            return;
        }
    }
}
