/*
 * Caches channel thumbnails as RecyclingBitmapDrawable objects in an in-memory LRU keyed by
 * "parent:channelId", and writes bitmaps to disk through MainActivity.settings, but only off the
 * main thread. Callers hand in bitmaps through createThumbnail or its two wrappers, and ask for
 * display through setThumbnailImage. On a cache hit it uses the cached drawable; on a miss it
 * queues a background request whose handler reads the bitmap from disk, registers it and posts a
 * SetDrawableToImageRunnable. A drawable taken from the cache is marked locked, and the runnable
 * clears that lock once the image view has it. Two ReentrantLocks guard the LRU and the map of
 * last disk-write times separately.
 */
package dssl.client.services;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import dssl.client.MainActivity;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.widgets.RecyclingBitmapDrawable;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ThumbnailManager {

	/**
	 * 360000 ms is six minutes, the window within which needCachingToDisk refuses to rewrite the
	 * same key.
	 */
	private static final long STORE_IN_CACHED_DIR_TIMEOUT = 360000L; // timeout for store thumbnail
																		// in cache directory, ms
	private int cacheSize = 0;
	/**
	 * Running totals changed only through allocSize and deallocSize, each call moving
	 * thumbnailsCount by exactly one.
	 */
	private int allocSize = 0;
	private int thumbnailsCount = 0;
	private ReentrantLock cache_guard = null;
	private ReentrantLock lastsaved_guard = null;
	private LruCache<String, RecyclingBitmapDrawable> mMemoryCache;
	/**
	 * Maps a key to System.currentTimeMillis() at its last disk write; it is read and written only
	 * while lastsaved_guard is held.
	 */
	private HashMap<String, Long> lastSavedToDisk; // last time cached bitmaps
	private File thumbnails_cache_dir = null;
	public int thumbnailViewCount = 0;
	public int recycledImageViewCount = 0;
	public int recycledDrawableCount = 0;
	public int recycledTransitionsCount = 0;
	public int rtspVideoViewCount = 0;
	public int subscriptionsCount = 0;

	public ThumbnailManager() {
		cache_guard = new ReentrantLock();
		lastsaved_guard = new ReentrantLock();
		lastSavedToDisk = new HashMap<String, Long>();

		thumbnails_cache_dir = new File(MainActivity.context.getCacheDir(), "thumbnails");

		// Use 1/8th of the available memory for this memory cache.
		cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;

		// With a 256 MB heap limit the budget is 32 MB of bitmap bytes; once a put goes past it,
		// the least recently used drawables are evicted.
		mMemoryCache = new LruCache<String, RecyclingBitmapDrawable>(cacheSize) {
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, RecyclingBitmapDrawable bitmap) {
				// The cache size will be measured in bytes rather than number of items.
				return bitmap.getBitmapSize();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue,
					RecyclingBitmapDrawable newValue) {
				// Drawables evicted for space or replaced by a put are marked uncached. An
				// explicit remove passes evicted=false and a null newValue, so it skips this
				// branch, which is why removeThumbnail marks the drawable itself.
				if (oldValue != null && (evicted || newValue != null))
					oldValue.setIsCached(false, "ThumbnailManager.entryRemoved" + (evicted ? " evicted" : ""));
			}
		};
	}

	public int getCount() {
		return thumbnailsCount;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public int getAllocSize() {
		return allocSize;
	}

	public void allocSize(int rs) {
		allocSize += rs;
		thumbnailsCount++;
	}

	public void deallocSize(int rs) {
		allocSize -= rs;
		thumbnailsCount--;
	}

	/**
	 * LruCache.get also moves a found entry to most-recently-used, so even this existence check
	 * affects eviction order.
	 */
	private boolean hasDrawableInCache(String key) {
		cache_guard.lock();
		boolean exists = mMemoryCache.get(key) != null;
		cache_guard.unlock();
		return exists;
	}

	/**
	 * Does nothing on the main thread or for a null bmp. It writes only when the bare id is absent
	 * from the memory cache and needCachingToDisk allows it, and it records the write time after
	 * the write.
	 */
	public void storeToDiskCache(ChannelId id, Bitmap bmp) {
		if (MainActivity.isMainThread())
			return; // disable in main thread

		String key = id.getId();
		if (bmp != null && !hasDrawableInCache(key)) {
			if (needCachingToDisk(key)) {
				MainActivity.settings.writeThumbnail(id, bmp);
				lastsaved_guard.lock();
				lastSavedToDisk.put(key, System.currentTimeMillis());
				lastsaved_guard.unlock();
			}
		}
	}

	/**
	 * Example: a save at t=1,000,000 ms gives a cutoff at t=1,300,000 of 940,000, so the result is
	 * false; at t=1,400,000 the cutoff is 1,040,000, so the result is true.
	 */
	private boolean needCachingToDisk(String key) {
		lastsaved_guard.lock();
		boolean re = !lastSavedToDisk.containsKey(key)
				|| (lastSavedToDisk.get(key) < (System.currentTimeMillis() - STORE_IN_CACHED_DIR_TIMEOUT));
		lastsaved_guard.unlock();
		return re;
	}

	/**
	 * Lookup and locking happen under cache_guard, so no other guarded cache operation runs
	 * between them. The caller must later call setIsLocked(false), as SetDrawableToImageRunnable
	 * and setThumbnailImage do.
	 */
	private RecyclingBitmapDrawable getLockedCachingDrawable(String key) {
		cache_guard.lock();
		RecyclingBitmapDrawable d = mMemoryCache.get(key);

		if (d != null)
			d.setIsLocked(true, "ThumbnailManager.getLockedCachingDrawable");

		cache_guard.unlock();
		return d;
	}

	/**
	 * Builds a new drawable for tmb and registers it under "parent:id", replacing any cached one,
	 * then returns it; a null tmb returns null and changes nothing. The bitmap is also written to
	 * disk only when the key is not in memory, no file exists for cid, and the caller is off the
	 * main thread.
	 */
	public RecyclingBitmapDrawable createThumbnail(ChannelId cid, String parent, Bitmap tmb, boolean use) {
		RecyclingBitmapDrawable re = null;
		String key = parent + ":" + cid.getId();
		if (tmb != null) {
			if (!hasDrawableInCache(key)) {
				if (existsThumbnail(cid)) {
					re = makeThumbnailDrawable(cid, parent, tmb, use);
				} else {
					if (!MainActivity.isMainThread()) {
						MainActivity.settings.writeThumbnail(cid, tmb);
					}
					re = makeThumbnailDrawable(cid, parent, tmb, use);
				}
			} else {
				re = makeThumbnailDrawable(cid, parent, tmb, use);
			}
		}
		return re;
	}

	public void loadedThumbnail(ChannelId cid, String parent, Bitmap tmb) {
		createThumbnail(cid, parent, tmb, false);
	}

	public RecyclingBitmapDrawable loadedLockedThumbnail(ChannelId cid, String parent, Bitmap tmb) {
		return createThumbnail(cid, parent, tmb, true);
	}

	/**
	 * Looks for a stored thumbnail for id in the "thumbnails" folder under the app cache
	 * directory.
	 */
	public boolean existsThumbnail(ChannelId id) {
		return MainActivity.settings.existsThumbnail(id, thumbnails_cache_dir);
	}

	/**
	 * put replaces any entry under k and may evict others past the byte budget; the replaced
	 * drawable is marked uncached after the guard is released.
	 */
	private void registerThumbnailDrawable(String k, RecyclingBitmapDrawable d) {
		cache_guard.lock();
		RecyclingBitmapDrawable old = mMemoryCache.put(k, d);
		cache_guard.unlock();
		if (old != null)
			old.setIsCached(false, "ThumbnailManager.putCached");
	}

	private RecyclingBitmapDrawable makeThumbnailDrawable(ChannelId cid, String parent, Bitmap tmb, boolean use) {
		RecyclingBitmapDrawable d = new RecyclingBitmapDrawable(MainActivity.context.getResources(), tmb, cid, use);
		registerThumbnailDrawable(parent + ":" + cid.getId(), d);
		return d;
	}

	/**
	 * Callback base with no-op defaults, so subclasses override only what they need. When
	 * needProcessing returns true, processThumbnail runs off the main thread before
	 * setThumbnailToImageView.
	 */
	public static class SetThumbnailImage {
		public void setThumbnailToImageView(RecyclingBitmapDrawable d) {
		}

		public boolean needProcessing() {
			return false;
		}

		public void processThumbnail(RecyclingBitmapDrawable d) {
		}

		public void thumbnailNotFound() {
		}
	}

	/**
	 * Used for cache hits that need processing when setThumbnailImage is called on the main
	 * thread. Processing runs in the request handler, and display is posted back through the
	 * response.
	 */
	private static class ProcessThumbnail extends BaseResponseHandler {
		private SetThumbnailImage image;
		private RecyclingBitmapDrawable drawable;

		public ProcessThumbnail(SetThumbnailImage image, RecyclingBitmapDrawable d) {
			this.image = image;
			drawable = d;
		}

		@Override
		public void process(Response response) { // in background thread
			image.processThumbnail(drawable);
			response.post(new SetDrawableToImageRunnable(image, drawable));
		}

	}

	/**
	 * Handles cache misses: reads the bitmap from disk, registers it with use=true, flags the
	 * channel as having a thumbnail, processes it if asked, then posts the display. When no bitmap
	 * is read, thumbnailNotFound runs directly on the handler's thread rather than being posted.
	 */
	private static class LoadingThumbnail extends BaseResponseHandler {
		private SetThumbnailImage image;
		private ChannelId id;
		private String parent;
		private RecyclingBitmapDrawable drawable;

		public LoadingThumbnail(ChannelId id, String parent, SetThumbnailImage t) {
			this.id = id;
			image = t;
			this.parent = parent;
		}

		@Override
		public void process(Response response) { // in background thread
			Bitmap bmp = MainActivity.settings.readThumbnail(id);

			if (bmp != null)
				drawable = MainActivity.thumbnails.makeThumbnailDrawable(id, parent, bmp, true);

			if (drawable != null) {
				Channel ch = MainActivity.settings.getChannel(id);
				if (ch != null)
					ch.have_thumbnail = true;

				if (!image.needProcessing()) {
					response.post(new SetDrawableToImageRunnable(image, drawable));
				} else {
					image.processThumbnail(drawable);
					response.post(new SetDrawableToImageRunnable(image, drawable));
				}
			} else {
				image.thumbnailNotFound();
			}
		}
	}

	/**
	 * Clears the lock only after setThumbnailToImageView returns, so the drawable stays locked
	 * until the view holds it.
	 */
	private static class SetDrawableToImageRunnable implements Runnable {
		private SetThumbnailImage image;
		private RecyclingBitmapDrawable drawable;

		public SetDrawableToImageRunnable(SetThumbnailImage image, RecyclingBitmapDrawable d) {
			this.image = image;
			this.drawable = d;
		}

		@Override
		public void run() {
			image.setThumbnailToImageView(drawable);
			drawable.setIsLocked(false, "ThumbnailManager.SetDrawableToImageRunnable");
		}
	}

	/**
	 * A null id returns without invoking any callback. On a hit, a main-thread caller sets the
	 * image inline and other threads post it. When processing is needed, a main-thread caller
	 * offloads it to a request while other threads process inline before posting. A miss queues a
	 * LoadingThumbnail request.
	 */
	public void setThumbnailImage(ChannelId id, String parent, SetThumbnailImage image) {
		if (id == null)
			return;

		RecyclingBitmapDrawable drawable = getLockedCachingDrawable(parent + ":" + id.getId());
		if (drawable != null) {
			if (!image.needProcessing()) {
				if (MainActivity.isMainThread()) {
					image.setThumbnailToImageView(drawable);
					drawable.setIsLocked(false, "ThumbnailManager.setThumbnailImage");
				} else {
					MainActivity.runOnMainThread(new SetDrawableToImageRunnable(image, drawable));
				}
			} else {
				if (MainActivity.isMainThread()) {
					Request r = MainActivity.connection.makeBackgroundRequest(id.getId());
					// Both request kinds share this queue name, which clean() uses to cancel them
					// together.
					r.setQueueName("UpdateChannelThumbnail");
					r.addHandler(new ProcessThumbnail(image, drawable));
					r.execute();
				} else {
					image.processThumbnail(drawable);
					MainActivity.runOnMainThread(new SetDrawableToImageRunnable(image, drawable));
				}
			}
		} else {
			Request r = MainActivity.connection.makeBackgroundRequest(id.getId());
			r.setQueueName("UpdateChannelThumbnail");
			r.addHandler(new LoadingThumbnail(id, parent, image));
			r.execute();
		}
	}

	/**
	 * Drops the memory entry and forgets the last disk-write time, so the next storeToDiskCache
	 * for this id is not held back by the six-minute window.
	 */
	public void removeThumbnail(ChannelId id) {
		cache_guard.lock();
		RecyclingBitmapDrawable old = mMemoryCache.get(id.getId());
		if (old != null) {
			old.setIsCached(false, "ThumbnailManager.removeThumbnail");
			mMemoryCache.remove(id.getId());
		}
		cache_guard.unlock();

		lastsaved_guard.lock();
		lastSavedToDisk.remove(id.getId());
		lastsaved_guard.unlock();

	}

	/**
	 * Cancels every pending load and processing request queued under the shared thumbnail queue
	 * name.
	 */
	public void clean() {
		MainActivity.connection.cancelQueueRequests("UpdateChannelThumbnail");
	}
}
