/*
 * Forwards package added, removed and replaced broadcasts to three native methods on a worker
 * thread instead of the broadcast thread. onReceive extracts the package name and queues it with a
 * message ID. The worker blocks on a semaphore, drains the queue and dispatches each entry by ID.
 * start() must run once before anything is handled, and stop() ends the loop by interrupting the
 * thread.
 */
package com.velronor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class VelroNorReceiver extends BroadcastReceiver {

	public static class VelroNorThread extends Thread {
		private VelroNorReceiver m_recv;
		private Semaphore m_sm;
		private ConcurrentLinkedQueue<ReceiverEntry> listMsg;
		
		public VelroNorThread(VelroNorReceiver recv) {
			m_sm = new Semaphore(0);
			listMsg = new ConcurrentLinkedQueue<ReceiverEntry>();
			m_recv = recv;
		}
		
		public void putMsg(int nMsgID, String strMsg) {
			ReceiverEntry entry = new ReceiverEntry();
			entry.nMsgID 	= nMsgID;
			entry.strMsg 	= strMsg;
	        listMsg.add(entry);
	        m_sm.release();
		}
		
		@Override
		public void run() {
			super.run();
			while(true) {
				try {
					// One permit is released per queued entry, but a single wake-up may drain
					// several entries, so later wake-ups can find the queue empty and simply loop
					// back to wait.
					m_sm.acquire();
					while (!listMsg.isEmpty()) {
						ReceiverEntry entry = listMsg.poll();
						if (entry != null) {
							switch (entry.nMsgID) {
								case VelroNorReceiver.MSG_PKG_ADDED:
									m_recv.onPackageAdded(entry.strMsg);
									break;
								case VelroNorReceiver.MSG_PKG_REPLACED:
									m_recv.onPackageReplaced(entry.strMsg);
									break;
								case VelroNorReceiver.MSG_PKG_REMOVED:
									m_recv.onPackageRemoved(entry.strMsg);
									break;
								default:break;
							}
						}
					}
				} catch (InterruptedException ex) {
					// Interrupting the thread, as stop() does, makes acquire throw and ends the
					// loop.
					break;
				}
			}
		}
	}
	
	private static final int MSG_PKG_ADDED 		= 0x00000001;
	private static final int MSG_PKG_REMOVED 	= 0x00000002;
	private static final int MSG_PKG_REPLACED 	= 0x00000003;
	
	private Context m_context;
	private VelroNorThread m_thread;
	
	public static class ReceiverEntry {
		public int nMsgID;
		public String strMsg;
	}
	
	/**
	 * Each constructor creates the worker thread. start() must run before queued events are
	 * handled.
	 */
	public VelroNorReceiver() {
		m_thread = new VelroNorThread(this);
	}
	
	public VelroNorReceiver(Context context) {
		m_context = context;
		m_thread = new VelroNorThread(this);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String strAction = intent.getAction();
		// For a data string such as "package:com.example", the split below keeps "com.example".
		String pkgName = intent.getDataString();
		
		// strip the "package:" scheme prefix
		if (pkgName.contains(":"))
			pkgName = pkgName.split(":")[1];
		
		// Other actions are ignored, and the worker also skips unknown IDs.
		if (strAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
			m_thread.putMsg(VelroNorReceiver.MSG_PKG_ADDED, pkgName);
		} else if (strAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			m_thread.putMsg(VelroNorReceiver.MSG_PKG_REMOVED, pkgName);
		} else if (strAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			m_thread.putMsg(VelroNorReceiver.MSG_PKG_REPLACED, pkgName);
		}
		
	}
	
	/**
	 * Thread.start may run only once per receiver, so a second start() throws
	 * IllegalThreadStateException; broadcasts received before start() stay queued.
	 */
	public boolean start() {
		m_thread.start();
		return true;
	}
	
	public boolean stop() {
		m_thread.interrupt();
		return true;
	}
	
	
	private native void onPackageAdded(String strPkgName);
	private native void onPackageRemoved(String strPkgName);
	private native void onPackageReplaced(String strPkgName);


}
