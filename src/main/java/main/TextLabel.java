package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtils;

/**
 * A positioned, optionally outlined text line. setSize must run before layout, because layout
 * derives x and y from width and height.
 */
public final class TextLabel
{
	public static byte ANCHOR_LEFT = 1;
	public static byte ANCHOR_RIGHT = 2;
	public static byte ANCHOR_CENTER = 5;
	
	public byte kind;
	
	private static byte updateHighPrioritySlot = 0;
	
	public final void setSize(int width, int height)
	{
		this.width = (short) width;
		this.height = (short) height;
	}
	
	/**
	 * Stores the aligned position as short, so coordinates outside the short range wrap.
	 */
	public final void layout(int left, int top, int areaWidth, int areaHeight, int anchor)
	{
		x = (short) GameUtils.alignX(width, left, areaWidth, anchor);
		y = (short) GameUtils.alignY(height, top, areaHeight, anchor);
	}


	public final void render(Graphics g)
	{
		if (!visible)
			return;
		
		// A label with null text draws nothing, even when visible.
		if (text != null)
		{
			int savedSize = GameUtils.font.getSize();
			// Switches the shared font size only for this draw and restores it afterwards, so
			// later text keeps the caller's size.
			if (fontSize != savedSize)
				GameUtils.setFontSize(fontSize);
			GameUtils.drawOutlinedText(g, text, fillColor, outlineColor, x, y, width, height, outlineMask, alignMode);
			if (fontSize != savedSize)
				GameUtils.setFontSize(savedSize);
		}
		
		
	}

	public TextLabel(int kind, String text)
	{
		this.kind = (byte)kind;
		this.text = text;
	}

    public short x, y, width, height;
	private String text = null;
	
	private int fontSize = Font.SIZE_SMALL;
	private short outlineMask = 495;
	private byte alignMode = Graphics.HCENTER | Graphics.VCENTER;
	private int fillColor = 0xFFFFFFFF;
	private int outlineColor = 0xFF000000;

	private Image icon = null;
	private byte frame = 0;
	private byte alignment = 3;
	private boolean visible = true;

	/**
	 * Returns a copy one slot longer, with a null gap at index and later entries shifted up
	 * by one. targetSlots is not used. An index outside 0..length makes arraycopy throw.
	 */
	public final static TextLabel[] insertSlot( TextLabel[] labels, int index, int targetSlots)
	{
		int length = labels.length;
		TextLabel[] result = new TextLabel[length + 1];
		System.arraycopy(labels, 0, result, 0, index);
		System.arraycopy(labels, index, result, index + 1, length - index);
		return result;
	}
}
