import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScene implements Screen, Updatable {
    private GameMenu owner;
    private static int sharedMode;
    private boolean paused;
    private int[] scoreTable;
    private int score;
    private int cols;
    private int elapsed;
    private int stage;
    private int timer;
    private int bestScore;
    private boolean autoSteer;
    private boolean panelSliding;
    private boolean laneActive;
    private boolean crashed;
    private boolean finished2;
    private boolean gameOver;
    private int bannerY;
    private int curX;
    private int fadeLimit;
    private int height;
    private int frameCount;
    private int level;
    private int phase;
    private int flagBits;
    private int gaugeAverage;
    private int gauge;
    private int gaugeSum;
    private int gaugeSamples;
    private int frameTint;
    private String label = null;
    private static int[] rndTable;
    private Sprite bannerSprite;
    private Sprite bonusSpriteC;
    private Sprite bonusSpriteD;
    private Sprite bonusSpriteE;
    private Sprite bonusSpriteF;
    private static Random random;
    private int width;
    private int startBaseY;
    private int centerY;
    private boolean celebrating;
    private int previousAverage;
    private Sprite backdrop;
    private int randomSeed;
    private int inputMask;
    private int livesLeft;
    private int barValue;
    private int barDelta;
    private Sprite frame;
    private Sprite menuSprite2;
    private int bonusWindow;
    private static int[] colorTable2;
    private Sprite backdrop2;
    private Sprite[] bandSprites;
    private int[] curveTable2;
    private int[] itemArt;
    private int[] stripData;
    private int carSpeed;
    private int cursorIndex;
    private int startCell;
    private int cellX2;
    private int cellY2;
    private int animStartX;
    private int animStartY;
    private int cellOffsetY;
    private int markerX;
    private int markerY;
    private int pieceState;
    private int[] cellSelect = new int[9];
    private int nodeSlot;
    private int animTicks;
    private int posFixed;
    private int posFixedY;
    private int reverseSpeed;
    private Sprite carSprite;
    private int heading;
    private int angle;
    private int angularVel;
    private int absAngularVel;
    private int cosAngle;
    private int dirY;
    private int carBaseX;
    private int carBaseY;
    private int carScale;
    private boolean levelUp;
    private int levelCounter;
    private int steerAccel2;
    private int steerDamp;
    private int steerGain;
    private int maxAngularVel;
    private static int[] cosTable;
    private static int[] sinIndexTable;
    private Sprite panelSprite;
    private Sprite barSprite;
    private Sprite dialLarge;
    private boolean bonusArmed;
    private int gaugeLevel;
    private boolean bonusReady;
    private boolean awaitingPress;
    private int barY;
    private int bonusBand;
    private int bonusValue2;
    private int dialAngle;
    private int popStep;
    private int popVelFixed;
    private int popVel;
    private int popAccel;
    private int fontHeight;
    private int lowerBand;
    private int targetBonus;
    private int barFill;
    private int barPeak;
    private int[] gaugeLevels = new int[4];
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
    private short[] curveTable;
    private int frameIndex2 = 0;
    private int itemFrame = 0;
    private int poseFrame = 0;
    private int posX;
    private int posY;
    private int drawX;
    private int drawY;
    private boolean confirmed;
    private boolean freezeFlag = false;
    private int gridOriginY;
    private int gridRows;
    private int gridCols;
    private int[] nodeFlags;
    private int boardLeft;
    private int boardTop;

    /**
     * Adds the clamped gauge to the running total and recomputes the
     * average, keeping the previous average.
     */
    private void updateAverage() {
        int current = clampGauge();
        gaugeSum += current;
        gaugeSamples++;
        previousAverage = gaugeAverage;
        // gaugeSamples is incremented first, so the divisor is at least 1.
        gaugeAverage = gaugeSum / gaugeSamples;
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
    private void drawStateLayer(Graphics g, int stateValue, int x, int y, int align) {
        // Any other value paints nothing.
        switch (stateValue) {
            case 1 -> bonusSpriteF.paint(g, x, y, align);
            case 2 -> bonusSpriteE.paint(g, x, y, align);
            case 3 -> bonusSpriteC.paint(g, x, y, align);
            case 4 -> bonusSpriteD.paint(g, x, y, align);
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
        ((GameCanvas) owner).releaseImages();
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
        this.stripData = null;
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
        Sprite.releaseFrame(31);
        this.carSprite = null;
    }

    /**
     * Picks the player's starting cell: searches outward in both directions
     * from gridCols - gridOriginY / 2 for the nearest open cell (flag bit
     * 0x100), places the player there and starts animation 6.
     */
    private void placeStart() {
        // The search stops only at an open cell, so one must exist at center ± offset inside
        // nodeFlags. At each distance the + side is tried first.
        int center = gridCols - (gridOriginY >> 1);
        int offset = 0;
        while (true) {
            startCell = center + offset;
            if ((nodeFlags[startCell] & 256) != 0) {
                break;
            }
            startCell = center - offset;
            if ((nodeFlags[startCell] & 256) != 0) {
                break;
            }
            offset++;
        }
        setCellIndex(startCell);
        this.animStartX = this.cellX2;
        this.posX = animStartX;
        // The position is also kept in 24.8 fixed point.
        this.posFixed = this.posX << 8;
        this.animStartY = startBaseY + (cellOffsetY << 1);
        this.posY = animStartY;
        this.pieceState = 0;
        this.animTicks = 0;
        this.posFixedY = this.posY << 8;
        this.reverseSpeed = -carSpeed;
        startAnim(6, true);
    }

    /**
     * Stores the screen position of a cell index in cellX2 and cellY2: the
     * row is the index divided by the row length {@link #gridOriginY}.
     */
    private void setCellIndex(int index) {
        // E.g. gridOriginY 10 and index 23 give row 2, column 3: x = boardLeft + 42, y = boardTop
        // + 36 + cellOffsetY.
        int anchorY = index / gridOriginY;
        this.cellX2 = cellToX(index - anchorY * gridOriginY);
        this.cellY2 = cellToY(anchorY) + cellOffsetY;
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
        // Adding half a cell (7 of 14, 9 of 18) rounds to the nearest cell. Division truncates
        // toward zero, so a point a little left of boardLeft still gives column 0.
        int col = (x - boardLeft + 7) / 14;
        return (y - boardTop + 9) / 18 * gridOriginY + col;
    }

    /**
     * Stores in cellSelect[slot] a random open cell (flag bit 0x100) from
     * quarter targetX of the columns and quarter targetY of the rows,
     * widening the range after every four failed tries.
     */
    private void storeNearestNode(int slot, int targetX, int targetY) {
        // The upper bounds round up, e.g. gridOriginY 10 and targetX 1 give columns 2 to 5.
        int loX = (targetX * gridOriginY) >> 2;
        int hiX = (((targetX + 1) * gridOriginY) + 3) >> 2;
        int loY = (targetY * gridRows) >> 2;
        int hiY = (((targetY + 1) * gridRows) + 3) >> 2;
        int result = -1;
        // Keeps trying until an open cell turns up.
        while (result < 0) {
            for (int attempt = 0; attempt < 4; attempt++) {
                int nx = randomRange(loX, hiX);
                int ny = randomRange(loY, hiY);
                int idx = nx + ny * gridOriginY;
                if ((nodeFlags[idx] & 256) != 0) {
                    result = idx;
                    break;
                }
            }
            if (result < 0) {
                if (loX > 0) loX--;
                if (hiX < gridOriginY) hiX++;
                // Widening stops at row 1, so row 0 is searched only if the first range covers it.
                if (loY > 1) loY--;
                if (hiY < gridRows) hiY++;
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
        markCell(this.cursorIndex, 16);
        // anchorX holds the row; the marker sits 18 px, one row, above it.
        int anchorX = this.cursorIndex / gridOriginY;
        this.markerX = cellToX(this.cursorIndex - anchorX * gridOriginY);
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
        this.panelSprite = null;
        Sprite.releaseFrame(22);
        Sprite.releaseFrame(0);
        this.dialLarge = null;
        this.barSprite = null;
        clearMessage();
    }

    /**
     * One game tick: runs the dial phases while celebrating, turns the
     * pendulum, and moves the bursts and the sliding panel.
     */
    private void updateState() {
        // Phase 3 plays cue 151 on every tick, whatever else happens.
        if (phase == 3) {
            playCue(-1, 151);
        }
        if (this.celebrating) {
            // Every velocity change is multiplied by cols and shifted right 16, so the rates scale
            // with cols.
            int rotAccel = this.steerAccel2 * this.cosAngle;
            this.angularVel += (rotAccel * cols) >> 16;
            switch (this.dialPhase) {
                // The setup step falls through, so the same tick also handles steering.
                case -1:
                    this.awaitingPress = true;
                    this.label = ((GameCanvas) owner).getString(175);
                    ((GameCanvas) owner).resetKeys();
                    this.dialPhase = 0;
                    // falls through
                case 0:
                    this.alert = true;
                    this.angularVel -= (this.steerDamp * this.angularVel * cols) >> 16;
                    if (((GameCanvas) owner).isKeyDown(65552)) {
                        this.angularVel += (this.steerGain * this.dirY * cols) >> 16;
                    }
                    if (((GameCanvas) owner).isKeyDown(16448)) {
                        this.angularVel -= (this.steerGain * this.dirY * cols) >> 16;
                    }
                    this.absAngularVel = Math.abs(this.angularVel);
                    if (((GameCanvas) owner).isKeyPressed(4128)) {
                        this.dialPhase = 1;
                        this.crashed = false;
                        this.bonusArmed = true;
                        this.awaitingPress = false;
                        this.dialAngle = 0;
                        this.popStep = 1;
                        playCue(-1, 153);
                    } else if (this.autoSteer) {
                        this.gauge = 0;
                        startRound();
                    }
                    break;
                case 1: {
                    boolean bl = !((GameCanvas) owner).isKeyDown(4128);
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
                    if (this.confirmed) {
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
                        startRound();
                    }
                    break;
                case 12:
                    if (this.confirmed) {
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
                        int zone = this.burstX[this.burstIndex];
                        this.spawnEffect(2, this.bannerY + 8, zone, 0, 0);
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
                    if (this.dialY >= GameMenu.frameTick) {
                        this.dialY = GameMenu.frameTick;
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
                    boolean bl = ((GameCanvas) owner).isKeyPressed(4128);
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
                        this.confirmed = false;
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
                    if (this.confirmed) {
                        startEffect(18);
                        startRound();
                        this.bonusReady = false;
                        this.dialPhase = 21;
                    }
                    break;
                case 20:
                    if (this.confirmed) {
                        startEffect(21);
                        startRound();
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
        } else if (phase == 3) {
            if (!this.alert) {
                startAnim(47, false);
                this.freezeFlag = true;
                this.alert = true;
            }
            // Outside the celebration, phase 3 starts animation 47 once, guarded by alert. After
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
            if (!this.celebrating && this.angularVel != 0 && this.angle > 1536 && this.angle < 2560) {
                this.angle = 1792;
                this.angularVel = 0;
            }
            updateAngle();
            // The angle runs 0..4095 per full turn. Multiplying by 19 and shifting by 12 maps it
            // onto pose entries 0..18, e.g. angle 2048 gives 38912 >> 12 = 9.
            int decomposition = this.angle * 19;
            int dim1 = decomposition >> 12;
            this.poseFrame = cosTable[dim1];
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
            if (this.panelSliding) {
                this.curX -= 4;
                if (this.curX < this.fadeLimit) {
                    this.panelSliding = false;
                }
            }
        }
        // Counts ticks after case 15 sets it to 1.
        if (this.bonusWindow > 0) {
            this.bonusWindow++;
        }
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

}
