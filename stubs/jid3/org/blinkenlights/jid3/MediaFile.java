/*
 * Stand-in for the JID3 library (not served by any registry): only what mp3widget calls.
 * A media file whose ID3 tag is set and then written to disk by sync().
 */
package org.blinkenlights.jid3;

import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;

public abstract class MediaFile {
	public abstract void setID3Tag(ID3V2_3_0Tag tag);

	public abstract void sync() throws ID3Exception;
}
