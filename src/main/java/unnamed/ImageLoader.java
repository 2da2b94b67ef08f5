/*
 * Loads an image from a resource path, returning null after printing any failure, then calls
 * GameMIDlet.sleepMillis(10) before returning.
 */
package unnamed;

import com.lanredex.racing.client.midp.GameMIDlet;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
	public static Image loadImage(String src)
	{
		Image img = null;
		
		try
		{
			img = Image.createImage(src);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		GameMIDlet.sleepMillis(10L);
		return img;
	}
}
