package main;

import unnamed.Collision;
import unnamed.GameUtils;
import unnamed.Level;
import unnamed.MathUtil;
import unnamed.SceneConstants;
import unnamed.Sprite;
import unnamed.TileMap;

/**
 * All scene state is static, so every instance of this class shares one map, one level, one player
 * and one stats table.
 */
public final class GameScene implements SceneConstants, GameScreen {
    public static int lives = 3;
    private static TileMap tileMap;
    private static Level attacker;
    private static Sprite player;
    public static int money = 0;
    public static byte bossDamageA;
    public static byte reloadTime;
    public static byte stage2;
    public static short cooldown;
    public static short alertY;
    public static short alertX;
    static byte aimX;
    static byte aimY;
    /**
     * Each row holds one weapon's numbers: column 1 is the projectile speed and column 2 the
     * damage per hit. Rows 4 and 5 are the fixed damage rows used by findTarget and moveUnit.
     */
    public static int[][] stats = new int[6][11];

    private static int[][] emptyTable = new int[1][11];

    private static void refreshScreen(int x, int y) {
        tileMap.startShake(false, true, 3, 1, true);
    }

    private static boolean isInView(Sprite sprite) {
        // The test area extends 10 pixels past the view on the left, top and right, and 50 past
        // the bottom, so sprites just off screen still count as in view.
        return GameUtils.isInRect(sprite.posX, sprite.posY, TileMap.viewX - 10, TileMap.viewY - 10, TileMap.screenWidth + 10, TileMap.screenHeight + 50);
    }

    /**
     * Unlike isInView, the top edge gets no margin and the caller supplies the left, right and
     * bottom margins.
     */
    public static final boolean isInArea(Sprite sprite, int left, int top, int right, int bottom) {
        return GameUtils.isInRect(sprite.posX, sprite.posY, TileMap.viewX - left, TileMap.viewY, TileMap.screenWidth + right, TileMap.screenHeight + bottom);
    }

    private static Sprite createSoldier(int type, int x, int y, byte flags) {
        Sprite mySprite;
        (mySprite = Sprite.create(type, x, y, (byte) 2)).offsets = new short[5];
        // offsets[0] is the sprite's strength. In damageUnit a shot is stopped by any group 0
        // sprite whose strength is at least the shot's.
        mySprite.offsets[0] = 70;
        Level.addToGroup(0, mySprite);
        return mySprite;
    }

    private static Sprite createArcher(int type, int x, int y, byte flags) {
        Sprite mySprite = Sprite.create(type, x, y, (byte) 2);
        Level.addToGroup(7, mySprite);
        return mySprite;
    }

    private static Sprite createCoin(int x, int y, byte flags) {
        Sprite mySprite;
        (mySprite = new Sprite(11, x, y, (byte) 3)).tags = new byte[1];
        mySprite.tags[0] = 5;
        Level.addToGroup(4, mySprite);
        return mySprite;
    }


    /**
     * The angle is stored as a fixed-point unit vector in indices[2] and indices[3], but the
     * movement itself comes from player.flags: 0 moves right, 1 left, 2 up, 3 down. Any other
     * facing leaves both velocities at zero.
     */
    private static Sprite createProjectile(int type, int x, int y, byte flags, int angle) {
        Sprite mySprite;
        (mySprite = Sprite.create(2, x, y, (byte) 3)).indices = new int[5];
        mySprite.indices[0] = x;
        mySprite.indices[1] = y;
        mySprite.indices[2] = MathUtil.cos(MathUtil.toFixed(angle));
        mySprite.indices[3] = MathUtil.sin(MathUtil.toFixed(angle));
        // The weapon is read from the player before the switch, so the projectile keeps this
        // weapon's stats even if the player changes weapon later.
        byte weapon = player.tags[20];
        int speed = stats[weapon][1];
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
        // A new shot starts at strength 100, which damageUnit lowers by its decay on every call.
        mySprite.offsets[0] = 100;
        mySprite.tags = new byte[1];
        // tags[0] records the weapon that fired the shot.
        mySprite.tags[0] = weapon;
        Level.addToGroup(4, mySprite);
        return mySprite;
    }

    private static void spawnAttack(Sprite owner, int type, int x, int y, byte flags, int angle) {
        Sprite target = owner.parent;
        Sprite attack = null;
        // An attack is created only when the owner has a parent to aim at. Otherwise nothing is
        // spawned and the method does nothing.
        if (target != null) {
            (attack = Sprite.create(4, x, y, (byte) 3)).indices = new int[5];
            attack.indices[0] = x;
            attack.indices[1] = y;
            attack.indices[2] = MathUtil.cos(MathUtil.toFixed(angle));
            attack.indices[3] = MathUtil.sin(MathUtil.toFixed(angle));
            attack.children = new Sprite[1];
            attack.children[0] = owner;
            Level.addToGroup(6, attack);
        }

        if (attack != null) {
            attack.offsets = new short[5];
            // The attack starts at strength 50 and is raised only when the line to the target is
            // blocked.
            attack.offsets[0] = 50;
            if (target != null) {
                int startX = attack.posX;
                int startY = attack.posY;
                int endX = target.posX;
                // The line ends 25 pixels above the target's position, not at the position itself.
                int endY = target.posY - 25;
                int index = Level.groups[0].length;

                // A blocking sprite between the attack and its target raises the value to 100
                Sprite obstacle;
                do {
                    // If no group 0 sprite crosses the line, the method returns here and the
                    // strength stays at 50.
                    if (--index < 0) {
                        return;
                    }
                } while (!Collision.overlaps((obstacle = Level.groups[0][index]).posX + obstacle.getMinX(1), obstacle.posY + obstacle.getMinY(1), obstacle.getWidth(1), obstacle.getHeight(1), startX, startY, endX, endY));

                attack.offsets[0] = 100;
            }

        }
    }

    private static Sprite createMine(int type, int x, int y, byte flags) {
        Sprite mine;
        (mine = Sprite.create(15, x, y, (byte) 4)).enabledFlags = new boolean[1];
        Level.addToGroup(9, mine);
        return mine;
    }

    /**
     * Creates a new sprite in group 1 and starts the given animation.
     */
    private static Sprite createBlock(int type, int x, int y, byte flags, byte animation) {
        Sprite sprite = Sprite.create(type, x, y, flags);
        Level.addToGroup(1, sprite);
        sprite.setAnimation(animation, 0);
        return sprite;
    }

    /**
     * Creates a new sprite in group 9.
     */
    private static Sprite createFlag(int type, int x, int y, byte flags) {
        Sprite sprite = Sprite.create(type, x, y, (byte) 4);
        Level.addToGroup(9, sprite);
        return sprite;
    }

    /**
     * Returns 1 to 4 for the four listed key codes while that key is held. It returns 0 when the
     * key is not held or the code is not one of the four.
     */
    private static int readDirectionKey(int key) {
        switch (key) {
            case 4100:
                if (Game.isKeyHeld(key)) {
                    return 1;
                }
                break;
            case 8448:
                if (Game.isKeyHeld(key)) {
                    return 2;
                }
                break;
            case 16400:
                if (Game.isKeyHeld(key)) {
                    return 3;
                }
                break;
            case 32832:
                if (Game.isKeyHeld(key)) {
                    return 4;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    private static void advanceWeapon() {
        if (Game.isKeyHeld(1024)) {
            // The weapon index wraps back to 0 once it reaches the length of emptyTable.
            if (++player.tags[20] >= emptyTable.length) {
                player.tags[20] = 0;
            } else {
                player.tags[20] = (byte) emptyTable[1][10];
            }
        }
    }

    /**
     * Returns a divisor for knockback. Type 3 units divide by aimY in fixed point, and every other
     * type returns 1 unconverted.
     */
    private static int getUnitSpeed(Sprite sprite) {
        switch (sprite.spriteType) {
            case 3:
                return MathUtil.toFixed(aimY);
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

        while (--i >= 0) {
            Sprite myVal;
            int left = (myVal = Level.groups[5][i]).posX + myVal.getMinX(1);
            int top = myVal.posY + myVal.getMinY(1);
            int width = myVal.getWidth(1);
            int height = myVal.getHeight(1);

            switch (myVal.spriteType) {
                case 3:
                    // Type 3 units with negative offsets[1] are skipped, so the line passes
                    // through them to later sprites.
                    if (myVal.offsets[1] >= 0 && Collision.overlaps(left, top, width, height, x, y, x2, y2)) {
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
                        myVal.offsets[1] -= damage;
                        // Resetting tags[17] and the call below restart the unit's hit reaction.
                        myVal.tags[17] = 0;
                        setAttackFrame(myVal);

                        // knock the unit back, away from the player
                        int dx = myVal.posX - player.posX;
                        // Both y values are lowered by 20, so the offsets cancel and dy is the
                        // plain position difference.
                        int dy = myVal.posY - 20 - (player.posY - 20);
                        int distanceSq = dx * dx + dy * dy;
                        int dirX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                        int dirY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                        myVal.indices[0] = dirX;
                        myVal.indices[1] = dirY;
                        int fixedDamage;
                        int pushX = MathUtil.mul(fixedDamage = MathUtil.toFixed(damage), myVal.indices[0]);
                        int pushY = MathUtil.mul(fixedDamage, myVal.indices[1]);
                        int unitSpeed = getUnitSpeed(myVal);
                        pushX = MathUtil.div(pushX, unitSpeed);
                        pushY = MathUtil.div(pushY, unitSpeed);
                        // The push is truncated to a byte, so values outside -128..127 wrap
                        // around.
                        myVal.tags[18] = (byte) MathUtil.toInt(pushX);
                        myVal.tags[19] = (byte) MathUtil.toInt(pushY);
                        // indices[2] and offsets[4] set up the knockback state that the unit's own
                        // update consumes.
                        myVal.indices[2] = 1000;
                        myVal.offsets[4] = 0;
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
                        myVal.offsets[1] -= damage;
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
                        // out, and the hit restarts that cooldown at reloadTime. While cooling
                        // down it still absorbs the line without losing anything.
                        if (myVal.tags[1] <= 0) {
                            int damage = stats[4][2];
                            myVal.offsets[0] -= damage;
                            myVal.tags[1] = reloadTime;
                        }

                        return new int[]{hitX - TileMap.viewX, hitY - TileMap.viewY};
                    }
                    break;
                default:
                    break;
            }
        }

        i = Level.groups[7].length;

        while (--i >= 0) {
            Sprite myVal;
            int left = (myVal = Level.groups[7][i]).posX + myVal.getMinX(1);
            int top = myVal.posY + myVal.getMinY(1);
            int width = myVal.getWidth(1);
            int height = myVal.getHeight(1);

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

                switch (myVal.spriteType) {
                    case 18:
                    case 22:
                        myVal.tags[0] -= stats[4][2];
                        return new int[]{hitX - TileMap.viewX, hitY - TileMap.viewY};
                    default:
                        break;
                }
            }
        }
        return null;
    }

    private void moveUnit(int type, Sprite shot) {
        // The shot is removed when its animation ends or when either box edge is on a tile of type
        // 0. Collisions are still checked for this frame after removal.
        if (!shot.advanceFrame()) {
            // the shot is removed once it reaches an empty tile
            if (tileMap.getTileType(shot.posX + shot.getMinX(1), shot.posY) == 0 || tileMap.getTileType(shot.posX, shot.posY + shot.getMinY(1)) == 0) {
                attacker.remove(shot);
            }
        } else {
            attacker.remove(shot);
        }

        // Group 5 hits do not remove the shot, so every overlapping unit is damaged each frame the
        // shot overlaps it.
        int index = Level.groups[5].length;

        Sprite myVal;
        while (--index >= 0) {
            if (Collision.overlapsAny(shot.posX + shot.getMinX(1), shot.posY + shot.getMinY(1), shot.getWidth(1), shot.getHeight(1), (myVal = Level.groups[5][index]).posX + myVal.getMinX(1), myVal.posY + myVal.getMinY(1), myVal.getWidth(1), myVal.getHeight(1))) {

                switch (myVal.spriteType) {
                    case 3: {
                        int damage = stats[5][2];
                        myVal.offsets[1] -= damage;
                        myVal.tags[17] = 0;
                        setAttackFrame(myVal);

                        int dx = myVal.posX - player.posX;
                        int dy = myVal.posY - 20 - (player.posY - 20);
                        int distanceSq = dx * dx + dy * dy;
                        int dirX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                        int dirY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
                        myVal.indices[0] = dirX;
                        myVal.indices[1] = dirY;
                        int fixedDamage;
                        int pushX = MathUtil.mul(fixedDamage = MathUtil.toFixed(damage), dirX);
                        int pushY = MathUtil.mul(fixedDamage, dirY);
                        int unitSpeed = getUnitSpeed(myVal);
                        pushX = MathUtil.div(pushX, unitSpeed);
                        pushY = MathUtil.div(pushY, unitSpeed);
                        myVal.tags[18] = (byte) MathUtil.toInt(pushX);
                        myVal.tags[19] = (byte) MathUtil.toInt(pushY);
                        myVal.indices[2] = 1000;
                        myVal.offsets[4] = 0;
                        break;
                    }
                    case 13: {
                        int damage = stats[5][2];
                        myVal.offsets[1] -= damage;
                        break;
                    }
                    case 16:
                        if (myVal.tags[1] <= 0) {
                            int damage = stats[5][2];
                            myVal.offsets[0] -= damage;
                            myVal.tags[1] = reloadTime;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        index = Level.groups[7].length;

        while (--index >= 0) {
            switch ((myVal = Level.groups[7][index]).spriteType) {
                case 18:
                case 22:
                    if (Collision.overlapsAny(shot.posX + shot.getMinX(1), shot.posY + shot.getMinY(1), shot.getWidth(1), shot.getHeight(1), myVal.posX + myVal.getMinX(1), myVal.posY + myVal.getMinY(1), myVal.getWidth(1), myVal.getHeight(1))) {
                        myVal.tags[0] -= stats[5][2];
                        // A type 18 or 22 hit consumes the shot, and no further sprites are
                        // checked.
                        attacker.remove(shot);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * depth is passed to placeSprite, decay is subtracted from the shot's strength on every call,
     * and maxAge limits indices[4].
     */
    private void damageUnit(int weapon, Sprite shot, int depth, int decay, int maxAge) {
        shot.offsets[0] -= decay;
        // Removal here does not end the call. The shot still damages whatever it overlaps this
        // frame.
        if (shot.offsets[0] <= 0 || shot.indices[4] > maxAge || tileMap.getTileType(shot.posX, shot.posY) == 0) {
            attacker.remove(shot);
        }

        int index = Level.groups[0].length;

        Sprite myVal;
        // a blocker at least as strong as the shot stops it
        while (--index >= 0) {
            myVal = Level.groups[0][index];
            if (shot.offsets[0] <= myVal.offsets[0] && Level.collides(shot, 1, myVal, 1)) {
                attacker.remove(shot);
                return;
            }
        }

        index = Level.groups[7].length;

        while (--index >= 0) {
            switch ((myVal = Level.groups[7][index]).spriteType) {
                case 18:
                case 22:
                    if (Level.collides(shot, 1, myVal, 1)) {
                        myVal.tags[0] -= stats[weapon][2];
                        attacker.remove(shot);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        index = Level.groups[5].length;

        while (--index >= 0) {
            myVal = Level.groups[5][index];
            if (Level.collides(shot, 1, myVal, 1)) {
                switch (myVal.spriteType) {
                    case 3:
                        // A type 3 unit is hit only if the shot's strength does not exceed the
                        // unit's offsets[0], which setUnitHealth sets per animation.
                        if (shot.offsets[0] <= myVal.offsets[0]) {
                            myVal.parent = player;
                            // Spawns a type 8 effect at a random point near the unit, using a
                            // random animation of 0 or 1.
                            createFlag(8, GameUtils.randomRange(myVal.posX - 4, myVal.posX + 12), GameUtils.randomRange(myVal.posY - 38, myVal.posY - 16), (byte) 4)
                                    .setAnimation(GameUtils.randomRange(0, 1), 0);
                            int damage = stats[weapon][2];
                            myVal.offsets[1] -= damage;
                            myVal.tags[17] = 0;
                            setAttackFrame(myVal);
                            // The unit is pushed along the shot's own direction rather than away
                            // from the player.
                            myVal.indices[0] = shot.indices[2];
                            myVal.indices[1] = shot.indices[3];
                            int fixedDamage;
                            int pushX = MathUtil.mul(fixedDamage = MathUtil.toFixed(damage), shot.indices[2]);
                            int pushY = MathUtil.mul(fixedDamage, shot.indices[3]);
                            int unitSpeed = getUnitSpeed(myVal);
                            pushX = MathUtil.div(pushX, unitSpeed);
                            pushY = MathUtil.div(pushY, unitSpeed);
                            myVal.tags[18] = (byte) MathUtil.toInt(pushX);
                            myVal.tags[19] = (byte) MathUtil.toInt(pushY);
                            myVal.indices[2] = 1000;
                            myVal.offsets[4] = 0;
                        }
                        break;
                    case 16:
                        if (myVal.tags[1] <= 0) {
                            int damage = stats[weapon][2];
                            myVal.offsets[0] -= damage;
                            myVal.tags[1] = reloadTime;
                        }
                        // falls through
                    case 13: {
                        // Type 16 reaches this case through the fall-through, so it also loses
                        // offsets[1] on every hit, cooldown or not.
                        int damage = stats[weapon][2];
                        myVal.offsets[1] -= damage;
                        break;
                    }
                    default:
                        break;
                }

                // weapon 2 passes through the units it hits
                if (weapon != 2) {
                    attacker.remove(shot);
                    return;
                }
            }
        }

        // Only shots not stopped above are repositioned and animated.
        placeSprite(shot, depth);
        shot.loopFrame();
    }

    /**
     * Knocks back and damages the player and the units and objects within range of the source.
     */
    private static void aimAtPlayer(Sprite source, int damage, int range, byte flags) {
        // The player is affected only when flag (3, 1) is set, enabledFlags[0] is false and the
        // player is within range.
        if (GameUtils.hasFlag(3, 1) && !player.enabledFlags[0] && Level.touches(source, range, player, 4)) {
            int fixedDamage = MathUtil.toFixed(damage);
            Sprite target;
            int dx = (target = player).posX - source.posX;
            int dy = target.posY - source.posY;
            int distanceSq = dx * dx + dy * dy;
            int dirX = MathUtil.div(MathUtil.toFixed(dx), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
            int dirY = MathUtil.div(MathUtil.toFixed(dy), MathUtil.sqrt(MathUtil.toFixed(distanceSq)));
            target.indices[0] = dirX;
            target.indices[1] = dirY;
            int pushX = MathUtil.mul(fixedDamage, dirX);
            int pushY = MathUtil.mul(fixedDamage, dirY);
            // Knockback strength is divided by aimX in fixed point, so a larger aimX gives a
            // smaller push.
            int speed = MathUtil.toFixed(aimX);
            pushX = MathUtil.div(pushX, speed);
            pushY = MathUtil.div(pushY, speed);
            target.tags[18] = (byte) MathUtil.toInt(pushX);
            target.tags[19] = (byte) MathUtil.toInt(pushY);
            target.tags[17] = 0;
            target.indices[2] = 1000;
            // The hit animation follows the player's facing. Any facing outside 0..3 keeps the
            // current animation.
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

            // toInt of toFixed returns the original damage, so this subtracts damage from
            // offsets[1].
            target.offsets[1] -= MathUtil.toInt(fixedDamage);
        }

        // The source never damages itself. Units take this damage only when flag (3, 2) is set.
        if (GameUtils.hasFlag(3, 2)) {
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
                            int speed = MathUtil.toFixed(aimX);
                            pushX = MathUtil.div(pushX, speed);
                            pushY = MathUtil.div(pushY, speed);
                            unit.tags[18] = (byte) MathUtil.toInt(pushX);
                            unit.tags[19] = (byte) MathUtil.toInt(pushY);
                            unit.tags[17] = 0;
                            unit.indices[2] = 1000;

                            // The unit's hit animation is chosen from the player's facing, not
                            // from the push direction.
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
                            // Type 13 loses offsets[1] with no knockback and no cooldown.
                            unit.offsets[1] -= damage;
                            break;
                        case 16:
                            if (unit.tags[1] <= 0) {
                                unit.offsets[0] -= MathUtil.toInt(fixedDamage);
                                unit.tags[1] = reloadTime;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            for (int i = Level.groups[7].length; --i >= 0; ) {
                Sprite unit = Level.groups[7][i];

                if (source != unit) {
                    switch (unit.spriteType) {
                        case 18:
                        case 22:
                            if (Level.touches(source, range, unit, 4)) {
                                // tags[0] is a byte, so subtracting a large damage can wrap
                                // around.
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
     * Sets the sprite's strength in offsets[0] from its current animation. The listed animations
     * get 60 or 50, all others 100. Sprite types other than 0 and 3 are left unchanged.
     */
    private static void setUnitHealth(Sprite sprite) {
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
}
