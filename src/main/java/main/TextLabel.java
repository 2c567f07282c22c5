package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtils;

/**
 * A positioned, optionally outlined text line. setBase must run before layout, because layout
 * derives x and y from baseX and baseY.
 */
public final class TextLabel
{
	public static byte ANCHOR_LEFT = 1;
	public static byte ANCHOR_RIGHT = 2;
	public static byte ANCHOR_CENTER = 5;
	
	public byte kind;
	
	private static byte updateHighPrioritySlot = 0;
	
	public final void setBase(int x, int y)
	{
		baseX = (short) x;
		baseY = (short) y;
	}
	
	/**
	 * Stores the aligned position as short, so coordinates outside the short range wrap.
	 */
	public final void layout(int left, int top, int width, int height, int anchor)
	{
		x = (short) GameUtils.alignX(baseX, left, width, anchor);
		y = (short) GameUtils.alignY(baseY, top, height, anchor);
	}


	public final void render(Graphics g)
	{
		if (!visible)
			return;
		
		// A label with null text draws nothing, even when visible.
		if (text != null)
		{
			int tempSize = GameUtils.font.getSize();
			// Switches the shared font size only for this draw and restores it afterwards, so
			// later text keeps the caller's size.
			if (fontSize != tempSize)
				GameUtils.setFontSize(fontSize);
			GameUtils.drawOutlinedText(g, text, outline, color, x, y, baseX, baseY, maxWidth, fontStyle);
			if (fontSize != tempSize)
				GameUtils.setFontSize(tempSize);
		}
		
		
	}

	public TextLabel(int kind, String text)
	{
		this.kind = (byte)kind;
		this.text = text;
	}

    public short x, y, baseX, baseY;
	private String text = null;
	
	private int fontSize = 8;
	private short maxWidth = 495;
	private byte fontStyle = 3;
	private int outline = 0xFFFFFFFF;
	private int color = 0xFF000000;

	private Image icon = null;
	private byte frame = 0;
	private byte alignment = 3;
	private boolean visible = true;

	/**
	 * Returns a copy one slot longer, with a null gap at originSlots and later entries shifted up
	 * by one. targetSlots is not used. An originSlots outside 0..length makes arraycopy throw.
	 */
	public final static TextLabel[] insertSlot( TextLabel[] dummy, int originSlots, int targetSlots)
	{
		int length = dummy.length;
		TextLabel[] temp = new TextLabel[length + 1];
		System.arraycopy(dummy, 0, temp, 0, originSlots);
		System.arraycopy(dummy, originSlots, temp, originSlots + 1, length - originSlots);
		return temp;
	}
}
