/*
 * Stand-in for the remote media host and the SHOUTcast stream server that the sample playlist names.
 * It answers on 127.0.0.1 only: the files in stubs/server/media by name, /stream as an endless
 * audio/mpeg body, and /7.html as SHOUTcast's status line.
 */
package mediaserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP/1.0 server, one daemon thread per connection. GET and HEAD; every answer closes
 * its connection.
 */
public class MediaServer {
	/**
	 * One silent MPEG-1 Layer III frame, 128 kbit/s at 44.1 kHz: a header and zeroed side info and
	 * data, 417 bytes, about 26 ms of sound.
	 */
	private static final byte[] SILENT_FRAME = new byte[417];
	private static final int FRAME_MILLIS = 26;

	static {
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0x64;
	}

	private final int port;
	private final File mediaDir;
	private volatile ServerSocket serverSocket;
	private volatile boolean running;

	/** The figures of /7.html, in its order. */
	public volatile int currentListeners = 1;
	public volatile int status = 1;
	public volatile int peakListeners = 3;
	public volatile int maxListeners = 32;
	public volatile int uniqueListeners = 1;
	public volatile int bitrate = 128;
	public volatile String songTitle = "Sample Tones - Silence, Live";
	/** When false, /7.html answers 404, as a stream server without a status page does. */
	public volatile boolean statusPageEnabled = true;

	/**
	 * port 0 takes any free port; getPort() tells which once started.
	 */
	public MediaServer(int port, File mediaDir) {
		this.port = port;
		this.mediaDir = mediaDir;
	}

	public synchronized void start() throws IOException {
		if (running) {
			return;
		}

		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		running = true;
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "MediaServer-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Closes the listening socket; open streams end at their next frame.
	 */
	public synchronized void stop() {
		running = false;

		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : port;
	}

	/** The body of /7.html: current, status, peak, max, unique, bitrate, song title. */
	public String statusLine() {
		return "<html><body>" + currentListeners + "," + status + "," + peakListeners + ","
				+ maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle
				+ "</body></html>";
	}

	private void acceptLoop() {
		while (running) {
			final Socket socket;

			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				// stop() closed the socket.
				break;
			}

			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						serve(socket);
					} catch (IOException e) {
						// The client went away.
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}, "MediaServer-connection");
			worker.setDaemon(true);
			worker.start();
		}
	}

	private void serve(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = reader.readLine();

		if (requestLine == null) {
			return;
		}

		// The headers are read and ignored.
		String header;
		while ((header = reader.readLine()) != null && header.length() > 0) {
		}

		String[] parts = requestLine.split(" ");
		OutputStream out = socket.getOutputStream();

		if (parts.length < 2 || !("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
			sendText(out, 405, "Method Not Allowed", "text/plain", "Only GET and HEAD\n", true);
			return;
		}

		// An Icy-MetaData request header is dropped with the other headers, so this stub never
		// interleaves title metadata into /stream, unlike SHOUTcast, which inserts it every
		// icy-metaint bytes when a client asks for it.
		boolean withBody = "GET".equals(parts[0]);
		String path = parts[1];
		int query = path.indexOf('?');

		if (query >= 0) {
			path = path.substring(0, query);
		}

		if ("/stream".equals(path)) {
			sendStream(out, withBody);
		} else if ("/7.html".equals(path)) {
			if (statusPageEnabled) {
				sendText(out, 200, "OK", "text/html", statusLine(), withBody);
			} else {
				sendText(out, 404, "Not Found", "text/html", "<html><body>Not Found</body></html>", withBody);
			}
		} else {
			File file = new File(mediaDir, path.substring(1));

			if (path.indexOf('/', 1) < 0 && file.isFile()) {
				sendFile(out, file, withBody);
			} else if (path.endsWith(".html")) {
				// A web page where a media file was expected, as a captive portal answers.
				sendText(out, 200, "OK", "text/html", "<html><body>Not a media file</body></html>", withBody);
			} else {
				sendText(out, 404, "Not Found", "text/plain", "Not Found\n", withBody);
			}
		}
	}

	private void sendText(OutputStream out, int code, String reason, String contentType, String body,
			boolean withBody) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		writeHead(out, code, reason, contentType + "; charset=utf-8", bytes.length);

		if (withBody) {
			out.write(bytes);
		}

		out.flush();
	}

	private void sendFile(OutputStream out, File file, boolean withBody) throws IOException {
		writeHead(out, 200, "OK", contentTypeOf(file.getName()), file.length());

		if (withBody) {
			InputStream in = new FileInputStream(file);

			try {
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		}

		out.flush();
	}

	/**
	 * Silent frames at about their playing speed, until the client closes or the server stops.
	 */
	private void sendStream(OutputStream out, boolean withBody) throws IOException {
		// SHOUTcast v1 answers a stream request with an ICY 200 OK status line and icy- headers;
		// this stub sends a plain HTTP/1.0 200 head with no icy fields.
		writeHead(out, 200, "OK", "audio/mpeg", -1);
		out.flush();

		while (withBody && running) {
			out.write(SILENT_FRAME);
			out.flush();

			try {
				Thread.sleep(FRAME_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A negative length sends no Content-Length: the body ends when the connection closes.
	 */
	private static void writeHead(OutputStream out, int code, String reason, String contentType,
			long length) throws IOException {
		StringBuilder head = new StringBuilder()
				.append("HTTP/1.0 ").append(code).append(' ').append(reason).append("\r\n")
				.append("Content-Type: ").append(contentType).append("\r\n");

		if (length >= 0) {
			head.append("Content-Length: ").append(length).append("\r\n");
		}

		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	static String contentTypeOf(String name) {
		String lower = name.toLowerCase();

		if (lower.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (lower.endsWith(".wav")) {
			return "audio/wav";
		}

		return "application/octet-stream";
	}
}
