package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.GameUtils;
import unnamed.Level;
import unnamed.MathUtil;
import unnamed.SceneConstants;
import unnamed.SmsPurchaseScreen;
import unnamed.Sprite;
import unnamed.TileMap;

/*  GameScene — the gameplay scene. onEnter() sets up the sub-state given
 *  by MainCanvas.state; state 0 loads the stage's sprites and map objects.
 */
public final class GameScene implements SceneConstants, GameScreen
{
    /*  Notice text about what starting a new game resets. */
    private static String[] purchaseHints={
        "开始新的游戏将清除",
        "关卡记录，从第一关",
        "开始游戏并将生命置",
        "为3条.保留所购买的",
        "正版验证、无限弹药",
        "等功能。"};
    public static int difficulty=3;

    private byte phase=0;

    private static short[] defaultTimers={60,60,15,8,120,10};
    private static short[] activeTimers=new short[6];

    private SmsPurchaseScreen menu;
    private int idleTicks;

    private static TileMap tileMap;
    private static Level attacker;

    /*  The player entity for the current run. */
    private static Sprite player;

    private Sprite serverSprite;

    /*  Current stage index; reaching 10 wraps to 0 and shows the ending. */
    public static int score=0;

    /*  Lines of the story / ending text and the scrolling state. */
    private String[] texts;
    private int lineScroll;
    private int charsPerLine;

    private static byte flags;

    private static byte defaultFlags;

    private static Sprite bossHero;

    private static Sprite bossMainHero;

    private static Sprite[] bossParts;

    private static boolean loaded;

    private int playerX;

    private int playerY;

    private int moveSpeed;

    private byte fadeLevel;

    private byte fadeStep;

    public static short enemyDamage;

    public static short enemy05Damage;

    public static byte bossDamageA;

    public static byte reloadTime;

    public static byte bossDamageC;

    public static byte bossDamageD;

    public static short bossHp;

    public static short stage;

    public static short playerDamage;

    public static byte mode;

    public static byte lives;

    public static byte stage2;

    public static byte combo;

    private static byte comboCount;

    private static byte comboTimer;

    public static short maxHp;

    public static short cooldown;

    public static short alertY;

    public static short alertX;

    public static short level;

    public static short experience;

    public static short spawnY;

    public static short armor;

    static byte aimX;

    static byte aimY;

    public static int gameTime;

    public static byte enemyTarget;

    public static byte enemyPhase;

    public static int[][] stats = new int[6][11];

    private static int[][] emptyTable = new int[1][11];

    private static boolean stageReady;

    private static short chargeTime;

    private static boolean chargeReady;

    static byte cursorX;

    static byte cursorY;

    static byte cursorMode;

    /*  Direction sector boundaries, 22.5 degrees either side of the axes. */
    private static final int angleMaxLeft
     = MathUtil.floor(
        MathUtil.toFixed(360)
        - MathUtil.divide(MathUtil.toFixed(45),MathUtil.toFixed(2)));
    /**
     * Floor of 22.5, so 22.
     */
    private static final int angleDiagPos
     = MathUtil.floor(
        (MathUtil.divide(MathUtil.toFixed(45),MathUtil.toFixed(2))));
    /**
     * 270 plus 22.5 floored gives 292.
     */
    private static final int angleLeftEdge
     = MathUtil.floor(
        MathUtil.toFixed(270)
        + MathUtil.divide(MathUtil.toFixed(45),MathUtil.toFixed(2)));
    /**
     * 90 minus 22.5 floored gives 67.
     */
    private static final int angleLowRight
     = MathUtil.floor(
        MathUtil.toFixed(90)
        - MathUtil.divide(MathUtil.toFixed(45),MathUtil.toFixed(2)));
    /**
     * The same 292.5 as angleLeftEdge, rounded up to 293 instead of down.
     */
    private static final int angleLeftCeil
     = MathUtil.ceil(
        MathUtil.toFixed(270)
        + MathUtil.divide(MathUtil.toFixed(45),MathUtil.toFixed(2)));
    /**
     * 270 minus 22.5 is 247.5, rounded up to 248.
     */
    private static final int angleLeftFloor
     = MathUtil.ceil(
        MathUtil.toFixed(270)
        - MathUtil.divide(MathUtil.toFixed(45),MathUtil.toFixed(2)));

    static short attackRange;

    private static byte[] directionKeys=new byte[]
        {17,21,19,
         23,16,22,
         18,20};

    public static short chargeRate;

    private static boolean firing;

    private static int[] laserBuffer;

    private static Image[] numberImages;

    private static Image[] hpImages;

    private Font normalFont;

    private Font smallFont;

    private static byte resetTimer=10;

    public GameScene()
    {
        // The font returned here is discarded; only the two kept below are used.
        Font.getFont(0,0,16);
        normalFont=Font.getFont(0,0,0);
        smallFont=Font.getFont(0,0,8);
        menu=new SmsPurchaseScreen();
    }

    /*  Stores the angle in indices[4] and recomputes the sprite's x/y from it. */
    private static void setAngle(Sprite sprite,int angle)
    {
        // indices[4] stores the angle, while indices[2] and [3] are the fixed-point factors
        // multiplied by it to get x and y.
        sprite.indices[4]=angle;
        int offsetX=MathUtil.multiply(sprite.indices[2],MathUtil.toFixed(sprite.indices[4]));
        int offsetY=MathUtil.multiply(sprite.indices[3],MathUtil.toFixed(sprite.indices[4]));
        sprite.x=MathUtil.toInt(offsetX);
        sprite.y=MathUtil.toInt(offsetY);
        sprite.refresh();
    }

    public final void onEnter()
    {
        // Input and pause state are cleared on every entry, whichever sub-state is set up.
        MainCanvas.resetInput();
        MainCanvas.paused=false;
        switch(MainCanvas.state)
        {
            case 0:
                {
                    /*  Drop the previous stage and build the new one. */
                    if(tileMap!=null)
                    {
                        // The previous map is reset before the new one replaces it below.
                        tileMap.reset();

                    }
                    // The config file is read only once per run; the loaded flag stops repeat
                    // loads on later stages.
                    if(!ConfigLoader.loaded)
                    {
                        ConfigLoader.loadConfig("/config1.ini");
                        ConfigLoader.loaded=true;
                    }
                    GameScene self=this;
                    MainCanvas.resetSession();
                    // player is cleared so a stage without a "player" object cannot keep the
                    // previous stage's sprite.
                    player=null;
                    emptyTable=new int[1][11];
                    // emptyTable's first row is the same array as stats[0], not a copy, so later
                    // writes to stats[0] are visible through emptyTable[0].
                    emptyTable[0]=stats[0];
                    // Copies stats[0][6] into stats[0][8] before initStats runs, so whatever
                    // initStats does to stats sees this value.
                    stats[0][8]=stats[0][6];
                    // activeTimers now refers to the defaultTimers array itself; any write through
                    // activeTimers also changes the defaults used by later stages.
                    activeTimers=defaultTimers;
                    MainCanvas.initStats();
                    tileMap=new TileMap(score);
                    attacker=new Level();
                    loadAssets(score);
                    GameUtils.clearHistory();
                    GameScene sceneRef=self;

                    // Map objects are walked from last to first, so when two objects share a role
                    // (such as two "player" entries) the one earliest in the list is created last
                    // and wins.
                    for(int objectIndex=TileMap.mapObjects.length-1;objectIndex>=0;objectIndex--)
                    {
                        int index=objectIndex;
                        GameScene target=sceneRef;
                        // Each branch matches the object name exactly; an unknown name creates
                        // nothing and is silently skipped.
                        if(TileMap.mapObjects[index].name.equals("player"))
                        {
                            short x=TileMap.mapObjects[index].x;
                            short y=TileMap.mapObjects[index].y;
                            int layer=2;
                            short posY=y;
                            short posX=x;
                            int spriteId=0;
                            Sprite sprite;
                            {
                                (sprite=Sprite.create(0,posX,posY,(byte)2)).setOrigin(20,35);
                            }

                            // The player's tags array must be at least 28 long because slots 20 to
                            // 24 are written here and read by syncStats (tags[20]).
                            sprite.tags=new byte[28];
                            sprite.tags[21]=-13;
                            sprite.tags[23]=-30;
                            sprite.tags[22]=12;
                            sprite.tags[24]=-9;

                            sprite.flags=3;
                            {
                                sprite.tags[20]=combo;
                            }
                            {
                                sprite.tags[1]=mode;
                            }
                            {
                                sprite.tags[3]=lives;
                            }
                            {
                                sprite.tags[5]=stage2;
                            }

                            // offsets[1] holds the player's damage and is shown on the HUD by
                            // syncStats; offsets[0] starts at 100.
                            sprite.offsets=new short[5];
                            {
                                sprite.offsets[0]=100;
                            }
                            {
                                sprite.offsets[1]=playerDamage;
                            }

                            sprite.children=new Sprite[4];
                            sprite.enabledFlags=new boolean[8];
                            sprite.indices=new int[7];

                            Level.addSprite(3,sprite);

                            player=sprite;

                        }

                        else if(TileMap.mapObjects[index].name.equals("jidishadai"))
                        {
                            Sprite sprite;
                            (sprite=createSoldier(14,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2)).setAnimation(TileMap.mapObjects[index].animation,0);

                        }

                        else if(TileMap.mapObjects[index].name.equals("shadai"))
                        {
                            Sprite sprite;
                            (sprite=createSoldier(1,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2)).setAnimation(TileMap.mapObjects[index].animation,0);

                        }

                        else if(TileMap.mapObjects[index].name.equals("enemy01"))
                        {
                            short x=TileMap.mapObjects[index].x;
                            short y=TileMap.mapObjects[index].y;
                            int layer=2;
                            short posY=y;
                            short posX=x;
                            int spriteId=3;
                            Sprite sprite;
                            {
                                (sprite=Sprite.create(3,posX,posY,(byte)2)).setOrigin(10,0);
                            }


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
                            // Sprite.create(3, ...) was just called, so this switch only sees
                            // spriteType 3 unless create maps the id to another type.
                            switch(sprite.spriteType)
                            {
                                case 3:
                                    {
                                        sprite.offsets[1]=enemyDamage;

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
                            Level.addSprite(5,sprite);
                            Sprite alias=sprite;
                            // Only bit 0 of the map object's flags is tested; other bits do not
                            // affect this enemy.
                            if((TileMap.mapObjects[index].flags&1)!=0)
                            {
                                alias.flags=1;
                            }

                            // The indices array allocated above with length 7 is replaced here by
                            // one of length 10, so slots 7 to 9 exist for this enemy.
                            alias.indices=new int[10];

                            // Slots 3 to 6 hold the inner region: origin shifted by the insets,
                            // size reduced by them. For x=100, insetLeft=10, width=50 the region
                            // starts at 110 and is 40 wide.
                            alias.indices[3]=TileMap.mapObjects[index].x+TileMap.mapObjects[index].insetLeft;
                            alias.indices[4]=TileMap.mapObjects[index].y+TileMap.mapObjects[index].insetTop;
                            alias.indices[5]=TileMap.mapObjects[index].width-TileMap.mapObjects[index].insetLeft;
                            alias.indices[6]=TileMap.mapObjects[index].height-TileMap.mapObjects[index].insetTop;

                            // Slots 7 and 8 keep the object's original map position, separate from
                            // the inset region in 3 and 4.
                            alias.indices[7]=TileMap.mapObjects[index].x;
                            alias.indices[8]=TileMap.mapObjects[index].y;
                            alias.indices[9]=enemyPhase;
                            alias.setAnimation(TileMap.mapObjects[index].animation,0);

                        }

                        else if(TileMap.mapObjects[index].name.equals("bossQT"))
                        {
                            short x=TileMap.mapObjects[index].x;
                            short y=TileMap.mapObjects[index].y;
                            int layer=2;
                            short posY=y;
                            short posX=x;
                            int spriteId=16;
                            Sprite sprite;
                            {
                                sprite=Sprite.create(16,posX,posY,(byte)2);
                            }
                            {
                                sprite.tags=new byte[5];
                            }
                            {
                                sprite.offsets=new short[2];
                            }
                            {
                                sprite.enabledFlags=new boolean[8];
                            }

                            sprite.tags[0]=bossDamageA;
                            sprite.tags[1]=0;
                            sprite.tags[2]=bossDamageC;
                            sprite.tags[3]=bossDamageD;
                            sprite.tags[4]=0;
                            {
                                sprite.offsets[0]=bossHp;
                            }
                            {
                                sprite.offsets[1]=stage;
                            }


                            Level.addSprite(5,sprite);
                            bossMainHero=sprite;

                            Sprite alias=sprite;
                            // indices is allocated here before the alias writes below; writing
                            // slots 3 to 6 needs a length of at least 7.
                            sprite.indices=new int[7];

                            alias.indices[3]=TileMap.mapObjects[index].x+TileMap.mapObjects[index].insetLeft;
                            alias.indices[4]=TileMap.mapObjects[index].y+TileMap.mapObjects[index].insetTop;
                            alias.indices[5]=TileMap.mapObjects[index].width-TileMap.mapObjects[index].insetLeft;
                            alias.indices[6]=TileMap.mapObjects[index].height-TileMap.mapObjects[index].insetTop;

                            /*  Hidden, inactive sprites kept for the boss. */
                            bossParts=new Sprite[12];

                            for(int partIndex=0;partIndex<bossParts.length;partIndex++)
                            {
                                bossParts[partIndex]=createMine(15,0,0,(byte)4);
                                bossParts[partIndex].enabledFlags[0]=false;
                                bossParts[partIndex].visible=false;

                            }

                        }
                        else if(TileMap.mapObjects[index].name.equals("jerrican"))
                        {
                            Sprite sprite;
                            {
                                (sprite=createArcher(18,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2)).tags=new byte[1];
                                sprite.tags[0]=5;
                            }
                        }
                        else if(TileMap.mapObjects[index].name.equals("duanqiao"))
                        {
                            Sprite sprite=createProjectile(5,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)0,TileMap.mapObjects[index].animation);

                            if((TileMap.mapObjects[index].flags&1)!=0)
                            {
                                sprite.flipX=true;
                            }
                            // Compared with ==, not as a bit test, so flipY is set only when flags
                            // is exactly 10; that value also has bit 0 clear, so such an object is
                            // flipped vertically but not horizontally.
                            if(TileMap.mapObjects[index].flags==10)
                            {
                                sprite.flipY=true;
                            }
                        }
                        else if(TileMap.mapObjects[index].name.equals("anbian"))
                        {
                            Sprite sprite=createProjectile(7,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)0,TileMap.mapObjects[index].animation);

                            if((TileMap.mapObjects[index].flags&1)!=0)
                            {
                                sprite.flipX=true;
                            }
                        }
                        else if(TileMap.mapObjects[index].name.equals("shu"))
                        {
                            Sprite sprite=createProjectile(6,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2,TileMap.mapObjects[index].animation);

                            if((TileMap.mapObjects[index].flags&1)!=0)
                            {
                                sprite.flipX=true;
                            }

                        }
                        else if(TileMap.mapObjects[index].name.equals("guoguan"))
                        {
                            Sprite sprite=createProjectile(12,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)1,TileMap.mapObjects[index].animation);

                            // For this object the four offsets hold the map object's height,
                            // insetLeft, width and insetTop in that order.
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
                            Sprite sprite;
                            (sprite=createArcher(19,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2)).setAnimation(TileMap.mapObjects[index].animation,0);
                        }
                        else if(TileMap.mapObjects[index].name.equals("dilei"))
                        {
                            Sprite sprite;
                            {
                                (sprite=createArcher(20,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2)).visible=false;
                            }
                            sprite.tags=new byte[1];

                        }
                        else if(TileMap.mapObjects[index].name.equals("fwq"))
                        {
                            target.serverSprite=createArcher(22,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)2);
                            target.serverSprite.tags=new byte[1];
                            target.serverSprite.tags[0]=50;

                        }
                        else if(TileMap.mapObjects[index].name.equals("enemy05"))
                        {
                            short x=TileMap.mapObjects[index].x;
                            short y=TileMap.mapObjects[index].y;
                            short height=TileMap.mapObjects[index].height;
                            short insetLeft=TileMap.mapObjects[index].insetLeft;
                            short width=TileMap.mapObjects[index].width;
                            short insetTop=TileMap.mapObjects[index].insetTop;
                            int layer=2;
                            short sInsetTop=insetTop;
                            short sWidth=width;
                            short sInsetLeft=insetLeft;
                            short sHeight=height;
                            short sY=y;
                            short sX=x;
                            Sprite enemy;
                            {
                                enemy=Sprite.create(13,sX,sY,(byte)2);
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

                            enemy.indices=new int[9];
                            // Same inner-region layout as other enemies: slots 3 and 4 are the
                            // origin plus insets, 5 and 6 the size minus insets.
                            enemy.indices[3]=sX+sInsetLeft;
                            enemy.indices[4]=sY+sInsetTop;
                            // width and height of inner region
                            enemy.indices[5]=sWidth-sInsetLeft;
                            enemy.indices[6]=sHeight-sInsetTop;
                            enemy.indices[7]=enemyTarget;
                            {
                                enemy.offsets=new short[5];
                            }
                            {
                                enemy.offsets[0]=100;
                            }
                            {
                                enemy.offsets[1]=enemy05Damage;
                            }
                            {
                                enemy.enabledFlags=new boolean[8];
                            }

                            Level.addSprite(5,enemy);

                        }
                        else if(TileMap.mapObjects[index].name.equals("weaponIcon"))
                        {
                            Sprite sprite;

                            short x=TileMap.mapObjects[index].x;
                            short y=TileMap.mapObjects[index].y;
                            int layer=2;
                            short posY=y;
                            short posX=x;
                            int spriteId=23;


                            {
                                sprite=Sprite.create(23,posX,posY,(byte)2);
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
                            Level.addSprite(2,sprite);
                            Sprite alias=sprite;
                            sprite.setAnimation(TileMap.mapObjects[index].animation,0);
                        }
                        else if(TileMap.mapObjects[index].name.equals("script"))
                        {
                            Sprite sprite;
                            {
                                (sprite=createProjectile(24,TileMap.mapObjects[index].x,TileMap.mapObjects[index].y,(byte)0,TileMap.mapObjects[index].animation)).visible=false;

                                sprite.tags=new byte[1];

                                sprite.indices=new int[7];

                                sprite.indices[3]=TileMap.mapObjects[index].x+TileMap.mapObjects[index].insetLeft;
                                sprite.indices[4]=TileMap.mapObjects[index].y+TileMap.mapObjects[index].insetTop;
                                sprite.indices[5]=TileMap.mapObjects[index].width-TileMap.mapObjects[index].insetLeft;
                                sprite.indices[6]=TileMap.mapObjects[index].height-TileMap.mapObjects[index].insetTop;

                                // The map object's param is kept in tags[0] of an invisible sprite
                                // that also carries the inset region in indices 3 to 6.
                                sprite.tags[0]=TileMap.mapObjects[index].param;
                            }
                        }
                    }
                    // The map object list is dropped once every object has been turned into a
                    // sprite, so nothing after this point can read it.
                    TileMap.mapObjects=null;
                    System.gc();
                    System.gc();

                    syncStats();
                    // Stage 0 always opens scene 4, the story text, before play.
                    if(score==0)
                    {
                        MainCanvas.changeScene(4);
                    }
                    else
                    {
                        if(GameUtils.enabled)
                        {
                            switch(score)
                            {
                                case 1:
                                    {
                                        // On stage 1 with GameUtils.enabled, a locked item 1 sends
                                        // the player to scene 7, the purchase prompt; if it is
                                        // unlocked, the case falls through to default and queues
                                        // scene 1.
                                        if(!SmsPurchaseScreen.isUnlocked(1))
                                        {
                                            SmsPurchaseScreen.selectedItem=1;
                                            MainCanvas.changeScene(7);
                                            break;
                                        }
                                    }
                                default:
                                    {
                                        MainCanvas.queueScene(1);
                                        break;
                                    }
                            }
                        }
                        else
                        {
                            MainCanvas.queueScene(1);
                        }
                    }
                    // The view is set up after the scene change is requested, using the current
                    // canvas size.
                    tileMap.initView(MainCanvas.width,MainCanvas.height);
                    flags=2;
                    defaultFlags=2;
                    GameUtils.loadResourceBank("/ui.pak");
                    // Twelve images are read from the ui bank in index order; the bank is cleared
                    // before the hp bank is opened because loadImage reads from the bank last
                    // loaded.
                    numberImages=new Image[12];
                    for(int imageIndex=0;imageIndex<12;imageIndex++)
                    {
                        numberImages[imageIndex]=GameUtils.loadImage(imageIndex);
                    }
                    GameUtils.clearResources();
                    {

                        // Load the HP bar images.
                        GameUtils.loadResourceBank("/hp.pak");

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
                    // Entering state 2 restarts its idle counter and sets the reset timer back to
                    // 10.
                    idleTicks=0;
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
                    // Characters per line is the canvas width divided by the width of one wide
                    // glyph, minus one. With width 176 and a 12-pixel glyph this gives 176/12-1 =
                    // 13.
                    charsPerLine=MainCanvas.width/normalFont.charWidth('测')-1;
                    texts=GameUtils.splitLines(GameUtils.loadEncodedBytes("/story.pak",0),'\n');
                    return;
                }
            case 6:
                {
                    lineScroll=0;
                    charsPerLine=MainCanvas.width/normalFont.charWidth('测')-1;
                    texts=GameUtils.splitLines(GameUtils.loadEncodedBytes("/end.pak",0),'\n');
                    // Unlike the other cases this one breaks instead of returning; both simply
                    // leave onEnter.
                    break;
                }
            case 7:
                {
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
            for(int nameIndex=0;nameIndex<TileMap.objectNames.length;nameIndex++)
            {
                String spriteName=TileMap.objectNames[nameIndex];
                int spriteType;
                // Only names that map to a known sprite type (not -1) load a bank; the bank is
                // cleared for every name either way.
                if((spriteType=Sprite.findSpriteType(TileMap.objectNames[nameIndex]))!=-1)
                {
                    short frameCount=GameUtils.loadResourceBank(new StringBuffer("/sprite/").append(spriteName).append(".pak").toString());
                    // The image array is sized by the frame count the bank reports, so the
                    // per-type array always matches what the bank holds.
                    MainCanvas.spriteImages[spriteType]=new Image[frameCount];
                    for(int frame=0;frame<frameCount;frame++)
                    {
                        MainCanvas.spriteImages[spriteType][frame]=GameUtils.loadImage(frame);
                    }
                }
                String msg=new StringBuffer("读取需要精灵 :   ").append(nameIndex).toString();
                GameUtils.clearResources();
            }
            String banks="/scene/";
            String cropBank;
            // Stages 0 to 4 use Crop_1 tiles and stages 5 and up use Crop_0.
            if(sceneIndex<5)
            {
                cropBank=new StringBuffer(String.valueOf(banks)).append("Crop_1.pak").toString();
            }
            else
            {
                cropBank=new StringBuffer(String.valueOf(banks)).append("Crop_0.pak").toString();
            }
            short tileCount=GameUtils.loadResourceBank(cropBank);
            TileMap.tileImages=new Image[tileCount];
            for(int tileIndex=0;tileIndex<TileMap.tileImages.length;tileIndex++)
            {
                TileMap.tileImages[tileIndex]=GameUtils.loadImage(tileIndex);
                String msg=new StringBuffer("读取需要地图 :   ").append(tileIndex).toString();
            }
            GameUtils.clearResources();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        System.gc();
    }

    /*  Moves on to the next stage; after stage 9 the ending is shown. */
    private void advanceTick()
    {
        score++;
        MainCanvas.queueScene(0);

        // score is incremented before this check, so finishing stage 9 makes it 10, which wraps to
        // 0 and queues scene 6, the ending, after scene 0 was already queued.
        if(score==10)
        {
            score=0;
            MainCanvas.queueScene(6);
        }
        syncStats();
    }

    private static void syncStats()
    {
        // HUD slots 0 and 1 both receive the current stage index.
        MainCanvas.setHud(0,score);

        MainCanvas.setHud(1,score);

        // syncStats reads player fields, so it fails if no "player" object was placed in the map;
        // onEnter calls it after the object loop for that reason.
        MainCanvas.setHud(4,player.posX);
        MainCanvas.setHud(5,player.posY);
        MainCanvas.setHud(2,player.offsets[1]);

        MainCanvas.setHud(3,player.tags[20]);

        // The HUD values set above take effect only through this commit.
        MainCanvas.commitHud(1);
    }
}
