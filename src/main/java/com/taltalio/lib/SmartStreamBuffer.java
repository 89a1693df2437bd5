/*
 * Collects bytes in memory and moves them to a temporary file in the cache directory once the
 * total would pass the threshold (512 KiB by default), then returns them as one InputStream or
 * String. The expected order is one or more put() calls, then get() or asString(), which close the
 * writer so that later puts throw. reset() makes the next get() open a fresh stream, and close()
 * releases both streams and deletes the temp file. An optional limit replaces all content with a
 * fallback string once it is exceeded, and later puts are ignored.
 */
package com.taltalio.lib;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.ThisApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

public class SmartStreamBuffer
{
	protected long threshold;
	protected long size;
	protected File file;
	protected OutputStream output;
	protected InputStream result;
	protected boolean isClosed;
	protected boolean isOverloaded;
	
	protected long limit;
	protected String overloadFallback;
	
	public SmartStreamBuffer()
	{
		// 512 KiB, or 524288 bytes.
		threshold = (1024 * 1024) / 2;
		size = 0;
		output = new ByteArrayOutputStream();
		limit = 0; 
	}
	
	public void setThreshold(long newThreshold)
	{
		threshold = newThreshold;
	}
	
	/**
	 * Limit input size: set maximum expected size and fallback output string used when the input exceeds it.
	 *
	 * @param newLimit - maximum expected size.
	 * @param fallback - fallback output string.
	 */
	public void setLimit(long newLimit, String fallback)
	{
		limit = newLimit;
		overloadFallback = fallback;
		
		// The limit is checked after the fields are set, so a throw here still leaves the new
		// limit in place. Keeping the limit at or below the threshold means a limited buffer never
		// reaches the disk switch.
		if (limit > threshold)
			throw new RuntimeException("Limit should be less than memory threshold.");
	}
	
	public boolean isOverloaded()
	{
		return isOverloaded;
	}
	
	public boolean isInMemory()
	{
		return output instanceof ByteArrayOutputStream;
	}
	
	public File file()
	{
		return file;
	}
	
	public long size()
	{
		return size;
	}
	
	public void put(String data)
	{
		try
		{
			put(new ByteArrayInputStream(data.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	public void put(InputStream inputStream)
	{
		put(inputStream, null);
	}
	
	public void put(InputStream inputStream, Promise<?> progress)
	{
		if (isClosed)
			throw new RuntimeException("SmartStreamBuffer: Cannot put data after stream has been closed.");
		
		if (isOverloaded())
			return;
		
		try
		{		
			byte[] buffer = new byte[16384];
			int len;

			while ((len = inputStream.read(buffer)) >= 0)
			{
				// Example: with limit 1000, size 900 and a 200-byte chunk, 1100 exceeds the limit,
				// so the buffered data is discarded and the rest of the input is left unread.
				if (limit > 0 && size + len > limit)
				{
					// Input exceeds the limit: replace buffered data with the fallback
					MightyLog.g("Stream is overloaded: %s B via SmartStreamBuffer", size);
					output = new ByteArrayOutputStream();
					StreamUtils.copy(StreamUtils.asInputStream(overloadFallback), output);
					// From here on, size is the fallback's character count rather than a count of
					// bytes read.
					size = overloadFallback.length();
					isOverloaded = true;
					break;
				}

				// After a successful swap isInMemory() is false, so this runs once. If no file can
				// be opened, data keeps going to memory and the next chunk tries again.
				if (isInMemory() && size + len > threshold)
				{
					MightyLog.g("Stream switched to disk storage: %s B via SmartStreamBuffer", size);

					OutputStream newOutput = createOutputFile();

					if (newOutput != null)
					{
						ByteArrayOutputStream memoryBuffer = (ByteArrayOutputStream)output;
						// The memory content is copied first so byte order is kept, and the file
						// stream stays open for the chunks that follow.
						StreamUtils.copy(new ByteArrayInputStream(memoryBuffer.toByteArray()), newOutput, false /* do not close output stream */);
						output = newOutput;
					}
				}

				output.write(buffer, 0, len);
				size += len;

				if (progress != null)
					progress.reportProgress(size);
			}

			if (progress != null)
				progress.reportProgressFinished();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MightyLog.i(e.toString());
			// Any read or write failure reaches the caller as an unchecked exception, after a log
			// line.
			throw new RuntimeException("SmartStreamBuffer: Failed to read input stream.", e);
		}
	}
	
	protected OutputStream createOutputFile()
	{
		FileOutputStream output = null;
		
		Random rnd = new Random();
		
		// Search for an unexistent file name...
		do
		{
			// Random numeric names are tried until one is free. The file field is set even if
			// opening the stream then fails and null is returned.
			String fileName = String.format("smart-stream-buffer-%d.tmp", rnd.nextLong());
			file = new File(ThisApp.context().getCacheDir(), fileName);
		}
		while (file.exists());
				
		try
		{
			output = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return output;
	}
	
	// Finishing down stream.
	public void finish()
	{
		// Acts only while no result stream has been handed out; setting isClosed is what makes
		// later put() calls throw.
		if (result == null)
			try
			{
				output.flush();
				output.close();
				isClosed = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}
	
	public InputStream get()
	{
		finish();
		
		// The same stream object is returned on every call, including its read position, until
		// reset() clears it.
		if (result != null)
			return result;
		
		if (isInMemory())
		{
			ByteArrayOutputStream memoryBuffer = (ByteArrayOutputStream)output;
			result = new ByteArrayInputStream(memoryBuffer.toByteArray());
		}
		else
		{
			try
			{
				result = new FileInputStream(file);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public String asString()
	{
		String result = null;
		
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			StreamUtils.copy(this.get(), buffer);
			
			// Decoded with the platform default charset, while put(String) encodes with UTF-8.
			result = new String(buffer.toByteArray());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void reset()
	{
		result = null;
	}
	
	public void close()
	{
		try
		{
			// After the file is deleted, get() can no longer open it, so close() should come last.
			output.close();
			
			if (result != null)
				result.close();
				
			if (file != null)
				file.delete();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
