/*
 * Runs gameplay as a set of static routines that an outer loop drives through update() and paint()
 * once per frame. While pendingLevel is -1, update() calls updateGameplay. That method first walks
 * runLoadStep through numbered setup steps until levelReady is set: bulk asset loading, level
 * parsing, the M3G world, actors, player and effects. After that it moves the player against the
 * level's wall boxes, eases the 2D follow camera and spawns particles. paint() matches this by
 * rendering the M3G world with per-object culling and then drawing the 2D HUD, or by drawing the
 * cutscene screen while pendingLevel holds a level. Positions, velocities and ratios are mostly
 * 10-bit fixed point (1024 means 1.0) and become floats only when handed to M3G nodes. All state
 * is in static fields shared by these paths, so the constructor has to run before the first update
 * or paint.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// GameScene.java — core gameplay: level loading, the per-frame game loop, camera, collision, HUD and cutscene dialogue.
public final class GameScene {
    /**
     * Running total of heap bytes consumed while placing level objects in loadLevel3D; nothing in
     * this class resets it, so it keeps growing across level loads.
     */
    static long memoryUsed;
    /**
     * Filled lazily by loadNode and indexed by the ids 0..25 that nodeFileName maps to model
     * files; created with 26 slots by load step 1 or loader state 90, whichever runs first.
     */
    static Node[] nodeCache;
    /**
     * Per cached node, the value getKeyframeDuration returned when the node was loaded, which is
     * -1 when no KeyframeSequence is reached.
     */
    static int[] nodeCacheIds;
    static FantasticFour app;
    static Graphics graphics;
    static Random random = new Random();
    /**
     * 256 random bytes filled once by the constructor; nextRandom and randomBelow read it in turn
     * through randomIndex masked to 0..255, so the same sequence repeats every 256 draws.
     */
    static byte[] randomTable = new byte[256];
    static int randomIndex;
    static int screenHeight;
    static int screenWidth;
    static int hudOriginX;
    static int hudOriginY;
    /**
     * View bounds in fixed-point world units, recomputed by followPlayer. The near set spans
     * exactly the visible half-width and half-height around the camera; the far set is that span
     * multiplied by viewScale. isInsideView tests only the far set.
     */
    static int farRightX;
    static int farLeftX;
    static int farMaxY;
    static int farMinY;
    static int nearRightX;
    static int nearLeftX;
    static int nearMaxY;
    static int nearMinY;
    /**
     * Multiplier for the far view bounds; followPlayer sets it to 3 while the player is in state 9
     * and to 2 otherwise.
     */
    static int viewScale = 2;
    static int currentLevel = 1;
    /**
     * -1 means gameplay. Any other value sends update and paint to the cutscene player, and
     * startCutscene uses it as an index into MenuScreen.levelIds.
     */
    static int pendingLevel = -1;
    /**
     * Chooses the cutscene script (3 and 4 have fixed names, 0..2 index cutsceneSuffixes) and what
     * endCutscene does when the script finishes.
     */
    static int pendingSceneType = 0;
    static boolean needsRedraw;
    /**
     * Remembers the previous frame's full-health state so updateGameplay changes the HUD soft-key
     * labels only on the frame where it flips.
     */
    static boolean healthFull = true;
    static boolean levelReady;
    static boolean timerRunning;
    /**
     * Remaining time in milliseconds; spawnRandomEnemies counts it down and drawHud formats it as
     * minutes and seconds.
     */
    static int timeLeft;
    static boolean objectiveActive;
    static int objectiveKind;
    static int objectiveTarget;
    static int objectiveProgress;
    static int actorCounter;
    /**
     * Time of the next screen-shake pulse reference; spawnRandomEnemies can set it up to 4 seconds
     * in the future to space the pulses randomly.
     */
    static long lastSpawnTime;
    /**
     * Frame counter for particle spawning; only every fourth value produces a particle.
     */
    static int spawnTick;
    static boolean spawnEnabled;
    static int targetIndex;
    static int spawnBurst;
    static int spawnLimit;
    static int difficultyLevel;
    static int roundDuration;
    static int pendingEvent;
    static int eventTimer;
    static int bonusIndex;
    static int frameCount;
    static int startX;
    static int startY;
    static int startHeading;
    static int inputHeading;
    static boolean spareFlagH;
    static boolean spareFlagI;
    static boolean spareFlagJ;
    static int spareCounterK;
    /**
     * Set by moveActor when a sideways overlap was resolved this call.
     */
    static boolean blockedX;
    static boolean blockedZ;
    static boolean spareFlagM;
    static int spareCounterL;
    static int spareCounterM;
    static int spareCounterN;
    /**
     * Set by moveActor whenever the actor's box touches any wall box, edges included, during the
     * last call.
     */
    static boolean collidedThisFrame;
    /**
     * Set to -3072 by load step 18. It is added to the player's vertical velocity during the
     * launch phase and, inside moveActor, adds an extra vertical term on long frames.
     */
    static int launchVelocity;
    static Actor player;
    static Actor focusActor;
    /**
     * Milliseconds left in the state 6/7 meter; playerHealth is derived from it as inputTimer /
     * 100, so 10000 maps to 100.
     */
    static long inputTimer;
    /**
     * Six projectile slots built in load step 16: slots 0..2 get flags 0 and are tested against
     * scene actors, slots 3..5 get flags 2 and only move and expire.
     */
    static Actor[] projectiles;
    static final int[] fixedScales = { 15360, 15360, 15360, 15360 };
    static final int[] fixedExtents = { 8192, 4096, 8192, 8192 };
    /**
     * Five slots whose positive type works as a lifetime counter: updateWorld moves them and
     * subtracts 8 per frame, and paintGame animates them while it stays above zero.
     */
    static Actor[] enemies;
    /**
     * Object actors from the level records followed by seven fixed actors; the last slot holds
     * type 90, then 91, 92, 93, 94, 95 and 97 going backwards.
     */
    static Actor[] sceneActors;
    static int actorCount;
    /**
     * Opaque black to start with; level records of kinds 3, 4 and 5 add the top five bits of a
     * red, green and blue value.
     */
    static int backgroundColor;
    /**
     * Four effect actors of type 93 that spawnEffect fires together and updateEffects plays once.
     */
    static Actor[] effectSprites;
    /**
     * The shake amount loses 1/2^zDecayShift of itself each frame, so with 3 it keeps 7/8 per
     * frame.
     */
    static int zDecayShift = 3;
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * Zoom distance in fixed point, kept within [minZoom, maxZoom] by followPlayer; both the 3D
     * camera's Z position and the culling tests derive their depth from it.
     */
    static int cameraDistance = 1024;
    /**
     * Screen pixels per world unit as a 10-bit fraction; worldToScreenX/Y multiply by it and
     * followPlayer derives it from cameraDistance and zoomFactor.
     */
    static int projectionScale;
    /**
     * Signed horizontal look-ahead added to the player's position to form the second camera point;
     * its sign follows the player's facing.
     */
    static int cameraLeadX;
    /**
     * Eased copy of cameraLeadX that updateCamera feeds into the 3D camera's aim.
     */
    static int cameraSwing;
    /**
     * Screen-width correction set in load step 18 as width / 176 in fixed point, so a
     * 176-pixel-wide screen gives 1024.
     */
    static int zoomFactor;
    /**
     * Vertical shake strength; followPlayer applies it only while it stays above 1024 and decays
     * it each frame.
     */
    static int shakeAmount = 0;
    /**
     * Zoom multiplier eased 40% per frame toward targetScale; 1024 leaves the fitted camera span
     * unchanged.
     */
    static int currentScale;
    static int baseScale;
    static int targetScale;
    static boolean scaleByVelocity;
    /**
     * Two (x, y) camera points: index 0 is the player with focusOffsetY, index 1 the player moved
     * by cameraLeadX with aimOffsetY.
     */
    static int[] cameraPoints = new int[4];
    /**
     * Flat level layout read by parseLevelData: five header counts, then triples for the first
     * section, then object records of levelData[4]/4 ints each, then wall boxes of four
     * fixed-point values each.
     */
    static int[] levelData;
    /**
     * Start of the triple section; objectsOffset and wallsOffset are derived from the header
     * counts and are recomputed whenever a level is parsed.
     */
    static int sectionAOffset;
    static int objectsOffset;
    static int wallsOffset;
    static int debugMode;
    /**
     * Byte-coded cutscene script: opcode 0 selects a speaker slot, 1 and 2 pick a title line and a
     * subtitle by two-byte string index, 3 sets the speaker side, 4 waits for a key and 5 ends.
     */
    static byte[] scriptData;
    static int scriptPos;
    /**
     * Sixteen portrait slots indexed by the operand of opcode 0; startCutscene loads each used
     * slot once before the first line shows.
     */
    static AssetLoader[] dialogSlots;
    /**
     * Model names loaded into dialogSlots, indexed by the slot byte of opcode 0, so scripts can
     * use slots 0..8 only.
     */
    static String[] portraitNames = { "f_head_a", "h_head_a", "i_head_a", "t_head_a", "d_head_a", "j_head_a", "bax", "ship", "group" };
    static AssetLoader currentSpeaker;
    static String currentLine;
    static String subtitleText;
    static int speakerSide;
    static String timerText;
    static int timerWidth;
    static int timerHeight;
    static String objectiveLabel;
    static int objectiveLabelWidth;
    static int objectiveTextHeight;
    static boolean speechActive;
    static Actor speechActor;
    static boolean recoveringFromHit;
    static boolean launchActive;
    static long eventStartTime;
    static int speechIndex;
    /**
     * Second HUD bar value; load steps and the cheat bit 4 set it to 100, and drawHud draws its
     * empty part growing from x 93.
     */
    static int displayedHealth;
    static int spareLimit = 50;
    /**
     * HUD health 0..100; it drives the flashing bar and the soft-key label switch at exactly 100.
     */
    static int playerHealth = 0;
    /**
     * Cycles 0, 1, 2 each time a player projectile ends.
     */
    static int comboIndex = 0;
    static int panelWidth = 100;
    /**
     * Highest upward overlap moveActor will climb onto instead of stopping; 0xc800 is 50 whole
     * units in 10-bit fixed point.
     */
    static int stepLimit = 0xc800;
    static int defaultScale = 1024;
    /**
     * Operand byte count for opcodes 0..5; a script walker advances by this plus one for the
     * opcode byte.
     */
    static final byte[] scriptOpSizes = { 1, 2, 2, 1, 0, 0 };
    static int subtitleCameraY = 0;
    /**
     * Base look-ahead fed into cameraLeadX; 184320 is 180 units. A level record of kind 1 replaces
     * it with its first parameter, and a zero there becomes 100.
     */
    static int cameraBaseOffset = 184320;
    /**
     * Vertical offsets of the two camera points; 0x32000 is 200 units, and followPlayer rewrites
     * both every frame from the player's state and level.
     */
    static int focusOffsetY = 0x32000;
    static int aimOffsetY = 0x32000;
    /**
     * Numerator for projectionScale: 0xc800 (50 units) divided by cameraDistance gives the pixel
     * scale before zoomFactor.
     */
    static int projectionBase = 0xc800;
    /**
     * With scaleByVelocity on, the player's faster velocity axis is multiplied by 2048/1024 = 2
     * and added to the look-ahead.
     */
    static int speedScaleFactor = 2048;
    /**
     * Zoom limits: 0x12c00 is 75 units and 0x271000 is 2500 units.
     */
    static int minZoom = 0x12c00;
    static int maxZoom = 0x271000;
    /**
     * Suffix appended to a level cutscene name for pendingSceneType 0, 1 and 2.
     */
    static String[] cutsceneSuffixes = { "i", "s", "f" };
    /**
     * Texture archive entries; their order is the texture index that modelIndexByType refers to.
     */
    static final String[] textureFileNames = { "a_f4tex1", "a_f4tex2", "a_f4tex3", "a_characters" };
    static World world;
    static Camera camera;
    static Light light;
    /**
     * One template Group per model name, rebuilt in loadLevel3D and cleared in load step 0.
     */
    static Group[] modelGroups;
    static Background background;
    /**
     * Texture index for each model, read from the model file by loadModelHash.
     */
    static int[] modelIndexByType;
    static boolean showLayerA = true;
    static boolean showLayerB = true;
    /**
     * The object arrays alias the current level's rows of the level tables; loadLevel3D sets them
     * and culling reads them.
     */
    static int[] objectX;
    static int[] objectY;
    static int[] objectZ;
    static int[] objectYaw;
    static int[] objectModelIndex;
    static int[] objectScaleX;
    static int[] objectScaleY;
    static int[] objectScaleZ;
    /**
     * Five values per object taken from levelFlags2..6 and passed unchanged to isPathClear.
     */
    static int[] objectRangeA;
    static int[] objectRangeB;
    static int[] objectRangeC;
    static int[] objectRangeD;
    static int[] objectRangeE;
    /**
     * One placed Group per level object, parallel to objectX.
     */
    static Group[] levelNodes;
    /**
     * Level files name models by the String.hashCode of these names; readLevel turns each hash
     * into an index into this array.
     */
    static final String[] modelNames = { "backgroundcity", "bannister", "bed", "bench", "bigwin", "blackpiece", "boiler", "boileroom", "boarder", "bridge", "ceilingfloor", "ceilingpiece", "cobbledpave", "computer", "crate", "curtain", "doom", "doomconsole", "doomcornbl", "doomcornbr", "doomcorntl", "doomcorntr", "doomdoor", "doomgirder", "doomlight", "doomopenwall", "doompillar", "doomshaft", "doomwall", "doomwallcomp", "doomwallend", "dooropen", "farbuildingscraper", "farbuildingsky", "farstreet", "girder", "grassplain", "hazard", "hospdoor", "hospwall", "hospwin", "labdoor", "labopen", "labroom", "labscreen", "labwall", "lift", "liftshaft", "light", "litgirder", "lobbychair", "lobbydesk", "lobbyfloor", "lobbygirderm", "lobbypillar", "lobbyplant", "lobbyroof", "lobbysky", "lobbysofa", "lobbystairs", "lobbyvase", "lockers", "medical", "parcels", "pc", "pipe", "planet", "planstars", "radiation", "rail", "recorder", "rivets", "screen", "spacedoor", "spacend", "spacescreen", "spacetube", "spacewall", "sprinkler", "stars", "storedoor", "stucco", "sun", "sunrisesky", "sunsetbuilding", "sunsetbuildings", "sunsetrooftop", "wallend", "waredoor", "warewall", "water", "waterbluey", "watermac" };
    /**
     * hashCode of each modelNames entry, filled by loader state 40 and searched by readLevel.
     */
    static int[] modelHashes = new int[modelNames.length];
    static Actor secondaryActor;
    /**
     * Per section of the current level, a [start, end) range of object indexes; renderLevelMap
     * culls one section per call.
     */
    static int[][] sceneRanges;
    /**
     * Reused for every camera update so no matrix objects are allocated per frame.
     */
    static Transform cameraTransform = new Transform();
    static float[] cameraMatrix = new float[16];
    static int renderCount;
    static boolean cameraReset = false;
    static int spareLimitB = 174080;
    static long frameDelta;
    static int loadStep = 0;
    /**
     * Quarter-wave table of 64 values ending at 1024 (1.0); sin() mirrors it over a 256-step
     * circle.
     */
    private static final short[] sinTable = { 0, 25, 50, 76, 101, 126, 151, 176, 201, 225, 250, 274, 299, 323, 346, 370, 394, 417, 440, 462, 485, 507, 529, 550, 571, 592, 612, 632, 652, 671, 690, 709, 727, 744, 761, 778, 794, 810, 825, 840, 854, 868, 881, 893, 905, 917, 928, 938, 948, 957, 966, 974, 982, 989, 995, 1000, 1006, 1010, 1014, 1017, 1020, 1022, 1023, 1024 };
    static int[] hudRectBack = { 0, 24, 5, 13 };
    static int[] hudRectTop = { 0, 24, 5, 13 };
    static int[] hudRectSide = { 0, 24, 5, 13 };
    static int[] hudRectWarnA = { 8, 26, 12, 12 };
    static int[] hudRectWarnB = { 8, 26, 12, 12 };
    static int[] playerRectIdle = { 0, 44, 22, 18 };
    static int[] playerRectRun = { 24, 44, 36, 37 };
    static int[] playerRectJump = { 62, 44, 38, 28 };
    static int[] enemyRectA = { 0, 0, 21, 21 };
    static int[] enemyRectB = { 21, 0, 28, 24 };
    static int[] enemyRectC = { 49, 0, 33, 24 };
    static int[] enemyRectD = { 83, 0, 31, 21 };
    static int[] enemyRectE = { 0, 0, 21, 21 };
    static int[] enemyRectF = { 21, 0, 28, 24 };
    static int[] enemyRectG = { 49, 0, 33, 24 };
    static int[] enemyRectH = { 83, 0, 31, 21 };
    static int[] bossRectA = { 0, 71, 21, 17 };
    static int[] bossRectB = { 0, 71, 21, 17 };
    static int[] bossRectC = { 0, 71, 21, 17 };
    static int[] effectRectA = { 67, 75, 44, 44 };
    static int[] effectRectB = { 67, 75, 44, 44 };
    static int[] effectRectC = { 67, 75, 44, 44 };
    static int[][] spriteRects = { hudRectBack, hudRectTop, hudRectSide, hudRectTop, hudRectWarnA, hudRectWarnB, playerRectIdle, playerRectRun, playerRectJump, enemyRectA, enemyRectB, enemyRectC, enemyRectD, enemyRectE, enemyRectF, enemyRectG, enemyRectH, bossRectA, bossRectB, bossRectC, effectRectA, effectRectB, effectRectC };
    /**
     * Per-level object tables indexed by level id, each row filled by readLevel and aliased into
     * the object arrays by loadLevel3D.
     */
    static int[][] levelObjectX;
    static int[][] levelObjectY;
    static int[][] levelObjectZ;
    static int[][] levelObjectYaw;
    static int[][] levelModelIndex;
    static int[][] levelScaleX;
    static int[][] levelScaleY;
    static int[][] levelScaleZ;
    static int[][] levelFlags0;
    static int[][] levelFlags1;
    static int[][] levelFlags2;
    static int[][] levelFlags3;
    static int[][] levelFlags4;
    static int[][] levelFlags5;
    static int[][] levelFlags6;
    /**
     * Model name hash of each object as read from the file, kept alongside the resolved model
     * index.
     */
    static int[][] levelHashes;
    /**
     * Per level id, the section ranges read by readLevel.
     */
    static int[][][] sceneRangeTable;
    /**
     * Current state of runLoader's state machine; 65535 is the finished state.
     */
    static int loadState = 0;
    /**
     * Set once runLoader reaches its finished state; load step 1 keeps calling runLoader until it
     * is true.
     */
    static boolean loadDone = false;
    static int loadCounter = 0;
    static int loadTotal = 0;
    static int loadSubCounter = 0;
    static int loadSubTotal = 0;
    /**
     * Parallel arrays of decoded images and their textures, one entry per textureFileNames name.
     */
    static Image2D[] textureImages;
    static Texture2D[] textures;
    /**
     * Open only from loader state 50 until the last level is read in state 60, when the data
     * stream is closed and cleared.
     */
    static InputStream levelStream;
    static DataInputStream levelDataStream;

    public GameScene() {
    }

    /**
     * Copies screen geometry from the application class and fills the random table, so it has to
     * run before anything draws or draws random numbers.
     */
    GameScene(FantasticFour app1) {
        app = app1;
        screenHeight = FantasticFour.height;
        screenWidth = FantasticFour.width;
        hudOriginX = FantasticFour.centerX;
        hudOriginY = FantasticFour.centerY;
        for (int i = 0; i < 256; i++)
            randomTable[i] = (byte) random.nextInt();

        randomIndex = 0;
    }

    /**
     * Builds the M3G world for the current level: the particle sprites plus
     * every level object's model, placed, rotated and scaled from the
     * preloaded level tables.
     */
    private static void loadLevel3D() {
        String s = "level " + currentLevel;
        try {
            // The secondary actor is created once and reused across levels; drawDebugOverlay reads
            // its bounds.
            if (secondaryActor == null) {
                secondaryActor = new Actor(app);
                secondaryActor.type = 0x60;
                secondaryActor.load();
            }
            // Points the flat object arrays at the current level's rows so culling and placement
            // read them without indexing by level.
            sceneRanges = sceneRangeTable[currentLevel];
            objectX = levelObjectX[currentLevel];
            objectY = levelObjectY[currentLevel];
            objectZ = levelObjectZ[currentLevel];
            objectYaw = levelObjectYaw[currentLevel];
            objectModelIndex = levelModelIndex[currentLevel];
            objectScaleX = levelScaleX[currentLevel];
            objectScaleY = levelScaleY[currentLevel];
            objectScaleZ = levelScaleZ[currentLevel];
            objectRangeA = levelFlags2[currentLevel];
            objectRangeB = levelFlags3[currentLevel];
            objectRangeC = levelFlags4[currentLevel];
            objectRangeD = levelFlags5[currentLevel];
            objectRangeE = levelFlags6[currentLevel];
            world = new World();
            camera = null;
            light = null;
            background = null;
            // Thirty alpha-blended particle sprites are added to the new world first, hidden until
            // the particle code enables them.
            AssetLoader.particleSprites = new Sprite3D[30];
            for (int i = 0; i < AssetLoader.particleSprites.length; i++) {
                Appearance appearance = new Appearance();
                CompositingMode compositingmode;
                (compositingmode = new CompositingMode()).setBlending(CompositingMode.ALPHA);
                appearance.setCompositingMode(compositingmode);
                AssetLoader.particleSprites[i] = new Sprite3D(true, AssetLoader.particleImage, appearance);
                AssetLoader.particleSprites[i].setScale(20F, 20F, 20F);
                AssetLoader.particleSprites[i].setRenderingEnable(false);
                world.addChild(AssetLoader.particleSprites[i]);
            }

            // For each object the model file is loaded again, textured from its texture index,
            // kept as the type template and duplicated into a placed node.
            levelNodes = new Group[levelObjectX[currentLevel].length];
            for (int j = 0; j < levelObjectX[currentLevel].length; j++) {
                long l = Runtime.getRuntime().freeMemory();
                Object3D[] aobject3d;
                applyTexture((aobject3d = loadObjects("/" + modelNames[objectModelIndex[j]] + ".m3g"))[0], textures[modelIndexByType[objectModelIndex[j]]]);
                modelGroups[objectModelIndex[j]] = (Group) aobject3d[0].duplicate();
                levelNodes[j] = (Group) modelGroups[objectModelIndex[j]].duplicate();
                // Yaw uses 4096 units per turn: 1024 * 360 / 4096 = 90 degrees about the Y axis.
                levelNodes[j].setOrientation(objectYaw[j] * 360 / 4096F, 0.0F, 1.0F, 0.0F);
                // Positions are 10-bit fixed point, so 102400 becomes 100.0 in the world.
                levelNodes[j].setTranslation(objectX[j] / 1024F, objectY[j] / 1024F, objectZ[j] / 1024F);
                // Scales use 4096 as 1.0, so 2048 halves the model along that axis.
                levelNodes[j].setScale(objectScaleX[j] / 4096F, objectScaleY[j] / 4096F, objectScaleZ[j] / 4096F);
                world.addChild(levelNodes[j]);
                // memoryUsed keeps adding up the heap used by each placed object across loads.
                memoryUsed += l - Runtime.getRuntime().freeMemory();
            }

        }
        catch (Exception exception) {
            // Any exception ends the build at that point and is only logged, leaving the world
            // with the objects placed so far.
            logError("Error in load3DLevel " + s + " of " + exception);
        }
    }

    /** Build a 4x4 look-at matrix from eye/target/up vectors. */
    private static void setLookAt(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upX, float upY, float upZ) {
        float dirX = targetX - eyeX;
        float dirY = targetY - eyeY;
        float dirZ = targetZ - eyeZ;
        // Inverse length of the view direction; multiplying by it normalizes the forward vector.
        float dirLen = 1.0F / (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        float fX = dirX * dirLen;
        float fY = dirY * dirLen;
        float fZ = dirZ * dirLen;
        // Right vector = forward × up, normalized; the up vector is then rebuilt as right ×
        // forward so all three axes are perpendicular.
        float rX = fY * upZ - fZ * upY;
        float rY = fZ * upX - fX * upZ;
        float rZ = fX * upY - fY * upX;
        float rLen = 1.0F / (float) Math.sqrt(rX * rX + rY * rY + rZ * rZ);
        rX *= rLen;
        rY *= rLen;
        rZ *= rLen;
        float uX = rY * fZ - rZ * fY;
        float uY = rZ * fX - rX * fZ;
        float uZ = rX * fY - rY * fX;
        // Row-major matrix whose columns are right, up and the negated forward, with the eye as
        // translation, so the node looks down its own -Z axis as an M3G camera does.
        cameraMatrix[0] = rX;
        cameraMatrix[1] = uX;
        cameraMatrix[2] = -fX;
        cameraMatrix[3] = eyeX;
        cameraMatrix[4] = rY;
        cameraMatrix[5] = uY;
        cameraMatrix[6] = -fY;
        cameraMatrix[7] = eyeY;
        cameraMatrix[8] = rZ;
        cameraMatrix[9] = uZ;
        cameraMatrix[10] = -fZ;
        cameraMatrix[11] = eyeZ;
        cameraMatrix[12] = 0.0F;
        cameraMatrix[13] = 0.0F;
        cameraMatrix[14] = 0.0F;
        cameraMatrix[15] = 1.0F;
        cameraTransform.set(cameraMatrix);
    }

    /** Per-frame 3D camera update: eases the camera toward the 2D follow position and aims it. */
    private static void updateCamera() {
        if (camera == null)
            return;
        int targetX;
        // Eases the 3D camera X 15% toward the 2D cameraX per frame. Example: camera at 100 and
        // cameraX at 200 units gives 102400 * 153 >> 10 = 15300 added to 102400, so the new X is
        // 117700 >> 10 = 114.
        int i = (targetX = GameCanvas.cameraPos[0] << 10) + mulFixed(cameraX - targetX, fixedRatio(15, 100));
        GameCanvas.cameraPos[0] = i >> 10;
        GameCanvas.cameraPos[1] = cameraY >> 10;
        GameCanvas.cameraPos[2] = (cameraDistance * 3) >> 10;
        // The swing eases 5% per frame toward the look-ahead, which makes the camera turn lag
        // behind changes in facing.
        cameraSwing += mulFixed(cameraLeadX - cameraSwing, fixedRatio(5, 100));
        GameCanvas.cameraRot[0] = cameraSwing;
        GameCanvas.cameraRot[1] = 0;
        // A negative Z component points the aim down -Z; a larger look-ahead pushes the target
        // further away.
        GameCanvas.cameraRot[2] = -Math.abs(cameraLeadX * 7);
        // While the player is in state 9, or on the first frame after load step 18 clears
        // cameraReset, the camera snaps to cameraX and looks straight down -Z.
        if (player.state == 9 || !cameraReset) {
            GameCanvas.cameraPos[0] = cameraX >> 10;
            GameCanvas.cameraRot[0] = 0;
            GameCanvas.cameraRot[1] = 0;
            GameCanvas.cameraRot[2] = -1024;
            cameraReset = true;
        }
        int distance;
        // Camera Z grows 5 units per unit of zoom beyond 180. Example: cameraDistance of 300 units
        // gives 800 + 120 * 5 = 1400, then clamped to 800..1900.
        int j = (distance = cameraDistance >> 10) - 180;
        GameCanvas.cameraPos[2] = 800 + j * 5;
        if (GameCanvas.cameraPos[2] < 800)
            GameCanvas.cameraPos[2] = 800;
        if (GameCanvas.cameraPos[2] > 1900)
            GameCanvas.cameraPos[2] = 1900;
        int eyeX = GameCanvas.cameraPos[0];
        int eyeY = GameCanvas.cameraPos[1];
        int eyeZ = GameCanvas.cameraPos[2];
        // The look target is the eye offset by the rotation vector in whole units, with +Y as up.
        setLookAt(eyeX, eyeY, eyeZ, eyeX + (GameCanvas.cameraRot[0] >> 10), eyeY + (GameCanvas.cameraRot[1] >> 10), eyeZ + (GameCanvas.cameraRot[2] >> 10), 0.0F, 1.0F, 0.0F);
        camera.setTransform(cameraTransform);
    }

    /** Show/hide level objects based on screen-space visibility (range test). */
    private static void renderLevelMap(int scene) {
        try {
            // Section 0 is culled first each frame, so the camera, ambient light and black
            // background are created lazily there on the first frame after the world is rebuilt.
            if (scene == 0) {
                if (camera == null) {
                    camera = new Camera();
                    // 45-degree field of view with near and far planes at 100 and 90000 world
                    // units.
                    camera.setPerspective(45F, (float) screenWidth / screenHeight, 100F, 90000F);
                    world.addChild(camera);
                    world.setActiveCamera(camera);
                }
                if (light == null) {
                    light = new Light();
                    light.setIntensity(1.25F);
                    light.setMode(Light.AMBIENT);
                    light.setColor(0xffffff);
                    world.addChild(light);
                }
                if (background == null) {
                    background = new Background();
                    background.setColor(0);
                    world.setBackground(background);
                }
            }
            // Only objects in this section's [start, end) range are tested; a bad section index
            // raises an exception that the catch below reports.
            int i = sceneRanges[scene][0];
            int j = sceneRanges[scene][1];
            for (int k = i; k < j; k++) {
                renderCount++;
                // Objects without a resolved model (-1) or without a node keep their previous
                // rendering flag; all others are shown exactly when isPathClear passes.
                if (objectModelIndex[k] != -1 && levelNodes[k] != null)
                    levelNodes[k].setRenderingEnable(isPathClear(objectRangeA[k], objectRangeB[k], objectRangeC[k], objectRangeD[k], objectRangeE[k]));
            }

        }
        catch (Exception exception) {
            System.out.println(" error in renderLevelMap of " + exception + " scene=" + scene);
        }
    }

    /**
     * Counts frames, then either steps the cutscene or runs one gameplay tick; key bit 0x400 then
     * plays sound 0 and switches to menu state 6 with application state 5.
     */
    static void update() {
        frameCount++;
        if (pendingLevel != -1)
            advanceDialog();
        else
            updateGameplay();
        if ((FantasticFour.keyBits & 0x400) != 0) {
            FantasticFour.soundPlayer.playSfx(0);
            MenuScreen.setState(6, 0);
            FantasticFour.state = 5;
        }
    }

    static void paint() {
        if (pendingLevel != -1) {
            drawDialog();
            return;
        }
        // Binds the 3D target around paintGame; paintGame releases and rebinds it itself around
        // the 2D HUD so this pair stays balanced.
        GameCanvas.graphics3D.bindTarget(graphics, true, 0);
        GameCanvas.graphics3D.setViewport(0, 0, screenWidth, screenHeight);
        paintGame();
        GameCanvas.graphics3D.releaseTarget();
        // While loading, draws a banner with a progress bar of loadStep / 20 of the screen width,
        // so step 10 fills half.
        if (!levelReady) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(-1);
            graphics.fillRect(0, hudOriginY - 20, FantasticFour.width, 40);
            graphics.setColor(-14671840);
            graphics.fillRect(0, hudOriginY - 17, FantasticFour.width, 34);
            if (loadStep != 0) {
                graphics.setColor(32, 32, 192);
                graphics.fillRect(0, hudOriginY - 7, (screenWidth * loadStep) / 20, 7);
                graphics.setColor(64, 64, 224);
                graphics.fillRect(0, hudOriginY - 6, (screenWidth * loadStep) / 20, 5);
            }
            graphics.setColor(-1);
            graphics.setFont(FantasticFour.smallFont);
            graphics.drawString(FantasticFour.strings[213], hudOriginX, hudOriginY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Applies the cheat bits: 8 forces heading 1 and 0x10 heading 0, both also setting bit 2; bit
     * 2 pins health at 100 and the meter timer at 10000; bit 4 pins displayedHealth.
     */
    private static void readInputFlags() {
        if ((FantasticFour.cheatFlags & 8) != 0) {
            inputHeading = 1;
            FantasticFour.cheatFlags |= 2;
        }
        if ((FantasticFour.cheatFlags & 0x10) != 0) {
            inputHeading = 0;
            FantasticFour.cheatFlags |= 2;
        }
        if ((FantasticFour.cheatFlags & 2) != 0) {
            playerHealth = 100;
            inputTimer = 10000L;
        }
        if ((FantasticFour.cheatFlags & 4) != 0)
            displayedHealth = 100;
    }

    /**
     * Main gameplay tick. Runs the loader until the level is ready, then handles
     * level-end events, the launch phase, speech, hit recovery or the normal
     * world update, and keeps the camera following the player.
     */
    private static void updateGameplay() {
        if (!levelReady) {
            runLoadStep();
            return;
        }
        readInputFlags();
        // In states 6 and 7 the meter drains by real frame time, and health follows as
        // milliseconds / 100, clamped at 0.
        if (player.state == 6 || player.state == 7) {
            inputTimer -= FantasticFour.frameDelta;
            playerHealth = (int) (inputTimer / 100L);
            if (playerHealth < 0)
                playerHealth = 0;
        }
        // Swaps the HUD soft-key labels only on the frame health reaches or leaves 100.
        boolean flag = healthFull;
        if (playerHealth == 100)
            healthFull = true;
        else
            healthFull = false;
        if (flag != healthFull)
            if (healthFull)
                FantasticFour.canvas.setHud(FantasticFour.strings[44], FantasticFour.strings[20], -1);
            else
                FantasticFour.canvas.setHud("", FantasticFour.strings[20], -1);
        // A pending event shows message string 181 + event - 1 and keeps the camera following; two
        // seconds after startEvent the level is unloaded.
        if (pendingEvent != 0) {
            speechActive = true;
            speechIndex = 181 + pendingEvent - 1;
            if (FantasticFour.lastTime - eventStartTime > 2000L) {
                unloadLevel();
                // Event 1 plays the level's scene-type-1 cutscene and event 2 goes to menu state
                // 16; any other value unloads with no follow-up.
                switch (pendingEvent) {
                    case 1:
                        pendingLevel = currentLevel;
                        pendingSceneType = 1;
                        startCutscene();
                        break;

                    case 2:
                        MenuScreen.setState(16, 0);
                        FantasticFour.state = 5;
                        break;
                }
            }
            else {
                if (pendingEvent == 2)
                    player.stopMoving();
                followPlayer();
            }
        }
        else if (launchActive) {
            if (FantasticFour.lastTime - eventStartTime > 1000L)
                launchActive = false;
            if (player.type != 1)
                player.velY += launchVelocity;
            moveActor(player, true);
            followPlayer();
        }
        else if (speechActive) {
            followPlayer();
            if (speechActor != null)
                speechActor.resetState();
        }
        else if (recoveringFromHit) {
            if (FantasticFour.lastTime - player.spawnTime > 1000L) {
                recoveringFromHit = false;
                targetScale = (baseScale + 1024) >> 1;
            }
            player.stopMoving();
            followPlayer();
        }
        else {
            updateWorld();
            followPlayer();
            spawnRandomEnemies();
        }
        if ((FantasticFour.keyBits & 0x400000) != 0)
            GameScene.showLayerA = !GameScene.showLayerA;
        if ((FantasticFour.keyBits & 0x800000) != 0)
            GameScene.showLayerB = !GameScene.showLayerB;
    }

    /**
     * Renders one gameplay frame: camera, visible level sections, actors,
     * effects and the player, then the 2D HUD. The stage number tells which
     * section failed when an exception is logged.
     */
    private static void paintGame() {
        // stage records how far the frame got; an exception anywhere is logged with it and the
        // rest of the frame is skipped.
        int stage = 0;
        try {
            stage = 100;
            if (!levelReady)
                return;
            stage = 200;
            updateCamera();
            stage = 300;
            renderLevelMap(0);
            stage = 400;
            renderLevelMap(1);
            stage = 500;
            updateTargets();
            stage = 600;
            updateEffects();
            stage = 700;
            // Enemy slots with a positive type are settled and animated by slot index; the others
            // only get update().
            if (enemies != null) {
                for (int i = 0; i < 5; i++)
                    if (enemies[i] != null)
                        if (enemies[i].type > 0) {
                            enemies[i].settle();
                            enemies[i].animate(i);
                        }
                        else
                            enemies[i].update();

            }
            stage = 900;
            // The last scene actor (type 90) is hidden each frame unless the type-2 check below
            // shows it again.
            if (sceneActors != null && sceneActors[actorCount - 1] != null)
                sceneActors[actorCount - 1].state = 0;
            stage = 1000;
            if (player != null) {
                // For type 0 in states 6 and 7 the facing byte is overridden from the sign of velX
                // for rendering only and restored right after, so game logic keeps the stored
                // facing.
                byte byte0 = player.animData[2];
                player.controller.yawStep = 512;
                if (player.type == 0 && (player.state == 6 || player.state == 7)) {
                    player.controller.yawStep = 1024;
                    if (player.velX >= 0)
                        player.animData[2] = 0;
                    else
                        player.animData[2] = 1;
                }
                stage = 1030;
                player.controller.render(graphics);
                stage = 1080;
                player.animData[2] = byte0;
                // From level 2 on, a type-2 player in state 4 shows the type-90 actor 30 units to
                // the facing side and 130 units above the player.
                if (currentLevel > 1 && player.type == 2 && player.state == 4) {
                    sceneActors[actorCount - 1].x = player.x + (player.animData[2] != 0 ? -30720 : 30720);
                    sceneActors[actorCount - 1].y = player.y + 133120;
                    sceneActors[actorCount - 1].animData[2] = player.animData[2];
                    sceneActors[actorCount - 1].state = 1;
                }
            }
            stage = 1100;
            // Projectiles in state 1 animate by slot index; others get update().
            if (projectiles != null) {
                for (int i1 = 0; i1 < 6; i1++)
                    if (projectiles[i1] != null)
                        if (projectiles[i1].state == 1)
                            projectiles[i1].animate(i1);
                        else
                            projectiles[i1].update();

            }
            stage = 1200;
            // The type-30 actor found by updateTargets is placed here and rolled about Z:
            // animData[1] * 16 makes a 4096-per-turn angle, so 64 gives 90 degrees.
            if (targetIndex != -1) {
                Actor actor = sceneActors[targetIndex];
                actor.node.setTranslation(actor.x / 1024F, actor.y / 1024F, actor.z / 1024F);
                actor.node.setOrientation(-actor.animData[1] * 16 * 360 / 4096, 0.0F, 0.0F, 1.0F);
            }
            stage = 1400;
            // Section 2 is culled after actors are placed and just before the world is rendered.
            renderLevelMap(2);
            stage = 1500;
            GameCanvas.graphics3D.render(world);
            stage = 1600;
            // The 3D target is released before drawing the 2D HUD and rebound afterwards, because
            // paint() releases it again when this returns.
            GameCanvas.graphics3D.releaseTarget();
            stage = 1700;
            drawHud();
            stage = 1800;
            drawDebugOverlay(graphics);
            stage = 1900;
            GameCanvas.graphics3D.bindTarget(graphics, true, 0);
            GameCanvas.graphics3D.setViewport(0, 0, screenWidth, screenHeight);
            stage = 2000;
            return;
        }
        catch (Exception exception) {
            logError("error in Game_Paint() section " + stage + " of " + exception);
        }
    }

    // Runs one level-setup step per call and draws the progress bar.
    private static void runLoadStep() {
        // Each step first collects garbage and sleeps 80 ms.
        System.gc();
        try {
            Thread.sleep(80L);
        }
        catch (Exception exception) { }
        // Steps run by value: 0 to 7, then 16 to 20 (16 needs the player made in step 6); step
        // values with no case do nothing but advance the bar.
        switch (GameScene.loadStep) {
            default:
                break;
            // Step 0 resets per-level flags; setting launchActive and eventStartTime starts the
            // one-second launch once play begins.
            case 0:
                readInputFlags();
                lastSpawnTime = FantasticFour.lastTime;
                healthFull = true;
                currentScale = 1024;
                targetScale = 1024;
                baseScale = 1024;
                scaleByVelocity = true;
                speechActive = false;
                recoveringFromHit = false;
                launchActive = true;
                eventStartTime = FantasticFour.lastTime;
                spareFlagH = false;
                objectiveActive = false;
                timerRunning = false;
                AssetLoader.initialized = false;
                AssetLoader.initParticles();
                for (int j = 0; j < modelGroups.length; j++)
                    modelGroups[j] = null;

                break;

            // runLoader does one state per call, so this loops through the whole bulk load inside
            // one step; runLoader makes no progress while a menu transition index or blink timer
            // is active.
            case 1:
                while (!loadDone)
                    runLoader();
                if (nodeCache == null) {
                    nodeCache = new Node[26];
                    nodeCacheIds = new int[26];
                }
                break;

            // parseLevelData reads through AssetLoader, so the base path has to be set just before
            // it.
            case 2:
                AssetLoader.setBasePath("/XmenLvl.cat");
                parseLevelData();
                break;

            // The particle image is decoded once and kept for later levels.
            case 3:
                try {
                    if (AssetLoader.particleImage == null) {
                        Image image = Image.createImage("/particles.png");
                        AssetLoader.particleImage = new Image2D(Image2D.RGBA, image);
                    }
                }
                catch (Exception exception1) {
                    logError("Error in init section 3 of " + exception1);
                }
                break;

            case 4:
                loadLevel3D();
                break;

            case 17:
                enemies = new Actor[5];
                for (int i = 0; i < 5; i++) {
                    enemies[i] = new Actor(app);
                    enemies[i].animData = new byte[4];
                }

                break;

            // Sets the player's starting animation and builds the six projectile slots.
            case 16:
                player.setAnimation(0 + player.type);
                projectiles = new Actor[6];
                for (int l = 0; l < 6; l++) {
                    Actor asprite = projectiles[l] = new Actor(app);
                    asprite.state = 0;
                    if (l < 3)
                        asprite.flags = 0;
                    else
                        asprite.flags = 2;
                }

                break;

            // Step 18 places the camera 150 units (0x25800) above the player with zero distance;
            // followPlayer then clamps the distance to minZoom.
            case 18:
                measureObjectiveText();
                launchVelocity = -3072;
                frameCount = 0;
                pendingEvent = 0;
                cameraX = player.x;
                cameraY = player.y + 0x25800;
                cameraDistance = 0;
                // 0x2c000 is 176 units, so zoomFactor = width * 1024 / 176.
                zoomFactor = fixedDivide(FantasticFour.width << 10, 0x2c000);
                followPlayer();
                // Clearing cameraReset makes updateCamera snap to cameraX on the first gameplay
                // frame.
                cameraReset = false;
                break;

            // Clears key state so a key held during loading does not act on the first frame, then
            // resets actors and applies difficulty.
            case 19:
                FantasticFour.keyState = 0;
                FantasticFour.keyBits = 0;
                resetActors();
                applyDifficulty();
                break;

            // Actors are built under a different archive path than the level data read in step 2.
            case 5:
                AssetLoader.setBasePath("/Xmen.cat");
                buildActors();
                break;

            case 6:
                startLevel();
                break;

            case 7:
                createEffects();
                break;

            case 20:
                FantasticFour.canvas.setHud(FantasticFour.strings[44], FantasticFour.strings[20], -1);
                spawnEnabled = false;
                spawnTick = 0;
                // loadStep is set to -1 so the increment below brings it back to 0 for the next
                // level load.
                GameScene.loadStep = -1;
                levelReady = true;
                break;
        }
        // The red progress bar is drawn straight onto the current Graphics after each step.
        GameScene.loadStep++;
        if (GameScene.loadStep != 0) {
            graphics.setColor(0xff0000);
            graphics.fillRect(0, hudOriginY - 7, (screenWidth * GameScene.loadStep) / 20, 14);
        }
    }

    /**
     * Drops level data, scene actors, player, projectiles and enemies in that order; all of them
     * have to exist, so this runs only after a completed load.
     */
    private static void unloadLevel() {
        clearLevelData();
        destroyPlayer();
        for (int i = 0; i < 6; i++)
            projectiles[i] = null;

        projectiles = null;
        for (int j = 0; j < 5; j++) {
            enemies[j].animData = null;
            enemies[j] = null;
        }

        enemies = null;
    }

    /**
     * Records the event and its start time; updateGameplay shows its message and acts on it two
     * seconds later.
     */
    static void startEvent(int event) {
        pendingEvent = event;
        eventTimer = currentLevel * 500;
        eventStartTime = FantasticFour.lastTime;
    }

    private static void parseLevelData() {
        byte byte0;
        String s;
        if ((byte0 = MenuScreen.levelIds[currentLevel]) < 10)
            s = "0" + byte0;
        else
            s = "" + byte0;
        // The level id is padded to two digits, so id 7 reads the resource named "lev_07".
        short aword0[] = AssetLoader.loadShortArray("lev_" + s);
        levelData = new int[aword0.length];
        sectionAOffset = 5;
        // Header: [0] and [1] count triples, [2] counts objects, [3] counts wall boxes and [4]/4
        // is the object record length in ints. Example: 2 + 1 triples, 4 objects, record length 6
        // gives objectsOffset 5 + 9 = 14 and wallsOffset 14 + 24 = 38.
        objectsOffset = 5 + (aword0[0] + aword0[1]) * 3;
        wallsOffset = objectsOffset + aword0[2] * (aword0[4] / 4);
        int k = sectionAOffset;
        // Triples are copied unchanged.
        for (int l = 0; l < aword0[0] + aword0[1]; l++) {
            levelData[k] = aword0[k];
            k++;
            levelData[k] = aword0[k];
            k++;
            levelData[k] = aword0[k];
            k++;
        }

        // Each wall box is four values shifted into 10-bit fixed point; moveActor reads them as
        // min x, min y, max x, max y.
        for (int i1 = 0; i1 < aword0[3]; i1++) {
            levelData[wallsOffset + i1 * 4 + 0] = aword0[wallsOffset + i1 * 4 + 0];
            levelData[wallsOffset + i1 * 4 + 0] <<= 10;
            levelData[wallsOffset + i1 * 4 + 1] = aword0[wallsOffset + i1 * 4 + 1];
            levelData[wallsOffset + i1 * 4 + 1] <<= 10;
            levelData[wallsOffset + i1 * 4 + 2] = aword0[wallsOffset + i1 * 4 + 2];
            levelData[wallsOffset + i1 * 4 + 2] <<= 10;
            levelData[wallsOffset + i1 * 4 + 3] = aword0[wallsOffset + i1 * 4 + 3];
            levelData[wallsOffset + i1 * 4 + 3] <<= 10;
        }

        // Object field 0 is the kind and fields 3 onward are raw parameters; fields 1 and 2 are
        // positions shifted into fixed point.
        int j1 = aword0[4] / 4;
        for (int j2 = 0; j2 < aword0[2]; j2++) {
            levelData[objectsOffset + j2 * j1 + 0] = aword0[objectsOffset + j2 * j1 + 0];
            for (int k2 = 0; k2 < j1 - 3; k2++)
                levelData[objectsOffset + j2 * j1 + 3 + k2] = aword0[objectsOffset + j2 * j1 + 3 + k2];

            levelData[objectsOffset + j2 * j1 + 1] = aword0[objectsOffset + j2 * j1 + 1];
            levelData[objectsOffset + j2 * j1 + 1] <<= 10;
            levelData[objectsOffset + j2 * j1 + 2] = aword0[objectsOffset + j2 * j1 + 2];
            levelData[objectsOffset + j2 * j1 + 2] <<= 10;
        }

        // The header is copied last and the offsets are recomputed from it, which gives the same
        // values as before the copy.
        levelData[0] = aword0[0];
        levelData[1] = aword0[1];
        levelData[2] = aword0[2];
        levelData[3] = aword0[3];
        levelData[4] = aword0[4];
        sectionAOffset = 5;
        objectsOffset = 5 + (levelData[0] + levelData[1]) * 3;
        wallsOffset = objectsOffset + levelData[2] * (levelData[4] / 4);
    }

    /**
     * Drops the parsed level and releases every scene actor.
     */
    private static void clearLevelData() {
        levelData = null;
        clearActors();
    }

    private static void createEffects() {
        effectSprites = new Actor[4];
        for (int i = 0; i < 4; i++) {
            effectSprites[i] = new Actor(app);
            effectSprites[i].type = 93;
            effectSprites[i].load();
        }

    }

    /**
     * Each active effect plays once, advancing by frame time in milliseconds, and is hidden the
     * frame after it passes its animation length.
     */
    private static void updateEffects() {
        for (int i = 0; i < 4; i++) {
            Actor actor;
            if ((actor = effectSprites[i]).state == 1) {
                actor.node.animate(actor.animFrame);
                actor.node.setTranslation(actor.x / 1024F, actor.y / 1024F, 0.0F);
                actor.animFrame += (int) frameDelta;
                if (actor.animFrame > actor.animLength) {
                    actor.animFrame = 0;
                    actor.state = 0;
                }
            }
            else
                actor.node.setRenderingEnable(false);
        }

    }

    /**
     * Fires all four effects together at random offsets; spreadX and spreadY are whole units and
     * each offset lands in 0..spread-1.
     */
    static void spawnEffect(int x, int y, int spreadX, int spreadY) {
        for (int i = 0; i < 4; i++) {
            Actor actor;
            (actor = effectSprites[i]).x = x + (randomBelow(spreadX) << 10);
            actor.y = y + (randomBelow(spreadY) << 10);
            randomBelow(3);
            actor.state = 1;
            actor.animFrame = 0;
            actor.node.setRenderingEnable(true);
        }

    }

    /**
     * Records of kind 9 or below are level settings, not actors, and leave their slot null; the
     * last seven slots always get fixed actor types.
     */
    private static void buildActors() {
        int i = levelData[4];
        i /= 4;
        backgroundColor = 0xff000000;
        // Seven extra slots follow the level's objects. Example: 12 records give 19 slots, objects
        // in 0..11 and fixed actors in 12..18.
        actorCount = 7 + levelData[2];
        sceneActors = new Actor[actorCount];
        for (int j = 0; j < actorCount - 7; j++) {
            int k;
            if ((k = levelData[objectsOffset + j * i + 0]) <= 9)
                applyLevelRecord(j, i);
            else {
                sceneActors[j] = new Actor(app);
                sceneActors[j].type = k;
                sceneActors[j].x = levelData[objectsOffset + j * i + 1];
                sceneActors[j].y = levelData[objectsOffset + j * i + 2];
                // Object actors get a box 40 units (40960) each way around their position.
                sceneActors[j].setBounds(-40960, -40960, 40960, 40960);
                sceneActors[j].params = new int[i - 3];
                for (int l = 0; l < i - 3; l++)
                    sceneActors[j].params[l] = levelData[objectsOffset + j * i + 3 + l];

                sceneActors[j].load();
            }
        }

        // Fixed actors fill the slots from the end backwards with types 90, 91, 92, 93, 94, 95 and
        // 97.
        sceneActors[actorCount - 1] = new Actor(app);
        sceneActors[actorCount - 1].type = 90;
        sceneActors[actorCount - 1].load();
        sceneActors[actorCount - 2] = new Actor(app);
        sceneActors[actorCount - 2].type = 91;
        sceneActors[actorCount - 2].load();
        sceneActors[actorCount - 3] = new Actor(app);
        sceneActors[actorCount - 3].type = 92;
        sceneActors[actorCount - 3].load();
        sceneActors[actorCount - 4] = new Actor(app);
        sceneActors[actorCount - 4].type = 93;
        sceneActors[actorCount - 4].load();
        sceneActors[actorCount - 5] = new Actor(app);
        sceneActors[actorCount - 5].type = 94;
        sceneActors[actorCount - 5].load();
        sceneActors[actorCount - 6] = new Actor(app);
        sceneActors[actorCount - 6].type = 95;
        sceneActors[actorCount - 6].load();
        sceneActors[actorCount - 7] = new Actor(app);
        sceneActors[actorCount - 7].type = 97;
        sceneActors[actorCount - 7].load();
    }

    /**
     * Kind 0 sets the player start, kind 1 the camera look-ahead and zoom, kind 2 bonusIndex,
     * kinds 3 to 5 the background color; kinds 6 to 9 change nothing.
     */
    private static void applyLevelRecord(int i, int j) {
        switch (levelData[objectsOffset + i * j + 0]) {
            case 0:
                startX = levelData[objectsOffset + i * j + 1];
                startY = levelData[objectsOffset + i * j + 2];
                startHeading = levelData[objectsOffset + i * j + 3];
                if ((FantasticFour.cheatFlags & 8) != 0 || (FantasticFour.cheatFlags & 0x10) != 0)
                    startHeading = inputHeading;
                break;

            // The first parameter is a percentage; 0 becomes 100, and baseScale = value * 1024 /
            // 100, so 150 gives 1536 (1.5).
            case 1:
                cameraBaseOffset = levelData[objectsOffset + i * j + 3 + 0];
                scaleByVelocity = levelData[objectsOffset + i * j + 3 + 1] == 1;
                if (cameraBaseOffset == 0)
                    cameraBaseOffset = 100;
                baseScale = targetScale = (cameraBaseOffset << 10) / 100;
                break;

            case 2:
                bonusIndex = levelData[objectsOffset + i * j + 3];
                break;

            // Only the top five bits of each channel value are kept: 0xff adds 0xf8 to that
            // channel.
            case 3:
                backgroundColor += ((levelData[objectsOffset + i * j + 3] & 0xf8) << 16);
                break;

            case 4:
                backgroundColor += ((levelData[objectsOffset + i * j + 3] & 0xf8) << 8);
                break;

            case 5:
                backgroundColor += (levelData[objectsOffset + i * j + 3] & 0xf8);
                break;
        }
    }

    /**
     * Zeros actorCounter and resets every existing scene actor.
     */
    private static void resetActors() {
        actorCounter = 0;
        Actor actor;
        for (int i = 0; i < actorCount; i++)
            if ((actor = sceneActors[i]) != null)
                actor.resetState();

    }

    /**
     * Clears each actor's references before dropping it, then drops the array; the callers rebuild
     * it on the next load.
     */
    private static void clearActors() {
        for (int i = 0; i < actorCount; i++)
            if (sceneActors[i] != null) {
                sceneActors[i].params = null;
                sceneActors[i].bounds = null;
                if (sceneActors[i].node != null)
                    sceneActors[i].node = null;
                sceneActors[i] = null;
            }

        sceneActors = null;
    }

    /** Removes or recycles dead actors and activates delayed ones whose time has come. */
    static void cleanupActors() {
        Actor actor;
        for (int i = 0; i < actorCount; i++)
            if ((actor = sceneActors[i]) != null)
                if (actor.state == -1) {
                    if ((actor.flags & 0x40) != 0) {
                        actor.recycle();
                    }
                    else {
                        sceneActors[i].controller = null;
                        sceneActors[i].animData = null;
                        sceneActors[i].release();
                        sceneActors[i] = null;
                    }
                }
                else if (actor.state == 3 && FantasticFour.lastTime > actor.spawnTime)
                    actor.activate();

    }

    /**
     * Updates every actor, finds the type-30 target for paintGame and places visible animated
     * actors. targetIndex stays -1 when no such actor is active.
     */
    private static void updateTargets() {
        if (sceneActors == null)
            return;
        targetIndex = -1;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = sceneActors[i]) != null) {
                actor.update();
                // Only actors in state 1, or of type 32, are placed.
                if (actor.state == 1 || actor.type == 32) {
                    if (!actor.isActive())
                        continue;
                    // An active actor with a controller ends the whole pass, so later actors are
                    // neither updated nor placed this frame.
                    if (actor.controller != null)
                        return;
                    if (actor.node != null) {
                        if (actor.type == 30)
                            targetIndex = i;
                        else {
                            // Visible actors are settled, shown, faced by animData[2] (1 turns
                            // them 180 degrees about Y) and moved to their fixed-point position.
                            if (canSeeTarget(actor.x, actor.y, actor.z)) {
                                actor.settle();
                                actor.node.setRenderingEnable(true);
                                actor.node.setOrientation(actor.animData[2] != 1 ? 0.0F : 180F, 0.0F, 1.0F, 0.0F);
                                actor.node.setTranslation(actor.x / 1024F, actor.y / 1024F, actor.z / 1024F);
                            }
                            // Animations loop by frame time; types 91, 92, 93 and 95 drop to state
                            // 0 when theirs completes.
                            if (actor.animLength > 0) {
                                actor.node.animate(actor.animFrame);
                                actor.animFrame += (int) frameDelta;
                                if (actor.animFrame > actor.animLength) {
                                    actor.animFrame = 0;
                                    if (actor.type == 91 || actor.type == 92 || actor.type == 93 || actor.type == 95)
                                        actor.state = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The last kind-0 record sets the heading unless a cheat bit forces it; the player meshes are
     * then loaded for that heading.
     */
    private static void syncFromLevelData() {
        int i = levelData[4];
        i /= 4;
        for (int j = 0; j < levelData[2]; j++)
            if (levelData[objectsOffset + j * i + 0] == 0)
                startHeading = levelData[objectsOffset + j * i + 3];

        if ((FantasticFour.cheatFlags & 8) != 0 || (FantasticFour.cheatFlags & 0x10) != 0)
            startHeading = inputHeading;
        AssetLoader.loadMeshes(startHeading);
    }

    /**
     * Drawn only while showCollisionBoxes is set: wall boxes, the player and secondary-actor
     * boxes, and a box around the player.
     */
    private static void drawDebugOverlay(Graphics graphics1) {
        if (showCollisionBoxes) {
            graphics1.setColor(-1);
            for (int i = 0; i < levelData[3]; i++) {
                int j = worldToScreenX(levelData[wallsOffset + i * 4 + 0]) >> 10;
                int k = worldToScreenY(levelData[wallsOffset + i * 4 + 1]) >> 10;
                int l = worldToScreenX(levelData[wallsOffset + i * 4 + 2]) >> 10;
                int j2 = worldToScreenY(levelData[wallsOffset + i * 4 + 3]) >> 10;
                // Screen Y runs the opposite way to world Y, so each box starts at its top edge on
                // screen with height lower minus upper screen Y.
                graphics1.drawRect(j, j2, l - j, -(j2 - k));
            }

            if (debugMode == 1)
                graphics1.setColor(-65536);
            else
                graphics1.setColor(-16711936);
            int k1 = worldToScreenX(player.x + player.bounds[0]) >> 10;
            int k2 = worldToScreenY(player.y + player.bounds[1]) >> 10;
            int i3 = worldToScreenX(player.x + player.bounds[2]) >> 10;
            int j3 = worldToScreenY(player.y + player.bounds[3]) >> 10;
            graphics1.drawRect(k1, j3, i3 - k1, -(j3 - k2));
            graphics1.setColor(-16711681);
            int l1 = worldToScreenX(secondaryActor.x + secondaryActor.bounds[0]) >> 10;
            int l2 = worldToScreenY(secondaryActor.y + secondaryActor.bounds[1]) >> 10;
            int k3 = worldToScreenX(secondaryActor.x + secondaryActor.bounds[2]) >> 10;
            int l3 = worldToScreenY(secondaryActor.y + secondaryActor.bounds[3]) >> 10;
            graphics1.drawRect(l1, l3, k3 - l1, -(l3 - l2));
            graphics1.setColor(-16776961);
            // That last box spans 45 units each side (70 for type 1) and 200 units up from the
            // player's feet.
            int i2 = ((player.type != 1) ? 46080 : 71680);
            int i1 = worldToScreenX(player.x + -i2) >> 10;
            int i4 = worldToScreenY(player.y + 0) >> 10;
            int l4 = worldToScreenX(player.x + i2) >> 10;
            int i5 = worldToScreenY(player.y + 0x32000) >> 10;
            graphics1.drawRect(i1, i5, l4 - i1, -(i5 - i4));
        }
    }

    /**
     * Builds the player at the level's start point; heading 1 gets controller mode 9 and every
     * other heading mode 1.
     */
    private static void startLevel() {
        int mode;
        switch (startHeading) {
            case 0:
                mode = 1;
                break;

            case 1:
                mode = 9;
                break;

            case 2:
                mode = 1;
                break;

            default:
                mode = 1;
                break;
        }
        player = new Actor(app);
        player.type = startHeading;
        // The controller exists before syncFromLevelData runs, and the player's bounds are set
        // after init().
        player.controller = new AssetLoader(app);
        player.controller.actor = player;
        syncFromLevelData();
        player.x = startX;
        player.y = startY;
        player.animData = new byte[4];
        player.flags = 0;
        player.controller.flags = mode;
        player.init();
        setActorBounds(player);
        player.controller.startAnim();
        // Clears the static picking state left over from a previous level.
        Actor.pickedIndex = -1;
        Actor.pickEnabled = false;
        Actor.pickedSlot = -1;
        Actor.pickedActor = null;
        displayedHealth = 100;
        comboIndex = 0;
        displayedHealth = 100;
        playerHealth = 0;
    }

    /**
     * Drops the player and its controller and animation data; projectiles and enemies are cleared
     * separately by unloadLevel.
     */
    private static void destroyPlayer() {
        player.controller = null;
        player.animData = null;
        player = null;
    }

    /**
     * Moves an actor by its velocity (scaled by frame time for the player) and
     * resolves overlaps with the level's wall boxes. Returns true when the actor
     * was pushed up onto a surface.
     */
    static boolean moveActor(Actor actor, boolean resolve) {
        // Resolves against every wall box in turn; when resolve is false, any touch, edges
        // included, undoes the whole move and returns false.
        int velX = 0;
        collidedThisFrame = false;
        blockedX = false;
        boolean landed = false;
        int dt;
        if (actor == player) {
            if (actor.type != 1)
                velX = launchVelocity;
            // The player's step scales with frame time against 40 ms (0xa000): a 60 ms frame gives
            // 61440 * 1024 / 40960 = 1536, or 1.5 times its velocity; other actors move exactly
            // their velocity.
            dt = fixedDivide(FantasticFour.frameDelta << 10, 0xa000) * 1024 >> 10;
        }
        else {
            dt = 1024;
        }
        // Caps one step at twice the velocity, so a long pause cannot carry an actor through a
        // thin wall.
        if (dt > 2048) {
            dt = 2048;
        }
        int dx = actor.velX * dt >> 10;
        int dy = actor.velY * dt >> 10;
        // On long frames the extra share of the frame adds velX to the vertical step: with dt 1536
        // and -3072 that is -1536 more dy.
        if (dt > 1024 && velX != 0)
            dy += (velX * (dt - 1024)) >> 10;

        int oldX = actor.x;
        int oldY = actor.y;
        actor.y += dy;
        actor.x += dx;

        int aL = actor.x + actor.bounds[0];
        int aT = actor.y + actor.bounds[1];
        int aR = actor.x + actor.bounds[2];
        int aBot = actor.y + actor.bounds[3];
        for (int i1 = 0; i1 < levelData[3]; i1++) {
            int j1 = wallsOffset + i1 * 4;
            int bL = levelData[j1 + 0];
            int bT = levelData[j1 + 1];
            int bR = levelData[j1 + 2];
            int bBot = levelData[j1 + 3];
            // The inclusive test counts shared edges as contact; the strict test below is what
            // triggers pushing.
            if (aL <= bR && aR >= bL && aT <= bBot && aBot >= bT) {
                if (!resolve) {
                    actor.x = oldX;
                    actor.y = oldY;
                    return false;
                }
                if (aL < bR && aR > bL && aT < bBot && aBot > bT) {
                    int yOverlap;
                    // Moving up (dy > 0) pushes the actor down below the box; moving down pushes
                    // it up onto the box.
                    if (dy > 0)
                        yOverlap = bT - aBot;
                    else
                        yOverlap = bBot - aT;
                    // An overlap no larger than this frame's vertical step is absorbed into dy; a
                    // positive push means the actor landed on top.
                    if (Math.abs(yOverlap) <= Math.abs(dy)) {
                        dy += yOverlap;
                        actor.y = oldY + dy;
                        aL = actor.x + actor.bounds[0];
                        aT = actor.y + actor.bounds[1];
                        aR = actor.x + actor.bounds[2];
                        aBot = actor.y + actor.bounds[3];
                        if (yOverlap > 0)
                            landed = true;
                    }
                    else if (yOverlap > 0 && yOverlap < stepLimit) {
                        actor.y = oldY + yOverlap;
                        aL = actor.x + actor.bounds[0];
                        aT = actor.y + actor.bounds[1];
                        aR = actor.x + actor.bounds[2];
                        aBot = actor.y + actor.bounds[3];
                        boolean clear = true;
                        // Any contact during that check restores the starting position for both
                        // axes.
                        for (int l1 = 0; l1 < levelData[3] && clear; l1++) {
                            int l2 = wallsOffset + l1 * 4;
                            bL = levelData[l2 + 0];
                            bT = levelData[l2 + 1];
                            bR = levelData[l2 + 2];
                            bBot = levelData[l2 + 3];
                            if (aL <= bR && aR >= bL && aT <= bBot && aBot >= bT) {
                                actor.x = oldX;
                                actor.y = oldY;
                                aL = actor.x + actor.bounds[0];
                                aT = actor.y + actor.bounds[1];
                                aR = actor.x + actor.bounds[2];
                                aBot = actor.y + actor.bounds[3];
                                clear = false;
                            }
                        }

                    }
                }
                // The sideways test runs after the vertical resolution, using the updated box.
                if (aL < bR && aR > bL && aT < bBot && aBot > bT) {
                    int xOverlap;
                    if (dx > 0)
                        xOverlap = bL - aR;
                    else
                        xOverlap = bR - aL;
                    // When the overlap fits in dx, dx is shortened, x goes back to where it
                    // started and blockedX is set.
                    if (Math.abs(xOverlap) <= Math.abs(dx)) {
                        dx += xOverlap;
                        actor.x = oldX;
                        aL = actor.x + actor.bounds[0];
                        aT = actor.y + actor.bounds[1];
                        aR = actor.x + actor.bounds[2];
                        aBot = actor.y + actor.bounds[3];
                        blockedX = true;
                    }
                }
                collidedThisFrame = true;
            }
        }

        // Velocity becomes the resolved step divided by dt, so a frame-scaled step of -1536 with
        // dt 1536 gives velY -1024.
        actor.velX = fixedDivide(dx, dt);
        actor.velY = fixedDivide(dy, dt);
        return landed;
    }

    /**
     * Moves projectiles one velocity step per frame and uses their type field as remaining frames.
     */
    private static void updateProjectiles() {
        for (int i = 0; i < 3; i++) {
            Actor actor;
            if ((actor = projectiles[i]).state == 1) {
                actor.x += actor.velX;
                actor.y += actor.velY;
                // Player shots are tested against object actors only, not the seven fixed actors
                // at the end of the array.
                for (int j = 0; j < actorCount - 7; j++) {
                    Actor actor1;
                    // Actors passing canHit with (1, 8) take the hit when inside the far view
                    // bounds, overlapping the shot and accepting the collision; the shot ends and
                    // comboIndex advances.
                    if (Actor.canHit(actor1 = sceneActors[j], 1, 8)) {
                        if (isInsideView(actor1.x, actor1.y) && actor.overlaps(actor1) && actor1.collidesWith(actor)) {
                            actor.state = 0;
                            comboIndex = (comboIndex + 1) % 3;
                        }
                    }
                    else if (Actor.canHit(actor1, 0, 16) && isInsideView(actor1.x, actor1.y) && actor.overlaps(actor1)) {
                        actor.state = 0;
                        actor1.state = 1;
                    }
                }

                actor.type--;
                if (actor.type <= 0) {
                    actor.state = 0;
                    comboIndex = (comboIndex + 1) % 3;
                }
            }
        }

        // Slots 3..5 just move and expire.
        for (int k = 3; k < 6; k++) {
            Actor actor2;
            if ((actor2 = projectiles[k]).state == 1) {
                actor2.x += actor2.velX;
                actor2.y += actor2.velY;
                actor2.type--;
                if (actor2.type <= 0)
                    actor2.state = 0;
            }
        }

    }

    /**
     * Stops the player, moves projectiles and live enemies, then resets every actor and removes or
     * activates them, in that order.
     */
    private static void updateWorld() {
        player.stopMoving();
        updateProjectiles();
        for (int i = 0; i < 5; i++) {
            Actor actor;
            if ((actor = enemies[i]).type > 0) {
                actor.x += actor.velX;
                actor.y += actor.velY;
                // Type doubles as lifetime here and drops by 8 a frame, while animData[0] advances
                // 3 and wraps as a byte.
                actor.type -= 8;
                actor.animData[0] += 3;
            }
        }

        resetActors();
        cleanupActors();
    }

    /**
     * Returns the cached node for an id, loading and caching it on first use; ids without a file
     * name return null.
     */
    static Node loadNode(int id) {
        Object3D objects[];
        if (nodeCache[id] == null) {
            String name = nodeFileName(id);
            if (name == null)
                return null;
            try {
                objects = Loader.load("/" + name + ".m3g");
                nodeCache[id] = findRootNode(objects);
                // Walks the loaded node's reference graph with value 0xa0, then stores its
                // keyframe duration alongside it.
                applyToReferences(nodeCache[id], 0xa0);
                nodeCacheIds[id] = getKeyframeDuration(nodeCache[id], 0, -1, false);
            }
            catch (Exception exception) {
                // On failure the slot stays null, so a later call tries the file again.
                logError("error in loading mesh models file=" + name + " error =" + exception);
            }
        }
        return nodeCache[id];
    }

    /**
     * Maps node ids to model file names; ids 0 and above 25 have none.
     */
    private static String nodeFileName(int id) {
        String s = null;
        switch (id) {
            case 4:
                s = "pickup";
                break;

            case 5:
                s = "powerup";
                break;

            case 6:
                s = "health";
                break;

            case 7:
                s = "arrow";
                break;

            case 17:
                s = "doom";
                break;

            case 18:
                s = "debris";
                break;

            case 19:
                s = "forcefield";
                break;

            case 20:
                s = "I_forcefire";
                break;

            case 21:
                s = "H_explosion";
                break;

            case 22:
                s = "explosion";
                break;

            case 23:
                s = "bot_fire";
                break;

            case 24:
                s = "player_hit";
                break;

            case 25:
                s = "H_fireball";
                break;

            case 1:
            case 2:
            case 3:
                // Ids 1 to 3 build the name from the id, so id 2 gives "bot_floater_2_1".
                s = "bot_floater_" + ((id - 1) + 1) + "_1";
                break;

            // Ids 8 to 16 reuse the three model files in groups of three.
            case 8:
            case 9:
            case 10:
                s = "bot_floater_1_1";
                break;

            case 11:
            case 12:
            case 13:
                s = "bot_floater_2_1";
                break;

            case 14:
            case 15:
            case 16:
                s = "bot_floater_3_1";
                break;

            case 0:
            default:
                return null;
        }
        return s;
    }

    static boolean isAvailable() {
        return true;
    }

    /**
     * True when the point is inside the far view bounds, edges included.
     */
    static boolean isInsideView(int x, int y) {
        if (x > farRightX)
            return false;
        if (x < farLeftX)
            return false;
        if (y < farMinY)
            return false;
        return y <= farMaxY;
    }

    /**
     * Result is in fixed-point pixels; callers shift right by 10. With projectionScale 1024, a
     * point 100 units right of the camera lands 100 pixels right of hudOriginX.
     */
    private static int worldToScreenX(int x) {
        return ((x - cameraX) * projectionScale >> 10) + (hudOriginX << 10);
    }

    /**
     * World Y is negated so that higher points appear higher on screen.
     */
    private static int worldToScreenY(int y) {
        return ((-y + cameraY) * projectionScale >> 10) + (hudOriginY << 10);
    }

    private static void setCameraPoint(int x, int y, int index) {
        cameraPoints[0 + index * 2] = x;
        cameraPoints[1 + index * 2] = y;
    }

    // Eases the 2D camera toward the player (with look-ahead and shake) and recomputes zoom and view bounds.
    private static void followPlayer() {
        // Zoom multiplier eases 40% of the way to its target each frame.
        currentScale += mulFixed(targetScale - currentScale, fixedRatio(4, 10));
        int cur;
        // The look-ahead base is cameraBaseOffset, or -100 units while the player is in state 9.
        if (player.state != 9) {
            cur = cameraBaseOffset;
        }
        else {
            cur = -100 << 10;
        }
        // With scaleByVelocity the faster axis adds twice its speed to the look-ahead.
        if (scaleByVelocity) {
            int max = Math.abs(player.velX);
            int m2;
            if ((m2 = Math.abs(player.velY)) > max) {
                max = m2;
            }
            cur += (max * speedScaleFactor) >> 10;
        }
        // The look-ahead eases as a magnitude 20% per frame toward the target, then gets its sign
        // from the facing byte (1 makes it negative).
        cameraLeadX = Math.abs(cameraLeadX);
        cameraLeadX += mulFixed(cur - cameraLeadX, fixedRatio(2, 10));
        if (player.animData[2] == 1)
            cameraLeadX = -cameraLeadX;
        // For type 0 in states 6 and 7 the sign follows velX instead of the facing byte.
        if ((player.state == 7 || player.state == 6) && player.type == 0)
            cameraLeadX = player.velX >= 0 ? Math.abs(cameraLeadX) : -Math.abs(cameraLeadX);
        // Vertical offsets: 30 units in state 9; levels with id 5 or 7 aim at -(player.y / 5);
        // otherwise 200 units for both points.
        if (player.state == 9) {
            focusOffsetY = 30 << 10;
            aimOffsetY = 30 << 10;
        }
        else if (MenuScreen.levelIds[currentLevel] == 5 || MenuScreen.levelIds[currentLevel] == 7) {
            focusOffsetY = 200 << 10;
            aimOffsetY = -(player.y / 5);
        }
        else {
            focusOffsetY = 200 << 10;
            aimOffsetY = 200 << 10;
        }
        // The camera centres between the player and the look-ahead point. Example: a 180-unit
        // look-ahead with equal offsets targets player.x + 90 units.
        setCameraPoint(player.x, player.y + focusOffsetY, 0);
        setCameraPoint(cameraLeadX + player.x, player.y + aimOffsetY, 1);
        int cx1 = cameraPoints[0];
        int cy1 = cameraPoints[1];
        int cx2 = cameraPoints[2];
        int cy2 = cameraPoints[3];
        // X eases 30% and Y 40% of the way to the midpoint each frame.
        int centerX = (cx1 + cx2) / 2;
        cameraX += mulFixed(centerX - cameraX, fixedRatio(3, 10));
        int centerY = (cy1 + cy2) / 2;
        cameraY += mulFixed(centerY - cameraY, fixedRatio(4, 10));
        // Shake swings Y by shake * cos(time) / 1024 with one cycle per 256 ms and jitters X by up
        // to 16 units either way; it stops once it falls to 1024.
        if (shakeAmount > 1024) {
            cameraY += (shakeAmount * cos((int) FantasticFour.lastTime)) >> 10;
            shakeAmount -= shakeAmount >> zDecayShift;
            cameraX += ((nextRandom() - 128) << 10) >> 3;
        }
        // The camera span is the larger axis gap between the two points, times currentScale,
        // clamped to the zoom limits.
        int diffX = cx2 - cx1;
        int diffY = cy2 - cy1;
        int max;
        if (Math.abs(diffX) > Math.abs(diffY)) {
            max = Math.abs(diffX);
        }
        else {
            max = Math.abs(diffY);
        }
        // With a 180-unit gap and currentScale 1024, dest is 184320; distance then eases 60%
        // toward it and is clamped again.
        int dest = clampInt(currentScale * max >> 10, minZoom, maxZoom);
        cameraDistance += mulFixed(dest - cameraDistance, fixedRatio(6, 10));
        cameraDistance = clampInt(cameraDistance, minZoom, maxZoom);
        // fixedRatio yields projectionBase * 1024 / cameraDistance, so a 180-unit distance gives
        // 51200 * 1024 / 184320 = 284, about 0.28 pixels per unit, before zoomFactor.
        projectionScale = fixedRatio(projectionBase, cameraDistance);
        projectionScale = (projectionScale * zoomFactor) >> 10;
        viewScale = player.state == 9 ? 3 : 2;
        // Half the screen in world units: centerX pixels divided by the pixel scale.
        int halfW = fixedDivide(FantasticFour.centerX << 10, projectionScale);
        int halfH = fixedDivide(FantasticFour.centerY << 10, projectionScale);
        // Near bounds use the half extents directly; far bounds multiply them by viewScale.
        nearLeftX = nearRightX = farLeftX = farRightX = halfW;
        nearLeftX = cameraX - nearLeftX;
        nearRightX = cameraX + nearRightX;
        farLeftX = cameraX - farLeftX * viewScale;
        farRightX = cameraX + farRightX * viewScale;
        nearMaxY = nearMinY = farMinY = farMaxY = halfH;
        nearMinY = cameraY - nearMinY;
        nearMaxY = cameraY + nearMaxY;
        farMinY = cameraY - farMinY * viewScale;
        farMaxY = cameraY + farMaxY * viewScale;
    }

    /**
     * The timer panel is sized for the timer label plus " 00:00".
     */
    private static void measureObjectiveText() {
        timerWidth = textWidth(FantasticFour.smallFont, FantasticFour.strings[209] + " 00:00");
        timerHeight = FantasticFour.smallFont.getHeight();
        objectiveTextHeight = FantasticFour.smallFont.getHeight();
    }

    /**
     * Save slot 1 picks the spawn settings for values 0, 1 and 2; any other value keeps the
     * previous ones.
     */
    private static void applyDifficulty() {
        boolean flag = objectiveActive && objectiveKind == 2;
        switch (FantasticFour.saveData[1]) {
            case 0:
                spawnBurst = 5;
                spawnLimit = 21;
                difficultyLevel = 1;
                roundDuration = 40;
                // With an active kind-2 objective, easy lowers the target by a fifth and hard
                // raises it by a fifth: 50 becomes 40 or 60.
                if (flag)
                    objectiveTarget -= objectiveTarget / 5;
                break;

            case 1:
                spawnBurst = 10;
                spawnLimit = 34;
                difficultyLevel = 2;
                roundDuration = 80;
                break;

            case 2:
                spawnBurst = 15;
                spawnLimit = 51;
                difficultyLevel = 3;
                roundDuration = 100;
                if (flag)
                    objectiveTarget += objectiveTarget / 5;
                break;
        }
    }

    private static void spawnRandomEnemies() {
        // With under 10 seconds left the timer runs at half speed; below zero it starts event 2.
        if (timerRunning) {
            if (timeLeft / 1000 < 10)
                timeLeft -= FantasticFour.frameDelta / 2;
            else
                timeLeft -= FantasticFour.frameDelta;
            if (timeLeft < 0)
                startEvent(2);
        }
        // Reaching the objective target starts event 1.
        if (objectiveActive && objectiveProgress >= objectiveTarget)
            startEvent(1);
        // Only on level 1 with spawning enabled.
        if (currentLevel == 1 && spawnEnabled) {
            // Every ten seconds starts a shake; the next reference time can lie up to 4 seconds
            // ahead, which spaces the shakes randomly.
            if (FantasticFour.lastTime - lastSpawnTime > 10000L) {
                lastSpawnTime = FantasticFour.lastTime + randomBelow(4000);
                shakeAmount = Actor.shakeStrength;
            }
            // Particles spawn on every fourth frame only.
            spawnTick++;
            if ((spawnTick & 3) != 0)
                return;
            // Spawn offset: x within about ±400 units, and y = player.y minus -700..-501, so 501
            // to 700 units above the player.
            int i = randomBelow(800) - 400 << 10;
            int j = randomBelow(200) - 700 << 10;
            int k;
            // k is -(25..34) units and l its positive value; they fill particle slots 4 and 3.
            int l = -(k = -((randomBelow(10) + 25) << 10));
            int i1;
            // No particle is spawned when spawnParticle returns -1.
            if ((i1 = AssetLoader.spawnParticle(0, player.x + i, player.y - j)) == -1)
                return;
            // Slot 7 gets 8..21, and slot 5 gets 33 or 34 picked from the parity of a random draw.
            int j1 = 8 + randomBelow(14);
            boolean flag;
            if ((randomBelow(99) & 1) == 0)
                flag = true;
            else
                flag = false;
            int k1 = flag ? 1 : 0;
            AssetLoader.particleData[i1 + 5] = 33 + k1;
            AssetLoader.particleData[i1 + 6] = 25;
            AssetLoader.particleData[i1 + 7] = j1;
            AssetLoader.particleData[i1 + 3] = l;
            AssetLoader.particleData[i1 + 4] = k;
            AssetLoader.particleData[i1 + 9] = 20;
            AssetLoader.particleData[i1 + 10] = 22;
            AssetLoader.particleData[i1 + 11] = 65536;
            AssetLoader.particleData[i1 + 8] = AssetLoader.particleData[i1 + 9] << 16;
        }
    }

    /**
     * Draws a black frame, a white box 2 pixels inside it and black text 1 pixel in from the given
     * point.
     */
    private static void drawTextPanel(Font font, String text, int x, int y, int width, int height) {
        graphics.setFont(font);
        graphics.setColor(0xff000000);
        graphics.fillRect(x - 4, y - 4, width + 8, height + 8);
        graphics.setColor(-1);
        graphics.fillRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(0xff000000);
        graphics.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The first call in mode 3 only measures; its return value times the font height gives the box
     * height for the fixed 118-pixel text width.
     */
    private static void drawTitleBox(Font font, String s, int i, int j, int k) {
        int l = MenuScreen.drawWrappedText(s, font, 0, 0, 118, 999, 0, font.getHeight(), 3);
        int i1 = font.getHeight() * l;
        // Side 0 places the box top-right, 1 top-left and 2 top-centre; any other value keeps the
        // given x and y.
        switch (k) {
            case 0:
                i = (screenWidth - 120) - 9;
                j = 9;
                break;

            case 1:
                i = 9;
                j = 9;
                break;

            case 2:
                i = (screenWidth - 120) >> 1;
                j = 9;
                break;
        }
        graphics.setFont(font);
        graphics.setColor(0xff000000);
        graphics.fillRect(i - 4, j - 4, 128, i1 + 8);
        graphics.setColor(-1);
        graphics.fillRect(i - 2, j - 2, 124, i1 + 4);
        graphics.setColor(0xff000000);
        MenuScreen.drawWrappedText(s, font, i + 1, j + 1, 118, 999, 0, font.getHeight(), 0);
    }

    /**
     * Wrapped line count of the text in a bubble of panelWidth - 10 pixels.
     */
    private static int measureText(String s, Font font) {
        return MenuScreen.drawWrappedText(s, font, 0, 0, panelWidth - 10, 999, 0, font.getHeight(), 3);
    }

    /**
     * The bubble is centred on x with its bottom at y, sized from the given line count, and its
     * tail points left for side 0 and right for side 1.
     */
    private static void drawSpeechBubble(String s, int i, int j, int k, int l) {
        int i1 = l * MenuScreen.smallBoldFont.getHeight() + 12;
        int j1 = i - (panelWidth >> 1);
        int k1 = j - i1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRoundRect(j1 - 2, k1 - 2, panelWidth + 4, i1 + 4, 30, 30);
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(j1, k1, panelWidth, i1, 30, 30);
        graphics.setColor(0xffffff);
        switch (k) {
            case 0:
                graphics.fillArc((j1 - (panelWidth >> 1)) - 15, (k1 + i1 - 20) - 25, panelWidth, 40, -70, 40);
                break;

            case 1:
                graphics.fillArc(j1 + (panelWidth >> 1) + 15, (k1 + i1 - 20) - 25, panelWidth, 40, 210, 40);
                break;
        }
        graphics.setColor(0);
        MenuScreen.drawWrappedText(s, MenuScreen.smallBoldFont, j1 + 4, k1 + 8, panelWidth - 8, 999, 0, MenuScreen.smallBoldFont.getHeight(), 1);
    }

    /**
     * Sums character widths and adds one pixel.
     */
    static int textWidth(Font font, String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++)
            width += font.charWidth(s.charAt(i));

        width++;
        return width;
    }

    private static void drawSprite(int image, int width, int height, int x, int y, int column, int row) {
        // Skips sprites that lie wholly off screen; the clip shows one width-by-height frame of
        // the sheet, picked by column and row.
        if (x < -width || x > screenWidth)
            return;
        if (y < -height || y > screenHeight)
            return;
        int offsetX = column * width;
        int offsetY = row * height;
        // A sprite partly above the top has its clip start at 0 and shrink by the overhang.
        if (y < 0)
            graphics.setClip(x, 0, width, height + y);
        else
            graphics.setClip(x, y, width, height);
        graphics.drawImage(FantasticFour.loadedImages[image], x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the bottom bar, the timer, the objective count, two health bars and the event message.
     */
    private static void drawHud() {
        graphics.setColor(33, 43, 94);
        graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
        graphics.drawImage(FantasticFour.loadedImages[4], hudOriginX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        boolean flag = true;
        // Below 10 seconds the timer hides whenever the remaining milliseconds mod 300 are under
        // 100.
        if (timerRunning) {
            if (timeLeft / 1000 < 10 && timeLeft % 300 < 100)
                flag = false;
            if (flag) {
                // Seconds split into minutes and two digits: 75400 ms gives " 01:15"; minutes
                // always get a leading 0.
                int i = timeLeft / 1000;
                int j = i / 60;
                int k = (i = i - j * 60) % 10;
                int l = (i - k) / 10;
                timerText = FantasticFour.strings[209];
                timerText = timerText + " 0" + j + ":" + l + "" + k;
                drawTextPanel(FantasticFour.smallFont, timerText, (FantasticFour.width - timerWidth) - 4, 30, timerWidth, timerHeight);
            }
        }
        if (objectiveActive) {
            String s = objectiveLabel + ": " + (objectiveTarget - objectiveProgress);
            drawTextPanel(FantasticFour.smallFont, s, 10, 160, objectiveLabelWidth, objectiveTextHeight);
        }
        boolean flag1 = true;
        // The health bar flashes during the first half of each 256 ms while health is full, or in
        // states 6/7 when it is below 20.
        if (((FantasticFour.lastTime & 255L) < 127L) && (playerHealth == 100 || (player.state == 6 || player.state == 7) && playerHealth < 20))
            flag1 = false;
        drawSprite(3, 82, 26, 7, 0, 0, 0);
        graphics.setColor(87, 87, 87);
        if (!flag1) {
            if (playerHealth == 100)
                graphics.setColor(-6247700);
            else
                graphics.setColor(-65536);
            graphics.fillRect(27, 9, 56, 9);
            graphics.setColor(87, 87, 87);
        }
        else {
            // The empty part is painted grey from the right: health 75 gives (25 * 56) / 100 = 14
            // pixels ending at x 83.
            int j1 = ((100 - playerHealth) * 56) / 100;
            graphics.fillRect(83 - j1, 9, j1, 9);
        }
        // The second frame's sprite row is player.type + 1.
        drawSprite(3, 82, 26, 91, 0, 0, player.type + 1);
        // The second bar's empty part grows right from x 93.
        int k1 = ((100 - displayedHealth) * 56) / 100;
        graphics.fillRect(93, 9, k1, 9);
        if (speechActive) {
            String s1 = FantasticFour.strings[speechIndex];
            drawTitleBox(FantasticFour.smallFont, s1, 12, 55, 3);
        }
    }

    /**
     * Builds the script name, loads it, preloads the portraits it uses and runs it up to the first
     * wait.
     */
    static void startCutscene() {
        String s = null;
        String s1 = "cut";
        needsRedraw = true;
        // Types 3 and 4 use fixed names; others append the two-digit level id and suffix, so id 7
        // with type 0 gives "cut07i".
        switch (pendingSceneType) {
            case 3:
                s = "cutwon";
                break;

            case 4:
                s = "cutlost";
                break;

            default:
                if (MenuScreen.levelIds[pendingLevel] < 10)
                    s1 = s1 + "0";
                s = s1 + MenuScreen.levelIds[pendingLevel] + cutsceneSuffixes[pendingSceneType];
                break;
        }
        AssetLoader.setBasePath("/Xmen.cat");
        scriptData = AssetLoader.loadByteArray(s);
        // A missing script ends the cutscene at once, which runs endCutscene's follow-up for this
        // scene type.
        if (scriptData == null) {
            endCutscene();
            return;
        }
        dialogSlots = new AssetLoader[16];
        // Walks the ops up to opcode 5, loading each portrait slot named by an opcode 0 the first
        // time it appears.
        for (int i = 0; scriptData[i] != 5; i += scriptOpSizes[scriptData[i]] + 1)
            if (scriptData[i] == 0) {
                byte byte0 = scriptData[i + 1];
                if (dialogSlots[byte0] == null) {
                    dialogSlots[byte0] = new AssetLoader(app);
                    dialogSlots[byte0].loadModel(portraitNames[byte0]);
                    dialogSlots[byte0].flags = 1;
                }
            }

        scriptPos = 0;
        advanceDialog();
        FantasticFour.canvas.setHud(FantasticFour.strings[7], FantasticFour.strings[20], -1);
    }

    /**
     * Drops the script and portraits, returns to gameplay routing, then acts on the scene type.
     */
    private static void endCutscene() {
        scriptData = null;
        if (dialogSlots != null) {
            for (int i = 0; i < 16; i++)
                if (dialogSlots[i] != null) {
                    dialogSlots[i].world = null;
                    dialogSlots[i] = null;
                }

        }
        if (currentSpeaker != null)
            currentSpeaker.world = null;
        currentSpeaker = null;
        subtitleText = null;
        currentLine = null;
        pendingLevel = -1;
        switch (pendingSceneType) {
            // Type 0 clears levelReady so the next gameplay tick reloads the level from step 0.
            case 0:
                levelReady = false;
                break;

            case 4:
                FantasticFour.started = false;
                MenuScreen.setState(1, 0);
                FantasticFour.state = 5;
                FantasticFour.musicDelay = 15;
                break;

            case 1:
                MenuScreen.setState(16, 0);
                FantasticFour.state = 5;
                break;

            case 3:
                FantasticFour.started = false;
                MenuScreen.setState(21, 0);
                FantasticFour.state = 5;
                FantasticFour.musicDelay = 15;
                break;

            // Type 2 chains into the type-4 cutscene; pendingLevel 1 only has to differ from -1,
            // since type 4 has a fixed script name.
            case 2:
                pendingLevel = 1;
                pendingSceneType = 4;
                startCutscene();
                break;
        }
    }

    // Executes script ops up to the next wait (4) or end (5) marker; at a marker waits for a key press.
    private static void advanceDialog() {
        // At a wait or end marker only key bits 0x20a00 move on: past a wait to the next block, or
        // at the end to endCutscene.
        if (scriptData[scriptPos] == 4 || scriptData[scriptPos] == 5) {
            if ((FantasticFour.keyBits & 0x20a00) != 0) {
                FantasticFour.soundPlayer.playSfx(0);
                if (scriptData[scriptPos] == 5)
                    endCutscene();
                else
                    scriptPos++;
                needsRedraw = true;
            }
            return;
        }
        needsRedraw = true;
        currentLine = null;
        subtitleText = null;
        speakerSide = 0;
        // Runs ops until the next marker, keeping only the last speaker, line, subtitle and side
        // set in this block.
        int i = scriptPos;
        do {
            if (scriptData[i] == 5 || scriptData[i] == 4)
                break;
            switch (scriptData[i]) {
                case 0:
                    currentSpeaker = dialogSlots[scriptData[i + 1]];
                    break;

                case 1:
                    currentLine = FantasticFour.strings[readShort(scriptData[i + 1], scriptData[i + 2])];
                    break;

                case 2:
                    subtitleText = FantasticFour.strings[readShort(scriptData[i + 1], scriptData[i + 2])];
                    break;

                case 3:
                    speakerSide = scriptData[i + 1];
                    break;
            }
            // Advances past the opcode byte and its operands.
            i += scriptOpSizes[scriptData[i]] + 1;
        } while (true);
        scriptPos = i;
    }

    /**
     * Redraws only when a script step asked for it, clearing the screen and drawing the portrait,
     * the black bottom strip and the text boxes.
     */
    private static void drawDialog() {
        if (!needsRedraw)
            return;
        needsRedraw = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The 2D camera is set per side: speaker side 0 uses +45 and a bubble 31 pixels right of
        // centre; any other side mirrors both.
        projectionScale = defaultScale;
        int bubbleX;
        if (speakerSide == 0) {
            bubbleX = 31;
            cameraX = 45;
            cameraY = subtitleCameraY;
        }
        else {
            bubbleX = -31;
            cameraX = -45;
            cameraY = subtitleCameraY;
        }
        if (currentSpeaker != null) {
            GameCanvas.graphics3D.bindTarget(graphics, true, 0);
            GameCanvas.graphics3D.setViewport(0, 0, screenWidth, screenHeight);
            currentSpeaker.renderScene();
            GameCanvas.graphics3D.releaseTarget();
        }
        // The bottom strip is 3 pixels taller than HUD image 4.
        int barHeight = FantasticFour.loadedImages[4].getHeight() + 3;
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
        if (subtitleText != null)
            drawSpeechBubble(subtitleText, hudOriginX + bubbleX, screenHeight - 22, speakerSide, measureText(subtitleText, FantasticFour.smallFont));
        if (currentLine != null)
            drawTitleBox(FantasticFour.smallFont, currentLine, 5, 5, speakerSide);
    }

    // Direction of the vector (i, j) as an angle scaled to 0..255.
    static int computeHeading(int i, int j) {
        int k = Math.abs(i);
        int l = Math.abs(j);
        // Each branch picks a 45-degree octant base (1024 per octant) and adds a 10-bit ratio of
        // the smaller to the larger component. Examples: (0, 1) gives 63, (1, 0) gives 127, (0,
        // -1) gives 191, (-1, 0) gives 255.
        if (i == 0 && j == 0)
            return 0;
        if (i < 0) {
            if (j > 0) {
                int k1;
                int i3;
                if (k < l) {
                    k1 = 1024;
                    i3 = 1024 - fixedDivide(k, l);
                }
                else {
                    k1 = 0;
                    i3 = fixedDivide(l, k);
                }
                int i2 = k1 + i3;
                // Octant units times 45 over 1024 gives degrees, which are shifted by -90,
                // wrapped, shifted back by +90 and scaled by 255/360.
                i2 *= 45;
                i2 = (i2 >> 10) - 90;
                if (i2 < 0) {
                    i2 += 360;
                }
                i2 += 90;
                i2 = (i2 * 255) / 360;
                return i2;
            }
            int i1;
            int l2;
            if (k < l) {
                i1 = 6144;
                l2 = fixedDivide(k, l);
            }
            else {
                i1 = 7168;
                l2 = 1024 - fixedDivide(l, k);
            }
            int j1 = i1 + l2;
            j1 *= 45;
            j1 = (j1 >> 10) - 90;
            if (j1 < 0) {
                j1 += 360;
            }
            j1 += 90;
            j1 = (j1 * 255) / 360;
            return j1;
        }
        if (j > 0) {
            int j2;
            int j3;
            if (k < l) {
                j2 = 2048;
                j3 = fixedDivide(k, l);
            }
            else {
                j2 = 3072;
                j3 = 1024 - fixedDivide(l, k);
            }
            int k2 = j2 + j3;
            k2 *= 45;
            k2 = (k2 >> 10) - 90;
            if (k2 < 0) {
                k2 += 360;
            }
            k2 += 90;
            k2 = (k2 * 255) / 360;
            return k2;
        }
        int k1;
        int k3;
        if (k < l) {
            k1 = 5120;
            k3 = 1024 - fixedDivide(k, l);
        }
        else {
            k1 = 4096;
            k3 = fixedDivide(l, k);
        }
        int l1 = k1 + k3;
        l1 *= 45;
        l1 = (l1 >> 10) - 90;
        if (l1 < 0) {
            l1 += 360;
        }
        l1 += 90;
        l1 = (l1 * 255) / 360;
        return l1;
    }

    /**
     * Quarter-turn shift of sin(): cos(0) is 0 and cos(64) is 1024.
     */
    protected static final int cos(int i) {
        return sin(i + 192);
    }

    /**
     * 256 steps per turn: sin(0) is 1024, sin(64) 0, sin(128) -1024 and sin(192) 0.
     */
    protected static final int sin(int i) {
        if ((i &= 0xff) < 64) {
            return sinTable[63 - i];
        }
        if (i < 128) {
            return -sinTable[i - 64];
        }
        if (i < 192) {
            return -sinTable[191 - i];
        }
        return sinTable[i - 192];
    }

    /**
     * Joins two bytes high-first; a negative low byte gets 256 added back. Example: high 1 and low
     * 0x90 (-112) give 256 - 112 + 256 = 400.
     */
    private static short readShort(byte high, byte low) {
        if ((low & 0x80) != 0)
            return (short) ((high << 8) + low + 256);
        else
            return (short) ((high << 8) + low);
    }

    /**
     * Next table byte shifted to 0..255.
     */
    static int nextRandom() {
        return randomTable[randomIndex++ & 0xff] + 128;
    }

    static int randomBelow(int bound) {
        // Maps one table byte (0..255 after +128) onto 0..bound-1. Example: bound = 800, byte 255
        // gives 800*255/256 = 796.
        return ((1024 * bound) * (randomTable[randomIndex++ & 0xff] + 128) >> 8) >> 10;
    }

    static int clampInt(int value, int min, int max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        else
            return value;
    }

    /**
     * Multiplies two 10-bit fixed values in long precision: 2048 * 1536 gives 3072.
     */
    static int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 10);
    }

    /**
     * 10-bit fixed-point quotient; a zero divisor is treated as 1. Example: fixedDivide(1, 2)
     * gives 512.
     */
    static int fixedDivide(int a, int b) {
        return (int) (((long) a << 10) / (b != 0 ? b : 1));
    }

    /**
     * a/b as a 10-bit fraction; for example, 15/100 gives 153, about 0.15.
     */
    private static int fixedRatio(int a, int b) {
        return fixedDivide(a << 10, b << 10);
    }

    // Reads the named entry from the cat archive, which finds its entries by their names' hashes.
    static byte[] loadCatEntry(String archive, String entry) {
        // Archive layout: an ignored int, an entry count, then per entry a name hash, a byte
        // length and the bytes.
        byte data[] = null;
        try {
            InputStream inputstream = archive.getClass().getResourceAsStream(archive);
            DataInputStream stream = new DataInputStream(inputstream);
            stream.readInt();
            int count = stream.readInt();
            for (int i = 0; i < count; i++)
                if (entry.hashCode() == stream.readInt()) {
                    data = new byte[stream.readInt()];
                    for (int j = 0; j < data.length; j++)
                        data[j] = stream.readByte();

                    stream.close();
                    return data;
                }
                else
                    stream.skipBytes(stream.readInt());

            stream.close();
        }
        catch (IOException ioexception) {
        }
        return data;
    }

    /**
     * Projects a point through the camera depth: an offset divided by depth must land within ±768
     * (0.75) on both axes. Example: depth -900 and dx 450 give -512, so the point counts as
     * visible.
     */
    static boolean canSeeTarget(int x, int y, int z) {
        int depth = (z >> 10) - ((cameraDistance * 3) >> 10);
        int screenX;
        if ((screenX = ((x >> 10) - (cameraX >> 10) << 10) / depth) > 768 || screenX < -768)
            return false;
        int screenY;
        if ((screenY = ((y >> 10) - (cameraY >> 10) << 10) / depth) > 768 || screenY < -768)
            return false;
        return true;
    }

    /**
     * Applies the same projection to an object's stored extents: the fourth value is tested
     * against +768 and the first against -768 for X, the fifth and second likewise for Y, with the
     * third as depth.
     */
    private static boolean isPathClear(int i, int j, int k, int l, int i1) {
        int j1 = k - ((cameraDistance * 3) >> 10);
        int i2;
        int k1;
        if ((i2 = ((k1 = l - (cameraX >> 10) << 10) / j1)) > 768)
            return false;
        int j2;
        if ((j2 = ((k1 = i - (cameraX >> 10) << 10) / j1)) < -768)
            return false;
        int k2;
        int l2;
        if ((k2 = ((l2 = i1 - (cameraY >> 10) << 10) / j1)) > 768)
            return false;
        int i3;
        if ((i3 = ((l2 = j - (cameraY >> 10) << 10) / j1)) < -768)
            return false;
        else
            return true;
    }

    /**
     * Type 3 gets a box 27 units each side and every other type 20, both 200 units (0x32000) tall
     * from the feet.
     */
    private static void setActorBounds(Actor actor) {
        if (actor.type == 3)
            actor.setBounds(-27648, 0, 27648, 0x32000);
        else
            actor.setBounds(-20480, 0, 20480, 0x32000);
    }

    // Incremental asset loader: one step per call while no menu transition is running.
    static void runLoader() {
        // Does nothing while a menu transition index or blink timer is active.
        if (MenuScreen.frontIndex >= 0 || MenuScreen.backIndex >= 0 || MenuScreen.blinkTimer != 0)
            return;
        try {
            // Each call advances one state or one item; an exception is logged and leaves the
            // state unchanged, so the next call repeats the same step.
            switch (loadState) {
                default:
                    return;

                case 0:
                    loadDone = false;
                    loadState = 10;
                    return;

                // Textures load one per call in state 20.
                case 10:
                    loadCounter = 0;
                    loadTotal = textureFileNames.length;
                    loadState = 20;
                    allocateTextures(textureFileNames.length);
                    return;

                case 20:
                    loadTexture(loadCounter, textureFileNames[loadCounter]);
                    loadCounter++;
                    if (loadCounter == loadTotal)
                        loadState = 30;
                    break;

                // After a collection pause, allocates the model tables; the count has to match the
                // model names.
                case 30:
                    System.gc();
                    Thread.sleep(40L);
                    loadCounter = 0;
                    loadState = 40;
                    loadTotal = initModelTables();
                    if (loadTotal != modelNames.length)
                        logError("Model names length and total files not matching");
                    return;

                // One model name hash and texture index per call.
                case 40:
                    loadModelHash(loadCounter);
                    loadCounter++;
                    if (loadCounter == loadTotal)
                        loadState = 50;
                    break;

                // Opens the level archive and sizes the per-level tables.
                case 50:
                    loadCounter = 1;
                    loadTotal = openLevelStream();
                    loadState = 60;
                    return;

                case 60:
                    readLevel(loadCounter);
                    loadCounter++;
                    // Starts at 1, so levelIds.length - 1 levels are read in file order.
                    if (loadCounter == loadTotal) {
                        levelDataStream.close();
                        levelDataStream = null;
                        loadState = 70;
                    }
                    break;

                // States 70 and 80 step through every level's object count, one level per call.
                case 70:
                    loadCounter = 1;
                    loadTotal = MenuScreen.levelIds.length;
                    loadSubTotal = countObjects(loadCounter);
                    loadSubCounter = 0;
                    loadState = 80;
                    return;

                case 80:
                    loadSubCounter = identityIndex(loadSubTotal);
                    if (loadSubCounter == loadSubTotal) {
                        loadCounter++;
                        if (loadCounter != loadTotal) {
                            loadSubTotal = countObjects(loadCounter);
                            loadSubCounter = 0;
                        }
                        else {
                            loadState = 90;
                        }
                    }
                    break;

                // Creates the node cache if load step 1 has not, then counts 26 calls logging
                // progress.
                case 90:
                    loadState = 65535;
                    System.gc();
                    Thread.sleep(40L);
                    if (nodeCache == null) {
                        nodeCache = new Node[26];
                        nodeCacheIds = new int[26];
                    }
                    loadCounter = 0;
                    loadTotal = 26;
                    loadState = 100;
                    return;

                case 100:
                    logInfo("helper load " + loadCounter);
                    loadCounter++;
                    if (loadCounter == loadTotal)
                        loadState = 110;
                    break;

                case 110:
                    System.gc();
                    Thread.sleep(40L);
                    loadCounter = 0;
                    loadTotal = AssetLoader.meshNames.length;
                    loadState = 120;
                    return;

                case 120:
                    logInfo("Figure load " + loadCounter);
                    loadCounter++;
                    if (loadCounter == loadTotal)
                        loadState = 65535;
                    break;

                // The finished state logs once, on the first call that reaches it.
                case 65535:
                    if (!loadDone) {
                        System.gc();
                        Thread.sleep(40L);
                        logInfo("Finished");
                    }
                    loadDone = true;
                    break;
            }
        }
        catch (Exception exception) {
            logError("Error:bigLoader in " + loadState + " of " + exception + " blCount=" + loadCounter + " blCount2=" + loadSubCounter + " blTotal=" + loadTotal + " blTotal2=" + loadSubTotal);
        }
    }

    /**
     * Allocates one image and one texture slot per texture name.
     */
    private static void allocateTextures(int i) {
        textureImages = new Image2D[i];
        textures = new Texture2D[i];
    }

    private static void loadTexture(int i, String s) {
        try {
            byte abyte0[] = null;
            // Loads the texture entry from the texture archive; a null result is logged and the
            // next line then fails inside the catch.
            if ((abyte0 = loadCatEntry("/Xtexture.cat", "/" + s + ".png")) == null)
                logError("data = null on loading from cat file");
            textureImages[i] = (Image2D) Loader.load(abyte0, 0)[0];
            if (textureImages[i] != null) {
                textures[i] = new Texture2D(textureImages[i]);
            }
        }
        catch (Exception exception) {
            logError("Error in load texture file=" + s + " of " + exception);
        }
    }

    private static int identityIndex(int i) {
        return i;
    }

    /**
     * Allocates per-model tables and returns their length for runLoader to compare with the file
     * count.
     */
    private static int initModelTables() throws IOException {
        modelGroups = new Group[modelNames.length];
        modelIndexByType = new int[modelNames.length];
        return modelNames.length;
    }

    /**
     * Stores the name hash for readLevel's lookup and the texture index as the model file's byte
     * minus 49, so byte 50 gives index 1.
     */
    private static void loadModelHash(int i) {
        try {
            modelHashes[i] = modelNames[i].hashCode();
            byte byte0 = readModelId("/" + modelNames[i] + ".m3g");
            modelIndexByType[i] = byte0 - 49;
        }
        catch (Exception exception) {
            logError("Error Model(" + i + ") of " + exception);
        }
    }

    /**
     * Returns null when the file fails to load, after logging.
     */
    private static Object3D[] loadObjects(String s) {
        Object3D objects[] = null;
        try {
            objects = Loader.load(s);
        }
        catch (Exception exception) {
            logError("Error:loadIn of " + exception);
        }
        return objects;
    }

    // Reads the byte at offset 61 of an .m3g file, which selects the model's texture.
    private static byte readModelId(String s) throws Exception {
        InputStream inputstream = s.getClass().getResourceAsStream(s);
        DataInputStream stream = new DataInputStream(inputstream);
        stream.skipBytes(61);
        byte byte0 = stream.readByte();
        inputstream.close();
        return byte0;
    }

    /**
     * Tables get levelIds.length rows and readLevel indexes them by level id, so every id must be
     * below that length.
     */
    private static int openLevelStream() throws IOException {
        levelObjectX = new int[MenuScreen.levelIds.length][];
        levelObjectY = new int[MenuScreen.levelIds.length][];
        levelObjectZ = new int[MenuScreen.levelIds.length][];
        levelObjectYaw = new int[MenuScreen.levelIds.length][];
        levelModelIndex = new int[MenuScreen.levelIds.length][];
        levelScaleX = new int[MenuScreen.levelIds.length][];
        levelScaleY = new int[MenuScreen.levelIds.length][];
        levelScaleZ = new int[MenuScreen.levelIds.length][];
        levelFlags0 = new int[MenuScreen.levelIds.length][];
        levelFlags1 = new int[MenuScreen.levelIds.length][];
        levelFlags2 = new int[MenuScreen.levelIds.length][];
        levelFlags3 = new int[MenuScreen.levelIds.length][];
        levelFlags4 = new int[MenuScreen.levelIds.length][];
        levelFlags5 = new int[MenuScreen.levelIds.length][];
        levelFlags6 = new int[MenuScreen.levelIds.length][];
        levelHashes = new int[MenuScreen.levelIds.length][];
        sceneRangeTable = new int[MenuScreen.levelIds.length][][];
        levelStream = "/XmenLev3d.cat".getClass().getResourceAsStream("/XmenLev3d.cat");
        levelDataStream = new DataInputStream(levelStream);
        // Skips two header ints; readLevel then reads the levels in sequence.
        levelDataStream.readInt();
        levelDataStream.readInt();
        return MenuScreen.levelIds.length;
    }

    /**
     * Object count of the table row at this index.
     */
    private static int countObjects(int i) {
        return levelObjectX[i].length;
    }

    /**
     * Per level: two skipped ints, a section count, one object count per section, then 15 ints per
     * object (hash, x, y, z, yaw, three scales, seven flags).
     */
    private static void readLevel(int level) throws IOException {
        byte byte0;
        String s;
        if ((byte0 = MenuScreen.levelIds[level]) < 10)
            s = "lev0" + byte0;
        else
            s = "lev" + byte0;
        levelDataStream.readInt();
        levelDataStream.readInt();
        int k = levelDataStream.readInt();
        // Tables are indexed by level id (levelIds[level]), not by the loop counter; each
        // section's objects occupy the contiguous range [start, end).
        sceneRangeTable[byte0] = new int[k][2];
        int j1 = 0;
        for (int sec = 0; sec < k; sec++) {
            int objCount = levelDataStream.readInt();
            sceneRangeTable[byte0][sec][0] = j1;
            sceneRangeTable[byte0][sec][1] = j1 + objCount;
            j1 += objCount;
        }

        int l = j1;
        levelObjectX[byte0] = new int[l];
        levelObjectY[byte0] = new int[l];
        levelObjectZ[byte0] = new int[l];
        levelObjectYaw[byte0] = new int[l];
        levelModelIndex[byte0] = new int[l];
        levelScaleX[byte0] = new int[l];
        levelScaleY[byte0] = new int[l];
        levelScaleZ[byte0] = new int[l];
        levelFlags0[byte0] = new int[l];
        levelFlags1[byte0] = new int[l];
        levelFlags2[byte0] = new int[l];
        levelFlags3[byte0] = new int[l];
        levelFlags4[byte0] = new int[l];
        levelHashes[byte0] = new int[l];
        levelFlags5[byte0] = new int[l];
        levelFlags6[byte0] = new int[l];
        for (int i1 = 0; i1 < l; i1++) {
            int k1 = levelDataStream.readInt();
            levelHashes[byte0][i1] = k1;
            levelObjectX[byte0][i1] = levelDataStream.readInt();
            levelObjectY[byte0][i1] = levelDataStream.readInt();
            levelObjectZ[byte0][i1] = levelDataStream.readInt() - 0;
            // Yaw is stored negated; loadLevel3D converts it at 4096 units per turn.
            levelObjectYaw[byte0][i1] = -levelDataStream.readInt();
            levelScaleX[byte0][i1] = levelDataStream.readInt();
            levelScaleY[byte0][i1] = levelDataStream.readInt();
            levelScaleZ[byte0][i1] = levelDataStream.readInt();
            levelFlags0[byte0][i1] = levelDataStream.readInt();
            levelFlags1[byte0][i1] = levelDataStream.readInt();
            levelFlags2[byte0][i1] = levelDataStream.readInt();
            levelFlags3[byte0][i1] = levelDataStream.readInt();
            levelFlags4[byte0][i1] = levelDataStream.readInt();
            levelFlags5[byte0][i1] = levelDataStream.readInt();
            levelFlags6[byte0][i1] = levelDataStream.readInt();
            boolean flag = false;
            // Resolves the hash to a model index; setting j past the end stops the search at the
            // first match.
            for (int j = 0; j < modelNames.length; j++)
                if (modelHashes[j] == k1) {
                    levelModelIndex[byte0][i1] = j;
                    j = modelNames.length + 1;
                    flag = true;
                }

            // An unknown hash gets index -1, which renderLevelMap skips.
            if (!flag) {
                logError("missing model from level " + byte0 + " hash code:" + k1 + " 0x" + Integer.toHexString(k1));
                levelModelIndex[byte0][i1] = -1;
            }
        }

    }

    /**
     * Both logging methods print to standard output.
     */
    static void logInfo(String s) {
        System.out.println(s);
    }

    static void logError(String s) {
        System.out.println(s);
    }

    /**
     * Checks an object's direct references: the first KeyframeSequence returns its duration;
     * otherwise each child is searched deeper and the first result that differs from j is
     * returned.
     */
    private static int getKeyframeDuration(Object3D object3d, int i, int j, boolean flag) {
        int k = j;
        int l;
        if ((l = object3d.getReferences(null)) > 0) {
            Object3D refs[] = new Object3D[l];
            object3d.getReferences(refs);
            for (int i1 = 0; i1 < l; i1++) {
                if (refs[i1] instanceof KeyframeSequence) {
                    return ((KeyframeSequence) refs[i1]).getDuration();
                }
                if ((j = findAnimationDuration(refs[i1], i + 1, j, flag)) != k)
                    return j;
            }

        }
        return j;
    }

    /**
     * Depth-first search that overwrites j with each KeyframeSequence duration it meets, so the
     * last one found in a subtree wins; flag prints an indented tree.
     */
    private static int findAnimationDuration(Object3D object3d, int i, int j, boolean flag) {
        if (i == 0) {
            String s = object3d.getClass().getName();
            if (flag)
                logInfo(s + ", ID: " + object3d.getUserID());
        }
        String s1 = new String();
        if (flag) {
            for (int i1 = 0; i1 < i; i1++)
                s1 = s1.concat("| ");

        }
        int j1;
        if ((j1 = object3d.getReferences(null)) > 0) {
            Object3D refs[] = new Object3D[j1];
            object3d.getReferences(refs);
            String s2 = null;
            for (int j2 = 0; j2 < j1; j2++) {
                s2 = refs[j2].getClass().getName();
                if (flag)
                    logInfo(s1 + "+--part:" + (j2 + 1) + " of " + j1 + " " + s2 + ", ID: " + refs[j2].getUserID() + ", level" + i);
                if (s2.endsWith("KeyframeSequence")) {
                    j = ((KeyframeSequence) refs[j2]).getDuration();
                    if (flag)
                        logInfo(s1 + "found key frame, duration = " + j);
                }
                j = findAnimationDuration(refs[j2], i + 1, j, flag);
            }

        }
        return j;
    }

    /**
     * Returns the first object whose class name ends in Group or Mesh (SkinnedMesh included), or
     * the first such node found depth-first among its references; null when none exists.
     */
    static Node findRootNode(Object3D objects[]) {
        Node node = null;
        for (int i = 0; i < objects.length; i++) {
            String s;
            if ((s = objects[i].getClass().getName()).endsWith("Group") || s.endsWith("SkinnedMesh") || s.endsWith("Mesh")) {
                return (Node) objects[i];
            }
            if ((node = findMeshNode(objects[i])) != null)
                return node;
        }

        return node;
    }

    /**
     * Depth-first search through references for the first Group or mesh node.
     */
    private static Node findMeshNode(Object3D object3d) {
        Node node = null;
        int i;
        if ((i = object3d.getReferences(null)) > 0) {
            Object3D refs[] = new Object3D[i];
            object3d.getReferences(refs);
            String s = null;
            for (int j = 0; j < i; j++) {
                if ((s = refs[j].getClass().getName()).endsWith("Group") || s.endsWith("SkinnedMesh") || s.endsWith("Mesh")) {
                    return (Node) refs[j];
                }
                if ((node = findMeshNode(refs[j])) != null)
                    return node;
            }

        }
        return node;
    }

    /**
     * Sets the texture on texture unit 0 of the first Appearance found depth-first and stops
     * there, so only one Appearance per model gets the texture.
     */
    static boolean applyTexture(Object3D object3d, Texture2D texture2d) {
        int i;
        if ((i = object3d.getReferences(null)) > 0) {
            Object3D refs[] = new Object3D[i];
            object3d.getReferences(refs);
            String s = null;
            for (int j = 0; j < i; j++) {
                s = refs[j].getClass().getName();
                if (refs[j] instanceof Appearance) {
                    ((Appearance) refs[j]).setTexture(0, texture2d);
                    return true;
                }
                if (applyTexture(refs[j], texture2d))
                    return true;
            }

        }
        return false;
    }

    /**
     * Recurses through every reference depth-first without changing the objects it visits.
     */
    static void applyToReferences(Object3D object3d, int i) {
        int j;
        if ((j = object3d.getReferences(null)) > 0) {
            Object3D refs[] = new Object3D[j];
            object3d.getReferences(refs);
            for (int k = 0; k < j; k++)
                applyToReferences(refs[k], i);

            return;
        }
        else {
            return;
        }
    }

    /**
     * Turns on drawDebugOverlay.
     */
    static boolean showCollisionBoxes = false;
}
