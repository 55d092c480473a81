package com.galrivio.utility;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * This class provides a set of utilities that can be
 * used to:
 * 		Convert jpeg images to/from painted bitmaps
 * 		Convert painted bitmaps to/from bitmap file format bytes
 * 		Convert jpeg images to/from jpeg file format bytes
 * 		Dump various image formats to files/streams
 *
 */

public class ImageUtilities {

	
	/**
	 * This class is used to hold a writer and its write parameters
	 * for converting between jpeg's and bufferedimages.
	 * The methods which use it follow
	 */
	public class JpegWriter
	{
		private ImageWriteParam iwp = null;
		private ImageWriter writer = null;
		
		/**
		 * This is an inner class, so it needs an ImageUtilities instance. The constructor throws
		 * NoSuchElementException if no JPEG writer is registered. Quality runs from 0.0 to 1.0.
		 */
		public JpegWriter(float quality)
		{
			//search for valid writer types
			Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
			
			writer = (ImageWriter)iter.next();  //get first available ImageWriter
			
			iwp = writer.getDefaultWriteParam(); //get the default write param.
			
			// Explicit mode must be set first, otherwise setCompressionQuality throws
			// IllegalStateException.
			iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); //define compression mode
			iwp.setCompressionQuality(quality);
		}
		
		/**
		 * Takes effect on the next write, since the same param object is passed every time.
		 */
		public void setCompressionQuality(float quality)
		{
			iwp.setCompressionQuality(quality);
		}
		
		public ImageWriter getImageWriter()
		{
			return writer;
		}
		
		public ImageWriteParam getImageWriteParam()
		{
			return iwp;
		}

	}
	
	/**
	 * This class is used to hold a imagereader
	 * for converting between jpeg's and bufferedimages.
	 * The methods which use it follow
	 */
	public class JpegReader
	{
		private ImageReader reader = null;

		public JpegReader()
		{
			//search for valid reader types
			Iterator iter = ImageIO.getImageReadersByFormatName("jpeg");
			
			// Throws NoSuchElementException if no JPEG reader is registered.
			reader = (ImageReader)iter.next();  //get first available ImageReader
		}			
		
		public JpegReader(ImageWriter writer)
		{
			// Takes the reader from the same plugin as the writer; the result is null if that
			// plugin has none.
			reader = ImageIO.getImageReader(writer);
		}
		
		public ImageReader getImageReader()
		{
			return reader;
		}
	}
	
	//instantiates a JpegReader object matching the given writer
	public JpegReader getJpegReader(JpegWriter jpgWriter)
	{
		return new JpegReader(jpgWriter.getImageWriter());
		
	}

	//instantiates a JpegReader object
	public JpegReader getJpegReader()
	{
		return new JpegReader();
		
	}
	
	//instantiates a JpegWriter object
	public JpegWriter getJpegWriter(float quality)
	{
		return new JpegWriter(quality);
		
	}

	//Converts a jpeg file into a bufferedImage
	public BufferedImage convertJpgFileToBufferedImage(String fileName, JpegReader reader) throws Exception
	{
		File jpgFile = new File(fileName);				
		// ImageIO picks the decoder from the file content, not the extension, and returns null
		// when no reader recognizes it.
		return ImageIO.read(jpgFile);
		
	}

	//Converts a bufferedImage into a bitmap stream and returns the byte array
	public byte[] convertBufferedImageToBitmapBytes(BufferedImage image) throws Exception
	{
		//create scratch pad stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		//write in BMP format
		ImageIO.write(image, "bmp", baos);
		// ImageIO.write returns false without throwing when no BMP writer accepts the image type,
		// so the array can come back empty.
		baos.flush();
		
		//cast contents to byte array
		byte[] imageInByte = baos.toByteArray();
		baos.close();

		return imageInByte;
	}

		
	//converts a bufferedImage into a jpeg byte array
	public byte[] convertBufferedImageToJpegBytes(BufferedImage image, JpegWriter jpgWriter) throws Exception
	{
		 ByteArrayOutputStream data = new ByteArrayOutputStream();
		    
	     ImageOutputStream ios = ImageIO.createImageOutputStream(data);
	     jpgWriter.getImageWriter().setOutput(ios);
	     // No stream metadata, thumbnails or image metadata are written; the param carries the
	     // quality. setOutput repoints the shared writer, so one JpegWriter must not be used by
	     // two threads at once.
	     jpgWriter.getImageWriter().write(null, new IIOImage(image, null, null), jpgWriter.getImageWriteParam());
	     ios.flush();
	     ios.close();

	     // The stream is closed first so everything it buffered has reached data.
	     return data.toByteArray();
	}

	//converts a bufferedimage into a jpeg file
	public int convertBufferedImageToJpegFile(BufferedImage image, JpegWriter jpgWriter, String jpgFileName) throws Exception
	{
		File file = new File(jpgFileName);
	     ImageOutputStream ios = ImageIO.createImageOutputStream(file);
	     try {
	    	 jpgWriter.getImageWriter().setOutput(ios);
	    	 jpgWriter.getImageWriter().write(null, new IIOImage(image, null, null), jpgWriter.getImageWriteParam());
	    	 ios.flush();
	     } finally {
	    	 ios.close();
	     }

		// Always returns 0; failures surface as exceptions.
		return 0;
	}

	//Converts a bitmap file into a series of bytes that can be used to write a bitmap
	public byte[] convertBmpFileToBmpBytes(String bmpFileName) throws Exception
	{
		byte [] bitmapBytes = null;
		//get total number of bytes for file
		File fd = new File(bmpFileName);
		// length() gives 0 for a missing file, which then fails at the FileInputStream. The int
		// cast needs the file to stay under 2^31 bytes.
		long nBytes = fd.length();

		//read all bytes of file into an array
		bitmapBytes = new byte[(int)nBytes];  //allocate space, cast from long to int
		FileInputStream fs = new FileInputStream(bmpFileName);
		try {
			// readFully keeps reading until the array is full and throws EOFException if the file
			// ends sooner.
			new DataInputStream(fs).readFully(bitmapBytes,0,(int)nBytes);
		} finally {
			fs.close();
		}
		
		return bitmapBytes;
	}

	//convert a buffer of bitmap file bytes to a buffered image
	public BufferedImage convertBmpBytesToBufferedImage(byte[] bitmapBytes) throws Exception
	{
		//convert to a bufferedImage
		InputStream in = new ByteArrayInputStream(bitmapBytes);
		// Returns null when the bytes are in no format a registered reader recognizes.
		BufferedImage bImageFromConvert = ImageIO.read(in);
		
		return bImageFromConvert;
	}

	//Writes a byte array to a file
	public void writeBytesToFile(byte[] byteArray, String filename) throws Exception
	{
		File fd = new File(filename);
		// An existing file is truncated and overwritten.
		FileOutputStream ios = new FileOutputStream(fd);
		try {
			ios.write(byteArray);
			ios.flush();
		} finally {
			ios.close();
		}
	}
	
	//shows info for a buffer of bytes that are purported to be a  bitmap file.
	/**
	-----BITMAP HEADER FORMAT-----
	byte						byte
	offset	count	type	name	offset
	from						from
	start						start
	of						of
	file						header

	BITMAPFILEHEADER
	0	2	WORD	bfType ='BM'		0
	2	4	DWORD	bfSize				2
	6	2	WORD	bfReserved1	0
	8	2	WORD	bfReserved2	0
	10	4	DWORD	bfOffBits			10

	BITMAPINFOHEADER
	14	4	DWORD	biSize				0
	18	4	LONG	biWidth			4
	22	4	LONG	biHeight				8
	26	2	WORD	biPlanes			12
	28	2	WORD	biBitCount	14
	30	4	DWORD	biCompression		16
	34	4	DWORD	biSizeImage			20
	38	4	LONG	biXPixPerMeter 	24
	42	4	LONG	biYPixPerMeter 	28
	46	4	DWORD	biUsedClrs			32
	50	4	DWORD	biImpColors		36
	 */
	public int showBitmapInfo(byte[] bitmapBytes)
	{
		//make sure buffer length at least covers a header
		if(bitmapBytes.length < 54)
		{
			// 54 is the 14-byte file header plus the 40-byte info header. Only these bytes are
			// read and the 'BM' tag is not checked. The method returns -1 below this length and 0
			// otherwise.
			System.out.printf("Invalid bitmap passed to showBitmapInfo(byte[] bitmapBytes) min lenght %d actual length %d\n",54,bitmapBytes.length );
			return -1;
		}
		
		
		
		//offset into bitmap array
		int nOffset = 0;
		
		//dump the header
		System.out.println("Bitmap File Header Data:");
		int nMaxOffset = ImageUtilities.BITMAPFILEHEADERLEN;
		// Rows hold 16 bytes and stop at nMaxOffset, so each header starts on its own row. The 14
		// bytes take one row, and the 40 take three (16+16+8).
		for(int j = 0 ; j < 3 && nOffset < nMaxOffset; j++)  //ensure we dump no more than is appropriate (14 bytes)
		{
			for(int i = 0; i < 16 && nOffset < nMaxOffset; i++, nOffset++)
			{
				// %x on a byte prints it unsigned, so 0xFF shows as ff rather than as a negative
				// value.
				System.out.printf("%2x ",bitmapBytes[nOffset]);
			}
			System.out.println("");
		}
		
		System.out.println("Bitmap Info Header Data:");
		//dump the infoheader
		nMaxOffset = nOffset + ImageUtilities.BITMAPINFOHEADERLEN;
		for(int j = 0 ; j < 3 && nOffset < nMaxOffset; j++) //ensure we dump no more than is appropriate (40 bytes)
		{
			for(int i = 0; i < 16 && nOffset < nMaxOffset; i++, nOffset++)
			{
				System.out.printf("%2x ",bitmapBytes[nOffset]);
			}
			System.out.println("");
		}
		
		//calculate some fields so they can examined in more detail
		int nsize = (bitmapBytes[5] & 0xff ) << 24 | (bitmapBytes[4] & 0xff ) << 16 | (bitmapBytes[3] & 0xff ) << 8 | (bitmapBytes[2] & 0xff ); 
		System.out.println("File type is :" + (char)bitmapBytes[0] + (char)bitmapBytes[1]);
		System.out.println("Size of file is :" + nsize);				
		
		int nbisize = (bitmapBytes[17] & 0xff ) << 24 | (bitmapBytes[16] & 0xff ) << 16 | (bitmapBytes[15] & 0xff ) << 8 | (bitmapBytes[14] & 0xff ); 
		System.out.println("Size of bitmapinfoheader is :" + nbisize);

		// The top byte shifts into the sign bit, so a negative stored width or height comes out
		// negative.
		int nwidth = (bitmapBytes[21] & 0xff ) << 24 | (bitmapBytes[20] & 0xff ) << 16 | (bitmapBytes[19] & 0xff ) << 8 | (bitmapBytes[18] & 0xff ); 
		System.out.println("Width is :" + nwidth);

		int nheight = (bitmapBytes[25] & 0xff ) << 24 | (bitmapBytes[24] & 0xff ) << 16 | (bitmapBytes[23] & 0xff ) << 8 | (bitmapBytes[22] & 0xff ); 
		System.out.println("Height is :" + nheight);

		int nplanes = (bitmapBytes[27] & 0xff ) << 8 | (bitmapBytes[26] & 0xff ) ; 
		System.out.println("Planes is :" + nplanes);

		int nbitcount = (bitmapBytes[29] & 0xff ) << 8 | (bitmapBytes[28] & 0xff ); 
		System.out.println("BitCount is :" + nbitcount);

		int ncompression = (bitmapBytes[33] & 0xff ) << 24 | (bitmapBytes[32] & 0xff ) << 16 | (bitmapBytes[31] & 0xff ) << 8 | (bitmapBytes[30] & 0xff ); 
		System.out.println("Compression is :" + ncompression);

		int nsizeimage = (bitmapBytes[37] & 0xff ) << 24 | (bitmapBytes[36] & 0xff ) << 16 | (bitmapBytes[35] & 0xff ) << 8 | (bitmapBytes[34] & 0xff ); 
		System.out.println("SizeImage is :" + nsizeimage);

		int nxpm = (bitmapBytes[41] & 0xff ) << 24 | (bitmapBytes[40] & 0xff ) << 16 | (bitmapBytes[39] & 0xff ) << 8 | (bitmapBytes[38] & 0xff ); 
		System.out.println("X-Pixels per meter is :" + nxpm);

		int nypm = (bitmapBytes[45] & 0xff ) << 24 | (bitmapBytes[44] & 0xff ) << 16 | (bitmapBytes[43] & 0xff ) << 8 | (bitmapBytes[42] & 0xff ); 
		System.out.println("Y-Pixels per meter is :" + nypm);

		int nclrused = (bitmapBytes[49] & 0xff ) << 24 | (bitmapBytes[48] & 0xff ) << 16 | (bitmapBytes[47] & 0xff ) << 8 | (bitmapBytes[46] & 0xff ); 
		System.out.println("Colors used are :" + nclrused);

		int nclrimp = (bitmapBytes[53] & 0xff ) << 24 | (bitmapBytes[52] & 0xff ) << 16 | (bitmapBytes[51] & 0xff ) << 8 | (bitmapBytes[50] & 0xff ); 
		System.out.println("Colors important are :" + nclrimp);

		// Palette size is worked out only for 8-bit images.
		if(nbitcount == 8)
		{
			int nNumColors = 0;
			
			//calc the number of colors
			if(nclrused > 0)
			{
				nNumColors = nclrused;
			}
			else
			{
				// A zero colors-used count means a full palette: 1 << 8 = 256 entries.
				nNumColors = 1 << nbitcount;
			}
			
			System.out.println("The number of Colors is: " + nNumColors);

			
		}

		return 0;
	}
	
	//bitmap file header info
	public final static int BITMAPFILEHEADERLEN = 14;
	
	//bitmap info header info
	public final static int BITMAPINFOHEADERLEN = 40;
	
}
