/*
 * Static helpers for the game: MIDP drawing (translucent fills, borders, jittered lines, aligned
 * or transformed images, outlined text), UTF-8 decoding, loading a byte-shifted resource bank,
 * record-store persistence, and matching recent input against sequences. Much of the state is
 * static and shared. setFontSize changes font and fontHeight together for the text helpers. midlet
 * must be set before any resource load, and resourceData is filled by loadResourceBank, then read
 * by loadImage and getResource. history starts null, so clearHistory must run before recordInput
 * or matchesHistory.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
	public static boolean enabled = true;
	public static int frameCount;
	/**
	 * Only its class is used, as the base for getResourceAsStream, so it must be set before either
	 * loader runs.
	 */
	public static MIDlet midlet;
	public static int loadTarget;

	public static Font font;
	public static int fontHeight;

	/**
	 * One decoded array per entry of the last loaded bank, in file order.
	 */
	public static byte[][] resourceData;
	
	private static Random random;
	
	private static byte[] history;

	/**
	 * Counts consecutive zero inputs since the last nonzero one.
	 */
	private static byte historyCount;
	static 
	{
		font = Font.getDefaultFont();
		
		if(font == null)
		{
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		fontHeight = font.getHeight();
		new Hashtable();
		new Hashtable();
		new Vector();
		
		random = new Random();
		buildCrcTable();
	}
	
	
	/**
	 * Takes 0xAARRGGBB: alpha 0xFF uses the plain fill, alpha 0 draws nothing, and any other alpha
	 * is blended through drawRGB, which needs a width of at least 1.
	 */
	public static final void fillRect(Graphics gfx, int x, int y, int width, int height, int color)
	{
		if((color & 0xff000000) == 0xff000000)
		{
			gfx.setColor(color);
			gfx.fillRect(x,y,width,height);
		} 
		else if((color & 0xff000000) != 0)
		{
			int[] row;
			(row = new int[width])[0] = color;
			int chunk;
			// Doubles the filled prefix on each pass; for width 10 the copies are 1, 2, 4, then
			// the last 2 pixels.
			for(int fillStart = 1; fillStart < row.length; fillStart += chunk)
			{
				chunk = fillStart;
				System.arraycopy(row, 0, row, fillStart, fillStart + chunk > row.length ? row.length - fillStart: chunk);
			}
			try
			{
				// A scan length of 0 reuses the one row for every line; if the implementation
				// rejects it, the catch draws line by line instead.
				gfx.drawRGB(row, 0, 0, x, y, width, height, true);
			}
			catch(RuntimeException e)
			{
				int line = height;
				while(--line >= 0) 
				{
					gfx.drawRGB(row, 0, width, x, y + line, width, 1, true);
				}
			}
		}
	}

	/**
	 * The four strips tile without overlap, so a translucent colour is blended only once. For a 10
	 * by 10 box with border 2, top covers columns 0-7 of rows 0-1, right covers columns 8-9 of
	 * rows 0-7, bottom covers columns 2-9 of rows 8-9, and left covers columns 0-1 of rows 2-9.
	 */
	public static final void drawBorder(Graphics graphics, int x, int y, int outerWidth, int outerHeight, int borderSize, int color)
	{
		fillRect(graphics, x, y, outerWidth - borderSize, borderSize, color);
		fillRect(graphics, x + outerWidth - borderSize, y, borderSize, outerHeight - borderSize, color);
		fillRect(graphics, x + borderSize, y + outerHeight - borderSize, outerWidth - borderSize, borderSize, color);
		fillRect(graphics, x, y + borderSize, borderSize, outerHeight - borderSize, color);
	}


    public static final void drawLine(Graphics gfx, int startX, int startY, int endX, int endY, int color)
    {
        gfx.setColor(color);
        gfx.drawLine(startX, startY, endX, endY);
    }

    /**
     * Draws the line as short segments, advancing 2 to 4 pixels per step and pushing each
     * intermediate point up to 10 pixels off course on each axis; the last segment ends on the end
     * point.
     */
    public static final void drawJitteredLine(Graphics gfx, int startX, int startY, int endX, int endY, int dummy1, int dummy2, int dummy3, int color)
    {
    	int dx = endX - startX;
    	int dy = endY - startY;
    	int distSq;
    	// MathUtil.sqrt works in fixed point: the squared length goes in scaled by 64 and the
    	// length comes back scaled by 64.
    	int distance = MathUtil.sqrt((distSq = dx * dx + dy * dy) << 6) >> 6;
    	int progress = 0;
    	int curX = startX;
    	int curY = startY;
    	while(true)
    	{
    		int nextX;
    		int nextY;
    		// Comparing squares avoids another root. When start equals end (distSq 0), the first
    		// step already snaps to the end, so that case never divides by distance.
    		if((progress += randomRange(2, 4)) * progress >= distSq)
    		{
    			nextX = endX;
    			nextY = endY;
    		}
    		else
    		{
    			nextX = startX + dx * progress / distance + randomRange(-10, 10);
    			nextY = startY + dy * progress / distance + randomRange(-10, 10);
    		}
    		drawLine(gfx, curX, curY, nextX, nextY, color);
    		if(nextX == endX && nextY == endY)
    		{
    			break;
    		}
    		curX = nextX;
    		curY = nextY;
    	}
    }
    

	/**
	 * drawRegion throws IllegalArgumentException for a source region outside the image; it is
	 * swallowed and nothing is drawn.
	 */
	public static final void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY)
	{
		try
		{
			graphics.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
		} catch (IllegalArgumentException exc)
		{
		}
	}

	/**
	 * transform takes the javax.microedition.lcdui.game.Sprite TRANS_ constants; 0 takes the plain
	 * drawImage path.
	 */
	public static final void drawImageTransformed(Graphics graphics, Image image, int destX, int destY, int transform)
	{
		if(transform == 0)
		{
			graphics.drawImage(image, destX, destY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, destX, destY, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawImageAligned(Graphics gfx, Image image, int anchorX, int anchorY, int areaWidth, int areaHeight, int transform, int alignMode)
	{
		int width;
		int height;
		// transforms 4 and up swap width and height
		if(transform < 4)
		{
			width = image.getWidth();
			height = image.getHeight();
		}
		else
		{
			width = image.getHeight();
			height = image.getWidth();
		}
		int x = alignX(width, anchorX, areaWidth, alignMode);
		int y = alignY(height, anchorY, areaHeight, alignMode);
		drawImageTransformed(gfx, image, x, y, transform);
	}

	/**
	 * fontHeight is refreshed with the font because text alignment reads that cached height.
	 */
	public static final void setFontSize(int size)
	{
		if(font.getSize() != size)
			fontHeight = (font = Font.getFont(font.getFace(), font.getStyle(), size)).getHeight();
	}

	public static final int getStringWidth(String text)
	{
		return font.stringWidth(text);
	}

	/**
	 * outlineMask picks which of the nine one-pixel offsets get an outline copy, row by row from
	 * top-left (bit 0) to bottom-right (bit 8); for example, 0xAA draws above, left, right and
	 * below. The fill is drawn last, on top.
	 */
	public static final void drawOutlinedText(Graphics gfx, String text, int fillColor, int outlineColor, int anchorX, int anchorY, int areaWidth, int areaHeight, int outlineMask, int alignMode)
	{
		int textX = alignX(font.stringWidth(text), anchorX, areaWidth, alignMode);
		int textY = alignY(fontHeight, anchorY, areaHeight, alignMode);
		gfx.setFont(font);
		if(outlineMask != 0)
		{
			gfx.setColor(outlineColor);
			for(int dy = textY - 1; dy <= textY + 1; dy++)
			{
				for(int dx = textX - 1; dx <= textX + 1; dx++)
				{
					if((outlineMask & 1) != 0)
					{
						gfx.drawString(text, dx, dy, Graphics.TOP | Graphics.LEFT);
					}
					outlineMask >>= 1;
				}
			}
		}

		gfx.setColor(fillColor);
		gfx.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A lead byte below 0x80 is ASCII, 0xC0-0xDF takes one continuation byte, and any other value
	 * takes two: C3 A9 gives 0xE9 and E4 B8 AD gives 0x4E2D. Input is not validated, and a
	 * sequence cut off at the end throws ArrayIndexOutOfBoundsException.
	 */
	public static final String decodeUtf8(byte[] bytes)
	{
		StringBuffer buffer = new StringBuffer();
		int pos = 0;
		int value = 0;
		while(pos < bytes.length)
		{
			value = bytes[pos++] & 0xff;
			if(value < 128)
			{
				buffer.append((char)value);
			}
			else if(value > 191 && value < 224)
			{
				buffer.append((char)(((value & 31) << 6) | (bytes[pos++] & 63)));
			}
			else
			{
				buffer.append((char)(((value & 15) << 12) | (((bytes[pos++] & 63) << 6) | (bytes[pos++] & 63))));
			}
		}
		return buffer.toString();
	}

	/**
	 * Splits at each '\n' and keeps any '\r'. Empty input gives no lines, "a\nb" gives "a" and
	 * "b", and "a\n" gives "a" and "".
	 */
	public static final String[] splitLines(byte[] bytes, char separator)
	{
		int startPos;
		int endPos;
		startPos = endPos = 0;
		String text = decodeUtf8(bytes);
		Vector vector = new Vector();
		
		while(endPos< text.length())
		{
			if((endPos = text.indexOf('\n', startPos)) == -1)
			{
				endPos = text.length();
			}
			vector.addElement(text.substring(startPos, endPos));
			startPos = endPos + 1;
		}
		String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}

	public static final Image createImage(int width, int height)
	{
		return Image.createImage(width, height);
	}

	/**
	 * The format is a short entry count, then for each entry an unsigned short length and its
	 * bytes. Returns the count, or -1 if an IOException occurs before the count is read.
	 */
	public static final short loadResourceBank(String resourcePath)
	{
		DataInputStream stream = null;
		InputStream inputStream = null;
		short resourceCount = -1;
		try
		{
			// Freeing the previous bank first lets its memory serve the new one.
			resourceData = null;	
			System.gc();
			Thread.yield();
			inputStream = midlet.getClass().getResourceAsStream(resourcePath);
			resourceData = new byte[resourceCount = (stream = new DataInputStream(inputStream)).readShort()][];
			// entries are stored shifted by a key derived from the entry count
			int key = (resourceCount << 1) + 1;
			for(int index = 0; index < resourceCount; index++)
			{
				int entryLength;
				if((entryLength = stream.readShort()) < 0)
				{
					entryLength += 65536;
				}
				resourceData[index] = new byte[entryLength];
				stream.readFully(resourceData[index]);
				for(int k = entryLength - 1; k >= 0; k--)
				{
					resourceData[index][k] = (byte)(resourceData[index][k] - key);
				}
			}
			inputStream.close();
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
		}
		return resourceCount;
	}

	public static final void clearResources()
	{
		resourceData = null;
	}

	/**
	 * Needs loadResourceBank to have run; collecting before decoding frees memory for the pixels.
	 */
	public static final Image loadImage(int index)
	{
		byte[] data = resourceData[index];
		System.gc();
		Thread.yield();
		return Image.createImage(data, 0, data.length);
	}

	public static final byte[] getResource(int index)
	{
		return resourceData[index];
	}
	
	/**
	 * The single-block format is a short that seeds the key as (value << 1) + 1, a signed short
	 * length, then the bytes. Exceptions are ignored, and one thrown before the array is allocated
	 * leaves the result null.
	 */
	public static final byte[] loadEncodedBytes(String resourcePath, int id)
	{
		DataInputStream stream = null;
		InputStream inputStream = null;
		byte[] result = null;
		try
		{
			System.gc();
			Thread.yield();
			short index = (stream = new DataInputStream(inputStream = midlet.getClass().getResourceAsStream(resourcePath))).readShort();
			short length;
			result = new byte[length = stream.readShort()];
			stream.readFully(result);
			int key = (index << 1) + 1;
			for(int idx = length - 1; idx >= 0; idx--)
			{
				result[idx] = (byte)(result[idx] - key);
			}
			inputStream.close();
		}
		catch(Exception e)
		{
		}
		return result;
	}

	/**
	 * Index 0 is record ID 1; returns null when that record is missing or on any exception.
	 */
	public static final byte[] loadRecord(int index)
	{
		byte[] data = null;
		try
		{
			RecordStore store;
			if((store = RecordStore.openRecordStore("CONTRA_V600", true)).getNumRecords() > index)
			{
				data = store.getRecord(index + 1);
			}
			store.closeRecordStore();
		}
		catch(Exception exception)
		{
		}
		return data;
	}

	/**
	 * Rebuilds the whole store so record IDs stay equal to index + 1, as loadRecord expects. Slots
	 * past the old end become empty records, so saving index 4 into a two-record store writes r1,
	 * r2, two empty records, then the value. Failures are ignored.
	 */
	public static final void saveRecord(int index, byte[] value)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("CONTRA_V600", true);
			byte[][] records = new byte[Math.max(index + 1, store.getNumRecords())][0];
			for(int recordId = store.getNumRecords(); recordId > 0; recordId--)
			{
				records[recordId - 1] = store.getRecord(recordId);
			}
			records[index] = value;
			store.closeRecordStore();
			RecordStore.deleteRecordStore("CONTRA_V600");
			RecordStore rebuilt = RecordStore.openRecordStore("CONTRA_V600", true);
			for(int idx = 0; idx < records.length; idx++)
			{
				rebuilt.addRecord(records[idx], 0, records[idx].length);
			}
			rebuilt.closeRecordStore();
		}
		catch(Exception exception)
		{
		}
	}

	public static final int sign(int value, int min, int max)
	{
		if(value < 0)
		{
			return 0;
		}
		if(value > 0)
		{
			return 0;
		}
		return value;
	}

	/**
	 * The origin is inclusive and origin plus size is exclusive: rectX 10 with width 5 covers x
	 * from 10 to 14.
	 */
	public static final boolean isInRect(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight)
	{
		int maxY = rectY + rectHeight - 1;
		int maxX = rectX + rectWidth - 1;
		if(pointX >= rectX && pointX <= maxX && pointY >= rectY && pointY <= maxY)
		{
			return true;
		}
		return false;
	}

	/**
	 * Entries from index onward move up one place, and the slot at index is left null for the
	 * caller to fill.
	 */
	public static final String[] insertString(String[] strings, int index, int insert)
	{
		int itemCount = strings.length;
		String[] result = new String[itemCount + 1];
		System.arraycopy(strings, 0, result, 0, index);
		System.arraycopy(strings, index, result, index + 1, itemCount - index);
		return result;
	}


	/**
	 * index must be in range; the kept rows are the same inner arrays, not copies.
	 */
	public static final int[][] removeRow(int[][] array, int index, int remove)
	{
		int length = array.length;
		int[][] result = new int[length - 1][];
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, length - 1 - index);
		return result;
	}


	/**
	 * Returns true if any bit of flag is set, not only when all are.
	 */
	public static final boolean hasFlag(int flags, int flag)
	{
		if((flags & flag) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Both bounds are inclusive; the unsigned shift keeps the random value non-negative before the
	 * modulo.
	 */
	public static final int randomRange(int min, int max)
	{
		return (random.nextInt() >>> 1) % (max - min + 1) + min;
	}

	/**
	 * Builds the 256-entry lookup table of the standard reflected CRC-32.
	 */
	private static final int[] buildCrcTable()
	{
		int[] table = new int[256];
		for(int n = 0; n < table.length; n++)
		{
			int c = n;
			for(int k = 0; k < 8; k++)
			{
				if((c & 1) != 0)
				{
					c = (c >>> 1) ^ 0xedb88320;
				}
				else
				{
					c = c >>> 1;
				}
			}
			table[n] = c;
		}
		return table;
	}

	/**
	 * LEFT wins over RIGHT when both are set.
	 */
	public static final int alignX(int width, int x, int areaWidth, int alignMode)
	{
		if((alignMode & Graphics.LEFT) != 0)
		{
			return x;
		}
		if((alignMode & Graphics.RIGHT) != 0)
		{
			return x + areaWidth - width;
		}
		// Without LEFT or RIGHT the item is centred in the areaWidth span.
		return x + (areaWidth - width >> 1);
	}

	/**
	 * TOP wins over BOTTOM, and anything else centres: height 10 in a 30-high area at y 5 gives
	 * 15.
	 */
	public static final int alignY(int height, int y, int areaHeight, int alignMode)
	{
		if((alignMode & Graphics.TOP) != 0)
		{
			return y;
		}
		if((alignMode & Graphics.BOTTOM) != 0)
		{
			return y + areaHeight - height;
		}
		return y + (areaHeight - height >> 1);
	}
	
	public static void clearHistory()
	{
		history = new byte[0];
		historyCount = 0;
	}

	/**
	 * A nonzero input is appended and resets the idle count; the eleventh consecutive zero input
	 * while history is non-empty wipes it.
	 */
	public static final void recordInput(int input, int unused)
	{
		if(input != 0)
		{
			historyCount = 0;
			int length = history.length;
			byte[] grown = new byte[length + 1];
			System.arraycopy(history, 0, grown, 0, length);
			history = grown;
			grown[length] = (byte)input;
		}
		else if(history.length > 0)
		{
			if(historyCount < 10)
			{
				historyCount++;
			}
			else
			{
				clearHistory();
			}
		}
	}
	
	/**
	 * Matches only right after a nonzero input, comparing against the tail of history: for history
	 * 3,1,2 the sequence 1,2 matches. A match clears the history so it cannot fire again.
	 */
	public static boolean matchesHistory(byte[] bytes)
	{
		if(historyCount == 0 && bytes.length <= history.length)
		{
			int length = bytes.length;
			for(int k = 1; k <= length; ++k)
			{
				if(bytes[length - k] != history[history.length - k])
				{
					return false;
				}
			}
			clearHistory();
			return true;
		}
		return false;
	}	
}
