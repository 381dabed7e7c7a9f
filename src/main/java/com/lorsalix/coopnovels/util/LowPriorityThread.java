package com.lorsalix.coopnovels.util;

import android.os.Process;

/**
 * A named thread for background work. Subclasses call super.run() first, which moves the thread to
 * background priority so it does not compete with the UI thread.
 */
public class LowPriorityThread extends Thread {

    public LowPriorityThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }
}
