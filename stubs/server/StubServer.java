// Stand-in (not part of the app) for the outside servers that the sample tracks in
// src/main/res/values/tracks.xml name: the podcast host, the remote file host and the stream server.
// It serves the .ogg and .wav files found under a folder (default src/main/assets), by file name:
//   /podcast.xml     RSS 2.0 podcast feed, one item per file, enclosures pointing at this server
//   /files/<name>    a file (audio/ogg or audio/wav)
//   /stream          a live stream: the stream file's bytes, over and over, while the connection is open
//   /7.html          the stream's status page: current,status,peak,max,unique,bitrate,songtitle
// The feed and the status are computed from the files and from the server's own connections.
// Run from the project's root: java stubs/server/StubServer.java [port] [folder]
// (default port 8089 on this machine's loopback address; -DstreamFile=name picks the stream file,
// -DmaxListeners=n the listener cap).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class StubServer {
	static final String STREAM_FILE = System.getProperty("streamFile", "radio.ogg");
	static final int MAX_LISTENERS = Integer.getInteger("maxListeners", 32);
	static final int CHUNK = 4096;

	static final Map<String, Sound> sounds = new TreeMap<>();
	static final AtomicInteger currentListeners = new AtomicInteger();
	static final AtomicInteger peakListeners = new AtomicInteger();
	static final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();

	/** An audio file with what its header tells: tags and duration. */
	static class Sound {
		Path path;
		String name, type, title = "", artist = "", album = "", year = "";
		byte[] data;
		long durationMs;

		Sound(Path path) throws IOException {
			this.path = path;
			name = path.getFileName().toString();
			data = Files.readAllBytes(path);
			if (name.endsWith(".wav")) {
				type = "audio/wav";
				readWav();
			} else {
				type = "audio/ogg";
				readOgg();
			}
			if (title.isEmpty()) {
				title = name.substring(0, name.lastIndexOf('.'));
			}
		}

		/** kbit/s, from the file's size and duration. */
		long bitrate() {
			return durationMs > 0 ? Math.round(data.length * 8.0 / durationMs) : 0;
		}

		/** RIFF chunks: "fmt " gives the byte rate, "data" the length of the sound, "LIST" "INFO" the tags. */
		void readWav() {
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			long byteRate = 0;
			for (int at = 12; at + 8 <= data.length; ) {
				String id = new String(data, at, 4, StandardCharsets.US_ASCII);
				int size = b.getInt(at + 4);
				if (id.equals("fmt ")) {
					byteRate = b.getInt(at + 16) & 0xffffffffL;
				} else if (id.equals("data") && byteRate > 0) {
					durationMs = (size & 0xffffffffL) * 1000 / byteRate;
				} else if (id.equals("LIST") && new String(data, at + 8, 4, StandardCharsets.US_ASCII).equals("INFO")) {
					for (int tag = at + 12; tag + 8 <= at + 8 + size; ) {
						int length = b.getInt(tag + 4);
						String value = new String(data, tag + 8, length, StandardCharsets.UTF_8).replace("\0", "");
						tag(new String(data, tag, 4, StandardCharsets.US_ASCII), value);
						tag += 8 + length + (length & 1);
					}
				}
				at += 8 + size + (size & 1);
			}
		}

		/** Ogg pages: the first packet gives the sample rate, the second the Vorbis comments and
		 * the last page's granule position the number of samples. */
		void readOgg() {
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			int packets = 0;
			long rate = 0, samples = 0;
			for (int at = 0; at + 27 <= data.length && data[at] == 'O' && data[at + 1] == 'g'; ) {
				samples = Math.max(samples, b.getLong(at + 6));
				int segments = data[at + 26] & 0xff;
				int body = at + 27 + segments;
				for (int i = 0; i < segments; i++) {
					int length = data[at + 27 + i] & 0xff;
					if (packets < 2) {
						packet.write(data, body, length);
						if (length < 255) {
							byte[] p = packet.toByteArray();
							packet.reset();
							if (packets++ == 0) {
								rate = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(12) & 0xffffffffL;
							} else {
								readComments(ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN));
							}
						}
					}
					body += length;
				}
				at = body;
			}
			durationMs = rate > 0 ? samples * 1000 / rate : 0;
		}

		void readComments(ByteBuffer p) {
			p.position(7);
			int vendor = p.getInt();
			p.position(p.position() + vendor);
			for (int count = p.getInt(); count > 0; count--) {
				byte[] comment = new byte[p.getInt()];
				p.get(comment);
				String[] field = new String(comment, StandardCharsets.UTF_8).split("=", 2);
				tag(field[0].toUpperCase(), field.length > 1 ? field[1] : "");
			}
		}

		/** A Vorbis comment or a RIFF INFO tag. */
		void tag(String key, String value) {
			if (key.equals("TITLE") || key.equals("INAM")) {
				title = value;
			} else if (key.equals("ARTIST") || key.equals("IART")) {
				artist = value;
			} else if (key.equals("ALBUM") || key.equals("IPRD")) {
				album = value;
			} else if (key.equals("DATE") || key.equals("ICRD") || key.equals("YEAR") && year.isEmpty()) {
				year = value;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path folder = Paths.get(args.length > 1 ? args[1] : "src/main/assets");
		try (Stream<Path> paths = Files.walk(folder)) {
			for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
				String name = path.getFileName().toString();
				if ((name.endsWith(".ogg") || name.endsWith(".wav")) && !sounds.containsKey(name)) {
					sounds.put(name, new Sound(path));
				}
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/podcast.xml", StubServer::feed);
		server.createContext("/files/", StubServer::file);
		server.createContext("/stream", StubServer::stream);
		server.createContext("/7.html", StubServer::status);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("StubServer: " + sounds.size() + " files from " + folder + ", stream file " + STREAM_FILE
				+ ", on http://localhost:" + port + "/");
	}

	static void feed(HttpExchange x) throws IOException {
		String base = base(x);
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
				+ "<title>Sound of the Day</title>\n"
				+ "<link>" + base + "/podcast.xml</link>\n"
				+ "<description>One short generated sound an episode.</description>\n"
				+ "<copyright>Public domain</copyright>\n"
				+ "<itunes:author>Sample Generator</itunes:author>\n"
				+ "<language>en</language>\n");
		for (Sound s : sounds.values()) {
			String url = base + "/files/" + s.name;
			rss.append("<item>\n<title>").append(xml(s.title)).append("</title>\n")
					.append("<description>").append(xml(s.title + " by " + s.artist + ", from " + s.album
							+ " (" + s.year + "), " + s.durationMs + " ms")).append("</description>\n")
					.append("<itunes:author>").append(xml(s.artist)).append("</itunes:author>\n")
					.append("<enclosure url=\"").append(xml(url)).append("\" length=\"").append(s.data.length)
					.append("\" type=\"").append(s.type).append("\"/>\n")
					.append("<guid>").append(xml(url)).append("</guid>\n")
					.append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
							Files.getLastModifiedTime(s.path).toInstant().atOffset(ZoneOffset.UTC))).append("</pubDate>\n")
					.append("<itunes:duration>").append((s.durationMs + 999) / 1000).append("</itunes:duration>\n")
					.append("</item>\n");
		}
		rss.append("</channel>\n</rss>\n");
		send(x, 200, "application/rss+xml; charset=UTF-8", rss.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void file(HttpExchange x) throws IOException {
		Sound s = sounds.get(x.getRequestURI().getPath().substring("/files/".length()));
		if (s == null) {
			send(x, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
		} else {
			send(x, 200, s.type, s.data);
		}
	}

	/** Sends the stream file again and again, at about its own pace, until the listener goes away. */
	static void stream(HttpExchange x) throws IOException {
		Sound s = sounds.get(STREAM_FILE);
		if (s == null || x.getRequestMethod().equals("HEAD")) {
			send(x, s == null ? 404 : 200, s == null ? "text/plain" : s.type, new byte[0]);
			return;
		}
		if (currentListeners.incrementAndGet() > MAX_LISTENERS) {
			currentListeners.decrementAndGet();
			send(x, 503, "text/plain", "server full\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		peakListeners.accumulateAndGet(currentListeners.get(), Math::max);
		listenerAddresses.add(x.getRemoteAddress().getAddress().getHostAddress());
		try (OutputStream out = x.getResponseBody()) {
			x.getResponseHeaders().set("Content-Type", s.type);
			x.getResponseHeaders().set("icy-name", "Stub Radio");
			x.getResponseHeaders().set("icy-br", String.valueOf(s.bitrate()));
			// The Icy-MetaData request header is ignored here, so no icy-metaint is sent.
			// SHOUTcast and Icecast interleave metadata blocks when a client asks for them.
			x.sendResponseHeaders(200, 0);
			long pause = Math.max(1, s.durationMs * CHUNK / s.data.length);
			while (true) {
				for (int at = 0; at < s.data.length; at += CHUNK) {
					out.write(s.data, at, Math.min(CHUNK, s.data.length - at));
					out.flush();
					Thread.sleep(pause);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			currentListeners.decrementAndGet();
			x.close();
		}
	}

	static void status(HttpExchange x) throws IOException {
		Sound s = sounds.get(STREAM_FILE);
		String body = "<html><body>" + currentListeners.get() + "," + (s != null ? 1 : 0) + "," + peakListeners.get()
				+ "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + (s != null ? s.bitrate() : 0) + ","
				+ (s != null ? s.title : "") + "</body></html>";
		send(x, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static String base(HttpExchange x) {
		String host = x.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "localhost:" + x.getLocalAddress().getPort());
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		boolean head = x.getRequestMethod().equals("HEAD");
		x.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			x.getResponseBody().write(body);
		}
		x.close();
	}
}
