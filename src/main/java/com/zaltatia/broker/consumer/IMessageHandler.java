/*
 * Single-method contract for code that handles one message passed in as a string.
 */
package com.zaltatia.broker.consumer;

public interface IMessageHandler {
	public void processMessage(String message);
}
