import java.util.Random;

// Per-frame update of the mini-game scene: the intro and outro state machine, the
// update of the active mini-game mode, and the shared grid, marker and message effects.
public final class GameScene implements Screen, Updatable {
    private GameMenu game;
    private static int sceneCounter;
    private long resumeTime;
    private int[] layoutTable;
    private int layoutIndex;
    private int gameMode;
    private int frameTime;
    private int elapsed;
    private int startDelay;
    private int timeLimit;
    private int modeTimer;
    private boolean timeUp;
    private boolean finished;
    private boolean gridMode;
    private boolean timeWarning;
    private boolean outroStarted;
    private boolean markersOn;
    private boolean timerRunning;
    private boolean waitForStartKey;
    private boolean flashing = false;
    private int bannerY;
    private int bannerTargetY;
    private int bannerStartY;
    private int bannerX;
    private int effectY;
    private int bannerTargetX;
    private int bannerStartX;
    private int bannerHeight;
    private int bannerWidth;
    private int captionX;
    private int captionY;
    private int labelX;
    private int labelStartX;
    private int labelTargetX;
    private int panelY;
    private int sidePanelHiddenY;
    private int panelHiddenY;
    private int panelShownY;
    private int sidePanelY;
    private int roundState;
    private int stateTimer;
    private int gaugeValue;
    private int gaugeVelocity;
    private int points;
    private int resultPosY;
    private int score;
    private int boostDisplay;
    private String statusText = null;
    private Sprite[] sprites = new Sprite[2];
    private static Random random;
    private int screenWidth;
    private int sidePanelShownY;
    private int defaultOffset;
    private boolean playing;
    private int poseFlag = 0;
    private int resultPosX;
    private int revealState;
    private int revealTime;
    private int revealTimer;
    private int gaugeMargin;
    private int gaugeMarkerX;
    private int runTime;
    private int gaugeSpeed;
    private int gaugePauseTime;
    private int powerMax = 10000;
    private int blinkOffTime = 200;
    private int blinkOnTime = 300;
    private int pumpKey;
    private int blinksLeft;
    private int blinkTimer;
    private boolean blinkOn;
    private int firstGauge;
    private int secondGauge;
    private int targetX;
    private int gaugeState;
    private int boostState;
    private int boostTimer;
    private int powerShown;
    private int scoreDelta;
    private int powerDecay;
    private int pumpBase;
    private int pumpExtra;
    private int boostInterval;
    private int boostAmount;
    private int flashTimer;
    private int lastFrame;
    private int lastTiltStep;
    private int tiltSteps = 6;
    private int[] tiltFrames = {30, 31, 32, 33, 34, 35, 35, 36, 37, 38, 39, 40};
    private int[] tiltEffects = {133, 5, 132, 3, 131, 3, 130, 6, 130, 6, 129, 6};
    private int gaugeRange = 10000;
    private int maxVelocity = 500;
    private int pushAccel;
    private int driftAccel;
    private int deadZone;
    private int chargeRate;
    private int burnBonus;
    private int chargeRange;
    private int burnRate;
    private int chargeAmount;
    private int burnRemaining;
    private int buttonBits;
    private int chargeState;
    private int popupTimer;
    private int fadeTarget;
    private int[] noteTimes;
    private int[] noteFlags;
    private int[] noteLengths;
    private int noteCount;
    private int songLength;
    private int tempo;
    private int holdUnit;
    private int hitWindow;
    private int hitPoints;
    private int holdRate;
    private int scoreMax;
    private int clearCount;
    private int firstClear;
    private int secondClear;
    private int clearStage;
    private int clearTimer;
    private int flashLevel;
    private int heldKeys;
    private int songTime;
    private int holdBonus;
    private int bonusTimer;
    private int lastHitX;
    private int hitDivisor;
    private int lineHeight;
    private int lineY;
    private int laneHeight;
    private int laneOffset;
    private int effectOffsetY;
    private int[] laneX;
    private int hitCount;
    private int missedPoints;
    private int scrollPos;
    private int dropTime;
    private int timeBonus;
    private int bonusDecay;
    private int cellPoints;
    private int cursorSpeedLimit;
    private int cursorAccel;
    private int cursorFriction;
    private int jitter;
    private int conveyorSpeed;
    private int sweepDelayMin;
    private int sweepDelayMax;
    private int targetCell;
    private int bonusCell;
    private int dropEndX;
    private int dropEndY;
    private int dropStartX;
    private int dropStartY;
    private int gridTop;
    private int dropState;
    private int[] nodeCells = new int[9];
    private int selectedSlot;
    private int dropTimer;
    private static int[] waveTable;
    private int waveIndex;
    private int minCursorX;
    private int minCursorY;
    private int maxCursorX;
    private int maxCursorY;
    private int cursorX;
    private int cursorY;
    private int velocityX;
    private int velocityY;
    private int sweepTimer;
    private int pointFlash;
    private int gaugeLevel;
    private int gaugeDirection;
    private int gaugePause;
    private int[] markers = new int[7];
    private int markerIndex;
    private boolean markerHeld = false;
    private int popupX;
    private int popupY;
    private int resultState;
    private int starCount;
    private static int[] shakeTable;
    private int shakeTimer = 0;
    private int starsShown;
    private int playerX;
    private int playerY;
    private int savedOffset;
    private static int needleTarget;
    private static int needlePos;
    private static int needleStep;
    private int messageFlags;
    private int messageTimer;
    private int sparkTimer;
    private int[] sparkX = new int[3];
    private int[] sparkY = new int[3];
    private boolean[] sparkActive = new boolean[3];
    private int sparkStage;
    private int[] flyX = new int[4];
    private int[] flyY = new int[4];
    private int[] flyTimers = new int[4];
    private int[][] flyPathX = new int[4][4];
    private int[][] flyPathY = new int[4][4];
    private int boostCharges;
    private int popupOffsetX;
    private int popupOffsetY;
    private int gridColumns;
    private int gridRows;
    private int cellCount;
    private int hiddenCells;
    private int[][] cellAnims;
    private int[] cellAnimDelay;
    private int[] cellAnimFrame;
    private int[] cellKind;
    private int[] cellState;
    private int sweepDirection;
    private int sweepLine;
    private int sweepClock;
    private int revealedCells;
    private int fadeLevel;

    /**
     * Advances the round by one call: first the intro and outro state in roundState, then the
     * active gameMode, then the grid, message and flight effects. Most timers add frameTime, but
     * flashTimer, revealTimer, the needle, shakeTimer and popupTimer count calls.
     */
    private void updateFrame() {
        switch (roundState) {
            case 1:
                {
                    stateTimer += frameTime;
                    int introTime = GameMenu.frameTable[18];
                    if (waitForStartKey) {
                        if (((GameCanvas) game).isKeyHeld(135200)) {
                            ((GameCanvas) game).setScene(0);
                            roundState = 2;
                            stateTimer = 0;
                            if (gameMode == 4) {
                                playCue(-1, 158);
                            }
                        }
                        // This is a return, not a break. While the start key is awaited, the mode
                        // update, grid, markers, messages and updateEffects are all skipped.
                        return;
                    }
                    if (flashTimer > 0) {
                        // flashTimer falls by 2 per call whatever frameTime is.
                        flashTimer -= 2;
                        if (flashTimer <= 0) {
                            flashing = false;
                            flashTimer = 0;
                        }
                    }
                    // The intro ends only when its time has passed and the flash is over.
                    if (stateTimer >= introTime && flashTimer == 0) {
                        roundState = 2;
                        stateTimer = 0;
                    }
                    break;
                }
            case 2:
                // Mode 6 is begun in case 3 when the slide ends, the same call in which playing
                // turns on.
                if (gameMode != 6) {
                    beginMode();
                }
                // Control falls into case 3 in the same call, so the slide starts this frame.
                roundState = 3;
                // falls through
            case 3:
                // A running flash holds the slide timer still.
                if (flashTimer > 0) {
                    flashTimer -= 2;
                    if (flashTimer <= 0) {
                        flashing = false;
                        flashTimer = 0;
                    }
                } else {
                    stateTimer += frameTime;
                    int slideTime = GameMenu.frameTable[19];
                    if (stateTimer >= slideTime) {
                        roundState = 4;
                        // The slide ends on the exact target values, even when stateTimer has
                        // passed slideTime.
                        bannerX = bannerTargetX;
                        bannerY = bannerTargetY;
                        labelX = labelTargetX;
                        fadeLevel = fadeTarget;
                        playing = true;
                        if (gameMode == 6) {
                            beginMode();
                        }
                        if (boostState == 2) {
                            ((GameCanvas) game).setScene(11);
                        }
                    } else {
                        bannerX = GameMenu.interpolate(bannerStartX, bannerTargetX, stateTimer, slideTime, 3);
                        bannerY = GameMenu.interpolate(bannerStartY, bannerTargetY, stateTimer, slideTime, 3);
                        labelX = GameMenu.interpolate(labelStartX, labelTargetX, stateTimer, slideTime, 2);
                        fadeLevel = GameMenu.interpolate(0, fadeTarget, stateTimer, slideTime, 4);
                    }
                }
                break;
            case 4:
                // The start delay is used up first; the remainder goes to the elapsed time.
                if (startDelay > 0) {
                    startDelay -= frameTime;
                    if (startDelay < 0) {
                        // startDelay is negative here, so this adds the overshoot: startDelay 30
                        // and frameTime 50 leave 20 for elapsed.
                        elapsed -= startDelay;
                        startDelay = 0;
                    }
                } else {
                    elapsed += frameTime;
                }
                if (timerRunning) {
                    if (elapsed >= timeLimit) {
                        // Clamping keeps the remaining time from going negative. timeWarning is
                        // cleared together with the expiry effect, so the effect spawns once.
                        elapsed = timeLimit;
                        timeUp = true;
                        if (timeWarning) {
                            spawnEffect(2, bannerX + (bannerWidth >> 1), effectY + (bannerHeight >> 1), 0, 0);
                            timeWarning = false;
                        }
                    }
                    int remaining;
                    // While timeWarning holds, every frame in the last 1000 units of time
                    // vibrates. Example: timeLimit 30000 and elapsed 29200 leave 800.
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
                    if (!gridMode) {
                        savedOffset = defaultOffset;
                    }
                    outroStarted = true;
                    panelY = panelShownY;
                    sidePanelY = sidePanelShownY;
                }
                break;
            case 6:
                {
                    stateTimer += frameTime;
                    int slideTime = GameMenu.frameTable[19];
                    // On the last step everything is set to its start or hidden position instead
                    // of being interpolated.
                    if (stateTimer >= slideTime) {
                        roundState = 7;
                        stateTimer = 0;
                        bannerX = bannerStartX;
                        bannerY = bannerStartY;
                        panelY = panelHiddenY;
                        sidePanelY = sidePanelHiddenY;
                        fadeLevel = 0;
                        break;
                    }
                    bannerX = GameMenu.interpolate(bannerTargetX, bannerStartX, stateTimer, slideTime, 2);
                    bannerY = GameMenu.interpolate(bannerTargetY, bannerStartY, stateTimer, slideTime, 2);
                    panelY = GameMenu.interpolate(panelShownY, panelHiddenY, stateTimer, slideTime, 3);
                    sidePanelY = GameMenu.interpolate(sidePanelShownY, sidePanelHiddenY, stateTimer, slideTime, 3);
                    fadeLevel = GameMenu.interpolate(fadeTarget, 0, stateTimer, slideTime, 4);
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
                    // Each step moves the needle 4 units per call, not per frameTime. From step 1
                    // it goes up to 52, down to 8 or below, then makes three rises to needleTarget
                    // with two dips to needleTarget - 2, and settles at step 8. From step 11 it
                    // goes down to 8, up to 52, then makes three falls to needleTarget with two
                    // rises to needleTarget + 2, and settles at step 18.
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
                                // A target of 53 or more ends the swing at once through step 8,
                                // leaving the needle on the target even though the swing peaks at
                                // 52.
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
                        // Any other step, including 0, 9 and 10, leaves the needle where it is and
                        // keeps roundState at 8.
                        default:
                            settled = false;
                            break;
                    }
                    if (settled) {
                        roundState++;
                        stateTimer = 0;
                        // Only a needle resting at 53 or more vibrates.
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
                    // After the slide, finished is set on every call and roundState stays 10.
                    if (stateTimer >= slideTime) {
                        panelY = panelShownY;
                        finished = true;
                        break;
                    }
                    panelY = GameMenu.interpolate(panelHiddenY, panelShownY, stateTimer, slideTime, 2);
                    sidePanelY = GameMenu.interpolate(sidePanelHiddenY, sidePanelShownY, stateTimer, slideTime, 2);
                    break;
                }
            default:
                break;
        }
        switch (gameMode) {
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
                                        gaugeLevel += gaugeDirection * frameTime * gaugeSpeed;
                                        // The level turns at 10000 without a pause and waits
                                        // gaugePauseTime only at 0.
                                        if (gaugeLevel >= 10000) {
                                            gaugeLevel = 10000;
                                            gaugeDirection = -1;
                                        }
                                        if (gaugeLevel <= 0) {
                                            gaugeLevel = 0;
                                            gaugeDirection = 1;
                                            gaugePause = gaugePauseTime;
                                        }
                                    }
                                    // Average of the level and its square and cube, all on the 0..10000 scale.
                                    int squared;
                                    // Multiplying before dividing stays within int, since 10000 *
                                    // 10000 is 10^8. The result stays within 0..10000, with 0 and
                                    // 10000 mapping to themselves. Example: level 5000 gives
                                    // squared 2500, cubed 1250 and eased (5000 + 2500 + 1250) / 3
                                    // = 2916.
                                    int cubed = (squared = gaugeLevel * gaugeLevel / 10000) * gaugeLevel / 10000;
                                    int eased = (gaugeLevel + squared + cubed) / 3;
                                    if (gaugeState == 0) {
                                        firstGauge = eased;
                                        // Maps 0..10000 onto gaugeMargin..screenWidth -
                                        // gaugeMargin. Example: width 240 and margin 20 put
                                        // firstGauge 5000 at 200 * 5000 / 10000 + 20 = 120.
                                        gaugeMarkerX = (screenWidth - (gaugeMargin << 1)) * firstGauge / 10000 + gaugeMargin;
                                        powerShown = firstGauge / 100;
                                        if (((GameCanvas) game).isKeyHeld(4128)) {
                                            gaugeState = 3;
                                            playCue(-1, 159);
                                            gaugeLevel = 0;
                                            gaugeDirection = 1;
                                            gaugeSpeed = GameMenu.frameTable[95];
                                            gaugePauseTime = GameMenu.frameTable[97];
                                            modeTimer = 0;
                                            score = GameMenu.frameTable[98] * firstGauge / 100;
                                            setScoreAndNotify(score, 3);
                                        }
                                        break;
                                    }
                                    secondGauge = eased;
                                    if (((GameCanvas) game).isKeyHeld(4128)) {
                                        gaugeState++;
                                        targetX = (screenWidth - (gaugeMargin << 1)) * secondGauge / 10000 + gaugeMargin;
                                        modeTimer = 0;
                                        startAnim(2, true);
                                        timeWarning = false;
                                        int power = firstGauge / 100;
                                        int diff = Math.abs(power - secondGauge / 100);
                                        int perfectRange = gaugeMargin >> 1;
                                        int limitRange;
                                        // Both tolerances come from gaugeMargin and apply to a
                                        // difference between percentages. Example: margin 20 gives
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
                                        score = power * accuracy / 100;
                                        setScoreAndNotify(score, 3);
                                        timerRunning = false;
                                    }
                                    break;
                                }
                            case 4:
                                // The run in case 5 starts from -(screenWidth >> 2), so it begins
                                // only once playerX is at or left of that point.
                                if (playerX <= -(screenWidth >> 2)) {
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
                                    // scoreDelta takes the shown power before it is replaced by
                                    // the score.
                                    scoreDelta = powerShown - score;
                                    powerShown = score;
                                    popupTimer = 1;
                                    if (markersOn) {
                                        // A flag of -1 marks a marker already passed; markers not
                                        // reached by the end of the run spawn here instead.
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
                                playerX = GameMenu.interpolate(-(screenWidth >> 2), targetX, modeTimer, runTime, 3);
                                // At most one marker is passed per call. markers holds (x, flag)
                                // pairs in 0..5, and markers[6] is compared after three passes, so
                                // it must hold an x that playerX never exceeds.
                                if (markersOn && playerX > markers[markerIndex]) {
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
                        ((GameCanvas) game).clearKeys();
                    }
                    updateSprites();
                    if (gaugeState >= 4) {
                        // The banner rises one pixel per call once the run has started.
                        bannerY--;
                    }
                    if (popupTimer > 0) {
                        popupTimer++;
                    }
                    break;
                }
            case 5:
                {
                    if (playing) {
                        int keys = ((GameCanvas) game).pressedKeys;
                        int accel = 0;
                        // Opposite keys cancel each other. With no net push, the gauge drifts away
                        // from 0 (zero drifts positive), so it has to be corrected all the time.
                        if ((keys & 0x4040) != 0) {
                            accel = pushAccel;
                        }
                        if ((keys & 0x10010) != 0) {
                            accel -= pushAccel;
                        }
                        if (accel == 0) {
                            if (gaugeValue < 0) {
                                accel = -driftAccel;
                            } else {
                                accel = driftAccel;
                            }
                        }
                        // The * binds before the >>. Example: accel 100 and frameTime 50 add 5000
                        // >> 7 = 39. The shift rounds negative values down, so -5000 gives -40.
                        gaugeVelocity += accel * frameTime >> 7;
                        if (gaugeVelocity > maxVelocity) {
                            gaugeVelocity = maxVelocity;
                        }
                        if (gaugeVelocity < -maxVelocity) {
                            gaugeVelocity = -maxVelocity;
                        }
                        gaugeValue += gaugeVelocity * frameTime >> 6;
                        // The stop is gaugeRange - 1, not gaugeRange, which keeps the tilt lookup
                        // below in range. Velocity is zeroed so the gauge rests against the stop.
                        if (gaugeValue >= gaugeRange) {
                            gaugeValue = gaugeRange - 1;
                            gaugeVelocity = 0;
                        }
                        if (gaugeValue <= -gaugeRange) {
                            gaugeValue = -gaugeRange + 1;
                            gaugeVelocity = 0;
                        }
                        int tiltStep;
                        // Because gaugeValue stays within ±(gaugeRange - 1), tiltStep stays in
                        // -5..5 with tiltSteps 6, so frameIndex is 1..11 and absStep * 2 + 1 is at
                        // most 11, inside both 12-entry tables. Example: 9999 * 6 / 10000 = 5,
                        // while 10000 would give 6 and index 12. Java division truncates toward
                        // zero, so -9999 gives -5, and any value from -1666 to 1666 gives step 0.
                        int absStep = Math.abs(tiltStep = gaugeValue * tiltSteps / gaugeRange);
                        int frameIndex = tiltStep + tiltSteps;
                        int frame = tiltFrames[frameIndex];
                        chargeState = 0;
                        if (burnRemaining > 0) {
                            int burn;
                            // Example: frameTime 50 and burnRate 20 burn 100 per frame, capped at
                            // what is left. Each unit adds burnBonus points, and the score shown
                            // is points / 1000. Burning and charging never happen in the same
                            // frame.
                            if ((burn = frameTime * burnRate / 10) > burnRemaining) {
                                burn = burnRemaining;
                            }
                            burnRemaining -= burn;
                            chargeAmount -= burn;
                            points += burn * burnBonus;
                            setScoreAndNotify(points / 1000, 0);
                            frame = 28;
                            chargeState = 2;
                        } else {
                            int absValue;
                            if ((absValue = Math.abs(gaugeValue)) < chargeRange) {
                                int closeness = chargeRange - absValue;
                                // The gain is full at the centre and falls to nothing at
                                // chargeRange. Example: chargeRate 100, frameTime 50, chargeRange
                                // 2000 and gauge 500 give 100 * 50 * 1500 / 2000 = 3750, which
                                // adds 37.
                                int gain = chargeRate * frameTime * closeness / chargeRange;
                                chargeAmount += gain / 100;
                                if (chargeAmount > 1000) {
                                    chargeAmount = 1000;
                                }
                                chargeState = 1;
                            }
                            // buttonBits keeps its bits across frames, so the two buttons may be
                            // pressed on different frames. Presses made during a burn are not
                            // recorded.
                            if (((GameCanvas) game).isKeyHeld(8196)) {
                                buttonBits |= 1;
                            }
                            if (((GameCanvas) game).isKeyHeld(33024)) {
                                buttonBits |= 2;
                            }
                            // Both buttons pressed: spend the stored charge.
                            if (buttonBits == 3) {
                                // The whole charge is queued, and chargeAmount falls as it burns.
                                burnRemaining = chargeAmount;
                                buttonBits = 0;
                            }
                        }
                        if (lastFrame != frame) {
                            lastFrame = frame;
                            startAnim(lastFrame, true);
                        }
                        if (absStep != lastTiltStep) {
                            lastTiltStep = absStep;
                            // tiltEffects holds two values per step, read at absStep * 2 and
                            // absStep * 2 + 1, and the message is shown only when the step
                            // changes.
                            showMessage(tiltEffects[absStep << 1], 2, tiltEffects[(absStep << 1) + 1], playerX, playerY);
                        }
                        if (absStep == 0) {
                            poseFlag = 2;
                        }
                        if (markersOn) {
                            // An open window is collected when the gauge is within deadZone of 0.
                            // A window that closes uncollected spawns instead.
                            if (markerHeld && gaugeValue > -deadZone && gaugeValue < deadZone) {
                                addPopup(popupX, popupY);
                                markerHeld = false;
                            }
                            // Here markers holds times: even indices open a window and odd ones
                            // close it, and one threshold is crossed per call at most. markerIndex
                            // 7 would index past the 7-entry array, so markers[6] has to stay
                            // above elapsed while play continues.
                            if (elapsed >= markers[markerIndex]) {
                                boolean wasHeld = markerHeld;
                                markerHeld = (markerIndex & 1) == 0;
                                markerIndex++;
                                if (wasHeld && !markerHeld) {
                                    spawnMany(popupX, popupY);
                                }
                            }
                        }
                        // 100000 points, shown as 100, ends the round before time is up.
                        if (timeUp || points >= 100000) {
                            score = points / 1000;
                            endRound();
                            clearMessage();
                            poseFlag = 0;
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
                        // resumeTime is used once and reset, so later frames step by frameTime
                        // again.
                        if (resumeTime > 0L) {
                            long paused = System.currentTimeMillis() - resumeTime;
                            resumeTime = 0L;
                            songTime = (int) paused * tempo;
                        } else {
                            songTime += frameTime * tempo;
                        }
                        // scrollPos is a quarter of songTime and never negative.
                        scrollPos = songTime > 0 ? songTime >> 2 : 0;
                        int pointsBefore = points;
                        // The break leaves mode 6 at once, so this frame skips the flash recovery,
                        // flushFrame and updateSprites.
                        if (scrollPos > songLength) {
                            score = points * 100 / scoreMax;
                            endRound();
                            flashLevel = 1000;
                            break;
                        }
                        // pendingPresses is cleared only after this loop, so within one frame
                        // every unjudged note of that lane within reach sees the same press.
                        for (int note = 0; note < noteCount; note++) {
                            // Note times and scrollPos carry 8 fractional bits, and the
                            // subtraction binds before the shift. noteY is positive before the
                            // judging point and negative after it; the hit window is centred on 0.
                            int noteY = noteTimes[note] - scrollPos >> 8;
                            int length = noteLengths[note] >> 8;
                            int screenY;
                            // Only notes whose span overlaps 0..laneHeight are judged; notes
                            // outside it are neither hit nor missed this frame.
                            if ((screenY = noteY + laneOffset) + length >= 0 && screenY < laneHeight) {
                                int lane = noteFlags[note] & 7;
                                int x = laneX[lane];
                                int y = lineY - (7 * lineHeight >> 3);
                                // 0x2000: a hold note that is being held down.
                                if ((noteFlags[note] & 0x2000) != 0) {
                                    // If the tail passes while the key is still held, the hold is
                                    // closed as missed and its bonus goes to missedPoints, not to
                                    // points.
                                    if (noteY + length < 0) {
                                        noteFlags[note] &= ~0x2000;
                                        noteFlags[note] |= 0x800;
                                        showMessage(144, 12, 3, x, y);
                                        updateCombo();
                                        missedPoints += holdBonus;
                                        popupTimer = 1;
                                    } else {
                                        // The bonus grows as the note moves past 0; tempo must be
                                        // non-zero. Example: noteY -40, holdRate 10, holdUnit 4
                                        // and tempo 50 give 40 * 10 / 4 * 100 / 50 = 200 on top of
                                        // hitPoints.
                                        int holdExtra = -noteY * holdRate / holdUnit * 100 / tempo;
                                        holdBonus = hitPoints + holdExtra;
                                        bonusTimer = 1;
                                        // Releasing every key of the hitting press ends the hold
                                        // and pays holdBonus. With the tail within hitWindow it
                                        // shows message 143, otherwise 145.
                                        if ((((GameCanvas) game).pressedKeys & heldKeys) == 0) {
                                            noteFlags[note] &= ~0x2000;
                                            points += holdBonus;
                                            popupTimer = -1;
                                            updateCombo();
                                            if (noteY + length <= hitWindow) {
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
                                if (noteY < -hitWindow && (noteFlags[note] & 0x1800) == 0) {
                                    noteFlags[note] |= 0x800;
                                    flashLevel = 300;
                                    showMessage(142, 12, 6, x, y);
                                    // Notes with 0x400 record a miss in 0x200 and a hit in 0x100.
                                    if ((noteFlags[note] & 0x400) != 0) {
                                        noteFlags[note] |= 0x200;
                                    }
                                }
                                int pressed;
                                if (noteY < hitWindow && (noteFlags[note] & 0x1800) == 0
                                        && (pressed = ((GameCanvas) game).pendingPresses & 0x3ff) != 0) {
                                    int keyIndex = -1;
                                    // keyIndex ends as the position of the highest set bit of
                                    // pressed: 0b1000 gives 3, which matches lane 2. Lane n needs
                                    // bit n + 1, so bit 0 never hits a note, and with several keys
                                    // down only the highest one counts.
                                    for (int bits = pressed; bits != 0; bits >>= 1) {
                                        keyIndex++;
                                    }
                                    if (keyIndex == lane + 1) {
                                        hitDivisor = 1;
                                        heldKeys = pressed;
                                        noteFlags[note] |= 0x1000;
                                        holdBonus = hitPoints / hitDivisor;
                                        bonusTimer = 1;
                                        lastHitX = x;
                                        flashLevel = 1000;
                                        hitCount++;
                                        boolean isHold = false;
                                        if (noteLengths[note] > 0) {
                                            isHold = true;
                                            popupTimer = 0;
                                        } else {
                                            if ((noteFlags[note] & 0x4000) == 0) {
                                                showMessage(143, 12, 5, x, y);
                                            }
                                            points += holdBonus;
                                            popupTimer = -1;
                                        }
                                        spawnEffect(1, laneX[lane], bannerY + effectOffsetY, 0, 0);
                                        if (isHold) {
                                            noteFlags[note] |= 0x2000;
                                            int sparkPosX = laneX[lane];
                                            int sparkPosY = bannerY + effectOffsetY;
                                            // The spark arrays hold three entries, so only lanes
                                            // 0..2 get a spark.
                                            if (lane < 3) {
                                                sparkActive[lane] = true;
                                                sparkX[lane] = sparkPosX;
                                                sparkY[lane] = sparkPosY;
                                                sparkTimer = 1;
                                                sparkStage = 2;
                                            }
                                        }
                                        if ((noteFlags[note] & 0x400) != 0) {
                                            noteFlags[note] |= 0x100;
                                        }
                                    }
                                }
                            }
                        }
                        ((GameCanvas) game).pendingPresses = 0;
                        if (points > pointsBefore) {
                            // The score is reported as a percentage of scoreMax, which must be
                            // non-zero. Example: 450 of 600 gives 75.
                            setScoreAndNotify(points * 100 / scoreMax, 1);
                        }
                        switch (clearStage) {
                            case 0:
                                if (points >= firstClear) {
                                    clearStage++;
                                    clearTimer = 99999999;
                                }
                                break;
                            case 1:
                                // Reaching secondClear raises scoreMax to it. When clearTimer runs
                                // out, scoreMax is set to secondClear and clearCount grows.
                                if (points >= secondClear) {
                                    clearStage++;
                                    clearTimer = 99999999;
                                    scoreMax = secondClear;
                                }
                                break;
                            default:
                                break;
                        }
                        if (clearTimer > 0) {
                            clearTimer -= frameTime;
                            if (clearTimer <= 0) {
                                clearTimer = 0;
                                scoreMax = secondClear;
                                clearCount++;
                            }
                        }
                        if (bonusTimer > 0) {
                            bonusTimer += frameTime;
                            if (bonusTimer >= 500) {
                                bonusTimer = 0;
                            }
                            if (popupTimer > 0) {
                                popupTimer++;
                            }
                            if (popupTimer < 0) {
                                popupTimer--;
                            }
                        }
                    }
                    // A miss drops flashLevel to 300. It climbs by frameTime / 2 per call, so with
                    // frameTime 50 it is back at 1000 after 28 calls. The frame is flushed only
                    // when the level changed.
                    flashLevel += frameTime >> 1;
                    if (flashLevel > 1000) {
                        flashLevel = 1000;
                    }
                    if (flashLevel != previousFlash) {
                        ((GameCanvas) game).flushFrame();
                    }
                    updateSprites();
                    break;
                }
            case 7:
                {
                    if (playing) {
                        sweepTimer -= frameTime;
                        if (sweepTimer <= 0) {
                            // The low two bits give a sweep direction of 1..4.
                            startSweep(1 + (random.nextInt() & 3));
                            sweepTimer = randomRange(sweepDelayMin, sweepDelayMax);
                        }
                        switch (dropState) {
                            case 0:
                                // The cursor first rises at full speed, without frameTime scaling,
                                // until it is above maxCursorY and inside the clamp range.
                                velocityY = -cursorSpeedLimit;
                                cursorY += velocityY;
                                playerY = (cursorY >> 8) + gridTop;
                                if (cursorY < maxCursorY) {
                                    dropState = 1;
                                }
                                break;
                            case 1:
                                {
                                    int keys = ((GameCanvas) game).pressedKeys & 0x1e154;
                                    // Rates are given per 50 of frameTime, so frameTime 25 applies
                                    // half of each.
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
                                    // Friction acts toward zero, and the speed is clamped before
                                    // jitter is added, so velocity can exceed cursorSpeedLimit by
                                    // up to jitter.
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
                                    // cursor keeps 8 fractional bits, as cursorX >> 8 for playerX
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
                                    playerX = cursorX >> 8;
                                    playerY = (cursorY >> 8) + gridTop;
                                    int cell;
                                    // A cell with state 0 starts a drop into it. Otherwise a cell
                                    // with 0x40 pushes the cursor in the sweep direction.
                                    if ((cell = cellAt(playerX, playerY - gridTop)) < cellCount) {
                                        if (cellState[cell] == 0) {
                                            dropState = 2;
                                            dropTimer = 0;
                                            startAnim(7, false);
                                            dropStartX = playerX;
                                            dropStartY = playerY;
                                            beginDrop(cell);
                                        } else if ((cellKind[cell] & 0x40) != 0) {
                                            // Moving cells carry the cursor along with the sweep.
                                            int push = (conveyorSpeed * frameTime << 7) / 176;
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
                                        if (isCursorNear(cellToX(targetCell - targetRow * gridColumns), cellToY(targetRow) + gridTop)) {
                                            setCellMode(targetCell, 0);
                                            int nextSlot;
                                            // This is (selectedSlot + 1) & 7, so slots cycle
                                            // through 0..7, and each wrap to 0 refills nodeCells
                                            // 0..7 before slot 0 is selected.
                                            if ((nextSlot = selectedSlot + 1 & 7) == 0) {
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
                                            points += cellPoints;
                                            pointFlash = 5;
                                            setScoreAndNotify(points, 3);
                                            // startDelay is used up before elapsed grows, so
                                            // adding to it gives time back. Example: timeBonus
                                            // 3000 with bonusDecay 80 grants 3000, then 2400, then
                                            // 1920.
                                            startDelay += timeBonus;
                                            timeBonus = timeBonus * bonusDecay / 100;
                                        }
                                        if (markerHeld && isCursorNear(popupX + popupOffsetX, popupY + popupOffsetY + gridTop)) {
                                            addPopup(popupX, popupY);
                                            markerHeld = false;
                                        }
                                    }
                                    break;
                                }
                            case 2:
                                dropTimer += frameTime;
                                playerX = GameMenu.interpolate(dropStartX, dropEndX, dropTimer, dropTime, 3);
                                playerY = GameMenu.interpolate(dropStartY, dropEndY, dropTimer, dropTime, 3);
                                if (dropTimer >= dropTime) {
                                    finishDrop();
                                }
                                break;
                            default:
                                break;
                        }
                        if (elapsed >= markers[markerIndex]) {
                            boolean wasHeld = markerHeld;
                            markerHeld = (markerIndex & 1) == 0;
                            markerIndex++;
                            if (markerHeld && !wasHeld) {
                                int row = targetCell / gridColumns;
                                // nodeCells[8] is a separate slot for the bonus cell, filled when
                                // a marker window opens.
                                storeNearestNode(8, targetCell - row * gridColumns >= gridColumns >> 1 ? 1 : 2, row >= gridRows >> 1 ? 1 : 2);
                                bonusCell = nodeCells[8];
                                int bonusRow = bonusCell / gridColumns;
                                popupX = cellToX(bonusCell - bonusRow * gridColumns) - popupOffsetX;
                                popupY = cellToY(bonusRow) - popupOffsetY - 14;
                            } else if (wasHeld && !markerHeld) {
                                spawnMany(popupX, popupY);
                            }
                        }
                        // Time up waits for a drop in progress to finish.
                        if (timeUp && dropState != 2) {
                            score = points;
                            if (markerHeld) {
                                spawnMany(popupX, popupY);
                            }
                            endRound();
                        }
                    } else if (roundState >= 6) {
                        // After play, a downward sweep starts once the player is high enough.
                        // Moving cells then carry the cursor down without the 128/176 scale, and
                        // velocityY is kept non-negative so the cursor only falls.
                        if (sweepDirection == 0 && playerY < sidePanelShownY + (gridTop << 1)) {
                            startSweep(2);
                        }
                        int cell;
                        if ((cell = cellAt(playerX, playerY - gridTop)) >= 0 && cell < cellCount && sweepDirection == 2
                                && (cellKind[cell] & 0x40) != 0) {
                            cursorY += conveyorSpeed * frameTime;
                            velocityY += cursorFriction * frameTime / 50;
                        }
                        if (velocityY < 0) {
                            velocityY = 0;
                        }
                        cursorY += velocityY;
                        playerY = (cursorY >> 8) + gridTop;
                    }
                    updateSprites();
                    // waveIndex advances on every call, also outside play.
                    if (++waveIndex >= waveTable.length) {
                        waveIndex = 0;
                    }
                    break;
                }
            case 8:
            case 9:
                updateState();
                break;
            case 10:
                {
                    if (playing) {
                        if (!timeUp) {
                            if (((GameCanvas) game).isKeyHeld(pumpKey)) {
                                // Each held frame adds push * 50 >> 6 whatever frameTime is, and
                                // the push is larger the lower the gauge. Example: base 100 and
                                // extra 200 at 2500 of 10000 give push 250, which adds 195.
                                int push = pumpBase + pumpExtra * (powerMax - gaugeValue) / powerMax;
                                gaugeValue += push * 50 >> 6;
                                if (gaugeValue > powerMax) {
                                    gaugeValue = powerMax;
                                }
                            }
                            if (boostState == 2 && ((GameCanvas) game).isKeyHeld(131072)) {
                                boostState = 1;
                                boostTimer = 0;
                                ((GameCanvas) game).setScene(0);
                            }
                            gaugeValue -= powerDecay * frameTime >> 6;
                            if (gaugeValue < 0) {
                                gaugeValue = 0;
                            }
                            boost: {
                                if (boostState == 1) {
                                    boostTimer += frameTime;
                                    // Several intervals may pass in one frame, each applying one
                                    // charge, and the leftover boostTimer carries over.
                                    // boostCharges must be at least 1 at the start, since the loop
                                    // ends only when it reaches exactly 0.
                                    do {
                                        if (boostTimer < boostInterval) {
                                            break boost;
                                        }
                                        boostTimer -= boostInterval;
                                        boostCharges--;
                                        boostDisplay--;
                                        gaugeValue += boostAmount;
                                    } while (boostCharges != 0);
                                    boostState = 0;
                                }
                            }
                            // Each change from off to on uses up one blink.
                            blinkTimer += frameTime;
                            if (blinkOn) {
                                if (blinkTimer > blinkOnTime) {
                                    blinkTimer = 0;
                                    blinkOn = false;
                                }
                            } else if (blinkTimer > blinkOffTime) {
                                blinkTimer = 0;
                                blinkOn = true;
                                if (--blinksLeft <= 0) {
                                    onBlinksUsedUp();
                                }
                            }
                        }
                        // The score is the gauge as a percentage of powerMax.
                        score = gaugeValue * 100 / powerMax;
                        setScoreAndNotify(score, 3);
                        if (timeUp) {
                            ((GameCanvas) game).setScene(0);
                            flashing = false;
                            if (score > 70) {
                                startAnim(8, true);
                            } else if (score > 40) {
                                startAnim(29, false);
                            }
                            endRound();
                        }
                    } else {
                        ((GameCanvas) game).clearKeys();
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
                                    // starCount, and at most one new star appears per call.
                                    if ((earned = modeTimer / 300) > starCount) {
                                        earned = starCount;
                                    }
                                    if (earned > starsShown) {
                                        starsShown++;
                                        int starY = bannerY + 78;
                                        // Stars sit 12 pixels apart around the centre. Example:
                                        // width 240 puts the third star at 114 plus half its frame
                                        // width.
                                        spawnEffect(0, (screenWidth - 12 >> 1) + (starsShown - 3) * 12 + (game.sprites[2].getFrameWidth(1) >> 1),
                                                starY + (game.sprites[2].getFrameHeight(1) >> 1), 0, 0);
                                        vibrate(100);
                                        // The shake lasts shakeTable.length calls and is counted
                                        // down even when not playing.
                                        shakeTimer = shakeTable.length;
                                    }
                                    // Once 2000 has passed, the confirm key is accepted.
                                    if (modeTimer >= 2000) {
                                        resultState = 2;
                                        ((GameCanvas) game).setLayer(6, 8);
                                    }
                                    break;
                                }
                            case 2:
                                if (((GameCanvas) game).isKeyHeld(135200)) {
                                    finished = true;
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
                            // revealTimer counts calls, not frameTime.
                            revealTimer++;
                            if (revealTimer >= revealTime) {
                                revealTimer = 0;
                                for (int cell = 0; cell < cellCount; cell++) {
                                    // When time runs out, every cell is uncovered at once and the
                                    // count is set to match.
                                    cellState[cell] &= ~0x400;
                                }
                                revealedCells = hiddenCells;
                                revealState = 3;
                            }
                            break;
                        case 3:
                            revealTimer++;
                            // The first call of state 3 arms waitForStartKey, which holds
                            // roundState 1 until the start key is pressed.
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
                                finished = true;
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
        if (gridMode) {
            // Uncover hidden cells at random in step with the reveal timer.
            if (gameMode == 15 && revealState == 0) {
                // Cells are uncovered in proportion to revealTimer: hiddenCells 40, revealTime 100
                // and revealTimer 25 want 10 uncovered. From a random cell the loop probes
                // forward, wrapping at cellCount, for up to target cells, and a miss retries from
                // a new random cell.
                int target = hiddenCells * revealTimer / revealTime;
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
            // Directions 1 and 3 step sweepLine down and stop below 0. Directions 2 and 4 step it
            // up and stop at gridRows or gridColumns. A step runs only once sweepClock reaches
            // 100.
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
                if (cellAnims[cell] != null) {
                    cellAnimDelay[cell] -= frameTime;
                    if (cellAnimDelay[cell] <= 0) {
                        // Animation data holds pairs of frame and delay.
                        int next = cellAnimFrame[cell] + 2;
                        int[] frames = cellAnims[cell];
                        if (next >= frames.length) {
                            next = 0;
                            if ((cellKind[cell] & 0x40) != 0) {
                                setCellMode(cell, 0);
                            }
                        }
                        cellAnimFrame[cell] = next;
                        cellAnimDelay[cell] = frames[next + 1] * 80;
                    }
                }
            }
        }
        // Messages time out only while flag 4 is set.
        if ((messageFlags & 4) != 0) {
            messageTimer -= frameTime;
            if (messageTimer <= 0) {
                clearMessage();
            }
        }
        if (markersOn) {
            for (int slot = 0; slot < 4; slot++) {
                if (flyTimers[slot] > 0) {
                    flyTimers[slot] -= frameTime;
                    if (flyTimers[slot] <= 0) {
                        flyTimers[slot] = 0;
                        // Each finished flight adds one boost charge.
                        boostCharges++;
                    } else {
                        // Flight progress 0..3072 over 800 ms along a four-point path.
                        int progress;
                        // flyTimers must start at 800 or below. The timer reaching zero is handled
                        // above, so progress stays below 3072 and segment is at most 2, which
                        // keeps segment + 1 inside the four-point path. Example: 400 left gives
                        // progress 1536, which is segment 1, 512 into it.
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
                        // The final position averages the three-segment path with a two-leg curve
                        // through the midpoint of points 1 and 2.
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
        computeDirection(GameMenu.frameTable[22], GameMenu.frameTable[23], resultPosX, resultPosY);
        // Play stops from the next call on; code after endRound in the same mode branch still runs
        // this frame.
        roundState = 5;
        stateTimer = 0;
        playing = false;
    }
}
