/*
 * Holds images, initially none, and draws one by index through GameUtils.drawImageAligned within
 * the given area.
 */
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
	
	public final void drawImage(Graphics graphics, int index, int x, int y, int areaWidth, int areaHeight, int transform, int alignMode)
	{
		// transform is not used; images are always drawn untransformed.
		GameUtils.drawImageAligned(graphics, this.images[index], x, y, areaWidth, areaHeight, 0, alignMode);
	}
}
