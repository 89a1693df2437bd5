/*
 * Manages one photo slot for an activity. It lets the user pick or capture an image, decodes it
 * into 128 and 512 pixel JPEG byte arrays, and shows the small bitmap. It then uploads both arrays
 * to S3 under a fresh name and writes copies to a cache folder on external storage. A photo that
 * already has a name is looked up in the bitmap loader's memory cache first, then the on-disk
 * cache, then S3. A CompletionSignal allows only one load at a time, and the async tasks report
 * progress through the empty overridable hooks. The owning activity must forward onActivityResult
 * and lifecycle calls, and PhotoService copies the large image into a temp file and opens it in an
 * external viewer.
 */
package com.taltalio.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.ui.Features;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.BitmapConverter;
import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("InlinedApi")
public class PhotoManager implements ActivityStateListeners.OnActivityStateListener {
	
	/**
	 * Edge lengths in pixels that also form the key suffix, e.g. size 128 gives "name(128).jpg".
	 */
	public static final int PHOTO_SIZE_SMALL = 128;
	public static final int PHOTO_SIZE_LARGE = 512;
	
	private Uri _pickedPhotoUri;
	/**
	 * Replaced with a fresh signal at the start of every load and completed when that load ends;
	 * loadBitmap returns early while it is not completed.
	 */
	private CompletionSignal _completedLoading = new CompletionSignal(0);

	private Activity _activity;

	private String _photoName;

	private int _takePhotoRequestId;
	private int _pickPhotoRequestId;

	/**
	 * Set by takePhoto and read in onActivityResult; when it is null there, the fixed temp file
	 * path is used instead.
	 */
	private Uri _photoCaptureFileUri;
	
	public PhotoManager(Activity activity, int takePhotoRequestId, int pickPhotoRequestId) {
		this._activity = activity;
		this._takePhotoRequestId = takePhotoRequestId;
		this._pickPhotoRequestId = pickPhotoRequestId;
	}
	
	protected Activity activity() {
		return _activity;
	}

	/**
	 * Reloads only when the URI differs from the current one. A null URI always passes and, with
	 * the name cleared, reaches the branch of loadBitmap that reports a null photo.
	 */
	protected void setPhotoUri(Uri photoUri) {
		if (photoUri == null || !photoUri.equals(_pickedPhotoUri)) {
			_pickedPhotoUri = photoUri;
			_photoName = null;
			loadBitmap(0);
		}
	}
	
	/**
	 * Unlike setPhotoUri this always loads and passes the EXIF orientation on. The finally clears
	 * the URI once the task has started, so a later loadBitmap falls through to the name or empty
	 * branch instead of decoding and uploading again.
	 */
	protected void readFromPhotoUri(Uri photoUri, int exifInfo) {
		try {
			_pickedPhotoUri = photoUri;
			_photoName = null;
			loadBitmap(exifInfo);
		} finally {
			_pickedPhotoUri = null;			
		}
	}
	
	/**
	 * Empty names are turned into null so that "" and null compare equal; an unchanged name only
	 * re-delivers the current bitmap, which may be null, without loading.
	 */
	public void setPhotoName(String photoName) {
		if (TextUtils.isEmpty(photoName)) photoName = null;
		if (TextUtils.equals(_photoName, photoName)) {
			this.onReceivedPhoto(_bitmap);
		} else {
			_pickedPhotoUri = null; // clear image URI to ensure it is not reloaded in loadBitmap
			_photoName = photoName;
			loadBitmap(0);
		}
	}
	
	/**
	 * Chooses the source in order: a picked URI (decode, then upload), then a name (memory cache,
	 * otherwise the cache or S3 task), else no photo. A call made while a load is running is
	 * dropped, not queued.
	 */
	private void loadBitmap(int exifInfo) {
		if (!_completedLoading.isCompleted()) return; // cannot simultaneously load
		// The async tasks complete this in their post-execute step; the synchronous branches below
		// complete it at once.
		_completedLoading = new CompletionSignal();

		if (_pickedPhotoUri != null) {
			new LoadPhotoFromUriTask(exifInfo).execute(_pickedPhotoUri);
		} else if (_photoName != null) {
			Bitmap bitmap = TaltaLioApp.app().bitmapLoader().getCached(_photoName);
			if (bitmap != null) {
				// image found in memory cache
				_completedLoading.complete();
				onReceivedPhoto(bitmap);
				_bitmap = bitmap;
			} else {
				new LoadSmallPhotoFromS3Task().execute(_photoName);
			}
		} else {
			_completedLoading.complete();
			this.onReceivedPhoto(null);
			_bitmap = null;
		}
	}
	
	/**
	 * _photoName is set by setPhotoName or when an upload task starts, so nothing opens before
	 * then.
	 */
	public void openPhoto() {
		if (_photoName != null) {
			PhotoService service = new PhotoService();
			service.openPhoto(activity(), _photoName);
		}
	}

	/**
	 * The result comes back through onActivityResult with _pickPhotoRequestId and is passed to
	 * setPhotoUri.
	 */
	public void pickPhoto() {
		if (!canTakePhotos()) return;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		activity().startActivityForResult(i, _pickPhotoRequestId);
		Analytics.trackAction("UI Action", Rx.stringEn(R.string.title_pick_photo));
	}

	public void takePhoto() {
		if (!canTakePhotos()) return;
		
		// Always the same temp file name, so each capture overwrites the previous one.
		File photoFile = createPhotoFile(activity(), getTempPhotoFolderPath(), TEMP_PHOTO_NAME);

		// createPhotoFile returns null only when external storage is not mounted, after it has
		// shown its own message.
		if (photoFile != null) {
			_photoCaptureFileUri = Uri.fromFile(photoFile);
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, _photoCaptureFileUri);
			activity().startActivityForResult(i, _takePhotoRequestId);
			Analytics.trackAction("UI Action", Rx.stringEn(R.string.title_take_photo));
		}
	}

	public void clearCache() {
		deleteRecursive(new File(getCachePhotoFolderPath()));
	}
	
	protected MightyORM orm() {
		return TaltaLioApp.orm();
	}
	
	/**
	 * Two gates: the photos feature check, which shows its own message, then an account that is
	 * not local. For a local account the user is offered the accounts screen, and false is
	 * returned either way.
	 */
	private boolean canTakePhotos() {
		boolean can = Features.photos().checkWithMessage(activity());
		if (can) {
			can = !orm().account().status().isLocal();
			if (!can) {
				UIHelper.showYesNoQuestion(activity(), 
						Rx.string(R.string.msg_need_account_for_photos), Rx.string(R.string.msg_oops),
						new Runnable() {								
							@Override
							public void run() {
								TaltaLioApp.transitionFrom(activity()).toAccounts();
							}
						}, null);
			}
		}
		return can;
	}
	
	protected static String TEMP_PHOTO_NAME = "tempphoto.jpg";
	
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == _pickPhotoRequestId && data != null) {
			setPhotoUri(data.getData());
		}
		
		if (resultCode == Activity.RESULT_OK && requestCode == _takePhotoRequestId) {
	        Uri selectedImageUri = _photoCaptureFileUri;

	        File photoFile = new File(getTempPhotoFolderPath() + TEMP_PHOTO_NAME);

	        // Falls back to the fixed temp path when the stored capture URI is null.
	        if (selectedImageUri == null) {
	        	selectedImageUri = Uri.fromFile(photoFile);
	        }

	        int exif = 0;
	        
	        String path2 = photoFile.getAbsolutePath();

	    	try {
	    		ExifInterface exif1 = new ExifInterface(path2);
	    		exif = exif1.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	    		MightyLog.i("ExifOrientation: " + exif);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	        
	        if (selectedImageUri == null) {
	        	UIHelper.showMessage(activity(), "Error! There's no photo URI in response.", "Image URI", null);
	        } else {
	        	readFromPhotoUri(selectedImageUri, exif);
	        }
	    }
	}
	
	/**
	 * Both folders sit under Android/data/<package>/ on external storage; the trailing slash lets
	 * callers append a file name directly.
	 */
	protected static String getCachePhotoFolderPath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
						+ "Android" + "/" + "data" + "/"
						+ ThisApp.context().getPackageName() + "/" + "cache" + "/";
		return path;
	}
	
	protected static String getTempPhotoFolderPath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
				+ "Android" + "/" + "data" + "/"
				+ ThisApp.context().getPackageName() + "/" + "temp" + "/";
		return path;
	}

	/**
	 * Creates parent folders and an empty file, retrying up to five times with a 250 ms sleep
	 * after each failure (at most 1250 ms). When storage is mounted it returns the File even if
	 * every attempt failed; null comes back only when storage is not mounted.
	 */
	protected static File createPhotoFile(Activity activity, String path, String fileName) {
    	String status = Environment.getExternalStorageState();
		File f = null;
    	if (status.equals(Environment.MEDIA_MOUNTED)) {
			String filePath = path + fileName;
			f = new File(filePath);
    		for (int i = 0; i < 5; i++) {
	    		try {
					if (!f.exists()) {
						f.getParentFile().mkdirs();						
						f.createNewFile();
					}    			
					MightyLog.i("getTempPhotoFile: Saving taken photo to: " + filePath);
					
		    		return f;
	    		} catch (IOException e) {
					MightyLog.i("getTempPhotoFile: Could not create file: " + e);
					SystemClock.sleep(250);
	    		}
    		}
    	} else {
    		UIHelper.showMessage(activity, String.format(Rx.string(R.string.title_sdcard_error), status), Rx.about().appName(), null);
    	}
    	return f;
	}
	
    /**
     * Deletes children first, then renames each entry to its own path with the current millis
     * appended and deletes the renamed entry.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        File f = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(f);
        f.delete();
    }
    
    
    /**
     * Uploads both sizes, then writes them to the cache folder under flattened names so later
     * loads are served from disk. savedName is set right after the two uploads, so a failure while
     * writing local copies still reports the name, while a failure in either upload reports none.
     */
    class SaveToS3Task extends SafeThread.SafeAsyncTask<byte[], Integer, String>
	{
		AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(CloudStorage.one, CloudStorage.two));
		String thisTaskPhotoName;

		public SaveToS3Task(String newPhotoName) {
			MightyLog.i("Created cloud save task.");
			thisTaskPhotoName = newPhotoName;
			CloudStorage.useEndpointSetting(s3Client);
		}

		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			onBeginLoading();
			// The new name is adopted when the upload starts, before it succeeds.
			_photoName = thisTaskPhotoName;
		}

		@Override
		protected String doInBackgroundSafe(byte[]... params) 
		{
			String savedName = null;
			// Order matters: small then large, as passed by LoadPhotoFromUriTask.
			byte[] data128 = params[0];
			byte[] data512 = params[1];			
			try
			{
				MightyLog.i("Started saving photos to cloud");
				uploadBitmap(thisTaskPhotoName, data128, PHOTO_SIZE_SMALL);
				uploadBitmap(thisTaskPhotoName, data512, PHOTO_SIZE_LARGE);
				savedName = thisTaskPhotoName;
				
				MightyLog.i("Started saving local copies of photos");
				String filename1 = getS3FileNameLocal(thisTaskPhotoName, PHOTO_SIZE_SMALL);
		        File file1 = createPhotoFile(activity(), getCachePhotoFolderPath(), filename1);				
				StreamUtils.saveBytesToFile(data128, file1);
				
				String filename2 = getS3FileNameLocal(thisTaskPhotoName, PHOTO_SIZE_LARGE);
		        File file2 = createPhotoFile(activity(), getCachePhotoFolderPath(), filename2);				
				StreamUtils.saveBytesToFile(data512, file2);
			} 
			catch (Exception e) 
			{
				// if upload failed, the photo name is not reported
				e.printStackTrace();
			}
			return savedName;
		}
		
		private void uploadBitmap(String photoName, byte[] bitmapdata, int size) 
		{
			Timing timing = new Timing();
			ObjectMetadata metadata = new ObjectMetadata();
			// Gives the upload its exact size from the array length.
			metadata.setContentLength(bitmapdata.length);
			InputStream is = new BufferedInputStream(new ByteArrayInputStream(bitmapdata));
			// Key such as "photos/<login>/<uuid>(512).jpg".
			String fileName = getS3FileName(photoName, size);
			PutObjectRequest putRequest = new PutObjectRequest(CloudStorage.three, fileName, is, metadata);
			s3Client.putObject(putRequest);
			MightyLog.i(String.format(Locale.getDefault(), "Saved to cloud: %s in %d ms", fileName, timing.duration()));
		}

		/**
		 * Called when the photo has been saved
		 */
		@Override
		protected void onPostExecuteSafe(String result) 
		{
			onFinishedLoading();
			// onFinishedLoading always runs, but onReceivedPhotoName runs only when both uploads
			// succeeded.
			if (result != null) onReceivedPhotoName(thisTaskPhotoName);
		}
	}

	/**
	 * The small bitmap currently shown. It is set by loadBitmap and the load tasks, and released
	 * in onStop.
	 */
	private Bitmap _bitmap;
    
    /**
     * Fetches only the 128 px size for display; params[0] is the current _photoName.
     */
    class LoadSmallPhotoFromS3Task extends SafeThread.SafeAsyncTask<String, Integer, Bitmap>
	{
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			onBeginLoading();			
		}

		/**
		 * Loads the image from S3
		 */
		@Override
		protected Bitmap doInBackgroundSafe(String... params) 
		{
			String photoName = params[0];
			if (photoName == null) return null;
			return doLoadBitmapFromS3orCache(photoName, PHOTO_SIZE_SMALL);
		}

		/**
		 * Called when the image has been loaded into the view
		 */
		@Override
		protected void onPostExecuteSafe(Bitmap result) 
		{
			// The result is null when both the cache and S3 fail, and it is still delivered so the
			// view clears.
			_bitmap = result;
			onReceivedPhoto(result);
			_completedLoading.complete();
			onFinishedLoading();
		}
	}
    
    /**
     * On a background thread, decodes the picked or captured image into both JPEG byte arrays plus
     * a small bitmap. It then shows the bitmap and chains a SaveToS3Task.
     */
    class LoadPhotoFromUriTask extends SafeThread.SafeAsyncTask<Uri, Integer, Bitmap> 
    {
    	private String generatedPhotoName;
    	byte[] data128;
    	byte[] data512;
    	protected int exifInfo;
    	
    	public LoadPhotoFromUriTask(int exifInfo) {
    		this.exifInfo = exifInfo;
    	}
    	
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            onBeginLoading();
            
            String accountLogin = getAccountLogin();
            // A new random name for every decode, e.g. "photos/NO-ACCOUNT/<uuid>" for a local
            // account. It is read from the ORM before the background work begins.
            generatedPhotoName = "photos/" + accountLogin + "/" + UUID.randomUUID().toString();
    	}
    	
    	public String getAccountLogin() {
            return orm().account().status().isLocal() ? "NO-ACCOUNT" : orm().account().getAccountLogin();
		}
    	
        /**
         * Loads the image from the selected Uri
         */
        @Override
        protected Bitmap doInBackgroundSafe(Uri... params) 
        {
        	Bitmap bitmap = null;
			Uri uri = params[0];
			if (uri != null) {
				
				MightyLog.i("Started loading bitmap from Uri: " + uri);
				
				BitmapConverter converter = new BitmapConverter();
				converter.setSourceBitmapUri(uri);
				// All three decodes share one try, so a failure leaves the later arrays null and
				// the bitmap null.
				try {
	                data128 = converter.decodeByteArray(PHOTO_SIZE_SMALL, PHOTO_SIZE_SMALL, exifInfo);
	                data512 = converter.decodeByteArray(PHOTO_SIZE_LARGE, PHOTO_SIZE_LARGE, exifInfo);
	                bitmap = converter.decodeBitmap(PHOTO_SIZE_SMALL, PHOTO_SIZE_SMALL, exifInfo);
				} catch (Exception e) {
					MightyLog.i("Error decoding bitmap. " + e.getMessage());
				}
			}
			return bitmap;
        }
        
        /**
         * Called when the image has been loaded into the view 
         * and then uploads the image to S3
         */
        @Override
        protected void onPostExecuteSafe(Bitmap result) 
        {
			_bitmap = result;
        	onReceivedPhoto(result);
        	_completedLoading.complete();
			onFinishedLoading();
			
            // Runs whatever the decode result was. With null arrays, uploadBitmap throws inside
            // doInBackgroundSafe, the exception is caught there, and no name is reported.
            new SaveToS3Task(generatedPhotoName).execute(data128, data512);
        }
    }

    /**
     * Empty hooks for subclasses to update their UI.
     */
    public void onReceivedPhoto(Bitmap bitmap) {
    }

    public void onReceivedPhotoName(String photoName) {
    }

    public void onBeginLoading() {
    }

    public void onFinishedLoading() {
    }
    
	/**
	 * Reloads only when a name is known but the bitmap was released by onStop.
	 */
	public void onResume() {
		if (_photoName != null && _bitmap == null) {
			loadBitmap(0);
		}
	}
	
	public void onPause() {
	}

	public void onStart() {
	}

	/**
	 * Clears the display first, then recycles the bitmap only if the shared loader does not hold
	 * it, so other users of a cached bitmap keep a valid one.
	 */
	public void onStop() {
		onReceivedPhoto(null);
		if (_bitmap != null) {
			if (!TaltaLioApp.app().bitmapLoader().isCached(_bitmap)) {
				_bitmap.recycle();
			}
			_bitmap = null;
		}
	}

	public static class PhotoService {

		public void openPhoto(final Activity activity, final String photoName) {
			Analytics.trackAction("UI Action", Rx.stringEn(R.string.title_view_photo));
			// The background operation produces the URI, and the then-runnable shows either an
			// error message or a viewer.
			Promise<Uri> promise = ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<Uri>("Open photo") {

				@Override
				protected void internalRun() {
					// Stored in the static _openPhotoUri, shared by all PhotoService instances, as
					// well as set on the promise.
					_openPhotoUri = performPhotoLoad(activity, photoName);
					promise().set(_openPhotoUri);
				}
			});
			promise.setTaskTitleId(R.string.app_name);
			promise.then(new Promise.PromisedRunnable<Uri>() {

				@Override
				public void run() {
					_openPhotoUri = promise().get();
					if (_openPhotoUri == null) { 
						UIHelper.showMessage(activity, Rx.string(R.string.title_error_reading_photo), Rx.string(R.string.msg_oops), null);
					} else {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(_openPhotoUri, "image/*");
						activity.startActivity(intent);
					}
				}
			});
			TaltaLioApp.app().inBackground(activity, promise);
		}

		/**
		 * Empties the temp folder, then reads the large JPEG bytes from the cache file or, failing
		 * that, from S3, saving them to the cache. It writes the bytes into a new temp file and
		 * returns its URI, or null on any exception.
		 */
		protected Uri performPhotoLoad(Activity activity, String photoName) {
			
			PhotoManager.deleteRecursive(new File(getTempPhotoFolderPath()));

			String photoFileName = getS3FileName(photoName, PHOTO_SIZE_LARGE);

			try {
		        byte[] buf = null;

				String cacheFileName = getS3FileNameLocal(photoName, PHOTO_SIZE_LARGE);
		        File photoFile = new File(getCachePhotoFolderPath() + cacheFileName);
		        if (photoFile.exists()) {
					MightyLog.i("Started loading image from cache");
					InputStream is;
					try {
						is = new BufferedInputStream(new FileInputStream(photoFile));
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						StreamUtils.copy(is, os);
						buf = os.toByteArray();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
		        }
		        
		        if (buf == null) {
					InputStream isS3 = doLoadStreamFromS3(photoFileName);
			        ByteArrayOutputStream os = new ByteArrayOutputStream();
			        StreamUtils.copy(isS3, os);
			        buf = os.toByteArray();

			        try {
			        	StreamUtils.saveBytesToFile(buf, photoFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		        
		        // Appends the millis so each open gets a distinct file; for name "photos/u/x" and
		        // time 42 this gives "photos-u-x42(512).jpg".
		        String photoFileNameLocal = getS3FileNameLocal(photoName + System.currentTimeMillis(), PHOTO_SIZE_LARGE);
		        File f = createPhotoFile(activity, getTempPhotoFolderPath(), photoFileNameLocal);				
				InputStream is = new ByteArrayInputStream(buf);
		        StreamUtils.saveStreamToFile(is, f);
		        
				_openPhotoUri = Uri.fromFile(f);
			} 
			catch (Exception e) {
				MightyLog.i(String.format("Error saving file [%s]: %s", photoFileName, e.getMessage()));
				_openPhotoUri = null;
			}
			return _openPhotoUri;
		}
	}

	protected static Uri _openPhotoUri;
	
	
    /**
     * E.g. ("photos/u/x", 128) gives "photos/u/x(128).jpg", which is used as the S3 key.
     */
    public static String getS3FileName(String photoName, int size) 
	{
		return String.format(Locale.getDefault(), "%s(%d).jpg", photoName, size);
	}
    
    /**
     * Slashes become dashes so the key is a flat file name in the cache folder:
     * "photos-u-x(128).jpg".
     */
    public static String getS3FileNameLocal(String photoName, int size) 
	{
    	String fileName = getS3FileName(photoName, size);
    	return fileName.replace("/", "-");
	}

    /**
     * Loads the image from S3
     */
    public static InputStream doLoadStreamFromS3(String photoFile) throws Exception
    {
        // Do we need to add the photos folder?
        String fileName = photoFile.contains("/") ? photoFile : "photos/old/" + photoFile;
        
        // Keys with no slash have already been moved under "photos/old/" above, e.g.
        // "abc(512).jpg" becomes "photos/old/abc(512).jpg". A new client is built for each call
        // and pointed at the configured endpoint.
        AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(CloudStorage.one, CloudStorage.two));
        CloudStorage.useEndpointSetting(s3Client);
        // Create a GetObjectRequest from the other arguments
        GetObjectRequest getRequest = new GetObjectRequest(CloudStorage.three, fileName);

        // Fetch the file contents
        S3Object s3Object = s3Client.getObject(getRequest);
        // The caller receives the object's content stream.
        return s3Object.getObjectContent();
    }
    
    /**
     * Loads the image from S3
     */
    private static Bitmap doLoadBitmapFromS3(String photoFile)
    {
    	MightyLog.i("Started loading image from S3");
        // Null is returned when fetching throws, and also when BitmapFactory cannot decode the
        // data.
        Bitmap bmp = null;
        InputStream is;
        try
        {
        	Timing timing = new Timing();
        	
            is = doLoadStreamFromS3(photoFile);
            
            // Decode the stream into an image
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmp = BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
        	MightyLog.i(String.format(Locale.getDefault(), "Loaded image [%s] from S3 in %d ms", photoFile, timing.duration()));
        }
        catch (Exception ioe)
        {
        	MightyLog.i(String.format(Locale.getDefault(), "Could not load image from s3 cloud: [%s]", photoFile));
        	return null;
        }
        return bmp;
    }
    
    /**
     * Tries the cache file first, falling through to S3 when it is missing or decodes to null. An
     * S3 result is re-encoded as quality 100 JPEG into the cache file for next time.
     */
    public static Bitmap doLoadBitmapFromS3orCache(String photoName, int size)
    {        
		String cacheFileName = getS3FileNameLocal(photoName, size);
        File photoFile = new File(getCachePhotoFolderPath() + cacheFileName);
        Bitmap bmp;
        if (photoFile.exists()) {
        	Timing timing = new Timing();
        	
			MightyLog.i("Started loading image from cache");
			InputStream is;
			try {
				is = new BufferedInputStream(new FileInputStream(photoFile));
	            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	            bmp = BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
	            MightyLog.i(String.format(Locale.getDefault(), "Loaded image [%s] from S3 in %d ms", cacheFileName, timing.duration()));
	            if (bmp != null) return bmp;
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        bmp = doLoadBitmapFromS3(getS3FileName(photoName, size));

        try {
        	// If S3 gave null, compress throws and is caught, leaving an empty cache file that the
        	// next call decodes to null and skips.
        	if (!photoFile.exists()) {
        		photoFile.getParentFile().mkdirs();
        		photoFile.createNewFile();
        	}
        	OutputStream os = new FileOutputStream(photoFile);
	        bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return bmp;
    }

	/**
	 * Sets the second column to at least 65 dp wide with a 3 dp left padding, keeping its other
	 * paddings, and gives the expand button a 20 dp left margin. Each view is optional.
	 */
	public static void prepareItemRowViewWithImageOnTheRight(View view) {
    	View columnWrapper2 = view.findViewById(R.id.ColumnWrapper2);
    	if (columnWrapper2 != null) {
    		columnWrapper2.setMinimumWidth(UIHelper.dpToPixels(65));
    		columnWrapper2.setPadding(UIHelper.dpToPixels(3), columnWrapper2.getPaddingTop(), columnWrapper2.getPaddingRight(), columnWrapper2.getPaddingBottom());
    	}
    	
    	View viewExpand = view.findViewById(R.id.ImageButtonExpand);
    	if (viewExpand != null) {
    		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewExpand.getLayoutParams();
    		params.leftMargin = UIHelper.dpToPixels(20);
    		viewExpand.setLayoutParams(params);
    	}
    }

	/**
	 * Moves the photo wrapper from its current parent into PhotoPlaceholder1 and makes that
	 * placeholder visible. Without a placeholder, the wrapper is left detached.
	 */
	public static void prepareItemRowViewWithImageOnTheLeft(View view) {
		View viewPhotoWrapper = view.findViewById(R.id.PhotoWrapper);
		if (viewPhotoWrapper != null) {
			ViewGroup parent = (ViewGroup)viewPhotoWrapper.getParent();
			if (parent != null) parent.removeView(viewPhotoWrapper);
			ViewGroup container = (ViewGroup)view.findViewById(R.id.PhotoPlaceholder1);
			if (container != null) {
				UIHelper.showViewOrInvisible(container, true);
				container.addView(viewPhotoWrapper);
			}
		}
	}
	

	/**
	 * A photo is shown only when there is a name and the row is not in edit mode. The row id is
	 * stored as the wrapper's tag whether or not the photo shows.
	 */
	public static void bindRowViewPhoto(View view, String photoName, Long rowId, boolean isEditMode) {
		boolean showPhoto = photoName != null && !isEditMode;
		if (showPhoto) { 
			ImageView imageView = (ImageView)view.findViewById(R.id.ImageViewProductPhoto);
			TaltaLioApp.app().bitmapLoader().loadSmallBitmapFromS3(photoName, imageView, true);
		}
		View photoWrapper = view.findViewById(R.id.PhotoWrapper);
		if (photoWrapper != null) photoWrapper.setTag(rowId);
		UIHelper.showView(photoWrapper, showPhoto);
	}

}
