import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScene implements GameConstants, Screen {
    private Game game;
    private boolean paused;
    private long lastTime;
    private int[] params;
    private int state;
    private int nextState;
    private int tick;
    private int score;
    private int level;
    private int lives;
    private boolean finished;
    private boolean ready;
    private int timer;
    private int menuIndex;
    private int menuCount;
    private int messageTimer;
    private int bonus;
    private int combo;
    private String message = null;
    private Sprite[] sprites = new Sprite[2];
    private Sprite[] bankB = new Sprite[3];
    private Sprite bannerSprite;
    private Sprite[] bitmaps = new Sprite[4];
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
    private int collTile;
    private int rowBand;
    private int effectTick;
    private int[] columnX;
    private int combinedSize;
    private int[] slotCount;
    private int[] slotFrame;
    private int[] slotX;
    private int[] slotY;
    private int[] slotDx;
    private int[] slotDy;
    private int[][] slotScripts;
    private int[] slotRepeat;
    private int[] slotSleep;
    private Sprite[] slotSprites;
    private boolean[] slotBig;
    private int nextEvent;
    private int[] cooldowns = new int[4];
    private int[][] pathX = new int[4][4];
    private int[][] pathY = new int[4][4];
    private int[] cellState;
    private int[] spriteSizes;
    private int areaWidth;
    private int areaHeight;
    private int entryCount;
    private int[] cache;
    private Sprite[] cacheA;
    private Sprite[] cacheB;
    private int colStride;

    // 初始化特效槽位
    private void initEffects() {
        combinedSize = areaWidth + areaHeight;
        // Six columns width/6 apart are centred on centerX: width 240 with centerX 120 gives 20,
        // 60, 100, 140, 180 and 220.
        columnX = new int[6];
        int colStep = width / 6;
        for (int i = 0; i < 6; i++) {
            columnX[i] = centerX + colStep * i - (colStep * 5 >> 1);
        }
        slotCount = new int[16];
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
            slotCount[i] = -1;
        }
        effectTick = 0;
        nextEvent = 0;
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
            if (slotCount[i] < 0) { slot = i; break; }
            if (slotCount[i] > maxCount) { maxCount = slotCount[i]; slot = i; }
            i++;
        }
        
        slotScripts[slot] = eventScripts[event];
        // Frame -1 means no frame yet; the script's first frame value sets it.
        slotFrame[slot] = -1;
        slotCount[slot] = 0;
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
        int n = nextEvent;
        // Only one pending event is handled per update and then cleared. Codes other than 1016 to
        // 1018 are dropped.
        if (n != 0) {
            switch (n) {
                case 1016:
                    vibrate(100);
                    spawnEffect(25, collTile + 48, rowBand + colStride, 0, 0);
                    break;
                case 1017: startEffect(24); break;
                case 1018: startEffect(23); break;
            }
            nextEvent = 0;
        }
        
        for (int slot = 0; slot < 16; slot++) {
            if (slotCount[slot] < 0) continue;
            
            // A sleeping slot neither runs its script nor moves; 5011 with N skips the next N
            // updates.
            if (slotSleep[slot] > 0) { slotSleep[slot]--; continue; }
            
            // 脚本指令解释循环
            int ip = slotCount[slot];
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
                    case 5008: slotX[slot] = columnX[script[ip++]]; slotY[slot] = combinedSize; break;
                    // The child starts with this slot's position and speed.
                    case 5002: spawnEffect(script[ip++], slotX[slot], slotY[slot], slotDx[slot], slotDy[slot]); break;
                    case 5011: slotSleep[slot] = script[ip++]; wait = true; break;
                    case 5009: wait = true; break;
                }
            }
            
            // 脚本执行完毕后，回写 IP
            slotCount[slot] = ip;
            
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
                slotCount[slot] = -1;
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

    private void drawFrame(Graphics g, int angle, int cx) {
        // 用第一个精灵绘制
        sprites[0].draw(g, angle, cx, 0);
    }

    private int counter;
    private int dropped; // 所有槽位都占用时被丢弃的弹出次数

    private void addPopup(int value, int id) {
        // 查找空槽
        counter++;
        int slot = 0;
        
        // Up to four popups can be live. A slot is free while its cooldown is 0 and gets 800 when
        // taken. With all four busy, the popup is only counted in dropped.
        while (slot < 4) {
            if (cooldowns[slot] == 0) break;
            if (slot == 3) { dropped++; return; }
            slot++;
        }
        
        cooldowns[slot] = 800;
        // Bit 0 is set right of centerX and bit 1 below centerY; equal values count as left or
        // top. Both bottom quadrants share one path.
        int dir = 0;
        if (value > centerX) dir++;   // 右半屏
        if (id > centerY) dir += 2;   // 下半屏
        
        pathX[slot][0] = value;
        pathY[slot][0] = id;
        
        // One margin of width/8 is used on both axes.
        int margin = width >> 3;
        switch (dir) {
            case 0: pathX[slot][1] = width - margin; pathY[slot][1] = margin; pathX[slot][2] = margin; pathY[slot][2] = height - margin; break;
            case 1: pathX[slot][1] = margin;         pathY[slot][1] = height - margin; pathX[slot][2] = margin; pathY[slot][2] = margin; break;
            case 2:
            case 3: pathX[slot][1] = width - margin; pathY[slot][1] = margin; pathX[slot][2] = margin; pathY[slot][2] = margin; break;
        }
        
        // 终点纵坐标随弹出次数递减
        pathY[slot][3] = baseTimer - (counter - 1) * 3;
        // counter grows on every call, dropped or not, so the third call stores baseTimer - 6.
        pathX[slot][3] = baseSpeed;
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

    private int baseSpeed;
    private int baseTimer;
    private int gridCols, gridRows, cellCount, tileTotal;
    private int[] cellX, cellY;
    private int[][] animFrames;            // 2D 数组 — 动画帧序列
    private int[] frameDelays;              // 每个单元格的帧延迟计数器
    private int[] frameIndex;               // 每个单元格的当前帧位置
    private int[] cellKind;                 // 砖块类型（低 3 位）及状态标志

    private int gridLeft, gridOriginY, scrollDir, scrollSteps, scrollTimer;

    private void buildBoard(int fillPct) {
        // 按屏幕尺寸计算网格尺寸
        int cellH = height / 18;
        // cellH and cellW are counts of 18 px rows and 14 px columns, not pixel sizes. tileTotal
        // is always at least 1, and fillPct 100 fills every cell.
        int cellW = width / 14;
        
        // 按填充百分比计算所需砖块数
        tileTotal = 1 + (fillPct * (cellW * cellH - 1)) / 100;
        
        // 缩小较长的一边，直到密度足够
        while (tileTotal * 100 / (cellW * cellH) <= 75) {
            // The longer side shrinks (width on ties) until more than 75 % of cells hold tiles,
            // stopping before a step would pass 90 %. At 240x320 and fillPct 50, 17x17 cells give
            // 145 tiles, and the grid ends at 13 columns by 14 rows, 79 % full.
            int w = cellW >= cellH ? cellW - 1 : cellW;
            int h = cellW >= cellH ? cellH : cellH - 1;
            if (tileTotal * 100 / (w * h) > 90) break;
            cellW = w;
            cellH = h;
        }
        
        gridRows = cellH;
        gridCols = cellW;
        cellCount = gridRows * gridCols;
        
        // 初始随机放置 — 循环直到连通率 >= 2/3
        int selectCount;
        // The board is rebuilt until at least two thirds of the tiles, rounded, are reached: 145
        // tiles need 2*146/3 = 97. With the test off, selectCount equals tileTotal, which always
        // passes, so the loop runs once.
        do {
            // Tile values cycle 1..4, so each appears tileTotal/4 times, give or take one; the
            // other cells stay 0, meaning empty.
            cellState = new int[cellCount];
            
            // 顺序填充，循环类型 — 使每种类型数量相等
            for (int i = 0; i < tileTotal; i++) cellState[i] = (i & 3) + 1;
            shuffle(cellState);
            
            // 若连通率测试未启用，则快速继续
            if (fillPct >= Game.frameTable[117]) {
                // 确保底部区域的格子非空（与上方的非空格交换）
                int zeroCount = (gridRows - 2) * gridCols - 2;
                // zeroCount is the first index that must hold a tile: the last two cells of row
                // gridRows-3 plus both bottom rows. An empty one takes a random tile from above,
                // which is then emptied, so the count stays tileTotal.
                for (int i = zeroCount; i < cellCount; i++) {
                    if (cellState[i] == 0) {
                        int s;
                        do { s = randomRange(0, zeroCount); } while (cellState[s] == 0);
                        cellState[i] = cellState[s];
                        cellState[s] = 0;
                    }
                }
                
                // 轮换中间几个格子的内容
                int ci = (gridRows - 3) * gridCols + (gridCols >> 1);
                // The four values rotate: ci takes zeroCount's, zeroCount takes ci-1's, ci-1 takes
                // zeroCount+1's, and zeroCount+1 takes the old ci.
                int temp = cellState[ci];
                cellState[ci] = cellState[zeroCount];
                cellState[zeroCount] = cellState[ci - 1];
                cellState[ci - 1] = cellState[zeroCount + 1];
                cellState[zeroCount + 1] = temp;
                
                // 在最底行中间找一个非空格作为搜索起点
                ci = (gridRows - 1) * gridCols + (gridCols >> 1);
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
                    for (int r = gridRows - 1; r >= 0; r--) {
                        for (int c = 0; c < gridCols; c++) {
                            int idx = r * gridCols + c;
                            if ((cellState[idx] & 0x200) != 0) {
                                cellState[idx] &= ~0x200;
                                if (c < gridCols - 1) { if (resp(idx + 1)) { selectCount++; changed = true; } }
                                if (r < gridRows - 1) { if (resp(idx + gridCols)) { selectCount++; changed = true; } }
                                if (c > 0)    { if (resp(idx - 1)) { selectCount++; changed = true; } }
                                if (r > 0)    { if (resp(idx - gridCols)) { selectCount++; changed = true; } }
                            }
                        }
                    }
                } while (changed);
            } else {
                selectCount = tileTotal;
            }
        } while (selectCount < ((tileTotal + 1) << 1) / 3);
        
        // 清除边缘格子的 0x100 标志
        if (fillPct >= Game.frameTable[117]) {
            // The 0x100 reach flag stays set elsewhere. It is cleared on the left column from row
            // gridRows/3 down, on column 1 of the two bottom rows, on the two top rows and on the
            // whole right column.
            for (int r = gridRows / 3; r < gridRows; r++) {
                cellState[r * gridCols] &= ~0x100;
            }
            cellState[(gridRows - 1) * gridCols + 1] &= ~0x100;
            cellState[(gridRows - 2) * gridCols + 1] &= ~0x100;
            for (int i = 0; i < (gridCols << 1); i++) {
                cellState[i] &= ~0x100;
            }
            for (int r = 0; r < gridRows; r++) {
                cellState[r * gridCols + gridCols - 1] &= ~0x100;
            }
        }
        
        // 计算屏幕居中位置和逐格偏移
        cellX = new int[cellCount];
        cellY = new int[cellCount];
        // Vertical centring counts gridRows-2 gaps of 18 px, so the block sits 9 px below true
        // centre.
        gridLeft = (width - (gridCols - 1) * 14) >> 1;
        gridOriginY = (height - (gridRows - 2) * 18) >> 1;
        
        int idx = 0;
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridCols; c++) {
                // Jitter moves x by -2..+1 and y by 0..7.
                cellX[idx] = gridLeft + c * 14 - 2 + (random.nextInt() & 3);
                cellY[idx] = gridOriginY + r * 18 + (random.nextInt() & 7);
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
        
        animFrames = new int[cellCount][];
        frameDelays = new int[cellCount];
        frameIndex = new int[cellCount];
        cellKind = new int[cellCount];
        
        // 计算每种类型的数量，并打乱填充
        int c1 = (percent3 * tileTotal) / 100;
        // The pool length equals the number of non-empty cells from buildBoard, so p never passes
        // its end. With tileTotal 145, percent3 10 and percent2 30, there are 14 of type 3, 43 of
        // type 2 and 88 of type 1.
        int c2 = (percent2 * tileTotal) / 100;
        int c3 = tileTotal - c2 - c1;
        
        int[] pool = new int[tileTotal];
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
        while (cell < cellCount) {
            if (cellState[cell] != 0) {
                int type = pool[p++];
                cellKind[cell] = type;
                setCellMode(cell, 0);
            }
            cell++;
        }
        
        scrollDir = 0;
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
                animFrames[cell] = seq;
                // Sequences hold pairs of frame and delay, so the start is a random entry forced
                // even. With 8 entries and a random byte of 200, 200*8>>8 = 6.
                int s = (random.nextInt() & 0xFF) * seq.length >> 8;
                // 帧位置对齐为偶数
                frameIndex[cell] = s & 0xFFFE;
                break;
            }
            case 0x10: animFrames[cell] = slideFrames;  frameIndex[cell] = 0; break;
            case 0x20: animFrames[cell] = sweepFrames; frameIndex[cell] = 0; break;
            case 0x40: animFrames[cell] = dropFrames;  frameIndex[cell] = 0; break;
        }
        
        // The delay is the pair's second value times a factor from 0 to 63, so it can be 0.
        frameDelays[cell] = animFrames[cell][frameIndex[cell] + 1] * ((10 + random.nextInt()) & 0x3F);
    }

    // 按方向开始扫除
    private void startSweep(int dir) {
        scrollDir = dir;
        // Direction 1 starts at the bottom row, 2 at the top row, 3 at the right column and 4 at
        // the left column. Other values only store scrollDir.
        switch (dir) {
            case 1: scrollSteps = gridRows - 1; sweepRow(); break;
            case 2: scrollSteps = 0; sweepRow(); break;
            case 3: scrollSteps = gridCols - 1; sweepColumn(); break;
            case 4: scrollSteps = 0; sweepColumn(); break;
        }
    }

    // 将第 scrollSteps 行的格子设为消除状态
    private void sweepRow() {
        for (int c = 0; c < gridCols; c++) {
            // setCellMode skips empty cells and cells already in a special state.
            setCellMode(scrollSteps * gridCols + c, 0x40);
        }
        scrollTimer = 0;
    }

    private void sweepColumn() {
        for (int r = 0; r < gridRows; r++) {
            setCellMode(r * gridCols + scrollSteps, 0x40);
        }
        scrollTimer = 0;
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
        int start = areaWidth + (areaHeight >> 1);
        
        // 确定条目数
        boolean done = false;
        // From index 4, data holds triples of kind, x and y, ended by a kind of 0. A positive kind
        // yields a normal and a mirrored entry, a negative one only the normal entry. This
        // counting pass must match the building pass below.
        int p = 4;
        entryCount = 0;
        while (!done) {
            int v = data[p];
            if (v == 0) { done = true; continue; }
            if (v > 0) entryCount += 2;
            else entryCount++;
            p += 3;
        }
        
        // 构建紧凑条目数据
        cache = new int[entryCount * 6];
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
        if (Config.supportsVibration && game.vibrationOn > 0) {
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
