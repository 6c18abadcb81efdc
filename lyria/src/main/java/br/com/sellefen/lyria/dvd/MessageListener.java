/*
 * Callback through which any object can be passed to a receiver as a message.
 */
package br.com.sellefen.lyria.dvd;

public interface MessageListener {

	void sendMessage(Object msg);
}
