/*
 * Extends the FTP client with a connect-and-login helper that leaves no connection open when login
 * fails, binary mode, passive-mode transfers, and uploads from a file path, byte array or stream,
 * all of which end in storeFile.
 */
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

public class JakartaFtpWrapper extends FTPClient {

	public JakartaFtpWrapper() {
		// Set in the constructor, so it is in place before any connect call opens a socket.
		setSocketFactory(new CustomSocketFactory());
	}

	//A failed connect throws; a refused login disconnects and returns false
	public boolean connectAndLogin(String server, int port, String user, String password) throws IOException {
		boolean loggedIn = false;
		try {
			connect(server, port);
			loggedIn = login(user, password);
		} finally {
			// If connect or login throws, loggedIn stays false, so this cleanup runs on exceptions
			// as well.
			if(!loggedIn && isConnected()) {
				disconnect();
			}
		}
		return loggedIn;
	}

	public boolean binary() throws IOException {
		return setFileType(BINARY_FILE_TYPE);
	}

	//FTPClient calls pasv() itself for every passive data connection, so PASV is still sent
	@Override
	public int pasv() throws IOException {
		enterLocalPassiveMode();
		return super.pasv();
	}

	public boolean uploadFile(String localFileName, String serverFileName) throws IOException {
		InputStream is = new FileInputStream(localFileName);
		try {
			return uploadFile(is, serverFileName);
		} finally {
			// This method opened the stream, so it closes it here, even when the upload throws.
			is.close();
		}
	}

	public boolean uploadFile(byte[] bytes, String serverFileName) throws IOException {
		return uploadFile(new ByteArrayInputStream(bytes), serverFileName);
	}

	public boolean uploadFile(InputStream is, String serverFileName) throws IOException {
		// A rejected transfer gives false rather than an exception.
		return storeFile(serverFileName, is);
	}
}
