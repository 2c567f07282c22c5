/*
 * Builds and runs the gameplay scene. onEnter prepares the sub-state held in Game.stateIndex, and
 * state 0 loads the config, the stage images and one sprite per map object into numbered Level
 * groups. update advances one frame of that state. In state 1 it steps, in order, the player's
 * input-driven animation machine (group 3), the player's shots (group 4), the enemies and boss
 * (group 5), then effects, items, enemy attacks, hazards and scenery. render draws the map, the
 * weapon 4 beam and the HUD, or the text and menu screens of the other states; the beam also deals
 * its damage there through findTarget. All of this shares static state, mainly the stats weapon
 * table, ammoReserve, reloadPending and the cameraMode bits, and state 0 must run before play
 * because it creates tileMap, player and the HUD images.
 */
package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.GameUtils;
import unnamed.Level;
import unnamed.MathUtil;
import unnamed.SceneConstants;
import unnamed.SmsPurchaseScreen;
import unnamed.Sprite;
import unnamed.TileMap;

/*  GameScene — the gameplay scene. onEnter() sets up the sub-state given
 *  by MainCanvas.state; state 0 loads the stage's sprites and map objects.
 * All scene state is static, so every instance of this class shares one map, one level, one player
 * and one stats table.
 */
public final class GameScene implements SceneConstants, GameScreen {
    /*  Notice text about what starting a new game resets. */
    private static String[] purchaseHints={
        "开始新的游戏将清除",
        "关卡记录，从第一关",
        "开始游戏并将生命置",
        "为3条.保留所购买的",
        "正版验证、无限弹药",
        "等功能。"};
    /**
     * Counts the retries left. When the dying player's deathTicks pass 40, a value above 0 is
     * spent and the continue screen (state 2) follows, while 0 leads to the failure screen (state
     * 9). It goes back to 3 on a new game or a reset from the failure screen, and the HUD draws it
     * as digits next to the health bar.
     */
    public static int difficulty=3;

    /**
     * The selected option on the state 9 failure screen, 0 or 1. Keys 4096 or 4, and 8192 or 256,
     * toggle it. Key 65536 acts on it: 0 opens the purchase screen and 1 clears the saved stage.
     * render flashes whichever option it selects.
     */
    private byte phase=0;

    /**
     * The starting ammo reserve per weapon 0 to 5. A pickup copies one entry into ammoReserve.
     */
    private static short[] defaultAmmoReserve={60,60,15,8,120,10};
    /**
     * Reserve rounds per weapon index. Each stage start copies it from defaultAmmoReserve, and a
     * pickup refills one entry from there. Each reload takes a full magazine out of the current
     * weapon's entry. While item 4 is unlocked, update holds the current weapon's entry at 300.
     * render shows the current weapon's entry to the right of the magazine count.
     */
    private static short[] ammoReserve=new short[6];

    /**
     * Helper screen that update hands input to in states 7 and 8, and that render paints for them.
     * onEnter calls its showPrompt or showHelp on entering those states.
     */
    private SmsPurchaseScreen menu;
    /**
     * Frames counted after the player's dying flag, enabledFlags[1], is set. Once past 40 the
     * scene leaves play. It only goes back to 0 when state 2 is entered, so it keeps counting
     * across the frames spent dying.
     */
    private int deathTicks;

    /**
     * Map of the current stage. State 0 builds a new one from score after resetting the old one.
     * Its view, shake and flash are driven from update and render, and getTileType type 0 marks
     * the tiles that stop shots and the beam.
     */
    private static TileMap tileMap;
    /**
     * Level object used to remove sprites; a new one is made for each stage. Sprites are added
     * through the static Level.addToGroup and read through Level.groups, not through this
     * instance.
     */
    private static Level currentLevel;

    /*  The player entity for the current run. */
    private static Sprite player;

    /**
     * The sprite built from the "fwq" map object, a type 22 hazard in group 7 with 50 health in
     * tags[0]. updateScenery reads its animation when a type 12 exit with animation 0 is touched.
     */
    private Sprite serverSprite;

    /*  Current stage index; reaching 10 wraps to 0 and shows the ending. */
    public static int score=0;

    /*  Lines of the story / ending text and the scrolling state. */
    private String[] texts;
    /**
     * Grows by one per update in states 4 and 6. Half of it is the number of characters drawText
     * reveals, so the text appears at one character every two frames. Entering either state sets
     * it back to 0.
     */
    private int lineScroll;
    /**
     * Characters per text row in drawText. It is computed on entering state 4 or 6 from the screen
     * width and the width of one wide character, minus one spare.
     */
    private int charsPerLine;

    /**
     * Camera mode bits, tested with GameUtils.hasFlag. Bit 1 is a free camera moved by the d-pad,
     * 2 follows the player and 8 is the boss fight. In update, bits 2 and 8 give normal player
     * control, bit 4 freezes the player, and bit 1 hides the map and HUD in render. Each stage
     * starts at 2.
     */
    private static byte cameraMode;

    /**
     * The mode that cameraMode returns to when the boss dies, or when a type 10 effect whose
     * parent is bossHero ends outside boss mode. Stage start sets it to 2, and entering the boss
     * zone saves the mode in force at that moment.
     */
    private static byte savedCameraMode;

    /**
     * Compared with the parent of finishing type 10 effects in updateEffects, which then clear it
     * and may restore the camera mode.
     */
    private static Sprite bossHero;

    /**
     * The boss sprite from the "bossQT" map object. The camera follows it in mode 8, and its
     * offsets[0] fills the boss bar. update also adopts the first type 16 unit seen in view if
     * this is null.
     */
    private static Sprite bossMainHero;

    /**
     * Twelve type 15 sprites in group 9, created hidden with the boss. The boss's debris attack
     * moves them to its muzzle and shows them, and updateEnemyShots then spreads them outward
     * while debrisActive is set.
     */
    private static Sprite[] bossParts;

    /**
     * True while the bossParts fly outward. updateEnemyShots clears it, and hides every part, once
     * part 5 is more than two screen heights below the top of the view.
     */
    private static boolean debrisActive;

    /**
     * Free-camera focus x in map coordinates. It is passed to scrollTo in mode 1 and moved by
     * moveSpeed times cameraDirX each frame.
     */
    private int cameraX;

    /**
     * Free-camera focus y in map coordinates, moved like cameraX along cameraDirY.
     */
    private int cameraY;

    /**
     * Free-camera step in pixels per frame: 8 while a direction is held, or 4 when the focus is
     * within half a screen of any map edge. With no key held it decays toward 0 and is kept from
     * going negative.
     */
    private int moveSpeed;

    /**
     * Free-camera direction on x, -1, 0 or 1, copied from the d-pad every frame.
     */
    private byte cameraDirX;

    /**
     * Free-camera direction on y, -1, 0 or 1, copied from the d-pad every frame.
     */
    private byte cameraDirY;

    /**
     * Starting health copied into offsets[1] of every "enemy01" (type 3) sprite at stage load. A
     * type 3 unit counts as dead once its health goes below 0.
     */
    public static short enemyHp;

    /**
     * Starting health copied into offsets[1] of every "enemy05" (type 13) sprite. updateEnemy05
     * starts the fuse once the value is no longer above 0.
     */
    public static short enemy05Hp;

    /**
     * Boss waiting time, in frames, stored in the boss's tags[0] and used to restart its tags[4]
     * countdown after each attack. When its health runs out, the same value becomes the length of
     * its death blink.
     */
    public static byte bossFireCooldown;

    /**
     * Frames a type 16 target ignores further damage after a hit. Every damage path writes it into
     * the target's tags[1], and damage only lands while that counter is at 0 or below.
     */
    public static byte bossInjuredDelay;

    /**
     * Health the player loses in each frame a type 17 boss strike overlaps them while unprotected;
     * it is also copied into the boss's tags[2].
     */
    public static byte bossMissileDamage;

    /**
     * Health the player loses in each frame a type 15 boss shot or debris part overlaps them while
     * unprotected; it is also copied into the boss's tags[3].
     */
    public static byte bossBulletDamage;

    /**
     * Boss starting health in its offsets[0], and the full scale of the boss bar in render. A
     * health of 50 against 200 fills a quarter of the bar.
     */
    public static short bossHp;

    /**
     * Copied into the boss sprite's offsets[1] at stage load.
     */
    public static short bossFindRange;

    /**
     * The player's starting health in offsets[1]. revivePlayer restores the same value after the
     * continue screen. The HUD shows one heart per 10 points.
     */
    public static short playerHp;

    /**
     * Copied into player tags[1], the walk step per frame. update multiplies it by the d-pad
     * direction, and the corner fix in the sweep helpers reuses it.
     */
    public static byte playerRunSpeed;

    /**
     * Copied into player tags[3], the pixels moved per frame by the double-tap dashes (animations
     * 4, 13, 21 and 29) on every frame but the first.
     */
    public static byte playerRollSpeed;

    /**
     * Copied into player tags[5], the step used while pushing against an obstacle (animations 2,
     * 10, 18 and 26).
     */
    public static byte playerCrouchSpeed;

    /**
     * Weapon index written into player tags[20] when the player is built, selecting the stats row
     * the player starts with.
     */
    public static byte startWeapon;

    /**
     * Counts blocked pushes in the current pushing pose and is shared by all four directions. It
     * starts a finishing move when the count before the increment is 4, and releasing the pushing
     * direction's key sets it back to 0.
     */
    private static byte comboCount;

    /**
     * Push strength of the current finishing move. It is seeded at 18 for the vertical finishers
     * and 20 for the horizontal ones, then shrinks on each frame change of the finisher.
     */
    private static byte finisherSpeed;

    /**
     * Blast range of a type 18 hazard (jerrican), passed to explode when its tags[0] health
     * reaches 0 or less.
     */
    public static short jerricanRange;

    /**
     * Damage of a type 18 hazard's blast, passed to explode with jerricanRange.
     */
    public static short jerricanDamage;

    /**
     * Blast range of a type 20 mine, passed to explode once the mine has been visible for more
     * than 10 frames.
     */
    public static short landmineRange;

    /**
     * Damage of a type 20 mine's blast.
     */
    public static short landmineDamage;

    /**
     * Passed to explode by the type 9 sprites in group 6 when their animation ends.
     */
    public static short bombDamage;

    /**
     * Passed to explode by the type 9 sprites in group 6, together with bombDamage.
     */
    public static short bombRange;

    public static short hitCount;
    public static short killCount;
    public static short bonusCount;

    /**
     * Blast range of a type 13 unit when its fuse burns out.
     */
    public static short enemy05Range;

    /**
     * Blast damage of a type 13 unit when its fuse burns out.
     */
    public static short enemy05Damage;

    public static byte gameMode;
    public static byte menuIndex;

    /**
     * Knockback divisor for explode. Both the player and type 3 units in a blast divide their push
     * by it in fixed point, so a value of 2 halves every blast push.
     */
    static byte playerMass;

    /**
     * Knockback divisor that getUnitMass returns, in fixed point, for type 3 units hit by the
     * sword, the beam, flames or bullets.
     */
    static byte enemyMass;

    /**
     * Distance at which a type 3 unit locks onto the player in updateChase. It is compared
     * squared, so 80 means a squared distance below 6400.
     */
    public static int enemyAttackRange;

    /**
     * Pixels per frame at which a type 13 unit closes on the player; it is copied into the unit's
     * indices[7].
     */
    public static byte enemy05Speed;

    /**
     * Patrol step of a type 3 unit in animation 42; it is copied into the unit's indices[9].
     */
    public static byte enemyRunSpeed;

    /**
     * The weapon table, one row per weapon. Column 0 is the fire delay, 4 the spread, 6 the
     * magazine size, 7 the reload time and 8 the rounds left. Columns 1, 3 and 5 feed updateBullet.
     * Each row holds one weapon's numbers: column 1 is the projectile speed and column 2 the
     * damage per hit. Rows 4 and 5 are the fixed damage rows used by findTarget and updateFlame.
     * One row of 11 values per weapon index 0 to 5. Entry 8 is refilled from entry 6, and entry 9 is
     * set to 9 when that weapon is picked up.
     */
    public static int[][] stats = new int[6][11];

    /**
     * Weapons the fire-change key cycles through. At stage start it has one row, which is the same
     * array as stats[0]. A pickup replaces it with two rows, the old row 0 and the picked weapon's
     * stats row, and advanceWeapon reads column 10 of row 1.
     */
    private static int[][] carriedWeapons = new int[1][11];

    /**
     * Set when the player's firing animation completes a shot, and cleared on the frames where it
     * is still running. With the fire key no longer held, a completed shot returns the player to
     * idle.
     */
    private static boolean shotFinished;

    /**
     * Frames counted toward the current weapon's reload time, stats column 7. render divides it by
     * that time to size the reload gauge.
     */
    private static short reloadTicks;

    /**
     * True while a reload is due: the magazine hit 0, the beam's render countdown hit 0, or key
     * 128 asked for one. It ends the firing pose, stops chooseTarget from starting a new one, and
     * switches the HUD gauge to its reload form.
     */
    private static boolean reloadPending;

    /**
     * Frames a type 3 unit spends in an attack animation, counted in tags[10], before it re-aims.
     * After the first wait the counter stays at this value.
     */
    static byte attackFrameDelay;

    /**
     * Number of re-aims, counted in tags[11], after which an attacking type 3 unit decides whether
     * to keep attacking or go idle.
     */
    static byte attackRepeatCount;

    /**
     * Frames a type 3 unit stays in its blocked pose (3, 7, 11 or 15), counted in tags[15], before
     * it attacks again.
     */
    static byte idleAttackDelay;

    /*  Direction sector boundaries, 22.5 degrees either side of the axes. */
    private static final int sin337_5
     = MathUtil.sin(
        MathUtil.toFixed(360)
        - MathUtil.div(MathUtil.toFixed(45),MathUtil.toFixed(2)));
    /**
     * Like the one above, each of these constants is computed once, in fixed point, when the class
     * loads. chooseTarget and steerToward compare the components of a unit direction vector
     * against them to sort it into one of four sectors.
     */
    private static final int sin22_5
     = MathUtil.sin(
        MathUtil.div(MathUtil.toFixed(45),MathUtil.toFixed(2)));
    private static final int sin292_5
     = MathUtil.sin(
        MathUtil.toFixed(270)
        + MathUtil.div(MathUtil.toFixed(45),MathUtil.toFixed(2)));
    private static final int sin67_5
     = MathUtil.sin(
        MathUtil.toFixed(90)
        - MathUtil.div(MathUtil.toFixed(45),MathUtil.toFixed(2)));
    private static final int cos292_5
     = MathUtil.cos(
        MathUtil.toFixed(270)
        + MathUtil.div(MathUtil.toFixed(45),MathUtil.toFixed(2)));
    private static final int cos247_5
     = MathUtil.cos(
        MathUtil.toFixed(270)
        - MathUtil.div(MathUtil.toFixed(45),MathUtil.toFixed(2)));

    /**
     * Radius within which chooseTarget picks an enemy for a melee strike. It is compared squared
     * against the distance from the player, with both points taken 25 pixels above the feet.
     */
    static short attackRange;

    /**
     * Animation numbers handed to steerToward for type 3 units, one per sector and side. Entries 0
     * to 3 face down, up, right and left, and the shot angles of these animations agree: 17 fires
     * at 0 degrees, 21 at 180, 19 at 90 and 23 at 270.
     */
    private static byte[] attackAnimations = { 17, 21, 19, 23, 16, 22, 18, 20 };

    /**
     * Health the melee strike removes on its frame 1. A quarter of it, scaled by the direction and
     * divided by the target's mass, becomes the knockback.
     */
    public static short swordDamage;

    /**
     * True while weapon 4's beam is on. render draws and applies the beam only while it is set. It
     * is cleared when the firing pose ends or when the player is hurt, knocked back or dying.
     */
    private static boolean firing;

    /**
     * Beam start and end points in map coordinates. render writes them every frame and findTarget
     * reads them. The array is allocated when the beam starts and set to null when it stops.
     */
    private static int[] laserBuffer;

    /**
     * Twelve images from /ui.pak. Index 1 is the ten-digit strip used by drawNumber, 2 to 5 are
     * the weapon gauge parts, and 6 to 11 are the weapon icons chosen by weapon index.
     */
    private static Image[] numberImages;

    /**
     * Nineteen images from /hp.pak. 0 to 3 frame the health bar, 4 to 6 are the heart images
     * chosen by heart count, and 7 onward are digits starting at 0. 17 and 18 sit in the bottom
     * corners.
     */
    private static Image[] hpImages;

    private Font normalFont;

    private Font smallFont;

    /**
     * Countdown on the continue screen. It drops by one whenever frameCount is a multiple of 20,
     * so 10 lasts about 200 frames. When it reaches 0, update resets the view origin and calls
     * Game.goToState(2). Entering state 2 sets it back to 10.
     */
    private static byte resetTimer=10;

    /**
     * Builds the medium and small system fonts used by the text screens, and the menu helper that
     * states 7 and 8 delegate to.
     */
    public GameScene()
    {
        Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
        normalFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        menu=new SmsPurchaseScreen();
    }

    /*  Stores the speed in indices[4] and moves the sprite that far along its heading. */
    private static void moveAtSpeed(Sprite sprite,int speed)
    {
        // indices[4] stores the speed, while indices[2] and [3] are the fixed-point factors
        // multiplied by it to get x and y.
        sprite.indices[4]=speed;
        // indices[2] and [3] are the sine and cosine of the shot angle, so the offsets are the
        // speed split along the two axes. For a heading of 90 degrees, indices[2] is 1 and
        // indices[3] is 0 in fixed point, so a speed of 6 gives a velocity of (6, 0).
        int offsetX=MathUtil.mul(sprite.indices[2],MathUtil.toFixed(sprite.indices[4]));
        int offsetY=MathUtil.mul(sprite.indices[3],MathUtil.toFixed(sprite.indices[4]));
        sprite.velocityX=MathUtil.toInt(offsetX);
        sprite.velocityY=MathUtil.toInt(offsetY);
        sprite.applyVelocity();
    }

    /**
     * Resets input and pause, then sets up the sub-state in Game.stateIndex. State 0 builds the
     * whole stage, 2 restarts the continue countdown, 4 and 6 load the story or ending text, and 7
     * and 8 hand over to the menu helper. States 1, 3 and 9 need no setup, and other values fall
     * to the default.
     */
    public final void onEnter()
    {
        Game.clearInput();
        Game.paused=false;
        switch(Game.stateIndex)
        {
            // The order of the steps below matters. The config is read once, then the old images
            // are dropped before the new map loads, and loadAssets runs after the new TileMap
            // exists because it reads TileMap.objectNames. The map objects are then turned into
            // sprites and finally released.
            case 0:
                {
                    /*  Drop the previous stage and build the new one. */
                    if(tileMap!=null)
                    {
                        tileMap.reset();

                    }
                    // The config file is parsed only on the first stage. loaded stays true
                    // afterwards, so later stages keep the values already read.
                    if(!ConfigLoader.loaded)
                    {
                        ConfigLoader.loadConfig("/config1.ini");
                        ConfigLoader.loaded=true;
                    }
                    Game.beginLoad();
                    // Cleared so that the player comes only from this stage's "player" map object.
                    player=null;
                    carriedWeapons=new int[1][11];
                    // carriedWeapons's first row is the same array as stats[0], not a copy, so later
                    // writes to stats[0] are visible through carriedWeapons[0].
                    carriedWeapons[0]=stats[0];
                    // Weapon 0 starts every stage with a full magazine: column 8 (rounds left) is
                    // set from column 6 (magazine size).
                    stats[0][8]=stats[0][6];
                    // Each stage starts with the default reserves; a copy, so that spending the
                    // reserve leaves the defaults that a weapon pick-up restores.
                    System.arraycopy(defaultAmmoReserve,0,ammoReserve,0,ammoReserve.length);
                    // Images of the previous stage are unloaded before the new map and banks load.
                    Game.unloadImages();
                    // The stage index in score selects the map.
                    tileMap=new TileMap(score);
                    currentLevel=new Level();
                    loadAssets(score);
                    GameUtils.clearHistory();

                    // Map objects are walked from last to first, and each recognised name builds
                    // its sprite and joins a Level group. Names matched by none of the branches
                    // create nothing.
                    for(int index=TileMap.mapObjects.length-1;index>=0;index--)
                    {
                        if(TileMap.mapObjects[index].name.equals("player"))
                        {
                            Sprite sprite;
                            {
                                (sprite=Sprite.create(0,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2)).setBodySize(20,35);
                            }

                            // Tags 21 to 24 are the left, right, top and bottom offsets of the
                            // body box that the sweep helpers use. For the player that is -13 to
                            // 12 across and -30 to -9 down, a box 25 wide and 21 tall ending 9
                            // pixels above the feet.
                            sprite.tags=new byte[28];
                            sprite.tags[21]=-13;
                            sprite.tags[23]=-30;
                            sprite.tags[22]=12;
                            sprite.tags[24]=-9;

                            // flags is the facing throughout this scene: 0 right, 1 left, 2 up, 3
                            // down, as the bullet velocities in createProjectile show. The player
                            // starts facing down.
                            sprite.flags=3;
                            {
                                // tags[20] is the current weapon index, the stats row that firing,
                                // reloading and the HUD read.
                                sprite.tags[20]=startWeapon;
                            }
                            {
                                sprite.tags[1]=playerRunSpeed;
                            }
                            {
                                sprite.tags[3]=playerRollSpeed;
                            }
                            {
                                sprite.tags[5]=playerCrouchSpeed;
                            }

                            // offsets[1] holds the player's health and is shown on the HUD by
                            // syncStats; offsets[0] starts at 100.
                            sprite.offsets=new short[5];
                            {
                                sprite.offsets[0]=100;
                            }
                            {
                                sprite.offsets[1]=playerHp;
                            }

                            // children[0] receives the obstacle that sweepCollide last stopped the
                            // player against. In enabledFlags, 0 blocks incoming damage, 1 marks
                            // dying, 2 and 3 a finished death, and 6 a death at the end of a
                            // knockback.
                            sprite.children=new Sprite[4];
                            sprite.enabledFlags=new boolean[8];
                            // indices[0] and [1] hold a knockback direction and indices[2] its
                            // remaining budget, which the knockback animations spend.
                            sprite.indices=new int[7];

                            // Group 3 holds the player, and update's first loop runs the input and
                            // animation logic for its type 0 member.
                            Level.addToGroup(3,sprite);

                            player=sprite;

                        }

                        else if(TileMap.mapObjects[index].name.equals("jidishadai"))
                        {
                            // Both sandbag types go into group 0 with strength 70 through
                            // createSandbag, so they stop the shots and enemy attacks whose
                            // strength is no greater than 70.
                            createSandbag(14,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2).setAnimation(TileMap.mapObjects[index].animation,0);

                        }

                        else if(TileMap.mapObjects[index].name.equals("shadai"))
                        {
                            createSandbag(1,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2).setAnimation(TileMap.mapObjects[index].animation,0);

                        }

                        else if(TileMap.mapObjects[index].name.equals("enemy01"))
                        {
                            Sprite sprite;
                            {
                                (sprite=Sprite.create(3,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2)).setBodySize(10,0);
                            }


                            // Body box -11 to 12 across and -30 to -9 down. tags[8] is the lock
                            // flag: bit 0 is set once the unit targets the player.
                            sprite.tags=new byte[28];
                            sprite.tags[21]=-11;
                            sprite.tags[23]=-30;
                            sprite.tags[22]=12;
                            sprite.tags[24]=-9;
                            sprite.tags[8]=0;
                            sprite.offsets=new short[5];
                            {
                                sprite.offsets[0]=100;
                            }
                            // Health comes from enemyHp, and tags[20] = 0 selects row 0 of
                            // SceneConstants.enemyWeaponStats for this unit's attacks.
                            switch(sprite.spriteType)
                            {
                                case 3:
                                    {
                                        sprite.offsets[1]=enemyHp;

                                        sprite.tags[20]=0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            {
                                sprite.children=new Sprite[4];
                            }
                            {
                                sprite.enabledFlags=new boolean[8];
                            }
                            {
                                sprite.indices=new int[7];
                            }
                            // Group 5 holds every enemy. update, chooseTarget, findTarget,
                            // updateBullet, updateFlame and explode all scan it.
                            Level.addToGroup(5,sprite);
                            // Map flag bit 1 makes the unit start facing left.
                            if((TileMap.mapObjects[index].flags&1)!=0)
                            {
                                sprite.flags=1;
                            }

                            // The 7-slot indices array from above is replaced here by 10 slots.
                            // Slots 3 to 6 hold the patrol area as left, top, width and height; 7
                            // and 8 the spawn point; 9 the patrol speed. An object at x 100, 80
                            // wide with insetLeft 10, gives an area that starts at 110 and is 70
                            // wide.
                            sprite.indices=new int[10];

                            sprite.indices[3]=TileMap.mapObjects[index].x+TileMap.mapObjects[index].insetLeft;
                            sprite.indices[4]=TileMap.mapObjects[index].y+TileMap.mapObjects[index].insetTop;
                            sprite.indices[5]=TileMap.mapObjects[index].width-TileMap.mapObjects[index].insetLeft;
                            sprite.indices[6]=TileMap.mapObjects[index].height-TileMap.mapObjects[index].insetTop;

                            sprite.indices[7]=TileMap.mapObjects[index].x;
                            sprite.indices[8]=TileMap.mapObjects[index].y;
                            sprite.indices[9]=enemyRunSpeed;
                            sprite.setAnimation(TileMap.mapObjects[index].animation,0);

                        }

                        else if(TileMap.mapObjects[index].name.equals("bossQT"))
                        {
                            Sprite sprite;
                            {
                                sprite=Sprite.create(16,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2);
                            }
                            {
                                // 28 tags like every unit: a melee hit writes tags 18 and 19 of its target.
                                sprite.tags=new byte[28];
                            }
                            {
                                sprite.offsets=new short[2];
                            }
                            {
                                sprite.enabledFlags=new boolean[8];
                            }

                            // tags[0], [2] and [3] copy the boss settings. tags[1] is the damage
                            // cooldown that every hit checks, and tags[4] is the attack countdown
                            // that updateBoss runs, starting at 0.
                            sprite.tags[0]=bossFireCooldown;
                            sprite.tags[1]=0;
                            sprite.tags[2]=bossMissileDamage;
                            sprite.tags[3]=bossBulletDamage;
                            sprite.tags[4]=0;
                            {
                                sprite.offsets[0]=bossHp;
                            }
                            {
                                sprite.offsets[1]=bossFindRange;
                            }


                            Level.addToGroup(5,sprite);
                            // Kept as the sprite the camera follows in mode 8 and whose offsets[0]
                            // the boss bar shows.
                            bossMainHero=sprite;

                            // indices is allocated here before the writes below; writing
                            // slots 3 to 6 needs a length of at least 7.
                            sprite.indices=new int[7];

                            // Slots 3 to 6 are the boss trigger zone. When the player's feet are
                            // inside it and the boss is in view, update saves the camera mode and
                            // switches to boss mode 8.
                            sprite.indices[3]=TileMap.mapObjects[index].x+TileMap.mapObjects[index].insetLeft;
                            sprite.indices[4]=TileMap.mapObjects[index].y+TileMap.mapObjects[index].insetTop;
                            sprite.indices[5]=TileMap.mapObjects[index].width-TileMap.mapObjects[index].insetLeft;
                            sprite.indices[6]=TileMap.mapObjects[index].height-TileMap.mapObjects[index].insetTop;

                            /*  Hidden, inactive sprites kept for the boss. */
                            bossParts=new Sprite[12];

                            for(int partIndex=0;partIndex<bossParts.length;partIndex++)
                            {
                                // createMine makes type 15 sprites in group 9. With
                                // enabledFlags[0] false, updateEffects does not move them, but it
                                // still tests each one against the player.
                                bossParts[partIndex]=createMine(15,0,0,(byte)4);
                                bossParts[partIndex].enabledFlags[0]=false;
                                bossParts[partIndex].visible=false;

                            }

                        }
                        else if(TileMap.mapObjects[index].name.equals("jerrican"))
                        {
                            // tags[0] is the jerrican's health, 5. Bullets, the beam, flames and
                            // blasts lower it, and updateHazards blows the jerrican up once it is
                            // 0 or less.
                            Sprite sprite;
                            {
                                (sprite=createHazard(18,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2)).tags=new byte[1];
                                sprite.tags[0]=5;
                            }
                        }
                        else if(TileMap.mapObjects[index].name.equals("duanqiao"))
                        {
                            // A group 1 block on layer 0. Map flag bit 1 mirrors it horizontally,
                            // and a flags value of exactly 10 mirrors it vertically.
                            Sprite sprite=createBlock(5,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)0,TileMap.mapObjects[index].animation);

                            if((TileMap.mapObjects[index].flags&1)!=0)
                            {
                                sprite.flipX=true;
                            }
                            if(TileMap.mapObjects[index].flags==10)
                            {
                                sprite.flipY=true;
                            }
                        }
                        else if(TileMap.mapObjects[index].name.equals("anbian"))
                        {
                            Sprite sprite=createBlock(7,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)0,TileMap.mapObjects[index].animation);

                            if((TileMap.mapObjects[index].flags&1)!=0)
                            {
                                sprite.flipX=true;
                            }
                        }
                        else if(TileMap.mapObjects[index].name.equals("shu"))
                        {
                            // Type 6 is the only group 1 type that blocks movement. update clips
                            // the player against it with sweepCollideWithRange, and avoidOthers
                            // clips enemies against it.
                            Sprite sprite=createBlock(6,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2,TileMap.mapObjects[index].animation);

                            if((TileMap.mapObjects[index].flags&1)!=0)
                            {
                                sprite.flipX=true;
                            }

                        }
                        else if(TileMap.mapObjects[index].name.equals("guoguan"))
                        {
                            // Type 12 in group 1 is the stage exit. offsets keep the map object's
                            // height, insetLeft, width and insetTop, which updateScenery turns
                            // into a trigger box. A width of 60 with insetLeft 10 gives a box 50
                            // wide that starts 10 pixels right of the sprite.
                            Sprite sprite=createBlock(12,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)1,TileMap.mapObjects[index].animation);

                            sprite.offsets=new short[4];

                            sprite.offsets[0]=TileMap.mapObjects[index].height;
                            sprite.offsets[1]=TileMap.mapObjects[index].insetLeft;
                            sprite.offsets[2]=TileMap.mapObjects[index].width;
                            sprite.offsets[3]=TileMap.mapObjects[index].insetTop;
                            if((TileMap.mapObjects[index].flags&1)!=0)
                            {
                                sprite.flipX=true;
                            }
                        }
                        else if(TileMap.mapObjects[index].name.equals("jiguang"))
                        {
                            // Type 19 in group 7 hurts the player by 10 on contact while it is in
                            // view.
                            createHazard(19,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2).setAnimation(TileMap.mapObjects[index].animation,0);
                        }
                        else if(TileMap.mapObjects[index].name.equals("dilei"))
                        {
                            // Mines start hidden. updateHazards shows one when the player or an
                            // enemy comes near, and tags[0] then counts the frames until it
                            // explodes.
                            Sprite sprite;
                            {
                                (sprite=createHazard(20,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2)).visible=false;
                            }
                            sprite.tags=new byte[1];

                        }
                        else if(TileMap.mapObjects[index].name.equals("fwq"))
                        {
                            // tags[0] = 50 is the server's health. Once it is 0 or less,
                            // updateHazards plays an explosion and switches it to animation 1.
                            serverSprite=createHazard(22,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2);
                            serverSprite.tags=new byte[1];
                            serverSprite.tags[0]=50;

                        }
                        else if(TileMap.mapObjects[index].name.equals("enemy05"))
                        {
                            // Type 13 units keep in indices 3 to 6 the zone that wakes them, in
                            // indices[7] their approach speed and in indices[8] the fuse frames
                            // counted before they explode.
                            Sprite enemy;
                            {
                                enemy=Sprite.create(13,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2);
                            }
                            {
                                enemy.tags=new byte[28];
                            }
                            {
                                enemy.tags[21]=-11;
                            }
                            {
                                enemy.tags[23]=-30;
                            }
                            {
                                enemy.tags[22]=12;
                            }
                            {
                                enemy.tags[24]=-9;
                            }

                            // Nine slots: 3 to 8 are used as described, and 0 to 2 stay free.
                            enemy.indices=new int[9];
                            enemy.indices[3]=TileMap.mapObjects[index].x+TileMap.mapObjects[index].insetLeft;
                            enemy.indices[4]=TileMap.mapObjects[index].y+TileMap.mapObjects[index].insetTop;
                            // width and height of inner region
                            enemy.indices[5]=TileMap.mapObjects[index].width-TileMap.mapObjects[index].insetLeft;
                            enemy.indices[6]=TileMap.mapObjects[index].height-TileMap.mapObjects[index].insetTop;
                            enemy.indices[7]=enemy05Speed;
                            {
                                enemy.offsets=new short[5];
                            }
                            {
                                enemy.offsets[0]=100;
                            }
                            {
                                enemy.offsets[1]=enemy05Hp;
                            }
                            {
                                enemy.enabledFlags=new boolean[8];
                            }

                            Level.addToGroup(5,enemy);

                        }
                        else if(TileMap.mapObjects[index].name.equals("weaponIcon"))
                        {
                            Sprite sprite;



                            {
                                // Group 2 holds pickups. The map animation number selects which
                                // weapon the icon gives in updateItems, and offsets[1] is
                                // decremented there every frame.
                                sprite=Sprite.create(23,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2);
                            }
                            {
                                sprite.offsets=new short[2];
                            }
                            switch(sprite.spriteType)
                            {
                                case 23:
                                    {
                                        sprite.offsets[1]=0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            Level.addToGroup(2,sprite);
                            sprite.setAnimation(TileMap.mapObjects[index].animation,0);
                        }
                        else if(TileMap.mapObjects[index].name.equals("script"))
                        {
                            // Script objects are hidden group 1 sprites on layer 0. tags[0] stores
                            // the map parameter and indices 3 to 6 the object's area, measured
                            // from its insets as for the enemies.
                            Sprite sprite;
                            {
                                (sprite=createBlock(24,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)0,TileMap.mapObjects[index].animation)).visible=false;

                                sprite.tags=new byte[1];

                                sprite.indices=new int[7];

                                sprite.indices[3]=TileMap.mapObjects[index].x+TileMap.mapObjects[index].insetLeft;
                                sprite.indices[4]=TileMap.mapObjects[index].y+TileMap.mapObjects[index].insetTop;
                                sprite.indices[5]=TileMap.mapObjects[index].width-TileMap.mapObjects[index].insetLeft;
                                sprite.indices[6]=TileMap.mapObjects[index].height-TileMap.mapObjects[index].insetTop;

                                sprite.tags[0]=TileMap.mapObjects[index].param;
                            }
                        }
                    }
                    // The map object list is dropped once every object is built, and gc is
                    // requested so these objects can be freed before the UI images load.
                    TileMap.mapObjects=null;
                    System.gc();
                    System.gc();

                    // Saves the stage index, player position, health and weapon right after the
                    // stage is built.
                    syncStats();
                    // Stage 0 shows the story first (state 4), and later stages go straight to
                    // play. The one exception: on stage 1, with GameUtils.enabled set and item 1
                    // still locked, the purchase prompt for item 1 (state 7) comes first.
                    // Otherwise case 1 falls through to the default.
                    if(score==0)
                    {
                        Game.goToStateNow(4);
                    }
                    else
                    {
                        if(GameUtils.enabled)
                        {
                            switch(score)
                            {
                                case 1:
                                    {
                                        if(!SmsPurchaseScreen.isUnlocked(1))
                                        {
                                            SmsPurchaseScreen.selectedItem=1;
                                            Game.goToStateNow(7);
                                            break;
                                        }
                                    }
                                default:
                                    {
                                        Game.queueState(1);
                                        break;
                                    }
                            }
                        }
                        else
                        {
                            Game.queueState(1);
                        }
                    }
                    // The view is sized to the screen, and the camera starts by following the
                    // player, with the same mode saved.
                    tileMap.initView(Game.screenWidth,Game.screenHeight);
                    cameraMode=2;
                    savedCameraMode=2;
                    // Each image bank is loaded, read image by image and released before the next
                    // one, so only one bank is held at a time.
                    GameUtils.loadResourceBank("/ui.pak");
                    numberImages=new Image[12];
                    for(int imageIndex=0;imageIndex<12;imageIndex++)
                    {
                        numberImages[imageIndex]=GameUtils.loadImage(imageIndex);
                    }
                    GameUtils.clearResources();
                    {

                        // Load the HP bar images.
                        GameUtils.loadResourceBank("/hp.pak");

                        // Nineteen HP images: frame, hearts, digits and corner labels, as listed
                        // at the field.
                        hpImages=new Image[19];

                        for(int imageIndex=0;imageIndex<19;imageIndex++)
                        {
                            hpImages[imageIndex]=GameUtils.loadImage(imageIndex);
                        }

                        GameUtils.clearResources();
                    }
                    return;
                }
            case 1:
                {
                    return;
                }
            case 2:
                {
                    // Entering the continue screen restarts its countdown at 10 and clears the
                    // death timer for the next death.
                    deathTicks=0;
                    resetTimer=10;
                    return;
                }
            case 3:
                {
                    return;
                }
            case 4:
                {
                    lineScroll=0;
                    // The width of one wide character gives how many such characters fit across
                    // the screen, and one is left spare. A 240-pixel screen with 12-pixel
                    // characters gives 19 per row.
                    charsPerLine=Game.screenWidth/normalFont.charWidth('测')-1;
                    // drawText only draws texts[0], so the story shown is the file's text up to
                    // its first newline.
                    texts=GameUtils.splitLines(GameUtils.loadEncodedBytes("/story.pak",0),'\n');
                    return;
                }
            case 6:
                {
                    lineScroll=0;
                    charsPerLine=Game.screenWidth/normalFont.charWidth('测')-1;
                    // Same as the story setup, with the ending text file.
                    texts=GameUtils.splitLines(GameUtils.loadEncodedBytes("/end.pak",0),'\n');
                    break;
                }
            case 7:
                {
                    // The purchase prompt screen; selectedItem was set by whoever queued this
                    // state.
                    menu.showPrompt();
                    return;
                }
            case 8:
                {
                    menu.showHelp();
                    return;
                }
            case 9:
                {
                    return;
                }
            default:
                break;
        }
    }

    /*  Loads the sprite banks named by the map, then the stage's tile images. */
    private static void loadAssets(int sceneIndex)
    {
        try
        {
            // Each object name that Sprite.findSpriteType knows loads /sprite/<name>.pak, and
            // every frame goes into Game.images under that type. A name it does not know loads
            // nothing, but clearResources still runs for it.
            for(int nameIndex=0;nameIndex<TileMap.objectNames.length;nameIndex++)
            {
                String spriteName=TileMap.objectNames[nameIndex];
                int spriteType;
                if((spriteType=Sprite.findSpriteType(spriteName))!=-1)
                {
                    short frameCount=GameUtils.loadResourceBank(new StringBuffer("/sprite/").append(spriteName).append(".pak").toString());
                    Game.images[spriteType]=new Image[frameCount];
                    for(int frame=0;frame<frameCount;frame++)
                    {
                        Game.images[spriteType][frame]=GameUtils.loadImage(frame);
                    }
                }
                GameUtils.clearResources();
            }
            String banks="/scene/";
            String cropBank;
            // Stages 0 to 4 use the tiles in Crop_1.pak, and stage 5 and later those in
            // Crop_0.pak.
            if(sceneIndex<5)
            {
                cropBank=new StringBuffer(banks).append("Crop_1.pak").toString();
            }
            else
            {
                cropBank=new StringBuffer(banks).append("Crop_0.pak").toString();
            }
            // The bank's frame count sizes the tile image array, so a tile index maps straight to
            // one image.
            short tileCount=GameUtils.loadResourceBank(cropBank);
            TileMap.tileImages=new Image[tileCount];
            for(int tileIndex=0;tileIndex<TileMap.tileImages.length;tileIndex++)
            {
                TileMap.tileImages[tileIndex]=GameUtils.loadImage(tileIndex);
            }
            GameUtils.clearResources();
        } catch(Exception e)
        {
            // A failure is only printed. Loading stops at that point, the method still requests gc
            // and returns normally, and the images not yet loaded stay unset.
            e.printStackTrace();
        }
        System.gc();
    }

    /*  Moves on to the next stage; after stage 9 the ending is shown. */
    private void advanceStage()
    {
        // score is raised before state 0 is queued, so the next onEnter builds the following
        // stage. Finishing stage 9 wraps score to 0 and also queues state 6, the ending text.
        // syncStats then saves the new stage index.
        score++;
        Game.queueState(0);

        if(score==10)
        {
            score=0;
            Game.queueState(6);
        }
        syncStats();
    }

    private static void syncStats()
    {
        // Slots 0 and 1 both receive the stage index, 4 and 5 the player position, 2 the health
        // and 3 the weapon. Record 1 is then saved. It needs player to be set, so it is only
        // called once a stage is built.
        Game.setShort(0,score);

        Game.setShort(1,score);

        Game.setShort(4,player.posX);
        Game.setShort(5,player.posY);
        Game.setShort(2,player.offsets[1]);

        Game.setShort(3,player.tags[20]);

        Game.saveData(1);
    }

   /**
    * Runs one frame. An open menu takes every input and nothing else runs. A paused game only
    * waits to resume. Otherwise the sub-state runs: state 1 steps the player, the player's shots,
    * the enemies and boss, then effects, items, enemy attacks, hazards, scenery and the shake, in
    * that order.
    */
   public final void update() {
      if (Game.menuItems != null) {
         // updateMenu results: -2 closes the menu, 0 closes it and drops the item list, and 1
         // resets the view origin and calls Game.goToState(2).
         switch (Game.updateMenu()) {
            case -2:
               Game.clearMenu();
               return;
            case 0:
               Game.clearMenu();
               Game.menuItems = null;
               break;
            case 1:
               TileMap.viewX = 0;
               TileMap.viewY = 0;
               Game.goToState(2);
               return;
            default:
               break;
         }
         // Every menu path returns here, so no game logic runs on a frame that had a menu open.
         return;
      }
      // While paused, key -1 or the centre widget action resumes play, and nothing else updates.
      if (Game.paused) {
         if (Game.isPressedNow(-1) || Game.hasWidgetAction(TextLabel.ANCHOR_CENTER)) {
            Game.paused = false;
            return;
         }
      } else {
         switch (Game.stateIndex) {
            case 1: {
               // Key 65536 opens the in-game menu, and key 131072 (only with GameUtils.enabled)
               // queues state 8. Neither key works in free-camera mode 1.
               if (!GameUtils.hasFlag(cameraMode, 1)) {
                  if (Game.isPressedNow(65536)) {
                     Game.enterMenu(2, 0, 0);
                     return;
                  }
                  if (GameUtils.enabled && Game.isPressedNow(131072)) {
                     Game.queueState(8);
                     return;
                  }
               }
               // point the camera at whatever the current mode follows
               switch (cameraMode) {
                  case 1:
                     tileMap.scrollTo(this.cameraX, this.cameraY, 12, 12);
                     break;
                  case 2:
                     // The follow point is 20 pixels above the player's feet.
                     tileMap.scrollTo(player.posX, player.posY - 20, 25, 25);
                     break;
                  case 4:
                     tileMap.scrollTo(((Sprite) null).posX, ((Sprite) null).posY - 20, 100, 100);
                     break;
                  case 8:
                     tileMap.scrollTo(bossMainHero.posX, bossMainHero.posY, 12, 12);
                     break;
                  default:
                     break;
               }
               // The map flash is advanced before any sprite runs, so a flash started this frame
               // by weapon 5 is stepped from the next frame on.
               tileMap.updateFlash();

               // Group 3 sprites other than type 0 are skipped entirely, so the input logic and
               // the death check only ever act on the player.
               int index = Level.groups[3].length;
               while (--index >= 0) {
                  Sprite unit = Level.groups[3][index];
                  // dx and dy are -1, 0 or 1. Holding two opposing keys cancels to 0.
                  int dx = (Game.isActive(16400) ? -1 : 0) + (Game.isActive(32832) ? 1 : 0);
                  int dy = (Game.isActive(4100) ? -1 : 0) + (Game.isActive(8448) ? 1 : 0);
                  // While item 4 is unlocked, every weapon's magazine is refilled every frame,
                  // column 9 is set to 9, and the current weapon's reserve is held at 300.
                  if (SmsPurchaseScreen.isUnlocked(4)) {
                     for (int slot = 0; slot < stats.length; slot++) {
                        stats[slot][8] = stats[slot][6];
                        stats[slot][9] = 9;
                        ammoReserve[player.tags[20]] = 300;
                     }
                  }
                  if (unit.spriteType != 0) {
                     continue;
                  }
                  // Camera bits 2 or 8 give normal control. Without them, bit 1 moves the free
                  // camera with the d-pad and bit 4 just holds the player still.
                  if (!GameUtils.hasFlag(cameraMode, 2) && !GameUtils.hasFlag(cameraMode, 8)) {
                     if (GameUtils.hasFlag(cameraMode, 1)) {
                        // free camera: scroll with the d-pad, slower near the map edges
                        this.cameraDirX = (byte) dx;
                        this.cameraDirY = (byte) dy;
                        // With no key held, the direction is already 0, so the camera stops at
                        // once. moveSpeed only decays, and when the post-decrement sees 0 it is
                        // clamped back to 0.
                        if (dx == 0 && dy == 0) {
                           if (this.moveSpeed-- == 0) {
                              this.moveSpeed = 0;
                              this.cameraDirX = 0;
                              this.cameraDirY = 0;
                           }
                        } else {
                           // Near any map edge the camera slows to 4 pixels per frame. On a
                           // 240-wide screen halfViewWidth is 120, so a cameraX of 100 moves at 4.
                           this.moveSpeed = 8;
                           int mapWidth = tileMap.mapCols * tileMap.tileWidth;
                           int mapHeight = tileMap.mapRows * tileMap.tileHeight;
                           int halfViewWidth = TileMap.screenWidth / 2;
                           int halfViewHeight = TileMap.screenHeight / 2;
                           if (this.cameraX < halfViewWidth) {
                              this.moveSpeed = 4;
                           }

                           if (this.cameraY < halfViewHeight) {
                              this.moveSpeed = 4;
                           }

                           if (this.cameraY > mapHeight - halfViewHeight) {
                              this.moveSpeed = 4;
                           }

                           if (this.cameraX > mapWidth - halfViewWidth) {
                              this.moveSpeed = 4;
                           }
                        }

                        // The player stays still while the free camera moves.
                        unit.velocityX = 0;
                        unit.velocityY = 0;
                        this.cameraX += this.moveSpeed * this.cameraDirX;
                        this.cameraY += this.moveSpeed * this.cameraDirY;
                     } else if (GameUtils.hasFlag(cameraMode, 4)) {
                        unit.velocityX = 0;
                        unit.velocityY = 0;
                     }
                  } else {
                     // tags[1] is the per-frame walk step. The actions below may overwrite x and
                     // y for this frame.
                     unit.velocityX = unit.tags[1] * dx;
                     unit.velocityY = unit.tags[1] * dy;
                     // The player's strength, offsets[0], is set from this frame's starting
                     // animation before any hit test reads it.
                     setUnitStrength(unit);
                     // Item 3 keeps enabledFlags[0] set permanently. Without it, enabledFlags[0] is
                     // only set during the dash and finishing actions listed, and leaving them also
                     // clears tags[2].
                     if (SmsPurchaseScreen.isUnlocked(3)) {
                        unit.enabledFlags[0] = true;
                     } else {
                        switch (unit.animation) {
                           case 4:
                           case 5:
                           case 13:
                           case 14:
                           case 21:
                           case 22:
                           case 29:
                           case 30:
                              unit.enabledFlags[0] = true;
                              break;
                           default:
                              unit.enabledFlags[0] = false;
                              unit.tags[2] = 0;
                              break;
                        }
                     }

                     // blink while recovering from a hit
                     if (unit.tags[16] > 0) {
                        // tags[16] counts the hit-recovery frames. Odd counts are visible, so
                        // the unit alternates every frame. At zero, visibility and enabledFlags[0]
                        // return to their normal rule.
                        if (--unit.tags[16] > 0) {
                           unit.visible = unit.tags[16] % 2 != 0;
                           unit.enabledFlags[0] = true;
                        } else {
                           unit.tags[16] = 0;
                           unit.visible = true;
                           if (SmsPurchaseScreen.isUnlocked(3)) {
                              unit.enabledFlags[0] = true;
                           } else {
                              unit.enabledFlags[0] = false;
                           }
                        }
                     }

                     // Player animations: 0 to 7 face down, 8 to 15 up, 16 to 23 right and 24 to
                     // 31 left. Each of these blocks holds idle, walk, push, melee, dash,
                     // finisher, shoot and dying, in an order that varies by block. 32 to 35 rest
                     // against an obstacle, 36 to 39 are hurt, 40 to 43 knocked back and 44 to 47
                     // getting up.
                     switch (unit.animation) {
                        case 0:
                        case 8:
                        case 16:
                        case 24:
                           unit.loopFrame();
                           // a double tap starts a dash in that direction
                           GameUtils.recordInput(readDirectionKey(4100), 10);
                           // Each direction key is recorded and tested in turn: up, down, left,
                           // right. The first double-tap match starts its dash and ends this
                           // state's logic for the frame.
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapUp)) {
                              unit.setAnimation(13, 0);
                              break;
                           }

                           GameUtils.recordInput(readDirectionKey(8448), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapDown)) {
                              unit.setAnimation(4, 0);
                              break;
                           }

                           GameUtils.recordInput(readDirectionKey(16400), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapLeft)) {
                              unit.setAnimation(29, 0);
                              break;
                           }

                           GameUtils.recordInput(readDirectionKey(32832), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapRight)) {
                              unit.setAnimation(21, 0);
                              break;
                           }

                           // Later checks override earlier ones, so a vertical key wins over a
                           // horizontal one when both are held.
                           if (dx == 1) {
                              unit.setAnimation(17, 0);
                              unit.flags = 0;
                           }

                           if (dx == -1) {
                              unit.setAnimation(25, 0);
                              unit.flags = 1;
                           }

                           if (dy == 1) {
                              unit.setAnimation(1, 0);
                              unit.flags = 3;
                           }

                           if (dy == -1) {
                              unit.setAnimation(9, 0);
                              unit.flags = 2;
                           }

                           // chooseTarget reacts to the fire key with a melee strike or a shot.
                           // The shared shot countdown, tags[9], then drops by one, clamped at 0.
                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }

                           // Weapons can only be switched from the idle and resting poses, which
                           // are the only ones that call advanceWeapon.
                           advanceWeapon();
                           break;
                        // Walking down: releasing the keys returns to the down idle, and a
                        // sideways or upward key turns without stopping. Pressing down again keeps
                        // this animation looping.
                        case 1:
                           unit.loopFrame();
                           if (dy == 0 && dx == 0) {
                              unit.setAnimation(0, 0);
                              unit.flags = 3;
                           }

                           if (dy == 0 && dx != 0) {
                              if (dx == 1) {
                                 unit.setAnimation(17, 0);
                                 unit.flags = 0;
                              } else {
                                 unit.setAnimation(25, 0);
                                 unit.flags = 1;
                              }
                           }

                           if (dy == -1) {
                              unit.setAnimation(9, 0);
                              unit.flags = 2;
                           }

                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        // Pushing down moves at tags[5] rather than the walk step.
                        case 2:
                           unit.velocityX = unit.tags[5] * dx;
                           unit.velocityY = unit.tags[5] * dy;
                           unit.loopFrame();
                           // tags[4] is written by the sweep helpers with the direction in which
                           // the last move was blocked: 1 up, 2 down, 3 left, 4 right. A block in
                           // the pushing direction restarts the animation and counts toward the
                           // finisher.
                           if (unit.tags[4] == 2) {
                              unit.tags[4] = 0;
                              unit.frameIndex = 0;
                              // comboCount is tested before it is incremented, so the fifth
                              // repeated push (when the count was 4) starts the finishing move and
                              // resets the count. finisherSpeed seeds the finisher's travel. On the
                              // vertical finishers it shrinks by 2 per frame change: 16, 14, 12
                              // and so on.
                              if (comboCount++ == 4) {
                                 comboCount = 0;
                                 unit.setAnimation(5, 0);
                                 finisherSpeed = 18;
                              }

                              // Releasing the pushing direction's key clears the count, so the
                              // five blocked pushes must come from one held press.
                              if (Game.isReleasedNow(8448)) {
                                 comboCount = 0;
                              }
                              break;
                           }

                           // Standing still while pushing switches to the resting pose 32 instead
                           // of the idle.
                           if (dx == 0 && dy == 0) {
                              unit.setAnimation(32, 0);
                              unit.flags = 3;
                           }

                           if (dy == 0 && dx != 0) {
                              if (dx == 1) {
                                 unit.setAnimation(18, 0);
                                 unit.flags = 0;
                              } else {
                                 unit.setAnimation(26, 0);
                                 unit.flags = 1;
                              }
                           }

                           if (dy == -1) {
                              unit.setAnimation(10, 0);
                              unit.flags = 2;
                           }

                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        case 3:
                        case 11:
                        case 19:
                        case 27: {
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           // The strike's target is the enemy chosen by chooseTarget and kept in
                           // parent. markTarget makes the player that enemy's parent, so it starts
                           // attacking back.
                           markTarget(unit.parent);
                           Sprite target = unit.parent;
                           // the hit lands on the attack frame and knocks the target away from the player
                           if (target != null && unit.frameIndex == 1) {
                              target.offsets[1] -= swordDamage;
                              createEffect(8, GameUtils.randomRange(target.posX - 4, target.posX + 12),
                                    GameUtils.randomRange(target.posY - 38, target.posY - 16), (byte) 4)
                                    .setAnimation(GameUtils.randomRange(0, 1), 0);
                              // Both points are taken 20 pixels above the feet. A target 30 to the
                              // right and 40 below the player is 50 away, giving the direction
                              // (0.6, 0.8).
                              int distX = target.posX - player.posX;
                              int distY = target.posY - 20 - (player.posY - 20);
                              int distSquared = distX * distX + distY * distY;
                              int dirX = MathUtil.div(MathUtil.toFixed(distX),
                                    MathUtil.sqrt(MathUtil.toFixed(distSquared)));
                              int dirY = MathUtil.div(MathUtil.toFixed(distY),
                                    MathUtil.sqrt(MathUtil.toFixed(distSquared)));
                              target.indices[0] = dirX;
                              target.indices[1] = dirY;
                              // The push strength is a quarter of swordDamage, scaled by the
                              // direction and divided by the target's speed. Each axis is then
                              // truncated to a byte in tags[18] and tags[19], so a large push
                              // wraps.
                              int force = MathUtil.toFixed(swordDamage >> 2);
                              int pushX = MathUtil.mul(force, dirX);
                              int pushY = MathUtil.mul(force, dirY);
                              // With swordDamage 40 and the direction (0.6, 0.8), the force is 10
                              // and the push (6, 8). A type 3 target with enemyMass 2 then stores
                              // 3 and 4 in tags[18] and tags[19].
                              int mass = getUnitMass(target);
                              int knockX = MathUtil.div(pushX, mass);
                              int knockY = MathUtil.div(pushY, mass);
                              target.tags[18] = (byte) MathUtil.toInt(knockX);
                              target.tags[19] = (byte) MathUtil.toInt(knockY);
                              // indices[0..1] keep the unit direction and indices[2] starts the
                              // knockback budget of 1000. The hurt and dying actions spend that
                              // budget in steps of 100.
                              target.indices[2] = 1000;
                           }

                           // When the strike animation ends, the player returns to the idle of the
                           // facing it has.
                           if (unit.advanceFrame()) {
                              switch (unit.flags) {
                                 case 0:
                                    unit.setAnimation(16, 0);
                                    break;
                                 case 1:
                                    unit.setAnimation(24, 0);
                                    break;
                                 case 2:
                                    unit.setAnimation(8, 0);
                                    break;
                                 case 3:
                                    unit.setAnimation(0, 0);
                                    break;
                                 default:
                                    break;
                              }
                           }
                           break;
                        }
                        // Dashing down: the double-tap move along +y at tags[3] pixels per frame,
                        // which ends in the down idle.
                        case 4:
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           if (!unit.advanceFrame()) {
                              if (unit.frameIndex > 0) {
                                 // The dash moves tags[3] pixels per frame on every frame but
                                 // the first. It returns to the idle pose when the animation ends.
                                 unit.velocityY = 1 * unit.tags[3];
                              }
                              break;
                           }
                           unit.setAnimation(0, 0);
                           unit.flags = 3;
                           break;
                        case 5: {
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           // startFrame lets the push apply only on frames where advanceFrame
                           // actually moved the animation on.
                           int startFrame = unit.frameIndex;
                           if (!unit.advanceFrame()) {
                              unit.tags[2] = 1;
                              if (unit.frameIndex != startFrame) {
                                 // The assignment both shrinks finisherSpeed by 2 and uses the new
                                 // value as this frame's push. It only happens when the animation
                                 // frame actually advanced.
                                 unit.velocityY = finisherSpeed -= 2;
                              }
                              break;
                           }
                           unit.tags[2] = 0;
                           unit.setAnimation(0, 0);
                           unit.flags = 3;
                           break;
                        }
                        case 6:
                        case 12:
                        case 20:
                        case 28: {
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           // The delay is read from the player's own weapon row, stats column 0.
                           byte weapon = unit.tags[20];
                           int fireDelay = stats[weapon][0];
                           // tags[9] is the shared shot countdown. A shot can only start once it
                           // drops to zero, and it is set back to the weapon's fire delay at the
                           // end of this block. Every other action only counts it down, clamped at
                           // 0, so the delay also runs between bursts.
                           if (--unit.tags[9] <= 0) {
                              // A shot leaves only when the firing animation completes. Until then
                              // shotFinished is false and the animation steps once per countdown.
                              if (unit.advanceFrame()) {
                                 shotFinished = true;
                                 byte playerWeapon = player.tags[20];
                                 // Angles here are degrees: 0 is down, 90 right, 180 up and 270
                                 // left, because createProjectile puts the sine on x and the
                                 // cosine on y. The random offset lies between minus and plus the
                                 // weapon's spread, stats column 4.
                                 int spread = stats[playerWeapon][4];
                                 int angle = GameUtils.randomRange(-spread, spread);
                                 // Weapons 0 to 2 fire one bullet from a muzzle point that depends
                                 // on the firing animation. Weapon 3 fires three bullets 10
                                 // degrees apart around the facing. Weapon 4 turns on the beam
                                 // that render draws, and weapon 5 makes a flame and flashes the
                                 // map.
                                 switch (playerWeapon) {
                                    case 0:
                                    case 1:
                                    case 2:
                                       switch (unit.animation) {
                                          case 6:
                                             createProjectile(2, unit.posX - 2, unit.posY - 24, (byte) 3, angle);
                                             break;
                                          case 12:
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 180);
                                             break;
                                          case 20:
                                             createProjectile(2, unit.posX + 18, unit.posY - 27, (byte) 3, angle + 90);
                                             break;
                                          case 28:
                                             createProjectile(2, unit.posX - 18, unit.posY - 27, (byte) 3, angle + 270);
                                             break;
                                          default:
                                             break;
                                       }
                                       break;
                                    // The three-way weapon aims by flags, not by the firing
                                    // animation, and all three bullets share one spawn point.
                                    case 3:
                                       // three-way spread around the facing direction
                                       switch (unit.flags) {
                                          case 0:
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 80);
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 90);
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 100);
                                             break;
                                          case 1:
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 260);
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 270);
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 280);
                                             break;
                                          case 2:
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 170);
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 180);
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 190);
                                             break;
                                          case 3:
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle - 10);
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle);
                                             createProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 10);
                                             break;
                                          default:
                                             break;
                                       }
                                       break;
                                    // The beam only turns on here; its damage and magazine drain
                                    // happen in render every frame while firing stays set.
                                    case 4:
                                       firing = true;
                                       laserBuffer = new int[4];
                                       break;
                                    // The flame weapon starts the map flash and places the flame
                                    // in front of the player, with one animation per facing.
                                    case 5:
                                       tileMap.startFlash(1);
                                       switch (unit.flags) {
                                          case 0:
                                             createFlame(unit.posX + 23, unit.posY - 27, (byte) 3).setAnimation(3, 0);
                                             break;
                                          case 1:
                                             createFlame(unit.posX - 23, unit.posY - 27, (byte) 3).setAnimation(2, 0);
                                             break;
                                          case 2:
                                             createFlame(unit.posX - 3, unit.posY - 46, (byte) 3).setAnimation(0, 0);
                                             break;
                                          case 3:
                                             createFlame(unit.posX - 2, unit.posY - 10, (byte) 3).setAnimation(1, 0);
                                             break;
                                          default:
                                             break;
                                       }
                                       break;
                                    default:
                                       break;
                                 }

                                 // Weapon 4 is left out because its rounds are drained in render
                                 // while the beam is on.
                                 if (playerWeapon != 4) {
                                    int[] weaponStats = stats[playerWeapon];
                                    int ammo = weaponStats[8] - 1;
                                    weaponStats[8] = ammo;
                                    if (ammo == 0) {
                                       reloadPending = true;
                                    }
                                 }
                              } else {
                                 shotFinished = false;
                              }

                              // The firing pose ends when a reload is due, or when the fire key is
                              // no longer held and the last shot completed. Holding fire keeps the
                              // pose, so the weapon keeps firing.
                              if (reloadPending || !Game.isActive(262176) && shotFinished) {
                                 firing = false;
                                 laserBuffer = null;
                                 switch (unit.flags) {
                                    case 0:
                                       unit.setAnimation(16, 0);
                                       break;
                                    case 1:
                                       unit.setAnimation(24, 0);
                                       break;
                                    case 2:
                                       unit.setAnimation(8, 0);
                                       break;
                                    case 3:
                                       unit.setAnimation(0, 0);
                                       break;
                                    default:
                                       break;
                                 }
                              }

                              // The countdown is restarted whether or not a shot left, so the
                              // firing animation steps once every fireDelay frames. The byte cast
                              // keeps only the low 8 bits, so delays above 127 turn negative.
                              unit.tags[9] = (byte) fireDelay;
                           }
                           break;
                        }
                        case 7:
                        case 15:
                        case 23:
                        case 31: {
                           firing = false;
                           laserBuffer = null;
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           // The death recoil moves 5 pixels opposite to the facing, on frame
                           // changes only, until enabledFlags[3] is set. Once the animation ends, the
                           // unit is marked finished and moved to layer 1.
                           int startFrame = unit.frameIndex;
                           // Once the dying animation ends, the player is marked finished,
                           // enabledFlags[1] stays set and the death timer in update moves the
                           // scene on.
                           if (unit.advanceFrame()) {
                              unit.enabledFlags[3] = true;
                              unit.enabledFlags[2] = true;
                              unit.layer = 1;
                              break;
                           }

                           if (!unit.enabledFlags[3] && unit.frameIndex != startFrame) {
                              switch (unit.flags) {
                                 case 0:
                                    unit.velocityX = -5;
                                    unit.velocityY = 0;
                                    break;
                                 case 1:
                                    unit.velocityX = 5;
                                    unit.velocityY = 0;
                                    break;
                                 case 2:
                                    unit.velocityX = 0;
                                    unit.velocityY = 5;
                                    break;
                                 case 3:
                                    unit.velocityX = 0;
                                    unit.velocityY = -5;
                                    break;
                                 default:
                                    break;
                              }
                           }
                           break;
                        }
                        // Walking up: the mirror of walking down, with the up idle 8 on release.
                        case 9:
                           unit.loopFrame();
                           if (dy == 0 && dx == 0) {
                              unit.setAnimation(8, 0);
                              unit.flags = 2;
                           }

                           if (dy == 0 && dx != 0) {
                              if (dx == 1) {
                                 unit.setAnimation(17, 0);
                                 unit.flags = 0;
                              } else {
                                 unit.setAnimation(25, 0);
                                 unit.flags = 1;
                              }
                           }

                           if (dy == 1) {
                              unit.setAnimation(1, 0);
                              unit.flags = 3;
                           }

                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        // Pushing up counts blocks reported as tags[4] = 1 toward its finisher,
                        // animation 14.
                        case 10:
                           unit.velocityX = unit.tags[5] * dx;
                           unit.velocityY = unit.tags[5] * dy;
                           unit.loopFrame();
                           if (unit.tags[4] == 1) {
                              unit.tags[4] = 0;
                              unit.frameIndex = 0;
                              if (comboCount++ == 4) {
                                 comboCount = 0;
                                 unit.setAnimation(14, 0);
                                 finisherSpeed = 18;
                                 // Only the upward finisher lifts the player to layer 3, and case
                                 // 14 puts it back on layer 2 when it ends.
                                 unit.layer = 3;
                              }

                              if (Game.isReleasedNow(4100)) {
                                 comboCount = 0;
                              }
                              break;
                           }

                           if (dx == 0 && dy == 0) {
                              unit.setAnimation(33, 0);
                              unit.flags = 2;
                           }

                           if (dy == 0 && dx != 0) {
                              if (dx == 1) {
                                 unit.setAnimation(18, 0);
                                 unit.flags = 0;
                              } else {
                                 unit.setAnimation(26, 0);
                                 unit.flags = 1;
                              }
                           }

                           if (dy == 1) {
                              unit.setAnimation(2, 0);
                              unit.flags = 3;
                           }

                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        // Dashing up: tags[3] pixels per frame along -y, ending in the up idle.
                        case 13:
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           if (!unit.advanceFrame()) {
                              if (unit.frameIndex > 0) {
                                 unit.velocityY = -1 * unit.tags[3];
                              }
                              break;
                           }
                           unit.setAnimation(8, 0);
                           unit.flags = 2;
                           break;
                        case 14: {
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           int startFrame = unit.frameIndex;
                           if (!unit.advanceFrame()) {
                              unit.tags[2] = 1;
                              if (unit.frameIndex != startFrame) {
                                 // The upward finisher uses the same shrinking steps as the
                                 // downward one, 16, 14, 12 and so on, negated so it moves up.
                                 unit.velocityY = -(finisherSpeed -= 2);
                              }
                              break;
                           }
                           unit.layer = 2;
                           unit.tags[2] = 0;
                           unit.setAnimation(8, 0);
                           unit.flags = 2;
                           break;
                        }
                        // Walking right: releasing the keys gives the right idle 16, a vertical
                        // key turns up or down, and left turns around.
                        case 17:
                           unit.loopFrame();
                           if (dy == 0 && dx == 0) {
                              unit.setAnimation(16, 0);
                              unit.flags = 0;
                           }

                           if (dy != 0) {
                              if (dy == 1) {
                                 unit.setAnimation(1, 0);
                                 unit.flags = 3;
                              } else {
                                 unit.setAnimation(9, 0);
                                 unit.flags = 2;
                              }
                           }

                           if (dx == -1) {
                              unit.setAnimation(25, 0);
                              unit.flags = 1;
                           }

                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        // Pushing right counts blocks reported as tags[4] = 4 and seeds its
                        // finisher, animation 22, at 20.
                        case 18:
                           unit.velocityX = unit.tags[5] * dx;
                           unit.velocityY = unit.tags[5] * dy;
                           unit.loopFrame();
                           if (unit.tags[4] == 4) {
                              unit.tags[4] = 0;
                              unit.frameIndex = 0;
                              if (comboCount++ == 4) {
                                 comboCount = 0;
                                 unit.setAnimation(22, 0);
                                 finisherSpeed = 20;
                              }

                              if (Game.isReleasedNow(32832)) {
                                 comboCount = 0;
                              }
                              break;
                           }

                           if (dy == 0 && dx == 0) {
                              unit.setAnimation(34, 0);
                              unit.flags = 0;
                           }

                           if (dy != 0) {
                              if (dy == 1) {
                                 unit.setAnimation(2, 0);
                                 unit.flags = 3;
                              } else {
                                 unit.setAnimation(10, 0);
                                 unit.flags = 2;
                              }
                           }

                           if (dx == -1) {
                              unit.setAnimation(26, 0);
                              unit.flags = 1;
                           }

                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        // Dashing right: tags[3] pixels per frame along +x, ending in the right
                        // idle.
                        case 21:
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           if (!unit.advanceFrame()) {
                              if (unit.frameIndex > 0) {
                                 unit.velocityX = 1 * unit.tags[3];
                              }
                              break;
                           }
                           unit.setAnimation(16, 0);
                           unit.flags = 0;
                           break;
                        case 22: {
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           int startFrame = unit.frameIndex;
                           if (!unit.advanceFrame()) {
                              unit.tags[2] = 1;
                              if (unit.frameIndex != startFrame) {
                                 // Horizontal finishers shrink finisherSpeed by 1 per frame change
                                 // and use the value from before the decrement. Starting at 20,
                                 // the pushes are 20, 19, 18 and so on.
                                 unit.velocityX = finisherSpeed--;
                              }
                              break;
                           }
                           unit.tags[2] = 0;
                           unit.setAnimation(16, 0);
                           unit.flags = 0;
                           break;
                        }
                        // Walking left: the mirror of walking right.
                        case 25:
                           unit.loopFrame();
                           if (dy == 0 && dx == 0) {
                              unit.setAnimation(24, 0);
                              unit.flags = 1;
                           }

                           if (dy != 0) {
                              if (dy == 1) {
                                 unit.setAnimation(1, 0);
                                 unit.flags = 3;
                              } else {
                                 unit.setAnimation(9, 0);
                                 unit.flags = 2;
                              }
                           }

                           if (dx == 1) {
                              unit.setAnimation(17, 0);
                              unit.flags = 0;
                           }

                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        // Pushing left counts blocks reported as tags[4] = 3 and seeds its
                        // finisher, animation 30, at 20.
                        case 26:
                           unit.velocityX = unit.tags[5] * dx;
                           unit.velocityY = unit.tags[5] * dy;
                           unit.loopFrame();
                           if (unit.tags[4] == 3) {
                              unit.tags[4] = 0;
                              unit.frameIndex = 0;
                              if (comboCount++ == 4) {
                                 comboCount = 0;
                                 unit.setAnimation(30, 0);
                                 finisherSpeed = 20;
                              }

                              if (Game.isReleasedNow(16400)) {
                                 comboCount = 0;
                              }
                              break;
                           }

                           if (dy == 0 && dx == 0) {
                              unit.setAnimation(35, 0);
                              unit.flags = 1;
                           }

                           if (dy != 0) {
                              if (dy == 1) {
                                 unit.setAnimation(2, 0);
                                 unit.flags = 3;
                              } else {
                                 unit.setAnimation(10, 0);
                                 unit.flags = 2;
                              }
                           }

                           if (dx == 1) {
                              unit.setAnimation(18, 0);
                              unit.flags = 0;
                           }

                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        // Dashing left: tags[3] pixels per frame along -x, ending in the left
                        // idle.
                        case 29:
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           if (!unit.advanceFrame()) {
                              if (unit.frameIndex > 0) {
                                 unit.velocityX = -1 * unit.tags[3];
                              }
                              break;
                           }
                           unit.setAnimation(24, 0);
                           unit.flags = 1;
                           break;
                        case 30: {
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           int startFrame = unit.frameIndex;
                           if (!unit.advanceFrame()) {
                              unit.tags[2] = 1;
                              if (unit.frameIndex != startFrame) {
                                 // Mirror of the right finisher: 20, 19, 18 and so on, moving
                                 // left.
                                 unit.velocityX = -finisherSpeed--;
                              }
                              break;
                           }
                           unit.tags[2] = 0;
                           unit.setAnimation(24, 0);
                           unit.flags = 1;
                           break;
                        }
                        // Resting against an obstacle acts like idle: double taps dash, a
                        // direction key goes to the pushing or walking pose of that direction, and
                        // weapons can be switched.
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                           unit.loopFrame();
                           GameUtils.recordInput(readDirectionKey(4100), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapUp)) {
                              unit.setAnimation(13, 0);
                              break;
                           }

                           GameUtils.recordInput(readDirectionKey(8448), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapDown)) {
                              unit.setAnimation(4, 0);
                              break;
                           }

                           GameUtils.recordInput(readDirectionKey(16400), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapLeft)) {
                              unit.setAnimation(29, 0);
                              break;
                           }

                           GameUtils.recordInput(readDirectionKey(32832), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapRight)) {
                              unit.setAnimation(21, 0);
                              break;
                           }

                           if (dx == 1) {
                              unit.setAnimation(18, 0);
                              unit.flags = 0;
                           }

                           if (dx == -1) {
                              unit.setAnimation(26, 0);
                              unit.flags = 1;
                           }

                           if (dy == 1) {
                              unit.setAnimation(2, 0);
                              unit.flags = 3;
                           }

                           if (dy == -1) {
                              unit.setAnimation(10, 0);
                              unit.flags = 2;
                           }

                           chooseTarget(unit);
                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }

                           advanceWeapon();
                           break;
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                           // Being hurt stops the beam at once.
                           firing = false;
                           laserBuffer = null;
                           unit.tags[16] = 10;
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           unit.loopFrame();
                           // The hurt stun lasts 4 frames, counted in tags[17]. Because
                           // tags[16] is pinned to 10 during the stun, the 10-frame blink starts
                           // when it ends. A dash combo can cut the stun short.
                           if (++unit.tags[17] >= 4) {
                              unit.tags[17] = 0;
                              switch (unit.flags) {
                                 case 0:
                                    unit.setAnimation(16, 0);
                                    break;
                                 case 1:
                                    unit.setAnimation(24, 0);
                                    break;
                                 case 2:
                                    unit.setAnimation(8, 0);
                                    break;
                                 case 3:
                                    unit.setAnimation(0, 0);
                                    break;
                                 default:
                                    break;
                              }
                           }

                           GameUtils.recordInput(readDirectionKey(4100), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapUp)) {
                              unit.setAnimation(13, 0);
                              break;
                           }

                           GameUtils.recordInput(readDirectionKey(8448), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapDown)) {
                              unit.setAnimation(4, 0);
                              break;
                           }

                           GameUtils.recordInput(readDirectionKey(16400), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapLeft)) {
                              unit.setAnimation(29, 0);
                              break;
                           }

                           GameUtils.recordInput(readDirectionKey(32832), 10);
                           if (GameUtils.matchesHistory(SceneConstants.doubleTapRight)) {
                              unit.setAnimation(21, 0);
                              break;
                           }

                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        // Knocked back (40 to 43, from explode): the player drifts along
                        // indices[0..1] and loses the beam.
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                           firing = false;
                           // tags[16] is held at 16 throughout, so a 16-frame blink with damage
                           // protection follows the knockback.
                           unit.tags[16] = 16;
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           if (unit.advanceFrame()) {
                              // At the end of the knockback, health below 0 marks the player dead
                              // at once (enabledFlags[6]), so the death check will not play a
                              // dying animation. Otherwise the get-up animation of the facing
                              // follows.
                              if (unit.offsets[1] < 0) {
                                 unit.enabledFlags[6] = true;
                                 unit.enabledFlags[3] = true;
                                 unit.enabledFlags[2] = true;
                                 unit.layer = 1;
                              } else {
                                 switch (unit.flags) {
                                    case 0:
                                       unit.setAnimation(46, 0);
                                       break;
                                    case 1:
                                       unit.setAnimation(47, 0);
                                       break;
                                    case 2:
                                       unit.setAnimation(45, 0);
                                       break;
                                    case 3:
                                       unit.setAnimation(44, 0);
                                       break;
                                    default:
                                       break;
                                 }
                              }
                           } else {
                              // knockback slows down as the speed runs out
                              int speedLeft = unit.indices[2] -= 100;
                              // The budget starts at 1000 and drops by 100 per frame, so the push
                              // factor is nonzero for 9 frames, shrinks each frame, and is 0 from
                              // the tenth frame on.
                              int factor = unit.indices[2] <= 0 ? 0 : MathUtil.fromParts(0, speedLeft);
                              byte knockX = unit.tags[18];
                              byte knockY = unit.tags[19];
                              int length = MathUtil.sqrt(MathUtil.toFixed(knockX * knockX + knockY * knockY));
                              int moveX = MathUtil.mul(MathUtil.mul(length, factor), unit.indices[0]);
                              int moveY = MathUtil.mul(MathUtil.mul(length, factor), unit.indices[1]);
                              unit.velocityX = MathUtil.toInt(moveX);
                              unit.velocityY = MathUtil.toInt(moveY);
                           }

                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        // Getting up: no movement, and when the animation ends the idle of the
                        // facing follows.
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                           unit.velocityX = 0;
                           unit.velocityY = 0;
                           if (unit.advanceFrame()) {
                              switch (unit.flags) {
                                 case 0:
                                    unit.setAnimation(16, 0);
                                    break;
                                 case 1:
                                    unit.setAnimation(24, 0);
                                    break;
                                 case 2:
                                    unit.setAnimation(8, 0);
                                    break;
                                 case 3:
                                    unit.setAnimation(0, 0);
                                    break;
                                 default:
                                    break;
                              }
                           }

                           unit.tags[9]--;
                           if (unit.tags[9] < 0) {
                              unit.tags[9] = 0;
                           }
                           break;
                        default:
                           break;
                     }

                     // reload once the magazine is empty and the delay has passed
                     byte weapon = unit.tags[20];
                     // Reloading waits for reloadTicks to reach the weapon's reload time
                     // (stats[weapon][7]). The refill only happens while the reserve in
                     // ammoReserve for the player's weapon is above zero. The refill takes a full
                     // magazine (stats[weapon][6]) out of that reserve. With an empty reserve,
                     // reloadTicks keeps counting and is capped at 1024 so the short cannot
                     // overflow.
                     if (reloadPending) {
                        int reloadTime = stats[weapon][7];
                        if (++reloadTicks >= reloadTime) {
                           if (ammoReserve[player.tags[20]] > 0) {
                              reloadTicks = 0;
                              reloadPending = false;
                              ammoReserve[player.tags[20]] -= stats[weapon][6];
                              stats[weapon][8] = stats[weapon][6];
                           }

                           if (reloadTicks > 1024) {
                              reloadTicks = 1024;
                           }
                        }
                     }

                     // Key 128 forces a reload only when the magazine is not full. It empties the
                     // magazine first, so any rounds left are lost.
                     if (Game.isPressedNow(128) && stats[weapon][8] < stats[weapon][6]) {
                        stats[weapon][8] = 0;
                        reloadPending = true;
                     }

                     // tags[2] is nonzero only during a finishing move, which skips all
                     // collision handling. That lets the move pass through obstacles.
                     if (unit.tags[2] == 0) {
                        // Type 6 group 1 sprites block the player through sweepCollideWithRange,
                        // which trims the velocity and slides the player off near corners. A
                        // sprite whose box 1 is all zero in this frame is skipped.
                        int count = Level.groups[1].length;
                        while (--count >= 0) {
                           Sprite other = Level.groups[1][count];
                           switch (other.spriteType) {
                              case 6: {
                                 int left = other.getMinX(1);
                                 int top = other.getMinY(1);
                                 int width = other.getWidth(1);
                                 int height = other.getHeight(1);
                                 if (left == 0 && top == 0 && width == 0 && height == 0) {
                                    continue;
                                 }
                                 sweepCollideWithRange(unit, other, 3, 3);
                                 continue;
                              }
                              default:
                                 continue;
                           }
                        }

                        // Jerricans and servers (types 18 and 22) also block the player, with the
                        // same inset and lock range.
                        count = Level.groups[7].length;
                        while (--count >= 0) {
                           Sprite other = Level.groups[7][count];
                           switch (other.spriteType) {
                              case 18:
                              case 22: {
                                 int left = other.getMinX(1);
                                 int top = other.getMinY(1);
                                 int width = other.getWidth(1);
                                 int height = other.getHeight(1);
                                 if (left == 0 && top == 0 && width == 0 && height == 0) {
                                    continue;
                                 }
                                 sweepCollideWithRange(unit, other, 3, 3);
                                 continue;
                              }
                              default:
                                 continue;
                           }
                        }

                        // touching a wall switches to the pushing pose, leaving all walls switches back
                        int clearWalls = 0;
                        count = Level.groups[0].length;
                        while (--count >= 0) {
                           Sprite wall = Level.groups[0][count];
                           // Box 2 of a group 0 sprite is its contact area. The player's feet
                           // point inside it counts as touching.
                           int left = wall.getMinX(2);
                           int top = wall.getMinY(2);
                           int width = wall.getWidth(2);
                           int height = wall.getHeight(2);
                           if (GameUtils.isInRect(unit.posX, unit.posY, left + wall.posX,
                                 top + wall.posY, width, height)) {
                              switch (unit.animation) {
                                 case 0:
                                 case 1:
                                    unit.setAnimation(2, 0);
                                    unit.flags = 3;
                                    break;
                                 case 8:
                                 case 9:
                                    unit.setAnimation(10, 0);
                                    unit.flags = 2;
                                    break;
                                 case 16:
                                 case 17:
                                    unit.setAnimation(18, 0);
                                    unit.flags = 0;
                                    break;
                                 case 24:
                                 case 25:
                                    unit.setAnimation(26, 0);
                                    unit.flags = 1;
                                    break;
                                 default:
                                    break;
                              }
                           } else {
                              clearWalls++;
                           }
                           // Every group 0 sprite also clips the velocity, touched or not, with
                           // lock range 5. A larger lock range narrows the corner slide zone: a
                           // 40-pixel edge gives 8 pixels at 5, against about 13 at 3.
                           sweepCollideWithRange(unit, wall, 3, 5);
                        }

                        // Only when no group 0 sprite contains the feet do the pushing and resting
                        // poses turn back into walking.
                        if (clearWalls == Level.groups[0].length) {
                           switch (unit.animation) {
                              case 2:
                              case 32:
                                 unit.setAnimation(1, 0);
                                 unit.flags = 3;
                                 break;
                              case 10:
                              case 33:
                                 unit.setAnimation(9, 0);
                                 unit.flags = 2;
                                 break;
                              case 18:
                              case 34:
                                 unit.setAnimation(17, 0);
                                 unit.flags = 0;
                                 break;
                              case 26:
                              case 35:
                                 unit.setAnimation(25, 0);
                                 unit.flags = 1;
                                 break;
                              default:
                                 break;
                           }
                        }
                     }

                     // keep the unit inside the visible area
                     if (isInArea(unit, 0, 0, 0, 0)) {
                        if (unit.posX + unit.velocityX + (unit.bodyWidth >> 1) > TileMap.viewX + TileMap.screenWidth
                              || unit.posX + unit.velocityX - (unit.bodyWidth >> 1) < TileMap.viewX) {
                           unit.velocityX = 0;
                        }

                        if (unit.posY + unit.velocityY > TileMap.viewY + TileMap.screenHeight
                              || unit.posY + unit.velocityY - unit.bodyHeight < TileMap.viewY) {
                           unit.velocityY = 0;
                        }
                     }

                     // Tile collision runs last, after sprites and the screen edges have trimmed
                     // the velocity.
                     tileMap.resolveCollision(unit);
                  }

                  // Health under 10 starts the dying action once, guarded by enabledFlags[1].
                  // enabledFlags[6] means the knockback already ended in death, so the action is
                  // not restarted.
                  if (unit.offsets[1] < 10 && !unit.enabledFlags[1]) {
                     if (!unit.enabledFlags[6]) {
                        switch (unit.flags) {
                           case 0:
                              unit.setAnimation(23, 0);
                              break;
                           case 1:
                              unit.setAnimation(31, 0);
                              break;
                           case 2:
                              unit.setAnimation(15, 0);
                              break;
                           case 3:
                              unit.setAnimation(7, 0);
                              break;
                           default:
                              break;
                        }
                     }

                     unit.enabledFlags[1] = true;
                     unit.enabledFlags[2] = true;
                  }

                  // More than 40 frames after the player starts dying: with retries left, the
                  // continue screen follows, one retry is spent and SmsPurchaseScreen.reset is
                  // called; with none left, state 9 follows.
                  if (player.enabledFlags[1] && ++this.deathTicks > 40) {
                     if (difficulty > 0) {
                        Game.goToStateNow(2);
                        difficulty--;
                        SmsPurchaseScreen.reset();
                        continue;
                     }
                     Game.queueState(9);
                     Game.goToStateNow(9);
                  }
               }

               // Player shots in group 4: type 2 bullets look up their weapon's stats, and type 11
               // flames always use row 5.
               index = Level.groups[4].length;
               while (--index >= 0) {
                  Sprite unit = Level.groups[4][index];
                  switch (unit.spriteType) {
                     case 2: {
                        // Each projectile looks up its weapon's stats by tags[0], using columns
                        // 1, 5 and 3.
                        byte weaponType = unit.tags[0];
                        int speed = stats[weaponType][1];
                        int range = stats[weaponType][3];
                        updateBullet(weaponType, unit, speed, stats[weaponType][5], range);
                        break;
                     }
                     case 11:
                        updateFlame(5, unit);
                        break;
                     default:
                        break;
                  }
               }

               index = Level.groups[5].length;
               while (--index >= 0) {
                  Sprite unit = Level.groups[5][index];
                  // Type 16 is the boss. It only acts while in view: once the player enters its
                  // zone the camera switches to mode 8, and from then on updateBoss runs it each
                  // frame. It skips the death, knockback and avoidance steps below.
                  if (unit.spriteType == 16) {
                     if (isInView(unit)) {
                        if (bossMainHero == null) {
                           bossMainHero = unit;
                        }
                        if (GameUtils.hasFlag(cameraMode, 8)) {
                           // tags[1] is a spawn blink countdown. The unit is hidden on every
                           // fourth frame until it reaches 0.
                           if (--unit.tags[1] <= 0) {
                              unit.tags[1] = 0;
                              unit.visible = true;
                           } else if ((GameUtils.frameCount & 3) == 0) {
                              unit.visible = false;
                           } else {
                              unit.visible = true;
                           }
                           updateBoss(unit);
                           continue;
                        }
                        // stepping into its zone hands the camera over to it
                        if (GameUtils.isInRect(player.posX, player.posY, unit.indices[3], unit.indices[4], unit.indices[5],
                              unit.indices[6])) {
                           // The previous camera mode is saved in savedCameraMode before the boss
                           // mode takes over.
                           savedCameraMode = cameraMode;
                           cameraMode = 8;
                        }
                     }
                     continue;
                  }

                  // startDeathAnimation runs once per unit, guarded by enabledFlags[1].
                  if (unit.offsets[1] < 0 && !unit.enabledFlags[1]) {
                     startDeathAnimation(unit);
                     unit.enabledFlags[1] = true;
                  }

                  // Animations 28 to 31 are an enemy's death throw. The unit drifts on its
                  // knockback until the animation ends, and is then marked finished and moved to
                  // layer 1.
                  switch (unit.animation) {
                     case 28:
                     case 29:
                     case 30:
                     case 31:
                        unit.velocityX = 0;
                        unit.velocityY = 0;
                        if (unit.advanceFrame()) {
                           unit.enabledFlags[3] = true;
                           unit.enabledFlags[2] = true;
                           unit.layer = 1;
                           break;
                        }
                        if (!unit.enabledFlags[3]) {
                           int speedLeft = unit.indices[2] -= 100;
                           int factor = unit.indices[2] <= 0 ? 0 : MathUtil.fromParts(0, speedLeft);
                           byte knockX = unit.tags[18];
                           byte knockY = unit.tags[19];
                           int length = MathUtil.sqrt(MathUtil.toFixed(knockX * knockX + knockY * knockY));
                           int moveX = MathUtil.mul(MathUtil.mul(length, factor), unit.indices[0]);
                           int moveY = MathUtil.mul(MathUtil.mul(length, factor), unit.indices[1]);
                           unit.velocityX = MathUtil.toInt(moveX);
                           unit.velocityY = MathUtil.toInt(moveY);
                        }
                        break;
                     default:
                        break;
                  }

                  // dead units blink for a while before they are removed
                  if (unit.enabledFlags[2]) {
                     // A finished unit blinks every other frame for 30 frames, counted in
                     // tags[27]. It is then removed from the pool.
                     if (++unit.tags[27] < 30) {
                        if ((GameUtils.frameCount & 1) == 0) {
                           unit.visible = false;
                        } else {
                           unit.visible = true;
                        }
                     } else {
                        currentLevel.removeSprite(unit);
                     }
                  }

                  // Per-type logic: type 3 chases and shoots, and type 13 walks in and explodes.
                  // After that, every non-boss enemy is kept off blockers and tiles.
                  switch (unit.spriteType) {
                     case 3:
                        updateChase(unit);
                        break;
                     case 13:
                        updateEnemy05(unit);
                        break;
                     default:
                        break;
                  }

                  avoidOthers(unit);
                  tileMap.resolveCollision(unit);
               }

               // The remaining groups update after the player and enemies, so they test against
               // this frame's positions.
               updateEffects();
               updateItems();
               updateEnemyShots();
               updateHazards();
               updateScenery();
               tileMap.updateShake();
               return;
            }
            // Continue screen: the fire key (262176) resumes play at once and revives the player
            // where they fell.
            case 2:
               if (resetTimer <= 0) {
                  TileMap.viewX = 0;
                  TileMap.viewY = 0;
                  Game.goToState(2);
               }

               // About one tick per 20 frames, so the 10 shown lasts some 200 frames.
               if (GameUtils.frameCount % 20 == 0) {
                  resetTimer--;
               }

               if (Game.isActive(262176)) {
                  Game.goToStateNow(1);
                  revivePlayer();
                  return;
               }
               break;
            // Story text: on stage 0, one character appears every two frames, and once all are
            // shown the fire key starts play. Other stages skip straight to play.
            case 4:
               switch (score) {
                  case 0:
                     this.lineScroll++;
                     if (this.lineScroll >> 1 > this.texts[0].length() && Game.isActive(262176)) {
                        Game.goToStateNow(1);
                        return;
                     }
                     break;
                  default:
                     Game.goToStateNow(1);
                     return;
               }
               break;
            // Ending text: revealed the same way, then the fire key resets the view origin and
            // calls Game.goToState(2).
            case 6:
               this.lineScroll++;
               if (this.lineScroll >> 1 > this.texts[0].length() && Game.isActive(262176)) {
                  TileMap.viewX = 0;
                  TileMap.viewY = 0;
                  Game.goToState(2);
               }
               break;
            // The purchase prompt and the pause screen handle their own input through the menu
            // helper.
            case 7:
               this.menu.handleShopInput();
               return;
            case 8:
               this.menu.handlePauseInput();
               return;
            // Failure screen: key 65536 acts on the selected option. Option 0 opens the purchase
            // screen for item 0. Option 1 clears the saved stage, restores 3 retries, saves and
            // leaves through goToState(2).
            case 9:
               if (Game.isPressedNow(65536)) {
                  switch (this.phase) {
                     case 0:
                        SmsPurchaseScreen.selectedItem = 0;
                        Game.queueState(7);
                        break;
                     case 1:
                        TileMap.viewX = 0;
                        TileMap.viewY = 0;
                        Game.setShort(0, 0);
                        Game.setShort(1, 0);
                        difficulty = 3;
                        Game.saveData(1);
                        Game.goToState(2);
                        break;
                     default:
                        break;
                  }
               }

               // Either key pair toggles between the two options; the second pair also ends the
               // frame.
               if (Game.isPressedNow(4096) || Game.isPressedNow(4)) {
                  this.phase = (byte) (this.phase == 0 ? 1 : 0);
               }

               if (Game.isPressedNow(8192) || Game.isPressedNow(256)) {
                  this.phase = (byte) (this.phase == 0 ? 1 : 0);
                  return;
               }
               break;
            // New-game notice: key 65536 clears the stage, retries, purchases and saved health and
            // weapon, saves, and requests state 6. Key 131072 leaves through goToState(2).
            case 10:
               if (Game.isPressedNow(65536)) {
                  score = 0;
                  difficulty = 3;
                  SmsPurchaseScreen.reset();
                  Game.setShort(0, 0);
                  Game.setShort(1, 0);
                  Game.setShort(2, 100);
                  Game.setShort(3, 0);
                  Game.saveData(1);
                  Game.requestState(6, 0);
                  return;
               }

               if (Game.isPressedNow(131072)) {
                  Game.goToState(2);
                  return;
               }
               break;
            default:
               break;
         }
      }
   }

    /**
     * Starts a map shake with fixed settings. The x and y arguments do not change it. The callers
     * only start one while no vertical shake is running.
     */
    private static void shakeScreen(int x, int y) {
        tileMap.startShake(false, true, 3, 1, true);
    }

    /**
     * Tests the position against the view widened 10 pixels to the left and top. The width grows
     * by 10 and the height by 50, so the right edge matches the view and the bottom reaches 40
     * pixels below it.
     */
    private static boolean isInView(Sprite sprite) {
        return GameUtils.isInRect(sprite.posX, sprite.posY, TileMap.viewX - 10, TileMap.viewY - 10, TileMap.screenWidth + 10, TileMap.screenHeight + 50);
    }

    /**
     * The rectangle starts left pixels before the view and its width grows by right, so the right
     * margin is right minus left. Its top is the view's top, and bottom extends it downward. With
     * all four at 0 it is exactly the view.
     */
    public static final boolean isInArea(Sprite sprite, int left, int top, int right, int bottom) {
        return GameUtils.isInRect(sprite.posX, sprite.posY, TileMap.viewX - left, TileMap.viewY, TileMap.screenWidth + right, TileMap.screenHeight + bottom);
    }

    /**
     * Builds a blocker in group 0 on layer 2 with strength 70. Every group 0 sprite stops shots
     * and enemy attacks no stronger than its offsets[0], and clips the movement of units.
     */
    private static Sprite createSandbag(int type, int x, int y, byte flags) {
        Sprite mySprite;
        (mySprite = Sprite.create(type, x, y, (byte) 2)).offsets = new short[5];
        // offsets[0] is the sprite's strength. In updateBullet a shot is stopped by any group 0
        // sprite whose strength is at least the shot's.
        mySprite.offsets[0] = 70;
        Level.addToGroup(0, mySprite);
        return mySprite;
    }

    /**
     * Group 7 holds the destructible and damaging objects: jerricans, lasers, mines and the
     * server. Each is made on layer 2.
     */
    private static Sprite createHazard(int type, int x, int y, byte flags) {
        Sprite mySprite = Sprite.create(type, x, y, (byte) 2);
        Level.addToGroup(7, mySprite);
        return mySprite;
    }

    /**
     * Flames are built on layer 3 with new Sprite rather than Sprite.create, and join the player's
     * shots in group 4, where update calls updateFlame on them.
     */
    private static Sprite createFlame(int x, int y, byte flags) {
        Sprite mySprite;
        (mySprite = new Sprite(11, x, y, (byte) 3)).tags = new byte[1];
        mySprite.tags[0] = 5;
        Level.addToGroup(4, mySprite);
        return mySprite;
    }


    /**
     * A player bullet. indices 0 and 1 keep the spawn point, and 2 and 3 the direction from the
     * angle. indices[4] holds the speed last passed to moveAtSpeed, which updateBullet compares
     * with the range. The facing sets the graphic and a first velocity, which moveAtSpeed replaces
     * along the direction.
     */
    private static Sprite createProjectile(int type, int x, int y, byte flags, int angle) {
        Sprite mySprite;
        (mySprite = Sprite.create(2, x, y, (byte) 3)).indices = new int[5];
        mySprite.indices[0] = x;
        mySprite.indices[1] = y;
        mySprite.indices[2] = MathUtil.sin(MathUtil.toFixed(angle));
        mySprite.indices[3] = MathUtil.cos(MathUtil.toFixed(angle));
        byte weapon = player.tags[20];
        int speed = stats[weapon][1];
        // Speed and weapon come from the player's current weapon, so a bullet keeps that weapon's
        // row in tags[0] even if the player switches later.
        switch (player.flags) {
            case 0:
                mySprite.setAnimation(3, 0);
                mySprite.velocityX = speed;
                break;
            case 1:
                mySprite.setAnimation(2, 0);
                mySprite.velocityX = -speed;
                break;
            case 2:
                mySprite.setAnimation(0, 0);
                mySprite.velocityY = -speed;
                break;
            case 3:
                mySprite.setAnimation(1, 0);
                mySprite.velocityY = speed;
                break;
            default:
                break;
        }

        mySprite.offsets = new short[5];
        // A new shot starts at strength 100, which updateBullet lowers by its decay on every call.
        mySprite.offsets[0] = 100;
        mySprite.tags = new byte[1];
        mySprite.tags[0] = weapon;
        Level.addToGroup(4, mySprite);
        return mySprite;
    }

    /**
     * An enemy attack: a type 4 sprite in group 6, made only when the owner has a parent to aim
     * at. children[0] keeps the owner, so updateEnemyShots can read its weapon row. The direction
     * comes from the angle as for player bullets.
     */
    private static void spawnAttack(Sprite owner, int type, int x, int y, byte flags, int angle) {
        Sprite target = owner.parent;
        Sprite attack = null;
        if (target != null) {
            (attack = Sprite.create(4, x, y, (byte) 3)).indices = new int[5];
            attack.indices[0] = x;
            attack.indices[1] = y;
            attack.indices[2] = MathUtil.sin(MathUtil.toFixed(angle));
            attack.indices[3] = MathUtil.cos(MathUtil.toFixed(angle));
            attack.children = new Sprite[1];
            attack.children[0] = owner;
            Level.addToGroup(6, attack);
        }

        // offsets[0] is the attack's strength: 50, or 100 when some group 0 blocker's box 1
        // crosses the line from the spawn point to 25 pixels above the target. An attack of 50 is
        // then absorbed by a sandbag of 70, and one of 100 is not.
        if (attack != null) {
            attack.offsets = new short[5];
            attack.offsets[0] = 50;
            if (target != null) {
                int startX = attack.posX;
                int startY = attack.posY;
                int endX = target.posX;
                int endY = target.posY - 25;
                int index = Level.groups[0].length;

                // A blocking sprite between the attack and its target raises the value to 100
                Sprite obstacle;
                do {
                    if (--index < 0) {
                        return;
                    }
                } while (!Collision.overlaps((obstacle = Level.groups[0][index]).posX + obstacle.getMinX(1), obstacle.posY + obstacle.getMinY(1), obstacle.getWidth(1), obstacle.getHeight(1), startX, startY, endX, endY));

                attack.offsets[0] = 100;
            }

        }
    }

    /**
     * Every sprite it makes is type 15 on layer 4 in group 9. enabledFlags gets one slot, which
     * updateEffects reads as the switch that makes the sprite fly.
     */
    private static Sprite createMine(int type, int x, int y, byte flags) {
        Sprite mine;
        (mine = Sprite.create(15, x, y, (byte) 4)).enabledFlags = new boolean[1];
        Level.addToGroup(9, mine);
        return mine;
    }

    /**
     * Creates a new sprite in group 1 and starts the given animation.
     */
    private static Sprite createBlock(int type, int x, int y, byte layer, byte animation) {
        Sprite sprite = Sprite.create(type, x, y, layer);
        Level.addToGroup(1, sprite);
        sprite.setAnimation(animation, 0);
        return sprite;
    }

    /**
     * Creates a new sprite in group 9.
     */
    private static Sprite createEffect(int type, int x, int y, byte flags) {
        Sprite sprite = Sprite.create(type, x, y, (byte) 4);
        Level.addToGroup(9, sprite);
        return sprite;
    }

    /**
     * Maps a held direction key to a code for the input history: 1 up, 2 down, 3 left, 4 right. A
     * key that is not held, or not one of these four, gives 0.
     */
    private static int readDirectionKey(int key) {
        switch (key) {
            case 4100:
                if (Game.isHeld(key)) {
                    return 1;
                }
                break;
            case 8448:
                if (Game.isHeld(key)) {
                    return 2;
                }
                break;
            case 16400:
                if (Game.isHeld(key)) {
                    return 3;
                }
                break;
            case 32832:
                if (Game.isHeld(key)) {
                    return 4;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Key 1024 changes weapon. It is read with isHeld, so it switches on every frame the key stays
     * down. With one carried row the index always returns to 0; otherwise the index becomes column
     * 10 of row 1, or 0 once it passes the last row.
     */
    private static void advanceWeapon() {
        if (Game.isHeld(1024)) {
            // The weapon index wraps back to 0 once it reaches the length of carriedWeapons.
            if (++player.tags[20] >= carriedWeapons.length) {
                player.tags[20] = 0;
            } else {
                player.tags[20] = (byte) carriedWeapons[1][10];
            }
        }
    }

    /**
     * Returns a divisor for knockback. Type 3 units divide by enemyMass in fixed point, and every other
     * type returns 1 unconverted.
     */
    private static int getUnitMass(Sprite sprite) {
        switch (sprite.spriteType) {
            case 3:
                return MathUtil.toFixed(enemyMass);
            default:
                return 1;
        }
    }

    /**
     * Damages the first unit or object that the line crosses and returns the hit point in
     * screen coordinates, or null if nothing was hit.
     */
    private int[] findTarget(int[] info) {
        int x = info[0];
        int y = info[1];
        int x2 = info[2];
        int y2 = info[3];
        int i = Level.groups[5].length;

        // Enemies are checked first, from last to first, and the first one the line crosses ends
        // the search. The beam therefore hurts one target per rendered frame, and again on every
        // frame it stays on.
        while (--i >= 0) {
            Sprite target;
            int left = (target = Level.groups[5][i]).posX + target.getMinX(1);
            int top = target.posY + target.getMinY(1);
            int width = target.getWidth(1);
            int height = target.getHeight(1);

            switch (target.spriteType) {
                case 3:
                    if (target.offsets[1] >= 0 && Collision.overlaps(left, top, width, height, x, y, x2, y2)) {
                        int hitX;
                        int hitY;
                        // A vertical beam (x equal to x2) keeps its x and picks a random y at
                        // least 10 pixels inside the box; a horizontal one keeps its y and picks
                        // an x at least 5 pixels inside.
                        if (x == x2) {
                            hitX = x;
                            hitY = GameUtils.randomRange(top + 10, top + height - 10);
                        } else {
                            hitX = GameUtils.randomRange(left + 5, left + width - 5);
                            hitY = y;
                        }

                        int damage = stats[4][2];
                        target.offsets[1] -= damage;
                        // tags[17] restarts the hit stun, and startHitReaction chooses the hurt
                        // animation from the current one.
                        target.tags[17] = 0;
                        startHitReaction(target);

                        // knock the unit back, away from the player
                        int dx = target.posX - player.posX;
                        int dy = target.posY - 20 - (player.posY - 20);
                        int distanceSq = dx * dx + dy * dy;
                        int dirX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                        int dirY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                        target.indices[0] = dirX;
                        target.indices[1] = dirY;
                        int fixedDamage;
                        int pushX = MathUtil.mul(fixedDamage = MathUtil.toFixed(damage), target.indices[0]);
                        int pushY = MathUtil.mul(fixedDamage, target.indices[1]);
                        int mass = getUnitMass(target);
                        pushX = MathUtil.div(pushX, mass);
                        pushY = MathUtil.div(pushY, mass);
                        target.tags[18] = (byte) MathUtil.toInt(pushX);
                        target.tags[19] = (byte) MathUtil.toInt(pushY);
                        // offsets[4] = 0 keeps updateChase on its normal branch, so the knockback
                        // is played by the hurt animations 24 to 27 instead of updateKnockback.
                        target.indices[2] = 1000;
                        target.offsets[4] = 0;
                        // The point is returned in screen coordinates so render can end the beam
                        // there.
                        return new int[]{hitX - TileMap.viewX, hitY - TileMap.viewY};
                    }
                    break;
                case 13:
                    if (Collision.overlaps(left, top, width, height, x, y, x2, y2)) {
                        int hitX;
                        int hitY;
                        if (x == x2) {
                            hitX = x;
                            hitY = GameUtils.randomRange(top + 10, top + height - 10);
                        } else {
                            hitX = GameUtils.randomRange(left + 5, left + width - 5);
                            hitY = y;
                        }

                        int damage = stats[4][2];
                        target.offsets[1] -= damage;
                        return new int[]{hitX - TileMap.viewX, hitY - TileMap.viewY};
                    }
                    break;
                case 16:
                    if (Collision.overlaps(left, top, width, height, x, y, x2, y2)) {
                        int hitX;
                        int hitY;
                        if (x == x2) {
                            hitX = x;
                            hitY = GameUtils.randomRange(top + 10, top + height - 10);
                        } else {
                            hitX = GameUtils.randomRange(left + 5, left + width - 5);
                            hitY = y;
                        }

                        // A type 16 object takes damage only when its tags[1] cooldown has run
                        // out, and the hit restarts that cooldown at bossInjuredDelay. While cooling
                        // down it still absorbs the line without losing anything.
                        if (target.tags[1] <= 0) {
                            int damage = stats[4][2];
                            target.offsets[0] -= damage;
                            target.tags[1] = bossInjuredDelay;
                        }

                        return new int[]{hitX - TileMap.viewX, hitY - TileMap.viewY};
                    }
                    break;
                default:
                    break;
            }
        }

        // Hazards are tested only when no enemy was hit. Jerricans and the server lose row 4's
        // damage from tags[0], and other hazard types let the beam pass.
        i = Level.groups[7].length;

        while (--i >= 0) {
            Sprite target;
            int left = (target = Level.groups[7][i]).posX + target.getMinX(1);
            int top = target.posY + target.getMinY(1);
            int width = target.getWidth(1);
            int height = target.getHeight(1);

            if (Collision.overlaps(left, top, width, height, x, y, x2, y2)) {
                int hitX;
                int hitY;
                if (x == x2) {
                    hitX = x;
                    hitY = GameUtils.randomRange(top + 10, top + height - 10);
                } else {
                    hitX = GameUtils.randomRange(left + 5, left + width - 5);
                    hitY = y;
                }

                switch (target.spriteType) {
                    case 18:
                    case 22:
                        target.tags[0] -= stats[4][2];
                        return new int[]{hitX - TileMap.viewX, hitY - TileMap.viewY};
                    default:
                        break;
                }
            }
        }
        return null;
    }

    /**
     * A flame lasts until its animation ends or it reaches a tile of type 0. It damages every
     * overlapping enemy on each frame it exists, even the frame it is removed, and is removed at
     * once when it touches a jerrican or the server.
     */
    private void updateFlame(int type, Sprite shot) {
        if (!shot.advanceFrame()) {
            // the shot is removed once it reaches an empty tile
            if (tileMap.getTileType(shot.posX + shot.getMinX(1), shot.posY) == 0 || tileMap.getTileType(shot.posX, shot.posY + shot.getMinY(1)) == 0) {
                currentLevel.removeSprite(shot);
            }
        } else {
            currentLevel.removeSprite(shot);
        }

        // Unlike a bullet, a flame is not used up by an enemy, so one flame can hurt several.
        int index = Level.groups[5].length;

        Sprite target;
        while (--index >= 0) {
            if (Collision.overlapsAny(shot.posX + shot.getMinX(1), shot.posY + shot.getMinY(1), shot.getWidth(1), shot.getHeight(1), (target = Level.groups[5][index]).posX + target.getMinX(1), target.posY + target.getMinY(1), target.getWidth(1), target.getHeight(1))) {

                switch (target.spriteType) {
                    case 3: {
                        int damage = stats[5][2];
                        target.offsets[1] -= damage;
                        target.tags[17] = 0;
                        startHitReaction(target);

                        int dx = target.posX - player.posX;
                        int dy = target.posY - 20 - (player.posY - 20);
                        int distanceSq = dx * dx + dy * dy;
                        int dirX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                        int dirY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                        target.indices[0] = dirX;
                        target.indices[1] = dirY;
                        int fixedDamage;
                        int pushX = MathUtil.mul(fixedDamage = MathUtil.toFixed(damage), dirX);
                        int pushY = MathUtil.mul(fixedDamage, dirY);
                        int mass = getUnitMass(target);
                        pushX = MathUtil.div(pushX, mass);
                        pushY = MathUtil.div(pushY, mass);
                        target.tags[18] = (byte) MathUtil.toInt(pushX);
                        target.tags[19] = (byte) MathUtil.toInt(pushY);
                        target.indices[2] = 1000;
                        target.offsets[4] = 0;
                        break;
                    }
                    // Type 13 units only lose health, with no hurt reaction or knockback.
                    case 13: {
                        int damage = stats[5][2];
                        target.offsets[1] -= damage;
                        break;
                    }
                    case 16:
                        if (target.tags[1] <= 0) {
                            int damage = stats[5][2];
                            target.offsets[0] -= damage;
                            target.tags[1] = bossInjuredDelay;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Only the first overlapping jerrican or server, scanning from last to first, is damaged
        // before the flame goes.
        index = Level.groups[7].length;

        while (--index >= 0) {
            switch ((target = Level.groups[7][index]).spriteType) {
                case 18:
                case 22:
                    if (Collision.overlapsAny(shot.posX + shot.getMinX(1), shot.posY + shot.getMinY(1), shot.getWidth(1), shot.getHeight(1), target.posX + target.getMinX(1), target.posY + target.getMinY(1), target.getWidth(1), target.getHeight(1))) {
                        target.tags[0] -= stats[5][2];
                        currentLevel.removeSprite(shot);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * speed is passed to moveAtSpeed, decay is subtracted from the shot's strength on every call,
     * and range limits indices[4].
     */
    private void updateBullet(int weapon, Sprite shot, int speed, int decay, int range) {
        // The shot's strength drops by decay on every call. With decay 5 it goes 100, 95, 90 and
        // so on, and is removed at 0 after 20 calls.
        shot.offsets[0] -= decay;
        // The removals in this method do not end the call here: a shot removed by this line is
        // still tested for hits and moved in this frame.
        if (shot.offsets[0] <= 0 || shot.indices[4] > range || tileMap.getTileType(shot.posX, shot.posY) == 0) {
            currentLevel.removeSprite(shot);
        }

        int index = Level.groups[0].length;

        Sprite target;
        // a blocker at least as strong as the shot stops it
        while (--index >= 0) {
            target = Level.groups[0][index];
            // A fresh shot at 100 passes a sandbag of 70 until its strength has decayed to 70 or
            // less. From then on the sandbag stops it.
            if (shot.offsets[0] <= target.offsets[0] && Level.collides(shot, 1, target, 1)) {
                currentLevel.removeSprite(shot);
                return;
            }
        }

        index = Level.groups[7].length;

        while (--index >= 0) {
            switch ((target = Level.groups[7][index]).spriteType) {
                case 18:
                case 22:
                    if (Level.collides(shot, 1, target, 1)) {
                        target.tags[0] -= stats[weapon][2];
                        currentLevel.removeSprite(shot);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        index = Level.groups[5].length;

        while (--index >= 0) {
            target = Level.groups[5][index];
            if (Level.collides(shot, 1, target, 1)) {
                switch (target.spriteType) {
                    case 3:
                        // A type 3 unit is hit only if the shot's strength does not exceed the
                        // unit's offsets[0], which setUnitStrength sets per animation.
                        if (shot.offsets[0] <= target.offsets[0]) {
                            target.parent = player;
                            createEffect(8, GameUtils.randomRange(target.posX - 4, target.posX + 12), GameUtils.randomRange(target.posY - 38, target.posY - 16), (byte) 4)
                                    .setAnimation(GameUtils.randomRange(0, 1), 0);
                            int damage = stats[weapon][2];
                            target.offsets[1] -= damage;
                            target.tags[17] = 0;
                            startHitReaction(target);
                            // The knockback direction is the shot's own direction, not the line
                            // from the player.
                            target.indices[0] = shot.indices[2];
                            target.indices[1] = shot.indices[3];
                            int fixedDamage;
                            int pushX = MathUtil.mul(fixedDamage = MathUtil.toFixed(damage), shot.indices[2]);
                            int pushY = MathUtil.mul(fixedDamage, shot.indices[3]);
                            int mass = getUnitMass(target);
                            pushX = MathUtil.div(pushX, mass);
                            pushY = MathUtil.div(pushY, mass);
                            target.tags[18] = (byte) MathUtil.toInt(pushX);
                            target.tags[19] = (byte) MathUtil.toInt(pushY);
                            target.indices[2] = 1000;
                            target.offsets[4] = 0;
                        }
                        break;
                    // Type 16 falls through to case 13, so a hit on the boss lowers its offsets[1]
                    // every time and its offsets[0] only when the cooldown allows.
                    case 16:
                        if (target.tags[1] <= 0) {
                            int damage = stats[weapon][2];
                            target.offsets[0] -= damage;
                            target.tags[1] = bossInjuredDelay;
                        }
                        // falls through
                    case 13: {
                        int damage = stats[weapon][2];
                        target.offsets[1] -= damage;
                        break;
                    }
                    default:
                        break;
                }

                // weapon 2 passes through the units it hits
                if (weapon != 2) {
                    currentLevel.removeSprite(shot);
                    return;
                }
            }
        }

        // Movement comes after the checks, so each shot is tested where it stood at the end of the
        // last frame.
        moveAtSpeed(shot, speed);
        shot.loopFrame();
    }

    /**
     * Knocks back and damages the player and the units and objects within range of the source.
     */
    private static void explode(Sprite source, int damage, int range, byte flags) {
        // The player is hit only while not protected by enabledFlags[0] and while within range of
        // the source.
        if (GameUtils.hasFlag(3, 1) && !player.enabledFlags[0] && Level.touches(source, range, player, 4)) {
            int fixedDamage = MathUtil.toFixed(damage);
            Sprite target;
            // Direction runs from the blast to the player. A source 30 to the left and 40 above
            // gives (0.6, 0.8). Damage 20 with playerMass 2 then gives a push of (6, 8).
            int dx = (target = player).posX - source.posX;
            int dy = target.posY - source.posY;
            int distanceSq = dx * dx + dy * dy;
            int dirX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
            int dirY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
            target.indices[0] = dirX;
            target.indices[1] = dirY;
            int pushX = MathUtil.mul(fixedDamage, dirX);
            int pushY = MathUtil.mul(fixedDamage, dirY);
            // Knockback strength is divided by playerMass in fixed point, so a larger playerMass
            // gives a smaller push.
            int mass = MathUtil.toFixed(playerMass);
            pushX = MathUtil.div(pushX, mass);
            pushY = MathUtil.div(pushY, mass);
            target.tags[18] = (byte) MathUtil.toInt(pushX);
            target.tags[19] = (byte) MathUtil.toInt(pushY);
            target.tags[17] = 0;
            target.indices[2] = 1000;
            // Only type 0 gets a knocked-back animation, 40 to 43, chosen by its facing.
            if (target.spriteType == 0) {
                switch (target.flags) {
                    case 0:
                        target.setAnimation(42, 0);
                        break;
                    case 1:
                        target.setAnimation(43, 0);
                        break;
                    case 2:
                        target.setAnimation(41, 0);
                        break;
                    case 3:
                        target.setAnimation(40, 0);
                        break;
                    default:
                        break;
                }
            }

            // Health loses the whole damage, with no reduction for distance.
            target.offsets[1] -= MathUtil.toInt(fixedDamage);
        }

        if (GameUtils.hasFlag(3, 2)) {
            // Other units in range: type 3 get knockback and a death throw, 28 to 31, chosen from
            // the player's facing rather than the blast direction. Type 13 only lose health, and
            // the boss loses offsets[0] when its cooldown allows.
            for (int i = Level.groups[5].length; --i >= 0; ) {
                Sprite unit;
                if ((unit = Level.groups[5][i]) != source && Level.touches(source, range, unit, 4)) {
                    int fixedDamage = MathUtil.toFixed(damage);
                    int dx = unit.posX - source.posX;
                    int dy = unit.posY - source.posY;
                    int distanceSq = dx * dx + dy * dy;

                    switch (unit.spriteType) {
                        case 3: {
                            int dirX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                            int dirY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                            unit.indices[0] = dirX;
                            unit.indices[1] = dirY;
                            int pushX = MathUtil.mul(fixedDamage, dirX);
                            int pushY = MathUtil.mul(fixedDamage, dirY);
                            int mass = MathUtil.toFixed(playerMass);
                            pushX = MathUtil.div(pushX, mass);
                            pushY = MathUtil.div(pushY, mass);
                            unit.tags[18] = (byte) MathUtil.toInt(pushX);
                            unit.tags[19] = (byte) MathUtil.toInt(pushY);
                            unit.tags[17] = 0;
                            unit.indices[2] = 1000;

                            switch (player.flags) {
                                case 0:
                                    unit.setAnimation(30, 0);
                                    break;
                                case 1:
                                    unit.setAnimation(28, 0);
                                    break;
                                case 2:
                                    unit.setAnimation(29, 0);
                                    break;
                                case 3:
                                    unit.setAnimation(31, 0);
                                    break;
                                default:
                                    break;
                            }

                            unit.offsets[1] -= MathUtil.toInt(fixedDamage);
                            break;
                        }
                        case 13:
                            unit.offsets[1] -= damage;
                            break;
                        case 16:
                            if (unit.tags[1] <= 0) {
                                unit.offsets[0] -= MathUtil.toInt(fixedDamage);
                                unit.tags[1] = bossInjuredDelay;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Jerricans and servers in range lose the damage from tags[0]. A jerrican brought to 0
            // or less explodes in the next updateHazards, so blasts can chain.
            for (int i = Level.groups[7].length; --i >= 0; ) {
                Sprite unit = Level.groups[7][i];

                if (source != unit) {
                    switch (unit.spriteType) {
                        case 18:
                        case 22:
                            if (Level.touches(source, range, unit, 4)) {
                                unit.tags[0] -= damage;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * offsets[0] is the strength a hit must not exceed to land. Enemy attacks hit the player, and
     * bullets hit type 3 units, only at or below it. The player drops to 60 while pushing and 50
     * while resting, and type 3 units to 50 while blocked. Everything else is 100, so an attack of
     * 100 misses a pushing player while one of 50 still hits.
     */
    private static void setUnitStrength(Sprite sprite) {
        switch (sprite.spriteType) {
            case 0:
                switch (sprite.animation) {
                    case 2:
                    case 10:
                    case 18:
                    case 26:
                        sprite.offsets[0] = 60;
                        return;
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        sprite.offsets[0] = 50;
                        return;
                    default:
                        sprite.offsets[0] = 100;
                        return;
                }
            case 3:
                switch (sprite.animation) {
                    case 3:
                    case 7:
                    case 11:
                    case 15:
                        sprite.offsets[0] = 50;
                        return;
                    default:
                        sprite.offsets[0] = 100;
                        return;
                }
            default:
                break;
        }
    }

    /**
     * AI for type 3 units, run only while health is 0 or more. A positive offsets[4] gives
     * knockback instead of targeting. When the player is dying, each unit resets to idle and
     * forgets its target; otherwise it locks on within enemyAttackRange and checks for cover. The
     * animation switch then turns, waits, attacks, staggers or patrols.
     */
    private void updateChase(final Sprite s) {
        if (s.offsets[1] >= 0) {
            if (s.offsets[4] <= 0) {
                // The player is dying: every unit goes to the idle of its facing and its state
                // fields are cleared, so no attack continues.
                if (player.enabledFlags[1]) {
                    switch (s.flags) {
                        case 0: {
                            s.setAnimation(12, 0);
                            break;
                        }
                        case 1: {
                            s.setAnimation(8, 0);
                            break;
                        }
                        case 2: {
                            s.setAnimation(4, 0);
                            break;
                        }
                        case 3: {
                            s.setAnimation(0, 0);
                            break;
                        }
                    }
                    if (s.enabledFlags != null) {
                        s.enabledFlags[2] = false;
                        s.enabledFlags[1] = false;
                        s.enabledFlags[0] = false;
                        s.enabledFlags[3] = false;
                        s.enabledFlags[4] = false;
                    }
                    if (s.tags != null) {
                        s.tags[26] = 0;
                        s.tags[15] = 0;
                        s.tags[2] = 0;
                        s.tags[10] = 0;
                        s.tags[4] = 0;
                        s.tags[14] = 0;
                        s.tags[6] = 0;
                        s.tags[7] = 0;
                        s.tags[11] = 0;
                        s.tags[13] = 0;
                        s.tags[9] = 0;
                        s.tags[0] = 0;
                    }
                    if (s.offsets != null) {
                        s.offsets[2] = 0;
                        s.offsets[3] = 0;
                    }
                    if (s.children != null) {
                        s.children[0] = null;
                        s.children[1] = null;
                        s.children[3] = null;
                        s.children[2] = null;
                    }
                    s.tags[8] = 0;
                } else {
                    // Both points are taken 25 pixels above the feet.
                    final int range = enemyAttackRange;
                    final int dx = player.posX - s.posX;
                    final int dy = player.posY - 25 - (s.posY - 25);
                    final int distSq = dx * dx + dy * dy;
                    // Squared distances are compared, so no square root is taken here. enemyAttackRange
                    // must stay small enough that range * range and distSq fit in an int.
                    if (distSq < range * range) {
                        // The first frame in range makes the player the parent and sets bit 0 of
                        // tags[8].
                        if (s.tags[8] == 0) {
                            s.parent = player;
                            s.tags[8] |= 0x1;
                        }
                        if ((s.tags[8] & 0x1) != 0x0) {
                            // The unit counts as blocked when its feet lie inside some group 0
                            // sprite's box 2. It then takes the blocked pose of its facing, 3, 7,
                            // 11 or 15, and enabledFlags[4] is set.
                            final Sprite[] obstacles = Level.groups[0];
                            boolean blocked = false;
                            for (int i = obstacles.length; --i >= 0; ) {
                                final Sprite obstacle = obstacles[i];
                                final int boxX = obstacle.getMinX(2);
                                final int boxY = obstacle.getMinY(2);
                                final int boxW = obstacle.getWidth(2);
                                final int boxH = obstacle.getHeight(2);
                                if (GameUtils.isInRect(s.posX, s.posY, boxX + obstacle.posX, boxY + obstacle.posY, boxW, boxH)) {
                                    blocked = true;
                                    break;
                                }
                            }
                            // Stop walking and face the same way when an obstacle is in the path
                            if (blocked) {
                                switch (s.animation) {
                                    case 0: {
                                        s.setAnimation(3, 0);
                                        s.flags = 3;
                                        break;
                                    }
                                    case 4: {
                                        s.setAnimation(7, 0);
                                        s.flags = 2;
                                        break;
                                    }
                                    case 8: {
                                        s.setAnimation(11, 0);
                                        s.flags = 1;
                                        break;
                                    }
                                    case 12: {
                                        s.setAnimation(15, 0);
                                        s.flags = 0;
                                        break;
                                    }
                                }
                                s.enabledFlags[4] = true;
                            }
                        }
                    } else if ((s.tags[8] & 0x1) != 0x0) {
                        switch (s.animation) {
                            case 0:
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 11:
                            case 12:
                            case 15: {
                                s.parent = null;
                                break;
                            }
                        }
                        s.tags[8] = 0;
                    }
                }
            } else {
                // offsets[4] counts down the frames of this knockback.
                updateKnockback(s);
                s.offsets[4]--;
            }
            setUnitStrength(s);
            // tags[20] selects an enemyWeaponStats row. Column 0 is used as the frame delay for
            // attacks, and column 4 as the spread of the shot angle.
            final byte unitIndex = s.tags[20];
            final byte aniSpeed = (byte) SceneConstants.enemyWeaponStats[unitIndex][0];
            // Enemy animations: 0, 4, 8 and 12 are idle facing down, up, left and right; 3, 7, 11
            // and 15 blocked; 16 to 23 attacking in eight directions; 24 to 27 hurt; 28 to 31
            // dying; 40 to 42 waiting and patrolling.
            switch (s.animation) {
                case 0:
                case 4:
                case 8:
                case 12: {
                    switch (s.animation) {
                        case 0: {
                            s.flags = 3;
                            break;
                        }
                        case 4: {
                            s.flags = 2;
                            break;
                        }
                        case 8: {
                            s.flags = 1;
                            break;
                        }
                        case 12: {
                            s.flags = 0;
                            break;
                        }
                    }
                    s.velocityX = 0;
                    s.velocityY = 0;
                    s.loopFrame();
                    if (s.parent != null) {
                        // Starting an attack fills the shot timer, so the attack animation can
                        // step once the attack wait has run.
                        s.tags[9] = aniSpeed;
                        steerToward(500, s, attackAnimations);
                        return;
                    }
                    break;
                }
                case 3:
                case 7:
                case 11:
                case 15: {
                    s.velocityX = 0;
                    s.velocityY = 0;
                    s.loopFrame();
                    // tags[15] is compared before it is incremented, so with idleAttackDelay 20
                    // the unit attacks on its 21st frame in the pose.
                    if (s.tags[15]++ == idleAttackDelay) {
                        if (s.parent != null) {
                            s.tags[9] = aniSpeed;
                            steerToward(500, s, attackAnimations);
                        }
                        s.tags[15] = 0;
                        return;
                    }
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23: {
                    // tags[10] counts up to attackFrameDelay and then stays there, so after the
                    // first wait this block runs every frame.
                    if (s.tags[10]++ == attackFrameDelay) {
                        s.tags[10] = attackFrameDelay;
                        // The unit re-aims only on frame 0 with the shot timer at 0. After
                        // attackRepeatCount re-aims it checks tags[8]: still locked keeps
                        // attacking, unless enabledFlags[4] is set, in which case it goes idle;
                        // not locked drops the target and goes idle.
                        if (s.frameIndex == 0 && s.tags[9] == 0) {
                            steerToward(500, s, attackAnimations);
                            if (++s.tags[11] == attackRepeatCount) {
                                s.tags[11] = 0;
                                if (s.tags[8] != 0) {
                                    s.tags[10] = 0;
                                    if (s.enabledFlags[4]) {
                                        switch (s.flags) {
                                            case 0: {
                                                s.setAnimation(12, 0);
                                                break;
                                            }
                                            case 1: {
                                                s.setAnimation(8, 0);
                                                break;
                                            }
                                            case 2: {
                                                s.setAnimation(4, 0);
                                                break;
                                            }
                                            case 3: {
                                                s.setAnimation(0, 0);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    s.tags[10] = 0;
                                    s.parent = null;
                                    switch (s.flags) {
                                        case 0: {
                                            s.setAnimation(12, 0);
                                            break;
                                        }
                                        case 1: {
                                            s.setAnimation(8, 0);
                                            break;
                                        }
                                        case 2: {
                                            s.setAnimation(4, 0);
                                            break;
                                        }
                                        case 3: {
                                            s.setAnimation(0, 0);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // tags[9] likewise climbs to aniSpeed and then sticks, so each later frame
                        // tries to step the animation. When the animation completes, the unit
                        // fires in its animation's direction, with an angle from 315 to 270
                        // degrees for 16 to 23 plus a random spread, and starts over at frame 0
                        // with the timer at 0.
                        if (s.tags[9]++ == aniSpeed) {
                            s.tags[9] = aniSpeed;
                            if (s.advanceFrame()) {
                                s.tags[9] = 0;
                                final byte shotIndex = s.tags[20];
                                final int spread = SceneConstants.enemyWeaponStats[shotIndex][4];
                                final int randDir = GameUtils.randomRange(-spread, spread);
                                switch (s.animation) {
                                    case 16: {
                                        spawnAttack(s, 4, s.posX - 13, s.posY - 24, (byte) 3, randDir + 315);
                                        break;
                                    }
                                    case 17: {
                                        spawnAttack(s, 4, s.posX + 1, s.posY - 16, (byte) 3, randDir + 0);
                                        break;
                                    }
                                    case 18: {
                                        spawnAttack(s, 4, s.posX + 15, s.posY - 22, (byte) 3, randDir + 45);
                                        break;
                                    }
                                    case 19: {
                                        spawnAttack(s, 4, s.posX + 25, s.posY - 28, (byte) 3, randDir + 90);
                                        break;
                                    }
                                    case 20: {
                                        spawnAttack(s, 4, s.posX + 17, s.posY - 39, (byte) 3, randDir + 135);
                                        break;
                                    }
                                    case 21: {
                                        spawnAttack(s, 4, s.posX - 2, s.posY - 48, (byte) 3, randDir + 180);
                                        break;
                                    }
                                    case 22: {
                                        spawnAttack(s, 4, s.posX - 18, s.posY - 40, (byte) 3, randDir + 225);
                                        break;
                                    }
                                    case 23: {
                                        spawnAttack(s, 4, s.posX - 22, s.posY - 28, (byte) 3, randDir + 270);
                                        break;
                                    }
                                }
                                s.frameIndex = 0;
                                return;
                            }
                        }
                        break;
                    }
                    // Until the first wait ends, the unit only keeps turning toward its target.
                    steerToward(500, s, attackAnimations);
                    return;
                }
                case 24:
                case 25:
                case 26:
                case 27: {
                    // Hurt with offsets[4] at 0: the unit staggers for 8 frames, pushed back
                    // during the first 4, then returns to the idle of its facing.
                    if (s.offsets[4] <= 0) {
                        s.velocityX = 0;
                        s.velocityY = 0;
                        s.loopFrame();
                        if (++s.tags[17] >= 8) {
                            s.tags[17] = 0;
                            switch (s.flags) {
                                case 0: {
                                    s.setAnimation(12, 0);
                                    break;
                                }
                                case 1: {
                                    s.setAnimation(8, 0);
                                    return;
                                }
                                case 2: {
                                    s.setAnimation(4, 0);
                                    return;
                                }
                                case 3: {
                                    s.setAnimation(0, 0);
                                    return;
                                }
                            }
                            return;
                        }
                        if (s.tags[17] <= 4) {
                            s.indices[2] -= 100;
                            final int pushPower = (s.indices[2] <= 0) ? 0 : MathUtil.fromParts(0, s.indices[2]);
                            final byte sx = s.tags[18];
                            final byte sy = s.tags[19];
                            final int knockLength = MathUtil.sqrt(MathUtil.toFixed(sx * sx + sy * sy));
                            final int pushX = MathUtil.mul(MathUtil.mul(knockLength, pushPower), s.indices[0]);
                            final int pushY = MathUtil.mul(MathUtil.mul(knockLength, pushPower), s.indices[1]);
                            s.velocityX = MathUtil.toInt(pushX);
                            s.velocityY = MathUtil.toInt(pushY);
                            return;
                        }
                        break;
                    }
                    s.velocityX = 0;
                    s.velocityY = 0;
                    return;
                }
                // Waiting poses: once a parent is set, the unit switches to the down idle and from
                // there to attacking.
                case 40:
                case 41: {
                    s.loopFrame();
                    if (s.parent != null) {
                        s.setAnimation(0, 0);
                        return;
                    }
                    break;
                }
                // Patrol: the unit walks at indices[9] and turns around at the area's left edge,
                // indices[3], and right edge, indices[3] + indices[5], mirroring the sprite to
                // match.
                case 42: {
                    if (s.posX < s.indices[3] && s.flags == 1) {
                        s.velocityX = s.indices[9];
                        s.flags = 0;
                        s.flipX = true;
                    }
                    else if (s.posX > s.indices[3] + s.indices[5] && s.flags == 0) {
                        s.velocityX = -s.indices[9];
                        s.flags = 1;
                        s.flipX = false;
                    }
                    else if (s.flags == 1) {
                        s.velocityX = -s.indices[9];
                    }
                    else if (s.flags == 0) {
                        s.velocityX = s.indices[9];
                    }
                    s.loopFrame();
                    tileMap.resolveCollision(s);
                    break;
                }
            }
        }
    }

    /**
     * Type 13: waits in animation 0 until the player enters its zone, then in animation 1 walks
     * straight at the player. Within 2 pixels, or once enabledFlags[5] or [1] is set, it stops and
     * burns a 10-frame fuse in indices[8]. It then leaves a type 10 effect, explodes and is
     * removed. With health at 0 or below it skips the approach and goes straight to the fuse.
     */
    private void updateEnemy05(final Sprite s) {
        s.loopFrame();
        final Sprite u = player;
        if (s.offsets[1] > 0) {
            switch (s.animation) {
                case 0: {
                    // The wake-up zone is indices 3 to 6 from the map object, tested against the
                    // player's feet.
                    if (GameUtils.isInRect(u.posX, u.posY, s.indices[3], s.indices[4], s.indices[5], s.indices[6])) {
                        s.setAnimation(1, 0);
                        return;
                    }
                    return;
                }
                case 1: {
                    if (!s.enabledFlags[5] && !s.enabledFlags[1]) {
                        final int speed = s.indices[7];
                        final int dx = u.posX - s.posX;
                        final int dy = u.posY - s.posY;
                        final int distSq = dx * dx + dy * dy;
                        // A squared distance of 4 or less means the unit is within 2 pixels; from
                        // then on enabledFlags[5] keeps it still.
                        if (distSq <= 4) {
                            s.enabledFlags[5] = true;
                            s.velocityX = 0;
                            s.velocityY = 0;
                            return;
                        }
                        // Speed 4 toward a player 30 to the right and 40 below gives a velocity of
                        // about (2.4, 3.2) before conversion to whole pixels.
                        final int dirToPlayerX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distSq)));
                        final int dirToPlayerY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distSq)));
                        s.velocityX = MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(speed), dirToPlayerX));
                        s.velocityY = MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(speed), dirToPlayerY));
                        break;
                    }
                    s.velocityX = 0;
                    s.velocityY = 0;
                    // The fuse counts to 10 while the unit stands still, then the blast uses
                    // enemy05Damage and enemy05Range.
                    if (++s.indices[8] >= 10) {
                        createEffect(10, s.posX, s.posY, (byte) 4);
                        explode(s, enemy05Damage, enemy05Range, (byte) 3);
                        currentLevel.removeSprite(s);
                        return;
                    }
                    return;
                }
            }
            return;
        }
        // Health at 0 or below leads to the same fuse, without any approach.
        s.velocityX = 0;
        s.velocityY = 0;
        if (++s.indices[8] >= 10) {
            createEffect(10, s.posX, s.posY, (byte) 4);
            explode(s, enemy05Damage, enemy05Range, (byte) 3);
            currentLevel.removeSprite(s);
        }
    }

    /**
     * Keeps every enemy except type 13 from walking through type 6 blocks and all group 0
     * blockers, by trimming its velocity with sweepCollide. It does nothing while the unit's
     * tags[2] is nonzero.
     */
    private void avoidOthers(final Sprite s) {
        if (s.spriteType == 13) {
            return;
        }
        if (s.tags[2] == 0) {
            final Sprite[] neighbors = Level.groups[1];
            int i = neighbors.length;
            while (--i >= 0) {
                final Sprite neighbor = neighbors[i];
                switch (neighbor.spriteType) {
                    case 6: {
                        final int hbX = neighbor.getMinX(1);
                        final int hbY = neighbor.getMinY(1);
                        final int hbW = neighbor.getWidth(1);
                        final int hbH = neighbor.getHeight(1);
                        // Skip neighbours without a hit box
                        if (hbX == 0 && hbY == 0 && hbW == 0 && hbH == 0) {
                            continue;
                        }
                        sweepCollide(s, neighbor);
                        break;
                    }
                }
            }
            // Every group 0 sprite is tested, with no check for an empty box as for the type 6
            // blocks above.
            final Sprite[] others = Level.groups[0];
            int j = others.length;
            while (--j >= 0) {
                sweepCollide(s, others[j]);
            }
        }
    }

    /**
     * Acts only on the frame the fire key goes down. It picks an enemy within attackRange that is
     * not dying and not type 13, faces it and starts the melee pose for that direction. With no
     * enemy picked, and the timer, magazine and reload ready, it starts the shooting pose of the
     * current facing instead.
     */
    private void chooseTarget(final Sprite s) {
        if (Game.isPressedNow(262176)) {
            final Sprite[] enemies = Level.groups[5];
            // Enemies are scanned from last to first. One out of range clears parent, so an
            // in-range enemy found later in the scan wins.
            if (enemies.length != 0) {
                int i = enemies.length;
                while (--i >= 0) {
                    final Sprite enemy = enemies[i];
                    if (!enemy.enabledFlags[1]) {
                        final int dx = enemy.posX - s.posX;
                        final int dy = enemy.posY - 25 - (s.posY - 25);
                        final int distSq = dx * dx + dy * dy;
                        if (distSq < attackRange * attackRange && enemy.spriteType != 13) {
                            s.parent = enemy;
                            final int dirX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distSq)));
                            final int dirY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distSq)));
                            // Directions near straight down or up get the down or up strike, those
                            // near the sides the right or left strike, and both diagonal sectors
                            // fall back to the down or up strike without changing the facing.
                            if (dirX > sin337_5 && dirX <= sin22_5) {
                                if (dy >= 0) {
                                    s.flags = 3;
                                    if (isAttackable(s)) {
                                        s.setAnimation(3, 0);
                                    }
                                    break;
                                }
                                s.flags = 2;
                                if (isAttackable(s)) {
                                    s.setAnimation(11, 0);
                                }
                                break;
                            }
                            if (dirY >= cos247_5 && dirY <= cos292_5) {
                                if (dx >= 0) {
                                    s.flags = 0;
                                    if (isAttackable(s)) {
                                        s.setAnimation(19, 0);
                                    }
                                    break;
                                }
                                s.flags = 1;
                                if (isAttackable(s)) {
                                    s.setAnimation(27, 0);
                                }
                                break;
                            }
                            // In the diagonal sectors only the animation changes; flags keeps the
                            // old facing.
                            if (dirX >= sin292_5 && dirX <= sin337_5) {
                                if (dy >= 0) {
                                    if (isAttackable(s)) {
                                        s.setAnimation(3, 0);
                                    }
                                    break;
                                }
                                if (isAttackable(s)) {
                                    s.setAnimation(11, 0);
                                }
                                break;
                            }
                            if (dirX > sin22_5 && dirX <= sin67_5) {
                                if (dy >= 0) {
                                    if (isAttackable(s)) {
                                        s.setAnimation(3, 0);
                                    }
                                    break;
                                }
                                if (isAttackable(s)) {
                                    s.setAnimation(11, 0);
                                }
                                break;
                            }
                        }
                        else {
                            s.parent = null;
                        }
                    }
                }
            }
            else {
                s.parent = null;
            }
            // A shot needs no reload due, the shot timer at 0, rounds in the magazine (column 8)
            // and no melee target.
            final byte unitIndex = s.tags[20];
            if (!reloadPending && s.tags[9] <= 0 && stats[unitIndex][8] > 0 && s.parent == null) {
                switch (s.flags) {
                    case 0: {
                        s.setAnimation(20, 0);
                        return;
                    }
                    case 1: {
                        s.setAnimation(28, 0);
                        return;
                    }
                    case 2: {
                        s.setAnimation(12, 0);
                        return;
                    }
                    case 3: {
                        s.setAnimation(6, 0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Restores the player after the continue screen: full health from playerHp, dying flags
     * cleared, layer 2, the up idle pose 8, and 30 frames of blinking through tags[16]. The blink
     * keeps enabledFlags[0] set, so hits are ignored during it.
     */
    public static void revivePlayer() {
        player.tags[16] = 30;
        player.tags[17] = 0;
        player.enabledFlags[1] = false;
        player.enabledFlags[3] = false;
        player.enabledFlags[2] = false;
        player.layer = 2;
        player.offsets[1] = playerHp;
        switch (player.spriteType) {
            case 0: {
                player.setAnimation(8, 0);
                break;
            }
        }
        player.visible = true;
    }

    /**
     * Boss state machine by animation. 0 waits tags[4] frames and then picks an attack with
     * roughly 30, 30 and 40 percent odds. 1 drops a type 17 strike where the player stands, 2
     * throws the twelve debris parts, and 3 fires one aimed type 15 shot. 4 is the death blink.
     * Each attack returns to 0 with the countdown restarted at bossFireCooldown.
     */
    private void updateBoss(final Sprite s) {
        // The boss logic runs only while cameraMode has bit 8 set.
        if (GameUtils.hasFlag(cameraMode, 8)) {
            switch (s.animation) {
                case 0: {
                    // Health below 0 moves the boss to animation 4, with tags[4] reused as the
                    // blink length; bossFireCooldown 60 gives 59 blinking frames.
                    if (s.offsets[0] < 0) {
                        s.tags[4] = bossFireCooldown;
                        s.setAnimation(4, 0);
                        return;
                    }
                    // The countdown is tested after decrementing, so bossFireCooldown 60 waits 61
                    // frames before attacking.
                    if (--s.tags[4] < 0) {
                        final int roll = GameUtils.randomRange(0, 100);
                        if (roll < 30) {
                            s.setAnimation(1, 0);
                        }
                        else if (roll < 60) {
                            s.setAnimation(2, 0);
                        }
                        else {
                            s.setAnimation(3, 0);
                        }
                        s.tags[4] = 0;
                        return;
                    }
                    break;
                }
                // The strike is placed at the player's position when the wind-up ends, so moving
                // away during the wind-up avoids it.
                case 1: {
                    if (s.advanceFrame()) {
                        final int targetX = player.posX;
                        final int targetY = player.posY;
                        Level.addToGroup(9, Sprite.create(17, targetX, targetY, (byte) 2));
                        s.tags[4] = bossFireCooldown;
                        s.setAnimation(0, 0);
                        return;
                    }
                    break;
                }
                // All parts start from one point, a random 20 pixels either side of the muzzle,
                // and updateEnemyShots spreads them.
                case 2: {
                    if (s.advanceFrame()) {
                        debrisActive = true;
                        final int effectX = s.posX - 31 + GameUtils.randomRange(-20, 20);
                        for (int i = 0; i < bossParts.length; ++i) {
                            bossParts[i].posX = effectX;
                            bossParts[i].posY = s.posY - 74;
                            bossParts[i].setAnimation(1, 0);
                            bossParts[i].visible = true;
                        }
                        s.tags[4] = bossFireCooldown;
                        s.setAnimation(0, 0);
                        return;
                    }
                    break;
                }
                // The aimed shot flies in updateEffects until it passes the target's y, then
                // leaves a type 10 effect.
                case 3: {
                    if (s.advanceFrame()) {
                        final Sprite shot = createMine(15, s.posX - 31, s.posY - 74, (byte) 4);
                        shot.enabledFlags[0] = true;
                        shot.indices = new int[4];
                        // The aim is measured from the muzzle at (-31, -74) relative to the boss.
                        // The shot stores a velocity of 20 along that direction in indices[2..3]
                        // and the target point in indices[0..1]. A player exactly on the muzzle
                        // gives no direction, so the shot stays where it is.
                        final int dx = player.posX - s.posX + 31;
                        final int dy = player.posY - s.posY + 74;
                        final int distSq = Math.max(1, dx * dx + dy * dy);
                        final int dirX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distSq)));
                        final int dirY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distSq)));
                        shot.indices[2] = MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(20), dirX));
                        shot.indices[3] = MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(20), dirY));
                        shot.indices[0] = player.posX;
                        shot.indices[1] = player.posY;
                        shot.setAnimation(1, 0);
                        s.tags[4] = bossFireCooldown;
                        s.setAnimation(0, 0);
                        return;
                    }
                    break;
                }
                case 4: {
                    // Blink while the death countdown runs, then remove the boss
                    if (--s.tags[4] > 0) {
                        if (!TileMap.shakingVertically) {
                            shakeScreen(3, 1);
                        }
                        if (GameUtils.frameCount % 2 == 0) {
                            s.visible = false;
                        }
                        else {
                            s.visible = true;
                        }
                    }
                    else {
                        // The camera mode moves to the value saved in savedCameraMode. Resetting
                        // savedCameraMode to 8 means the next death returns to the bit 8 mode.
                        cameraMode = savedCameraMode;
                        savedCameraMode = 8;
                        currentLevel.removeSprite(s);
                    }
                    s.loopFrame();
                    break;
                }
            }
        }
    }

    /*  Marks the sprite that a melee strike is aimed at as engaged with the player. */
    private static void markTarget(Sprite target) {
        if (target != null) {
            target.parent = player;
        }
    }

    /*  One frame of the decaying knock-back along indices[0..1], as in the hit reaction. */
    private void updateKnockback(final Sprite s) {
        s.indices[2] -= 100;
        final int power = (s.indices[2] <= 0) ? 0 : MathUtil.fromParts(0, s.indices[2]);
        final int length = MathUtil.sqrt(MathUtil.toFixed(s.tags[18] * s.tags[18] + s.tags[19] * s.tags[19]));
        s.velocityX = MathUtil.toInt(MathUtil.mul(MathUtil.mul(length, power), s.indices[0]));
        s.velocityY = MathUtil.toInt(MathUtil.mul(MathUtil.mul(length, power), s.indices[1]));
    }

    // Turns the unit to face its parent, picking the animation for the matching direction sector
    private static void steerToward(int unitIndex, Sprite unit, byte[] anims) {
        // A unit without a parent keeps its animation and facing.
        if (unit.parent == null) return;
        int dx = unit.parent.posX - unit.posX;
        int dy = unit.parent.posY - 25 - (unit.posY - 25);
        int distSq = dx * dx + dy * dy;
        // Comparing squared distances avoids a square root; a parent 500 or more units away, or
        // exactly on the unit, leaves the unit's animation and facing unchanged.
        if (distSq == 0 || distSq >= 500 * 500) return;

        // Dividing by the length gives the unit direction vector, so angleX and angleY are its
        // cosine and sine in fixed point.
        int angleX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distSq)));
        int angleY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distSq)));

        // The four sectors are tested in order, and a direction in none of them changes nothing.
        // The two diagonal sectors face the unit left (1) or right (0), whichever side the target
        // is on.
        if (angleX > sin337_5 && angleX <= sin22_5) {
            if (dy >= 0) { unit.setAnimation(anims[0], 0); unit.flags = 3; }
            else         { unit.setAnimation(anims[1], 0); unit.flags = 2; }
        } else if (angleY >= cos247_5 && angleY <= cos292_5) {
            if (dx >= 0) { unit.setAnimation(anims[2], 0); unit.flags = 0; }
            else         { unit.setAnimation(anims[3], 0); unit.flags = 1; }
        } else if (angleX >= sin292_5 && angleX <= sin337_5) {
            if (dy >= 0) { unit.setAnimation(anims[4], 0); unit.flags = 1; }
            else         { unit.setAnimation(anims[5], 0); unit.flags = 1; }
        } else if (angleX > sin22_5 && angleX <= sin67_5) {
            if (dy >= 0) { unit.setAnimation(anims[6], 0); unit.flags = 0; }
            else         { unit.setAnimation(anims[7], 0); unit.flags = 0; }
        }
    }

    /**
     * Trims the mover's velocity so its body box (tags 21 to 24) stops at the edge of the target's
     * box 1. When rows or columns overlap and the gap on the moving side is 0, it records the
     * blocked direction in tags[4] and the target in children[0]. Pure diagonal approaches clip
     * both axes. It returns true when the target limited the move. Moving right at 6 with a
     * 4-pixel gap, velocityX becomes 4; at a gap of 0 it becomes 0 and tags[4] is set to 4.
     */
    private final boolean sweepCollide(Sprite mover, Sprite target) {
        if (mover.velocityX == 0 && mover.velocityY == 0) return false;
        int moverLeft  = mover.tags[21] + mover.posX;
        int moverRight = mover.tags[22] + mover.posX;
        int moverTop   = mover.tags[23] + mover.posY;
        int moverBot   = mover.tags[24] + mover.posY;

        int tLeft   = target.posX + target.getMinX(1);
        int tRight  = tLeft + target.getWidth(1);
        int tTop    = target.posY + target.getMinY(1);
        int tBot    = tTop + target.getHeight(1);

        // Rows overlap, so only the x move can hit the target; the gap replaces the speed when it
        // is the smaller of the two.
        if (moverTop < tBot && moverBot > tTop) {
            if (mover.velocityX > 0 && moverRight <= tLeft) {
                int proj = tLeft - moverRight;
                mover.velocityX = (proj < mover.velocityX) ? proj : mover.velocityX;
                if (proj == 0) { mover.tags[4] = 4; mover.children[0] = target; return true; }
            }
            if (mover.velocityX < 0 && moverLeft >= tRight) {
                int proj = tRight - moverLeft;
                mover.velocityX = (proj > mover.velocityX) ? proj : mover.velocityX;
                if (proj == 0) { mover.tags[4] = 3; mover.children[0] = target; return true; }
            }
        }
        // Columns overlap, so only the y move can hit the target.
        if (moverRight > tLeft && moverLeft < tRight) {
            if (mover.velocityY > 0 && moverBot <= tTop) {
                int proj = tTop - moverBot;
                mover.velocityY = (proj < mover.velocityY) ? proj : mover.velocityY;
                if (proj == 0) { mover.tags[4] = 2; mover.children[0] = target; return true; }
            }
            if (mover.velocityY < 0 && moverTop >= tBot) {
                int proj = tBot - moverTop;
                mover.velocityY = (proj > mover.velocityY) ? proj : mover.velocityY;
                if (proj == 0) { mover.tags[4] = 1; mover.children[0] = target; return true; }
            }
        }

        // Diagonal approaches: both axes are clipped only when both gaps are smaller than the
        // speed. applySweepLimit then handles the case of touching exactly at the corner.
        if (mover.velocityX > 0 && mover.velocityY > 0 && moverRight <= tLeft && moverBot <= tTop) {
            int projX = tLeft - moverRight;
            int projY = tTop - moverBot;
            if (projX < mover.velocityX && projY < mover.velocityY) {
                mover.velocityX = (projX < mover.velocityX) ? projX : mover.velocityX;
                mover.velocityY = (projY < mover.velocityY) ? projY : mover.velocityY;
            }
            applySweepLimit(projX, projY, mover);
            return true;
        }
        if (mover.velocityX > 0 && mover.velocityY < 0 && moverRight <= tLeft && moverTop >= tBot) {
            int projX = tLeft - moverRight;
            int projY = tBot - moverTop;
            if (projX < mover.velocityX && projY > mover.velocityY) {
                mover.velocityX = (projX < mover.velocityX) ? projX : mover.velocityX;
                mover.velocityY = (projY > mover.velocityY) ? projY : mover.velocityY;
            }
            applySweepLimit(projX, projY, mover);
            return true;
        }
        if (mover.velocityX < 0 && mover.velocityY > 0 && moverLeft >= tRight && moverBot <= tTop) {
            int projX = tRight - moverLeft;
            int projY = tTop - moverBot;
            if (projX > mover.velocityX && projY < mover.velocityY) {
                mover.velocityX = (projX > mover.velocityX) ? projX : mover.velocityX;
                mover.velocityY = (projY < mover.velocityY) ? projY : mover.velocityY;
            }
            applySweepLimit(projX, projY, mover);
            return true;
        }
        if (mover.velocityX < 0 && mover.velocityY < 0 && moverLeft >= tRight && moverTop >= tBot) {
            int projX = tRight - moverLeft;
            int projY = tBot - moverTop;
            if (projX > mover.velocityX && projY > mover.velocityY) {
                mover.velocityX = (projX > mover.velocityX) ? projX : mover.velocityX;
                mover.velocityY = (projY > mover.velocityY) ? projY : mover.velocityY;
            }
            applySweepLimit(projX, projY, mover);
            return true;
        }
        return false;
    }

    /**
     * Only when both gaps are 0, at the exact corner: it pushes the mover at its walk step tags[1]
     * along its facing, so it slides past instead of sticking.
     */
    private static void applySweepLimit(int projX, int projY, Sprite mover) {
        if (projX != 0 || projY != 0) return;
        switch (mover.flags) {
            case 0: mover.velocityX = mover.tags[1]; break;
            case 1: mover.velocityX = -mover.tags[1]; break;
            case 2: mover.velocityY = -mover.tags[1]; break;
            case 3: mover.velocityY = mover.tags[1]; break;
        }
    }

    // Like sweepCollide, but slides the mover off the target's corners when it touches near an edge
    private final boolean sweepCollideWithRange(Sprite mover, Sprite target, int inset, int lockRange) {
        if (mover.velocityX == 0 && mover.velocityY == 0) return false;
        int moverLeft  = mover.tags[21] + mover.posX;
        int moverRight = mover.tags[22] + mover.posX;
        int moverTop   = mover.tags[23] + mover.posY;
        int moverBot   = mover.tags[24] + mover.posY;
        int tLeft      = target.posX + target.getMinX(1);
        int tRight     = tLeft + target.getWidth(1);
        int tTop       = target.posY + target.getMinY(1);
        int tBot       = tTop + target.getHeight(1);
        // The centre of the body box, used to tell how close to an end of the target's edge the
        // mover touches.
        int midX       = moverLeft + (moverRight - moverLeft >> 1);
        int midY       = moverTop + (moverBot - moverTop >> 1);

        int projX, projY;
        if (moverTop < tBot && moverBot > tTop) {
            if (mover.velocityX > 0 && moverRight <= tLeft) {
                projX = tLeft - moverRight;
                mover.velocityX = (projX < mover.velocityX) ? projX : mover.velocityX;
                if (projX == 0) {
                    mover.tags[4] = 4;
                    // avail is the target's edge length divided by lockRange. A centre within that
                    // distance of either end slides the mover 3 pixels toward that end. A
                    // 30-pixel-tall target with lockRange 3 gives 10, so a centre within 10 pixels
                    // of the top slides upward.
                    int avail = MathUtil.div(MathUtil.toFixed(tBot - tTop), MathUtil.toFixed(lockRange));
                    if (MathUtil.toFixed(midY) < MathUtil.toFixed(tTop) + avail) mover.velocityY = -3;
                    if (MathUtil.toFixed(midY) > MathUtil.toFixed(tBot) - avail) mover.velocityY = 3;
                    return true;
                }
            }
            if (mover.velocityX < 0 && moverLeft >= tRight) {
                projX = tRight - moverLeft;
                mover.velocityX = (projX > mover.velocityX) ? projX : mover.velocityX;
                if (projX == 0) {
                    mover.tags[4] = 3;
                    int avail = MathUtil.div(MathUtil.toFixed(tBot - tTop), MathUtil.toFixed(lockRange));
                    if (MathUtil.toFixed(midY) < MathUtil.toFixed(tTop) + avail) mover.velocityY = -3;
                    if (MathUtil.toFixed(midY) > MathUtil.toFixed(tBot) - avail) mover.velocityY = 3;
                    return true;
                }
            }
        }
        if (moverRight > tLeft && moverLeft < tRight) {
            if (mover.velocityY > 0 && moverBot <= tTop) {
                projY = tTop - moverBot;
                mover.velocityY = (projY < mover.velocityY) ? projY : mover.velocityY;
                if (projY == 0) {
                    mover.tags[4] = 2;
                    int avail = MathUtil.div(MathUtil.toFixed(tRight - tLeft), MathUtil.toFixed(lockRange));
                    if (MathUtil.toFixed(midX) < MathUtil.toFixed(tLeft) + avail) mover.velocityX = -3;
                    if (MathUtil.toFixed(midX) > MathUtil.toFixed(tRight) - avail) mover.velocityX = 3;
                    return true;
                }
            }
            if (mover.velocityY < 0 && moverTop >= tBot) {
                projY = tBot - moverTop;
                mover.velocityY = (projY > mover.velocityY) ? projY : mover.velocityY;
                if (projY == 0) {
                    mover.tags[4] = 1;
                    int avail = MathUtil.div(MathUtil.toFixed(tRight - tLeft), MathUtil.toFixed(lockRange));
                    if (MathUtil.toFixed(midX) < MathUtil.toFixed(tLeft) + avail) mover.velocityX = -3;
                    if (MathUtil.toFixed(midX) > MathUtil.toFixed(tRight) - avail) mover.velocityX = 3;
                    return true;
                }
            }
        }

        // Diagonal approaches, as in sweepCollide, with no corner sliding.
        if (mover.velocityX > 0 && mover.velocityY > 0 && moverRight <= tLeft && moverBot <= tTop) {
            int projX2 = tLeft - moverRight;
            int projY2 = tTop - moverBot;
            if (projX2 < mover.velocityX && projY2 < mover.velocityY) {
                mover.velocityX = (projX2 < mover.velocityX) ? projX2 : mover.velocityX;
                mover.velocityY = (projY2 < mover.velocityY) ? projY2 : mover.velocityY;
            }
            applyRangeLimit(projX2, projY2, mover);
            return true;
        }
        if (mover.velocityX > 0 && mover.velocityY < 0 && moverRight <= tLeft && moverTop >= tBot) {
            int projX2 = tLeft - moverRight;
            int projY2 = tBot - moverTop;
            if (projX2 < mover.velocityX && projY2 > mover.velocityY) {
                mover.velocityX = (projX2 < mover.velocityX) ? projX2 : mover.velocityX;
                mover.velocityY = (projY2 > mover.velocityY) ? projY2 : mover.velocityY;
            }
            applyRangeLimit(projX2, projY2, mover);
            return true;
        }
        if (mover.velocityX < 0 && mover.velocityY > 0 && moverLeft >= tRight && moverBot <= tTop) {
            int projX2 = tRight - moverLeft;
            int projY2 = tTop - moverBot;
            if (projX2 > mover.velocityX && projY2 < mover.velocityY) {
                mover.velocityX = (projX2 > mover.velocityX) ? projX2 : mover.velocityX;
                mover.velocityY = (projY2 < mover.velocityY) ? projY2 : mover.velocityY;
            }
            applyRangeLimit(projX2, projY2, mover);
            return true;
        }
        if (mover.velocityX < 0 && mover.velocityY < 0 && moverLeft >= tRight && moverTop >= tBot) {
            int projX2 = tRight - moverLeft;
            int projY2 = tBot - moverTop;
            if (projX2 > mover.velocityX && projY2 > mover.velocityY) {
                mover.velocityX = (projX2 > mover.velocityX) ? projX2 : mover.velocityX;
                mover.velocityY = (projY2 > mover.velocityY) ? projY2 : mover.velocityY;
            }
            applyRangeLimit(projX2, projY2, mover);
            return true;
        }
        return false;
    }

    /**
     * Same rule as applySweepLimit: at an exact corner touch the mover walks on along its facing
     * at tags[1].
     */
    private static void applyRangeLimit(int projX, int projY, Sprite mover) {
        if (projX != 0 || projY != 0) return;
        switch (mover.flags) {
            case 0: mover.velocityX = mover.tags[1]; break;
            case 1: mover.velocityX = -mover.tags[1]; break;
            case 2: mover.velocityY = -mover.tags[1]; break;
            case 3: mover.velocityY = mover.tags[1]; break;
        }
    }

    /**
     * False while the unit is already in a melee animation (3, 11, 19 or 27), so a strike in
     * progress is not restarted.
     */
    private static boolean isAttackable(Sprite unit) {
        return unit.animation != 11 && unit.animation != 3 && unit.animation != 19 && unit.animation != 27;
    }

    /**
     * Picks an enemy death throw, 28 to 31, from the current animation. Type 13 has none. An
     * animation not listed keeps playing.
     */
    private static void startDeathAnimation(Sprite unit) {
        if (unit.spriteType == 13) return;
        switch (unit.animation) {
            case 8: case 9: case 10: case 11: case 23: case 24:
                unit.setAnimation(28, 0); break;
            case 4: case 5: case 6: case 7: case 21: case 22:
                unit.setAnimation(30, 0); break;
            case 12: case 13: case 14: case 15: case 19: case 25:
                unit.setAnimation(29, 0); break;
            case 0: case 1: case 2: case 3: case 17: case 16: case 40: case 41: case 42:
                unit.setAnimation(28, 0); break;
            case 18:
                unit.setAnimation(29, 0); break;
            case 20: case 27:
                unit.setAnimation(31, 0); break;
            case 26:
                unit.setAnimation(30, 0); break;
        }
    }

    /**
     * Maps an enemy's current animation to a hurt animation, 24 to 27, by facing. Unlisted
     * animations, including the hurt and dying ones, keep playing, so repeated hits do not restart
     * the hurt.
     */
    private static void startHitReaction(Sprite unit) {
        switch (unit.animation) {
            case 8: case 9: case 10: case 11: case 23: case 38:
                unit.setAnimation(24, 0); break;
            case 4: case 5: case 6: case 7: case 21: case 37:
                unit.setAnimation(26, 0); break;
            case 12: case 13: case 14: case 15: case 19: case 39:
                unit.setAnimation(25, 0); break;
            case 0: case 1: case 2: case 3: case 17: case 16: case 40: case 41: case 42: case 36: case 43:
                unit.setAnimation(24, 0); break;
            case 18:
                unit.setAnimation(25, 0); break;
            case 20:
                unit.setAnimation(27, 0); break;
            case 22:
                unit.setAnimation(26, 0); break;
        }
    }

    /**
     * Animates group 1 scenery and tests each type 12 exit's trigger box against the player's box
     * 1. Exit animation 0 advances when the server is in animation 0 or 1, animation 1 only when
     * group 5 is empty, and animation 2 always.
     */
    private void updateScenery() {
        int count = Level.groups[1].length;
        while (--count >= 0) {
            Sprite proj = Level.groups[1][count];
            switch (proj.spriteType) {
                case 12: {
                    proj.loopFrame();
                    // The trigger box is x and y from the insets, with the width and height from
                    // the stored edges minus the insets.
                    if (Collision.overlapsAny(
                            proj.posX + proj.offsets[1], proj.posY + proj.offsets[3],
                            proj.offsets[2] - proj.offsets[1], proj.offsets[0] - proj.offsets[3],
                            player.posX + player.getMinX(1), player.posY + player.getMinY(1),
                            player.getWidth(1), player.getHeight(1))) {
                        new StringBuffer("当前过关精灵类型为:").append(proj.animation).toString();
                        switch (proj.animation) {
                            case 0: {
                                switch (serverSprite.animation) {
                                    case 0: case 1:
                                        advanceStage();
                                        break;
                                }
                                break;
                            }
                            case 1:
                            case 2:
                                // Type 1 only triggers once layer 5 is empty
                                if (proj.animation != 1 || Level.groups[5].length == 0)
                                    advanceStage();
                                break;
                        }
                    }
                    break;
                }
                case 5: case 7:
                    proj.loopFrame();
                    break;
            }
        }
    }

    /**
     * Updates group 6, which holds type 9 bombs and type 4 enemy attacks, then moves the boss
     * debris.
     */
    private void updateEnemyShots() {
        int count = Level.groups[6].length;
        while (--count >= 0) {
            Sprite unit = Level.groups[6][count];
            switch (unit.spriteType) {
                case 9: {
                    // advanceFrame returning true ends the type 9 unit. It spawns a type 10 sprite
                    // at its spot, explodes with bombRange and bombDamage, and removes the unit. The
                    // moveAtSpeed call below still runs on the removed unit.
                    if (unit.advanceFrame()) {
                        Sprite spawn = createEffect(10, unit.posX, unit.posY, (byte) 4);
                        spawn.setAnimation(1, 0);
                        explode(unit, bombRange, bombDamage, (byte) 3);
                        currentLevel.removeSprite(unit);
                    }
                    moveAtSpeed(unit, unit.tags[0]);
                    break;
                }
                // An attack that leaves the view is dropped, and one inside the box of a group 0
                // blocker at least as strong is absorbed.
                case 4: {
                    if (!isInView(unit)) {
                        currentLevel.removeSprite(unit);
                        break;
                    }
                    unit.loopFrame();
                    boolean absorbed = false;
                    int otherIndex = Level.groups[0].length;
                    while (--otherIndex >= 0) {
                        Sprite obstacle = Level.groups[0][otherIndex];
                        // The blocker test uses the attack's position as a point, not its box.
                        if (unit.offsets[0] <= obstacle.offsets[0]
                                && GameUtils.isInRect(
                                unit.posX, unit.posY,
                                obstacle.posX + obstacle.getMinX(1), obstacle.posY + obstacle.getMinY(1),
                                obstacle.getWidth(1), obstacle.getHeight(1))) {
                            currentLevel.removeSprite(unit);
                            absorbed = true;
                            break;
                        }
                    }
                    if (!absorbed) {
                        Sprite hero = player;
                        int hx = unit.posX, hy = unit.posY;
                        int tx = hero.posX + hero.getMinX(1), ty = hero.posY + hero.getMinY(1);
                        int tw = hero.getWidth(1), th = hero.getHeight(1);
                        // The parent's tags[20] picks an enemyWeaponStats row. The row's column 1 is
                        // the speed, column 5 the drop per frame in offsets[0], column 2 the
                        // damage and column 3 the range limit.
                        byte weapon = unit.children[0].tags[20];
                        int speed = SceneConstants.enemyWeaponStats[weapon][1];
                        int fall = SceneConstants.enemyWeaponStats[weapon][5];
                        moveAtSpeed(unit, speed);
                        unit.offsets[0] -= fall;
                        // The player is hit only while not protected by enabledFlags[0], alive, at
                        // least as strong as the attack, and with the attack's position inside
                        // their box 1.
                        if (!hero.enabledFlags[0]
                                && hero.offsets[1] >= 0
                                && unit.offsets[0] <= hero.offsets[0]
                                && GameUtils.isInRect(hx, hy, tx, ty, tw, th)) {
                            int dmg = SceneConstants.enemyWeaponStats[weapon][2];
                            hero.offsets[1] -= dmg;
                            hero.tags[17] = 0;
                            if (hero.spriteType == 0) {
                                // The hurt animation follows the facing in flags. These are the
                                // same animations, 36 to 39, that startHitReaction maps to 24 to 26.
                                switch (hero.flags) {
                                    case 0: hero.setAnimation(39, 0); break;
                                    case 1: hero.setAnimation(38, 0); break;
                                    case 2: hero.setAnimation(37, 0); break;
                                    case 3: hero.setAnimation(36, 0); break;
                                }
                            }
                            currentLevel.removeSprite(unit);
                        } else {
                            int limit = SceneConstants.enemyWeaponStats[weapon][3];
                            // Keep the unit only while it stays in view, alive, within range and over a tile
                            if (!(isInView(unit) && unit.offsets[0] > 0 && unit.indices[4] <= limit
                                    && tileMap.getTileType(unit.posX, unit.posY) != 0)) {
                                currentLevel.removeSprite(unit);
                            }
                        }
                    }
                    break;
                }
            }
        }
        // The twelve parts fly at 0, 15, 30 and so on up to 165 degrees, with x from the cosine
        // and y from the sine, so they fan out from rightward through downward to nearly leftward.
        if (debrisActive) {
            int angle = 0;
            for (int i = 0; i < bossParts.length; i++, angle += 15) {
                bossParts[i].velocityX = MathUtil.cos(MathUtil.toFixed(angle)) >> 3;
                bossParts[i].velocityY = MathUtil.sin(MathUtil.toFixed(angle)) >> 3;
                bossParts[i].applyVelocity();
            }
            // Part 5 serves as the test for the whole fan; once it is more than two screen heights
            // below the view's top, every part is hidden.
            if (bossParts[5].posY > TileMap.viewY + (TileMap.screenHeight << 1)) {
                debrisActive = false;
                for (int i = 0; i < bossParts.length; i++)
                    bossParts[i].visible = false;
            }
        }
    }

    /**
     * Group 9: type 8 hit sparks and type 10 explosions play once and are removed. Type 15 boss
     * shots and debris hurt the player by bossBulletDamage. Type 17 strikes hurt by
     * bossMissileDamage until their animation ends.
     */
    private void updateEffects()
    {

        int spr_length = Level.groups[9].length;
        Sprite spr;
        while (--spr_length >= 0)
        {
          spr = Level.groups[9][spr_length];
          switch (spr.spriteType)
          {
          case 8:
            // Sparks play once; their random animation was chosen when they were made.
            if (spr.advanceFrame())
            {
              currentLevel.removeSprite(spr);
            }
          break;

          // The shake restarts on the explosion's frames whenever no vertical shake is running.
          case 10:
              // While no shake runs, a new shake starts on every frame of this animation.
              if(!TileMap.shakingVertically)
              {
                  shakeScreen(3, 1);
              }
            if (spr.advanceFrame())
            {
              // A finished type 10 whose parent is bossHero clears it, and outside boss mode it
              // restores the saved camera mode, leaving 4 as the next saved value.
              if (spr.spriteType == 10 && spr.parent != null && spr.parent.equals(bossHero))
              {
                bossHero = null;
                if (!GameUtils.hasFlag(cameraMode, 8))
                {
                  cameraMode = savedCameraMode;
                savedCameraMode = 4;

                }
              }
              currentLevel.removeSprite(spr);
            }

            break;

            // Type 15 covers both the hidden boss parts and the aimed boss shot; only those with
            // enabledFlags[0] set fly toward their target.
            case 15:
              spr.loopFrame();
              if(spr.enabledFlags[0])
              {
                // once past its target height, the projectile turns into a blocker
                if(spr.posY > spr.indices[1])
                {
                  currentLevel.removeSprite(spr);
                  // The impact leaves a type 10 sprite on layer 0 in group 9, with animation 2, at
                  // the landing point.
                  Sprite blocker = new Sprite(10, spr.posX, spr.posY, (byte)0);
                    Level.addToGroup(9, blocker);
                  blocker.setAnimation(2, 0);
                }
                else
                {
                        spr.velocityX = spr.indices[2];
                        spr.velocityY = spr.indices[3];
                        spr.applyVelocity();
                }
              }
              // The hit repeats each frame the shot overlaps an unprotected, living player; the
              // hurt animation it starts leads to the player's blink protection.
              if(!player.enabledFlags[0] && player.offsets[1] >= 0)
              if(Level.collides(spr, 2, player, 1))
              {
                player.offsets[1] -= bossBulletDamage;
                player.tags[17] = 0;
                // hurt animation depends on the player's facing direction
                switch(player.flags)
                {
                    default:
                    break;

                    case 0:
                    player.setAnimation(39, 0);
                    break;

                    case 1:
                    player.setAnimation(38, 0);
                    break;

                    case 2:
                    player.setAnimation(37, 0);
                    break;

                    case 3:
                    player.setAnimation(36, 0);
                    break;
                }
              }
            break;

            // A strike does not move. It hurts on every frame it overlaps an unprotected player,
            // and is removed when its animation ends.
            case 17:

              if(!player.enabledFlags[0] && player.offsets[1] >= 0)
              if(Level.collides(spr, 2, player, 1))
              {
                player.offsets[1] -= bossMissileDamage;
                player.tags[17] = 0;
                switch(player.flags)
                {
                    default:
                    break;

                    case 0:
                    player.setAnimation(39, 0);
                    break;

                    case 1:
                    player.setAnimation(38, 0);
                    break;

                    case 2:
                    player.setAnimation(37, 0);
                    break;

                    case 3:
                    player.setAnimation(36, 0);
                    break;
                }
              }

              if(spr.advanceFrame())currentLevel.removeSprite(spr);

            break;

            default:
            break;
          }
        }
    }

    /**
     * Group 2 pickups. Coming within 10 pixels gives a weapon chosen by the icon's animation: 0
     * gives weapon 4, 1 weapon 2, 2 weapon 3, 3 weapon 1 and 4 weapon 5. That weapon becomes
     * current with a full magazine, and the carried rows become weapon 0's row plus the new one.
     */
    private void updateItems()
    {

          int spr_length = Level.groups[2].length;
          Sprite spr;
          while (--spr_length >= 0)
            {

              spr = Level.groups[2][spr_length];

              spr.loopFrame();
              // Level.touches with 10 widens the test around the pickup, so the player does not
              // need to overlap it exactly.
              if(Level.touches(spr, 10, player, 4))
              {
                switch(spr.spriteType)
                {
                case 23:
                // tags[20] holds the current weapon, which selects its reserve
                switch (player.tags[20])
                {
                // This refreshes the reserve of the weapon held before the pickup, because tags[20] is
                // only changed further down.
                case 0:
                    ammoReserve[0] = defaultAmmoReserve[0];
                    break;
                case 1:
                    ammoReserve[1] = defaultAmmoReserve[1];
                    break;
                case 2:
                    ammoReserve[2] = defaultAmmoReserve[2];
                    break;
                case 3:
                    ammoReserve[3] = defaultAmmoReserve[3];
                    break;
                case 4:
                    ammoReserve[4] = defaultAmmoReserve[4];
                    break;
                case 5:
                    ammoReserve[5] = defaultAmmoReserve[5];
                    break;
                default:
                break;
                }

                    // The shot timer is cleared so the new weapon can fire at once.
                    player.tags[9] = 0;
                    switch(spr.animation)
                    {
                    case 0:
                      // Row 0 is kept, so the cycle key moves between weapon 0 and the latest
                      // pickup only.
                      carriedWeapons = new int[][] {
                      carriedWeapons[0], stats[4]};
                      player.tags[20] = 4;
                      stats[4][8] = stats[4][6];
                      stats[4][9] = 9;
                    break;

                    case 1:
                      carriedWeapons = new int[][] {
                      carriedWeapons[0], stats[2]};
                      player.tags[20] = 2;
                      stats[2][8] = stats[2][6];
                      stats[2][9] = 9;
                    break;


                    case 2:
                      carriedWeapons = new int[][] {
                      carriedWeapons[0], stats[3]};
                      player.tags[20] = 3;
                      stats[3][8] = stats[3][6];
                      stats[3][9] = 9;
                    break;

                    case 3:
                      carriedWeapons = new int[][] {
                      carriedWeapons[0], stats[1]};
                      player.tags[20] = 1;
                      stats[1][8] = stats[1][6];
                      stats[1][9] = 9;
                    break;

                    case 4:
                      carriedWeapons = new int[][] {
                      carriedWeapons[0], stats[5]};
                      player.tags[20] = 5;
                      stats[5][8] = stats[5][6];
                      stats[5][9] = 9;
                    break;

                    default:
                    break;
                    }
                break;
                default:
                break;
                }
                currentLevel.removeSprite(spr);
              }

              if(--spr.offsets[1] == 0)
              currentLevel.removeSprite(spr);
            }

    }

    /**
     * Group 7 hazards. Jerricans explode once tags[0] is 0 or less. Type 19 lasers hurt the player
     * by 10 on contact while in view. Mines show when the player or any enemy comes within 12
     * pixels, or always while item 4 is unlocked, and explode on their 11th visible frame. The
     * server shows an explosion and switches to animation 1 once destroyed.
     */
    private void updateHazards()
    {
          int spr_length = Level.groups[7].length;
          Sprite spr;
          while (--spr_length >= 0)
            {
              spr = Level.groups[7][spr_length];
                switch (spr.spriteType)
                {

                // Jerrican health is lowered in findTarget, updateFlame, updateBullet and explode,
                // and is checked only here.
                case 18:
                      // Fires once tags[0] is zero or less. It drops a type 10 sprite, explodes
                      // with jerricanDamage and jerricanRange, and then removes itself.
                      if(spr.tags[0] <= 0)
                      {
                        createEffect(10, spr.posX, spr.posY, (byte)4);
                        explode(spr, jerricanDamage, jerricanRange, (byte)3);
                        currentLevel.removeSprite(spr);
                      }
                    break;

            // The laser only animates and hurts while in view; off screen it is skipped.
            case 19:
                
            if(isInView(spr))
            {
                spr.loopFrame();


                if( Level.collides(spr, 2, player, 1)
                    && !player.enabledFlags[0]
                    && player.offsets[1] >= 0)
                    {
                        player.offsets[1] -= 10;
                        player.tags[17] = 0;
                        switch(player.flags)
                        {
                            default:
                            break;

                            case 0:
                            player.setAnimation(39, 0);
                            break;

                            case 1:
                            player.setAnimation(38, 0);
                            break;

                            case 2:
                            player.setAnimation(37, 0);
                            break;

                            case 3:
                            player.setAnimation(36, 0);
                            break;
                        }
                    }

            }

                break;

                // Mines are only processed while in view, so a mine off screen neither reveals nor
                // counts down.
                case 20:
                    if (isInView(spr))
                    {
                      spr.loopFrame();
                      if( Level.touches(spr, 12, player, 4)
                      || SmsPurchaseScreen.isUnlocked(4))
                        spr.visible = true;

                    int enemyIndex = Level.groups[5].length;
                    while (--enemyIndex >= 0)
                        if(Level.touches(spr, 12, Level.groups[5][enemyIndex], 4))
                            spr.visible = true;

                    // tags[0] counts visible frames, so a revealed mine blows up on the 11th, even
                    // if whatever revealed it has moved away.
                    if(spr.visible && ++spr.tags[0] > 10)
                        {
                            createEffect(10, spr.posX, spr.posY, (byte)4);
                            // Explodes with landmineDamage and landmineRange, where case 18 uses
                            // jerricanDamage and jerricanRange.
                            explode(spr, landmineDamage, landmineRange, (byte)3);
                            currentLevel.removeSprite(spr);
                        }


                    }
                break;

                // The server explodes once. In animation 1 it no longer checks its health.
                case 22:
                      spr.loopFrame();
                      switch(spr.animation)
                      {
                          case 0:

                          if(spr.tags[0] <= 0)
                          {
                                createEffect(10, spr.posX, spr.posY, (byte)4);
                                spr.setAnimation(1, 0);
                          }

                          break;

                          default:
                          break;
                      }
                break;

                default:
                break;

                }
            }
    }

    /**
     * Draws the current sub-state. In play it applies the shake, draws the map, the beam and the
     * HUD, then flashes a border while the player is hurt. The other states draw the continue
     * countdown, the scrolling text, the menus, the failure screen or the new-game notice. An open
     * menu and the pause banner are drawn over whichever state is showing.
     */
    public final void render(Graphics graphics) {
        // The scene is laid out on the whole screen, not only on the view that Game.paint clips to.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        switch (Game.stateIndex) {
            // Both shake translations apply to the same Graphics origin.
            case 1: {
                // Screen shake: shakingVertically moves the view vertically, shakingHorizontally
                // moves it horizontally, and both can apply in the same frame. The translate calls
                // add up on the Graphics origin.
                if (TileMap.shakingVertically) {
                    graphics.translate(0, TileMap.shakeOffset);
                }
                if (TileMap.shakingHorizontally) {
                    graphics.translate(TileMap.shakeOffset, 0);
                }
                if (!TileMap.shakingHorizontally && !TileMap.shakingVertically) {
                    graphics.translate(0, 0);
                }
                // In free-camera mode 1 neither the map nor the HUD is drawn.
                if (!GameUtils.hasFlag(cameraMode, 1)) {
                    tileMap.render(graphics);
                    if (firing) {
                        // While firing, stats[4][8] drops by one each rendered frame, so this
                        // countdown is tied to the frame rate. Reaching exactly zero sets
                        // reloadPending, and the check does not fire again on later negative values.
                        if (--stats[4][8] == 0) {
                            reloadPending = true;
                        }
                        int x1 = 0;
                        int y1 = 0;
                        // Beam length comes from row 4, column 3, and is measured in pixels walked
                        // one at a time.
                        int laserLength = stats[4][3];
                        int x = player.posX - TileMap.viewX;
                        int y = player.posY - TileMap.viewY;
                        int[] hitTarget = null;
                        // The beam colour cycles red, green, blue on successive frameCount values.
                        switch (GameUtils.frameCount % 3) {
                            case 0:
                                graphics.setColor(16711680);
                                break;
                            case 1:
                                graphics.setColor(65280);
                                break;
                            case 2:
                                graphics.setColor(255);
                        }
                        // The beam runs until it meets a solid tile or its full length, then is cut at a hit target
                        switch (player.flags) {
                            // Facing right, the beam starts 28 right and 28 up from the feet in
                            // screen space and walks right pixel by pixel. It stops at the first
                            // pixel over a tile of type 0, or else at its full length. With length
                            // 100 and such a tile 40 pixels out, it ends at 40.
                            case 0: {
                                x1 = x + 28;
                                y1 = y - 28;
                                x = x1;
                                y = y1;
                                boolean hit = false;
                                for (int i = 0; i < laserLength; i++) {
                                    x1 = x + i;
                                    if (tileMap.getTileType(x1 + TileMap.viewX, y + TileMap.viewY) == 0) {
                                        hit = true;
                                        break;
                                    }
                                }
                                if (!hit) {
                                    x1 = x + laserLength;
                                }
                                laserBuffer[0] = x + TileMap.viewX;
                                laserBuffer[1] = y + TileMap.viewY;
                                laserBuffer[2] = x1 + TileMap.viewX;
                                laserBuffer[3] = y + TileMap.viewY;
                                if ((hitTarget = findTarget(laserBuffer)) != null) {
                                    x1 = hitTarget[0];
                                    y1 = hitTarget[1];
                                }
                                // Two lines one pixel apart draw a 2-pixel beam; vertical beams
                                // offset the second line on x instead.
                                graphics.drawLine(x, y, x1, y1);
                                graphics.drawLine(x, y + 1, x1, y1 + 1);
                                break;
                            }
                            // Facing left: the mirror of facing right.
                            case 1: {
                                x1 = x - 28;
                                y1 = y - 28;
                                x = x1;
                                y = y1;
                                boolean hit = false;
                                for (int i = 0; i < laserLength; i++) {
                                    x1 = x - i;
                                    if (tileMap.getTileType(x1 + TileMap.viewX, y + TileMap.viewY) == 0) {
                                        hit = true;
                                        break;
                                    }
                                }
                                if (!hit) {
                                    x1 = x - laserLength;
                                }
                                laserBuffer[0] = x + TileMap.viewX;
                                laserBuffer[1] = y + TileMap.viewY;
                                laserBuffer[2] = x1 + TileMap.viewX;
                                laserBuffer[3] = y + TileMap.viewY;
                                if ((hitTarget = findTarget(laserBuffer)) != null) {
                                    x1 = hitTarget[0];
                                    y1 = hitTarget[1];
                                }
                                graphics.drawLine(x, y, x1, y1);
                                graphics.drawLine(x, y + 1, x1, y1 + 1);
                                break;
                            }
                            // Facing up, the beam starts 5 left and 45 up from the feet and walks
                            // upward.
                            case 2: {
                                x1 = x - 5;
                                y1 = y - 45;
                                x = x1;
                                y = y1;
                                boolean hit = false;
                                for (int i = 0; i < laserLength; i++) {
                                    y1 = y - i;
                                    if (tileMap.getTileType(x + TileMap.viewX, y1 + TileMap.viewY) == 0) {
                                        hit = true;
                                        break;
                                    }
                                }
                                if (!hit) {
                                    y1 = y - laserLength;
                                }
                                laserBuffer[0] = x + TileMap.viewX;
                                laserBuffer[1] = y + TileMap.viewY;
                                laserBuffer[2] = x + TileMap.viewX;
                                laserBuffer[3] = y1 + TileMap.viewY;
                                if ((hitTarget = findTarget(laserBuffer)) != null) {
                                    x1 = hitTarget[0];
                                    y1 = hitTarget[1];
                                }
                                graphics.drawLine(x, y, x1, y1);
                                graphics.drawLine(x + 1, y, x1 + 1, y1);
                                break;
                            }
                            // Facing down, the beam starts 3 left and 13 up from the feet and
                            // walks downward.
                            case 3: {
                                x1 = x - 3;
                                y1 = y - 13;
                                x = x1;
                                y = y1;
                                boolean hit = false;
                                for (int i = 0; i < laserLength; i++) {
                                    y1 = y + i;
                                    if (tileMap.getTileType(x + TileMap.viewX, y1 + TileMap.viewY) == 0) {
                                        hit = true;
                                        break;
                                    }
                                }
                                if (!hit) {
                                    y1 = y + laserLength;
                                }
                                laserBuffer[0] = x + TileMap.viewX;
                                laserBuffer[1] = y + TileMap.viewY;
                                laserBuffer[2] = x + TileMap.viewX;
                                laserBuffer[3] = y1 + TileMap.viewY;
                                if ((hitTarget = findTarget(laserBuffer)) != null) {
                                    x1 = hitTarget[0];
                                    y1 = hitTarget[1];
                                }
                                graphics.drawLine(x, y, x1, y1);
                                graphics.drawLine(x + 1, y, x1 + 1, y1);
                                break;
                            }
                        }
                    }
                    // The HUD is drawn only while no menu is open.
                    if (Game.menuItems == null) {
                        short hp = player.offsets[1];
                        graphics.drawImage(hpImages[0], 3, 3, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(hpImages[1], 3 + hpImages[0].getWidth(), 3, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(hpImages[2], 3 + hpImages[0].getWidth(), 3 + hpImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(hpImages[3], 3 + hpImages[0].getWidth() + hpImages[2].getWidth(), 5 + hpImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);

                        int countX = 3 + hpImages[0].getWidth() + hpImages[2].getWidth() + hpImages[3].getWidth();
                        int countY = 3 + hpImages[1].getHeight();
                        // The retry counter, clamped at 0. It uses digit images from hpImages[7],
                        // so any value of 100 or more shows as 100.
                        int count = difficulty;
                        if (count < 0) {
                            count = 0;
                        }
                        if (count < 65535) {
                            int digitWidth = hpImages[7].getWidth();
                            if (count >= 100) {
                                graphics.drawImage(hpImages[8], countX, countY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(hpImages[7], countX + digitWidth, countY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(hpImages[7], countX + (digitWidth << 1), countY, Graphics.TOP | Graphics.LEFT);
                            } else if (count >= 10) {
                                graphics.drawImage(hpImages[count / 10 + 7], countX, countY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(hpImages[count % 10 + 7], countX + digitWidth, countY, Graphics.TOP | Graphics.LEFT);
                            } else if (count >= 0) {
                                graphics.drawImage(hpImages[count % 10 + 7], countX, countY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // Negative health shows as no hearts.
                        if (hp < 0) {
                            hp = 0;
                        }
                        // One heart per 10 health. More than 7 hearts use image 4, 5 to 7 use
                        // image 5, and up to 4 use image 6, so health 55 draws five of image 5.
                        int hearts = hp / 10;
                        int xStart = 3 + hpImages[0].getWidth();
                        int y = 6;
                        if (hearts > 7) {
                            for (int i = 0; i < hearts; i++) {
                                graphics.drawImage(hpImages[4], xStart + i * hpImages[4].getWidth(), y, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (hearts > 4) {
                            for (int i = 0; i < hearts; i++) {
                                graphics.drawImage(hpImages[5], xStart + i * hpImages[5].getWidth(), y, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            for (int i = 0; i < hearts; i++) {
                                graphics.drawImage(hpImages[6], xStart + i * hpImages[6].getWidth(), y, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // The weapon gauge sits in the top right corner, with its bottom edge 3
                        // pixels above boxY.
                        int boxWidth = 3 + numberImages[3].getWidth() + numberImages[5].getWidth();
                        int boxHeight = 3 + 3 + numberImages[2].getHeight();
                        int boxX = Game.screenWidth - boxWidth;
                        int boxY = boxHeight;
                        int attackType = player.tags[20];
                        graphics.drawImage(numberImages[4], boxX + numberImages[2].getWidth(), boxY - 3, Graphics.BOTTOM | Graphics.LEFT);
                        // The clip is saved because the reload gauge narrows it to draw only part
                        // of the image.
                        int oldClipX = graphics.getClipX();
                        int oldClipY = graphics.getClipY();
                        int oldClipW = graphics.getClipWidth();
                        int oldClipH = graphics.getClipHeight();
                        // While reloading, the gauge grows from right to left: reloadTicks 15 of
                        // 30 gives a ratio of 0.5, so the clip starts halfway across and only the
                        // right half shows.
                        if (reloadPending) {
                            graphics.drawImage(numberImages[3], boxX, boxY - 3, Graphics.BOTTOM | Graphics.LEFT);
                            int maxCharge = stats[player.tags[20]][7];
                            int chargeWidth = numberImages[2].getWidth();
                            int chargeHeight = numberImages[2].getHeight();
                            // Fixed-point share of the charge time decides how much of the gauge shows
                            int chargeRatio = MathUtil.div(MathUtil.toFixed(reloadTicks), MathUtil.toFixed(maxCharge));
                            int clipX = boxX + MathUtil.toInt(MathUtil.toFixed(chargeWidth) - MathUtil.mul(chargeRatio, MathUtil.toFixed(chargeWidth)));
                            graphics.setClip(clipX, boxY - 3 - chargeHeight, chargeWidth, chargeHeight);
                        }
                        // These images hang above boxY - 3, and each attack icon below is centred
                        // in the gauge.
                        graphics.drawImage(numberImages[2], boxX, boxY - 3, Graphics.BOTTOM | Graphics.LEFT);
                        int iconX = boxX + numberImages[2].getWidth() / 2;
                        int iconY = boxY - 3 - numberImages[2].getHeight() / 2;
                        int textX = boxX + numberImages[2].getWidth();
                        int textY = boxY - 3 - numberImages[4].getHeight();
                        // Weapon icons by index: 0 image 6, 1 image 10, 2 image 8, 3 image 9, 4
                        // image 7 and 5 image 11.
                        switch (attackType) {
                            case 0:
                                graphics.drawImage(numberImages[6], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 1:
                                graphics.drawImage(numberImages[10], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 2:
                                graphics.drawImage(numberImages[8], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 3:
                                graphics.drawImage(numberImages[9], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 4:
                                graphics.drawImage(numberImages[7], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 5:
                                graphics.drawImage(numberImages[11], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        // The clip is restored before the numbers, so they are never cut by the
                        // reload gauge.
                        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                        graphics.drawImage(numberImages[0], textX + 20, textY + 6, 0);
                        // The magazine count of the current weapon goes left of the separator
                        // image, and its reserve to the right.
                        drawNumber(graphics, textX - 8, textY + 6, stats[attackType][8]);
                        drawNumber(graphics, textX + 16, textY + 6, ammoReserve[player.tags[20]]);
                        int width = Game.screenWidth;
                        int height = Game.screenHeight;
                        // Three nested rectangles frame the screen, one pixel apart.
                        graphics.setColor(9568249);
                        graphics.drawRect(0, 0, width - 1, height - 1);
                        graphics.setColor(39663);
                        graphics.drawRect(1, 1, width - 3, height - 3);
                        graphics.setColor(3879020);
                        graphics.drawRect(2, 2, width - 5, height - 5);
                        // Boss bar: a black frame three pixels thick over three quarters of the
                        // width, starting a quarter in. The fill is the boss's offsets[0] as a
                        // share of bossHp. On a 240-pixel screen the inner width is 172, so half
                        // health fills 86 pixels.
                        if (GameUtils.hasFlag(cameraMode, 8)) {
                            hp = bossMainHero.offsets[0];
                            int barY = Game.screenHeight - 30;
                            graphics.setColor(0);
                            for (int i = 0; i < 3; i++) {
                                graphics.drawRect((TileMap.screenWidth >> 2) + i, barY + i + 2, (TileMap.screenWidth * 3 >> 2) - (i << 1), 14 - (i << 1));
                            }
                            int bossRatio = MathUtil.div(MathUtil.toFixed(hp), MathUtil.toFixed(bossHp));
                            graphics.setColor(16711680);
                            graphics.fillRect((TileMap.screenWidth >> 2) + 4, barY + 6, (TileMap.screenWidth * 3 >> 2) - 8, 8);
                            graphics.setColor(16511494);
                            graphics.fillRect((TileMap.screenWidth >> 2) + 4, barY + 6, MathUtil.toInt(MathUtil.mul(bossRatio, MathUtil.toFixed((TileMap.screenWidth * 3 >> 2) - 8))), 8);
                        }
                        // Both corner images are drawn on every play frame while no menu is open.
                        graphics.drawImage(hpImages[18], 3, Game.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(hpImages[17], Game.screenWidth - 3, Game.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                // From the second hurt frame (tags[17] above 1) the screen gets three 4-pixel
                // borders in different colours.
                if (player.tags[17] > 1) {
                    switch (player.animation) {
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                            GameUtils.drawBorder(graphics, 0, 0, Game.screenWidth, Game.screenHeight, 4, -65536);
                            GameUtils.drawBorder(graphics, 0, 0, Game.screenWidth, Game.screenHeight, 4, -1426128896);
                            GameUtils.drawBorder(graphics, 0, 0, Game.screenWidth, Game.screenHeight, 4, 1627324416);
                            break;
                    }
                }
                break;
            }
            // The continue screen fills black twice, then shows the prompt and the countdown from
            // resetTimer.
            case 2: {
                int countdown = resetTimer;
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(16711680);
                graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f?", Game.screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(String.valueOf(countdown), Game.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            // The story and ending share drawText, with half the scroll counter as the number of
            // characters shown.
            case 4:
            case 6:
                drawText(graphics, lineScroll >> 1);
                break;
            case 7:
                menu.paintState(graphics);
                break;
            case 8:
                menu.paintMenu(graphics, smallFont);
                break;
            // Failure screen: title, the two options with the selected one flashing, and a confirm
            // label in the bottom left corner.
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(16711680);
                graphics.drawString("\u4efb\u52a1\u5931\u8d25!", Game.screenWidth >> 1, 30, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.setFont(normalFont);
                // phase picks which of the two options is highlighted. The highlighted one cycles
                // colours on frameCount % 6 values 0, 2 and 4 and is skipped on odd values, so it
                // flashes. The other option stays white.
                if (phase == 0) {
                    if (GameUtils.frameCount % 6 == 0) {
                        graphics.setColor(16711680);
                        graphics.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 40, Graphics.TOP | Graphics.HCENTER);
                    } else if (GameUtils.frameCount % 6 == 2) {
                        graphics.setColor(65280);
                        graphics.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 40, Graphics.TOP | Graphics.HCENTER);
                    } else if (GameUtils.frameCount % 6 == 4) {
                        graphics.setColor(255);
                        graphics.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 40, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.setColor(16777215);
                    graphics.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 65, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.setColor(16777215);
                    graphics.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 40, Graphics.TOP | Graphics.HCENTER);
                    if (GameUtils.frameCount % 6 == 0) {
                        graphics.setColor(16711680);
                        graphics.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 65, Graphics.TOP | Graphics.HCENTER);
                    } else if (GameUtils.frameCount % 6 == 2) {
                        graphics.setColor(65280);
                        graphics.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 65, Graphics.TOP | Graphics.HCENTER);
                    } else if (GameUtils.frameCount % 6 == 4) {
                        graphics.setColor(255);
                        graphics.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 65, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                graphics.setColor(16777215);
                graphics.drawString("\u786e\u8ba4", 3, Game.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                break;
            // New-game notice: the purchaseHints lines, 25 pixels apart from the top, with confirm
            // and cancel labels in the bottom corners.
            case 10:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(16777215);
                for (int i = 0; i < purchaseHints.length; i++) {
                    graphics.drawString(purchaseHints[i], Game.screenWidth >> 1, 0 + i * 25, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.drawString("\u786e\u5b9a", 5, Game.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u53d6\u6d88", Game.screenWidth - 5, Game.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Menus and the pause banner are drawn after the state, so they cover it.
        if (Game.menuItems != null) {
            Game.paintMenu(graphics);
        }
        if (Game.paused) {
            String prompt = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
            int x = SceneConstants.offsetX;
            int y = SceneConstants.offsetY + (SceneConstants.screenHeight >> 1) - 10;
            int width = SceneConstants.screenWidth;
            // A 20-pixel band across the middle of the SceneConstants area carries the centred
            // prompt.
            GameUtils.fillRect(graphics, x, y, width, 20, -16777216);
            GameUtils.drawOutlinedText(graphics, prompt, -1, -16777216, x, SceneConstants.offsetY, width, SceneConstants.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Shows the first visibleChars characters of texts[0], charsPerLine per row and 20 pixels
     * apart. A block cursor is added on even counts, so it blinks as the count grows by one every
     * two frames. Once everything is shown, the continue hint appears at the bottom.
     */
    private void drawText(Graphics graphics, int visibleChars) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        // The count is capped at the text length, so the last row stops growing once the text is
        // complete.
        int maxChars = visibleChars >= texts[0].length() ? texts[0].length() : visibleChars;
        // Rows needed for the visible characters. With 19 per row and 45 visible, that is three
        // rows of 19, 19 and 7. A count that is an exact multiple of 19 gives an empty last row
        // holding only the cursor.
        String[] lines = new String[maxChars / charsPerLine + 1];

        for (int i = 0; i < lines.length; i++) {
            if (i == lines.length - 1) {
                lines[i] = texts[0].substring(i * charsPerLine, maxChars % charsPerLine + i * charsPerLine);
                // Half the scroll counter as a whole number is even on every other character, so
                // the cursor shows on alternate pairs of frames.
                if (visibleChars % 2 == 0) {
                    lines[i] = lines[i] + "▌";
                }
            } else {
                lines[i] = texts[0].substring(i * charsPerLine, (i + 1) * charsPerLine);
            }
        }

        graphics.setFont(smallFont);
        graphics.setColor(49408);

        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 10, 10 + i * 20, Graphics.TOP | Graphics.LEFT);
        }

        // The hint appears once half the scroll counter passes the text length, the same test
        // update uses to accept the fire key.
        if (lineScroll >> 1 > texts[0].length()) {
            graphics.setColor(16711680);
            graphics.setFont(smallFont);
            graphics.drawString("\u6309确定键继续", Game.screenWidth >> 1, Game.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws value in five fixed cells from the strip numberImages[1], which holds ten equal-width
     * digits. Each digit is drawn by clipping to its cell and shifting the strip left by the digit
     * times the cell width. Leading cells stay empty, so 123 fills cells 2 to 4 with 1, 2 and 3.
     */
    private static void drawNumber(Graphics graphics, int x, int y, int value) {
        if (value < 0) {
            value = 0;
        }
        // The caller's clip is saved here and restored at the end, since each digit narrows it.
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        // Negative values were turned into 0 above. Values of 65535 or more draw nothing at all.
        if (value < 65535) {
            // The strip is ten digits wide, so a 100-pixel strip gives 10-pixel cells.
            int digitWidth = numberImages[1].getWidth() / 10;
            int digitHeight = numberImages[1].getHeight();
            if (value >= 10000) {
                int xOffset = value / 10000 * digitWidth;
                graphics.setClip(x + digitWidth * 0, y, digitWidth, digitHeight);
                graphics.drawImage(numberImages[1], x + digitWidth * 0 - xOffset, y, 0);
            }
            if (value >= 1000) {
                int xOffset = value / 1000 % 10 * digitWidth;
                graphics.setClip(x + digitWidth * 1, y, digitWidth, digitHeight);
                graphics.drawImage(numberImages[1], x + digitWidth * 1 - xOffset, y, 0);
            }
            if (value >= 100) {
                int xOffset = value / 100 % 10 * digitWidth;
                graphics.setClip(x + digitWidth * 2, y, digitWidth, digitHeight);
                graphics.drawImage(numberImages[1], x + digitWidth * 2 - xOffset, y, 0);
            }
            if (value >= 10) {
                int xOffset = value / 10 % 10 * digitWidth;
                graphics.setClip(x + digitWidth * 3, y, digitWidth, digitHeight);
                graphics.drawImage(numberImages[1], x + digitWidth * 3 - xOffset, y, 0);
            }
            // The ones digit is always drawn, so 0 shows as a single 0 in the last cell.
            int xOffset = value % 10 * digitWidth;
            graphics.setClip(x + digitWidth * 4, y, digitWidth, digitHeight);
            graphics.drawImage(numberImages[1], x + digitWidth * 4 - xOffset, y, 0);
        }
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
