/*
 * Runs HTTP work on background threads. A caller wraps an Http object and its arguments in a
 * Request and enqueues it; one of the two worker threads created by start2 then performs a plain
 * request, a download to a file, or a file upload, and reports the result through the Http
 * object's l_requestcomplete, l_downloadcomplete or l_uploadcomplete callbacks. The queue and a
 * semaphore are shared by both workers: each enqueue adds one permit, and a worker that takes a
 * permit drains every request it can poll before waiting again. Callbacks run on the worker
 * thread, and start2 must run before stop.
 */
package com.velronor.async;

import com.velronor.kit.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * <p><b>ClassName:</b>AsyncHttpQueue 异步的http请求队列</p>
 */
public class AsyncHttpQueue {
    /**
     * Lazily created shared queue; getInstance is synchronized so concurrent first calls still
     * create only one.
     */
    private static AsyncHttpQueue instance;
    public static synchronized AsyncHttpQueue getInstance() {
        if(instance==null) {
            instance = new AsyncHttpQueue();
        }
        return instance;
    }

    /**
     * Starts with no permits, so workers block in acquire until enqueue releases one for each
     * added request.
     */
    private Semaphore available = new Semaphore(0);
    /**
     * Lock-free FIFO read by every worker; poll can return null when another worker took the last
     * item between isEmpty and poll.
     */
    private ConcurrentLinkedQueue<Request> tasks = new ConcurrentLinkedQueue<>();
    private Worker[]    workers;

    private AsyncHttpQueue() {

    }

    /**
     * Only the three HTTP_ASYNC values have a case in the worker; a request of any other type is
     * polled and dropped with no callback.
     */
    public enum TaskType {
        INVALID,
        HTTP_ASYNC_DOWNLOAD,
        HTTP_ASYNC_UPLOAD,
        HTTP_ASYNC_REQUEST,
        MAX_COUNT,
    }
    /**
     * args is positional and its layout depends on type; in every handled type args[0] is the Http
     * that performs the call and receives the callback.
     */
    public static class Request {
        public TaskType type;
        public Object[] args;

    }
    /**
     * Adds before releasing, so a worker woken by the permit finds the request already queued.
     */
    public void enqueue(Request request) {
        tasks.add(request);
        available.release();
    }

    /**
     * Creates all workers before starting any, so the array stop walks is complete.
     */
    public void start2() {
        workers = new Worker[2];
        for (int i = 0; i < workers.length; i++) {
            workers[i]=new Worker();
        }

        for(int i=0;i<workers.length;i++) {
            workers[i].start();
        }
    }
    /**
     * Interrupts each live worker; one blocked in acquire exits its loop at once, while one busy
     * draining the queue only sees the interrupt at its next acquire.
     */
    public void stop() {
        for(int i=0;i<workers.length;i++) {
            if(workers[i]!=null && workers[i].isAlive()) {
                workers[i].interrupt();
            }
        }


    }




    //一些worker
    public class Worker extends Thread {
        @Override
        public void run() {
            super.run();
            while(true) {
                try {
                    // An interrupt here is the only way out of the loop.
                    available.acquire();
                } catch (InterruptedException e) {
                    break;
                }

                // Drains the whole queue in one wake-up, so permits can outnumber queued items; a
                // later wake-up then finds the queue empty and goes back to acquire.
                while(!tasks.isEmpty()) {
                    Request r = tasks.poll();
                    if (r!=null) {
                        switch (r.type) {
                            // Layout: args[1], args[2] and args[3] are passed to Req, and args[4]
                            // is the byte array passed with them.
                            case HTTP_ASYNC_REQUEST:
                                Http h = (Http) r.args[0];
                                InputStream is = null;
                                ByteArrayOutputStream baos = null;

                                try {
                                    h.Req((String)r.args[1], (String)r.args[2], (String)r.args[3], (byte[])r.args[4]);
                                    // A non-200 reply is reported with its code and message and a
                                    // null body; the break leaves the switch, and finally still
                                    // closes whatever was opened.
                                    if (h.getUrlConnection().getResponseCode()!=200) {
                                        h.l_requestcomplete(h, h.getUrlConnection().getResponseCode(), h.getUrlConnection().getResponseMessage(), null);
                                        break;
                                    }
                                    is = h.getUrlConnection().getInputStream();
                                    baos = new ByteArrayOutputStream();
                                    byte[] buff = new byte[2048];

                                    //读取输入流到baos中，直到所有内容读光
                                    for(int n=0;(n=is.read(buff))!=-1;) {
                                        baos.write(buff, 0, n);
                                    }

                                    // The whole reply is held in memory before the callback; a
                                    // 5000-byte reply, for example, is read as chunks of 2048,
                                    // 2048 and 904 bytes.
                                    byte[] ret = baos.toByteArray();
                                    //自然返回通知
                                    h.l_requestcomplete(h, 200, h.getUrlConnection().getResponseMessage(), ret);
                                } catch (Exception e) {
                                    // Any failure inside the try, including a wrong type in
                                    // args[1] to args[4], reports code 0 with the exception
                                    // message.
                                    h.l_requestcomplete(h, 0, e.getMessage(), null);
                                } finally {
                                    try {
                                        if (baos != null) {
                                            baos.close();
                                        }
                                        if (is != null) {
                                            is.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            // Layout: args[1], args[3], args[4] and args[5] are passed to Req,
                            // args[2] is the target file path and args[6] is a Boolean
                            // keepExisting flag.
                            case HTTP_ASYNC_DOWNLOAD:
                                h = (Http)r.args[0];
                                is = null;
                                FileOutputStream fos = null;
                                try {
                                    String path = (String)r.args[2];
                                    boolean keepExisting = (Boolean)r.args[6];
                                    h.Req((String)r.args[1], (String)r.args[3], (String)r.args[4], (byte[])r.args[5]);
                                    File f = new File(path);
                                    // When the target exists and keepExisting is true, the
                                    // download ends with code -1 before the response code is read,
                                    // and the existing file is left as it was.
                                    if (f.exists()) {
                                        if (keepExisting) {
                                            h.l_downloadcomplete(h, -1, "file not exist");
                                            break;
                                        }
                                    }

                                    // A non-200 reply reports the server's code and leaves any
                                    // existing file in place.
                                    if (h.getUrlConnection().getResponseCode()!=200) {
                                        h.l_downloadcomplete(h, h.getUrlConnection().getResponseCode(), h.getUrlConnection().getResponseMessage());
                                        break;
                                    }

                                    // An existing file is removed only once a 200 reply is in
                                    // hand.
                                    if (f.exists()) {
                                        f.delete();
                                    }

                                    // Missing parent directories are created first; if that fails
                                    // the callback gets -1.
                                    if (!f.getParentFile().exists()) {
                                        if (!f.getParentFile().mkdirs()) {
                                            h.l_downloadcomplete(h, -1, "Create path error");
                                            break;
                                        }
                                    }

                                    // The file is created only after a 200 reply, so a failed
                                    // request leaves the path untouched.
                                    if (!f.createNewFile()) {
                                        h.l_downloadcomplete(h, -1, "Create file error");
                                        break;
                                    }

                                    fos = new FileOutputStream(f);


                                    is = h.getUrlConnection().getInputStream();
                                    byte[] buff = new byte[2048];

                                    //读取输入流直到读完
                                    for(int n=0;(n=is.read(buff))!=-1;) {
                                        fos.write(buff, 0, n);
                                    }
                                    fos.flush();
                                    h.l_downloadcomplete(h, 200, h.getUrlConnection().getResponseMessage());

                                } catch (Exception e) {
                                    // Any exception reports -1 with its message; if it happens
                                    // after the file was created, the bytes written so far stay at
                                    // the path.
                                    h.l_downloadcomplete(h, -1, e.getMessage());
                                } finally {
                                    try {
                                        if (is!=null) {
                                            is.close();
                                        }
                                        if (fos!=null) {
                                            fos.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            // Layout: args[1], args[3] and args[4] are passed to Req with a null
                            // byte array, and args[2] names the file whose bytes are sent as the
                            // request body.
                            case HTTP_ASYNC_UPLOAD:
                                h = (Http)r.args[0];
                                OutputStream os = null;
                                FileInputStream fis = null;
                                ByteArrayOutputStream baos2 = null;
                                InputStream is2 = null;

                                try {
                                    String path = (String)r.args[2];
                                    h.Req((String)r.args[1], (String)r.args[3], (String)r.args[4], null);
                                    File f = new File(path);
                                    // Checked after Req, so for a missing file -1 is reported and
                                    // nothing is written to the connection.
                                    if (!f.exists()) {
                                        h.l_uploadcomplete(h, -1, "file not exist", null);
                                        break;
                                    }

                                    // The whole file is written to the connection before the
                                    // response code is read.
                                    os = h.getUrlConnection().getOutputStream();
                                    fis = new FileInputStream(f);

                                    //读取文件流到流中直到读玩
                                    byte[] buff = new byte[2048];
                                    for(int n=0;(n=fis.read(buff))!=-1;) {
                                        os.write(buff, 0, n);
                                    }
                                    os.flush();


                                    // A non-200 reply reports the server's code and message with a
                                    // null body.
                                    if (h.getUrlConnection().getResponseCode()!=200) {
                                        h.l_uploadcomplete(h, h.getUrlConnection().getResponseCode(), h.getUrlConnection().getResponseMessage(), null);
                                        break;
                                    }

                                    is2 = h.getUrlConnection().getInputStream();//阻塞直到响应到达
                                    baos2 = new ByteArrayOutputStream();

                                    for(int n=0;(n=is2.read(buff))!=-1;) {
                                        baos2.write(buff, 0, n);
                                    }

                                    // Reply bytes are collected in memory and passed to the
                                    // callback with code 200.
                                    byte[] ret = baos2.toByteArray();
                                    baos2.close();
                                    is2.close();

                                    h.l_uploadcomplete(h, 200, h.getUrlConnection().getResponseMessage(), ret);
                                } catch (Exception e) {
                                    // Any exception, including a failed write, reports -1 with the
                                    // exception message and a null body.
                                    h.l_uploadcomplete(h, -1, e.getMessage(), null);
                                } finally {
                                    try {
                                        if (os!=null) {
                                            os.close();
                                        }
                                        if (fis!=null) {
                                            fis.close();
                                        }
                                        if (baos2!=null) {
                                            baos2.close();
                                        }
                                        if (is2!=null) {
                                            is2.close();
                                        }
                                    } catch (Exception e) {}
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

}
