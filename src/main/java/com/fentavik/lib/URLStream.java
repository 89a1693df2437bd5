/*
 * Fetches data from an HTTP URL in several ways: as a string through HttpURLConnection or the
 * Apache HttpClient, as a buffered stream passed to a callback, as a repeatable in-memory copy, or
 * as a decoded Bitmap. readStream does the core work. It opens a connection with the shared
 * timeouts, hands the stream to an OnReadStream, and disconnects once the callback returns.
 * getInMemoryStream and downloadBitmapFromURL are built on readStream and differ only in their
 * readers. Caught I/O failures are logged and show up as a null result or an onException call
 * instead of propagating.
 */
package com.fentavik.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class URLStream {
    /**
     * Both values are in milliseconds: 10 s to establish the connection and 60 s of allowed
     * silence between reads.
     */
    public static final int HTTP_SERVER_TIMEOUT_CONNECT = 10000;
    public static final int HTTP_SERVER_TIMEOUT_READ = 60000;

    private String _url;
    /**
     * Holds the downloaded body and is filled lazily by getInMemoryStream. It stays null until a
     * read succeeds.
     */
    private byte[] _inMemoryStream;

    public URLStream(String url) {
        _url = url;
    }

    /**
     * Must be applied before getInputStream opens the connection, or the timeouts cannot govern
     * that connect.
     */
    public static void setTimeouts(HttpURLConnection urlConnection) {
        urlConnection.setConnectTimeout(HTTP_SERVER_TIMEOUT_CONNECT);
        urlConnection.setReadTimeout(HTTP_SERVER_TIMEOUT_READ);
    }

    public static String readURLAsString(String urlString) {
        String result = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            setTimeouts(urlConnection);

            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                StreamUtils.copy(in, buf);
                // ByteArrayOutputStream.toString() decodes with the platform default charset, not
                // the charset named by the response.
                result = buf.toString();

            } finally {
                // Runs even when the copy throws. The exception then reaches the outer catch and
                // the method returns null.
                urlConnection.disconnect();
            }

        } catch(Exception e) {
            // Catches everything, including a malformed URL and HTTP error responses, for which
            // getInputStream throws.
            MightyLog.e("URLStream.readURLAsString1 exception [%s]: %s", urlString, e);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same result as readURLAsString, but uses a DefaultHttpClient without the timeouts above. The
     * body is read only on status 200; any other status is logged and yields null.
     */
    public static String readURLAsString2(String url) {
        String result = null;

        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse execute = client.execute(httpGet);
            StatusLine statusLine = execute.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK){
                HttpEntity httpEntity = execute.getEntity();
                InputStream content = httpEntity.getContent();
                InputStream in = new BufferedInputStream(content);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                StreamUtils.copy(in, buf);
                result = buf.toString();

            } else {
                Log.e(URLStream.class.toString(), "Failed to download file");
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The stream is usable only inside onReadStream, because the connection is disconnected as
     * soon as the callback returns. On an IOException, which includes a malformed URL,
     * onReadStream is not called and onException receives the error instead.
     */
    public void readStream(OnReadStream reader) {
        try {
            URL url = new URL(_url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            setTimeouts(urlConnection);

            try {
                BufferedInputStream is = new BufferedInputStream(urlConnection.getInputStream());
                reader.onReadStream(is);

            } finally {
                urlConnection.disconnect();
            }

        } catch (IOException e) {
            reader.onException(e);
            MightyLog.e("URLStream.readStream exception [%s]: %s", _url, e);
            e.printStackTrace();
        }
    }

    // make the Input Stream repeatable
    public InputStream getInMemoryStream() {
        // Only a successful copy fills the cache, so after a failure the next call goes back to
        // the network. Each call wraps the same bytes in a new ByteArrayInputStream, so every
        // caller reads from the start.
        if (_inMemoryStream == null) {
            readStream(new SimpleStreamReader() {
                @Override
                public void onReadStream(BufferedInputStream is) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    try {
                        StreamUtils.copy(is, new BufferedOutputStream(os));
                        _inMemoryStream = os.toByteArray();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return _inMemoryStream != null ? new ByteArrayInputStream(_inMemoryStream) : null;
    }


    /**
     * Ignores onException, so an anonymous reader only has to supply onReadStream.
     */
    public static abstract class SimpleStreamReader implements OnReadStream {
        public void onException(Exception e) { }
    }

    public interface OnReadStream {
        void onReadStream(BufferedInputStream is);
        void onException(Exception e);
    }

    // --- Simple helpers ------------------------------------------------------------

    public static Bitmap downloadBitmapFromURL(String url) {
        // An empty or null URL skips the network and returns null.
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(url)) {
            Timing t = new Timing();
            try {
                URLStream us = new URLStream(url);
                BitmapStreamReader reader = new BitmapStreamReader();
                us.readStream(reader);
                bitmap = reader.getBitmap();

            } finally {
                // Sits in finally, so the elapsed time is logged even if reading throws.
                MightyLog.dd("downloading", "Downloaded image using no cache in " + t.duration() + " ms. URL: " + url);
            }
        }
        return bitmap;
    }

    /**
     * getBitmap stays null when the connection fails or the data cannot be decoded.
     */
    public static class BitmapStreamReader implements URLStream.OnReadStream {
        private Bitmap _bitmap;
        public Bitmap getBitmap() {return _bitmap;}

        @Override
        public void onReadStream(BufferedInputStream is) {
            try {
                // decodeStream returns null for data it cannot decode rather than throwing.
                _bitmap = BitmapFactory.decodeStream(is);

            } catch (Exception e) {
                e.printStackTrace();
                _bitmap = null;
            }
        }

        @Override
        public void onException(Exception e) {
            e.printStackTrace();
        }
    }
}
