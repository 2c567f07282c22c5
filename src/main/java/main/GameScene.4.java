package main;

import unnamed.Collision;
import unnamed.GameUtils;
import unnamed.Level;
import unnamed.MathUtil;
import unnamed.SceneConstants;
import unnamed.Sprite;
import unnamed.TileMap;

public final class GameScene implements SceneConstants, GameScreen {
    public static int difficulty = 3;
    private static TileMap tileMap;
    private static Level level;
    private static Sprite player;
    public static int score = 0;
    private static byte bossPhase;
    private static byte nextBossPhase;
    private static Sprite[] bossEffects;
    private static boolean bossEffectsActive;
    public static byte bossAttackDelay;
    public static short stage;
    public static short playerMaxHp;
    public static byte lives;
    public static byte stageIndex;
    public static byte combo;
    public static short maxHp;
    public static short cooldown;
    public static short alertY;
    public static short alertX;
    public static short spawnY;
    public static short armor;
    static byte aimX;
    static byte aimY;
    public static int chaseRange;
    public static int[][] stats = new int[6][11];
    private static boolean chargeReady;
    static byte attackFrameDelay;
    static byte attackRepeatCount;
    static byte idleAttackDelay;
    // Direction sector bounds, each offset by half of a 45 degree step
    private static final int angleMaxLeft = MathUtil.roundDown(MathUtil.toFixed(360) - MathUtil.divFixed(MathUtil.toFixed(45), MathUtil.toFixed(2)));
    private static final int angleDiagPos = MathUtil.roundDown(MathUtil.divFixed(MathUtil.toFixed(45), MathUtil.toFixed(2)));
    private static final int angleLeftEdge = MathUtil.roundDown(MathUtil.toFixed(270) + MathUtil.divFixed(MathUtil.toFixed(45), MathUtil.toFixed(2)));
    private static final int angleLowRight = MathUtil.roundDown(MathUtil.toFixed(90) - MathUtil.divFixed(MathUtil.toFixed(45), MathUtil.toFixed(2)));
    private static final int angleLeftCeil = MathUtil.roundUp(MathUtil.toFixed(270) + MathUtil.divFixed(MathUtil.toFixed(45), MathUtil.toFixed(2)));
    private static final int angleLeftFloor = MathUtil.roundUp(MathUtil.toFixed(270) - MathUtil.divFixed(MathUtil.toFixed(45), MathUtil.toFixed(2)));
    static short attackRange;
    private static byte[] attackAnimations = { 17, 21, 19, 23, 16, 22, 18, 20 };

    private void updateChase(final Sprite s) {
        // Only sprites whose offsets[1] is not negative are updated. While offsets[4] is positive,
        // knockback runs instead of chasing and is counted down one per frame.
        if (s.offsets[1] >= 0) {
            if (s.offsets[4] <= 0) {
                // When the player's enabledFlags[1] is set, the sprite drops back to the walk
                // animation that matches its facing and its chase state is cleared.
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
                    // tags[8] is written outside the null check above, so tags must not be null at
                    // this point.
                    s.tags[8] = 0;
                } else {
                    final int range = chaseRange;
                    final int dx = player.posX - s.posX;
                    // Both positions are shifted up by the same 25, so the shift cancels and dy is
                    // simply the difference in posY.
                    final int dy = player.posY - 25 - (s.posY - 25);
                    final int distSq = dx * dx + dy * dy;
                    // Squared distances are compared, so no square root is taken here. chaseRange
                    // must stay small enough that range * range and distSq fit in an int.
                    if (distSq < range * range) {
                        // Lock on only when no chase bits are set yet, so an existing target is
                        // not replaced every frame.
                        if (s.tags[8] == 0) {
                            s.parent = player;
                            s.tags[8] |= 0x1;
                        }
                        if ((s.tags[8] & 0x1) != 0x0) {
                            final Sprite[] obstacles = Level.spriteGroups[0];
                            boolean blocked = false;
                            // Scans group 0 from the last element down and stops at the first
                            // overlapping box. One hit is enough to count as blocked.
                            for (int i = obstacles.length; --i >= 0; ) {
                                final Sprite obstacle = obstacles[i];
                                final int boxX = obstacle.getMinX(2);
                                final int boxY = obstacle.getMinY(2);
                                final int boxW = obstacle.getWidth(2);
                                final int boxH = obstacle.getHeight(2);
                                // Box offsets are relative to the obstacle, so the obstacle
                                // position is added before the overlap test.
                                if (Collision.overlaps(s.posX, s.posY, boxX + obstacle.posX, boxY + obstacle.posY, boxW, boxH)) {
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
                updateKnockback(s);
                s.offsets[4]--;
            }
            updateStatus(s);
            // tags[20] selects a palette row. Column 0 is used as the frame delay for attacks, and
            // column 4 as the spread of the shot angle.
            final byte unitIndex = s.tags[20];
            final byte aniSpeed = (byte) SceneConstants.palette[unitIndex][0];
            switch (s.animation) {
                case 0:
                case 4:
                case 8:
                case 12: {
                    // The walk animations map to a facing: 0 to 3, 4 to 2, 8 to 1 and 12 to 0.
                    // Every other switch on flags relies on this same mapping.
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
                        s.tags[9] = aniSpeed;
                        // Priming tags[9] with aniSpeed lets the first attack frame advance right
                        // away instead of waiting a full delay.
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
                    // The post-increment compares the old value, so the attack retriggers after
                    // idleAttackDelay + 1 idle frames, and the counter resets either way.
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
                    // tags[10] is held at attackFrameDelay once it is reached, so this branch runs
                    // on every later frame until an attack cycle ends.
                    if (s.tags[10]++ == attackFrameDelay) {
                        s.tags[10] = attackFrameDelay;
                        if (s.frameIndex == 0 && s.tags[9] == 0) {
                            steerToward(500, s, attackAnimations);
                            // After attackRepeatCount shots, a sprite with no target drops it and
                            // walks. A sprite that still has a target only leaves the attack when
                            // blocked (enabledFlags[4]).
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
                        // tags[9] counts frames up to aniSpeed and is clamped there. It resets
                        // only when advanceFrame reports the end of the animation, which is the
                        // moment a shot is fired.
                        if (s.tags[9]++ == aniSpeed) {
                            s.tags[9] = aniSpeed;
                            if (s.advanceFrame()) {
                                s.tags[9] = 0;
                                final byte shotIndex = s.tags[20];
                                final int spread = SceneConstants.palette[shotIndex][4];
                                // The angle of each shot is its base direction plus a random value
                                // in [-spread, spread]. For example, spread 10 on animation 18
                                // gives 35 to 55 degrees.
                                final int randDir = GameUtils.randomRange(-spread, spread);
                                // Each attack animation 16 to 23 fires from its own muzzle offset.
                                // The base angle rises in 45 degree steps, from 315 on animation
                                // 16 to 270 on animation 23.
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
                    steerToward(500, s, attackAnimations);
                    return;
                }
                case 24:
                case 25:
                case 26:
                case 27: {
                    if (s.offsets[4] <= 0) {
                        s.velocityX = 0;
                        s.velocityY = 0;
                        s.loopFrame();
                        // The hit reaction lasts 8 frames, and only the first 4 frames push the
                        // sprite. Facing 0 breaks out instead of returning, so the animation
                        // switch below still runs that frame.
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
                            // The push power falls by 100 each frame and is clamped at zero, so
                            // the push slows to a stop.
                            s.indices[2] -= 100;
                            final int power = s.indices[2];
                            final int mSpeed = (s.indices[2] <= 0) ? 0 : MathUtil.max(0, power);
                            final byte sx = s.tags[18];
                            final byte sy = s.tags[19];
                            // The speed is scaled by the length of the (tags[18], tags[19])
                            // vector, and the direction is taken from indices[0] and indices[1].
                            final int tempOut = MathUtil.sqrtFixed(MathUtil.toFixed(sx * sx + sy * sy));
                            final int pushX = MathUtil.mulFixed(MathUtil.mulFixed(tempOut, mSpeed), s.indices[0]);
                            final int pushY = MathUtil.mulFixed(MathUtil.mulFixed(tempOut, mSpeed), s.indices[1]);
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
                case 40:
                case 41: {
                    s.loopFrame();
                    if (s.parent != null) {
                        s.setAnimation(0, 0);
                        return;
                    }
                    break;
                }
                case 42: {
                    // A patrol between indices[3] and indices[3] + indices[5] at speed indices[9].
                    // The sprite turns at each edge, and flags tracks the direction: 0 is right
                    // with flipX set, 1 is left.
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
                    // Collision is resolved after the velocity is chosen, so a tile can still stop
                    // the patrol.
                    tileMap.resolveCollision(s);
                    break;
                }
            }
        }
    }

    private void updateAttack(final Sprite s) {
        s.loopFrame();
        final Sprite u = player;
        // A health of zero or less skips straight to the removal countdown below.
        if (s.offsets[1] > 0) {
            switch (s.animation) {
                case 0: {
                    // Stays idle until the player enters the trigger rectangle indices[3..6], then
                    // switches to homing.
                    if (Collision.overlaps(u.posX, u.posY, s.indices[3], s.indices[4], s.indices[5], s.indices[6])) {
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
                        // Within 2 pixels (distSq <= 4) homing stops for good. Stopping here also
                        // keeps the division below from dividing by a zero length.
                        if (distSq <= 4) {
                            s.enabledFlags[5] = true;
                            s.velocityX = 0;
                            s.velocityY = 0;
                            return;
                        }
                        // The unit direction in fixed point is dx / sqrt(distSq). For example, dx
                        // 30 and dy 40 give (0.6, 0.8) times the speed.
                        final int dirToPlayerX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distSq)));
                        final int dirToPlayerY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distSq)));
                        s.velocityX = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(speed), dirToPlayerX));
                        s.velocityY = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(speed), dirToPlayerY));
                        break;
                    }
                    s.velocityX = 0;
                    s.velocityY = 0;
                    // indices[8] counts frames after homing stops. On the tenth frame an effect
                    // and a reward are spawned and the sprite is removed.
                    if (++s.indices[8] >= 10) {
                        spawnEffect(10, s.posX, s.posY, (byte) 4);
                        spawnReward(s, armor, spawnY, (byte) 3);
                        level.remove(s);
                        return;
                    }
                    return;
                }
            }
            return;
        }
        s.velocityX = 0;
        s.velocityY = 0;
        if (++s.indices[8] >= 10) {
            spawnEffect(10, s.posX, s.posY, (byte) 4);
            spawnReward(s, armor, spawnY, (byte) 3);
            level.remove(s);
        }
    }

    private void avoidOthers(final Sprite s) {
        // Sprites of type 13 never collide with neighbours here.
        if (s.spriteType == 13) {
            return;
        }
        if (s.tags[2] == 0) {
            // Only type 6 sprites in group 1 are swept against, while every sprite in group 0 is
            // swept against.
            final Sprite[] neighbors = Level.spriteGroups[1];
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
            final Sprite[] others = Level.spriteGroups[0];
            int j = others.length;
            while (--j >= 0) {
                sweepCollide(s, others[j]);
            }
        }
    }

    private void chooseTarget(final Sprite s) {
        // Targeting runs only while this key mask is held.
        if (Game.isKeyPressed(262176)) {
            final Sprite[] players = Level.spriteGroups[5];
            if (players.length != 0) {
                int i = players.length;
                while (--i >= 0) {
                    final Sprite p = players[i];
                    if (!p.enabledFlags[1]) {
                        final int dx = p.posX - s.posX;
                        final int dy = p.posY - 25 - (s.posY - 25);
                        final int distSq = dx * dx + dy * dy;
                        // Takes the first candidate in range, scanning from the end of the group.
                        // The break statements below end the scan once a direction is chosen. A
                        // later candidate that is out of range clears parent again.
                        if (distSq < attackRange * attackRange && p.spriteType != 13) {
                            s.parent = p;
                            final int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distSq)));
                            final int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distSq)));
                            // The sector bounds come from MathUtil fixed-point values at half of a
                            // 45 degree step. They are compared against the unit vector
                            // components, so each branch picks one facing from the signs of dx and
                            // dy.
                            if (dirX > angleMaxLeft && dirX <= angleDiagPos) {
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
                            if (dirY >= angleLeftFloor && dirY <= angleLeftCeil) {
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
                            if (dirX >= angleLeftEdge && dirX <= angleMaxLeft) {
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
                            if (dirX > angleDiagPos && dirX <= angleLowRight) {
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
            final byte unitIndex = s.tags[20];
            // With no target, charge not ready, tags[9] not positive and a positive stats column
            // 8, the sprite plays the animation for its facing. Facing 3 breaks out instead of
            // returning, which has the same effect because the method ends there.
            if (!chargeReady && s.tags[9] <= 0 && stats[unitIndex][8] > 0 && s.parent == null) {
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
     * Restores full health and a 30 tick value in tags[16], and clears the down flags. Type 0
     * sprites return to animation 8.
     */
    public static void revivePlayer() {
        player.tags[16] = 30;
        player.tags[17] = 0;
        player.enabledFlags[1] = false;
        player.enabledFlags[3] = false;
        player.enabledFlags[2] = false;
        player.paletteId = 2;
        player.offsets[1] = playerMaxHp;
        switch (player.spriteType) {
            case 0: {
                player.setAnimation(8, 0);
                break;
            }
        }
        player.visible = true;
    }

    private void updateBoss(final Sprite s) {
        // The boss logic runs only while bossPhase has bit 8 set.
        if (GameUtils.hasFlag(bossPhase, 8)) {
            switch (s.animation) {
                case 0: {
                    // Negative health starts the death sequence, with tags[4] reused as its
                    // countdown.
                    if (s.offsets[0] < 0) {
                        s.tags[4] = bossAttackDelay;
                        s.setAnimation(4, 0);
                        return;
                    }
                    if (--s.tags[4] < 0) {
                        // Attack choice out of roll: below 30 picks attack 1, 30 to 59 picks
                        // attack 2, and the rest picks attack 3. The exact odds depend on whether
                        // randomRange includes its upper bound.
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
                case 1: {
                    if (s.advanceFrame()) {
                        final int targetX = player.posX;
                        final int targetY = player.posY;
                        // Attack 1 drops a sprite into group 9 at the player's position at the
                        // moment the animation ends.
                        Level.add(9, Sprite.create(17, targetX, targetY, (byte) 2));
                        s.tags[4] = bossAttackDelay;
                        s.setAnimation(0, 0);
                        return;
                    }
                    break;
                }
                case 2: {
                    if (s.advanceFrame()) {
                        bossEffectsActive = true;
                        // All boss effects share one x position, jittered by up to 20 pixels
                        // around a point 31 pixels left of the boss.
                        final int effectX = s.posX - 31 + GameUtils.randomRange(-20, 20);
                        for (int i = 0; i < bossEffects.length; ++i) {
                            bossEffects[i].posX = effectX;
                            bossEffects[i].posY = s.posY - 74;
                            bossEffects[i].setAnimation(1, 0);
                            bossEffects[i].visible = true;
                        }
                        s.tags[4] = bossAttackDelay;
                        s.setAnimation(0, 0);
                        return;
                    }
                    break;
                }
                case 3: {
                    if (s.advanceFrame()) {
                        final Sprite shot = spawnProjectile(15, s.posX - 31, s.posY - 74, (byte) 4);
                        shot.enabledFlags[0] = true;
                        shot.indices = new int[4];
                        // The aim is measured from the muzzle at (-31, -74) relative to the boss.
                        // The shot stores a velocity of 20 along that direction in indices[2..3]
                        // and the target point in indices[0..1]. If the player sits exactly on the
                        // muzzle, distSq is 0 and the length in the division is zero.
                        final int dx = player.posX - s.posX + 31;
                        final int dy = player.posY - s.posY + 74;
                        final int distSq = dx * dx + dy * dy;
                        final int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distSq)));
                        final int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distSq)));
                        shot.indices[2] = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(20), dirX));
                        shot.indices[3] = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(20), dirY));
                        shot.indices[0] = player.posX;
                        shot.indices[1] = player.posY;
                        shot.setAnimation(1, 0);
                        s.tags[4] = bossAttackDelay;
                        s.setAnimation(0, 0);
                        return;
                    }
                    break;
                }
                case 4: {
                    // Blink while the death countdown runs, then remove the boss
                    if (--s.tags[4] > 0) {
                        if (!TileMap.active) {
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
                        // The phase moves to the value queued in nextBossPhase. Resetting
                        // nextBossPhase to 8 means the next death returns to the bit 8 phase.
                        bossPhase = nextBossPhase;
                        nextBossPhase = 8;
                        level.remove(s);
                    }
                    s.loopFrame();
                    break;
                }
            }
        }
    }
}
