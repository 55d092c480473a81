/*
 * Holds the settings for an FTP image sender: send timing, the FTP and XML server endpoints, one
 * global image conversion mode with its tunnel and suffix options, a list of send command strings
 * and per-camera settings. The constructor sets defaults, and loadConfigurationFile overrides only
 * the values present in an XML file read with Apache Commons Configuration, so anything the file
 * omits keeps its default. That call also rebuilds the camera list, which stays null until it runs
 * or the setter is used. showFormat only prints a sample file to standard output and touches no
 * field.
 */
package galnenor.configuration;

import galnenor.utility.SharedLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.XMLConfiguration;

public class FtpClientConfiguration {
	/**
	 * Used only to report the exception message when loading fails.
	 */
	private SharedLogger logger;
	private int sendDelay;
	private int maxImagesPerCamera;
	private String ftpServer;
	private int ftpPort;

	private String xmlServer;
	private int xmlPort;

	/**
	 * Replaced with a fresh list on every loadConfigurationFile call, so cameras from an earlier
	 * load never carry over.
	 */
	private List<CameraConfiguration> cameraConfigurationList;

	/**
	 * Overwritten only when the file has a conversion.type entry; a file without one keeps the
	 * current mode.
	 */
	private ImageConversionTypes conversion = ImageConversionTypes.NONE;
	private String tunnel = null;
	/**
	 * Only read from the file under ASI conversion; any other mode keeps this suffix.
	 */
	private String suffix = "_08.bmp";
	/**
	 * One entry per sending.command_list.command element in file order; stays null when the file
	 * has none.
	 */
	private String[] sendStrings;
	
	public FtpClientConfiguration(SharedLogger logger) {
		this.logger = logger;
		
		sendDelay = 200;
		maxImagesPerCamera = 99999999;
		ftpServer = "127.0.0.1";
		ftpPort = 2021;

		xmlServer = "127.0.0.1";
		xmlPort = 2023;
	}

	public int getSendDelay() {
		return sendDelay;
	}

	public void setSendDelay(int sendDelay) {
		this.sendDelay = sendDelay;
	}

	public int getMaxImagesPerCamera() {
		return maxImagesPerCamera;
	}

	public void setMaxImagesPerCamera(int maxImagesPerCamera) {
		this.maxImagesPerCamera = maxImagesPerCamera;
	}

	public List<CameraConfiguration> getCameraConfigurationList() {
		return cameraConfigurationList;
	}

	public void setCameraConfigurationList(
			List<CameraConfiguration> cameraConfigurationList) {
		this.cameraConfigurationList = cameraConfigurationList;
	}

	/**
	 * Prints a template config file so a user can redirect the output to a file and edit it.
	 */
	public void showFormat() {
		System.out
				.println("ConfigurationFile.xml File Format: (pipe output to a file if a template is needed)");
		System.out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
		System.out.println("<config> ");
		System.out.println("\t<sending>");
		System.out.println("            <sendDelay>30</sendDelay>");
		System.out
				.println("            <maxImagesPerCamera>99999</maxImagesPerCamera>");
		System.out.println("            <ftpServer>127.0.0.1</ftpServer>");
		System.out.println("            <ftpPort>2021</ftpPort>");
		System.out.println("\t</sending>");
		System.out.println("\t<camera>");
		System.out.println("\t\t<name>TOP</name>");
		System.out.println("\t\t<password>changeme</password>");
		System.out
				.println("\t\t<fullsizeImagePath>D:/Images/Full/TOP</fullsizeImagePath>");
		System.out.println("\t\t<bmpImagePath>D:/Images/Full/TOP</bmpImagePath>");
		System.out
				.println("\t\t<xmlFilePath>D:/Images/Full/TOP</xmlFilePath>");
		System.out
				.println("\t\t<thumbnailImagePath>D:/Images/Thumb/TOP</thumbnailImagePath>");
		System.out.println("\t</camera>");
		System.out.println("\t<camera>");
		System.out.println("\t\t<name>IPCAM</name>");
		System.out.println("\t\t<password>changeme</password>");
		System.out.println("           <conversion>IPCAM_UDS</conversion>");
		System.out.println("\t\t<fullsizeImagePath>D:/Images/Full/LF</fullsizeImagePath>");
		System.out.println("\t\t<bmpImagePath>D:/Images/Full/TOP</bmpImagePath>");
		System.out.println("\t\t<xmlFilePath>D:/Images/Full/LF</xmlFilePath>");
		System.out.println("\t\t<thumbnailImagePath>D:/Images/Thumb/LF</thumbnailImagePath>");
		System.out
				.println("\t</camera>");
		System.out.println("</config> ");
		System.out.println("");
		// The conversion blocks below are printed as samples only and are not part of the config
		// element printed above.
		System.out.println("Optional image conversion types:");
		System.out.println("\t<conversion>");
		System.out.println("            <type>IPCAM_UDS</type>");
		System.out.println("            <xmlServer>127.0.0.1</xmlServer>");
		System.out.println("            <xmlPort>2023</xmlPort>");
		System.out.println("\t</conversion>");
		System.out.println("\t<conversion>");
		System.out.println("            <type>IPCAM_UDS</type>");
		System.out.println("            <xmlServer>127.0.0.1</xmlServer>");
		System.out.println("            <xmlPort>2023</xmlPort>");
		System.out.println("\t</conversion>");
		System.out.println("\t<conversion>");
		System.out.println("            <type>RENAME</type>");
		System.out.println("            <tunnel>PS02CT1</tunnel>");
		System.out.println("\t</conversion>");
	}

	/**
	 * Returns the number of cameras loaded, or 0 on any exception. A file with no camera names
	 * also returns 0, so a caller cannot tell the two apart from the result alone.
	 */
	public int loadConfigurationFile(String configFile) {
		// Reset before the try block, so after a failed load the list is empty or holds only the
		// cameras read before the failure.
		cameraConfigurationList = new ArrayList<CameraConfiguration>();

		try {
			// Loads and parses the file here; a missing or malformed file throws, and the catch
			// below returns 0 before any setting changes.
			XMLConfiguration config = new XMLConfiguration(configFile);
			String sendDelayString = config.getString("sending.sendDelay");
			if (sendDelayString != null) {
				// A non-numeric value throws NumberFormatException, which skips every setting
				// after this one but keeps those already applied.
				setSendDelay(Integer.parseInt(sendDelayString));
			}
			String maxImagesPerCameraString = config
					.getString("sending.maxImagesPerCamera");
			if (maxImagesPerCameraString != null) {
				setMaxImagesPerCamera(Integer
						.parseInt(maxImagesPerCameraString));
			}
			String ftpServerString = config.getString("sending.ftpServer");
			if (ftpServerString != null) {
				setFtpServer(ftpServerString);
			}
			String ftpPortString = config.getString("sending.ftpPort");
			if (ftpPortString != null) {
				setFtpPort(Integer.parseInt(ftpPortString));
			}
			
			// When several conversion elements exist, getString returns the first value, so only
			// the first block's type decides the mode.
			String conversionType = config.getString("conversion.type");
			if(conversionType != null) {
				// ASI and RENAME are matched as substrings but IPCAM_UDS must match exactly, and
				// ASI is tested first; for example, "RENAME_ASI" selects ASI. Any other non-null
				// type falls through to NONE.
				if(conversionType.contains("ASI")) {
					setConversion(ImageConversionTypes.ASI);
					String tunnelName = config.getString("conversion.tunnel");
					if (tunnelName != null) {
						setTunnel(tunnelName);
					}
					String fileExtension = config.getString("conversion.suffix");
					if (fileExtension  != null) {
						setSuffix(fileExtension);
					}
				}
				else if(conversionType.contains("RENAME")) {
					setConversion(ImageConversionTypes.RENAME);
					String tunnelName = config.getString("conversion.tunnel");
					if (tunnelName != null) {
						setTunnel(tunnelName);
					}
				}
				else if(conversionType.equals("IPCAM_UDS")) {
					// The XML server and port are read from the file only in this mode; other
					// modes keep the constructor defaults.
					setConversion(ImageConversionTypes.IPCAM_UDS);
					String server = config.getString("conversion.xmlServer");
					String port = config.getString("conversion.xmlPort");
					if (server != null) {
						setXmlServer(server);
					}
					if (port != null) {
						setXmlPort(Integer.parseInt(port));
					}
					
					String tunnelName = config.getString("conversion.tunnel");
					if (tunnelName != null) {
						setTunnel(tunnelName);
					}
				}
				else {
					setConversion(ImageConversionTypes.NONE);
				}
			}
	        // getProperty returns a Collection when the key occurs more than once, a single value
	        // when it occurs once, and null when absent. For example, three command elements give
	        // a Collection of size 3, read back as command(0) to command(2).
	        Object sendListProp = config.getProperty("sending.command_list.command");
	        if (sendListProp instanceof Collection) 
	        {
	        	int commandCount = ((Collection)sendListProp).size();
	        	sendStrings = new String[commandCount];
				
				for(int i = 0; i< commandCount; i++) {
					// Indexed keys select the i-th command element; a null result leaves that
					// array slot null.
					String strTmp = config.getString(String.format("sending.command_list.command(%d)", i));
					if(strTmp != null) {
						sendStrings[i] = strTmp;
					}
				}
	        } else {
	        	// Covers the single-command case; when the key is absent, sendStrings keeps
	        	// whatever it held before this call.
	        	String strTmp = config.getString("sending.command_list.command");
	        	if(strTmp != null) {
	        		sendStrings = new String[1];
	        		sendStrings[0] = strTmp;
	        	}
	        }
			
	        // The camera count comes from the name elements; the same Collection-or-String rule as
	        // for commands decides which branch below runs.
	        Object prop = config.getProperty("camera.name");
	        if (prop instanceof Collection) 
	        {
	        	int nCameras = ((Collection)prop).size();
	        	for(int i = 0; i < nCameras; i++) {
	        		CameraConfiguration cameraConfig  = new CameraConfiguration();
	        		// camera(i) addresses the i-th camera element, so each property key below
	        		// reads from the same camera block.
	        		String strCamera = String.format("camera(%d)", i);
	        		String strTmp = strCamera + ".name";
	    			cameraConfig.setName(config.getString(strTmp));
	        		
	    			strTmp = strCamera + ".password";
	    			cameraConfig.setPassword(config.getString(strTmp));
	    			
	    			strTmp = strCamera + ".fullsizeImagePath";
	    			cameraConfig.setFullsizeJpgImagePath(config.getString(strTmp));

	    			strTmp = strCamera + ".bmpImagePath";
	    			cameraConfig.setFullsizeBmpImagePath(config.getString(strTmp));

	    			strTmp = strCamera + ".thumbnailImagePath";
	    			cameraConfig.setThumbnailImagePath(config.getString(strTmp));
	    			
	    			strTmp = strCamera + ".xmlFilePath";
	    			cameraConfig.setXmlFilePath(config.getString(strTmp));
	    			
	    			// Only three exact values are recognised here; any other text leaves the
	    			// CameraConfiguration's own conversion setting unchanged.
	    			strTmp = strCamera + ".conversion";
	    			strTmp = config.getString(strTmp);
	    			if (strTmp != null) {
	    				if( strTmp.equals("IPCAM_UDS") ) {
	    					cameraConfig.setConversion(ImageConversionTypes.IPCAM_UDS);
	    				}
	    				else if( strTmp.equals("IPCAM_TXT_X2") ) {
	    					cameraConfig.setConversion(ImageConversionTypes.IPCAM_TXT_X2);
	    				}
	    				else if( strTmp.equals("IPCAM_TXT") ) {
	    					cameraConfig.setConversion(ImageConversionTypes.IPCAM_TXT);
	    				}
	    			}
	    			// The delay is optional; a non-numeric value throws and ends the whole load,
	    			// dropping this camera and every later one.
	    			strTmp = strCamera + ".delay";
	    			strTmp = config.getString(strTmp);
	    			if (strTmp != null) {
	    				cameraConfig.setConversionDelay(Integer.parseInt(strTmp));
	    			}
	    
	    			// Added only after all its fields are read, so a camera that fails part-way is
	    			// never in the list.
	    			cameraConfigurationList.add(cameraConfig);
	        	}
	        } else if (prop instanceof String) 
	        {
        		CameraConfiguration cameraConfig  = new CameraConfiguration();
        		String strCamera = "camera";
        		String strTmp = strCamera + ".name";
    			cameraConfig.setName(config.getString(strTmp));
        		
    			strTmp = strCamera + ".password";
    			cameraConfig.setPassword(config.getString(strTmp));
    			
    			strTmp = strCamera + ".fullsizeImagePath";
    			cameraConfig.setFullsizeJpgImagePath(config.getString(strTmp));

    			strTmp = strCamera + ".bmpImagePath";
    			cameraConfig.setFullsizeBmpImagePath(config.getString(strTmp));

    			strTmp = strCamera + ".thumbnailImagePath";
    			cameraConfig.setThumbnailImagePath(config.getString(strTmp));
    			
    			strTmp = strCamera + ".xmlFilePath";
    			cameraConfig.setXmlFilePath(config.getString(strTmp));
    			
    			strTmp = strCamera + ".conversion";
    			strTmp = config.getString(strTmp);
    			if (strTmp != null) {
    				if( strTmp.equals("IPCAM_UDS") ) {
    					cameraConfig.setConversion(ImageConversionTypes.IPCAM_UDS);
    				}
    				else if( strTmp.equals("IPCAM_TXT_X2") ) {
    					cameraConfig.setConversion(ImageConversionTypes.IPCAM_TXT_X2);
    				}
    				else if( strTmp.equals("IPCAM_TXT") ) {
    					cameraConfig.setConversion(ImageConversionTypes.IPCAM_TXT);
    				}
    			}
    			strTmp = strCamera + ".delay";
    			strTmp = config.getString(strTmp);
    			if (strTmp != null) {
    				cameraConfig.setConversionDelay(Integer.parseInt(strTmp));
    			}
    
    			// The list then holds exactly one camera, and the method returns 1.
    			cameraConfigurationList.add(cameraConfig);
	        }
		} catch (Exception ex) {
			logger.debugMessage("FtpClientConfiguration Exception:");
			logger.debugMessage(ex.getMessage());
			return 0;
		}
		return cameraConfigurationList.size();
	}

	public String getFtpServer() {
		return ftpServer;
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = ftpServer;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}

	/**
	 * Global mode from conversion.type; each camera also carries its own conversion setting from
	 * its camera block.
	 */
	public ImageConversionTypes getConversion() {
		return conversion;
	}

	public String getTunnel() {
		return tunnel;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setConversion(ImageConversionTypes conversion) {
		this.conversion = conversion;
	}

	public void setTunnel(String tunnel) {
		this.tunnel = tunnel;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Reflects the file only when the global conversion is IPCAM_UDS; otherwise it stays at the
	 * constructor default unless set directly.
	 */
	public String getXmlServer() {
		return xmlServer;
	}

	public void setXmlServer(String xmlServer) {
		this.xmlServer = xmlServer;
	}

	public int getXmlPort() {
		return xmlPort;
	}

	public void setXmlPort(int xmlPort) {
		this.xmlPort = xmlPort;
	}
}
