package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet
{
	public Image[] images;
	public ImageSet()
	{
		this.images = new Image[0];
	}
	
	public final void drawImage(Graphics graphics, int index, int x, int y, int nearX, int nearY, int alignMode1, int alignMode2)
	{
		// alignMode1 is not used; images are always drawn untransformed.
		GameUtils.drawImageAligned(graphics, this.images[index], x, y, nearX, nearY, 0, alignMode2);
	}
}
