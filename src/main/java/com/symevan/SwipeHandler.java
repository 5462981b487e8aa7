package com.symevan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symevan.emv.EMVParam;
import com.symevan.emv.TransConstants;
import com.symevan.utils.StringUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base of the reader handlers: listeners, the command/reply exchange and its timeout. The link
 * itself (writing bytes, receiving replies) is what BluetoothHandler and UsbHandler add.
 */
public class SwipeHandler {
	protected Context context;
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final List<SwipeListener> listeners = new CopyOnWriteArrayList<SwipeListener>();
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private boolean showLog = false;
	private int timeout = 3;
	protected volatile boolean connected = false;

	public SwipeHandler(Context context) {
		this.context = context;
	}

	public void addSwipeListener(SwipeListener listener) {
		listeners.add(listener);
	}

	public void removeSwipeListener(SwipeListener listener) {
		listeners.remove(listener);
	}

	public boolean isConnected() {
		return connected;
	}

	public void setShowLog(boolean showLog) {
		this.showLog = showLog;
	}

	/**
	 * Seconds to wait for a reply before a command gives null.
	 */
	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	/**
	 * A plain handler runs no transaction.
	 */
	public int process() {
		return TransConstants.TRANS_ERROR;
	}

	/**
	 * Resets the contact IC card; its answer arrives through onParseData.
	 */
	public void kernelInit(EMVParam param) {
		new Settings(this).reset(Settings.SLOT_IC);
	}

	public void onDestroy() {
		listeners.clear();
	}

	/**
	 * Sends one command and waits for its reply: null without a link or when none comes in time.
	 */
	public synchronized byte[] exchange(byte[] command) {
		replies.clear();
		if (!connected || !write(command)) {
			return null;
		}
		try {
			return replies.poll(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Writes a command to the link; a plain SwipeHandler has none.
	 */
	protected boolean write(byte[] data) {
		return false;
	}

	/**
	 * Called by the link with each whole reply.
	 */
	protected void onReply(byte[] reply) {
		String hex = StringUtils.convertBytesToHex(reply);
		if (showLog) {
			fire(SwipeEvent.TYPE_READDATA, hex);
		}
		fire(SwipeEvent.TYPE_PARSEDATA, hex);
		replies.offer(reply);
	}

	/**
	 * Hands an event to every listener on the main thread.
	 */
	protected void fire(int type, String value) {
		final SwipeEvent event = new SwipeEvent(type, value);
		ui.post(new Runnable() {
			@Override
			public void run() {
				for (SwipeListener listener : listeners) {
					switch (event.getType()) {
					case SwipeEvent.TYPE_CONNECTED:
						listener.onConnected(event);
						break;
					case SwipeEvent.TYPE_DISCONNECTED:
						listener.onDisconnected(event);
						break;
					case SwipeEvent.TYPE_STARTED:
						listener.onStarted(event);
						break;
					case SwipeEvent.TYPE_STOPPED:
						listener.onStopped(event);
						break;
					case SwipeEvent.TYPE_READDATA:
						listener.onReadData(event);
						break;
					case SwipeEvent.TYPE_PARSEDATA:
						listener.onParseData(event);
						break;
					default:
						listener.onPermission(event);
						break;
					}
				}
			}
		});
	}
}
