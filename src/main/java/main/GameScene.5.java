package main;

import unnamed.AnimationTimer;
import unnamed.FixedMath;

public final class GameScene implements unnamed.SceneConstants, GameScreen {
    // Direction sector bounds, 22.5 degrees either side of the main axes
    private static final int angleMaxLeft = FixedMath.cos(FixedMath.toFixed(360) - FixedMath.divide(FixedMath.toFixed(45), FixedMath.toFixed(2)));
    private static final int angleDiagPos = FixedMath.cos(FixedMath.divide(FixedMath.toFixed(45), FixedMath.toFixed(2)));
    private static final int angleLeftEdge = FixedMath.cos(FixedMath.toFixed(270) + FixedMath.divide(FixedMath.toFixed(45), FixedMath.toFixed(2)));
    private static final int angleLowRight = FixedMath.cos(FixedMath.toFixed(90) - FixedMath.divide(FixedMath.toFixed(45), FixedMath.toFixed(2)));
    private static final int angleLeftCeil = FixedMath.sin(FixedMath.toFixed(270) + FixedMath.divide(FixedMath.toFixed(45), FixedMath.toFixed(2)));
    private static final int angleLeftFloor = FixedMath.sin(FixedMath.toFixed(270) - FixedMath.divide(FixedMath.toFixed(45), FixedMath.toFixed(2)));
    private static unnamed.Sprite[] bossParts;
    private static boolean loaded;
    private static unnamed.TileMap tileMap;
    private static unnamed.Level attacker;
    private static unnamed.Sprite player;
    private unnamed.Sprite serverSprite;
    public static int difficulty = 3;
    public static short stage;
    public static int score = 0;
    public static short combo;
    public static short hitCount;
    public static short killCount;
    public static short bonusCount;
    public static short level;
    public static short experience;
    public static byte bossDamageA;
    public static byte gameMode;
    public static byte menuIndex;
    static byte aimX;
    static byte aimY;

    // Turns the unit to face its parent, picking the animation for the matching direction sector
    private static void steerToward(int unitIndex, unnamed.Sprite unit, byte[] anims) {
        if (unit.parent == null) return;
        int dx = unit.parent.posX - unit.posX;
        // Both Y values are shifted by the same 25, so the offset cancels and dy is simply the
        // vertical distance between parent and unit.
        int dy = unit.parent.posY - 25 - (unit.posY - 25);
        int distSq = dx * dx + dy * dy;
        // Comparing squared distances avoids a square root; a parent 500 or more units away leaves
        // the unit's animation and facing unchanged.
        if (distSq >= 500 * 500) return;

        // Dividing by the length gives the unit direction vector, so angleX and angleY are its
        // cosine and sine in fixed point. distSq is never zero here only when the positions
        // differ; equal positions pass a zero length to the divide.
        int angleX = FixedMath.divide(FixedMath.toFixed(dx), FixedMath.sqrt(FixedMath.toFixed(distSq)));
        int angleY = FixedMath.divide(FixedMath.toFixed(dy), FixedMath.sqrt(FixedMath.toFixed(distSq)));

        // The branches test the direction against sector bounds in order, so a direction on a
        // shared bound goes to the first branch that accepts it. A direction outside every sector
        // sets no animation and keeps the previous facing.
        if (angleX > angleMaxLeft && angleX <= angleDiagPos) {
            // anims needs at least eight entries, two per sector, chosen by the sign of the other
            // axis. flags records the facing that applySweepLimit and applyRangeLimit read back.
            if (dy >= 0) { unit.setAnimation(anims[0], 0); unit.flags = 3; }
            else         { unit.setAnimation(anims[1], 0); unit.flags = 2; }
        } else if (angleY >= angleLeftFloor && angleY <= angleLeftCeil) {
            if (dx >= 0) { unit.setAnimation(anims[2], 0); unit.flags = 0; }
            else         { unit.setAnimation(anims[3], 0); unit.flags = 1; }
        } else if (angleX >= angleLeftEdge && angleX <= angleMaxLeft) {
            if (dy >= 0) { unit.setAnimation(anims[4], 0); unit.flags = 1; }
            else         { unit.setAnimation(anims[5], 0); unit.flags = 1; }
        } else if (angleX > angleDiagPos && angleX <= angleLowRight) {
            if (dy >= 0) { unit.setAnimation(anims[6], 0); unit.flags = 0; }
            else         { unit.setAnimation(anims[7], 0); unit.flags = 0; }
        }
    }

    private final boolean sweepCollide(unnamed.Sprite mover, unnamed.Sprite target) {
        // A stationary mover can't sweep into anything, so it never reports contact.
        if (mover.velocityX == 0 && mover.velocityY == 0) return false;
        // tags 21 to 24 hold the mover's box edges relative to its position: left, right, top,
        // bottom.
        int moverLeft  = mover.tags[21] + mover.posX;
        int moverRight = mover.tags[22] + mover.posX;
        int moverTop   = mover.tags[23] + mover.posY;
        int moverBot   = mover.tags[24] + mover.posY;

        int tLeft   = target.posX + target.getMinX(1);
        int tRight  = tLeft + target.getWidth(1);
        int tTop    = target.posY + target.getMinY(1);
        int tBot    = tTop + target.getHeight(1);

        // Horizontal blocking only applies when the vertical spans overlap, so the mover is level
        // with the target.
        if (moverTop < tBot && moverBot > tTop) {
            if (mover.velocityX > 0 && moverRight <= tLeft) {
                int proj = tLeft - moverRight;
                // Velocity is clamped to the gap so the mover stops flush against the target. For
                // example a gap of 2 with velocityX 5 leaves velocityX at 2.
                mover.velocityX = (proj < mover.velocityX) ? proj : mover.velocityX;
                // A zero gap means the boxes already touch. tags[4] records the contact side (4
                // right, 3 left, 2 down, 1 up), and children[0] records the target touched.
                if (proj == 0) { mover.tags[4] = 4; mover.children[0] = target; return true; }
            }
            if (mover.velocityX < 0 && moverLeft >= tRight) {
                int proj = tRight - moverLeft;
                mover.velocityX = (proj > mover.velocityX) ? proj : mover.velocityX;
                if (proj == 0) { mover.tags[4] = 3; mover.children[0] = target; return true; }
            }
        }
        // Vertical blocking only applies when the horizontal spans overlap.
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

        // The diagonal cases handle a mover approaching a corner, where neither span overlaps.
        // Both axes are clamped only when both gaps are shorter than the step, so a step that
        // passes the corner on one axis goes on unchanged. These cases return true even when
        // nothing is clamped.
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
     * This runs only when the mover sits exactly on the target's corner with both gaps at zero. It
     * then pushes the mover along its facing at speed tags[1], so it slides past the corner
     * instead of sticking to it.
     */
    private static void applySweepLimit(int projX, int projY, unnamed.Sprite mover) {
        if (projX != 0 || projY != 0) return;
        // The switch uses the flags that steerToward set: 0 for +X, 1 for -X, 2 for -Y and 3 for
        // +Y.
        switch (mover.flags) {
            case 0: mover.velocityX = mover.tags[1]; break;
            case 1: mover.velocityX = -mover.tags[1]; break;
            case 2: mover.velocityY = -mover.tags[1]; break;
            case 3: mover.velocityY = mover.tags[1]; break;
        }
    }

    // Like sweepCollide, but slides the mover off the target's corners when it touches near an edge
    private final boolean sweepCollideWithRange(unnamed.Sprite mover, unnamed.Sprite target, int inset, int lockRange) {
        if (mover.velocityX == 0 && mover.velocityY == 0) return false;
        int moverLeft  = mover.tags[21] + mover.posX;
        int moverRight = mover.tags[22] + mover.posX;
        int moverTop   = mover.tags[23] + mover.posY;
        int moverBot   = mover.tags[24] + mover.posY;
        int tLeft      = target.posX + target.getMinX(1);
        int tRight     = tLeft + target.getWidth(1);
        int tTop       = target.posY + target.getMinY(1);
        int tBot       = tTop + target.getHeight(1);
        // midX and midY are the centre of the mover's box. They are used to tell whether it
        // touched near an end of the target's edge.
        int midX       = moverLeft + (moverRight - moverLeft >> 1);
        int midY       = moverTop + (moverBot - moverTop >> 1);

        int projX, projY;
        if (moverTop < tBot && moverBot > tTop) {
            if (mover.velocityX > 0 && moverRight <= tLeft) {
                projX = tLeft - moverRight;
                mover.velocityX = (projX < mover.velocityX) ? projX : mover.velocityX;
                if (projX == 0) {
                    mover.tags[4] = 4;
                    // avail is the edge length divided by lockRange. For example, an edge 30 long
                    // with lockRange 3 gives 10 at each end. When the mover's centre is within
                    // that band it gets a sideways velocity of 3 toward the nearer corner, so it
                    // slides around. lockRange must not be zero.
                    int avail = FixedMath.divide(FixedMath.toFixed(tBot - tTop), FixedMath.toFixed(lockRange));
                    // When the edge is shorter than twice avail, both tests can pass, and the
                    // later one wins.
                    if (FixedMath.toFixed(midY) < FixedMath.toFixed(tTop) + avail) mover.velocityY = -3;
                    if (FixedMath.toFixed(midY) > FixedMath.toFixed(tBot) - avail) mover.velocityY = 3;
                    return true;
                }
            }
            if (mover.velocityX < 0 && moverLeft >= tRight) {
                projX = tRight - moverLeft;
                mover.velocityX = (projX > mover.velocityX) ? projX : mover.velocityX;
                if (projX == 0) {
                    mover.tags[4] = 3;
                    int avail = FixedMath.divide(FixedMath.toFixed(tBot - tTop), FixedMath.toFixed(lockRange));
                    if (FixedMath.toFixed(midY) < FixedMath.toFixed(tTop) + avail) mover.velocityY = -3;
                    if (FixedMath.toFixed(midY) > FixedMath.toFixed(tBot) - avail) mover.velocityY = 3;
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
                    int avail = FixedMath.divide(FixedMath.toFixed(tRight - tLeft), FixedMath.toFixed(lockRange));
                    if (FixedMath.toFixed(midX) < FixedMath.toFixed(tLeft) + avail) mover.velocityX = -3;
                    if (FixedMath.toFixed(midX) > FixedMath.toFixed(tRight) - avail) mover.velocityX = 3;
                    return true;
                }
            }
            if (mover.velocityY < 0 && moverTop >= tBot) {
                projY = tBot - moverTop;
                mover.velocityY = (projY > mover.velocityY) ? projY : mover.velocityY;
                if (projY == 0) {
                    mover.tags[4] = 1;
                    int avail = FixedMath.divide(FixedMath.toFixed(tRight - tLeft), FixedMath.toFixed(lockRange));
                    if (FixedMath.toFixed(midX) < FixedMath.toFixed(tLeft) + avail) mover.velocityX = -3;
                    if (FixedMath.toFixed(midX) > FixedMath.toFixed(tRight) - avail) mover.velocityX = 3;
                    return true;
                }
            }
        }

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
     * This does the same as applySweepLimit and keeps the same flags convention, for the ranged
     * sweep.
     */
    private static void applyRangeLimit(int projX, int projY, unnamed.Sprite mover) {
        if (projX != 0 || projY != 0) return;
        switch (mover.flags) {
            case 0: mover.velocityX = mover.tags[1]; break;
            case 1: mover.velocityX = -mover.tags[1]; break;
            case 2: mover.velocityY = -mover.tags[1]; break;
            case 3: mover.velocityY = mover.tags[1]; break;
        }
    }

    private static boolean isAttackable(unnamed.Sprite unit) {
        // Units playing animation 11, 3, 19 or 27 count as not attackable.
        return unit.animation != 11 && unit.animation != 3 && unit.animation != 19 && unit.animation != 27;
    }

    private static void setWalkFrame(unnamed.Sprite stuff) {
        // Sprites of type 13 keep their current animation.
        if (stuff.spriteType == 13) return;
        switch (stuff.animation) {
            // Each group of current animations maps to one walk animation, 28 to 31. Animations
            // not listed are left unchanged.
            case 8: case 9: case 10: case 11: case 23: case 24:
                stuff.setAnimation(28, 0); break;
            case 4: case 5: case 6: case 7: case 21: case 22:
                stuff.setAnimation(30, 0); break;
            case 12: case 13: case 14: case 15: case 19: case 25:
                stuff.setAnimation(29, 0); break;
            case 0: case 1: case 2: case 3: case 17: case 16: case 40: case 41: case 42:
                stuff.setAnimation(28, 0); break;
            case 18:
                stuff.setAnimation(29, 0); break;
            case 20: case 27:
                stuff.setAnimation(31, 0); break;
            case 26:
                stuff.setAnimation(30, 0); break;
        }
    }

    private static void setAttackFrame(unnamed.Sprite stuff) {
        switch (stuff.animation) {
            // Each group maps to one attack animation, 24 to 27. Animations not listed are left
            // unchanged.
            case 8: case 9: case 10: case 11: case 23: case 38:
                stuff.setAnimation(24, 0); break;
            case 4: case 5: case 6: case 7: case 21: case 37:
                stuff.setAnimation(26, 0); break;
            case 12: case 13: case 14: case 15: case 19: case 39:
                stuff.setAnimation(25, 0); break;
            case 0: case 1: case 2: case 3: case 17: case 16: case 40: case 41: case 42: case 36: case 43:
                stuff.setAnimation(24, 0); break;
            case 18:
                stuff.setAnimation(25, 0); break;
            case 20:
                stuff.setAnimation(27, 0); break;
            case 22:
                stuff.setAnimation(26, 0); break;
        }
    }

    private void processProjectiles() {
        int count = unnamed.Level.layers[1].length;
        // Iterating from the end means removing the current sprite can't skip the ones still to
        // visit.
        while (--count >= 0) {
            unnamed.Sprite proj = unnamed.Level.layers[1][count];
            switch (proj.spriteType) {
                case 12: {
                    proj.loopFrame();
                    if (unnamed.Collision.rectsIntersect(
                            proj.posX + proj.offsets[1], proj.posY + proj.offsets[3],
                            proj.offsets[2] - proj.offsets[1], proj.offsets[0] - proj.offsets[3],
                            player.posX + player.getMinX(1), player.posY + player.getMinY(1),
                            player.getWidth(1), player.getHeight(1))) {
                        // This builds a string and then discards it, so it has no effect on the
                        // game.
                        new StringBuffer("当前过关精灵类型为:").append(proj.animation).toString();
                        switch (proj.animation) {
                            case 0: {
                                // Type 0 only advances when serverSprite is in animation 0 or 1.
                                switch (serverSprite.animation) {
                                    case 0: case 1:
                                        advanceTick();
                                        break;
                                }
                                break;
                            }
                            case 1:
                            case 2:
                                // Type 1 only triggers once layer 5 is empty
                                if (proj.animation != 1 || unnamed.Level.layers[5].length == 0)
                                    advanceTick();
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

    private void updateEnemies() {
        int count = unnamed.Level.layers[6].length;
        while (--count >= 0) {
            unnamed.Sprite unit = unnamed.Level.layers[6][count];
            switch (unit.spriteType) {
                case 9: {
                    // advanceFrame returning true ends the type 9 unit. It spawns a type 10 sprite
                    // at its spot, aims using experience and level, and removes the unit. The
                    // placeSprite call below still runs on the removed unit.
                    if (unit.advanceFrame()) {
                        unnamed.Sprite spawn = createFlag(10, unit.posX, unit.posY, (byte) 4);
                        spawn.setAnimation(1, 0);
                        aimAtPlayer(unit, experience, level, (byte) 3);
                        attacker.removeSprite(unit);
                    }
                    placeSprite(unit, unit.tags[0]);
                    break;
                }
                case 4: {
                    if (!isInView(unit)) {
                        attacker.removeSprite(unit);
                        break;
                    }
                    unit.loopFrame();
                    boolean carried = false;
                    int otherIndex = unnamed.Level.layers[0].length;
                    while (--otherIndex >= 0) {
                        unnamed.Sprite enemy = unnamed.Level.layers[0][otherIndex];
                        // A projectile is absorbed by the first layer 0 sprite whose box holds its
                        // point and whose offsets[0] is at least its own.
                        if (unit.offsets[0] <= enemy.offsets[0]
                                && AnimationTimer.containsPoint(
                                unit.posX, unit.posY,
                                enemy.posX + enemy.getMinX(1), enemy.posY + enemy.getMinY(1),
                                enemy.getWidth(1), enemy.getHeight(1))) {
                            attacker.removeSprite(unit);
                            carried = true;
                            break;
                        }
                    }
                    if (!carried) {
                        unnamed.Sprite hero = player;
                        int hx = unit.posX, hy = unit.posY;
                        int tx = hero.posX + hero.getMinX(1), ty = hero.posY + hero.getMinY(1);
                        int tw = hero.getWidth(1), th = hero.getHeight(1);
                        // The parent's tags[20] picks a palette row. The row's column 1 is the
                        // placement value, column 5 the drop per frame in offsets[0], column 2 the
                        // damage and column 3 the range limit.
                        byte t = unit.children[0].tags[20];
                        int ox = unnamed.SceneConstants.palette[t][1];
                        int oy = unnamed.SceneConstants.palette[t][5];
                        placeSprite(unit, ox);
                        unit.offsets[0] -= oy;
                        // The player is hit only when enabledFlags[0] is false, health offsets[1]
                        // is not negative, the projectile's offsets[0] is not above the player's,
                        // and its point lies in the player's box.
                        if (!hero.enabledFlags[0]
                                && hero.offsets[1] >= 0
                                && unit.offsets[0] <= hero.offsets[0]
                                && AnimationTimer.containsPoint(hx, hy, tx, ty, tw, th)) {
                            int dmg = unnamed.SceneConstants.palette[t][2];
                            hero.offsets[1] -= dmg;
                            // tags[17] is reset on every hit.
                            hero.tags[17] = 0;
                            if (hero.spriteType == 0) {
                                // The hurt animation follows the facing in flags. These are the
                                // same animations, 36 to 39, that setAttackFrame maps to 24 to 26.
                                switch (hero.flags) {
                                    case 0: hero.setAnimation(39, 0); break;
                                    case 1: hero.setAnimation(38, 0); break;
                                    case 2: hero.setAnimation(37, 0); break;
                                    case 3: hero.setAnimation(36, 0); break;
                                }
                            }
                            attacker.removeSprite(unit);
                        } else {
                            int limit = unnamed.SceneConstants.palette[t][3];
                            // Keep the unit only while it stays in view, alive, within range and over a tile
                            if (!(isInView(unit) && unit.offsets[0] > 0 && unit.indices[4] <= limit
                                    && tileMap.getTileType(unit.posX, unit.posY) != 0)) {
                                attacker.removeSprite(unit);
                            }
                        }
                    }
                    break;
                }
            }
        }
        if (loaded) {
            int angle = 0;
            // Each boss part gets a direction 15 degrees further round, at one eighth of
            // fixed-point unit speed. bossParts needs at least six entries, since index 5 is read
            // below.
            for (int i = 0; i < bossParts.length; i++, angle += 15) {
                bossParts[i].velocityX = FixedMath.sin(FixedMath.toFixed(angle)) >> 3;
                bossParts[i].velocityY = FixedMath.cos(FixedMath.toFixed(angle)) >> 3;
                bossParts[i].applyVelocity();
            }
            // Once part 5 falls two screen heights below the view's top, the whole debris effect
            // stops and is hidden.
            if (bossParts[5].posY > unnamed.TileMap.viewY + (unnamed.TileMap.screenHeight << 1)) {
                loaded = false;
                for (int i = 0; i < bossParts.length; i++)
                    bossParts[i].visible = false;
            }
        }
    }
}
