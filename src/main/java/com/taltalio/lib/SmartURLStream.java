/*
 * Sends one HTTP request to a fixed URL and returns the response body in a SmartStreamBuffer, or
 * null after any exception. The setters choose the body, Basic credentials, an SSL socket factory
 * and whether a zip wrapper is used. readURL then opens the connection and lets the current
 * Transmitter write mParams and read the reply. It closes mParams on the way out. The Transmitter
 * inner classes read mParams from the enclosing instance, so swapping transmitters keeps the same
 * body.
 */
package com.taltalio.lib;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;

public class SmartURLStream {
    /**
     * Size threshold for test logging of the sent body: above it, the limit value is logged
     * instead of the contents.
     */
    private static final long LIMIT_LOG_STRING_SIZE = 1000;

    /**
     * Plain strategy: copies the parameter stream unchanged into the request body and the response
     * unchanged into a buffer. Being an inner class, it reads the enclosing mParams.
     */
    protected class Transmitter {
        protected InputStream mInputStream; //TODO use this stream to write, if not null
        protected String mRequestDataType = "application/json";
        
        public String getRequestDataType() {
            return mRequestDataType;
        }
        
        /**
         * Returns null when there is no parameter buffer, which makes writeParameters write
         * nothing.
         */
        protected final InputStream getParametersInputStream() {
            return mParams == null ? null : new BufferedInputStream(mParams.get());
        }

        public void writeParameters(HttpURLConnection urlConnection, Promise<?> promise) throws IOException, UnsupportedEncodingException {
            InputStream in = getParametersInputStream();
            if(in != null) {
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                // The finally block closes the input, then flushes and closes the request stream,
                // whether or not the copy succeeded.
                try {
                    StreamUtils.StreamCopier c = new StreamUtils.StreamCopier(in, os);
                    c.setIsCloseOutput(false);
                    c.setProgressPromise(promise);
                    c.copy();
                } finally {
                    in.close();
                    os.flush();
                    os.close();
                }
            }                    
        }

        public SmartStreamBuffer readData(HttpURLConnection urlConnection, Promise<?> promise) throws IOException {
            SmartStreamBuffer buf = new SmartStreamBuffer();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // The connection is disconnected in finally, so it cannot be reused after reading;
            // only the returned buffer keeps the bytes.
            try {
                buf.put(in, promise);
            } finally {
                in.close();
                urlConnection.disconnect();
            }
            return buf;
        }
    }

    /**
     * Name of the single entry the zip transmitter writes. It is public, static and not final, so
     * reassigning it affects every instance.
     */
    public static String ZIP_ENTRY_NAME = "request.txt";

    /**
     * Default strategy (see mTransmitter): the request body is one zip entry named ZIP_ENTRY_NAME,
     * and the reply is read as a zip whose entries all go into one buffer. Both request headers
     * use application/zip.
     */
    public class ZipTransmitter extends Transmitter {
        public ZipTransmitter() {
            mRequestDataType = "application/zip";
        }
        
        @Override
        public void writeParameters(HttpURLConnection urlConnection, Promise<?> promise) throws IOException, UnsupportedEncodingException {
            InputStream in = getParametersInputStream();
            if(in != null) {
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                ZipOutputStream zipped = new ZipOutputStream(os);
                try {
                    ZipEntry entry = new ZipEntry(ZIP_ENTRY_NAME);
                    zipped.putNextEntry(entry);

                    StreamUtils.StreamCopier c = new StreamUtils.StreamCopier(in, zipped);
                    c.setIsCloseOutput(false);
                    c.setProgressPromise(promise);
                    c.copy();

                    // Closing the entry ends its data before the stream is closed, and closing
                    // writes the zip's central directory.
                    zipped.closeEntry();
                } finally {
                    // Closing the zip stream also closes the wrapped request stream, so os needs
                    // no separate close.
                    in.close();
                    zipped.flush();
                    zipped.close();
                }
            }
        }

        @Override
        public SmartStreamBuffer readData(HttpURLConnection urlConnection, Promise<?> promise) throws IOException {
            SmartStreamBuffer result = new SmartStreamBuffer();
            
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            ZipInputStream zip = new ZipInputStream(in);
            try {
                // while we have entries (files in zip)
                while(zip.getNextEntry() != null) {
                    // After getNextEntry, ZipInputStream yields only the current entry's bytes, so
                    // each put takes one entry and all entries land in the same buffer in order. A
                    // reply with no entries leaves the buffer empty.
                    result.put(zip, promise);
                }
            } finally {
                // Closing the zip stream also closes the buffered connection stream beneath it.
                zip.close();
                urlConnection.disconnect();
            }
            
            return result;
        }
    }
    
    /**
     * Request body. The default empty buffer receives setParams text, while setPostParams replaces
     * it. A null here turns the request into a GET (see isPost()).
     */
    protected SmartStreamBuffer mParams = new SmartStreamBuffer();
    /**
     * Zipped by default; setZipped(false) switches to the plain transmitter.
     */
    protected Transmitter mTransmitter = new ZipTransmitter();
    protected String mUrl;
    /**
     * isPost is set by either params setter and never cleared; mIsAuthenticate is set only by
     * authenticateWith.
     */
    boolean                 isPost,
                            mIsAuthenticate; // Basic authentication
    
    String                  mLogin, mPassword;
    SSLSocketFactory mSSLSocketFactory;
    
    public SmartURLStream(String url) {
        mUrl = url;
    }
    
    public void setPostParams(SmartStreamBuffer params) {
        mParams = params;
        isPost = true;
    }
    
    /**
     * If parameters defined as string, and setParams gets called (Not setPostParams)
     * then method will add the string to the binary data buffer
     * @param params string
     */
    public void setParams(String params) {
        mParams.put(params);
        isPost = true;
    }
    
    public void authenticateWith(String login, String pass) {
        mIsAuthenticate = true;
        mLogin = login;
        mPassword = pass;
    }
    
    public void setZipped(boolean value) {
        mTransmitter = value ? new ZipTransmitter() : new Transmitter();
    }
    
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        mSSLSocketFactory = sf;
    }
    
    public SmartStreamBuffer readURL() {
        // Challenge-based credentials apply to any method, whereas the Authorization header below
        // is added only for POST.
        if(mIsAuthenticate) {
            // This installs a process-wide default Authenticator that stays in place after this
            // request; it answers only challenges from this stream's host.
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    String host = getRequestingHost();
                    try {
                        // A null requesting host or an unparsable mUrl also yields null, so no
                        // credentials are offered.
                        if (host == null || !host.equalsIgnoreCase(new URL(mUrl).getHost()))
                            return null;
                    } catch (MalformedURLException e) {
                        return null;
                    }
                    return new PasswordAuthentication(mLogin, mPassword.toCharArray());
                }
            });
        }

        Promise<Boolean> promise = new Promise<Boolean>();
        promise.progress().status = "SmartURLStream Progress Send data";
        Promise.ProgressStatusListener progressListener = new Promise.ProgressStatusListener() {
            public void onProgress(Promise.ProgressStatus progress) {
            }
        };
        promise.onProgress(progressListener);
        Timing t = new Timing(); 
        try {
            // openConnection does not connect. For a GET, getInputStream inside readData opens the
            // connection implicitly.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            URLStream.setTimeouts(urlConnection);
            // The factory is applied only to https URLs; for http it is ignored.
            if (mSSLSocketFactory != null && urlConnection instanceof HttpsURLConnection)
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(mSSLSocketFactory);
            if (isPost()) {
                //TODO support custom headers, request method?
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // Content-Type and Accept both use the transmitter's type, so the zip transmitter
                // also asks for a zipped reply.
                urlConnection.setRequestProperty("Content-Type", transmitter().getRequestDataType());
                urlConnection.setRequestProperty("Accept", transmitter().getRequestDataType());
                /* Basic Authentication support */
                if(mIsAuthenticate) {
                    String credential = mLogin + ":" + mPassword;
                    // getBytes uses the platform default charset. Example: login a and password b
                    // give a:b, which encodes to YTpi.
                    credential = new String(Base64.encodeBase64(credential.getBytes()));
                    urlConnection.addRequestProperty("Authorization", "Basic " + credential + " " );
                }
                // Method and headers must be set before connect; after connecting they can no
                // longer be changed.
                urlConnection.connect();
            }
            // This is the first of two checkpoints around the send-and-receive phase; the Timing
            // result is logged only on success.
            t.checkpoint();
            if (isPost())
                transmitter().writeParameters(urlConnection, promise);
            promise.progress().status = "SmartURLStream Progress Receive data";
            promise.onProgress(progressListener);
            SmartStreamBuffer buffer = transmitter().readData(urlConnection, promise);
            t.checkpoint();
            MightyLog.g("HTTPS request timing via SmartURLStream: %s", t);
            return buffer;
        } catch (Exception e) {
            MightyLog.e("SmartURLStream.readURLAsString exception [%s]: %s", mUrl, e);
            e.printStackTrace();
        } finally {
            // Runs on success and on failure. In tests, the body is reset and then logged, or only
            // the limit number is logged when it is larger than LIMIT_LOG_STRING_SIZE.
            if (TestHelper.isInTests() && mParams != null) {
                mParams.reset();
                if (mParams.size() > LIMIT_LOG_STRING_SIZE) {
                    MightyLog.g("SmartURLStream sent, size: " + LIMIT_LOG_STRING_SIZE);
                } else {
                    MightyLog.g("SmartURLStream: sent: " + mParams.asString());
                }
            }
            // mParams is closed after every call, whether it succeeded or not.
            if (mParams != null)
                mParams.close();
        }
        return null;
    }
    
    private boolean isPost() {
        // Needs both the flag and a non-null buffer: setPostParams(null) sets the flag yet still
        // sends a GET.
        return isPost && mParams != null;
    }
    
    /**
     * All request code goes through this accessor, so a subclass may override it to supply another
     * Transmitter.
     */
    protected Transmitter transmitter() {
        return mTransmitter;
    }
}
