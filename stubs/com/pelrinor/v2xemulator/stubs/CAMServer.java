/*
 * Stand-in for the server that the daemon reports to (the V2X station or back end, a host we don't have).
 * A WebSocket endpoint at ws://localhost:<port>/cam, served by Tyrus, that prints each text message
 * it receives on its own line of standard output. It runs until stopped.
 */
package com.pelrinor.v2xemulator.stubs;

import javax.websocket.DeploymentException;
import javax.websocket.OnMessage;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

@ServerEndpoint("/cam")
public class CAMServer {

	@OnMessage
	public void onMessage(String message) {
		System.out.println(message);
	}

	/**
	 * @param args The port to listen to.
	 */
	public static void main(String[] args) throws DeploymentException, InterruptedException {
		new Server("localhost", Integer.parseInt(args[0]), "/", null, CAMServer.class).start();
		Thread.currentThread().join();
	}
}
