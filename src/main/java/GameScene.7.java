import javax.microedition.lcdui.Graphics;

public final class GameScene implements GameConstants, AnimData
{
    /////////////////////////////////////////////////////////////////
    //application

    private Game game;

    private static int flashTimer;

    private int[] colorTable;

    private int subState;

    private int phase;

    private int gap;

    /////////////////////////////////////////////////////////////////
    //timing & signals

    private int elapsed;

    private boolean active2;

    private boolean active3;

    private boolean heldButton = false;

    private boolean confirmed;

    private boolean levelUp;

    private int levelCounter;

    private int blinkTicks;

    private int blinkTimer = 0;

    private int frameCount;

    private int tickCount;

    private int holdTime;

    private int keyState;

    private int lastKey;

    private int pendingAction;

    /////////////////////////////////////////////////////////////////
    //assets

    private SpriteSheet numberSheet;

    private SpriteSheet bodySprite;

    private SpriteSheet effectLayer;

    private SpriteSheet effectSheet;

    /////////////////////////////////////////////////////////////////
    //screen

    private int stage;

    private int width;

    private int height;

    private int centerX;

    private int centerY;

    private int bannerY;

    private int cash;

    private int bonusState;

    private int bonusTimer;

    private int burnAmount;

    private int bobOffset;

    private int dialPhase;

    private int extraX;

    private int extraY;

    private int barX2;

    private int barY;

    private int textHeight;

    /////////////////////////////////////////////////////////////////
    //text

    private String label = null;

    private SpriteSheet glyphE;

    private SpriteSheet glyphF;

    private boolean useCosTable;

    /////////////////////////////////////////////////////////////////
    //anim

    private short[][] bodyFrames;

    private short[][] itemFrames;

    private short[][] animTable;

    private short[] curveTable;

    private int scriptPos;

    private int jumpPos;

    private int loopCount;

    private int currentTrack;

    private int[] trackSeq;

    private int trackPos;

    private int frameIndex2 = 0;

    private int itemFrame = 0;

    private int itemIndex = 0;

    private int palette2;

    private int[] branchTable = new int[8];

    private int branchCount;

    /////////////////////////////////////////////////////////////////
    //angle

    private int angle;

    private int angularVel;

    private int cosAngle;

    private int dirY;

    private int angleNow;

    private int[] ptX1;

    private int[] ptX2;

    private int[] ptY1;

    private int[] ptY2;

    private static int[] angleTable;

    /////////////////////////////////////////////////////////////////
    //coords

    private int posX;

    private int posY;

    private int drawX;

    private int drawY;

    private int freeOffX;

    private int freeOffY;

    private int freeScrnX;

    private int freeScrnY;

    private int lastAmount;

    private int progress = 50;

    private int waitTimer;

    private int bubbleX;

    private int bubbleY;

    private boolean showBubble;

    private int bubbleIndex;

    private int animId;

    private boolean repeat;

    private boolean freezeFlag = false;

    private static int dirX;

    private static int difficulty;

    private static int dirMode;

    /////////////////////////////////////////////////////////////////
    //score

    private int score;

    private int levelIndex;

    private boolean wasLow;

    private static int[] musicTracks;

    /////////////////////////////////////////////////////////////////
    //message

    private int msgX;

    private int msgY;

    private int flags;

    private int msgStyle;

    private int msgDuration;

    private String message;

    private boolean hasMessage = false;

    private boolean messageOn = false;

    private boolean messageCentered;

    /////////////////////////////////////////////////////////////////
    //other

    private int fxIndex;

    private boolean[] fxActive = new boolean[3];

    private int fxLoops;

    private int nextEvent;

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
        // Score is the absolute angular velocity as a percentage of frameTable[72]. n2 of 0 means
        // no track change and no message.
        setScoreAndNotify(Math.abs(angularVel) * 100 / Game.frameTable[72], 0);
    }

    private void initCosTables()
    {
        this.ptX1 = new int[19];
        this.ptY1 = new int[19];
        this.ptX2 = new int[19];
        this.ptY2 = new int[19];
        for (int i = 0; i < 19; ++i)
        {
            // Degrees are converted to a 4096-per-turn scale, e.g. 90 gives 1024. Adding 1024
            // turns the direction by a quarter.
            this.angle = (angleTable[i] << 12) / 360;
            updateAngle();
            int m1 = 6 * cosAngle, m2 = 6 * dirY, m3 = 12 * cosAngle, m4 = 12 * dirY;
            this.angle += 1024;
            updateAngle();
            int m5 = 3 * cosAngle, m6 = 3 * dirY;
            // The addition binds tighter than the shift, so the sum is scaled down by 1024 as a
            // whole. With cosAngle at 1024 and the side term at 0, ptX1 is 6. These tables are
            // indexed by itemIndex, so itemIndex must stay below 19 once useCosTable is set.
            ptX1[i] = m1 + m5 >> 10;
            ptY1[i] = m2 + m6 >> 10;
            ptX2[i] = m3 + m5 >> 10;
            ptY2[i] = m4 + m6 >> 10;
        }
        this.useCosTable = true;
    }

    private void setTrack(int n)
    {
        // Only a change of n re-points trackSeq. trackPos is kept, and nothing is loaded until
        // loadNextTrack is called.
        if (n != currentTrack)
        {
            currentTrack = n;
            trackSeq = AnimData.trackSequence;
        }
    }

    private void loadNextTrack()
    {
        // Running off the end wraps to the start. A negative entry is a loop count for the id
        // after it, so it must never be the last entry.
        if (trackPos >= trackSeq.length)
            trackPos = 0;
        loopCount = 1;
        animId = trackSeq[trackPos++];
        if (animId < 0)
        {
            loopCount = animId;
            animId = trackSeq[trackPos++];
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
        this.repeat = b;
    }

    private void resetAnimState()
    {
        scriptPos = 0;
        jumpPos = 0;
        branchCount = 0;
        freeOffY = 0;
        freeOffX = 0;
        freeScrnY = 0;
        freeScrnX = 0;
        freezeFlag = false;
        showBubble = false;
        // progress is the percentage along the effect line in paintSprites. Anim 9 always starts
        // at the far end.
        if (animId == 9)
        {
            this.progress = 100;
        }else{
            this.progress = randomRange(0, 100);
        }
    }

    private void updateScript()
    {
        int i;
        // lastAmount is a target posX, and -1 means none. Anim 2 runs until posX falls to the
        // target and anim 3 until it rises to it, then track 1 resumes. If posX already equals the
        // target under another anim, the target stays pending.
        if (lastAmount >= 0)
        {
            if (animId == 2)
            {
                if (posX <= lastAmount)
                {
                    setTrack(1);
                    loadNextTrack();
                    lastAmount = -1;
                }
            }else if (animId == 3)
            {
                if (posX >= lastAmount)
                {
                    setTrack(1);
                    loadNextTrack();
                    lastAmount = -1;
                }
            }else
            {
                if (posX < lastAmount)
                {
                    startAnim(3, true);
                }else if (posX > lastAmount)
                {
                    startAnim(2, true);
                }
            }
        }

        // startAnim zeroes waitTimer, so the next call reads the first step at once.
        waitTimer -= gap;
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
                if ((i = (int) curveTable[scriptPos++]) < 1000)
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
                    // Every command restarts the 80 wait, so the step just closed holds until gap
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
                            if ((j = (int) curveTable[scriptPos++]) != 1005)
                                branchTable[branchCount++] = j - 100;
                            else
                                last = true;
                        }while (!last);
                        break;

                        case 1006:
                        confirmed = true;
                        break;

                        case 1007:
                        freeOffX = (int) curveTable[scriptPos++];
                        freeOffY = (int) curveTable[scriptPos++];
                        break;

                        case 1008:
                        posX += curveTable[scriptPos++];
                        break;

                        case 1009:
                        posY += curveTable[scriptPos++];
                        break;

                        case 1010:
                        freezeFlag = true;
                        break;

                        case 1011:
                        freezeFlag = false;
                        break;

                        case 1012:
                        drawX += curveTable[scriptPos++];
                        break;

                        case 1013:
                        drawY += curveTable[scriptPos++];
                        break;

                        case 1014:
                        freeScrnX = (int) curveTable[scriptPos++];
                        freeScrnY = (int) curveTable[scriptPos++];
                        break;

                        case 1015:
                        bubbleX = drawX;
                        bubbleY = drawY;
                        bubbleIndex = itemIndex;
                        showBubble = true;
                        nextEvent = 1016;
                        blinkTimer = 5;
                        break;

                        case 1017:
                        case 1018:
                        nextEvent = i;
                    }
                    // A 1002 ends one pass. With repeat set it loops forever; otherwise loopCount
                    // counts passes, and -1 makes the next expired wait load a new track.
                    if (nextId != 0)
                    {
                        if (repeat)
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
                    if (nextState != 0 && branchCount > 0)
                    {
                        // An odd loopCount gives a random branch; an even one (negative included)
                        // always takes the first entry.
                        int n = 0;
                        if ((loopCount & 1) != 0)
                            n = randomRange(0, branchCount);
                        itemFrame = (int) branchTable[n];
                    }
                }
            }while (nextState == 0);
        }
    }

    private void paintSprites(Graphics g)
    {
        Profiler.startTimer(5);
        int fX = posX;
        int fY = posY + angleNow;
        // Body row layout: [0,1] is the pivot subtracted from the position, [2,3] the overlay
        // point, [4,5] the item anchor and [6,7] the far end of the effect line. A point of -1,-1
        // means it is absent.
        short[] a = bodyFrames[frameIndex2];
        short a2 = a[0];
        short a3 = a[1];
        bodySprite.paintFrame(g, fX - a2, fY - a3, frameIndex2, 0);
        int anctorX = a[2];
        int anctorY = a[3];
        if (anctorX != -1 || anctorY != -1)
        {
            anctorX += fX - a2;
            anctorY += fY - a3;
        }
        // While frozen, drawX/drawY keep their last values, so the item stays where it was
        // released instead of following the body.
        if (freezeFlag)
        {
            if (showBubble)
            {
                int halfWidth = numberSheet.getFrameWidth(bubbleIndex) >> 1;
                byte posxOffset = SpriteSheet.framePositions[palette2][bubbleIndex << 1];
                // The bubble shows only left of its own centre. laneTypes 0-3 then clip the item
                // so only the half past its centre on one side is drawn. The full-screen clip is
                // restored before anything else paints.
                g.setClip(0, 0, bubbleX + posxOffset + halfWidth, height);
                int buh = angleNow - bobOffset;
                numberSheet.paintFrame(g, bubbleX, bubbleY + buh, bubbleIndex, 0);
                byte itemX = SpriteSheet.framePositions[palette2][itemIndex << 1];
                byte itemY = SpriteSheet.framePositions[palette2][(itemIndex << 1) + 1];
                switch (AnimData.laneTypes[itemIndex])
                {
                    case 0: // '\0'
                    int halfHeight = numberSheet.getFrameHeight(itemIndex) >> 1;
                    g.setClip(0, drawY + itemY + halfHeight, width, height);
                    break;

                    case 1: // '\001'
                    halfWidth = numberSheet.getFrameWidth(itemIndex) >> 1;
                    g.setClip(0, 0, drawX + itemX + halfWidth, height);
                    break;

                    case 2: // '\002'
                    halfHeight = numberSheet.getFrameHeight(itemIndex) >> 1;
                    g.setClip(0, 0, width, drawY + itemY + halfHeight);
                    break;

                    case 3: // '\003'
                    halfWidth = numberSheet.getFrameWidth(itemIndex) >> 1;
                    g.setClip(drawX + itemX + halfWidth, 0, width, height);
                    break;
                }
                numberSheet.paintFrame(g, drawX, drawY, itemIndex, 0);
                g.setClip(0, 0, width, height);
            } else
            {
                numberSheet.paintFrame(g, drawX, drawY, itemIndex, 0);
            }
        } else
        {
            int manchorX = a[4];
            int manchorY = a[5];
            if (manchorX != -1 || manchorY != -1)
            {
                drawX = manchorX + fX - a2 + freeOffX;
                drawY = manchorY + fY - a3 + freeOffY;
                numberSheet.paintFrame(g, drawX, drawY, itemIndex, 0);
                int gX;
                int gY;
                if (useCosTable)
                {
                    int l1 = ptX1[itemIndex];
                    int j3 = ptY1[itemIndex];
                    int l3 = ptX2[itemIndex];
                    int j4 = ptY2[itemIndex];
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
                if (freeScrnY == 0)
                    drawEffect(g, gX, gY);
            }
        }
        // A non-zero freeScrnY moves the effect to a fixed offset from the body. A non-zero
        // freeScrnX alone does not.
        if (freeScrnY != 0)
            drawEffect(g, fX + freeScrnX, fY + freeScrnY);
        if (anctorX != -1 || anctorY != -1)
        {
            a = itemFrames[itemFrame];
            a2 = a[0];
            a3 = a[1];
            effectLayer.paintFrame(g, anctorX - a2, anctorY - a3, itemFrame, 0);
        }
        Profiler.stopTimer(5);
    }

    private void drawEffect(Graphics g, int j, int k)
    {
        effectSheet.paint(g, j, k, 1536);
    }

    private static void computeDirection(int n, int n2, int n3, int n4)
    {
        dirX = Game.interpolate(12, 65, n4 - n, n2 - n, 1);
        difficulty = Game.interpolate(12, 65, n3 - n, n2 - n, 1);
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
     * Draws four strips of thickness n5 inside the rectangle. n4 must be at least twice n5 for the
     * side strips to have height.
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
     * The panel is 72x54 with a 58x40 face at an offset of 7. n3 == 8 draws a seven-band gauge.
     * Otherwise three bands are drawn, and n3 0, 1 or anything else replaces the first, second or
     * third colour.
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
     * n3 is clamped to 59. The 7-wide base bar centred on it is trimmed so its left edge is never
     * before n + 11 and its right edge never past n + 61. For example, n3 12 draws from n + 11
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
            int g = game.messageTime;
            // The 90 applies to this message only; the previous messageTime is restored straight
            // after.
            game.messageTime = 90;
            game.setMessage(((TextSource) game).getText(param));
            game.messageTime = g;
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
            case 4:// '\004'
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

            case 5:// '\005'
            if (burnAmount > 500 && cash < 20)
            {
                n7 = 1;
                n6 = bannerY + 16 + 22;
                n9 = 1;
            }
            break;

            case 9:// '\t'
            n6 = posY;
            int j3 = game.items.size();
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
                n10 = barX2 - (Game.stringWidth(2, ((TextSource) game).getText(154)) >> 1);
                n10 -= 5;
                n6 = barY + 7 + 55 - textHeight - 3;
                n7 = n8 = 1;
            }
            break;

            case 10:// '\n'
            if (bonusState == 2 && bonusTimer > 0)
            {
                n7 = 1;
                n6 = centerY;
            }
            break;
        }
        if (n7 != 0)
        {
            int n = game.items.size();
            int n4 = n6;
            int n5 = 0;
            // Toggles every 500 units of elapsed to bounce the cursor.
            int n2 = elapsed / 500 % 2 != 0 ? 0 : 1;
            // With the cursor shown, the centred text shifts 5 right to make room.
            if (n8 != 0)
                n5 = 10;
            if (n > 0)
            {
                Game.selectFont(2);
                game.setFontStyle(0);
                int n3 = 0;
                for (int n11 = 0; n11 < n; ++n11)
                {
                    int j2;
                    if ((j2 = Game.stringWidth(2, (String) game.items.elementAt(n11))) > n3)
                        n3 = j2;
                    Game.drawText(g, (String) game.items.elementAt(n11), n10 + (n5 >> 1), n6, 17);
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
            // Bit 1 of n2 switches the music track; bit 2 posts a level-change message.
            if ((n2 & 1) != 0)
                setTrack(musicTracks[levelIndex]);
            if ((n2 & 2) != 0)
            {
                if (levelIndex != n3)
                {
                    n = 129 + levelIndex;
                    if (levelIndex > n3)
                    {
                        // Climbing out of level 0 after an earlier drop to it uses text 135.
                        // Falling from level 4 uses 134 instead of the level's own text.
                        if (wasLow && n3 == 0)
                            n = 135;
                    } else
                    {
                        if (n3 == 4)
                            n = 134;
                        if (levelIndex == 0)
                            wasLow = true;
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
        message = ((TextSource) game).getText(textId);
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

    private void resetPresses()
    {
        for (int i = 0; i < 3; ++i)
        {
            this.fxActive[i] = false;
        }
        fxIndex = 0;
        this.fxLoops = 0;
    }
}
