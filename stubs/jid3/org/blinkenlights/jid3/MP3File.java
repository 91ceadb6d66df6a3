/*
 * Stand-in for the JID3 library (not served by any registry): only what mp3widget calls.
 * Writes the ID3v2.3 tag into the MP3 file through mp3agic.
 */
package org.blinkenlights.jid3;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;

public class MP3File extends MediaFile {
	private final File file;
	private ID3V2_3_0Tag tag;

	public MP3File(File file) {
		this.file = file;
	}

	public void setID3Tag(ID3V2_3_0Tag tag) {
		this.tag = tag;
	}

	public void sync() throws ID3Exception {
		try {
			Mp3File mp3 = new Mp3File(file);
			mp3.setId3v2Tag(tag);
			Path tagged = Files.createTempFile("jid3", ".mp3");
			mp3.save(tagged.toString());
			Files.move(tagged, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new ID3Exception("Could not write the tag of " + file, e);
		}
	}
}
