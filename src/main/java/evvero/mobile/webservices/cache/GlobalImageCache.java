/*
 * Keeps a disk-backed image cache in static state: a directory of PNG files plus a LinkedList of
 * their filenames, ordered from least to most recently used. initialize must run first, because it
 * sets the directory and seeds the list from files already there. loadCachedImage, pushToTop and
 * cacheImage each move a known name to the tail. cacheImage also writes the bitmap and, once the
 * count exceeds mLimit, calls trimToSize, which deletes files from the head of the list.
 */
package evvero.mobile.webservices.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

public class GlobalImageCache {
	/**
	 * The head is the least recently touched name and the tail the most recent; initial order is
	 * whatever the directory listing returns.
	 */
	private static LinkedList<String> cachedImageList = new LinkedList<String>();
	/**
	 * Trimming keeps mLimit - mClearSize names, so with the defaults of 300 and 100 a trim leaves
	 * 200.
	 */
	private static int mClearSize = 100;
	private static int mLimit = 300;
	
	private static String mFilepath = "";
	
	// -------------------------------------------------------------------
	public static void setLimit(int limit) {
		mLimit = limit;
	}
	
	// -------------------------------------------------------------------
	public static void initialize(String filepath) {
		mFilepath = filepath;

		File f = new File(mFilepath);
		if (!f.exists()) {
			f.mkdirs();
		}

		populateCachedFilenames();
	}

	// -------------------------------------------------------------------
	private static void populateCachedFilenames() {
		File ff = new File(mFilepath);
		if (ff.exists()) {
			String[] flist = ff.list();
			for (String file: flist) {
				cachedImageList.offer(file);
			}
		}
	}
	
	// -------------------------------------------------------------------
	public static Bitmap loadCachedImage(String filename) {
		Bitmap b = null;
		// The lookup scans the list, so a file on disk whose name is not in the list is never
		// loaded and null is returned.
		int index = cachedImageList.indexOf(filename);
		if (index > -1) {
			File f = new File(mFilepath + "/" + filename);
			if (f.exists()) {
				System.gc();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inTempStorage = new byte[16384];
				b = BitmapFactory.decodeFile(mFilepath + "/" + filename, options);
			}
			
			// The name moves to the tail even when the file was missing or decoding returned null,
			// so it still counts as recently used.
			cachedImageList.remove(index);
			cachedImageList.offer(filename);
		}
		
		return b;
	}

	// -------------------------------------------------------------------
	public static void pushToTop(String filename) {
		int index = cachedImageList.indexOf(filename);
		if (index > -1) {
			cachedImageList.remove(index);
			cachedImageList.offer(filename);
		}
	}

	// -------------------------------------------------------------------
	public static void cacheImage(String filename, Bitmap bitmap) {
		int index = cachedImageList.indexOf(filename);
		if (index > -1) {
			cachedImageList.remove(index);
			cachedImageList.offer(filename);
		} else {
			cachedImageList.offer(filename);
		}
		
		// save into cache
		writeCache(filename, bitmap);

		// check cached item
		if (cachedImageList.size() > mLimit) {
			trimToSize();
		}
	}

	// -------------------------------------------------------------------
	private static void writeCache(String filename, Bitmap bitmap) {
		FileOutputStream f = null;
		try
		{
			f = new FileOutputStream(mFilepath + "/" + filename);
			// PNG is lossless, so Android ignores the quality value 85.
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, f);
			f.flush();
		}
		catch(Exception ex) {}
		finally
		{
			try {if (f != null) f.close();} catch(Exception ex) {}
		}
	}
	
	// -------------------------------------------------------------------
	public static void trimToSize()
	{
		synchronized (cachedImageList)
		{
			// Check if trimming is required
			if (cachedImageList.size() > mLimit)
			{
				// drop the oldest entries until mLimit - mClearSize remain (none when the limit is below it)
				int retainSize = Math.max(mLimit - mClearSize, 0);
				// Example: with limit 300 and clear size 100, the 301st cacheImage polls the 101
				// oldest names and deletes their files, leaving 200.
				while (cachedImageList.size() > retainSize) {
					File f;
					String filename = cachedImageList.poll();
					f = new File(mFilepath + "/" + filename);
					
					if ((f != null) && (f.exists())) {
						f.delete(); 
					}
				}				
			}
		}
	}
}
