/*
 * Walks a directory tree on its own thread and hands each file whose name ends with one of two
 * patterns to an FtpCameraClient, passing the full path as local name and the bare file name as
 * remote name. The number queued is capped at maxImages, and the walk ends by queueing a QUIT
 * marker that the client counts to know when this walker is done. The counter lock is static, so
 * all walkers serialize on it, while each walker has its own counter.
 */
import galnenor.utility.SharedLogger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FtpDirectoryWalker implements Runnable {
	private String rootDirectory;
	private FtpCameraClient ftpClient;
	private SharedLogger logger;
	private int maxImages = 99999;
	private Integer sentImages = 0;
	private static final Integer sentImagesLock=Integer.valueOf(0);
	private String filePattern1 = ".jpg";
	private String filePattern2 = ".JPG";
	
	public FtpDirectoryWalker(FtpCameraClient ftpClient, SharedLogger logger, String rootDirectory, int maxImages, String filePattern1, String filePattern2) {
		this.ftpClient  = ftpClient;
		this.logger = logger;
		// Backslashes become forward slashes so the path and the QUIT text use one separator
		// style.
		this.rootDirectory = rootDirectory.replace("\\", "/");
		this.maxImages = maxImages;
		this.filePattern1 = filePattern1;
		this.filePattern2 = filePattern2;
	}

	public void start() {
		ExecutorService task = Executors.newSingleThreadExecutor();
		task.execute(this); 
		task.shutdown();
	}
	
	/**
	 * Depth-first recursion; the cap is rechecked before each subdirectory and each file, and on
	 * reaching it each level returns without queueing more.
	 */
	public void getWalking(File dir) {
		synchronized (sentImagesLock){
			if(sentImages >= maxImages) {
				return;
			}
		}
		// A non-directory is only logged; listFiles then returns null, so nothing is queued from
		// it.
		if(!dir.isDirectory()) {
			logger.debugMessage("Check paths defined in configuration file for accuracy. " + dir.getPath()+ " is not a directory.");
		}
        File[] listFile = dir.listFiles();
        if(listFile != null) {
        	for (int i = 0; i < listFile.length; i++) {
	            if (listFile[i].isDirectory()) {
	            	synchronized (sentImagesLock) {
	    				if(sentImages >= maxImages) {
	   						return;
	    				}
					}
	            	getWalking(listFile[i]);
	            	}
	            else {
	            	if (listFile[i].getName().endsWith(filePattern1) || listFile[i].getName().endsWith(filePattern2)) {
	            		try {
	            			synchronized (sentImagesLock) {
	            				if(sentImages >= maxImages) {
	            					return;
	            				}
	           					sentImages++;
	            			}
	            			// The return value is ignored, so a file is counted even when the
	            			// client returns -1.
	            			ftpClient.QueueFtpSend(listFile[i].getPath(), listFile[i].getName());
	            		} catch (Exception ex) {
	            			logger.debugMessage("Exception adding to FTP queue. No longer traversing " + rootDirectory);
	            		}
	            	}
	            }
	        }
        }
    }
	
	public void run() {
		File rootDirectoryFile = new File(rootDirectory);
		logger.debugMessage(String.format("Queueing files from directory: <%s>", rootDirectoryFile));
		getWalking(rootDirectoryFile);
		// Contains "QUIT ", which the client's run loop matches; queued as both names to keep the
		// two queues paired.
		String quit = String.format("QUIT queud for directory %s", rootDirectory);
		ftpClient.QueueFtpSend(quit, quit);
		logger.debugMessage(String.format("End thread for root directory: <%s>", rootDirectoryFile));
		ftpClient = null;
	}
}
