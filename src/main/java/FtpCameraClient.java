/*
 * Uploads one camera's image files to an FTP server, renaming or converting them according to the
 * configured conversion type. Producers call QueueFtpSend to put a remote and a local name onto
 * two bounded queues that advance in lockstep, and run, started on its own thread by start, logs
 * in and takes one entry from each queue per file. Each directory walker ends its stream with a
 * QUIT entry, and run logs out after as many QUITs as the camera has non-null image paths. If
 * login never succeeds the queues are nulled, so later QueueFtpSend calls return -1. The IPCAM_UDS
 * type also sends XML copy requests through an ImageServerHelperClient created in start.
 */
import com.galrivio.utility.ImageUtilities;

import galnenor.configuration.CameraConfiguration;
import galnenor.configuration.FtpClientConfiguration;
import galnenor.configuration.ImageConversionTypes;
import galnenor.utility.SharedLogger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class FtpCameraClient  implements Runnable {
	/**
	 * Capacity of each queue; once 20 pairs are pending, QueueFtpSend blocks in put until run
	 * takes one.
	 */
	static final int MAX_FILE_QUEUE = 20;
	/**
	 * Fair queues; the entry at the same position in queueLocal and queueRemote belongs to the
	 * same file.
	 */
	private ArrayBlockingQueue<String> queueLocal;
	private ArrayBlockingQueue<String> queueRemote;
	private final Object queueLock = new Object();
	private CameraConfiguration cameraConfiguration;
	private FtpClientConfiguration ftpClientConfiguration;
	SharedLogger logger;
	/**
	 * Starts true and is cleared only by a successful login, so run checks it after the retry
	 * loop.
	 */
	boolean bConnectionFailed = true;
	ImageUtilities imgUtil = null;
	ImageUtilities.JpegReader reader = null;
	BufferedImage image = null;
	Boolean bUseIPCamUdsProtocol = false;
	/**
	 * Created only by start when the camera's conversion is IPCAM_UDS; run's IPCAM_UDS branch
	 * queues copy requests on it.
	 */
	ImageServerHelperClient imageServerHelperClient = null;
	
	private Boolean running = true;

	public FtpCameraClient(CameraConfiguration cameraConfiguration, 
			FtpClientConfiguration ftpClientConfiguration,
			SharedLogger logger) {
			this.cameraConfiguration = cameraConfiguration;
			this.ftpClientConfiguration = ftpClientConfiguration;
			this.logger = logger;
		queueLocal = new ArrayBlockingQueue<String>(MAX_FILE_QUEUE, true);
		queueRemote = new ArrayBlockingQueue<String>(MAX_FILE_QUEUE, true);
		
		imgUtil = new ImageUtilities();
		reader = imgUtil.getJpegReader();

		}

	/**
	 * The helper client must exist before run reaches an IPCAM_UDS upload, so it is started before
	 * the send thread.
	 */
	public void start() {
		if(cameraConfiguration.getConversion() == ImageConversionTypes.IPCAM_UDS) {
			imageServerHelperClient = new ImageServerHelperClient();
			imageServerHelperClient.setServerPort(ftpClientConfiguration.getXmlPort());
			imageServerHelperClient.setServerIp(ftpClientConfiguration.getXmlServer());
			imageServerHelperClient.start();
		}
		ExecutorService task = Executors.newSingleThreadExecutor();
		task.execute(this); 
		// Lets the executor's single thread end once run returns; no further tasks are accepted.
		task.shutdown();
	}
	
	public void run() {
		JakartaFtpWrapper ftp;
		int nFullSends  = 0;
		int nThumbSends = 0;
		int nSends      = 0;
		long startTime;
		long elapsedTime;
		// Minimum time per file: if a send finishes sooner, the loop sleeps for the remainder.
		long defaultDelay = ftpClientConfiguration.getSendDelay();
		
		String strLocalFileName = null;
		String strRemoteFileName;
		int nWalkers = 0; //Each directory walker of the camera queues one QUIT when it is done
		// Example: only the JPG and thumbnail paths set gives nWalkers = 2, so run waits for two
		// QUIT entries.
		for(String path : new String[] {cameraConfiguration.getFullsizeJpgImagePath(), cameraConfiguration.getFullsizeBmpImagePath(),
				cameraConfiguration.getThumbnailImagePath(), cameraConfiguration.getXmlFilePath()}) {
			if(path != null) {
				nWalkers++;
			}
		}
		try {
			
			ftp = new JakartaFtpWrapper();

			logger.debugMessage((String.format("FTP: User " + cameraConfiguration.getName() + " Connecting to "+ ftpClientConfiguration.getFtpServer() + " Port " + ftpClientConfiguration.getFtpPort())));

			// Up to 50 login attempts; a false result retries at once, while an exception waits
			// 500 ms first.
			for(int i = 0; i < 50; i++) {
				try {
						if (!ftp.connectAndLogin(ftpClientConfiguration.getFtpServer(), 
												 ftpClientConfiguration.getFtpPort(), 
												 cameraConfiguration.getName(), 
												 cameraConfiguration.getPassword())) {
							continue;
						} else {
							logger.debugMessage((String.format("FTP: User " + cameraConfiguration.getName() + 
												" Connected to " + ftpClientConfiguration.getFtpServer() + 
												 " Port " + ftpClientConfiguration.getFtpPort())));
							bConnectionFailed = false;
						}
						break;
				} catch (Exception ex) {
						try {
							Thread.sleep(500);
							logger.debugMessage((String.format("FTP: User " + cameraConfiguration.getName() + " Connecting to "+ ftpClientConfiguration.getFtpServer() + " Port " + ftpClientConfiguration.getFtpPort())));
						} catch (Exception e) {}
				}
			}
			
			if(bConnectionFailed) {
				logger.debugMessage((String.format("FTP: User " + cameraConfiguration.getName() + " COULD NOT CONNECT to "+ ftpClientConfiguration.getFtpServer() + " Port " + ftpClientConfiguration.getFtpPort())));
				// Done under the same monitor QueueFtpSend checks, so a producer sees null and
				// returns -1 instead of blocking on a full queue nobody drains.
				synchronized(this) {
					queueRemote.clear();
					queueRemote = null;
					queueLocal.clear();
					queueLocal = null;
				}
				logger.debugMessage(String.format("End %s.", getClass()));
				setRunning(false);
				return;
			}	
						
			// Binary mode keeps image bytes unaltered; passive mode has the client open the data
			// connections.
			ftp.binary();
			ftp.pasv();
			
			while(true) {
				startTime = System.currentTimeMillis();
					// Blocks until a producer queues a file; the local name is taken first because
					// QueueFtpSend puts the remote name first, so its partner is already waiting.
					strLocalFileName = queueLocal.take();
	
					// Walkers queue the same QUIT string as both local and remote name, so the
					// remote queue also needs one take per QUIT.
					if(strLocalFileName.contains("QUIT ")) {
						logger.debugMessage(String.format("FTP: User %s %s", cameraConfiguration.getName(), strLocalFileName));
						
						// With nWalkers = 2 the first QUIT leaves 1 and continues; the second
						// leaves 0 and ends the session.
						if(--nWalkers < 1) {
							ftp.logout();
							ftp.disconnect();
							ftp = null;
							break;
						}
						
						/*
						 * If a quit is in the queue then get corresponding remote name out of queue
						*/
						strRemoteFileName = queueRemote.take();
						continue;
					} else {
						strRemoteFileName = queueRemote.take();
					}
	
					// This branch is chosen by the FTP client configuration's conversion; the
					// later ones by the camera configuration's.
					if(ftpClientConfiguration.getConversion() == ImageConversionTypes.ASI) {
						String newFileName = null;
						// Splits on dots and underscores: "a_b_c_12345678.jpg" gives a, b, c,
						// 12345678, jpg.
						String tokens[] = strRemoteFileName.split("\\.|_");
						//tokens[1] and tokens[2] are carried into the new name
						//tokens[3] is a sequence ID
						//tokens[4] is the extension
						if(tokens.length >= 5) { //Its a packaged name
							//Keep the last 4 digits of a sequence ID of 8 or more digits
					    	String seqId = null;
					    	int digitsNdx = tokens[3].length() - 4;
					    	// digitsNdx >= 4 means an ID of at least 8 digits: "12345678" gives
					    	// "5678", while a 7-digit ID is kept whole.
					    	if(digitsNdx >= 4) {
					    		seqId = tokens[3].substring(digitsNdx);	
					    	} else {
					    		seqId = tokens[3];
					    	}    	
					    	//Tunnel name first
							newFileName = String.format("%s_%s_%s_%s_%s%s", 
									ftpClientConfiguration.getTunnel(), 
									cameraConfiguration.getName(), 
									seqId, 
									tokens[1], 
									tokens[2],
									ftpClientConfiguration.getSuffix());
						} else {
							// Names that do not split into five parts only have their extension
							// swapped for the suffix.
							newFileName = strRemoteFileName.replace(".jpg", ftpClientConfiguration.getSuffix());
							newFileName = newFileName.replace(".JPG", ftpClientConfiguration.getSuffix());
						}
						strRemoteFileName = newFileName;
						// The JPEG is decoded and re-encoded as BMP in memory, then uploaded from
						// that byte stream; the local file is untouched.
						image = imgUtil.convertJpgFileToBufferedImage(strLocalFileName, reader);
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						ImageIO.write(image, "bmp", os);
						InputStream is = new ByteArrayInputStream(os.toByteArray());
						ftp.uploadFile(is, strRemoteFileName);
					} else if( cameraConfiguration.getConversion() == ImageConversionTypes.IPCAM_TXT_X2 ||
							   cameraConfiguration.getConversion() == ImageConversionTypes.IPCAM_TXT) {
							   //A *.jpg is sent as <tunnel>_<t1>_<t2>000_<seq>.jpg, followed by
							   //<tunnel>_<t1>_<t2>002_<seq>.txt holding "<seq>;<tunnel>_<t1>_<t2>_<seq>;TRUE".
							   //IPCAM_TXT_X2 first sends <tunnel>_<t1>_<t2>001_<seq>.txt holding the sequence number.
							   
						       //Files other than *.jpg are uploaded unchanged.
		 				if(strLocalFileName.endsWith(".jpg") || strLocalFileName.endsWith(".JPG")) {
		 					String txtFileOne = null;
		 					String txtFileTwo =	null;
		 					String seqId = null;
		 					String strRename = null;
		 					// Example: remote "T_b_c_12345678.jpg" with tunnel "X" gives seqId
		 					// "45678", upload "X_b_c000_45678.jpg", text files
		 					// "X_b_c001_00045678.txt" and "X_b_c002_00045678.txt", and rename
		 					// content "45678;X_b_c_00045678;TRUE".
		 					String[] tokens = strRemoteFileName.split("\\.|_");
		 					if(tokens.length >= 5) { //It is a properly packaged name
		 						String tunnelId = ftpClientConfiguration.getTunnel();
		 						// Without a configured tunnel, the first token of the name stands
		 						// in as tunnel ID.
		 						if(tunnelId == null) {
		 							tunnelId = tokens[0];
		 						}
		 						if(tokens[3].length() >= 8) {
		 							//Drop the first three digits of a long sequence ID
		 							seqId = tokens[3].substring(3);  
		 						} else {
		 							seqId = tokens[3];    								
		 						}
		 								
		 						// A non-numeric sequence ID throws NumberFormatException here,
		 						// which the outer catch turns into the end of the send loop.
		 						Integer nSeqId = Integer.parseInt(seqId);
		 						txtFileOne = String.format("%s_%s_%s001_%08d.txt",  tunnelId, tokens[1], tokens[2], nSeqId);
		 						txtFileTwo = String.format("%s_%s_%s002_%08d.txt",  tunnelId, tokens[1], tokens[2], nSeqId);
		 						strRemoteFileName = String.format("%s_%s_%s000_%s.jpg",  tunnelId, tokens[1], tokens[2], seqId);
			 					strRename  = String.format("%s;%s_%s_%s_%08d;TRUE", nSeqId, tunnelId, tokens[1], tokens[2], nSeqId);	              				
		 					}

		 					// All three are set only for a packaged name; otherwise the file goes
		 					// up under its queued name.
		 					if(txtFileOne != null && txtFileTwo != null && seqId != null) {
		 						if(cameraConfiguration.getConversion() == ImageConversionTypes.IPCAM_TXT_X2) { //Put the sequenceID
		 							// Parsing and reformatting drops leading zeros, e.g. "00123"
		 							// becomes "123".
		 							seqId = String.format("%d", Integer.parseInt(seqId));
		 							ftp.uploadFile(seqId.getBytes(), txtFileOne);
		 						}
		 						ftp.uploadFile(strLocalFileName, strRemoteFileName);
		 						//Wait the configured delay before sending the rename file
		 						try {
		 							Thread.sleep(cameraConfiguration.getConversionDelay());
		 						} catch (Exception e) {}
		 						ftp.uploadFile(strRename.getBytes(), txtFileTwo);	              			
		 					} else {
		 						ftp.uploadFile(strLocalFileName, strRemoteFileName);
		 					}
		 				} else {
		 					ftp.uploadFile(strLocalFileName, strRemoteFileName);
		 				}
					} else if(cameraConfiguration.getConversion() == ImageConversionTypes.IPCAM_UDS ) {
						   //Only *.jpg files are sent
		 				  if(strLocalFileName.endsWith(".jpg") || strLocalFileName.endsWith(".JPG")) {
		 					 String renameFullFile = null;
		 					 String renameThumbFile = null;
		 					 
		 					 // Example: "T_b_c_12345678.jpg" with no tunnel configured uploads as
		 					 // "T_b_c000_45678.jpg" and requests copies "T_b_c_12345678.jpg" and
		 					 // "T_b_c_12345678_3.jpg"; the copy names keep the full sequence ID.
		 					 String[] tokens = strRemoteFileName.split("\\.|_");
		 					 if(tokens.length >= 5) {
		 						 String tunnelId = ftpClientConfiguration.getTunnel();
		 						 if(tunnelId == null) {
		 							 tunnelId = tokens[0];
		 						 }
		 						 String seqId = null;
		 						 if(tokens[3].length() >= 8) {
		 							 //Strip first three digits of a long sequence ID
		 							 seqId = tokens[3].substring(3);
		 						 } else { //Use full sequence Id
		 							 seqId = tokens[3];
		 						 }
		 						 strRemoteFileName = String.format("%s_%s_%s000_%s.jpg", 
		 								 				tunnelId, tokens[1], tokens[2], seqId);
		 						 
		 						//Create the name for the full file
		 						 renameFullFile = String.format("%s_%s_%s_%s.jpg", 
		 								 tunnelId, tokens[1], tokens[2], tokens[3]);
		 						 //Create a name for the thumb nail file
		 						 renameThumbFile= String.format("%s_%s_%s_%s_3.jpg",
		 								 				tunnelId, tokens[1], tokens[2], tokens[3]); 
		 					 }
		 					 ftp.uploadFile(strLocalFileName, strRemoteFileName);
		 					   							
		 					// Copy requests are sent only when the name was packaged; the delay
		 					// comes between the upload and the requests.
		 					if(renameFullFile != null) {
		 						//XML commands to copy the uploaded file to the 'full' and 'thumb' subdirectories
		 						try {
		 								Thread.sleep(cameraConfiguration.getConversionDelay());
		 						} catch (Exception e) {}
		 						String sendString = String.format("<cpreq><userid>%s</userid><src>%s</src><dst>%s</dst><subdir>full</subdir></cpreq>", cameraConfiguration.getName(), strRemoteFileName, renameFullFile);
		 						imageServerHelperClient.queueEntry(true, sendString);
		 						sendString =  String.format("<cpreq><userid>%s</userid><src>%s</src><dst>%s</dst><subdir>thumb</subdir></cpreq>", cameraConfiguration.getName(), strRemoteFileName, renameThumbFile);
		 						imageServerHelperClient.queueEntry(true, sendString);
		 					}        					
		 				}
					} else {
	   					ftp.uploadFile(strLocalFileName, strRemoteFileName);
					}
					// Counted for each non-QUIT pair taken, including IPCAM_UDS entries that were
					// not *.jpg and so were not uploaded.
					nSends++;
					String tmp = strLocalFileName.toLowerCase();
					// Full and thumbnail counts are classified only by a case-insensitive
					// substring of the local path.
					if(tmp.contains("full")) { 
						nFullSends++;
					} else if (tmp.contains("thumb")) {
						nThumbSends ++;
					}
					
					logger.debugMessage(String.format("FTP: User %s send file completed. Full count %d Thumb count %d Total: %d Sent: %s as %s", cameraConfiguration.getName(), nFullSends, nThumbSends, nSends, strLocalFileName, strRemoteFileName));
		            elapsedTime = System.currentTimeMillis() - startTime;
		            if(defaultDelay > elapsedTime) {
		            	Thread.sleep(defaultDelay - elapsedTime);
		            }          			
				}			
			
		} catch (Exception ie) {
			// Any exception from an upload, a conversion, a parse or a sleep lands here and ends
			// the send loop.
			logger.debugMessage(String.format("FTP: User %s Exception Sending: <%s>. Exception was: %s", cameraConfiguration.getName(), strLocalFileName, ie));
		}
		logger.debugMessage(String.format("End %s.", getClass()));
		setRunning(false);
	}
	
	/**
	 * Returns 0 once the pair is queued, or -1 if the client failed to connect or queueing threw;
	 * it blocks while the queues are full.
	 */
	public int QueueFtpSend(String strLocalFileName, String strRemoteFileName){
		synchronized (this) {
			if(queueRemote == null) {
				return (-1);
			}
		}
		try {
			// RENAME replaces the first token of a packaged remote name with the configured tunnel
			// ID before queueing.
			if(ftpClientConfiguration.getConversion() == ImageConversionTypes.RENAME) {
				
				String tokens[] = strRemoteFileName.split("\\.|_");
				if(tokens.length >= 5) {
					strRemoteFileName = strRemoteFileName.replaceFirst(tokens[0], ftpClientConfiguration.getTunnel()); //105_in_20110211100343_13882772_321002.txt                	
				}
			}			
			logger.debugMessage(String.format("FTP: User %s Queueing: <%s> As: <%s>", cameraConfiguration.getName(), strLocalFileName, strRemoteFileName));

			synchronized (queueLock) { //Keep each remote/local pair together when walkers queue at once
				// Remote first, so by the time run's take on queueLocal returns, the matching
				// remote name is already queued.
				queueRemote.put(strRemoteFileName);
				queueLocal.put(strLocalFileName);
			}
			return (0);
		} catch (Exception ie) {
			logger.debugMessage("FTP: User " + cameraConfiguration.getName() + " Port " + ftpClientConfiguration.getFtpPort() + " QueueFile Exception " + ie);
			return (-1);
		}
	} 
	
	/**
	 * Reads true before and during run and false once run has finished.
	 */
	public Boolean getRunning() {
			return running;
		}
	
	public void setRunning(Boolean running) {
		this.running = running;
	}
}
