/*
 * Turns files and strings into input streams and copies streams into files or other streams,
 * creating the target file and its folders first. All copying goes through StreamCopier. It reads
 * fixed-size blocks until the end of the stream and can report running byte counts to a Promise.
 */
package com.fentavik.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream and file helpers. copy flushes and closes the output unless told not to; the input is
 * left to the caller.
 */
public class StreamUtils {
	public static void copy(InputStream in, OutputStream out) throws IOException {
		copy(in, out, true);
	}

	public static void copy(InputStream in, OutputStream out, boolean closeOutput) throws IOException {
		StreamCopier c = new StreamCopier(in, out);
		c.setIsCloseOutput(closeOutput);
		c.copy();
	}

	public static InputStream asInputStream(File file) throws IOException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	public static InputStream asInputStream(String s) {
		// Encodes as UTF-8 whatever the platform's default charset is.
		return new ByteArrayInputStream(s.getBytes(Charset.forName("UTF-8")));
	}

	public static void copyFile(File from, File to) throws IOException {
		InputStream in = asInputStream(from);
		try {
			saveStreamToFile(in, to);
		} finally {
			// saveStreamToFile closes only its output. The input opened here is therefore closed
			// in finally, even when the copy fails.
			in.close();
		}
	}

	/**
	 * Makes the parent folders, then the file itself if it is not there yet.
	 */
	public static void createFile(File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		// createNewFile does nothing when the file exists. saveStreamToFile then writes through
		// FileOutputStream, which truncates the old content.
		file.createNewFile();
	}

	public static void saveBytesToFile(byte[] data, File file) throws IOException {
		saveStreamToFile(new ByteArrayInputStream(data), file);
	}

	public static void saveStreamToFile(InputStream in, File file) throws IOException {
		createFile(file);
		copy(in, new BufferedOutputStream(new FileOutputStream(file)));
	}

	/**
	 * Copies in to out in blocks, reporting the bytes copied so far to the progress promise, if
	 * one is set, and finishing its progress at the end.
	 */
	public static class StreamCopier {
		protected InputStream mIn;
		protected OutputStream mOut;
		protected boolean mIsCloseOutput = true;
		protected Promise<?> mProgressPromise;

		public StreamCopier(InputStream in, OutputStream out) {
			mIn = in;
			mOut = out;
		}

		public void setIsCloseOutput(boolean value) {
			mIsCloseOutput = value;
		}

		public void setProgressPromise(Promise<?> promise) {
			mProgressPromise = promise;
		}

		public void copy() throws IOException {
			// Uses a 16 KB buffer. read returns -1 only at the end of the stream, so a zero-length
			// read keeps the loop going. For example, a 40000-byte input read in full blocks
			// reports 16384, 32768, then 40000.
			byte[] buffer = new byte[16384];
			long total = 0;
			int len;
			try {
				while ((len = mIn.read(buffer)) >= 0) {
					mOut.write(buffer, 0, len);
					total += len;
					if (mProgressPromise != null)
						mProgressPromise.reportProgress(total);
				}
				// The flush and the finished report happen only on success. On an exception the
				// output is still closed if mIsCloseOutput is set, but reportProgressFinished is
				// skipped.
				mOut.flush();
				if (mProgressPromise != null)
					mProgressPromise.reportProgressFinished();
			} finally {
				if (mIsCloseOutput)
					mOut.close();
			}
		}
	}
}
