/*
 * Adds string-keyed lookups to a list of ImageCacheItem entries. Each lookup scans from the front,
 * skips null keys and a null argument, and stops at the first match. add(String, Bitmap) inserts
 * at the front, so the newest entry is found first when keys repeat.
 */
package evvero.mobile.webservices.cache;

import android.graphics.Bitmap;

import java.util.LinkedList;

public class ImageCacheDictionary extends LinkedList<ImageCacheItem> {
	public boolean containsKey(String key) {
		boolean found = false;
		if (key == null) {
			return (found);
		}
		for (ImageCacheItem item : this) {
			if (item.key != null) {
				if (item.key.equals(key)) {
					found = true;
					break;
				}
			}
		}
		return (found);
	}

	public ImageCacheItem get(String key) {
		ImageCacheItem found = null;
		if (key == null) {
			return (found);
		}
		for (ImageCacheItem item : this) {
			if (item.key != null) {
				if (item.key.equals(key)) {
					found = item;
					break;
				}
			}
		}
		return (found);
	}

	public Bitmap getImage(String key) {
		Bitmap found = null;
		if (key == null) {
			return (found);
		}
		for (ImageCacheItem item : this) {
			if (item.key != null) {
				if (item.key.equals(key)) {
					found = item.value;
					break;
				}
			}
		}
		return(found);
	}

	public int indexOf(String key) {
		int index = 0;
		int found = -1;
		if (key == null) {
			return (found);
		}
		for (ImageCacheItem item : this) {
			if (item.key != null) {
				if (item.key.equals(key)) {
					found = index;
					break;
				}
			}
			index++;
		}
		return (found);
	}

	/**
	 * Overloads LinkedList.add; inserting at index 0 keeps the list ordered newest first.
	 */
	public ImageCacheItem add(String key, Bitmap value) {
		ImageCacheItem item = new ImageCacheItem();
		item.key = key;
		item.value = value;
		this.add(0, item);
		return item;
	}

}
