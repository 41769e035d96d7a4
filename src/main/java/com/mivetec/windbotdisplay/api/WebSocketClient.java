/*
 * Adapts the java_websocket client to the WebSocket abstraction. connect builds an anonymous
 * client that passes each incoming text message to the registered MessageHandler and blocks until
 * the socket opens, returning this, or null after a 30 s timeout or a construction error.
 * sendMessage only sends while the socket is open, and disconnect closes it. The underlying socket
 * is a static field, so every instance shares one connection.
 */
package com.mivetec.windbotdisplay.api;

import com.mivetec.websocket.WebSocket;
import com.mivetec.windbotdisplay.Helper.Logger;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

public class WebSocketClient extends WebSocket {

	final String clientName = "WebSocket Access Client";
	private MessageHandler messageHandler;
	/**
	 * Static, so a second connect replaces the socket used by every instance.
	 */
	private static org.java_websocket.client.WebSocketClient socket;
	private String serverUri;

	@Override
	public WebSocket connect(URI uri) {

		serverUri = uri.toString();
		try {

			socket = new org.java_websocket.client.WebSocketClient(uri) {

				@Override
				public void onOpen(ServerHandshake handshake) {
					Logger.logInfo(clientName,
							"Status: Connected to " + serverUri);
				}

				@Override
				public void onMessage(String message) {
					// Messages arriving before addMessageHandler is called are dropped, with only
					// a finest-level log entry.
					if (messageHandler != null)
						messageHandler.handleMessage(message);
					else
						Logger.logFinest(clientName, "Handler null");
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					System.err.println(code + " : " + reason);
				}

				@Override
				public void onError(Exception ex) {
					Logger.logWarning(clientName, "Socket error: " + ex);
				}
			};
			socket.connect();

			long startTime = System.currentTimeMillis();

			// Busy-wait until the connection is up; after 30 seconds the connect has failed
			while (socket.isOpen() == false) {
				if (System.currentTimeMillis() - startTime > 30 * 1000) {
					Logger.logWarning(clientName,
							"WSS connection delay timeout expired.");
					// On timeout the socket is left as created, still referenced by the static
					// field.
					return null;
				}
			}

		} catch (IllegalStateException | IllegalArgumentException err) {
			Logger.logSevere(clientName, err.getMessage(), err);
			return null;
		}

		return this;

	}

	@Override
	public void disconnect() {
		Logger.logInfo(clientName, "Web socket client disconnect called");
		// The reference is cleared only when the socket was open. A closed socket stays
		// referenced; with no socket there is nothing to close.
		if (socket != null && socket.isOpen()) {
			socket.close();
			socket = null;
		}
	}

	@Override
	public void addMessageHandler(MessageHandler mh) {
		// Prints a stack trace to standard error on each call, showing who set the handler; it is
		// not thrown.
		new Throwable("Adding message handler").printStackTrace();
		this.messageHandler = mh;
	}

	@Override
	public void sendMessage(String message) {
		try {
			// A message is dropped without notice when the socket is closed; a null socket throws
			// here and is caught and logged below.
			if (socket.isOpen()) {
				Logger.logInfo(clientName, "Sending: " + message);
				socket.send(message);
			}
		} catch (Exception e) {
			Logger.logWarning(clientName,
					"Exception raised: " + e.getMessage());
			Logger.logWarning(clientName, e.getStackTrace().toString());
		}
	}

}
