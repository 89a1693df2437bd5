/*
 * Decodes an image from a content Uri into a downsampled, EXIF-rotated Bitmap or into JPEG bytes.
 * setSourceBitmapUri must be called first, because it installs the stream provider and reads the
 * image size into _width and _height. decodeRatio later uses that size to choose the sample size.
 * The bounds pass and each decode open their own stream from the provider and close it in a
 * finally block.
 */
package com.fentavik.lib;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapConverter {
	private Uri _sourceBitmapUri;
	/**
	 * Hands out a fresh stream on every call. It stays null until setSourceBitmapUri runs, and
	 * sourceStream then returns null.
	 */
	private StreamProvider _sourceStreamProvider;

	private int _width;
	private int _height;
	/**
	 * JPEG quality on the 0–100 scale, read only by decodeByteArray.
	 */
	private int _quality = 80;
	
	public void setSourceBitmapUri(Uri uri) {
		_sourceBitmapUri = uri;
		_sourceStreamProvider = new StreamProviderUri();
		decodeBitmapBounds();
	}
	
	/**
	 * Reads only the header, so no pixels are allocated. If the stream cannot be opened, _width
	 * and _height keep their previous values, which start at 0.
	 */
	private void decodeBitmapBounds() {
		Rect r = new Rect();
	    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	    bmpFactoryOptions.inJustDecodeBounds = true;
	    InputStream is = null;
	    try {
			is = sourceStream();
			BitmapFactory.decodeStream(is, r, bmpFactoryOptions);
			_width = bmpFactoryOptions.outWidth;
			_height = bmpFactoryOptions.outHeight;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}
	}
	
	/**
	 * Picks one factor for both axes and takes the larger ratio so the result fits both targets.
	 * For example, 4000x3000 into 1000x1000 gives ceil(4.0)=4 and ceil(3.0)=3, so 4. Targets at
	 * least as large as the image give 1.
	 */
	private int decodeRatio(int targetWidth, int targetHeight) {
		int widthRatio = (int) Math.ceil(_width/(float) targetWidth);
		int heightRatio = (int) Math.ceil(_height/(float) targetHeight);
		int ratio = 1;
		if (heightRatio > 1 || widthRatio > 1) ratio = Math.max(heightRatio, widthRatio);
		return ratio;
	}
	
	public Bitmap decodeBitmap(int targetWidth, int targetHeight, int exifInfo)
	{
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	    bmpFactoryOptions.inJustDecodeBounds = false;
	    bmpFactoryOptions.inSampleSize = decodeRatio(targetWidth, targetHeight);
		Bitmap original;
		InputStream is = null;
		try {
			is = sourceStream();
			original = BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
			// Only the three pure rotation orientations are mapped. Any other value, mirrored ones
			// included, leaves the bitmap as decoded.
			int rotateAngle = 0;
			switch (exifInfo) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotateAngle = 90; 
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotateAngle = 180; 
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotateAngle = 270; 
					break;
					default: break;
			}
			
			if (rotateAngle != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotateAngle);
				// Builds a new filtered bitmap from the decoded one; 90 and 270 degrees swap width
				// and height.
				original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			original = null;
		} finally {
			closeQuietly(is);
		}		
		return original;			
	}
	
	public byte[] decodeByteArray(int targetWidth, int targetHeight, int exifInfo)
	{
		Bitmap original = decodeBitmap(targetWidth, targetHeight, exifInfo);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();		
		original.compress(Bitmap.CompressFormat.JPEG, _quality, bos);
		return bos.toByteArray();		
	}
	
	private static void closeQuietly(InputStream is) {
		if (is == null) return;
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public InputStream sourceStream() throws FileNotFoundException {
		return _sourceStreamProvider == null ? null : _sourceStreamProvider.getStream();
	}
	
	class StreamProvider {
		public InputStream getStream() throws FileNotFoundException { return null; }
	}
	
	class StreamProviderUri extends StreamProvider {
		
		@Override
		public InputStream getStream() throws FileNotFoundException {
			ContentResolver cr = ThisApp.context().getContentResolver();
			return cr.openInputStream(_sourceBitmapUri);
		}		
	}
	

}
