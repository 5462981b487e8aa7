package com.symevan.test;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each string as one line over TCP, in order, off the calling thread. The system property
 * symevan.socket.host, when set, replaces the host given to init.
 */
public class SocketSendUtil {
	private static SocketSendUtil instance;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private String host;
	private int port;

	public static synchronized SocketSendUtil getInstance() {
		if (instance == null) {
			instance = new SocketSendUtil();
		}
		return instance;
	}

	public void init(String host, int port) {
		this.host = System.getProperty("symevan.socket.host", host);
		this.port = port;
	}

	public void sendData(final String data) {
		final String h = host;
		final int p = port;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try (Socket socket = new Socket(h, p)) {
					socket.getOutputStream().write((data + "\n").getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					Log.e("SocketSendUtil", "send to " + h + ":" + p + " failed: " + e);
				}
			}
		});
	}
}
