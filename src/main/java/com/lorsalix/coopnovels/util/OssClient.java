/*
 * Talks to an object storage service over HTTP: it downloads an object into memory or a file,
 * uploads a file, deletes, copies, renames and lists objects. Each public operation defines a
 * local LowPriorityThread subclass, starts it, and blocks in awaitFinish until it ends. The worker
 * records any exception in its error field and the caller rethrows it, so every operation is
 * synchronous for the caller even though the network work runs on another thread. For object
 * operations with signed true, the URL is endpoint plus objectName, and Date and Authorization
 * headers come from currentGmtDate and buildSignature; with signed false, objectName alone must be
 * a full URL. Progress and results also go to an optional OssCallback, which is invoked on the
 * worker thread.
 */
package com.lorsalix.coopnovels.util;

import android.accounts.NetworkErrorException;
import android.util.Base64;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;

import com.lorsalix.coopnovels.util2.Logger;

/**
 * Has only static members and keeps no state between calls. Each operation receives its endpoint,
 * bucket, key pair and signed flag as arguments.
 */
public class OssClient {
    /**
     * Connect and read timeout of 5000 ms. downloadToFile, uploadFile, deleteObject and
     * listObjects set it; downloadToBuffer and copyObject keep HttpURLConnection's defaults.
     */
    private static final int TIMEOUT_MS = 5 * 1000;
    /**
     * Inclusive bounds for a successful status: any code from 200 through 299 counts, and anything
     * else takes the branch that logs the error body and throws NetworkErrorException.
     */
    public static final int HTTP_SUCCESS_MIN = 200;
    public static final int HTTP_SUCCESS_MAX = 299;

    /**
     * One callback for every call. The methods with a body are optional; where two names mean one
     * event (onDeleted()/onDeleted(boolean), onFileChecked/onHeadObject, onComplete/onCompleted,
     * onInterrupted/onCanceled), the first passes on to the second, so an implementer may override
     * either.
     */
    public interface OssCallback {
        /**
         * uploadFile calls this when the file is missing, when the reply is outside 2xx, or on an
         * I/O error; a malformed URL does not trigger it.
         */
        void onUploadFailed();
        /**
         * Receives endpoint + objectName after a 2xx upload, in both signed and unsigned mode.
         */
        void onUploaded(String str);
        default void onFinished(boolean suc) {}
        default void onFileChecked(boolean suc, ObjectEntry entry) { onHeadObject(suc, entry); }
        default void onHeadObject(boolean suc, ObjectEntry entry) {}
        /**
         * listObjects calls this once per fetched page with the whole accumulated list, so a paged
         * listing fires it several times, each time with more entries.
         */
        void onListed(List<ObjectEntry> objectList);
        default void onDownloaded() {}
        default void onDownloadFailed() {}
        /**
         * deleteObject calls onDeleted() on a 2xx reply, and the default forwards to
         * onDeleted(true); renameObject triggers it after its copy step.
         */
        default void onDeleted() { onDeleted(true); }
        default void onDeleted(boolean suc) {}
        /**
         * Called only for a non-2xx delete reply. A connection failure reaches the caller as an
         * exception without this call.
         */
        void onDeleteFailed();
        void onListFailed();
        /**
         * copyObject calls this on 2xx, and so does renameObject, because it copies first.
         */
        void onCopied();
        void onCopyFailed();
        default void onRenameFailed() {}
        default void onComplete() { onCompleted(); }
        default void onCompleted() {}
        default void onInterrupted() { onCanceled(); }
        default void onCanceled() {}
        /**
         * Both download methods stop when this returns false: they call onDownloadFailed and end
         * with an InterruptedException. uploadFile ignores the return value. totalSize is the
         * Content-Length for downloads (-1 when the server sends none) and the local file length
         * for uploads.
         */
        boolean onProgress(long downloadedSize, long totalSize);
    }

    /**
     * One listed object, built by listObjects from a Contents element of the listing XML, with
     * key, size and etag taken from its Key, Size and ETag children.
     */
    public static class ObjectEntry {
        public String key;
        public long size;
        public String etag;
        public String contentType;

        /**
         * Returns the part of key after the last '/'. "novels/a/ch1.txt" gives "ch1.txt";
         * "ch1.txt" has no slash and comes back whole; "dir/" gives the empty string; a null key
         * gives null.
         */
        public String getFileName() {
            if (key == null) return null;
            else if (key.isEmpty()) return "";

            int index = key.lastIndexOf("/");
            if (index == -1) return key;
            else return key.substring(index+1);
        }
    }

    /**
     * Downloads the object into a heap ByteBuffer and returns it with position 0, or rethrows the
     * worker's exception. The calling thread blocks for the whole transfer, and onProgress can
     * cancel it part way.
     */
    public static ByteBuffer downloadToBuffer(String endpoint, final String bucket, final String accessKeyId,
                                              final String accessKeySecret, final String objectName,
                                              final boolean signed, final OssCallback callback) throws Exception {
        // Captured final arguments are read in run. Results come back through the public buffer
        // and error fields, which the caller reads only after join has returned, so join's
        // happens-before ordering makes them visible.
        class BufferDownloadThread extends LowPriorityThread {
            public ByteBuffer buffer;
            public Exception error;
            /**
             * Kept so interrupt can disconnect an open request; it stays null until run opens the
             * connection.
             */
            public HttpURLConnection connection;

            public BufferDownloadThread(String name) {
                super(name);
            }

            @Override
            public void run() {
                super.run();

                try {
                    // A null objectName is stored as error before any connection is made; endpoint
                    // and bucket are not checked here.
                    if(objectName == null) throw new NullPointerException("OSS downloadUrlToByteBuffer: url is null");
                } catch (Exception ex) {
                    error = ex;
                    return;
                }

                try {
                    ByteBuffer buffer = null;
                    InputStream in = null;

                    try {
                        // In signed mode the URL is endpoint + objectName, so endpoint E and
                        // objectName "books/1.txt" give E + "books/1.txt". In unsigned mode
                        // objectName is used as the whole URL.
                        URL url = new URL((signed ? endpoint : "")+objectName);

                        connection = (HttpURLConnection)url.openConnection();
                        connection.setRequestMethod("GET");
                        // Asks for an unencoded body so that Content-Length, used below to size
                        // the buffer and report progress, counts the same bytes that are read.
                        connection.setRequestProperty("Accept-Encoding", "identity");

                        if(signed) {
                            String dataString = currentGmtDate();
                            String contentType = "";
                            String content = "";

                            // The signed string is the method, an empty content line, an empty
                            // content type, the date, then "/" + bucket + "/" + objectName. The
                            // Date header below sends the same dataString, so both come from one
                            // currentGmtDate call.
                            String stringToSign = "";
                            stringToSign += "GET\n";
                            stringToSign += content+"\n";
                            stringToSign += contentType+"\n";
                            stringToSign += dataString+"\n";
                            stringToSign += "/"+bucket+"/";
                            stringToSign += objectName;
                            String signature;
                            try {
                                // buildSignature already returns "" on failure, so this catch
                                // covers only unchecked errors. Either way the request still goes
                                // out, with an empty Authorization value.
                                signature = buildSignature(accessKeyId, accessKeySecret, stringToSign);
                            } catch (Exception ex) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            connection.setRequestProperty("Date", dataString);
                            connection.setRequestProperty("Authorization", signature);
                        }

                        // All request properties must be set before connect; HttpURLConnection
                        // rejects setRequestProperty once connected.
                        connection.connect();

                        in = connection.getInputStream();

                        // getContentLength is -1 when the length is absent or too large for an
                        // int, and then a 1 MiB buffer is allocated. A body larger than the
                        // capacity makes put throw BufferOverflowException, which reaches error
                        // through the outer catch.
                        int contentLength = connection.getContentLength();
                        buffer = ByteBuffer.allocate(contentLength >= 0 ? contentLength : 1024*1024);
                        // Reads in chunks of 102400 bytes while readSize tracks the running total.
                        // A 250000-byte body read in full chunks reports progress 102400, 204800
                        // and 250000.
                        byte[] buf = new byte[102400];
                        int len = 0;
                        int readSize = 0;
                        while ((len = in.read(buf, 0, buf.length) )!= -1) {
                            buffer.put(buf, 0, len);

                            readSize += len;
                            if(callback != null) {
                                // A false return cancels the download: onDownloadFailed is called,
                                // then an InterruptedException is thrown. It is not an
                                // IOException, so it skips the handlers below and lands in the
                                // outer catch as error.
                                if (!callback.onProgress(readSize, contentLength)) {
                                    callback.onDownloadFailed();
                                    throw new InterruptedException("OSS downloadUrlToByteBuffer: downloading is interrupted");
                                }
                            }
                        }
                        // Reached only after end of stream, so onDownloaded means every byte was
                        // stored.
                        if(callback != null) callback.onDownloaded();

                    } catch (MalformedURLException e) {
                        // MalformedURLException is a subclass of IOException, so it has to be
                        // caught first to get its own message.
                        throw new InvalidParameterException("OSS downloadUrlToByteBuffer: bad url format");

                    } catch (IOException e) {
                        e.printStackTrace();
                        // in is still null if connect or getInputStream failed, which is reported
                        // as NetworkErrorException; a failure after the stream opened becomes a
                        // plain IOException. Neither path here notifies the callback.
                        if(in == null) {
                            throw new NetworkErrorException("OSS downloadUrlToByteBuffer: can not connect to url:"+objectName);
                        } else {
                            throw new IOException("OSS downloadUrlToByteBuffer: error occurred while downloading");
                        }

                    } finally {
                        // If close fails, the exception is stored and return skips publishing the
                        // buffer, so the caller gets an exception even though the bytes were read.
                        try {
                            if (in != null) in.close();
                        } catch (Exception ex) {
                            error = ex;
                            return;
                        }
                    }

                    try {
                        // rewind moves position back to 0 and leaves limit at capacity. With an
                        // unknown length, the unused tail of the 1 MiB buffer stays after the data
                        // as zero bytes.
                        buffer.rewind();
                    } catch (Exception ex) {
                        error = ex;
                        return;
                    }

                    // Published only on full success, so the caller sees either this buffer or a
                    // non-null error.
                    this.buffer = buffer;
                } catch (Exception ex) {
                    error = ex;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (connection != null) {
                    connection.disconnect();
                }
            }

            /**
             * Blocks until run ends. If the waiting thread is interrupted, it interrupts and
             * disconnects the worker and joins again recursively, so it returns only once the
             * worker is dead and its fields are final. join clears the caller's interrupt flag,
             * and the flag is not set again.
             */
            public void awaitFinish() {
                try {
                    join();
                } catch (InterruptedException ex) {
                    interrupt();
                    ex.printStackTrace();
                    awaitFinish();
                }
            }
        }
        // The work runs on a separate thread, but this method waits for it, so the calling thread
        // is held for the whole download.
        BufferDownloadThread downloader = new BufferDownloadThread("downloadUrlToByteBuffer");
        downloader.start();

        downloader.awaitFinish();

        // error takes precedence; buffer is returned only when run recorded no exception.
        if(downloader.error != null) {
            throw downloader.error;
        } else {
            return downloader.buffer;
        }
    }

    /**
     * Wraps the array behind downloadToBuffer's result. array() returns the whole backing array,
     * so its length is the allocated capacity: the Content-Length when the server sent one,
     * otherwise 1048576 bytes including unused zeros.
     */
    public static ByteData downloadToBytes(String endpoint, final String bucket, final String accessKeyId,
                                              final String accessKeySecret, final String objectName,
                                              final boolean signed, final OssCallback callback) throws Exception {
        return ByteData.fromBytes(downloadToBuffer(endpoint, bucket, accessKeyId, accessKeySecret, objectName, signed, callback).array());
    }

    /**
     * Streams the object to fileName + ".temp" and then moves it onto fileName, so an existing
     * fileName is removed only after the new copy is fully written. It returns nothing, and
     * failures are rethrown from the worker's error.
     */
    public static void downloadToFile(String endpoint, final String bucket, final String accessKeyId,
                                      final String accessKeySecret, final String objectName,
                                      final boolean signed, final String fileName, final OssCallback callback) throws Exception {
        class FileDownloadThread extends LowPriorityThread {
            public Exception error;
            public HttpURLConnection connection;

            public FileDownloadThread(String name) {
                super(name);
            }

            @Override
            public void run() {
                super.run();

                try {
                    if(objectName == null) throw new NullPointerException("OSS downloadUrlToFile: url is null");
                    // Both the object name and the target path must be non-null before any network
                    // or disk work starts.
                    if(fileName == null) throw new NullPointerException("OSS downloadUrlToFile: file name is null");
                } catch (Exception ex) {
                    error = ex;
                    return;
                }

                try {
                    InputStream in = null;
                    FileOutputStream out = null;

                    try {
                        URL url = new URL((signed ? endpoint : "")+objectName);

                        connection = (HttpURLConnection)url.openConnection();
                        // Without these limits a stalled server could hold the worker, and the
                        // caller waiting in awaitFinish, indefinitely.
                        connection.setConnectTimeout(TIMEOUT_MS);
                        connection.setReadTimeout(TIMEOUT_MS);
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Accept-Encoding", "identity");

                        if(signed) {
                            String dataString = currentGmtDate();
                            String contentType = "";
                            String content = "";

                            String stringToSign = "";
                            stringToSign += "GET\n";
                            stringToSign += content+"\n";
                            stringToSign += contentType+"\n";
                            stringToSign += dataString+"\n";
                            stringToSign += "/"+bucket+"/";
                            stringToSign += objectName;
                            String signature;
                            try {
                                signature = buildSignature(accessKeyId, accessKeySecret, stringToSign);
                            } catch (Exception ex) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            connection.setRequestProperty("Date", dataString);
                            connection.setRequestProperty("Authorization", signature);
                        }

                        connection.connect();

                        in = connection.getInputStream();

                        // The body goes to a sibling temp file first, so a failed or cancelled
                        // download never overwrites fileName.
                        java.io.File file = new java.io.File(fileName+".temp");
                        out = new FileOutputStream(file);

                        // May be -1 when the server sends no length; it is only passed on to
                        // onProgress and never limits the loop.
                        int fileLength = connection.getContentLength();

                        byte[] buf = new byte[102400];
                        int len = 0;
                        int readSize = 0;
                        while ((len = in.read(buf, 0, buf.length) )!= -1) {
                            out.write(buf, 0, len);

                            readSize += len;
                            if(callback != null) {
                                // The same cancel rule as in downloadToBuffer applies: a false
                                // return leads to onDownloadFailed and an InterruptedException
                                // that ends in error.
                                if (!callback.onProgress(readSize, fileLength)) {
                                    callback.onDownloadFailed();
                                    throw new InterruptedException("OSS downloadUrlToFile: downloading is interrupted");
                                }
                            }
                        }
                        // Flushes before the rename so the bytes are handed to the file before it
                        // takes the final name.
                        out.flush();

                        java.io.File originFile = new java.io.File(fileName+".temp");
                        java.io.File newFile = new java.io.File(fileName);
                        // Removes an older file of the target name first, then moves the temp file
                        // onto fileName.
                        if (newFile.exists()) {
                            newFile.delete();
                        }
                        originFile.renameTo(newFile);
                        if(callback != null) callback.onDownloaded();

                    } catch (MalformedURLException e) {
                        // Unlike in downloadToBuffer, both failure handlers here call
                        // onDownloadFailed before rethrowing.
                        if(callback != null) callback.onDownloadFailed();
                        throw new InvalidParameterException("OSS downloadUrlToFile: bad url format");

                    } catch (IOException e) {
                        if(callback != null) callback.onDownloadFailed();

                        // A null in means the connection or response never opened, which is
                        // reported as a NetworkErrorException naming objectName.
                        if(in == null) {
                            throw new NetworkErrorException("OSS downloadUrlToFile: can not connect to url:"+objectName);
                        } else {
                            throw new IOException("OSS downloadUrlToFile: error occured while downloading");
                        }

                    } finally {
                        // The streams are closed in this finally block. A close failure is stored
                        // in error and ends run through return.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception ex) {
                                error = ex;
                                return;
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception ex) {
                                error = ex;
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                    error = ex;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (connection != null) {
                    connection.disconnect();
                }
            }

            public void awaitFinish() {
                try {
                    join();
                } catch (InterruptedException ex) {
                    interrupt();
                    ex.printStackTrace();
                    awaitFinish();
                }
            }
        }
        // As with the buffer download, the caller is held in awaitFinish until the worker ends.
        FileDownloadThread downloader = new FileDownloadThread("downloadUrlToFile");
        downloader.start();

        downloader.awaitFinish();

        if(downloader.error != null) throw downloader.error;
    }

    /**
     * PUTs the local file at fileName to the object and returns the ETag header from a 2xx reply,
     * or null when that header is missing. The callback receives progress and then onUploaded or
     * onUploadFailed, and the worker's error is rethrown.
     */
    public static String uploadFile(String endpoint, final String bucket, final String accessKeyId,
                                    final String accessKeySecret, final String objectName, final boolean signed,
                                    final String fileName, final OssCallback callback) throws Exception {
        class UploadThread extends LowPriorityThread {
            public Exception error;
            public HttpURLConnection connection;
            /**
             * Set only on a 2xx reply and returned to the caller by uploadFile.
             */
            public String etag;

            public UploadThread(String name) {
                super(name);
            }

            @Override
            public void run() {
                super.run();

                try {
                    if(objectName == null) throw new NullPointerException("OSSKit.uploadFileToUrl: url is null");
                    // Both names must be non-null before the file is opened.
                    if(fileName == null) throw new NullPointerException("OSSKit.uploadFileToUrl: file name is null");
                } catch (Exception ex) {
                    error = ex;
                    return;
                }

                try {
                    OutputStream out = null;
                    FileInputStream fin = null;

                    try {
                        File file = new File(fileName);
                        // The file is opened before the URL is built, so a missing file fails with
                        // FileNotFoundException before any connection exists.
                        fin = new FileInputStream(file);

                        URL url = new URL((signed ? endpoint : "")+objectName);

                        // Sets a process-wide system property on every call. In the JDK's HTTP
                        // client this permits restricted headers such as the Content-Length set
                        // below.
                        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(TIMEOUT_MS);
                        connection.setReadTimeout(TIMEOUT_MS);
                        connection.setRequestMethod("PUT");
                        // Required before getOutputStream, otherwise HttpURLConnection does not
                        // allow a request body.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        // Content-Length is the file size at this moment; fileLength is read again
                        // below for progress.
                        connection.setRequestProperty("Content-Length", String.valueOf(file.length()));

                        if(signed) {
                            String dataString = currentGmtDate();
                            // The signed content type must equal the Content-Type header set
                            // above, application/octet-stream.
                            String contentType = "application/octet-stream";
                            String content = "";

                            String stringToSign = "";
                            stringToSign += "PUT\n";
                            stringToSign += content+"\n";
                            stringToSign += contentType+"\n";
                            stringToSign += dataString+"\n";
                            stringToSign += "/"+bucket+"/";
                            stringToSign += objectName;
                            String signature;
                            try {
                                signature = buildSignature(accessKeyId, accessKeySecret, stringToSign);
                            } catch (Exception ex) {
                                Logger.error("OSSException", "Get OSSKit signature failed!");
                                signature = "";
                            }

                            connection.setRequestProperty("Date", dataString);
                            connection.setRequestProperty("Authorization", signature);
                        }

                        // getOutputStream opens the connection, so the Date and Authorization
                        // headers have to be set before this line.
                        out = connection.getOutputStream();
                        byte[] buf = new byte[102400];
                        int len = 0;
                        long fileLength = file.length();
                        long writeSize = 0;
                        while ((len = fin.read(buf, 0, buf.length) )!= -1) {
                            out.write(buf, 0, len);

                            writeSize += len;
                            // Progress is the bytes written so far against the file length. The
                            // return value of onProgress is ignored, so an upload cannot be
                            // cancelled from the callback.
                            if (callback != null) callback.onProgress(writeSize, fileLength);
                        }
                        out.flush();

                        // 请注意，下面的方法不是可有可无的。如果没有获取状态，则文件不会被上传！
                        int code = connection.getResponseCode();
                        // A 2xx reply makes the ETag header the return value and reports endpoint
                        // + objectName to onUploaded.
                        if (code >= HTTP_SUCCESS_MIN && code <= HTTP_SUCCESS_MAX) {
                            etag = connection.getHeaderField("ETag");
                            if (callback != null) callback.onUploaded(endpoint+objectName);
                        } else {
                            // For a non-2xx reply the error body is logged with the code. The
                            // finally block always calls onUploadFailed and throws
                            // NetworkErrorException, which is not an IOException, so it bypasses
                            // the handlers below and reaches the outer catch.
                            try {
                                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                                String line;
                                StringBuffer buffer = new StringBuffer();
                                while ((line = in.readLine()) != null) {
                                    buffer.append(line);
                                }
                                Logger.error("OSSKitException", "code:" + new String(connection.getResponseCode() + " ") + "error: " + buffer.toString());
                            } finally {
                                if (callback != null) callback.onUploadFailed();
                                throw new NetworkErrorException("OSSKit.uploadBufferToUrl: uploading failed");
                            }
                        }

                    } catch (FileNotFoundException e) {
                        // FileNotFoundException is a subclass of IOException, so this handler must
                        // stay ahead of the general one.
                        if (callback != null) callback.onUploadFailed();
                        throw new FileNotFoundException("OSSKit.uploadFileToUrl: file does not exist");

                    } catch (MalformedURLException e) {
                        // A malformed URL does not call onUploadFailed.
                        throw new InvalidParameterException("OSSKit.uploadFileToUrl: bad url format");

                    } catch (IOException e) {
                        if (callback != null) callback.onUploadFailed();
                        // out is null when the failure came before the request stream opened,
                        // which is reported as a connection failure.
                        if(out == null) {
                            throw new NetworkErrorException("OSSKit.uploadFileToUrl: can not connect to url:"+objectName);
                        } else {
                            throw new IOException("OSSKit.uploadFileToUrl: error occurred while uploading");
                        }

                    } finally {
                        // The request stream is closed first, then the file. A close failure is
                        // stored in error and ends run.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception ex) {
                                error = ex;
                                return;
                            }
                        }
                        if (fin != null) {
                            try {
                                fin.close();
                            } catch (Exception ex) {
                                error = ex;
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                    error = ex;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (connection != null) {
                    connection.disconnect();
                }
            }

            public void awaitFinish() {
                try {
                    join();
                } catch (InterruptedException ex) {
                    interrupt();
                    ex.printStackTrace();
                    awaitFinish();
                }
            }
        }
        // The upload runs on its own thread while the caller waits in awaitFinish.
        UploadThread uploader = new UploadThread("uploadFileToUrl");
        uploader.start();

        uploader.awaitFinish();

        if(uploader.error != null) {
            throw uploader.error;
        } else {
            // Reached only without error; the value is whatever the 2xx reply's ETag header held.
            return uploader.etag;
        }
    }

    /**
     * Sends a DELETE for the object. On 2xx it calls onDeleted; on any other code it calls
     * onDeleteFailed and a NetworkErrorException is rethrown through error.
     */
    public static void deleteObject(String endpoint, final String bucket, final String accessKeyId,
                                    final String accessKeySecret, final String objectName, final boolean signed,
                                    final OssCallback callback) throws Exception {
        class DeleteThread extends LowPriorityThread {
            public Exception error;
            public HttpURLConnection connection;

            public DeleteThread(String name) {
                super(name);
            }

            @Override
            public void run() {
                super.run();

                try {
                    // Only objectName is checked; a null endpoint in signed mode just becomes part
                    // of the URL text.
                    if (objectName == null) throw new NullPointerException("OSS.delete: url is null");
                } catch (Exception ex){
                    error = ex;
                    return;
                }

                try {
                    try {
                        URL url = new URL((signed ? endpoint : "")+objectName);

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(TIMEOUT_MS);
                        connection.setReadTimeout(TIMEOUT_MS);
                        connection.setRequestMethod("DELETE");

                        if(signed) {
                            String dataString = currentGmtDate();
                            // DELETE has no body, yet in signed mode a Content-Type header is
                            // sent. Its value must be the one placed in the signed string.
                            String contentType = "application/x-www-form-urlencoded";
                            String content = "";

                            String stringToSign = "";
                            stringToSign += "DELETE\n";
                            stringToSign += content + "\n";
                            stringToSign += contentType + "\n";
                            stringToSign += dataString + "\n";
                            stringToSign += "/" + bucket + "/";
                            stringToSign += objectName;
                            String signature;
                            try {
                                signature = buildSignature(accessKeyId, accessKeySecret, stringToSign);
                            } catch (Exception ex) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            connection.setRequestProperty("Content-Type", contentType);
                            connection.setRequestProperty("Date", dataString);
                            connection.setRequestProperty("Authorization", signature);
                        }

                        // getResponseCode sends the request and reads the status, so no explicit
                        // connect is needed. The second call reuses the status that
                        // HttpURLConnection cached from the first.
                        if (connection.getResponseCode()>=HTTP_SUCCESS_MIN && connection.getResponseCode()<=HTTP_SUCCESS_MAX) {
                            if (callback != null) callback.onDeleted();
                        } else {
                            try {
                                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                                String line;
                                StringBuffer buffer = new StringBuffer();
                                while ((line = in.readLine()) != null) {
                                    buffer.append(line);
                                }
                                // The error body from the service is logged with the status code
                                // before the finally block reports failure.
                                Logger.error("OSSException", "code:" + new String(connection.getResponseCode() + " ") + "error: " + buffer.toString());
                            } finally {
                                if (callback != null) callback.onDeleteFailed();
                                throw new NetworkErrorException("OSS.delete: delete failed");
                            }
                        }

                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.delete: bad url format");

                    } catch (IOException e) {
                        // A connection failure is rethrown without calling onDeleteFailed.
                        throw new NetworkErrorException("OSS.delete: can not connect to url:"+objectName);
                    }
                } catch (Exception ex) {
                    error = ex;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if(connection != null) {
                    connection.disconnect();
                }
            }

            public void awaitFinish() {
                try {
                    join();
                } catch (InterruptedException ex) {
                    interrupt();
                    ex.printStackTrace();
                    awaitFinish();
                }
            }
        }
        DeleteThread deleter = new DeleteThread("delete");
        deleter.start();

        deleter.awaitFinish();

        if(deleter.error != null) throw deleter.error;
    }

    /**
     * Adds objects under prefix, starting after beginWithObject, to the caller-owned objectList,
     * 100 keys per request, and follows NextMarker page by page. onListed fires after each page,
     * so objectList can already hold earlier pages when a later page fails.
     */
    public static void listObjects(final List<ObjectEntry> objectList, final String endpoint, final String bucket,
                                 final String accessKeyId, final String accessKeySecret, final String prefix,
                                 final String beginWithObject, final boolean signed,
                                 final OssCallback callback) throws Exception {
        class ListThread extends LowPriorityThread {
            public Exception error;
            public HttpURLConnection connection;

            public ListThread(String name) {
                super(name);
            }

            @Override
            public void run() {
                super.run();

                int currentSize;
                String realBeginWithObject;

                try {
                    // currentSize is the number of entries already present, so the page check
                    // below counts only entries added by this request.
                    currentSize = objectList.size();

                    realBeginWithObject = beginWithObject;
                    // A null or empty marker becomes "", which sends "marker=" with no value,
                    // meaning the listing starts at the beginning.
                    if (beginWithObject == null || beginWithObject.isEmpty())
                        realBeginWithObject = "";
                } catch (Exception ex) {
                    error = ex;
                    return;
                }

                String nextMarker = null;

                try {
                    try {
                        URL url;
                        // A blank prefix (null or whitespace only) is left out. For example,
                        // prefix "novels/" with no marker gives endpoint +
                        // "?prefix=novels/&max-keys=100&marker=".
                        if (prefix == null || prefix.trim().length() == 0) {
                            url = new URL(endpoint + "?" + "max-keys=" + 100 + "&" + "marker=" + realBeginWithObject);
                        } else {
                            url = new URL(endpoint + "?" + "prefix=" + prefix + "&" + "max-keys=" + 100 + "&" + "marker=" + realBeginWithObject);
                        }

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(TIMEOUT_MS);
                        connection.setReadTimeout(TIMEOUT_MS);
                        connection.setRequestMethod("GET");

                        if(signed) {
                            String dataString = currentGmtDate();
                            String contentType = "application/x-www-form-urlencoded";
                            String content = "";

                            String stringToSign = "";
                            stringToSign += "GET\n";
                            stringToSign += content+"\n";
                            stringToSign += contentType+"\n";
                            stringToSign += dataString+"\n";
                            // The signed resource is just "/" + bucket + "/"; no object name and
                            // no query parameter are included.
                            stringToSign += "/"+bucket+"/";

                            String signature;
                            try {
                                signature = buildSignature(accessKeyId, accessKeySecret, stringToSign);
                            } catch (Exception ex) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            connection.setRequestProperty("Content-Type", contentType);
                            connection.setRequestProperty("Date", dataString);
                            connection.setRequestProperty("Authorization", signature);
                        }

                        BufferedReader in = null;
                        // As in deleteObject, getResponseCode sends the request; only a 2xx reply
                        // is parsed as a listing.
                        if (connection.getResponseCode() >= HTTP_SUCCESS_MIN && connection.getResponseCode() <= HTTP_SUCCESS_MAX) {
                            try {
                                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                                // Android's XmlPullParser reads the reply as a stream of events
                                // without building a tree.
                                XmlPullParser parser = Xml.newPullParser();
                                parser.setInput(in);

                                int event = parser.getEventType();
                                ObjectEntry entry = null;
                                // A Contents start tag opens a new ObjectEntry. Key, Size and ETag
                                // start tags step to their text and store it, and the Contents end
                                // tag appends the entry. NextMarker is recorded wherever it
                                // appears. Key, Size or ETag outside a Contents element find entry
                                // null, and the resulting exception goes to onListFailed.
                                while(event != XmlPullParser.END_DOCUMENT) {
                                    switch(event) {
                                        case XmlPullParser.START_DOCUMENT:break;
                                        case XmlPullParser.START_TAG:
                                            if (parser.getName().equals("Contents")) {
                                                entry = new ObjectEntry();
                                            } else if (parser.getName().equals("Key")) {
                                                // next() steps onto the text event so getText
                                                // returns the value; the loop's own next() at the
                                                // bottom then moves past it.
                                                event = parser.next();
                                                entry.key = parser.getText();
                                            } else if (parser.getName().equals("Size")) {
                                                event = parser.next();
                                                // A non-numeric Size throws NumberFormatException,
                                                // which the catch below reports as a list failure.
                                                entry.size = Long.parseLong(parser.getText());
                                            } else if (parser.getName().equals("ETag")) {
                                                event = parser.next();
                                                entry.etag = parser.getText();
                                            } else if (parser.getName().equals("NextMarker")) {
                                                event = parser.next();
                                                nextMarker = parser.getText();
                                            }

                                            break;
                                        case XmlPullParser.END_TAG:
                                            if (parser.getName().equals("Contents")) {
                                                // Entries are appended in the order the server
                                                // returns them, after any entries the caller already
                                                // had.
                                                objectList.add(entry);
                                                entry = null;
                                            }

                                            break;
                                    }

                                    event = parser.next();
                                }

                                // Called per page with the shared list, before the next page is
                                // requested.
                                if (callback != null) callback.onListed(objectList);

                            } catch (Exception ex) {
                                // Any parse or read failure calls onListFailed and is wrapped in a
                                // NetworkErrorException.
                                if (callback != null) callback.onListFailed();
                                ex.printStackTrace();

                                throw new NetworkErrorException(ex);

                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                            }

                            // A full page means more objects may follow; continue from the next marker.
                            if (objectList.size() - currentSize == 100 && nextMarker != null) {
                                // The recursive call starts another ListThread and this worker
                                // waits for it. For 250 objects the nested pages add 100, 100 and
                                // 50 entries, and the 50-entry page ends the chain. A page of
                                // exactly 100 with no NextMarker also stops it. A failure in a
                                // nested page ends up in this worker's error.
                                listObjects(objectList, endpoint, bucket, accessKeyId, accessKeySecret, prefix,
                                            nextMarker, signed, callback);
                            }

                        } else {
                            // A non-2xx reply has its error body logged; the finally block then
                            // always calls onListFailed and throws.
                            try {
                                in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                                String line;
                                StringBuffer buffer = new StringBuffer();
                                while ((line = in.readLine()) != null) {
                                    buffer.append(line);
                                }
                                Logger.error("OSSException", "code:" + new String(connection.getResponseCode() + " ") + "error: " + buffer.toString());
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                                if (callback != null) callback.onListFailed();
                                throw new NetworkErrorException("OSSKit.listobject: listobject failed");
                            }
                        }

                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.listobject: bad url format");
                    } catch (IOException e) {
                        // A connection failure before any reply does not call onListFailed, and
                        // its message names the prefix rather than the URL.
                        throw new NetworkErrorException("OSS.listobject: can not connect to url:"+prefix);
                    }
                } catch (Exception ex) {
                    error = ex;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if(connection != null) {
                    connection.disconnect();
                }
            }

            public void awaitFinish() {
                try {
                    join();
                } catch (InterruptedException ex) {
                    interrupt();
                    ex.printStackTrace();
                    awaitFinish();
                }
            }
        }
        ListThread lister = new ListThread("listObject");
        lister.start();

        lister.awaitFinish();

        if(lister.error != null) throw lister.error;
    }

    /**
     * Copies sourceObjectName to destObjectName within the same bucket using a body-less PUT to
     * the destination URL that carries the x-oss-copy-source header. The caller blocks until the
     * reply arrives.
     */
    public static void copyObject(String endpoint, final String bucket, final String accessKeyId,
                                  final String accessKeySecret, final String sourceObjectName,
                                  final String destObjectName, final boolean signed,
                                  final OssCallback callback) throws Exception {
        class CopyThread extends LowPriorityThread {
            public Exception error;
            public HttpURLConnection connection;

            public CopyThread(String name) {
                super(name);
            }

            @Override
            public void run() {
                super.run();

                try {
                    // Only the source name is checked. A null destObjectName in unsigned mode
                    // makes the URL text "null", which fails as a malformed URL.
                    if (sourceObjectName == null) throw new NullPointerException("OSS.copy: url is null");
                } catch (Exception ex) {
                    error = ex;
                    return;
                }

                try {
                    try {
                        // The request targets the destination object; the source is named only in
                        // the header.
                        URL url = new URL((signed ? endpoint : "")+destObjectName);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("PUT");

                        if(signed) {
                            String dataString = currentGmtDate();
                            String contentType = "application/x-www-form-urlencoded";
                            String content = "";

                            String stringToSign = "";
                            stringToSign += "PUT\n";
                            stringToSign += content+"\n";
                            stringToSign += contentType + "\n";
                            stringToSign += dataString + "\n";
                            // The copy-source header goes into the signed string as a name:value
                            // line between the date and the resource, with the same value as the
                            // header set below.
                            stringToSign += "x-oss-copy-source:/" + bucket + "/" + sourceObjectName + "\n";
                            stringToSign += "/"+bucket+"/";
                            stringToSign += destObjectName;
                            String signature;
                            try {
                                signature = buildSignature(accessKeyId, accessKeySecret, stringToSign);
                            } catch (Exception ex) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            connection.setRequestProperty("Content-Type", contentType);
                            connection.setRequestProperty("Date", dataString);
                            connection.setRequestProperty("Authorization", signature);
                        }
                        // Set in both modes, so an unsigned copy still tells the server which
                        // object to copy.
                        connection.setRequestProperty("x-oss-copy-source", "/" + bucket + "/" + sourceObjectName);

                        // getResponseCode sends the PUT; its status alone decides between onCopied
                        // and onCopyFailed.
                        if (connection.getResponseCode()>=HTTP_SUCCESS_MIN && connection.getResponseCode()<=HTTP_SUCCESS_MAX) {
                            if (callback != null) callback.onCopied();
                        } else {
                            BufferedReader in = null;
                            try {
                                in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                                String line;
                                StringBuffer buffer = new StringBuffer();
                                while ((line = in.readLine()) != null) {
                                    buffer.append(line);
                                }
                                Logger.error("OSSException", "code:" + new String(connection.getResponseCode() + " ") + "error: " + buffer.toString());
                            } finally {
                                if (callback != null) callback.onCopyFailed();
                                throw new NetworkErrorException("OSS.copy: copy failed");
                            }
                        }

                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.copy: bad url format");
                    } catch (IOException e) {
                        // A connection failure is rethrown without calling onCopyFailed.
                        throw new NetworkErrorException("OSS.copy: can not connect to url:"+sourceObjectName);
                    }
                } catch (Exception ex) {
                    error = ex;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if(connection != null) {
                    connection.disconnect();
                }
            }

            public void awaitFinish() {
                try {
                    join();
                } catch (InterruptedException ex) {
                    interrupt();
                    ex.printStackTrace();
                    awaitFinish();
                }
            }
        }
        // The copy runs on its own thread while the caller waits.
        CopyThread cocopyer = new CopyThread("copy");
        cocopyer.start();

        cocopyer.awaitFinish();

        if(cocopyer.error != null) throw cocopyer.error;
    }

    /**
     * A rename is copyObject to the new name followed by deleteObject of the old one, run in a
     * RenameThread that waits on each step in turn. If the copy fails, no delete is attempted and
     * the source remains; if the delete fails, both objects exist. The callback sees onCopied and
     * then onDeleted rather than a single rename event.
     */
    public static void renameObject(final String endpoint, final String bucket,
                                    final String accessKeyId, final String accessKeySecret,
                                    final String sourceObjectName, final String destObjectName,
                                    final boolean signed, final OssCallback callback) throws Exception {
        class RenameThread extends LowPriorityThread {
            public Exception error;
            public HttpURLConnection connection;

            public RenameThread(String name) {
                super(name);
            }

            @Override
            public void run() {
                super.run();

                try {
                    if(sourceObjectName == null) throw new NullPointerException("OSS.rename: url is null");

                    // Each step starts and joins its own worker, so during a rename this thread
                    // waits on one copy or delete thread at a time.
                    OssClient.copyObject(endpoint, bucket, accessKeyId, accessKeySecret, sourceObjectName, destObjectName, signed, callback);
                    OssClient.deleteObject(endpoint, bucket, accessKeyId, accessKeySecret, sourceObjectName, signed, callback);

                } catch (Exception ex) {
                    error = ex;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if(connection != null) {
                    connection.disconnect();
                }
            }

            public void awaitFinish() {
                try {
                    join();
                } catch (InterruptedException ex) {
                    interrupt();
                    ex.printStackTrace();
                    awaitFinish();
                }
            }
        }

        // The caller waits here until both steps have finished or one has failed.
        RenameThread renamer = new RenameThread("rename");
        renamer.start();

        renamer.awaitFinish();

        if(renamer.error != null) throw renamer.error;
    }

    /**
     * Formats the time from TimeManager.getSyncedTime as "EEE, dd MMM yyyy HH:mm:ss GMT" in the
     * GMT zone, using US English day and month names so the device locale and zone do not change
     * the header. A new SimpleDateFormat is created on each call because the class is not
     * thread-safe and several workers may run at once.
     */
    private static String currentGmtDate() throws NetworkErrorException {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = TimeManager.getSyncedTime();
        return sdf.format(new Date(now));
    }

    /**
     * Computes an HMAC-SHA1 of value keyed with key, both encoded as UTF-8, and returns the
     * 20-byte digest as Base64. A null key or value throws, and buildSignature catches it.
     */
    private static String hmacSha1(String value, String key) throws Exception {
        final String type = "HmacSHA1";

        Mac mac = Mac.getInstance(type);
        SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), type);

        mac.init(secret);
        byte[] bytes = mac.doFinal(value.getBytes("UTF-8"));

        // NO_WRAP leaves out line breaks, which cannot appear inside an HTTP header value; 20
        // bytes always encode to 28 characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Produces "accessKeyId:" followed by the Base64 HMAC-SHA1 of stringToSign keyed with
     * accessKeySecret. An id "K" therefore gives "K:" plus 28 characters. Any failure is logged
     * and yields "" instead of an exception, so callers always receive a string.
     */
    private static String buildSignature(String accessKeyId, String accessKeySecret, String stringToSign) {
        String signature;
        try {
            signature = "";
            signature += accessKeyId;
            signature += ":";
            signature += hmacSha1(stringToSign, accessKeySecret);
        } catch (Exception ex) {
            Logger.error("OSSException", "HmacSHA1Encrypt failed!");
            signature = "";
        }
        return signature;
    }

    /**
     * Returns true for null or a zero-length string; a string made only of spaces counts as
     * non-empty.
     */
    public static boolean isNullOrEmpty(String content) {
        if (content == null) return true;
        if (content.isEmpty()) return true;
        return false;
    }
}
