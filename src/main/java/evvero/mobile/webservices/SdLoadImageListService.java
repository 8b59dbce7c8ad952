/*
 * Queues image URLs and fetches them one at a time on a single background AsyncTask, passing each
 * Bitmap and its caller's tag to the overridable onImageReceived. Items join the tail of a
 * LinkedList, or its head when useAsStack is set; that list is guarded by its own lock, and isBusy
 * marks whether a fetcher is running. An item may first be read from ImageCacheService under its
 * URL-encoded name, and downloads are saved there when caching or refresh is asked for. A cached
 * item flagged for refresh is queued again as a refresh, so the caller gets the stored image first
 * and a fresh download later.
 */
package evvero.mobile.webservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import evvero.mobile.core.AsyncTaskNoParams;
import evvero.mobile.core.CancelState;
import evvero.mobile.webservices.cache.ImageCacheService;

public class SdLoadImageListService<TagType> {
	/**
	 * useCache tries the cache before downloading; refreshAfterCached saves the download to the
	 * cache and, together with useCache, queues a later refresh.
	 */
	private class QueueItem
	{
		public String url;
		public TagType tag;
		public boolean useCache;
		public boolean refreshAfterCached;
	}
	LinkedList<QueueItem> queue = new LinkedList<QueueItem>();
	ArrayList<AsyncTask> tasks = new ArrayList<AsyncTask>();
	/**
	 * Set and cleared under the queue's lock; the unlocked reads before runQueue are only
	 * shortcuts, since runQueue checks again.
	 */
	boolean isBusy = false;
	/**
	 * Applied only when authScope is also set.
	 */
	public Credentials credentials = null;
	public AuthScope authScope = null;
	public String referer = null;
	
	private ImageCacheService imageCacheService = new ImageCacheService();
	
	public boolean useAsStack = false; // if true, queue with first in last out policy
	
	public void queue(String url)
	{
		this.queue(url, null);
	}
	
	public void queue(String url, TagType tag)
	{
		QueueItem item = new QueueItem();
		item.url = url;
		item.tag = tag;
		synchronized (this.queue) 
		{
			if(!useAsStack)
				this.queue.offer(item);
			else try
			{
				this.queue.addFirst(item);
			}
			catch(Exception exc) {}
		}
		if(!this.isBusy && this.queue.size() > 0)
			this.runQueue();
	}
	private void runQueue()
	{
		// Claimed under the queue's lock, so items queued before the task runs start one fetcher.
		synchronized (this.queue)
		{
			if(this.isBusy)
				return;
			this.isBusy = true;
		}
		class AsyncTaskEndlessFetcher extends AsyncTaskNoParams<Integer, Integer>
		{
			InputStream is = null;
			CancelState cs = new CancelState();
			Bitmap bmp = null;
			
			/**
			 * Handler() binds to the Looper of the thread that builds the task, so that thread
			 * needs one.
			 */
			Handler h = new Handler();
			
			@Override
			protected Integer doInBackground(Void... params)
			{	
				// One task serves every item queued while it runs, not just the item that started
				// it. It ends and clears isBusy under the queue's lock, so an item queued meanwhile
				// is either taken here or starts a new fetcher.
				while(true)
				{
					synchronized (queue)
					{
						if(queue.size() == 0)
						{
							isBusy = false;
							break;
						}
					}
					// Reset so a previous item's bitmap is never reported for this item.
					bmp = null;
					try
					{
						DefaultHttpClient dfc = null;
						
						QueueItem item = null;
						synchronized (queue) 
						{
							item = queue.poll();
						}
						if(item != null)
						{
							if(item.useCache)
							{
								String cacheFileName = URLEncoder.encode(item.url);
								bmp = imageCacheService.loadCache(cacheFileName);
							}
							
							if(bmp == null)
							{
								dfc = new DefaultHttpClient();
								if(credentials != null && authScope != null)
									dfc.getCredentialsProvider().setCredentials(authScope, credentials);
								HttpGet request = new HttpGet(item.url);
								if(referer != null)
									request.addHeader("Referer", referer);
								HttpResponse response = dfc.execute(request);
								HttpEntity entity = response.getEntity();
								is = entity.getContent();
								try
								{
									System.gc();
									BitmapFactory.Options options=new BitmapFactory.Options();
								    options.inPurgeable = true;
								    options.inTempStorage=new byte[16 * 1024];
									bmp = BitmapFactory.decodeStream(is, null, options);
									
									// Either flag saves, so a queueRefresh item updates the cache
									// without ever reading it.
									if(item.useCache || item.refreshAfterCached)
									{
										String cacheFileName = URLEncoder.encode(item.url);
										imageCacheService.saveCache(cacheFileName, bmp);
									}
								}
								catch(OutOfMemoryError err)
								{
									bmp = null;
								}
							}

							// Runs on the fetcher's background thread, with bmp null if decoding
							// fails or runs out of memory; an exception from the request skips the
							// callback for that item.
							onImageReceived(item.url, bmp, item.tag);
							
							// Happens on a cache hit or miss alike; queueRefresh sees isBusy true
							// here, so it only appends and this same loop downloads it later.
							if(item.useCache && item.refreshAfterCached)
							{
								queueRefresh(item.url, item.tag);
							}
						}
					}
					catch(Error err) {}
					catch(Exception exc) {}
					finally
					{
						// Closes the stream however the item ended, and clears it so onCancelled
						// won't close it again.
						try{if(is != null) is.close();}catch(Exception exc){}is = null;
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Integer result)
			{
				super.onPostExecute(result);
				if(this.h != null)
				{
					// Removal runs on the Handler's thread, under the tasks lock.
					this.h.post(new Runnable()
					{
						public void run()
						{
							synchronized (tasks) 
							{
								tasks.remove(AsyncTaskEndlessFetcher.this);
							}
						}
					});
				}
			}

			@Override
			protected void onCancelled()
			{
				super.onCancelled();
				this.cs.isCancel = true;
				try
				{
					// Closes the open download stream from another background task instead of the
					// thread onCancelled runs on.
					AsyncTaskNoParams<String, String> ant = new AsyncTaskNoParams<String, String>()
					{
						@Override
						protected String doInBackground(Void... params)
						{
							try
							{
								if(is != null)
								{
									is.close();
									is = null;
								}
							}
							catch(Exception exc) {}
							return null;
						}
					};
					ant.execute();
				}
				catch(Exception exc) {}
			}
		}
		
		AsyncTaskEndlessFetcher atc = new AsyncTaskEndlessFetcher();
		try
		{
			this.tasks.add(atc);
			atc.execute();
		}
		catch(Exception exc) { this.isBusy = false; }
	}
	
	public void queueCache(String url)
	{
		this.queueCache(url, null);
	}
	
	public void queueCache(String url, TagType tag)
	{
		// Like queue, but the cache is read before any download.
		QueueItem item = new QueueItem();
		item.url = url;
		item.tag = tag;
		item.useCache = true;
		synchronized (this.queue) 
		{
			if(!useAsStack)
				this.queue.offer(item);
			else try
			{
				this.queue.addFirst(item);
			}
			catch(Exception exc) {}
		}
		if(!this.isBusy && this.queue.size() > 0)
			this.runQueue();
	}
	
	public void queueCacheRefresh(String url)
	{
		this.queueCacheRefresh(url, null);
	}
	
	/**
	 * Reads the cache first, then always queues a refresh download that overwrites the cached
	 * copy.
	 */
	public void queueCacheRefresh(String url, TagType tag)
	{
		QueueItem item = new QueueItem();
		item.url = url;
		item.tag = tag;
		item.useCache = true;
		item.refreshAfterCached = true;
		synchronized (this.queue) 
		{
			if(!useAsStack)
				this.queue.offer(item);
			else try
			{
				this.queue.addFirst(item);
			}
			catch(Exception exc) {}
		}
		if(!this.isBusy && this.queue.size() > 0)
			this.runQueue();
	}
	
	public void queueRefresh(String url)
	{
		this.queueRefresh(url, null);
	}
	
	public void queueRefresh(String url, TagType tag)
	{
		QueueItem item = new QueueItem();
		item.url = url;
		item.tag = tag;
		item.refreshAfterCached = true;
		synchronized (this.queue) 
		{
			// Refresh items always go to the tail, even when useAsStack is set.
			this.queue.offer(item);
		}
		if(!this.isBusy && this.queue.size() > 0)
			this.runQueue();
	}
	
	/**
	 * Override hook; it is called on the fetcher's background thread, not the thread that queued
	 * the item.
	 */
	protected void onImageReceived(String url, Bitmap bmp, TagType tag) {}
	
	public void close()
	{
		// With the queue emptied, a running fetcher stops after its current item.
		synchronized (this.queue)
		{
			this.queue.clear();
		}
		for(AsyncTask task : this.tasks)
			task.cancel(true);
		if(this.imageCacheService != null)
			this.imageCacheService.clear();
	}
	
	public void removeFromCache(String url)
	{
		if(this.imageCacheService != null)
			this.imageCacheService.clear(URLEncoder.encode(url));
	}
}
