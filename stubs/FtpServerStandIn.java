/*
 * Stand-in for the FTP server that GalneNor uploads to (sending.ftpServer:ftpPort), for tests and tries.
 * It runs Apache FtpServer with one user per <camera> of the config: its name and password, write
 * permission, home <root>/<camera name>; a wrong password is refused at once. When the config has an
 * IPCAM_UDS <conversion>, it also starts ImageServerStandIn on that conversion's xmlServer:xmlPort.
 * Usage: FtpServerStandIn <config.xml> <root folder>
 */
import galnenor.configuration.CameraConfiguration;
import galnenor.configuration.FtpClientConfiguration;
import galnenor.configuration.ImageConversionTypes;
import galnenor.utility.SharedLogger;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpServerStandIn {
	private FtpServer ftpServer;
	private ImageServerStandIn imageServer = null;

	public FtpServerStandIn(String configFile, String root) throws Exception {
		SharedLogger logger = new SharedLogger();
		FtpClientConfiguration config = new FtpClientConfiguration(logger);
		if(config.loadConfigurationFile(configFile) < 1) {
			throw new IllegalArgumentException("No camera in " + configFile);
		}
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		for (CameraConfiguration camera : config.getCameraConfigurationList()) {
			File home = new File(root, camera.getName());
			home.mkdirs();
			BaseUser user = new BaseUser();
			user.setName(camera.getName());
			user.setPassword(camera.getPassword());
			user.setHomeDirectory(home.getAbsolutePath());
			user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
			userManager.save(user);
		}
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(config.getFtpServer());
		listener.setPort(config.getFtpPort());
		ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
		connectionConfig.setLoginFailureDelay(0);
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(userManager);
		factory.addListener("default", listener.createListener());
		factory.setConnectionConfig(connectionConfig.createConnectionConfig());
		ftpServer = factory.createServer();
		ftpServer.start();
		logger.debugMessage(String.format("FTP server stand-in on %s port %d, root %s", config.getFtpServer(), config.getFtpPort(), root));
		if(config.getConversion() == ImageConversionTypes.IPCAM_UDS) {
			imageServer = new ImageServerStandIn(config.getXmlServer(), config.getXmlPort(), root, logger);
		}
	}

	public void stop() throws Exception {
		ftpServer.stop();
		if(imageServer != null) {
			imageServer.stop();
		}
	}

	public static void main(String[] args) throws Exception {
		new FtpServerStandIn(args[0], args[1]);
	}
}
