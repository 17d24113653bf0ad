/**
 * Game screen built over eight loading stages; the per-frame methods and release assume those
 * stages have run.
 */
public final class GameScene implements Screen, Updatable {
    private GameMenu game;

    private static int flashTimer;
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
    private boolean active;
    private boolean laneActive;
    private boolean crashed;
    private boolean finished2;
    private boolean active2;
    private int baseline;
    private int fadeLimit;
    private int cellHeight;
    private int cellWidth;
    private int gap;
    private int laneIndex;
    private int boardWidth;
    private int boardHeight;
    private int leftEdge;
    private int level;
    private int scrollEnd;
    private int percent;
    private int cameraY;
    private int gauge;
    private int gaugeSum;
    private int gaugeSamples;
    private int counter;
    private int frameTint;
    private String label = null;
    private String pendingLabel = null;
    private Sprite[] sprites = new Sprite[2];
    private Sprite[] bankB = new Sprite[3];
    private Sprite bannerSprite;
    private Sprite cannon;
    private Sprite[] bankC = new Sprite[2];
    private Sprite glyphB;
    private Sprite glyphA;
    private Sprite glyphC;
    private Sprite glyphD;
    private Sprite glyphE;
    private Sprite glyphF;
    private int width;
    private int height;
    private int mode;
    private int maxValue;
    private int minValue;
    private int clamped;
    private Sprite backdrop;
    private Sprite frame;
    private int[] barFlags;
    private int levelCounter;
    private Sprite hudLayer;
    private Sprite effectLayer;
    private Sprite effectSheet;
    private Sprite spriteF;
    private Sprite spriteG;
    private Sprite spriteH;
    private short[][] bodyFrames;
    private short[][] itemFrames;
    private short[][] animTable;
    private Sprite numberSheet;
    private int palette2;
    private static int panelWidth;
    private static int panelHeight;
    private int[] palette = new int[]{(int)0x3e1400, (int)0xa04500};
    private int[] paletteLow;
    private int[] paletteHigh;


    private int areaWidth;
    private int areaHeight;
    private int[] cache;


    private Sprite[] cacheA;
    private Sprite[] cacheB;


    private int[] activePalette;


    private int[] selectedPalette;

    /**
     * Runs one loading step; the stage number selects which values and
     * resources are set up. Errors are printed and otherwise ignored.
     *
     * @param stage the loading step (1-8)
     */
    public final void setupStage(int stage) {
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
                    this.maxValue = 0;
                    this.clamped = 0;
                    this.percent = 0;
                    this.paused = true;
                    this.mode = GameMenu.selectedMode + 2;
                    flashTimer = 0;
                    System.out.println(new StringBuffer().append("Trying tune: ").append(flashTimer).toString());
                    int nSongIndex = this.mode - 1;
                    this.laneActive = true;
                    this.minValue = 50000;
                    this.maxValue = 54000;
                    // The lower bound of 2 is applied before the comparison, so a maximum of 2 or
                    // less always yields 100 percent.
                    if (this.minValue < 2) {
                        this.minValue = 2;
                    }
                    this.clamped = this.minValue;
                    if (this.minValue >= this.maxValue) {
                        this.clamped = this.maxValue;
                        this.percent = 100;
                    } else {
                        // Integer division truncates: 50000 * 100 / 54000 gives 92, not 93.
                        this.percent = this.clamped * 100 / this.maxValue;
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
                    // nSongIndex is selectedMode + 1, so the three extra entries are added
                    // whenever selectedMode is 0 or more.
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
                    GameScene scene = this;
                    scene.activePalette = scene.palette;
                    // Modes below 4 use the low palette, the rest the high one.
                    if (scene.mode < 4) {
                        scene.selectedPalette = scene.paletteLow;
                    } else {
                        scene.selectedPalette = scene.paletteHigh;
                    }
                    GameScene target = scene;
                    target.areaHeight = 37;
                    target.areaWidth = GameCanvas.screenHeight - target.areaHeight - 20;
                    // 37 * 3 >> 2 is 111 / 4 = 27, so frameTick is areaWidth + 27; with a screen
                    // height of 320 that is 263 + 27 = 290.
                    GameMenu.frameTick = target.areaWidth + (target.areaHeight * 3 >> 2);
                    target.loadLevel(target.selectedPalette);
                    this.initSlots();
                    break;
                }
                case 3: {
                    GameScene scene = this;
                    this.spriteF = Sprite.createSpriteWithFlags(5, 32);
                    this.spriteF.applyCommands();
                    this.spriteG = Sprite.createSpriteWithFlags(6, 32);
                    this.spriteG.applyCommands();
                    this.spriteH = Sprite.createSprite(7);
                    this.spriteH.applyCommands();
                    scene = this;
                    this.hudLayer = this.spriteF;
                    scene.effectLayer = scene.spriteG;
                    scene.effectSheet = scene.spriteH;
                    scene.bodyFrames = Updatable.BODY_FRAMES;
                    scene.itemFrames = Updatable.ITEM_FRAMES;
                    scene.animTable = Updatable.ANIM_TABLE;
                    break;
                }
                case 4: {
                    GameScene scene = this;
                    this.palette2 = 8;
                    scene = this;
                    scene.numberSheet = Sprite.createSpriteWithFlags(8, 32);
                    scene.numberSheet.applyCommands();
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
    public final void refresh() {
        // The game object has to be a GameCanvas at runtime, or this cast throws.
        GameCanvas canvas = (GameCanvas) game;
        canvas.resetKeys(0, 8);
        // The state is advanced before the tick, so the tick draws the new state.
        this.advanceState();
        this.tick();
    }

    /**
     * When the canvas flag is set and the scene is still marked paused,
     * stops the canvas once and records the time.
     */
    private void stopTimer() {
        // Cleared first, so lastTickTime stays 0 unless this call actually halts the canvas.
        this.lastTickTime = 0L;
        if (GameCanvas.pauseEnabled) {
            // paused works as a one-shot flag: stage 1 sets it, and the first halt clears it.
            if (!this.paused) {
                return;
            }
            ((GameCanvas) this.game).setActive(false);
            ((GameCanvas) this.game).halt();
            this.paused = false;
            this.lastTickTime = System.currentTimeMillis();
        }
    }

    /**
     * Releases all resources held by the scene and drops the reference to the game.
     */
    public final void release() {
        ((GameCanvas) this.game).setActive(false);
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
        GameScene scene = this;
        // These ids match the sheets created in stage 3, and palette2 is the number sheet id 8
        // from stage 4.
        Sprite.releaseFrame(5);
        Sprite.releaseFrame(6);
        Sprite.releaseFrame(7);
        if (scene.palette2 >= 0) {
            Sprite.releaseFrame(scene.palette2);
        }
        scene.spriteF = null;
        scene.spriteG = null;
        scene.spriteH = null;
        scene.hudLayer = null;
        scene.effectLayer = null;
        scene.effectSheet = null;
        scene.numberSheet = null;
        scene.bankC[0] = null;
        scene.bankC[1] = null;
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
    public final void setVolume(int vol) {
        this.cols = vol;
        // Only the upper bound is enforced, so negative values are stored unchanged.
        if (this.cols > 250) {
            this.cols = 250;
        }
        // Alternates between 0 and 1 on each call.
        this.frameTint = this.frameTint + 1 & 1;
        if (this.active) {
            GameScene scene = this;
            scene.label = null;
            scene.pendingLabel = null;

            scene = this;
            // Requires stages 3 and 4 to have run, because these sheets are created there.
            scene.hudLayer.setFrameCacheSize(0);
            scene.effectLayer.setFrameCacheSize(0);
            scene.numberSheet.setFrameCacheSize(0);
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
                    this.game.saveAndReturn();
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
}
