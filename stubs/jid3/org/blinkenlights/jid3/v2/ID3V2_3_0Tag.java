/*
 * Stand-in for the JID3 library (not served by any registry): only what mp3widget calls.
 * An ID3v2.3 tag; setTitle, setArtist and setAlbum come from mp3agic's tag.
 */
package org.blinkenlights.jid3.v2;

import com.mpatric.mp3agic.ID3v23Tag;

public class ID3V2_3_0Tag extends ID3v23Tag {
}
