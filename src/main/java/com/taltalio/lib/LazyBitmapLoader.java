/*
 * Shows small S3 photos in ImageViews through a bounded in-memory cache of up to CACHE_SIZE
 * bitmaps, evicting the least recently used name. A cache hit sets the bitmap at once. A miss
 * clears the view and starts a LoadSmallBitmapTask after an optional random delay. When a view is
 * reused for another image, earlier tasks for it are told to ignore their result, so a late load
 * cannot overwrite the newer image.
 */
package com.taltalio.lib;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fentavik.lib.SafeThread;
import com.fentavik.lib.ThisApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LazyBitmapLoader {
	static int CACHE_SIZE = 30;
	Map<String, Bitmap> _cache = new HashMap<String, Bitmap>();
	List<String> _cacheKeyOrder = new ArrayList<String>();
	List<LoadSmallBitmapTask> _tasks = new ArrayList<LoadSmallBitmapTask>();
	protected Random _bitmapLoadRandomizer = new Random();
	
	public void loadSmallBitmapFromS3(final String imageName, final ImageView view, boolean isRandomDelay){
		if(view == null) return;
		if(_cache.containsKey(imageName)){
			for(LoadSmallBitmapTask t: _tasks) if(t.view() == view) t.ignoreResult();
			Bitmap bmp = _cache.get(imageName);
			view.setImageBitmap(bmp);
			// Moving the name to the end marks it most recently used, so eviction from index 0
			// picks the oldest.
			_cacheKeyOrder.remove(imageName);
			_cacheKeyOrder.add(imageName);
		}else{
			view.setImageBitmap(null);
			final LoadSmallBitmapTask task = new LoadSmallBitmapTask(view);
			for(LoadSmallBitmapTask t: _tasks) if(t.view() == view) t.ignoreResult();
			_tasks.add(task);
			// A random delay of 0 to 999 ms spreads the loads out when many views request images
			// at once.
			int delay = (isRandomDelay) ? _bitmapLoadRandomizer.nextInt(1000) : 0;
			ThisApp.handler().postDelayed(new Runnable(){
				public void run(){
					task.execute(imageName);
				}}, delay);
		}
	}
	
	public void addToCache(String imageName, Bitmap result){
		// An existing name keeps its old bitmap and position; for a new name when 30 entries are
		// held, the name at index 0 is evicted first.
		if(!_cache.containsKey(imageName)){
			if(_cacheKeyOrder.size() >= CACHE_SIZE){
				String deleteKey = _cacheKeyOrder.remove(0);
				_cache.remove(deleteKey);
			}
			_cache.put(imageName, result);
			_cacheKeyOrder.add(imageName);
		}
	}
	
	public boolean isCached(Bitmap bitmap){
		return _cache.containsValue(bitmap);
	}
	public Bitmap getCached(String key){
		return _cache.get(key);
	}
	class LoadSmallBitmapTask extends SafeThread.SafeAsyncTask<String, Integer, Bitmap> {
		private WeakReference<ImageView> _viewWrapper;
		private String _photoName;
		
		public LoadSmallBitmapTask(ImageView view){
			_viewWrapper = new WeakReference<ImageView>(view);
		}
		
		public ImageView view(){
			return (_viewWrapper != null) ? _viewWrapper.get() : null;
		}
		public void ignoreResult(){
			_viewWrapper = null;
		}
		
		protected Bitmap doInBackgroundSafe(String... params) {
			_photoName = params[0];
			Bitmap bitmap = null;
			try{
				bitmap = PhotoManager.doLoadBitmapFromS3orCache(_photoName, PhotoManager.PHOTO_SIZE_SMALL);
			}catch(Exception e){}
			return bitmap;
		}
		protected void onPostExecuteSafe(Bitmap result) {
			_tasks.remove(this);
			if(result != null) addToCache(_photoName, result);
			if(_viewWrapper != null && _viewWrapper.get() != null) {
				ImageView view = _viewWrapper.get();
				view.setImageBitmap(result);
			}
		}
	}	

}
