/*
 * Pairs an in-memory ImageCacheDictionary, ordered most recently used first, with the disk cache
 * in GlobalImageCache. Reads check memory first and fall back to disk, and saveCache writes to
 * both layers. clear recycles bitmaps only for items whose inUse flag is false, and clearInUseFlag
 * resets that flag on every item.
 */
package evvero.mobile.webservices.cache;

import android.graphics.Bitmap;

public class ImageCacheService {

	private ImageCacheDictionary dictionary = new ImageCacheDictionary();

	public Bitmap loadCache(String imageUrl) {
		ImageCacheItem item;
		// On a memory hit the item moves to the front, and the disk list is reordered to match.
		int index = dictionary.indexOf(imageUrl);
		Bitmap result = null;
		if (index > -1) {
			item = dictionary.get(index);
			result = item.value;
			dictionary.remove(index);
			dictionary.add(0, item);
			
			// invoke global to push to top
			GlobalImageCache.pushToTop(imageUrl);
		}
		// Disk is read on a miss, or when the memory entry holds no bitmap; unlike getCache, a
		// disk hit is not added to memory here.
		if (result == null) {
			result = GlobalImageCache.loadCachedImage(imageUrl);
		}
		return (result);
	}

	public ImageCacheItem getCache(String key) {
		ImageCacheItem item = dictionary.get(key);

		// check if image available in global image cache
		if (item == null) {
			Bitmap bitmap = GlobalImageCache.loadCachedImage(key);
			if (bitmap != null) {
				// A disk hit is placed at the front of memory, so later reads skip the disk.
				item = dictionary.add(key, bitmap);
			}
		}

		return (item);
	}

	public ImageCacheItem saveCache(String imageUrl, Bitmap bitmap) {
		ImageCacheItem item;
		int index = dictionary.indexOf(imageUrl);
		if (index > -1) {
			item = dictionary.get(index);
			item.value = bitmap;
			dictionary.remove(index);
			dictionary.add(0, item);
		} else {
			item = dictionary.add(imageUrl, bitmap);
		}

		// Save to global cache
		GlobalImageCache.cacheImage(imageUrl, bitmap);
		return (item);
	}

	public void clear() {
		synchronized (dictionary) {
			int itemCount = dictionary.size();
	
			for (int index = 0; index < itemCount; index++) {
				ImageCacheItem item = dictionary.get(index);
				if (item != null) {
					// Clear only if not in use
					if (item.inUse == false) {
						// Cleanup complete. Clear the reference object.
						if (item.value != null) {
							if (item.value.isRecycled() == false) {
								item.value.recycle();
							}
							item.value = null;
							
							// Removing shifts later items down one slot, so both the index and the
							// count step back to revisit the same slot; items whose value is
							// already null are left in the list.
							dictionary.remove(index);
							index--;
							itemCount--;
						}
					}
				}
			}
		}	// synchronized (dictionary)
	}

	public void clear(String imageUrl) {

		ImageCacheItem item = dictionary.get(imageUrl);

		if (item != null) {
			// Unlike clear(), this recycles regardless of inUse and leaves the disk file in place.
			if (item.value != null)
				item.value.recycle();

			dictionary.remove(item);
		}
	}

	public int getCachedImageCount() {
		return (dictionary.size());
	}
	
	public void clearInUseFlag() {
		for (ImageCacheItem item : dictionary) {
			item.inUse = false;
		}
	}
}
