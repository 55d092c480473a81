/*
 * Stand-in for the image server that ImageServerHelperClient sends its copy requests to
 * (conversion.xmlServer:xmlPort), for tests and tries. Each request, framed by STX (0x02) and ETX (0x03),
 * <cpreq><userid>U</userid><src>S</src><dst>D</dst><subdir>F</subdir></cpreq>,
 * copies <root>/U/S to <root>/U/F/D. Started by FtpServerStandIn.
 */
import galnenor.utility.SharedLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ImageServerStandIn implements Runnable {
	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	private ServerSocket serverSocket;
	private File root;
	private SharedLogger logger;

	public ImageServerStandIn(String server, int port, String root, SharedLogger logger) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(server));
		this.root = new File(root);
		this.logger = logger;
		new Thread(this).start();
		logger.debugMessage(String.format("Image server stand-in on %s port %d, root %s", server, port, root));
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public void run() {
		try {
			while(true) {
				final Socket socket = serverSocket.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}).start();
			}
		} catch (IOException e) {}
	}

	private void serve(Socket socket) {
		StringBuilder frame = null;
		try {
			InputStream is = socket.getInputStream();
			for(int c = is.read(); c != -1; c = is.read()) {
				if(c == STX) {
					frame = new StringBuilder();
				} else if(c == ETX && frame != null) {
					copy(frame.toString());
					frame = null;
				} else if(frame != null) {
					frame.append((char)c);
				}
			}
			socket.close();
		} catch (IOException e) {
			logger.debugMessage(String.format("Image server stand-in: %s", e));
		}
	}

	private void copy(String request) {
		try {
			File userDir = new File(root, field(request, "userid"));
			File dst = new File(new File(userDir, field(request, "subdir")), field(request, "dst"));
			dst.getParentFile().mkdirs();
			Files.copy(new File(userDir, field(request, "src")).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.debugMessage(String.format("Image server stand-in: %s copied to %s", request, dst));
		} catch (Exception e) {
			logger.debugMessage(String.format("Image server stand-in: %s failed: %s", request, e));
		}
	}

	private static String field(String request, String tag) {
		int start = request.indexOf("<" + tag + ">") + tag.length() + 2;
		return request.substring(start, request.indexOf("</" + tag + ">", start));
	}
}
