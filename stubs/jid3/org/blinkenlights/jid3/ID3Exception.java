/*
 * Stand-in for the JID3 library (not served by any registry): only what mp3widget calls.
 * Thrown when a tag can't be written.
 */
package org.blinkenlights.jid3;

public class ID3Exception extends Exception {
	public ID3Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
