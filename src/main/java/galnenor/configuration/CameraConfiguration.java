/*
 * Holds one camera's settings as a mutable bean: a name and password, paths for full-size JPG and
 * BMP images, a thumbnail and an XML file, plus the image conversion to apply and an integer
 * conversion delay. Nothing is validated, and each setter stores its argument exactly as given.
 */
package galnenor.configuration;

public class CameraConfiguration {
	private String	name;
	private String	password;
	private String	fullsizeJpgImagePath;
	private String	fullsizeBmpImagePath;
	private String	thumbnailImagePath;
	private String	xmlFilePath;

	/**
	 * Defaults to NONE, so a configuration that never calls setConversion selects no conversion.
	 */
	private ImageConversionTypes conversion = ImageConversionTypes.NONE;
	/**
	 * Defaults to 10; setConversionDelay accepts any int, including zero or negative values.
	 */
	private int conversionDelay = 10;

	/**
	 * All String fields, xmlFilePath included, start null, so the getters return null until set.
	 */
	public CameraConfiguration() {
		thumbnailImagePath = null;
		fullsizeJpgImagePath = null;
		fullsizeBmpImagePath = null;
		password = null;
		name = null;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getFullsizeJpgImagePath() {
		return fullsizeJpgImagePath;
	}
	public void setFullsizeJpgImagePath(String fullsizeImagePath) {
		this.fullsizeJpgImagePath = fullsizeImagePath;
	}
	public String getFullsizeBmpImagePath() {
		return fullsizeBmpImagePath;
	}
	public void setFullsizeBmpImagePath(String fullsizeBmpImagePath) {
		this.fullsizeBmpImagePath = fullsizeBmpImagePath;
	}
	public String getThumbnailImagePath() {
		return thumbnailImagePath;
	}
	public void setThumbnailImagePath(String thumbnailImagePath) {
		this.thumbnailImagePath = thumbnailImagePath;
	}
	public String getXmlFilePath() {
		return xmlFilePath;
	}
	public void setXmlFilePath(String xmlFilePath) {
		this.xmlFilePath = xmlFilePath;
	}
	public ImageConversionTypes getConversion() {
		return conversion;
	}
	public void setConversion(ImageConversionTypes conversion) {
		this.conversion = conversion;
	}
	public int getConversionDelay() {
		return conversionDelay;
	}
	public void setConversionDelay(int conversionDelay) {
		this.conversionDelay = conversionDelay;
	}
	
	
}
