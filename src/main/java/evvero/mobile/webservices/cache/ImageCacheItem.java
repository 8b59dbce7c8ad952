/*
 * Holds one cached bitmap together with its lookup key and an in-use flag.
 */
package evvero.mobile.webservices.cache;

import android.graphics.Bitmap;

public class ImageCacheItem {

	public String key;

	public Bitmap value;
	
	public boolean inUse;
}
