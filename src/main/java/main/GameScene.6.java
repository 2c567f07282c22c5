package main;

import unnamed.GameUtils;
import unnamed.SceneConstants;
import unnamed.SceneManager;
import unnamed.SmsPurchaseScreen;
import unnamed.Sprite;
import unnamed.TileMap;

public final class GameScene implements SceneConstants, GameScreen
{

  public static int difficulty = 3;

  /**
   * Default timer per job index 0 to 5. A pickup copies one entry into activeTimers.
   */
  private static short defaultTimers[] =
  {
      60, 60, 15, 8, 120, 10
  };
  private static short activeTimers[] =
  {
    0, 0, 0, 0, 0, 0
  };
  private static TileMap attacker;
  private static Sprite player;
  public static int score = 0;
  private static byte flags;
  private static byte defaultFlags;
  private static Sprite bossHero;
  public static byte bossDamageA;
  public static byte bossDamageC;
  public static byte bossDamageD;
  public static short stage;
  public static byte lives;
  public static byte stage2;
  public static short maxHp;
  public static short cooldown;
  public static short alertY;
  public static short alertX;
  static byte aimX;
  static byte aimY;
  /**
   * One row of 11 values per job index 0 to 5. Entry 8 is refilled from entry 6, and entry 9 is
   * set to 9 when that job is picked up.
   */
  public static int stats[][] = new int[6][11];
  private static int emptyTable[][] = new int[1][11];

    private void updateProjectiles()
    {

        // Counting down from the length read once keeps the indices still to visit below any slot
        // that a removal empties.
        int spr_length = TileMap.groups[9].length;
        Sprite spr;
        while (--spr_length >= 0)
        {
          spr = TileMap.groups[9][spr_length];
          switch (spr.spriteType)
          {
          case 8:
            if (spr.advanceFrame())
            {
              attacker.removeSprite(spr);
            }
          break;

          case 10:
              // While SceneManager is inactive, the screen is refreshed on every frame of this
              // animation.
              if(!SceneManager.active)
              {
                  refreshScreen(3, 1);
              }
            if (spr.advanceFrame())
            {
              if (spr.spriteType == 10 && spr.parent != null && spr.parent.equals(null))
              {
                bossHero = null;
                if (!GameUtils.hasFlag(flags, 8))
                {
                  flags = defaultFlags;
                defaultFlags = 4;

                }
              }
              attacker.removeSprite(spr);
            }

            break;

            case 15:
              spr.loopFrame();
              if(spr.enabledFlags[0])
              {
                // once past its target height, the projectile turns into a blocker
                if(spr.posY > spr.indices[1])
                {
                  attacker.removeSprite(spr);
                  // The blocker is created at the projectile's last position and runs animation 2
                  // in group 9, so later frames handle it as case 10.
                  Sprite blocker = new Sprite(10, spr.posX, spr.posY, (byte)0);
                    TileMap.addToGroup(9, blocker);
                  blocker.setAnimation(2, 0);
                }
                else
                {
                        // Velocity is copied from indices[2] and indices[3] on every frame, so any
                        // change to velocityX or velocityY elsewhere lasts only one step.
                        spr.velocityX = spr.indices[2];
                        spr.velocityY = spr.indices[3];
                        spr.applyVelocity();
                }
              }
              // A hit lands only while enabledFlags[0] is false and health offsets[1] is still
              // zero or more. The subtraction is unchecked, so health can go negative: 5 minus a
              // damage of 10 leaves -5, and later hits are then skipped.
              if(!player.enabledFlags[0] && player.offsets[1] >= 0)
              if(TileMap.intersects(spr, 2, player, 1))
              {
                player.offsets[1] -= bossDamageD;
                // Clearing tags[17] on every hit is shared with cases 17 and 19.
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

            case 17:

              if(!player.enabledFlags[0] && player.offsets[1] >= 0)
              if(TileMap.intersects(spr, 2, player, 1))
              {
                player.offsets[1] -= bossDamageC;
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

              // Damage is applied on every frame of overlap, not once, until the animation ends
              // and the sprite leaves group 9.
              if(spr.advanceFrame())attacker.removeFromGroup(9, spr);

            break;

            default:
            break;
          }
        }
    }

    private void updateItems()
    {

          int spr_length = TileMap.groups[2].length;
          Sprite spr;
          while (--spr_length >= 0)
            {

              spr = TileMap.groups[2][spr_length];

              spr.loopFrame();
              if(TileMap.overlaps(spr, 10, player, 4))
              {
                switch(spr.spriteType)
                {
                case 23:
                // tags[20] holds the current job, which selects its timer
                switch (player.tags[20])
                {
                // This refreshes the timer of the job held before the pickup, because tags[20] is
                // only changed further down.
                case 0:
                    activeTimers[0] = defaultTimers[0];
                    break;
                case 1:
                    activeTimers[1] = defaultTimers[1];
                    break;
                case 2:
                    activeTimers[2] = defaultTimers[2];
                    break;
                case 3:
                    activeTimers[3] = defaultTimers[3];
                    break;
                case 4:
                    activeTimers[4] = defaultTimers[4];
                    break;
                case 5:
                    activeTimers[5] = defaultTimers[5];
                    break;
                default:
                break;
                }

                    player.tags[9] = 0;
                    // Item animation maps to job: 0 to 4, 1 to 2, 2 to 3, 3 to 1, 4 to 5. Other
                    // animations change no job.
                    switch(spr.animation)
                    {
                    case 0:
                      // The table is rebuilt with its first row kept and the chosen stats row
                      // second, so a row from an earlier pickup is dropped. The row is shared, not
                      // copied.
                      emptyTable = new int[][] {
                      emptyTable[0], stats[4]};
                      player.tags[20] = 4;
                      stats[4][8] = stats[4][6];
                      stats[4][9] = 9;
                    break;

                    case 1:
                      emptyTable = new int[][] {
                      emptyTable[0], stats[2]};
                      player.tags[20] = 2;
                      stats[2][8] = stats[2][6];
                      stats[2][9] = 9;
                    break;


                    case 2:
                      emptyTable = new int[][] {
                      emptyTable[0], stats[3]};
                      player.tags[20] = 3;
                      stats[3][8] = stats[3][6];
                      stats[3][9] = 9;
                    break;

                    case 3:
                      emptyTable = new int[][] {
                      emptyTable[0], stats[1]};
                      player.tags[20] = 1;
                      stats[1][8] = stats[1][6];
                      stats[1][9] = 9;
                    break;

                    case 4:
                      emptyTable = new int[][] {
                      emptyTable[0], stats[5]};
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
                attacker.removeSprite(spr);
              }

              // offsets[1] counts down the item's lifetime, and the item is removed when the count
              // reaches zero.
              if(--spr.offsets[1] == 0)
              attacker.removeSprite(spr);
            }

    }

    private void updateHazards()
    {
          int spr_length = TileMap.groups[7].length;
          Sprite spr;
          while (--spr_length >= 0)
            {
              spr = TileMap.groups[7][spr_length];
                switch (spr.spriteType)
                {

                case 18:
                      // Fires once tags[0] is zero or less. It drops a type 10 sprite, aims a shot
                      // at the player using cooldown and maxHp, and then removes itself.
                      if(spr.tags[0] <= 0)
                      {
                        createFlag(10, spr.posX, spr.posY, (byte)4);
                        aimAtPlayer(spr, cooldown, maxHp, (byte)3);
                        attacker.removeSprite(spr);
                      }
                    break;

            case 19:
                
            // Off-screen sprites neither animate nor hurt the player.
            if(isInView(spr))
            {
                spr.loopFrame();


                if( TileMap.intersects(spr, 2, player, 1)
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

                case 20:
                    if (isInView(spr))
                    {
                      spr.loopFrame();
                      // Revealed by the player's overlap, by any group 5 sprite's overlap, or
                      // always when unlock 4 is set. Once visible, it stays visible.
                      if( TileMap.overlaps(spr, 12, player, 4)
                      || SmsPurchaseScreen.isUnlocked(4))
                        spr.visible = true;

                    int artifacts_length = TileMap.groups[5].length;
                    while (--artifacts_length >= 0)
                        if(TileMap.overlaps(spr, 12, TileMap.groups[5][artifacts_length], 4))
                            spr.visible = true;

                    // tags[0] counts only frames that are visible and in view, so firing happens
                    // on the 11th such frame.
                    if(spr.visible && ++spr.tags[0] > 10)
                        {
                            createFlag(10, spr.posX, spr.posY, (byte)4);
                            // Aims with alertX and alertY, where case 18 uses cooldown and maxHp.
                            aimAtPlayer(spr, alertX, alertY, (byte)3);
                            attacker.removeSprite(spr);
                        }


                    }
                break;

                case 22:
                      spr.loopFrame();
                      switch(spr.animation)
                      {
                          case 0:

                          if(spr.tags[0] <= 0)
                          {
                                createFlag(10, spr.posX, spr.posY, (byte)4);
                                // Moving to animation 1 leaves case 0, so this sprite fires only
                                // once.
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

}
