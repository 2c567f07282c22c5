package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtils;
import unnamed.MathUtil;
import unnamed.SceneConstants;
import unnamed.SmsPurchaseScreen;
import unnamed.Sprite;
import unnamed.TileMap;

public final class GameScene implements SceneConstants, GameScreen {
    public static int difficulty = 3;
    private byte phase = 0;
    private static short[] activeTimers = new short[6];
    private SmsPurchaseScreen menu;
    private static TileMap tileMap;
    private static Sprite player;
    public static int score = 0;
    private String[] texts;
    private int lineScroll;
    private int charsPerLine;
    private static byte flags;
    private static Sprite bossMainHero;
    public static short enemyDamage;
    public static byte bossDamageA;
    public static byte bossDamageD;
    public static short bossHp;
    public static short stage;
    public static byte mode;
    public static byte lives;
    public static byte stage2;
    public static byte combo;
    public static short cooldown;
    public static short alertY;
    public static int[][] stats = new int[6][11];
    private static short chargeTime;
    private static boolean chargeReady;
    private static boolean firing;
    private static int[] laserBuffer;
    private static Image[] numberImages;
    private static Image[] hpImages;
    private Font normalFont;
    private Font smallFont;
    private static byte resetTimer = 10;

    /**
     * Draws the frame for the current Game.screenId. Game.overlay and the key-wait prompt are
     * painted after the switch, so they always sit on top of whatever the screen drew.
     */
    public final void render(Graphics graphics) {
        switch (Game.screenId) {
            case 1: {
                // Screen shake: the active state moves the view vertically, the finished state
                // moves it horizontally, and both can apply in the same frame. The translate calls
                // add up on the Graphics origin.
                if (TileMap.active) {
                    graphics.translate(0, TileMap.shakeOffset);
                }
                if (TileMap.finished) {
                    graphics.translate(TileMap.shakeOffset, 0);
                }
                if (!TileMap.finished && !TileMap.active) {
                    graphics.translate(0, 0);
                }
                if (!GameUtils.hasFlag(flags, 1)) {
                    tileMap.render(graphics);
                    if (firing) {
                        // While firing, stats[4][8] drops by one each rendered frame, so this
                        // countdown is tied to the frame rate. Reaching exactly zero sets
                        // chargeReady, and the check does not fire again on later negative values.
                        if (--stats[4][8] == 0) {
                            chargeReady = true;
                        }
                        int x1 = 0;
                        int y1 = 0;
                        int laserLength = stats[4][3];
                        int x = player.posX - TileMap.viewX;
                        int y = player.posY - TileMap.viewY;
                        int[] hitTarget = null;
                        // The beam colour cycles red, green, blue on successive counter values.
                        switch (GameUtils.counter % 3) {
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
                            // Each facing starts the beam at its own offset from the sprite, then
                            // steps one pixel at a time until the tile type reads 0 or laserLength
                            // is used up. The start point is saved into x, y before stepping, so
                            // x1, y1 end as the beam tip.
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
                                // laserBuffer carries the beam as a world-space segment (start x,
                                // y, end x, y), because findTarget works in map coordinates and
                                // not screen ones. A hit returned by findTarget replaces the drawn
                                // end point.
                                laserBuffer[0] = x + TileMap.viewX;
                                laserBuffer[1] = y + TileMap.viewY;
                                laserBuffer[2] = x1 + TileMap.viewX;
                                laserBuffer[3] = y + TileMap.viewY;
                                if ((hitTarget = findTarget(laserBuffer)) != null) {
                                    x1 = hitTarget[0];
                                    y1 = hitTarget[1];
                                }
                                // The second line, offset by one pixel, makes the beam two pixels
                                // thick. Horizontal beams are thickened downward and vertical
                                // beams to the right.
                                graphics.drawLine(x, y, x1, y1);
                                graphics.drawLine(x, y + 1, x1, y1 + 1);
                                break;
                            }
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
                            case 2: {
                                x1 = x - 5;
                                y1 = y - 45;
                                x = x1;
                                y = y1;
                                boolean hit = false;
                                for (int i = 0; i < laserLength; i++) {
                                    // Vertical beams change only y1. x1 already equals x from the
                                    // start-point assignment, so without a target hit the line
                                    // stays vertical.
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
                    if (Game.overlay == null) {
                        short enemyHp = player.offsets[1];
                        graphics.drawImage(hpImages[0], 3, 3, 20);
                        graphics.drawImage(hpImages[1], 3 + hpImages[0].getWidth(), 3, 20);
                        graphics.drawImage(hpImages[2], 3 + hpImages[0].getWidth(), 3 + hpImages[1].getHeight(), 20);
                        graphics.drawImage(hpImages[3], 3 + hpImages[0].getWidth() + hpImages[2].getWidth(), 5 + hpImages[1].getHeight(), 20);

                        // The number beside the HP frame shows difficulty, drawn with digit glyphs
                        // hpImages[7 + d]. Values of 100 and above all draw the same fixed
                        // three-glyph image, and 65535 or more draws nothing.
                        int countX = 3 + hpImages[0].getWidth() + hpImages[2].getWidth() + hpImages[3].getWidth();
                        int countY = 3 + hpImages[1].getHeight();
                        int count = difficulty;
                        if (count < 0) {
                            count = 0;
                        }
                        if (count < 65535) {
                            int digitWidth = hpImages[7].getWidth();
                            if (count >= 100) {
                                graphics.drawImage(hpImages[8], countX, countY, 20);
                                graphics.drawImage(hpImages[7], countX + digitWidth, countY, 20);
                                graphics.drawImage(hpImages[7], countX + (digitWidth << 1), countY, 20);
                            } else if (count >= 10) {
                                graphics.drawImage(hpImages[count / 10 + 7], countX, countY, 20);
                                graphics.drawImage(hpImages[count % 10 + 7], countX + digitWidth, countY, 20);
                            } else if (count >= 0) {
                                graphics.drawImage(hpImages[count % 10 + 7], countX, countY, 20);
                            }
                        }
                        if (enemyHp < 0) {
                            enemyHp = 0;
                        }
                        // One heart is drawn per 10 points of player.offsets[1], with remainders
                        // dropped: 47 gives 4 hearts. The glyph changes with the count, using
                        // image 4 above 7, image 5 above 4, and otherwise image 6.
                        int hearts = enemyHp / 10;
                        int xStart = 3 + hpImages[0].getWidth();
                        int y = 6;
                        if (hearts > 7) {
                            for (int i = 0; i < hearts; i++) {
                                graphics.drawImage(hpImages[4], xStart + i * hpImages[4].getWidth(), y, 20);
                            }
                        } else if (hearts > 4) {
                            for (int i = 0; i < hearts; i++) {
                                graphics.drawImage(hpImages[5], xStart + i * hpImages[5].getWidth(), y, 20);
                            }
                        } else {
                            for (int i = 0; i < hearts; i++) {
                                graphics.drawImage(hpImages[6], xStart + i * hpImages[6].getWidth(), y, 20);
                            }
                        }
                        int boxWidth = 3 + numberImages[3].getWidth() + numberImages[5].getWidth();
                        int boxHeight = 3 + 3 + numberImages[2].getHeight();
                        int boxX = Game.screenWidth - boxWidth;
                        int boxY = boxHeight;
                        int attackType = player.tags[20];
                        graphics.drawImage(numberImages[4], boxX + numberImages[2].getWidth(), boxY - 3, 36);
                        // The clip is saved here because the charge gauge below narrows it. It
                        // must be restored before the numbers are drawn, or they would be cut off.
                        int oldClipX = graphics.getClipX();
                        int oldClipY = graphics.getClipY();
                        int oldClipW = graphics.getClipWidth();
                        int oldClipH = graphics.getClipHeight();
                        if (chargeReady) {
                            graphics.drawImage(numberImages[3], boxX, boxY - 3, 36);
                            int maxCharge = stats[player.tags[20]][7];
                            int chargeWidth = numberImages[2].getWidth();
                            int chargeHeight = numberImages[2].getHeight();
                            // Fixed-point share of the charge time decides how much of the gauge shows
                            int chargeRatio = MathUtil.fixedDiv(MathUtil.toFixed(chargeTime), MathUtil.toFixed(maxCharge));
                            int clipX = boxX + MathUtil.toInt(MathUtil.toFixed(chargeWidth) - MathUtil.fixedMul(chargeRatio, MathUtil.toFixed(chargeWidth)));
                            graphics.setClip(clipX, boxY - 3 - chargeHeight, chargeWidth, chargeHeight);
                        }
                        // Anchor 36 is BOTTOM|LEFT, so these images hang above boxY - 3. Anchor 3
                        // below centres each attack icon in the gauge.
                        graphics.drawImage(numberImages[2], boxX, boxY - 3, 36);
                        int iconX = boxX + numberImages[2].getWidth() / 2;
                        int iconY = boxY - 3 - numberImages[2].getHeight() / 2;
                        int textX = boxX + numberImages[2].getWidth();
                        int textY = boxY - 3 - numberImages[4].getHeight();
                        switch (attackType) {
                            case 0:
                                graphics.drawImage(numberImages[6], iconX, iconY, 3);
                                break;
                            case 1:
                                graphics.drawImage(numberImages[10], iconX, iconY, 3);
                                break;
                            case 2:
                                graphics.drawImage(numberImages[8], iconX, iconY, 3);
                                break;
                            case 3:
                                graphics.drawImage(numberImages[9], iconX, iconY, 3);
                                break;
                            case 4:
                                graphics.drawImage(numberImages[7], iconX, iconY, 3);
                                break;
                            case 5:
                                graphics.drawImage(numberImages[11], iconX, iconY, 3);
                        }
                        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                        graphics.drawImage(numberImages[0], textX + 20, textY + 6, 0);
                        // Two numbers follow: stats[attackType][8], which is the charge countdown
                        // decremented above when attackType is 4, and the active timer for that
                        // attack type.
                        drawNumber(graphics, textX - 8, textY + 6, stats[attackType][8]);
                        drawNumber(graphics, textX + 16, textY + 6, activeTimers[player.tags[20]]);
                        int width = Game.screenWidth;
                        int height = Game.screenHeight;
                        // Three nested one-pixel rectangles in different colours form a
                        // three-pixel screen border.
                        graphics.setColor(9568249);
                        graphics.drawRect(0, 0, width - 1, height - 1);
                        graphics.setColor(39663);
                        graphics.drawRect(1, 1, width - 2, height - 2);
                        graphics.setColor(3879020);
                        graphics.drawRect(2, 2, width - 4, height - 4);
                        // The boss bar draws only while flag bit 8 is set, and it needs
                        // bossMainHero and a non-zero bossHp. A three-pixel black frame sits over
                        // a red track, and the yellow fill is scaled by the boss's remaining
                        // share. For example, half of bossHp fills half of the track, which is 3/4
                        // of screen width minus 8.
                        if (GameUtils.hasFlag(flags, 8)) {
                            enemyHp = bossMainHero.offsets[0];
                            int barY = Game.screenHeight - 30;
                            graphics.setColor(0);
                            for (int i = 0; i < 3; i++) {
                                graphics.drawRect((TileMap.screenWidth >> 2) + i, barY + i + 2, (TileMap.screenWidth * 3 >> 2) - (i << 1), 14 - (i << 1));
                            }
                            int bossRatio = MathUtil.fixedDiv(MathUtil.toFixed(enemyHp), MathUtil.toFixed(bossHp));
                            graphics.setColor(16711680);
                            graphics.fillRect((TileMap.screenWidth >> 2) + 4, barY + 6, (TileMap.screenWidth * 3 >> 2) - 8, 8);
                            graphics.setColor(16511494);
                            graphics.fillRect((TileMap.screenWidth >> 2) + 4, barY + 6, MathUtil.toInt(MathUtil.fixedMul(bossRatio, MathUtil.toFixed((TileMap.screenWidth * 3 >> 2) - 8))), 8);
                        }
                        graphics.drawImage(hpImages[18], 3, Game.screenHeight - 3, 36);
                        graphics.drawImage(hpImages[17], Game.screenWidth - 3, Game.screenHeight - 3, 40);
                    }
                }
                // While tags[17] is above 1 and the animation is in 36–39, a three-layer
                // translucent border flashes around the screen. The ARGB alpha decreases from the
                // outer call to the inner one.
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
            case 2: {
                // resetTimer is read once and drawn as the countdown on the continue screen.
                int countdown = resetTimer;
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(16711680);
                graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f?", Game.screenWidth >> 1, 20, 17);
                graphics.drawString(String.valueOf(countdown), Game.screenWidth >> 1, 60, 17);
                break;
            }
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
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(16711680);
                graphics.drawString("\u4efb\u52a1\u5931\u8d25!", Game.screenWidth >> 1, 30, 17);
                graphics.setColor(16777215);
                graphics.setFont(normalFont);
                // phase picks which of the two options is highlighted. The highlighted one cycles
                // colours on counter % 6 values 0, 2 and 4 and is skipped on odd values, so it
                // flashes. The other option stays white.
                if (phase == 0) {
                    if (GameUtils.counter % 6 == 0) {
                        graphics.setColor(16711680);
                        graphics.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 40, 17);
                    } else if (GameUtils.counter % 6 == 2) {
                        graphics.setColor(65280);
                        graphics.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 40, 17);
                    } else if (GameUtils.counter % 6 == 4) {
                        graphics.setColor(255);
                        graphics.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 40, 17);
                    }
                    graphics.setColor(16777215);
                    graphics.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 65, 17);
                } else {
                    graphics.setColor(16777215);
                    graphics.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 40, 17);
                    if (GameUtils.counter % 6 == 0) {
                        graphics.setColor(16711680);
                        graphics.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 65, 17);
                    } else if (GameUtils.counter % 6 == 2) {
                        graphics.setColor(65280);
                        graphics.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 65, 17);
                    } else if (GameUtils.counter % 6 == 4) {
                        graphics.setColor(255);
                        graphics.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb", Game.screenWidth >> 1, (Game.screenHeight >> 1) + 65, 17);
                    }
                }
                graphics.setColor(16777215);
                graphics.drawString("\u786e\u8ba4", 3, Game.screenHeight - 3, 36);
                break;
            case 10:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(16777215);
                // Each entry of lines is centred at 25-pixel spacing from the top, with the
                // confirm and cancel labels in the bottom corners.
                for (int i = 0; i < lines.length; i++) {
                    graphics.drawString(lines[i], Game.screenWidth >> 1, 0 + i * 25, 17);
                }
                graphics.drawString("\u786e\u5b9a", 5, Game.screenHeight - 5, 36);
                graphics.drawString("\u53d6\u6d88", Game.screenWidth - 5, Game.screenHeight - 5, 40);
        }
        if (Game.overlay != null) {
            Game.renderOverlay(graphics);
        }
        // The key-wait prompt is painted last, over a black band, so it stays readable above any
        // screen or overlay.
        if (Game.waitingForKey) {
            String prompt = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
            int y = SceneConstants.baseValue;
            int x = SceneConstants.baseWidth + (SceneConstants.baseSize >> 1) - 10;
            int width = SceneConstants.baseHeight;
            GameUtils.fillRect(graphics, y, x, width, 20, -16777216);
            GameUtils.drawOutlinedText(graphics, prompt, -1, -16777216, y, SceneConstants.baseWidth, width, SceneConstants.baseSize, 0, 3);
        }
    }

    /**
     * Typewriter view of texts[0]: only visibleChars characters show, wrapped at charsPerLine,
     * never past the text's length. For charsPerLine 10 and 23 visible chars, the lines are
     * [0,10), [10,20) and [20,23).
     */
    private void drawText(Graphics graphics, int visibleChars) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int maxChars = visibleChars >= texts[0].length() ? texts[0].length() : visibleChars;
        // The last line takes maxChars % charsPerLine characters. When maxChars is an exact
        // multiple of charsPerLine, that last line is an empty substring and only the caret can
        // show on it.
        String[] lines = new String[maxChars / charsPerLine + 1];

        for (int i = 0; i < lines.length; i++) {
            if (i == lines.length - 1) {
                lines[i] = texts[0].substring(i * charsPerLine, maxChars % charsPerLine + i * charsPerLine);
                // The caret is added only on even counts. Since the count grows each update, the
                // caret blinks while the text types out.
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
            graphics.drawString(lines[i], 0 + 10, 0 + 10 + i * 20, 20);
        }

        // The continue prompt appears only once the scroll has passed the whole text, meaning
        // typing has finished.
        if (lineScroll >> 1 > texts[0].length()) {
            graphics.setColor(16711680);
            graphics.setFont(smallFont);
            graphics.drawString("\u6309确定键继续", Game.screenWidth >> 1, Game.screenHeight - 5, 33);
        }
    }

    /**
     * Draws value with digits from the numberImages[1] strip, which holds ten equal glyph cells,
     * so one cell is width / 10. Negative values clamp to 0, and values of 65535 and above draw
     * nothing. Digits are right-aligned in five fixed cells starting at x, and leading zeros are
     * left blank.
     */
    private static void drawNumber(Graphics graphics, int x, int y, int value) {
        if (value < 0) {
            value = 0;
        }
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        if (value < 65535) {
            int digitWidth = numberImages[1].getWidth() / 10;
            int digitHeight = numberImages[1].getHeight();
            if (value >= 10000) {
                // Each digit is clipped to its own cell, and the whole strip is shifted left by
                // digit * digitWidth so only that glyph shows. For 347 the hundreds digit is 3, so
                // the strip is drawn at x + 2w - 3w.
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
            int xOffset = value % 10 * digitWidth;
            graphics.setClip(x + digitWidth * 4, y, digitWidth, digitHeight);
            graphics.drawImage(numberImages[1], x + digitWidth * 4 - xOffset, y, 0);
        }
        // Restores the caller's clip, which every digit step above overwrote.
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
