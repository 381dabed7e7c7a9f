/*
 * Delays teardown of LVView, LVDialog and WeakRef objects until they are found empty. add queues
 * an object and signals one DestroyWorker thread; about every 500 ms that thread snapshots the
 * pending list, calls the destroy callback for views and dialogs whose view or dialog is null,
 * drops dead weak references, and puts the rest back to be checked again. The pending list is
 * guarded by a lock and paired with a semaphore, and start must be called before stop.
 */
package com.velronor.async;

import com.velronor.kit.WeakRef;
import com.velronor.widget.LVDialog;
import com.velronor.widget.LVView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p><b>ClassName:</b> ViewDestroyer</p>
 * <p><b>DESCRIPTION:</b>定期检查并销毁已失效的视图、对话框和弱引用</p>
 */
public class ViewDestroyer {
    private static ViewDestroyer instance;

    private Semaphore available = new Semaphore(0); //信号量
    private ArrayList<Object> pending = new ArrayList<>();
    private ReentrantLock lock = new ReentrantLock();
    private DestroyWorker cleaner;

    private ViewDestroyer(){}

    public static synchronized ViewDestroyer getInstance() {
        if(instance==null)
            instance = new ViewDestroyer();
        return instance;
    }

    /**
     * Adds under the lock and releases one permit so the worker wakes for it.
     */
    public void add(Object obj) {
        try {
            lock.lock();
            pending.add(obj);
            available.release();
        } finally {
            lock.unlock();
        }
    }

    public void start() {
        cleaner = new DestroyWorker();
        cleaner.start();
    }

    public void stop() {
        cleaner.interrupt();
    }


    public class DestroyWorker extends Thread {
        @Override
        public void run() {
            super.run();
            ArrayList<Object> objs = new ArrayList<>();
            int count=0;
            while(true) {
                try {
                    available.acquire();
                    // The sleep spaces out passes by at least 500 ms, so objects put back below
                    // are rechecked no faster than that.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
                objs.clear();
                try {
                    lock.lock();
                    objs.addAll(pending);
                    pending.clear();
                } finally {
                    lock.unlock();
                }

                // Walks backwards so remove(i) only shifts items already checked; removing index 1
                // of [A,B,C] moves C to index 1 after C was visited.
                for(int i=objs.size()-1;i>=0;i--) {
                    Object o = objs.get(i);
                    boolean dstry=false;

                    if (o instanceof LVView) {
                        if (((LVView)o).getView()==null) {
                            ((LVView)o).l_onDestroy((LVView)o);
                            dstry=true;
                        }
                    } else if (o instanceof LVDialog) {
                        if (((LVDialog)o).getDialog()==null) {
                            ((LVDialog)o).l_onDestroyback((LVDialog)o);
                            dstry=true;
                        }
                    } else if (o instanceof WeakRef) {
                        WeakRef wo = (WeakRef)o;
                        if (wo.getObj()==null) {
                            dstry=true;
                        }
                    }

                    // An object that is not one of the three types is never marked, so it is
                    // returned to pending on every pass.
                    if (dstry) {
                        objs.remove(i);
                    }
                }

                // Each survivor goes back to pending with one permit, so it is checked again on
                // later passes.
                if ((count = objs.size()) > 0) {
                    try {
                        lock.lock();
                        pending.addAll(objs);
                    } finally {
                        lock.unlock();
                    }
                    available.release(count);
                }
            }

        }
    }
}
