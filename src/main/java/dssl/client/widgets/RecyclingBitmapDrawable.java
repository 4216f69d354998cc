package dssl.client.widgets;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import dssl.client.MainActivity;
import dssl.client.restful.ChannelId;

import java.util.ArrayList;
import java.util.List;

/**
 * Это класс для Bitmap drawables, который ведет счетчики ссылок
 * на отображение, блокировку и кэширование рисунка.
 *
 */

public class RecyclingBitmapDrawable extends BitmapDrawable {
	/*
	 * По умолчанию, данный рисунок в кэше, потому этот внутренний счетчик 
	 * всегда начинается с 1.
	 */
	private int mCacheRefCount = 1;
	
	// Счетчик отображений данного рисунка, не бывает меньше нуля
	private int mDisplayRefCount = 0;
	
	// Это списко ячеек, которые в данный момент показывают этот драйл
	private List<Integer> mDisplayOwners = new ArrayList<Integer>();
	
	// Полный размер занимаемой данным рисунком памяти
	private int mCurrentSize = 0;
	
	// Счетчик блокировок данного рисунка в кэше
	private int mCacheRefLockedCount = 0;
	
	// Этот флаг позволяет нам определить, что данный рисунок был когда-либо показан на экране
	private boolean mHasBeenDisplayed = false;
	
	// Этот флаг показывает, что рисунок был отсоединен от ячейки списка
	private boolean mHasBeenDetached = false;

	private boolean mWaitFinalize = false;
	
	// Идентификатор канала, к которому принадлежит изображение
	private ChannelId channel_id;
	
	public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap, final ChannelId cid, final boolean lock) {
		super(resources, bitmap);
		
		// The instance count and byte charge made here are undone in finalize, so the two must
		// stay paired.
		MainActivity.thumbnails.recycledDrawableCount++;
		
		channel_id = cid;
		// With lock set, the drawable starts with one lock held, to be released by
		// setIsLocked(false).
		mCacheRefLockedCount = lock ? 1 : 0;
		// A null bitmap is charged 0 bytes.
		if (bitmap != null)
			mCurrentSize = getBitmapBytesCount(bitmap);
		
		MainActivity.thumbnails.allocSize(mCurrentSize);
	}

	@SuppressLint("NewApi")
	public int getBitmapBytesCount(final Bitmap bitmap) {
		return bitmap.getByteCount();
	}
	
	public int getBitmapSize() {
		return mCurrentSize;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Этот finalizer вызывается из GC
		super.finalize();
		
		MainActivity.thumbnails.recycledDrawableCount--;
		
		Bitmap bitmap = getBitmap();
		
		// Bytes are given back only for a live bitmap. A null or recycled one leaves the
		// constructor's charge untouched here.
		if (bitmap != null) {
			if (!bitmap.isRecycled())
				MainActivity.thumbnails.deallocSize(mCurrentSize);
		}
	}
	
	/**
	 * Этот рисунок находится в действительном состоянии? Он валиден лишь до тех пор, пока нет finalize
	 */
	public boolean isValid() {
		return !mWaitFinalize;
	}

	/**
	 * Помечает рисунок, как отсоединенный от ячейки списка
	 */
	public void setAsDetached() {
		mHasBeenDetached = true;
	}
	
	/**
	 * Обновляет список желающих поработатьь с данной ячейкой по лдентификатору ячейки списка
	 * @param is_displayed Рисунок был включен?
	 * @param cell_id Индентификатор ячейки списка
	 * @param tag Сообщение
	 */
	public synchronized void setIsDisplayed(final int cell_id, final boolean is_displayed, final String tag) {
		// cell_id is the owning view's hash code. A new cell shown is added and counted; a known
		// cell hidden is removed and uncounted. An unknown cell hidden only lowers the count, and
		// a known cell shown again raises it without adding a second entry.
		boolean exists = false;
		
		// Проверяем, отображается ли уже данная ячейка
		for (Integer s: mDisplayOwners) {
			if (s == cell_id) {
				exists = true;
				
				if (!is_displayed) {// Если не показывается, удаляем
					// Removing inside the for-each works only because the loop breaks right after.
					// Continuing the loop would throw ConcurrentModificationException.
					mDisplayOwners.remove(s);
				}
				
				break;
			}
		}
		
		if (!exists) {
			// Данная ячейка еще не добавлена
			if (!is_displayed) {// Если она не показывается, просто передаем сообщение об этом дальше
				setIsDisplayed(is_displayed, tag);
				return;
			}
						
			// Добавляем данную ячейку к списку
			mDisplayOwners.add(cell_id);

		} else if (is_displayed) {// ... иначе передаем сообщение об этом дальше
			setIsDisplayed(is_displayed, tag);
			return;
		}
		
		setIsDisplayed(is_displayed, tag);
	}
	
	/**
	 * Этот метод должен быть вызван, когда данный рисунок показывается на экране или скрывается.
	 * @param is_displayed Рисунок показался?
	 */
	private void setIsDisplayed(final boolean is_displayed, final String tag) {
		synchronized (this) {
			if (is_displayed) {
				// Once invalid, showing no longer raises the count, but hiding still lowers it.
				if (isValid() == true) {
					mDisplayRefCount++;
					mHasBeenDisplayed = true;
				}
				
			} else {
				mDisplayRefCount--;
			}
			
			// Unbalanced hide calls are clamped here so the count never goes negative. The same
			// rule applies to the lock and cache counters below.
			if (mDisplayRefCount < 0) mDisplayRefCount = 0;
		}
	}
	
	/**
	 * Обновляет счетчик блокировок данного изображения
	 * @param is_locked
	 */
	public void setIsLocked(final boolean is_locked, final String tag) {
		synchronized (this) {
			if (is_locked) {
				mCacheRefLockedCount++;
			} else {
				mCacheRefLockedCount--;
			}
			
			if (mCacheRefLockedCount < 0) mCacheRefLockedCount = 0;
		}
	}
	
	public void setIsCached(final boolean isCached, final String tag) {
		synchronized (this) {
			if (isCached) {
				mCacheRefCount++;
			} else {
				mCacheRefCount--;
			}
			
			if (mCacheRefCount < 0) mCacheRefCount = 0;
		}
	}

	public ChannelId getChannelId() {
		return channel_id;
	}
}
