package com.mivetec.websocket;

import java.net.URI;

/**
 * A websocket transport. connect returns the connected socket, or null when it could not connect.
 */
public abstract class WebSocket {

	/**
	 * Callers must use the returned socket, which need not be this one, and check it for null.
	 */
	public abstract WebSocket connect(URI uri);

	public abstract void disconnect();

	public abstract void addMessageHandler(MessageHandler mh);

	public abstract void sendMessage(String message);

	/**
	 * Receives each text message that arrives on the socket.
	 */
	public interface MessageHandler {
		void handleMessage(String message);
	}
}
