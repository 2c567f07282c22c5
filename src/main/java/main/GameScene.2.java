package main;

import unnamed.FixedMath;
import unnamed.GameConstants;
import unnamed.Geometry;
import unnamed.Shop;
import unnamed.TileMap;
import unnamed.Tools;
import unnamed.Unit;
import unnamed.UnitPool;

public final class GameScene implements GameConstants, Scene {
   /**
    * Difficulty doubles as the retry count. It is spent on each death and restored to 3 on a new
    * game.
    */
   public static int difficulty = 3;
   private byte phase = 0;
   /**
    * The ammo reserve per weapon, indexed by weapon slot. The reload takes a full magazine from
    * it.
    */
   private static short[] activeTimers = new short[6];
   private Shop menu;
   private int idleTicks;
   private static TileMap tileMap;
   private static UnitPool attacker;
   private static Unit player;
   public static int score = 0;
   private String[] texts;
   private int lineScroll;
   private static byte flags;
   private static byte defaultFlags;
   private static Unit bossMainHero;
   private int playerX;
   private int playerY;
   private int moveSpeed;
   private byte fadeLevel;
   private byte fadeStep;
   public static short enemyDamage;
   public static byte bossDamageA;
   public static byte bossDamageC;
   public static byte bossDamageD;
   public static short stage;
   public static byte lives;
   public static byte stage2;
   public static byte combo;
   private static byte comboCount;
   private static byte comboTimer;
   public static short maxHp;
   public static short cooldown;
   public static short alertY;
   public static short alertX;
   static byte aimX;
   static byte aimY;
   /**
    * The weapon table, one row per weapon. Column 0 is the fire delay, 4 the spread, 6 the
    * magazine size, 7 the reload time and 8 the rounds left. Columns 1, 3 and 5 feed updateWeapon.
    */
   public static int[][] stats = new int[6][11];
   private static boolean stageReady;
   private static short chargeTime;
   private static boolean chargeReady;
   public static short chargeRate;
   private static boolean firing;
   private static int[] laserBuffer;
   /**
    * This is static and only counts down here, so its value carries over between visits to state
    * 2.
    */
   private static byte resetTimer = 10;

   /**
    * Runs one frame of the scene. A pending task is handled first. While the game is paused, only
    * unpausing is checked. Otherwise the work depends on Game.state: 1 is play, 2 is the restart
    * countdown, 4 and 6 are scrolling text, 7 and 8 are menus, 9 is the game-over choice and 10 is
    * the reset confirmation.
    */
   public final void update() {
      // A value of -2 keeps waiting. A value of 0 finishes the task and clears it. A value of 1
      // resets the view and loads state 2. Any case that falls out of the switch still returns, so
      // a pending task always takes the whole frame.
      if (Game.pendingTask != null) {
         switch (Game.pollPendingTask()) {
            case -2:
               Game.finishPendingTask();
               return;
            case 0:
               Game.finishPendingTask();
               Game.pendingTask = null;
               break;
            case 1:
               TileMap.viewX = 0;
               TileMap.viewY = 0;
               Game.startLoading(2);
               return;
            default:
               break;
         }
         return;
      }
      if (Game.paused) {
         // While paused, the only check is for the key or the centre tap that unpauses.
         if (Game.isKeyPressed(-1) || Game.isTapped(TextLabel.ANCHOR_CENTER)) {
            Game.paused = false;
            return;
         }
      } else {
         switch (Game.state) {
            case 1: {
               // The menu and pause keys are ignored while the free camera flag is set.
               if (!Tools.hasFlag(flags, 1)) {
                  if (Game.isKeyPressed(65536)) {
                     Game.openMenu(2, 0, 0);
                     return;
                  }
                  if (Tools.menuKeyEnabled && Game.isKeyPressed(131072)) {
                     Game.setState(8);
                     return;
                  }
               }
               // point the camera at whatever the current mode follows
               switch (flags) {
                  case 1:
                     tileMap.focus(this.playerX, this.playerY, 12, 12);
                     break;
                  case 2:
                     tileMap.focus(player.posX, player.posY - 20, 25, 25);
                     break;
                  case 4:
                     tileMap.focus(((Unit) null).posX, ((Unit) null).posY - 20, 100, 100);
                     break;
                  case 8:
                     tileMap.focus(bossMainHero.posX, bossMainHero.posY, 12, 12);
                     break;
                  default:
                     break;
               }
               tileMap.updateView();

               int index = UnitPool.groups[3].length;
               while (--index >= 0) {
                  Unit unit = UnitPool.groups[3][index];
                  // Each axis is -1, 0 or 1. Holding both opposite keys cancels to 0.
                  int dx = (Game.isKeyDown(16400) ? -1 : 0) + (Game.isKeyDown(32832) ? 1 : 0);
                  int dy = (Game.isKeyDown(4100) ? -1 : 0) + (Game.isKeyDown(8448) ? 1 : 0);
                  // While item 4 is owned, every weapon's magazine is refilled every frame, and
                  // the reserve of the player's weapon is held at 300. This runs for each unit in
                  // the group, before the kind check.
                  if (Shop.isBought(4)) {
                     for (int slot = 0; slot < stats.length; slot++) {
                        stats[slot][8] = stats[slot][6];
                        stats[slot][9] = 9;
                        activeTimers[player.params[20]] = 300;
                     }
                  }
                  // Only units of kind 0 in group 3 take input and run the state machine below.
                  // The death check further down still runs for every unit in the group.
                  if (unit.kind != 0) {
                     continue;
                  }
                  // The player is steered only while the camera follows the player (flag 2) or the
                  // boss (flag 8). Under flag 1 the d-pad scrolls a free camera instead, and under
                  // flag 4 the unit is held still.
                  if (!Tools.hasFlag(flags, 2) && !Tools.hasFlag(flags, 8)) {
                     if (Tools.hasFlag(flags, 1)) {
                        // free camera: scroll with the d-pad, slower near the map edges
                        this.fadeLevel = (byte) dx;
                        this.fadeStep = (byte) dy;
                        if (dx == 0 && dy == 0) {
                           // moveSpeed counts down from 8 to 0 after the keys are released and
                           // stays at 0. The direction is already zero here, so the camera stops
                           // at once.
                           if (this.moveSpeed-- == 0) {
                              this.moveSpeed = 0;
                              this.fadeLevel = 0;
                              this.fadeStep = 0;
                           }
                        } else {
                           this.moveSpeed = 8;
                           int mapWidth = tileMap.columns * tileMap.tileWidth;
                           int mapHeight = tileMap.rows * tileMap.tileHeight;
                           int halfViewWidth = TileMap.viewWidth / 2;
                           int halfViewHeight = TileMap.viewHeight / 2;
                           // The camera scrolls at half speed (4 instead of 8) within half a view
                           // of any map edge. For example, with a view 240 wide, that is the first
                           // and last 120 pixels.
                           if (this.playerX < halfViewWidth) {
                              this.moveSpeed = 4;
                           }

                           if (this.playerY < halfViewHeight) {
                              this.moveSpeed = 4;
                           }

                           if (this.playerY > mapHeight - halfViewHeight) {
                              this.moveSpeed = 4;
                           }

                           if (this.playerX > mapWidth - halfViewWidth) {
                              this.moveSpeed = 4;
                           }
                        }

                        // In free camera mode the unit itself stays put, and only the camera point
                        // moves.
                        unit.x = 0;
                        unit.y = 0;
                        this.playerX += this.moveSpeed * this.fadeLevel;
                        this.playerY += this.moveSpeed * this.fadeStep;
                     } else if (Tools.hasFlag(flags, 4)) {
                        unit.x = 0;
                        unit.y = 0;
                     }
                  } else {
                     // params[1] is the per-frame walk step. The actions below may overwrite x and
                     // y for this frame.
                     unit.x = unit.params[1] * dx;
                     unit.y = unit.params[1] * dy;
                     setUnitHealth(unit);
                     // Item 3 keeps status[0] set permanently. Without it, status[0] is only set
                     // during the dash and finishing actions listed, and leaving them also clears
                     // params[2].
                     if (Shop.isBought(3)) {
                        unit.status[0] = true;
                     } else {
                        switch (unit.action) {
                           case 4:
                           case 5:
                           case 13:
                           case 14:
                           case 21:
                           case 22:
                           case 29:
                           case 30:
                              unit.status[0] = true;
                              break;
                           default:
                              unit.status[0] = false;
                              unit.params[2] = 0;
                              break;
                        }
                     }

                     // blink while recovering from a hit
                     if (unit.params[16] > 0) {
                        // params[16] counts the hit-recovery frames. Odd counts are visible, so
                        // the unit alternates every frame. At zero, visibility and status[0]
                        // return to their normal rule.
                        if (--unit.params[16] > 0) {
                           unit.visible = unit.params[16] % 2 != 0;
                           unit.status[0] = true;
                        } else {
                           unit.params[16] = 0;
                           unit.visible = true;
                           if (Shop.isBought(3)) {
                              unit.status[0] = true;
                           } else {
                              unit.status[0] = false;
                           }
                        }
                     }

                     switch (unit.action) {
                        case 0:
                        case 8:
                        case 16:
                        case 24:
                           unit.playLoop();
                           // a double tap starts a dash in that direction
                           Tools.recordInput(inputBit(4100), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_UP)) {
                              unit.setAction(13, 0);
                              break;
                           }

                           Tools.recordInput(inputBit(8448), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_DOWN)) {
                              unit.setAction(4, 0);
                              break;
                           }

                           Tools.recordInput(inputBit(16400), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_LEFT)) {
                              unit.setAction(29, 0);
                              break;
                           }

                           Tools.recordInput(inputBit(32832), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_RIGHT)) {
                              unit.setAction(21, 0);
                              break;
                           }

                           // These checks do not stop at the first match, so a later check
                           // overrides an earlier one. With a diagonal held, the vertical walk and
                           // facing win.
                           if (dx == 1) {
                              unit.setAction(17, 0);
                              unit.facing = 0;
                           }

                           if (dx == -1) {
                              unit.setAction(25, 0);
                              unit.facing = 1;
                           }

                           if (dy == 1) {
                              unit.setAction(1, 0);
                              unit.facing = 3;
                           }

                           if (dy == -1) {
                              unit.setAction(9, 0);
                              unit.facing = 2;
                           }

                           moveUnit(unit);
                           // The shot countdown keeps running while walking and is clamped at 0.
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }

                           checkIdleAction();
                           break;
                        case 1:
                           unit.playLoop();
                           if (dy == 0 && dx == 0) {
                              unit.setAction(0, 0);
                              unit.facing = 3;
                           }

                           if (dy == 0 && dx != 0) {
                              if (dx == 1) {
                                 unit.setAction(17, 0);
                                 unit.facing = 0;
                              } else {
                                 unit.setAction(25, 0);
                                 unit.facing = 1;
                              }
                           }

                           if (dy == -1) {
                              unit.setAction(9, 0);
                              unit.facing = 2;
                           }

                           moveUnit(unit);
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 2:
                           unit.x = unit.params[5] * dx;
                           unit.y = unit.params[5] * dy;
                           unit.playLoop();
                           if (unit.params[4] == 2) {
                              unit.params[4] = 0;
                              unit.frame = 0;
                              // comboCount is tested before it is incremented, so the fifth
                              // repeated push (when the count was 4) starts the finishing move and
                              // resets the count. comboTimer seeds the finisher's travel. On the
                              // vertical finishers it shrinks by 2 per frame change: 16, 14, 12
                              // and so on.
                              if (comboCount++ == 4) {
                                 comboCount = 0;
                                 unit.setAction(5, 0);
                                 comboTimer = 18;
                              }

                              // Letting go of the direction key breaks the chain, so the five
                              // pushes must come from a held key.
                              if (Game.isKeyReleased(8448)) {
                                 comboCount = 0;
                              }
                              break;
                           }

                           // With no input while in the pushing pose, the unit drops to that
                           // facing's pushing idle (32 to 35), not the normal idle.
                           if (dx == 0 && dy == 0) {
                              unit.setAction(32, 0);
                              unit.facing = 3;
                           }

                           if (dy == 0 && dx != 0) {
                              if (dx == 1) {
                                 unit.setAction(18, 0);
                                 unit.facing = 0;
                              } else {
                                 unit.setAction(26, 0);
                                 unit.facing = 1;
                              }
                           }

                           if (dy == -1) {
                              unit.setAction(10, 0);
                              unit.facing = 2;
                           }

                           moveUnit(unit);
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 3:
                        case 11:
                        case 19:
                        case 27: {
                           unit.x = 0;
                           unit.y = 0;
                           markTarget(unit.target);
                           Unit target = unit.target;
                           // the hit lands on the attack frame and knocks the target away from the player
                           if (target != null && unit.frame == 1) {
                              target.attributes[1] -= chargeRate;
                              createFlag(8, Tools.random(target.posX - 4, target.posX + 12),
                                    Tools.random(target.posY - 38, target.posY - 16), (byte) 4)
                                    .setAction(Tools.random(0, 1), 0);
                              // Both y values are lifted by the same 20 pixels, so the offset
                              // cancels in distY. The direction runs from the player to the
                              // target. For distX 3 and distY 4, distSquared is 25, its root is 5,
                              // and the unit direction is (0.6, 0.8) in fixed point.
                              int distX = target.posX - player.posX;
                              int distY = target.posY - 20 - (player.posY - 20);
                              int distSquared = distX * distX + distY * distY;
                              int dirX = FixedMath.div(FixedMath.toFixed(distX),
                                    FixedMath.sqrt(FixedMath.toFixed(distSquared)));
                              int dirY = FixedMath.div(FixedMath.toFixed(distY),
                                    FixedMath.sqrt(FixedMath.toFixed(distSquared)));
                              target.data[0] = dirX;
                              target.data[1] = dirY;
                              // The push strength is a quarter of chargeRate, scaled by the
                              // direction and divided by the target's speed. Each axis is then
                              // truncated to a byte in params[18] and params[19], so a large push
                              // wraps.
                              int force = FixedMath.toFixed(chargeRate >> 2);
                              int pushX = FixedMath.mul(force, dirX);
                              int pushY = FixedMath.mul(force, dirY);
                              int speed = getUnitSpeed(target);
                              int knockX = FixedMath.div(pushX, speed);
                              int knockY = FixedMath.div(pushY, speed);
                              target.params[18] = (byte) FixedMath.toInt(knockX);
                              target.params[19] = (byte) FixedMath.toInt(knockY);
                              // data[0..1] keep the unit direction and data[2] starts the
                              // knockback budget of 1000. The hurt and dying actions spend that
                              // budget in steps of 100.
                              target.data[2] = 1000;
                           }

                           if (unit.playOnce()) {
                              switch (unit.facing) {
                                 case 0:
                                    unit.setAction(16, 0);
                                    break;
                                 case 1:
                                    unit.setAction(24, 0);
                                    break;
                                 case 2:
                                    unit.setAction(8, 0);
                                    break;
                                 case 3:
                                    unit.setAction(0, 0);
                                    break;
                                 default:
                                    break;
                              }
                           }
                           break;
                        }
                        case 4:
                           unit.x = 0;
                           unit.y = 0;
                           if (!unit.playOnce()) {
                              if (unit.frame > 0) {
                                 // The dash moves params[3] pixels per frame on every frame but
                                 // the first. It returns to the idle pose when the animation ends.
                                 unit.y = 1 * unit.params[3];
                              }
                              break;
                           }
                           unit.setAction(0, 0);
                           unit.facing = 3;
                           break;
                        case 5: {
                           unit.x = 0;
                           unit.y = 0;
                           int startFrame = unit.frame;
                           if (!unit.playOnce()) {
                              unit.params[2] = 1;
                              if (unit.frame != startFrame) {
                                 // The assignment both shrinks comboTimer by 2 and uses the new
                                 // value as this frame's push. It only happens when the animation
                                 // frame actually advanced.
                                 unit.y = comboTimer -= 2;
                              }
                              break;
                           }
                           unit.params[2] = 0;
                           unit.setAction(0, 0);
                           unit.facing = 3;
                           break;
                        }
                        case 6:
                        case 12:
                        case 20:
                        case 28: {
                           unit.x = 0;
                           unit.y = 0;
                           byte weapon = unit.params[20];
                           int fireDelay = stats[weapon][0];
                           // params[9] is the shared shot countdown. A shot can only start once it
                           // drops to zero, and it is set back to the weapon's fire delay at the
                           // end of this block. Every other action only counts it down, clamped at
                           // 0, so the delay also runs between bursts.
                           if (--unit.params[9] <= 0) {
                              if (unit.playOnce()) {
                                 stageReady = true;
                                 byte playerWeapon = player.params[20];
                                 // The random spread uses stats[weapon][4], and the angle is drawn
                                 // from -spread to +spread. Facing 3 aims at 0 degrees, facing 2
                                 // at 180, facing 0 at 90 and facing 1 at 270. The same mapping is
                                 // used in the three-way spread below.
                                 int spread = stats[playerWeapon][4];
                                 int angle = Tools.random(-spread, spread);
                                 switch (playerWeapon) {
                                    case 0:
                                    case 1:
                                    case 2:
                                       switch (unit.action) {
                                          case 6:
                                             spawnProjectile(2, unit.posX - 2, unit.posY - 24, (byte) 3, angle);
                                             break;
                                          case 12:
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 180);
                                             break;
                                          case 20:
                                             spawnProjectile(2, unit.posX + 18, unit.posY - 27, (byte) 3, angle + 90);
                                             break;
                                          case 28:
                                             spawnProjectile(2, unit.posX - 18, unit.posY - 27, (byte) 3, angle + 270);
                                             break;
                                          default:
                                             break;
                                       }
                                       break;
                                    case 3:
                                       // three-way spread around the facing direction
                                       switch (unit.facing) {
                                          case 0:
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 80);
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 90);
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 100);
                                             break;
                                          case 1:
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 260);
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 270);
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 280);
                                             break;
                                          case 2:
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 170);
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 180);
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 190);
                                             break;
                                          case 3:
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle - 10);
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle);
                                             spawnProjectile(2, unit.posX - 3, unit.posY - 35, (byte) 3, angle + 10);
                                             break;
                                          default:
                                             break;
                                       }
                                       break;
                                    case 4:
                                       firing = true;
                                       laserBuffer = new int[4];
                                       break;
                                    case 5:
                                       tileMap.setEffect(1);
                                       switch (unit.facing) {
                                          case 0:
                                             spawnEffect(unit.posX + 23, unit.posY - 27, (byte) 3).setAction(3, 0);
                                             break;
                                          case 1:
                                             spawnEffect(unit.posX - 23, unit.posY - 27, (byte) 3).setAction(2, 0);
                                             break;
                                          case 2:
                                             spawnEffect(unit.posX - 3, unit.posY - 46, (byte) 3).setAction(0, 0);
                                             break;
                                          case 3:
                                             spawnEffect(unit.posX - 2, unit.posY - 10, (byte) 3).setAction(1, 0);
                                             break;
                                          default:
                                             break;
                                       }
                                       break;
                                    default:
                                       break;
                                 }

                                 // Weapon 4 never uses ammo. For the others, the magazine count in
                                 // stats[weapon][8] drops by one per shot, and reaching exactly
                                 // zero arms the reload.
                                 if (playerWeapon != 4) {
                                    int[] weaponStats = stats[playerWeapon];
                                    int ammo = weaponStats[8] - 1;
                                    weaponStats[8] = ammo;
                                    if (ammo == 0) {
                                       chargeReady = true;
                                    }
                                 }
                              } else {
                                 stageReady = false;
                              }

                              // The && binds tighter than ||. Firing stops at once when a reload
                              // is pending. Otherwise it stops only when the fire key is up and
                              // the last shot's animation has finished.
                              if (chargeReady || !Game.isKeyDown(262176) && stageReady) {
                                 firing = false;
                                 laserBuffer = null;
                                 switch (unit.facing) {
                                    case 0:
                                       unit.setAction(16, 0);
                                       break;
                                    case 1:
                                       unit.setAction(24, 0);
                                       break;
                                    case 2:
                                       unit.setAction(8, 0);
                                       break;
                                    case 3:
                                       unit.setAction(0, 0);
                                       break;
                                    default:
                                       break;
                                 }
                              }

                              // The fire delay is stored as a byte, so a stats[weapon][0] above
                              // 127 wraps to a negative value.
                              unit.params[9] = (byte) fireDelay;
                           }
                           break;
                        }
                        case 7:
                        case 15:
                        case 23:
                        case 31: {
                           firing = false;
                           laserBuffer = null;
                           unit.x = 0;
                           unit.y = 0;
                           // The death recoil moves 5 pixels opposite to the facing, on frame
                           // changes only, until status[3] is set. Once the animation ends, the
                           // unit is marked finished and switched to mode 1.
                           int startFrame = unit.frame;
                           if (unit.playOnce()) {
                              unit.status[3] = true;
                              unit.status[2] = true;
                              unit.mode = 1;
                              break;
                           }

                           if (!unit.status[3] && unit.frame != startFrame) {
                              switch (unit.facing) {
                                 case 0:
                                    unit.x = -5;
                                    unit.y = 0;
                                    break;
                                 case 1:
                                    unit.x = 5;
                                    unit.y = 0;
                                    break;
                                 case 2:
                                    unit.x = 0;
                                    unit.y = 5;
                                    break;
                                 case 3:
                                    unit.x = 0;
                                    unit.y = -5;
                                    break;
                                 default:
                                    break;
                              }
                           }
                           break;
                        }
                        case 9:
                           unit.playLoop();
                           if (dy == 0 && dx == 0) {
                              unit.setAction(8, 0);
                              unit.facing = 2;
                           }

                           if (dy == 0 && dx != 0) {
                              if (dx == 1) {
                                 unit.setAction(17, 0);
                                 unit.facing = 0;
                              } else {
                                 unit.setAction(25, 0);
                                 unit.facing = 1;
                              }
                           }

                           if (dy == 1) {
                              unit.setAction(1, 0);
                              unit.facing = 3;
                           }

                           moveUnit(unit);
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 10:
                           unit.x = unit.params[5] * dx;
                           unit.y = unit.params[5] * dy;
                           unit.playLoop();
                           if (unit.params[4] == 1) {
                              unit.params[4] = 0;
                              unit.frame = 0;
                              if (comboCount++ == 4) {
                                 comboCount = 0;
                                 unit.setAction(14, 0);
                                 comboTimer = 18;
                                 unit.mode = 3;
                              }

                              if (Game.isKeyReleased(4100)) {
                                 comboCount = 0;
                              }
                              break;
                           }

                           if (dx == 0 && dy == 0) {
                              unit.setAction(33, 0);
                              unit.facing = 2;
                           }

                           if (dy == 0 && dx != 0) {
                              if (dx == 1) {
                                 unit.setAction(18, 0);
                                 unit.facing = 0;
                              } else {
                                 unit.setAction(26, 0);
                                 unit.facing = 1;
                              }
                           }

                           if (dy == 1) {
                              unit.setAction(2, 0);
                              unit.facing = 3;
                           }

                           moveUnit(unit);
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 13:
                           unit.x = 0;
                           unit.y = 0;
                           if (!unit.playOnce()) {
                              if (unit.frame > 0) {
                                 unit.y = -1 * unit.params[3];
                              }
                              break;
                           }
                           unit.setAction(8, 0);
                           unit.facing = 2;
                           break;
                        case 14: {
                           unit.x = 0;
                           unit.y = 0;
                           int startFrame = unit.frame;
                           if (!unit.playOnce()) {
                              unit.params[2] = 1;
                              if (unit.frame != startFrame) {
                                 unit.y = -(comboTimer -= 2);
                              }
                              break;
                           }
                           unit.mode = 2;
                           unit.params[2] = 0;
                           unit.setAction(8, 0);
                           unit.facing = 2;
                           break;
                        }
                        case 17:
                           unit.playLoop();
                           if (dy == 0 && dx == 0) {
                              unit.setAction(16, 0);
                              unit.facing = 0;
                           }

                           if (dy != 0) {
                              if (dy == 1) {
                                 unit.setAction(1, 0);
                                 unit.facing = 3;
                              } else {
                                 unit.setAction(9, 0);
                                 unit.facing = 2;
                              }
                           }

                           if (dx == -1) {
                              unit.setAction(25, 0);
                              unit.facing = 1;
                           }

                           moveUnit(unit);
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 18:
                           unit.x = unit.params[5] * dx;
                           unit.y = unit.params[5] * dy;
                           unit.playLoop();
                           if (unit.params[4] == 4) {
                              unit.params[4] = 0;
                              unit.frame = 0;
                              if (comboCount++ == 4) {
                                 comboCount = 0;
                                 unit.setAction(22, 0);
                                 comboTimer = 20;
                              }

                              if (Game.isKeyReleased(32832)) {
                                 comboCount = 0;
                              }
                              break;
                           }

                           if (dy == 0 && dx == 0) {
                              unit.setAction(34, 0);
                              unit.facing = 0;
                           }

                           if (dy != 0) {
                              if (dy == 1) {
                                 unit.setAction(2, 0);
                                 unit.facing = 3;
                              } else {
                                 unit.setAction(10, 0);
                                 unit.facing = 2;
                              }
                           }

                           if (dx == -1) {
                              unit.setAction(26, 0);
                              unit.facing = 1;
                           }

                           moveUnit(unit);
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 21:
                           unit.x = 0;
                           unit.y = 0;
                           if (!unit.playOnce()) {
                              if (unit.frame > 0) {
                                 unit.x = 1 * unit.params[3];
                              }
                              break;
                           }
                           unit.setAction(16, 0);
                           unit.facing = 0;
                           break;
                        case 22: {
                           unit.x = 0;
                           unit.y = 0;
                           int startFrame = unit.frame;
                           if (!unit.playOnce()) {
                              unit.params[2] = 1;
                              if (unit.frame != startFrame) {
                                 // Horizontal finishers shrink comboTimer by 1 per frame change
                                 // and use the value from before the decrement. Starting at 20,
                                 // the pushes are 20, 19, 18 and so on.
                                 unit.x = comboTimer--;
                              }
                              break;
                           }
                           unit.params[2] = 0;
                           unit.setAction(16, 0);
                           unit.facing = 0;
                           break;
                        }
                        case 25:
                           unit.playLoop();
                           if (dy == 0 && dx == 0) {
                              unit.setAction(24, 0);
                              unit.facing = 1;
                           }

                           if (dy != 0) {
                              if (dy == 1) {
                                 unit.setAction(1, 0);
                                 unit.facing = 3;
                              } else {
                                 unit.setAction(9, 0);
                                 unit.facing = 2;
                              }
                           }

                           if (dx == 1) {
                              unit.setAction(17, 0);
                              unit.facing = 0;
                           }

                           moveUnit(unit);
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 26:
                           unit.x = unit.params[5] * dx;
                           unit.y = unit.params[5] * dy;
                           unit.playLoop();
                           if (unit.params[4] == 3) {
                              unit.params[4] = 0;
                              unit.frame = 0;
                              if (comboCount++ == 4) {
                                 comboCount = 0;
                                 unit.setAction(30, 0);
                                 comboTimer = 20;
                              }

                              if (Game.isKeyReleased(16400)) {
                                 comboCount = 0;
                              }
                              break;
                           }

                           if (dy == 0 && dx == 0) {
                              unit.setAction(35, 0);
                              unit.facing = 1;
                           }

                           if (dy != 0) {
                              if (dy == 1) {
                                 unit.setAction(2, 0);
                                 unit.facing = 3;
                              } else {
                                 unit.setAction(10, 0);
                                 unit.facing = 2;
                              }
                           }

                           if (dx == 1) {
                              unit.setAction(18, 0);
                              unit.facing = 0;
                           }

                           moveUnit(unit);
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 29:
                           unit.x = 0;
                           unit.y = 0;
                           if (!unit.playOnce()) {
                              if (unit.frame > 0) {
                                 unit.x = -1 * unit.params[3];
                              }
                              break;
                           }
                           unit.setAction(24, 0);
                           unit.facing = 1;
                           break;
                        case 30: {
                           unit.x = 0;
                           unit.y = 0;
                           int startFrame = unit.frame;
                           if (!unit.playOnce()) {
                              unit.params[2] = 1;
                              if (unit.frame != startFrame) {
                                 unit.x = -comboTimer--;
                              }
                              break;
                           }
                           unit.params[2] = 0;
                           unit.setAction(24, 0);
                           unit.facing = 1;
                           break;
                        }
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                           unit.playLoop();
                           Tools.recordInput(inputBit(4100), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_UP)) {
                              unit.setAction(13, 0);
                              break;
                           }

                           Tools.recordInput(inputBit(8448), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_DOWN)) {
                              unit.setAction(4, 0);
                              break;
                           }

                           Tools.recordInput(inputBit(16400), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_LEFT)) {
                              unit.setAction(29, 0);
                              break;
                           }

                           Tools.recordInput(inputBit(32832), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_RIGHT)) {
                              unit.setAction(21, 0);
                              break;
                           }

                           if (dx == 1) {
                              unit.setAction(18, 0);
                              unit.facing = 0;
                           }

                           if (dx == -1) {
                              unit.setAction(26, 0);
                              unit.facing = 1;
                           }

                           if (dy == 1) {
                              unit.setAction(2, 0);
                              unit.facing = 3;
                           }

                           if (dy == -1) {
                              unit.setAction(10, 0);
                              unit.facing = 2;
                           }

                           moveUnit(unit);
                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }

                           checkIdleAction();
                           break;
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                           firing = false;
                           laserBuffer = null;
                           unit.params[16] = 10;
                           unit.x = 0;
                           unit.y = 0;
                           unit.playLoop();
                           // The hurt stun lasts 4 frames, counted in params[17]. Because
                           // params[16] is pinned to 10 during the stun, the 10-frame blink starts
                           // when it ends. A dash combo can cut the stun short.
                           if (++unit.params[17] >= 4) {
                              unit.params[17] = 0;
                              switch (unit.facing) {
                                 case 0:
                                    unit.setAction(16, 0);
                                    break;
                                 case 1:
                                    unit.setAction(24, 0);
                                    break;
                                 case 2:
                                    unit.setAction(8, 0);
                                    break;
                                 case 3:
                                    unit.setAction(0, 0);
                                    break;
                                 default:
                                    break;
                              }
                           }

                           Tools.recordInput(inputBit(4100), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_UP)) {
                              unit.setAction(13, 0);
                              break;
                           }

                           Tools.recordInput(inputBit(8448), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_DOWN)) {
                              unit.setAction(4, 0);
                              break;
                           }

                           Tools.recordInput(inputBit(16400), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_LEFT)) {
                              unit.setAction(29, 0);
                              break;
                           }

                           Tools.recordInput(inputBit(32832), 10);
                           if (Tools.matchesCombo(GameConstants.COMBO_RIGHT)) {
                              unit.setAction(21, 0);
                              break;
                           }

                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                           firing = false;
                           // During the knockback, the recovery blink is pinned to 16 frames.
                           unit.params[16] = 16;
                           unit.x = 0;
                           unit.y = 0;
                           if (unit.playOnce()) {
                              // Health below zero when the knockback animation ends means death.
                              // Otherwise the unit plays the get-up action for its facing (44 to
                              // 47).
                              if (unit.attributes[1] < 0) {
                                 unit.status[6] = true;
                                 unit.status[3] = true;
                                 unit.status[2] = true;
                                 unit.mode = 1;
                              } else {
                                 switch (unit.facing) {
                                    case 0:
                                       unit.setAction(46, 0);
                                       break;
                                    case 1:
                                       unit.setAction(47, 0);
                                       break;
                                    case 2:
                                       unit.setAction(45, 0);
                                       break;
                                    case 3:
                                       unit.setAction(44, 0);
                                       break;
                                    default:
                                       break;
                                 }
                              }
                           } else {
                              // knockback slows down as the speed runs out
                              int speedLeft = unit.data[2] -= 100;
                              int factor = unit.data[2] <= 0 ? 0 : FixedMath.fromParts(0, speedLeft);
                              byte knockX = unit.params[18];
                              byte knockY = unit.params[19];
                              int length = FixedMath.sqrt(FixedMath.toFixed(knockX * knockX + knockY * knockY));
                              int moveX = FixedMath.mul(FixedMath.mul(length, factor), unit.data[0]);
                              int moveY = FixedMath.mul(FixedMath.mul(length, factor), unit.data[1]);
                              unit.x = FixedMath.toInt(moveX);
                              unit.y = FixedMath.toInt(moveY);
                           }

                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                           unit.x = 0;
                           unit.y = 0;
                           if (unit.playOnce()) {
                              switch (unit.facing) {
                                 case 0:
                                    unit.setAction(16, 0);
                                    break;
                                 case 1:
                                    unit.setAction(24, 0);
                                    break;
                                 case 2:
                                    unit.setAction(8, 0);
                                    break;
                                 case 3:
                                    unit.setAction(0, 0);
                                    break;
                                 default:
                                    break;
                              }
                           }

                           unit.params[9]--;
                           if (unit.params[9] < 0) {
                              unit.params[9] = 0;
                           }
                           break;
                        default:
                           break;
                     }

                     // reload once the magazine is empty and the delay has passed
                     byte weapon = unit.params[20];
                     // Reloading waits for chargeTime to reach the weapon's reload time
                     // (stats[weapon][7]). The refill only happens while the reserve in
                     // activeTimers for the player's weapon is above zero. The refill takes a full
                     // magazine (stats[weapon][6]) out of that reserve. With an empty reserve,
                     // chargeTime keeps counting and is capped at 1024 so the short cannot
                     // overflow.
                     if (chargeReady) {
                        int reloadTime = stats[weapon][7];
                        if (++chargeTime >= reloadTime) {
                           if (activeTimers[player.params[20]] > 0) {
                              chargeTime = 0;
                              chargeReady = false;
                              activeTimers[player.params[20]] -= stats[weapon][6];
                              stats[weapon][8] = stats[weapon][6];
                           }

                           if (chargeTime > 1024) {
                              chargeTime = 1024;
                           }
                        }
                     }

                     // A manual reload is only allowed when the magazine is not full. It empties
                     // the magazine so that the normal reload path above refills it.
                     if (Game.isKeyPressed(128) && stats[weapon][8] < stats[weapon][6]) {
                        stats[weapon][8] = 0;
                        chargeReady = true;
                     }

                     // params[2] is nonzero only during a finishing move, which skips all
                     // collision handling. That lets the move pass through obstacles.
                     if (unit.params[2] == 0) {
                        int count = UnitPool.groups[1].length;
                        while (--count >= 0) {
                           Unit other = UnitPool.groups[1][count];
                           switch (other.kind) {
                              case 6: {
                                 int left = other.boxLeft(1);
                                 int top = other.boxTop(1);
                                 int width = other.boxWidth(1);
                                 int height = other.boxHeight(1);
                                 // An all-zero box means this unit has no collision box on the
                                 // current frame, so it is skipped.
                                 if (left == 0 && top == 0 && width == 0 && height == 0) {
                                    continue;
                                 }
                                 resolveCollision(unit, other, 3, 3);
                                 continue;
                              }
                              default:
                                 continue;
                           }
                        }

                        count = UnitPool.groups[7].length;
                        while (--count >= 0) {
                           Unit other = UnitPool.groups[7][count];
                           switch (other.kind) {
                              case 18:
                              case 22: {
                                 int left = other.boxLeft(1);
                                 int top = other.boxTop(1);
                                 int width = other.boxWidth(1);
                                 int height = other.boxHeight(1);
                                 if (left == 0 && top == 0 && width == 0 && height == 0) {
                                    continue;
                                 }
                                 resolveCollision(unit, other, 3, 3);
                                 continue;
                              }
                              default:
                                 continue;
                           }
                        }

                        // touching a wall switches to the pushing pose, leaving all walls switches back
                        int clearWalls = 0;
                        count = UnitPool.groups[0].length;
                        while (--count >= 0) {
                           Unit wall = UnitPool.groups[0][count];
                           int left = wall.boxLeft(2);
                           int top = wall.boxTop(2);
                           int width = wall.boxWidth(2);
                           int height = wall.boxHeight(2);
                           if (Geometry.contains(unit.posX, unit.posY, left + wall.posX,
                                 top + wall.posY, width, height)) {
                              switch (unit.action) {
                                 case 0:
                                 case 1:
                                    unit.setAction(2, 0);
                                    unit.facing = 3;
                                    break;
                                 case 8:
                                 case 9:
                                    unit.setAction(10, 0);
                                    unit.facing = 2;
                                    break;
                                 case 16:
                                 case 17:
                                    unit.setAction(18, 0);
                                    unit.facing = 0;
                                    break;
                                 case 24:
                                 case 25:
                                    unit.setAction(26, 0);
                                    unit.facing = 1;
                                    break;
                                 default:
                                    break;
                              }
                           } else {
                              clearWalls++;
                           }
                           // The collision is resolved against every wall, whether or not the
                           // unit's position lies inside its box.
                           resolveCollision(unit, wall, 3, 5);
                        }

                        if (clearWalls == UnitPool.groups[0].length) {
                           switch (unit.action) {
                              case 2:
                              case 32:
                                 unit.setAction(1, 0);
                                 unit.facing = 3;
                                 break;
                              case 10:
                              case 33:
                                 unit.setAction(9, 0);
                                 unit.facing = 2;
                                 break;
                              case 18:
                              case 34:
                                 unit.setAction(17, 0);
                                 unit.facing = 0;
                                 break;
                              case 26:
                              case 35:
                                 unit.setAction(25, 0);
                                 unit.facing = 1;
                                 break;
                              default:
                                 break;
                           }
                        }
                     }

                     // keep the unit inside the visible area
                     if (isInArea(unit, 0, 0, 0, 0)) {
                        if (unit.posX + unit.x + unit.halfWidth > TileMap.viewX + TileMap.viewWidth
                              || unit.posX + unit.x - unit.halfWidth < TileMap.viewX) {
                           unit.x = 0;
                        }

                        if (unit.posY + unit.y > TileMap.viewY + TileMap.viewHeight
                              || unit.posY + unit.y - unit.height < TileMap.viewY) {
                           unit.y = 0;
                        }
                     }

                     tileMap.queueUnit(unit);
                  }

                  // Health under 10 starts the dying action once, guarded by status[1]. status[6]
                  // means the knockback already ended in death, so the action is not restarted.
                  if (unit.attributes[1] < 10 && !unit.status[1]) {
                     if (!unit.status[6]) {
                        switch (unit.facing) {
                           case 0:
                              unit.setAction(23, 0);
                              break;
                           case 1:
                              unit.setAction(31, 0);
                              break;
                           case 2:
                              unit.setAction(15, 0);
                              break;
                           case 3:
                              unit.setAction(7, 0);
                              break;
                           default:
                              break;
                        }
                     }

                     unit.status[1] = true;
                     unit.status[2] = true;
                  }

                  // After the player dies and about 40 frames pass, difficulty is spent as a retry
                  // and the shop is reset. With none left, the game goes to state 9.
                  if (player.status[1] && ++this.idleTicks > 40) {
                     if (difficulty > 0) {
                        Game.playSound(2);
                        difficulty--;
                        Shop.reset();
                        continue;
                     }
                     Game.setState(9);
                     Game.playSound(9);
                  }
               }

               index = UnitPool.groups[4].length;
               while (--index >= 0) {
                  Unit unit = UnitPool.groups[4][index];
                  switch (unit.kind) {
                     case 2: {
                        // Each projectile looks up its weapon's stats by params[0], using columns
                        // 1, 5 and 3.
                        byte weaponType = unit.params[0];
                        int first = stats[weaponType][1];
                        int second = stats[weaponType][3];
                        updateWeapon(weaponType, unit, first, stats[weaponType][5], second);
                        break;
                     }
                     case 11:
                        updateMarker(5, unit);
                        break;
                     default:
                        break;
                  }
               }

               index = UnitPool.groups[5].length;
               while (--index >= 0) {
                  Unit unit = UnitPool.groups[5][index];
                  // Kind 16 is handled separately. The first triggered one becomes bossMainHero
                  // and stays so.
                  if (unit.kind == 16) {
                     if (isTriggered(unit)) {
                        if (bossMainHero == null) {
                           bossMainHero = unit;
                        }
                        if (Tools.hasFlag(flags, 8)) {
                           // params[1] is a spawn blink countdown. The unit is hidden on every
                           // fourth frame until it reaches 0.
                           if (--unit.params[1] <= 0) {
                              unit.params[1] = 0;
                              unit.visible = true;
                           } else if ((Tools.frameCounter & 3) == 0) {
                              unit.visible = false;
                           } else {
                              unit.visible = true;
                           }
                           updateBoss(unit);
                           continue;
                        }
                        // stepping into its zone hands the camera over to it
                        if (Geometry.contains(player.posX, player.posY, unit.data[3], unit.data[4], unit.data[5],
                              unit.data[6])) {
                           // The previous camera mode is saved in defaultFlags before the boss
                           // mode takes over.
                           defaultFlags = flags;
                           flags = 8;
                        }
                     }
                     continue;
                  }

                  // onUnitKilled runs once per unit, guarded by status[1].
                  if (unit.attributes[1] < 0 && !unit.status[1]) {
                     onUnitKilled(unit);
                     unit.status[1] = true;
                  }

                  switch (unit.action) {
                     case 28:
                     case 29:
                     case 30:
                     case 31:
                        unit.x = 0;
                        unit.y = 0;
                        if (unit.playOnce()) {
                           unit.status[3] = true;
                           unit.status[2] = true;
                           unit.mode = 1;
                           break;
                        }
                        if (!unit.status[3]) {
                           // This is the same decaying knockback as the player's hurt state,
                           // stopping once the unit has finished dying.
                           int speedLeft = unit.data[2] -= 100;
                           int factor = unit.data[2] <= 0 ? 0 : FixedMath.fromParts(0, speedLeft);
                           byte knockX = unit.params[18];
                           byte knockY = unit.params[19];
                           int length = FixedMath.sqrt(FixedMath.toFixed(knockX * knockX + knockY * knockY));
                           int moveX = FixedMath.mul(FixedMath.mul(length, factor), unit.data[0]);
                           int moveY = FixedMath.mul(FixedMath.mul(length, factor), unit.data[1]);
                           unit.x = FixedMath.toInt(moveX);
                           unit.y = FixedMath.toInt(moveY);
                        }
                        break;
                     default:
                        break;
                  }

                  // dead units blink for a while before they are removed
                  if (unit.status[2]) {
                     // A finished unit blinks every other frame for 30 frames, counted in
                     // params[27]. It is then removed from the pool.
                     if (++unit.params[27] < 30) {
                        if ((Tools.frameCounter & 1) == 0) {
                           unit.visible = false;
                        } else {
                           unit.visible = true;
                        }
                     } else {
                        attacker.remove(unit);
                     }
                  }

                  switch (unit.kind) {
                     case 3:
                        updateTrap(unit);
                        break;
                     case 13:
                        updateGate(unit);
                        break;
                     default:
                        break;
                  }

                  updateUnit(unit);
                  tileMap.queueUnit(unit);
               }

               // These updates run after the player and the units, and the frame is closed last.
               updateProjectiles();
               updateItems();
               updateEnemies();
               updateEffects();
               updateHud();
               tileMap.finishFrame();
               return;
            }
            case 2:
               // resetTimer drops by one every 20 frames. Starting from 10, the automatic restart
               // comes after about 200 frames. The fire key restarts at once.
               if (resetTimer <= 0) {
                  TileMap.viewX = 0;
                  TileMap.viewY = 0;
                  Game.startLoading(2);
               }

               if (Tools.frameCounter % 20 == 0) {
                  resetTimer--;
               }

               if (Game.isKeyDown(262176)) {
                  Game.playSound(1);
                  restartStage();
                  return;
               }
               break;
            case 4:
               // Any nonzero score leaves at once with a sound, without scrolling.
               switch (score) {
                  case 0:
                     this.lineScroll++;
                     // lineScroll advances two frames per character. A 40-character first line can
                     // be skipped only after 82 frames.
                     if (this.lineScroll >> 1 > this.texts[0].length() && Game.isKeyDown(262176)) {
                        Game.playSound(1);
                        return;
                     }
                     break;
                  default:
                     Game.playSound(1);
                     return;
               }
               break;
            case 6:
               this.lineScroll++;
               if (this.lineScroll >> 1 > this.texts[0].length() && Game.isKeyDown(262176)) {
                  TileMap.viewX = 0;
                  TileMap.viewY = 0;
                  Game.startLoading(2);
               }
               break;
            case 7:
               this.menu.handleShopInput();
               return;
            case 8:
               this.menu.handlePauseInput();
               return;
            case 9:
               // Phase 0 opens the shop with the cursor reset. Phase 1 clears the saved values,
               // restores difficulty to 3, saves and reloads.
               if (Game.isKeyPressed(65536)) {
                  switch (this.phase) {
                     case 0:
                        Shop.cursor = 0;
                        Game.setState(7);
                        break;
                     case 1:
                        TileMap.viewX = 0;
                        TileMap.viewY = 0;
                        Game.setSaveValue(0, 0);
                        Game.setSaveValue(1, 0);
                        difficulty = 3;
                        Game.saveRecord(1);
                        Game.startLoading(2);
                        break;
                     default:
                        break;
                  }
               }

               // There are only two options, so either direction pair simply toggles the phase.
               if (Game.isKeyPressed(4096) || Game.isKeyPressed(4)) {
                  this.phase = (byte) (this.phase == 0 ? 1 : 0);
               }

               if (Game.isKeyPressed(8192) || Game.isKeyPressed(256)) {
                  this.phase = (byte) (this.phase == 0 ? 1 : 0);
                  return;
               }
               break;
            case 10:
               if (Game.isKeyPressed(65536)) {
                  // A full reset zeroes the score, restores difficulty to 3, resets the shop and
                  // rewrites the save values before switching to state 6.
                  score = 0;
                  difficulty = 3;
                  Shop.reset();
                  Game.setSaveValue(0, 0);
                  Game.setSaveValue(1, 0);
                  Game.setSaveValue(2, 100);
                  Game.setSaveValue(3, 0);
                  Game.saveRecord(1);
                  Game.switchState(6, 0);
                  return;
               }

               if (Game.isKeyPressed(131072)) {
                  Game.startLoading(2);
                  return;
               }
               break;
            default:
               break;
         }
      }
   }
}
