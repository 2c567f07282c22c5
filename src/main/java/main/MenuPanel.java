package main;

import javax.microedition.lcdui.Graphics;

import unnamed.GameUtils;

/**
 * The text panel of the help and about pages. The text is wrapped to the panel width; up and
 * down scroll it. style is the anchor of the text block, as in GameUtils.alignX and alignY: the
 * default 20 sets the lines from the top left, 3 centres them.
 */
final class MenuPanel {
   int style = 20;
   private int width;
   private int height;
   private int textColor;
   private int backColor;
   private int marginX;
   private int marginY;
   private String[] lines = new String[0];
   private int scroll;

   /**
    * id names the page (0 help, 2 about) and does not change the panel.
    */
   MenuPanel(int id, int width, int height, int textColor, int backColor, int marginX, int marginY) {
      this.width = width;
      this.height = height;
      this.textColor = textColor;
      this.backColor = backColor;
      this.marginX = marginX;
      this.marginY = marginY;
   }

   /**
    * Breaks the text at each '\n' and wherever the next character would pass the panel width.
    */
   void setText(String text) {
      lines = new String[0];
      int start = 0;
      for (int end = 0; end <= text.length(); end++) {
         // The end test comes first, so the substring to end + 1 is never taken past the text, and
         // a '\n' skips the width test. Empty text still gives one empty line, and a trailing '\n'
         // adds an empty last line.
         if (end == text.length() || text.charAt(end) == '\n'
               || GameUtils.getStringWidth(text.substring(start, end + 1)) > width - (marginX << 1)) {
            lines = GameUtils.insertString(lines, lines.length, 1);
            lines[lines.length - 1] = text.substring(start, end);
            // A width break starts the next line with the character that did not fit. A '\n' break
            // drops the '\n'.
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
         }
      }
      // New text always starts at the top.
      scroll = 0;
   }

   void update() {
      // Text height less the inner height. For example, 10 lines of 16 px in a 120 px panel with
      // marginY 4 give 160 - 120 + 8 = 48. Text that fits cannot scroll.
      int maxScroll = Math.max(0, lines.length * GameUtils.fontHeight - height + (marginY << 1));
      if (Game.isActive(4100)) {
         scroll = Math.max(0, scroll - 4);
      }
      if (Game.isActive(8448)) {
         scroll = Math.min(maxScroll, scroll + 4);
      }
   }

   void draw(Graphics graphics, int x, int y) {
      GameUtils.fillRect(graphics, x, y, width, height, backColor);
      // The clip is saved here and restored at the end, because clipRect only narrows the current
      // clip.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(x, y, width, height);
      graphics.setFont(GameUtils.font);
      graphics.setColor(textColor);
      // Subtracting scroll moves the block up. Lines above the panel are cut off by the clip.
      int top = GameUtils.alignY(lines.length * GameUtils.fontHeight, y + marginY, height - (marginY << 1), style) - scroll;
      for (int i = 0; i < lines.length; i++) {
         int left = GameUtils.alignX(GameUtils.getStringWidth(lines[i]), x + marginX, width - (marginX << 1), style);
         graphics.drawString(lines[i], left, top + i * GameUtils.fontHeight, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
