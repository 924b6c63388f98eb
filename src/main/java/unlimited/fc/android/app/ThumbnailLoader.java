/*
 * Loads thumbnails for ImageViews off the UI thread and caches them by Uri string. loadBitmap
 * serves a cached bitmap directly; otherwise it installs an AsyncDrawable that shows the
 * placeholder and points to a new BitmapWorkerTask, cancelling a different task already bound to
 * the view. The task calls getThumbnail in the background, caches the result and, in
 * onPostExecute, sets it only if the view still points to that task. getThumbnail returns a
 * bundled icon for "mime" Uris and a MediaStore micro thumbnail otherwise.
 */
package unlimited.fc.android.app;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class ThumbnailLoader {
	public static final String TAG="ThumbnailLoader";

	private final Bitmap mPlaceHolderBitmap;
	private final Context mContext;
	private LruCache<String, Bitmap> mMemoryCache;

	public ThumbnailLoader(Context context) {
		mContext = context;
		mPlaceHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.image_placeholder);
		((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// LruCache with default sizing counts entries, so this keeps up to 100 bitmaps and evicts
		// the least recently used beyond that.
		mMemoryCache = new LruCache<String,Bitmap>(100);
	}

    /**
     * Placeholder drawable that links an ImageView to the task loading its bitmap; the weak
     * reference lets a finished or abandoned task be collected.
     */
    public class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

	/**
	 * Every task builds and owns its own thread pool.
	 */
	protected class BitmapWorkerTask extends AsyncTask<Uri, Uri, Bitmap> {
	    private final WeakReference<ImageView> imageViewReference;
	    private Uri uri = null;
	    private final ThreadPoolExecutor mExecutor;

	    private static final int CORE_POOL_SIZE = 5;
	    private static final int MAXIMUM_POOL_SIZE = 32;
	    private static final int KEEP_ALIVE = 1;

	    public BitmapWorkerTask(ImageView imageView) {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<ImageView>(imageView);

	        // Names threads "AsyncTask #1", "AsyncTask #2" and so on, counting per executor.
	        ThreadFactory threadFactory = new ThreadFactory() {
	            private final AtomicInteger mCount = new AtomicInteger(1);

	            public Thread newThread(Runnable r) {
	                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
	            }
	        };

	        BlockingQueue<Runnable> poolWorkQueue =
	                new LinkedBlockingQueue<Runnable>(10);

	        mExecutor =
	            new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
	                    TimeUnit.SECONDS, poolWorkQueue, threadFactory);
	        // Five core threads, at most 32, a queue of 10 and a one-second idle timeout; once
	        // threads and queue are full, DiscardOldestPolicy drops the oldest queued runnable
	        // instead of throwing.
	        mExecutor.setRejectedExecutionHandler( new ThreadPoolExecutor.DiscardOldestPolicy() );
	    }

	    public final AsyncTask<Uri, Uri, Bitmap> executeBitmapWorkerTask(Uri... uris) {
	        AsyncTask<Uri, Uri, Bitmap> task = executeOnExecutor(mExecutor, uris);
	        // The pool runs only this task, so its thread ends once the task is done
	        mExecutor.shutdown();
	        return task;
	    }

		// Decode image in background.
	    @Override
	    protected Bitmap doInBackground(Uri... uris) {
	    	// Only the first Uri is loaded; a null bitmap from getThumbnail is returned but not
	    	// cached.
	    	uri = uris[0];
	    	Bitmap bitmap = getThumbnail(uri);
			if (bitmap != null)
				addBitmapToMemoryCache(uri.toString(), bitmap);
	    	return bitmap;
	    }
	    
	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // A cancelled task's result is dropped here, since cancel(false) lets the decode run
	        // to its end.
	        if (isCancelled()) {
	            bitmap = null;
	        }

	        if (imageViewReference != null && bitmap != null) {
	            final ImageView imageView = imageViewReference.get();
	            final BitmapWorkerTask bitmapWorkerTask =
	                    getBitmapWorkerTask(imageView);
	            // Only the task still attached to the view's current AsyncDrawable may set the
	            // bitmap, so a recycled view now showing another Uri is not overwritten by a stale
	            // result.
	            if (this == bitmapWorkerTask && imageView != null) {
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}

	/**
	 * Runs on the calling thread: a "mime" Uri maps its authority by prefix to a bundled type
	 * icon, while any other Uri is queried through the ContentResolver; a null Uri returns null.
	 */
	public Bitmap getThumbnail(Uri uri) {
		Bitmap bm = null;
		
		if (uri != null) {
			if(uri.getScheme().equalsIgnoreCase("mime")) {
				String mimeType = uri.getAuthority();
				if (mimeType.startsWith("video"))
					bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mime_video);
				else if (mimeType.startsWith("image"))
					bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mime_image);
				else if (mimeType.startsWith("audio"))
					bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mime_audio);
				else if (mimeType.startsWith("text"))
					bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mime_txt);
				else if (mimeType.startsWith("application/java-archive") || mimeType.startsWith("application/zip") || 
						mimeType.startsWith("application/x-rar-compressed") || mimeType.startsWith("application/gzip"))
					bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mime_archive);
				else if (mimeType.startsWith("application/msword") || mimeType.startsWith("application/vnd.ms-powerpoint") || 
						mimeType.startsWith("application/vnd.ms-excel"))
					bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mime_doc);
				else if (mimeType.startsWith("application/pdf"))
					bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mime_pdf);
				else if (mimeType.startsWith("application/vnd.android.package-archive"))
					bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mime_binary);
				else
					bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mime_unknown);

			} else {
				ContentResolver resolver = mContext.getContentResolver();
				Cursor cursor = null;
				try {
					cursor = resolver.query(uri, null, null, null, null);
					// Column 0 of the first row is taken as the MediaStore id; an image micro
					// thumbnail is tried first, then a video one, and the placeholder is used if
					// neither exists.
					if(cursor != null && cursor.getCount()>0 && cursor.moveToFirst()){
						int id = cursor.getInt(0);
						bm = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						if (bm == null)
							bm = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
					}
					if (bm == null)
						bm = mPlaceHolderBitmap;
				} catch (Exception ex) {
					Log.e(TAG, "getThumbnail", ex);
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
		}
		return bm;
	}

	/*
	 * Cache section
	 */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept; later ones for the same key are not put.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
	
    /*
     * Asynchronous section
     */
	public void loadBitmap(Uri uri, ImageView imageView) {
		
	    // A false result means the view's current task already handles this Uri, so nothing new is
	    // started.
	    if (cancelPotentialWork(uri, imageView)) {
	    	String imageKey = uri.toString();
	        final Bitmap bitmap = getBitmapFromMemCache(imageKey);
	        if (bitmap != null) {
	            imageView.setImageBitmap(bitmap);
	        } else {
		        final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
		        // The placeholder drawable goes in before the task runs so a later call for the
		        // same view finds this task and can cancel it.
		        final AsyncDrawable asyncDrawable =
		                new AsyncDrawable(mContext.getResources(), mPlaceHolderBitmap, task);
		        imageView.setImageDrawable(asyncDrawable);
	
		        task.executeBitmapWorkerTask(uri);
	        }
	    }
	}
	
    private boolean cancelPotentialWork(Uri uri, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            // uri stays null until doInBackground runs, so a task that is still queued is
            // cancelled and replaced when loadBitmap is called again for the view.
            final Uri bitmapUri = bitmapWorkerTask.uri;
            // If the task is already working on this same uri
            if (bitmapUri == uri) {
                // The same work is already in progress
                return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(false);
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
	
    /**
     * @param imageView
     *            Any imageView
     * @return Retrieve the currently active work task (if any) associated with
     *         this imageView. null if there is no such task.
     */
    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // Returns null for a null view, for any drawable that is not an AsyncDrawable, and once
        // the weakly held task has been collected.
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
}
