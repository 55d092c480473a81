/*
 * Starts one FTP client thread per configured camera, then starts directory walker threads on each
 * client for whichever image and XML paths that camera configures, and waits until no client
 * reports itself running before exiting. The configuration file comes from the first argument.
 * With no argument, or a file giving no cameras, it prints usage and the expected format instead.
 * Walkers are matched to clients by list position, so clientList must keep the same order as
 * cameraList.
 */
import galnenor.configuration.CameraConfiguration;
import galnenor.configuration.FtpClientConfiguration;
import galnenor.utility.SharedLogger;

import java.util.ArrayList;
import java.util.List;

public class GalneNor {

	private static final String version = "GalneNor version 1.1 09/08/16";

	public static void main(String[] args) {
		int nCameras = 0;
		SharedLogger logger = new SharedLogger();
		logger.debugMessage(version);
		FtpClientConfiguration config = new FtpClientConfiguration(logger);  //Fetch configuration 
		// nCameras stays 0 without an argument, so the usage branch below covers both a missing
		// argument and an empty configuration.
		if(args.length > 0) {
			nCameras = config.loadConfigurationFile(args[0]);
		}
		if(nCameras < 1) {
			System.out.println("Usage: java FtpClientTest GalneNorConfig.xml");
			config.showFormat();
			return;
		}

		
		List<CameraConfiguration> cameraList = config.getCameraConfigurationList();
		List<FtpCameraClient> clientList = new ArrayList<FtpCameraClient>();
		
		for (CameraConfiguration cameraConfig : cameraList) {
			FtpCameraClient client = new FtpCameraClient(cameraConfig, config, logger);  
			client.start();
			clientList.add(client);
			// Client starts are spaced 200 ms apart; an interrupted sleep is ignored.
			try {
				Thread.sleep(200);
			} catch (Exception e) {}
		}

		try {
			Thread.sleep(1000);
		} catch (Exception e) {}
		
		

		int nIndex = 0;
		int maxImages = config.getMaxImagesPerCamera();
		
		for (CameraConfiguration cameraConfig : cameraList) {
			FtpCameraClient client = clientList.get(nIndex++);	
			
			String path = cameraConfig.getFullsizeJpgImagePath();
			if(path != null) {
				// Each walker gets the camera's client, the per-camera file limit and both case
				// variants of the extension; a null path means no walker of that kind.
				FtpDirectoryWalker fullsizeWalker = new FtpDirectoryWalker(client, logger, path, maxImages, ".jpg", ".JPG");
				fullsizeWalker.start();
			}
			
			path = cameraConfig.getFullsizeBmpImagePath();
			if(path != null) {
				FtpDirectoryWalker fullsizeWalker = new FtpDirectoryWalker(client, logger, path, maxImages, ".bmp", ".BMP");
				fullsizeWalker.start();
			}
			
			path = cameraConfig.getThumbnailImagePath();
			if(path != null) {
				FtpDirectoryWalker thumbnailWalker = new FtpDirectoryWalker(client, logger, path, maxImages, ".jpg", ".JPG");
				thumbnailWalker.start();
			}
			
			path = cameraConfig.getXmlFilePath();
			if(path != null) {
				FtpDirectoryWalker xmlFileWalker = new FtpDirectoryWalker(client, logger, path, maxImages, ".xml", ".XML");
				xmlFileWalker.start();
			}
		}
		
		boolean someonesRunning = true;
		// Polls every 250 ms and ends only when getRunning() is false for all clients; walker
		// threads are not checked.
		while(someonesRunning) {
			int runCount = 0;
			for(FtpCameraClient client: clientList) {
				if(client.getRunning()) {
					runCount++;
				}
			}
			if(runCount == 0) {
				someonesRunning = false; //all are finished
			} else { //Sleep 
				try {
					Thread.sleep(250);
				}catch (Exception e) {}
			}
		}
		clientList.clear();
		cameraList.clear();

		try {
		Thread.sleep(1000);
		}catch (Exception e) {}
		
        System.out.println("GalneNor Ended");
        // System.exit ends the JVM even if walker threads are still alive.
        System.exit(0);
	}
}
