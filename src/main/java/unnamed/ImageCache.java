/*
 * Keeps up to 100 images by string key and drops the least recently used one. get moves a key it
 * finds to the end of keys, and put evicts from the front. Every access locks keys, which also
 * guards the table.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache 
{
	private static final int MAX_SIZE = 100;
	private static Hashtable cache = new Hashtable();
	private static Vector keys = new Vector();

	public static void put(final String key, final Image image)
	{
		// Null and the shared placeholder image are never cached.
		if (image == null || image == Resources.placeholderImage)
		{
			return;
		}
		
		if (StringUtil.isEmpty(key))
		{
			return;
		}

		synchronized (keys)
		{
			cache.put(key, image);
	        
			// Putting a known key again swaps the image but keeps its place, so only get refreshes
			// its age.
			if (!keys.contains(key))
			{
				keys.addElement(key);
			}
			
		    while (keys.size() > MAX_SIZE)
		    {
		    	evictOldest();
		    }
		}
	}
	
	public static Image get(final String key)
	{
		if (StringUtil.isEmpty(key))
		{
			return null;
		}

		synchronized (keys)
		{
			if (cache.containsKey(key))
			{
				keys.removeElement(key);
				keys.addElement(key);
				return (Image) cache.get(key);
			}
		}
		
		return null;
	} 
	
	private static boolean evictOldest() 
	{
		synchronized (keys)
		{
			if (keys.isEmpty() || cache.isEmpty())
			{
				return false;
			}
	
			final Object oldest = keys.firstElement();
	
			cache.remove(oldest);
			keys.removeElementAt(0);
			
	        MORANGE.logMessage("do: " + keys.size());
			
			return true;
		}
	}

	public static int size() 
	{
		synchronized (keys)
		{
			return keys.size();
		}
    }
}
