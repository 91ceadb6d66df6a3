/*
 * Stand-in for the search service mp3.sogou.com, which can't be had here: a small HTTP server on
 * 127.0.0.1:80 (stubs/hosts points the name at it) that answers from a small catalogue of songs.
 *   /music.so?pf=mp3&query=Q     a result page with one row a song whose title, artist or album holds Q
 *   /down.so?gid=..&globalId=..  the song's page with its direct link in <div class="dl"><a href="...">
 *   /files/NAME.mp3              the song as MPEG-1 Layer III frames, with its Content-Length, sent slowly
 * Anything else, and a song whose file was taken away, answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class SearchService {
	public static final String HOST = "http://mp3.sogou.com";
	// 128 kbit/s, 44.1 kHz, no padding: 144 * 128000 / 44100 bytes a frame
	private static final byte[] FRAME_HEADER = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x00 };
	private static final int FRAME_SIZE = 417;
	// 8 KiB every 125 ms: a song of about half a MiB takes some seconds
	private static final int CHUNK = 8192;
	private static final long CHUNK_MILLIS = 125;

	public static class Song {
		public final int id;
		public final String title, artist, album;
		final int frames;

		Song(int id, String title, String artist, String album, int frames) {
			this.id = id;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.frames = frames;
		}

		public String globalId() {
			return "G" + (7000 + id);
		}

		public String fileName() {
			return "song" + id + ".mp3";
		}

		public String link() {
			return HOST + "/files/" + fileName();
		}
	}

	public static final List<Song> CATALOGUE = Arrays.asList(
			new Song(1, "Morning Light", "Anna Berg", "Northern Roads", 1150),
			new Song(2, "Blue Morning", "Anna Berg", "Northern Roads", 1200),
			new Song(3, "Harbour Song", "The Lanterns", "Tides", 1250));

	/** The files the server has, by name; a test may take one away. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	private static SearchService running;

	/** Starts the server once and returns it. */
	public static synchronized SearchService start() throws IOException {
		if (running == null) {
			running = new SearchService();
		}
		running.restock();
		return running;
	}

	private SearchService() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/music.so", this::search);
		server.createContext("/down.so", this::songPage);
		server.createContext("/files/", this::file);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "search-service");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** Gives every song of the catalogue its file again. */
	public void restock() {
		for (Song s : CATALOGUE) {
			files.put(s.fileName(), frames(s.frames));
		}
	}

	static byte[] frames(int count) {
		byte[] data = new byte[count * FRAME_SIZE];
		for (int i = 0; i < count; i++) {
			System.arraycopy(FRAME_HEADER, 0, data, i * FRAME_SIZE, FRAME_HEADER.length);
		}
		return data;
	}

	private void search(HttpExchange ex) throws IOException {
		String q = query(ex).getOrDefault("query", "").toLowerCase(Locale.ROOT);
		StringBuilder page = new StringBuilder("<html><body><table>\n");
		for (Song s : CATALOGUE) {
			String all = (s.title + "\n" + s.artist + "\n" + s.album).toLowerCase(Locale.ROOT);
			if (!q.isEmpty() && all.contains(q)) {
				byte[] data = files.get(s.fileName());
				String size = data == null ? "-" : String.format(Locale.ROOT, "%.1fM", data.length / 1048576.0);
				page.append("<!--m--><tr><td class=\"song\"><a href=\"#\" gid=\"").append(s.globalId())
						.append("\" cid=\"").append(s.id).append("\" class=\"name\" title=\"").append(s.title)
						.append("\">").append(s.title).append("</a></td><td><a href=\"#\" class=\"art\" singer=\"")
						.append(s.artist).append("\">").append(s.artist).append("</a></td><td class=\"nav04\"><a href=\"#\" title=\"")
						.append(s.album).append("\">").append(s.album).append("</a></td><td align=center>").append(size)
						.append("</td><td align=center>mp3</td></tr><!--n-->\n");
			}
		}
		send(ex, 200, page.append("</table></body></html>").toString());
	}

	private void songPage(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		for (Song s : CATALOGUE) {
			if (String.valueOf(s.id).equals(q.get("gid")) && s.globalId().equals(q.get("globalId"))) {
				send(ex, 200, "<html><body><h1>" + s.title + "</h1><div class=\"dl\"><a href=\"" + s.link()
						+ "\">Download</a></div></body></html>");
				return;
			}
		}
		send(ex, 404, "not found");
	}

	private void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] data = files.get(path.substring(path.lastIndexOf('/') + 1));
		if (data == null) {
			send(ex, 404, "not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int off = 0; off < data.length; off += CHUNK) {
				out.write(data, off, Math.min(CHUNK, data.length - off));
				out.flush();
				Thread.sleep(CHUNK_MILLIS);
			}
		} catch (IOException | InterruptedException e) {
			// the client stopped reading: a cancelled download
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
