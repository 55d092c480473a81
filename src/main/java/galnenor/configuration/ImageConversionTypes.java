/*
 * Names the image conversion modes a camera configuration can select.
 */
package galnenor.configuration;

public enum ImageConversionTypes {NONE, ASI, RENAME, IPCAM_UDS, IPCAM_TXT_X2, IPCAM_TXT};
