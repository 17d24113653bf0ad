import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScene implements Screen, Drawable {
    private GameMenu game;
    private boolean inputLocked;
    private int[] colorTable;
    private int dataPos;
    private int phase;
    private boolean finished;
    private int stageIndex;
    private int elapsed;
    private int lives;
    private int fuseDuration;
    private int stateTimer;
    private boolean autoSteer;
    private boolean soundEnabled;
    private boolean darkened;
    private boolean fuseVisible;
    private boolean showPowerPanel;
    private boolean laneActive;
    private boolean active;
    private boolean blankBackground = false;
    private int originX;
    private int bannerY;
    private int barX;
    private int endY;
    private int curX;
    private int baseY2;
    private int cellHeight;
    private int cellWidth;
    private int gap;
    private int fuseLength;
    private int titleY;
    private int panelOriginX;
    private int panelOriginY;
    private int hintY;
    private int level2;
    private int ticks;
    private int progress;
    private int cash;
    private int distance;
    private int skinIndex;
    private String label = null;
    private String speedLabel = null;
    private Sprite[] sprites = new Sprite[2];
    private Sprite cursorSprite;
    private Sprite cannon;
    private Sprite[] bitmaps = new Sprite[4];
    private Sprite fuseSprite;
    private Sprite bombSprite;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private Sprite downArrow;
    private Sprite upArrow;
    private static Random random;
    private int width;
    private int height;
    private int centerX;
    private boolean active3;
    private int shakeTicks = 0;
    private int phaseIndex;
    private int messageCount;
    private Sprite backdrop;
    private int launchX;
    private int maxProgress = 10000;
    private int iconIndex;
    private boolean flickerOn;
    private int powerTrail;
    private int power;
    private int barValue;
    private int barDelta;
    private int blinkTimer;
    private Sprite frame;
    private Sprite menuSprite2;
    private int[][] hudRects = {{22, 13, 21, 13}, {43, 9, 18, 14}, {63, 6, 12, 15}};
    private int hudOffsetY;
    private int hudWidth;
    private int bonusPerStep;
    private int burnAmount;
    private int modeFlag;
    private int lineY;
    private int lineW;
    private int lineX1;
    private int lineX2;
    private int lineLen2;
    private int lineLen1;
    private int bonusWindow;
    private int[] barStarts;
    private int[] barFlags;
    private int[] barLengths;
    private int[] stripeStarts;
    private int blockCount;
    private int itemCount;
    private int rivalScore;
    private int shakeX;
    private int bonusValue;
    private int bonusTimer2;
    private int bonusX;
    private Sprite backdrop2;
    private Sprite[] bandSprites;
    private int groundHeight;
    private int scrollOffset;
    private int scrollLimit;
    private int viewHeight;
    private int scrollOffset2;
    private int[] curveTable2;
    private int[] leftX = {35, 44, 59, 74, 81};
    private int[] rightX = {1, 25, 59, 93, 117};
    private int bottomY;
    private int bonusY;
    private int[] padX;
    private int scrollDistance;
    private int trackIndex;
    private int ballX;
    private int ballY;
    private static int[] bounceOffsets;
    private int bounceIndex;
    private Sprite ballSprite;
    private int angle;
    private int angularV2;
    private int absV1;
    private int aimX;
    private int blinkTicks;
    private Sprite bannerSprite2;
    private Sprite gaugeTick;
    private Sprite dialLarge;
    private Sprite barSprite;
    private boolean showDial;
    private int gaugeLevel;
    private boolean bonusReady;
    private boolean celebrating;
    private int barX2;
    private int barY;
    private int panelX;
    private int panelY;
    private int panelW;
    private int dialAngle;
    private int targetHigh;
    private int lowerBand;
    private int barFill;
    private int barPeak;
    private int[] gaugeMarkY = new int[3];
    private int dialMode;
    private int dialY;
    private int dialPhase;
    private int popupTimer;
    private int[] targets = new int[7];
    private boolean heldButton = false;
    private int extraX;
    private int extraY;
    private boolean alert;
    private int[] digits = new int[3];
    private int[] digitOffsets = new int[3];
    private int resultState;
    private int gradeIndex;
    private static int[] slideOffsets;
    private int slideIndex = 0;
    private int ratingValue;
    private int starCount;
    private int posX;
    private int posY;
    private static int difficulty;
    private int msgX;
    private int msgY;
    private int messageFlags;
    private int msgStyle;
    private String message;
    private boolean hasMessage = false;
    private boolean messageOn = false;
    private boolean messageCentered;
    private int fxFrame;
    private int[] fxX = new int[3];
    private int[] fxY = new int[3];
    private boolean[] fxActive = new boolean[3];
    private int fxLoops;
    private int[] slotCount;
    private int[] slotFrame;
    private int[] slotX;
    private int[] slotY;
    private Sprite[] slotSprites;
    private boolean[] slotBig;
    private int[] tileX = new int[4];
    private int[] tileY = new int[4];
    private int[] cooldowns = new int[4];
    private int dropped;
    private int stackX;
    private int stackY;
    private int cellCount;
    private int[] cellX;
    private int[] cellY;
    private int[][] animFrames;
    private int[] frameIndex;
    private int[] cellState;
    private int areaWidth;
    private int areaHeight;
    private int entryCount;
    private int[] cache;
    private Sprite[] propSprites;
    private int scrollY;
    private int[] activePalette;

    public final void render(Graphics g) {
        FrameProfiler.startTimer(2);
        // This returns before the translate below, so no untranslate is needed on this path.
        if (phase == 6 && ((GameCanvas) game).loadDone && ((GameCanvas) game).ready && ((GameCanvas) game).started && GameCanvas.skipIntro) {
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
            if (shakeTicks > 0) {
                shakeTicks--;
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
                int count = cellCount;
                for (int cell = 0; cell < count; cell++) {
                    if (animFrames[cell] != null && (cellState[cell] & 0x400) == 0) {
                        // high byte: vertical lift, low byte: frame number plus one
                        int packed = animFrames[cell][frameIndex[cell]];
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
            } else if (blankBackground) {
                g.setColor(0);
                g.setClip(0, 0, width, height);
                g.fillRect(0, 0, width, height);
            } else {
                int scrollTop = scrollY;
                int skyH = areaWidth + areaHeight;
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
                    g.fillRect(0, scrollTop, width, areaWidth);
                } else {
                    int r0 = topColor >> 16 & 0xff;
                    int g0 = topColor >> 8 & 0xff;
                    int b0 = topColor & 0xff;
                    int dr = (bottomColor >> 16 & 0xff) - r0;
                    int dg = (bottomColor >> 8 & 0xff) - g0;
                    int db = (bottomColor & 0xff) - b0;
                    // Per-row color steps are 8.8 fixed point, and areaWidth serves as the sky
                    // height. It must be nonzero whenever the two colors differ. Example: red 0 to
                    // 255 over 64 rows gives step 1020, and the last row reaches 1020 * 63 >> 8 =
                    // 251, not quite the bottom color.
                    int sr = (dr << 8) / areaWidth;
                    int sg = (dg << 8) / areaWidth;
                    int sb = (db << 8) / areaWidth;
                    for (int y = 0; y < areaWidth; y++) {
                        g.setColor(r0 + (sr * y >> 8), g0 + (sg * y >> 8), b0 + (sb * y >> 8));
                        g.fillRect(0, y + scrollTop, width, 1);
                    }
                }
                // ground band
                int edgeH = areaHeight / 10;
                // Grays: 0x404040 top line, 0x585858 body, 0x383838 bottom tenth, then two black
                // lines.
                g.setColor(4210752);
                g.fillRect(0, areaWidth + scrollTop, width, 1);
                g.setColor(5789784);
                g.fillRect(0, areaWidth + scrollTop + 1, width, areaHeight - edgeH - 1);
                g.setColor(3684408);
                g.fillRect(0, areaWidth + scrollTop + areaHeight - edgeH, width, edgeH - 1);
                g.setColor(0);
                g.fillRect(0, areaWidth + scrollTop + areaHeight - 1, width, 1);
                g.setColor(0);
                g.fillRect(0, areaWidth + areaHeight + scrollTop, width, 1);
                // scenery entries: sprite, frame, x, y and two unused values each
                int idx = 0;
                // Each entry takes six ints in cache, so entryCount must not exceed cache.length /
                // 6. Only the first four are read, and x is drawn 2 px right of the stored value.
                for (int entry = 0; entry < entryCount; entry++) {
                    int si = cache[idx++];
                    int sf = cache[idx++];
                    int xx = cache[idx++] + 2;
                    int yy = cache[idx++];
                    propSprites[si].paint(g, xx, yy + scrollY, sf);
                    idx += 2;
                }
            }
            FrameProfiler.stopTimer(3);
        }
        FrameProfiler.startTimer(4);
        switch (phase) {
            case 4: {
                backdrop.draw(g, launchX, posY, 1536);
                paintSprites(g);
                if (laneActive) {
                    for (int target = 0; target < 3; target++) {
                        // targets holds (x, state) pairs. Only the first three pairs are read
                        // here, and a negative state hides that marker.
                        int targetX = targets[target << 1];
                        if (targets[(target << 1) + 1] >= 0) {
                            drawMarker(g, targetX, extraY);
                        }
                    }
                }
                if (level2 >= 4 && level2 <= 6) {
                    GameMenu.selectFont(2);
                    if (barDelta > 0) {
                        game.setFontStyle(6);
                        GameMenu.drawText(g, String.valueOf(barDelta), launchX, posY + bonusWindow, 17);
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
                        GameMenu.drawText(g, String.valueOf(barValue), launchX, posY - bonusWindow, 17);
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
                g.fillRect(barLeft, barTop, 55 * powerTrail / 10000, 6);
                g.setColor(65280);
                g.fillRect(barLeft, barTop + 1, 55 * power / 10000, 4);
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
                GameMenu.drawText(g, txt, tx1 + 7 + tw2, barTop + ty1 + 3, 6);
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
                GameMenu.drawText(g, txt2, bar2X + tx2 + tw3, barTop + ty2 + 3, 6);
                drawPanel(g, originX, bannerY + hudOffsetY, 8);
                if (heldButton && active3) {
                    drawMarker(g, extraX, extraY);
                }
                // Example: progress 4000 gives pointer value 46; progress 10000 gives 61.
                int yi = 36 + progress / 400;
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
                    if ((row = (stripeStarts[stripe] - scrollDistance >> 8) + scrollOffset2) >= 0 && row < viewHeight) {
                        int rise = curveTable2[row] >> 8;
                        // x is interpolated from rightX at rise 0 (near) to leftX at rise
                        // groundHeight (far). Example for the left edge: rise 0 gives 1, rise
                        // groundHeight gives 35, plus scrollOffset in both cases.
                        int tx = leftX[0] + (rightX[0] - leftX[0]) * (groundHeight - rise) / groundHeight + scrollOffset;
                        int ex = leftX[4] + (rightX[4] - leftX[4]) * (groundHeight - rise) / groundHeight + scrollOffset;
                        g.setColor(8421504);
                        g.fillRect(tx, trackY - rise, ex - tx, 1);
                    }
                }
                int farWidth = leftX[4] - leftX[0];
                int nearWidth = rightX[4] - rightX[0];
                for (int bar = 0; bar < itemCount; bar++) {
                    int row = (barStarts[bar] - scrollDistance >> 8) + scrollOffset2;
                    int length = barLengths[bar] >> 8;
                    // Bars starting above the view still draw while their tail reaches row 0;
                    // their start then uses curveTable2[0].
                    if (row + length >= 0 && row < viewHeight) {
                        int barFlag;
                        int lane;
                        // lane indexes leftX[lane + 1], rightX[lane + 1] and bandSprites[lane].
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
                        int lx1 = leftX[lane + 1] + scrollOffset;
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
                    bandSprites[pad + 3].paint(g, padX[pad], bannerY + bottomY, 1536);
                    // << binds before &, so pads 0..2 test bits 2, 4 and 8. A set bit paints the
                    // pad a second time 2 px higher.
                    if ((((GameCanvas) game).padBits & 2 << pad) != 0) {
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
                    // Frames 1..3 play once per render. After the third, fxFrame becomes fxLoops,
                    // which restarts or stops the effect.
                    if (++fxFrame > 3) {
                        fxFrame = fxLoops;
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
                // HUD labels are hidden while bannerY equals endY.
                if (bannerY != endY) {
                    GameMenu.drawText(g, label, tsx + 4, bannerY + tsy, 20);
                    GameMenu.drawText(g, String.valueOf(cash), tsx + 4, bannerY + tsy + lc, 20);
                    GameMenu.drawText(g, speedLabel, rightEdge + tsx, bannerY + tsy, 24);
                    GameMenu.drawText(g, String.valueOf(rivalScore), rightEdge + tsx, bannerY + tsy + lc, 24);
                }
                if (bonusTimer2 > 0) {
                    if (bonusWindow > 0) {
                        game.setFontStyle(6);
                    } else if (bonusWindow < 0) {
                        game.setFontStyle(5);
                    }
                    GameMenu.drawText(g, String.valueOf(bonusValue), bonusX, bannerY + bonusY + bonusWindow, 3);
                }
                FrameProfiler.stopTimer(14);
                break;
            }
            case 7: {
                if (active3) {
                    ballSprite.paintFrame(g, ballX, ballY + bounceOffsets[bounceIndex], 1, 5120);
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
                        GameMenu.drawText(g, String.valueOf(cash), ax, ay, 24);
                    }
                }
                break;
            }
            case 8:
            case 9: {
                GameMenu.selectFont(2);
                game.setFontStyle(0);
                if (showDial) {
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
                        gaugeTick.paint(g, barX2, gaugeMarkY[mark], 0);
                    }
                    if (gaugeLevel >= 2) {
                        g.setColor(65280);
                        g.fillRect(g1 - 3, g2 - targetHigh, 3, targetHigh - lowerBand);
                        g.fillRect(g1 + 6, g2 - targetHigh, 3, targetHigh - lowerBand);
                    }
                    if (level2 >= 4 && level2 <= 6) {
                        GameMenu.selectFont(2);
                        if (barDelta > 0) {
                            game.setFontStyle(6);
                            GameMenu.drawText(g, String.valueOf(barDelta), barX, g2 - barPeak + bonusWindow, 10);
                        }
                        if (barValue > 0 || bonusWindow == 0) {
                            if (barValue >= 100) {
                                game.setFontStyle(3);
                            } else if (bonusWindow > 0) {
                                game.setFontStyle(5);
                            } else {
                                game.setFontStyle(0);
                            }
                            GameMenu.drawText(g, String.valueOf(barValue), barX, g2 - barPeak - bonusWindow, 10);
                        }
                    }
                }
                if (bonusReady) {
                    int bx = (width << 1) / 3;
                    int af = -1;
                    switch (dialMode) {
                        case 0:
                            dialLarge.drawFrame(g, bx, dialY, 0, 5120);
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
                        barSprite.drawFrame(g, bx, dialY, af, 5120);
                    }
                }
                if (celebrating && active3) {
                    // odometer: three rolling digits, the last one scrolls by sixteenths
                    int v = Math.abs(absV1) * 1600 / GameMenu.frameTable[72];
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
                    GameMenu.drawText(g, label, centerX, s1, 33);
                    g.setColor(0);
                    g.fillRect(yy, s1, 27, 13);
                    g.setClip(yy, s1, 27, 13);
                    for (int j = 0; j < 3; j++) {
                        GameMenu.drawText(g, String.valueOf(digits[j]), yy + j * 9 + 3, s1 + 2 - digitOffsets[j], 20);
                        // Past 2 px of scroll, the next digit is drawn 16 px below so it slides
                        // into the 13 px clipped window.
                        if (digitOffsets[j] > 2) {
                            GameMenu.drawText(g, String.valueOf((digits[j] + 1) % 10), yy + j * 9 + 3,
                                    s1 + 2 - digitOffsets[j] + 16, 20);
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
                if (active && active3 && alert) {
                    int face = angularV2 > 0 ? 1 : 0;
                    // Inside [1024, 3072) the arrow side is flipped relative to the sign of
                    // angularV2.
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
                    // The timer stops at 1 instead of 0, so the popup stays visible. Above 1 the
                    // key is drawn raised 8 px, at 1 raised 5 px.
                    if (popupTimer > 1) {
                        popupTimer--;
                    }
                    int popX = centerX;
                    int popY = posY + GameMenu.fontHeight(2) + 5;
                    game.sprites[2].paintFrame(g, popX, popY, 20, 0);
                    game.sprites[2].paintFrame(g, popX, popY - (popupTimer > 1 ? 8 : 5), 21, 0);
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
                // Example: progress half of maxProgress reveals half of the bar image. maxProgress
                // must be nonzero.
                int w = menuSprite2.getDefaultWidth() * progress / maxProgress;
                g.setClip(originX + 21, 0, w, height);
                menuSprite2.draw(g, originX + 21, bannerY + 4, 0);
                g.setClip(0, 0, width, height);
                frame.draw(g, originX, bannerY, 0);
                if (flickerOn && active3 && !autoSteer) {
                    drawIcon(g, iconIndex, originX + 3, bannerY + 12, 0);
                }
                break;
            }
            case 11: {
                switch (resultState) {
                    case 1:
                    case 2: {
                        int top = bannerY - slideOffsets[slideIndex];
                        int contentY;
                        int titleLineY = (contentY = game.drawWindow(g, originX, top)) + 30;
                        GameMenu.selectFont(2);
                        game.setFontStyle(0);
                        GameMenu.drawText(g, ((GameCanvas) game).getText(112), centerX, titleLineY, 17);
                        GameMenu.drawRating(g, ratingValue, contentY + 50);
                        int gradeY = contentY + 51;
                        GameMenu.selectFont(1);
                        game.setFontStyle(2);
                        GameMenu.drawText(g, ((GameCanvas) game).getText(94 + gradeIndex), centerX, gradeY, 17);
                        int starY = contentY + 78;
                        // Five stars at 12 px spacing span 60 px, so this centers the row.
                        int starX = width - 60 >> 1;
                        for (int star = 0; star < 5; star++) {
                            int starFrame = star < starCount ? 1 : 0;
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
                    int yAct = height;
                    int hLine = GameMenu.fontHeight(1);
                    GameMenu.drawText(g, ((GameCanvas) game).getText(120), 0, yAct - (hLine << 1), 36);
                    GameMenu.drawText(g, ((GameCanvas) game).getText(msgId + 102 - 1), 0, yAct - hLine, 36);
                }
                if (phaseIndex == 3 && messageCount > 0) {
                    GameMenu.selectFont(2);
                    game.setFontStyle(0);
                    int size = game.items.size();
                    int lineTop = 77;
                    for (int i = 0; i < size; i++) {
                        GameMenu.drawText(g, (String) game.items.elementAt(i), centerX, lineTop, 17);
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
            if (slotCount[i] > 0 && (sf = slotFrame[i]) >= 0) {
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
            if (dropped > 0) {
                int artY = stackY;
                // Dropped pieces stack upward 3 px apart from stackY.
                for (int i = 0; i < dropped; i++) {
                    sprites[0].draw(g, stackX, artY, 0);
                    artY -= 3;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (cooldowns[i] > 0) {
                    sprites[skinIndex].draw(g, tileX[i], tileY[i], 0);
                }
            }
        }
        FrameProfiler.stopTimer(6);
        FrameProfiler.startTimer(7);
        if (level2 == 1 && phase < 11) {
            if (active && game.sprites[5] != null) {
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
            int ty = titleY - 6;
            if (active && phase == 6) {
                ty >>= 1;
            }
            if (active && phase == 6) {
                ty >>= 1;
            }
            GameMenu.selectFont(2);
            game.setFontStyle(0);
            // Phase 1 selects text 102, and each later phase the next one.
            GameMenu.drawTextStyled(g, ((GameCanvas) game).getText(102 + phase - 1), textX, ty, 17, true);
            if (active) {
                // Bit 0x200 of ticks flips every 512 ticks, which toggles the key press animation.
                boolean insText = (ticks & 0x200) == 0;
                game.setFontStyle(0);
                switch (phase) {
                    case 1:
                    case 4: {
                        int size = game.items.size();
                        int ty2 = titleY + 10;
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.items.elementAt(i), textX, ty2, 17);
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
                        GameMenu.drawTextStyled(g, ((GameCanvas) game).getText(161), textX, ty3, 17, false);
                        ty3 += 11;
                        ty3 += 11;
                        // Shows the up arrow for one third of each 1200-tick cycle, the down arrow
                        // otherwise.
                        if (ticks / 400 % 3 == 0) {
                            upArrow.paint(g, textX, ty3, 1024);
                        } else {
                            downArrow.paint(g, textX, ty3, 1024);
                        }
                        ty3 += 19;
                        GameMenu.drawTextStyled(g, ((GameCanvas) game).getText(162), textX, ty3, 17, false);
                        break;
                    }
                    case 6: {
                        int ty2;
                        int ty4 = ty2 = ty + 10 + 5;
                        int fh = GameMenu.fontHeight(0);
                        int size = game.items.size();
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.items.elementAt(i), textX, ty4, 17);
                            ty4 += fh + 1;
                            ty2 += 11;
                        }
                        ty2 += 11;
                        bandSprites[1].paintFrame(g, textX, ty2, 2, 1024);
                        ty2 += bandSprites[1].getFrameHeight(2);
                        GameMenu.drawTextStyled(g, ((GameCanvas) game).getText(166), textX, ty2, 17, false);
                        ty2 += 16;
                        fillColorBand(g, textX - 3, ty2, 6, textX - 4, ty2 + 11, 8, 1);
                        ty2 += 11;
                        GameMenu.drawTextStyled(g, ((GameCanvas) game).getText(167), textX, ty2, 17, false);
                        GameMenu.drawTextStyled(g, ((GameCanvas) game).getText(168), textX, ty2 + (fh + 1), 17, false);
                        break;
                    }
                    case 7: {
                        int size = game.items.size();
                        int ty2 = titleY + 10;
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.items.elementAt(i), textX, ty2, 17);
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
                        int size = game.items.size();
                        int ty2 = titleY + 10;
                        for (int i = 0; i < size; i++) {
                            GameMenu.drawText(g, (String) game.items.elementAt(i), textX, ty2, 17);
                            ty2 += 11;
                        }
                        ty2 += 11;
                        leftArrow.paint(g, textX - 5, ty2, 2048);
                        rightArrow.paint(g, textX + 5, ty2, 0);
                        int keyY = ty2 + leftArrow.getDefaultHeight();
                        game.sprites[2].paintFrame(g, textX, keyY + 8, 20, 0);
                        game.sprites[2].paintFrame(g, textX, keyY + 8 - (insText ? 8 : 5), 21, 0);
                        break;
                    }
                    case 10: {
                        int ty2 = titleY + 10;
                        GameMenu.drawTextStyled(g, ((GameCanvas) game).getText(172), textX, ty2, 17, false);
                        int iconY = titleY + 27;
                        drawIcon(g, iconIndex, textX, iconY + 5, 1024);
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
        if (showPowerPanel) {
            int px = panelOriginX;
            int py = panelOriginY;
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
            if (phaseIndex > 0 && msgId >= 1 && msgId <= 10 && (msgId != 7 || distance >= GameMenu.frameTable[118])) {
                int hLine = GameMenu.fontHeight(1);
                GameMenu.selectFont(1);
                game.setFontStyle(0);
                GameMenu.drawText(g, ((GameCanvas) game).getText(120), 0, hintY + hLine, 20);
                GameMenu.drawText(g, ((GameCanvas) game).getText(msgId + 102 - 1), 0, hintY + hLine + hLine, 20);
            }
        }
        FrameProfiler.stopTimer(8);
        FrameProfiler.startTimer(9);
        int maxLen;
        // The fuse shortens from fuseLength to 0 as elapsed reaches fuseDuration, which must be
        // nonzero. A positive length also means remaining time is positive, so level below is
        // never negative.
        if (fuseVisible && (maxLen = fuseLength * (fuseDuration - elapsed) / fuseDuration) > 0) {
            int[] shakes = {1, 2, 3, 0};
            int[] lengths = {3, 2, 1, 0};
            int level;
            // Example: 2500 left gives level 2, jitter 1 and digit "3". 500 left gives level 0,
            // jitter 3 and digit "1". From 3000 left there is no jitter and no digit.
            if ((level = (fuseDuration - elapsed) / 1000) > 3) {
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
                fuseSprite.paint(g, x, y - gap, 0);
            }
            g.setClip(0, 0, width, height);
            bombSprite.paint(g, cx, cy, 0);
            int count;
            if ((count = shakes[level]) > 0) {
                // Adding 48 gives the ASCII digit character.
                String digit = String.valueOf((char) (count + 48));
                GameMenu.selectFont(2);
                game.setFontStyle(6);
                GameMenu.drawText(g, digit, cx + (cellWidth >> 1), cy + (cellHeight >> 1), 3);
            }
            // With no lives left, two effects spawn at the fuse top on every rendered frame.
            if (lives == 0) {
                spawnRandomEffect(x + 1, clipY);
                spawnRandomEffect(x + 2, clipY);
            }
        }
        FrameProfiler.stopTimer(9);
        FrameProfiler.startTimer(10);
        // Messages with flag 0x10 stay hidden while skinIndex is 0.
        if (messageOn && hasMessage && ((messageFlags & 0x10) == 0 || skinIndex != 0)) {
            GameMenu.selectFont(2);
            game.setFontStyle(msgStyle);
            GameMenu.drawTextStyled(g, message, msgX, msgY, 17, messageCentered);
        }
        // The menu is painted last so it lies over everything else, still inside the shake offset.
        if (active && level2 != 1) {
            paintMenu(g);
        }
        FrameProfiler.stopTimer(10);
        g.translate(-offsetX, -offsetY);
        FrameProfiler.stopTimer(2);
    }
}
