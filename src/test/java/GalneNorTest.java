import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import galnenor.utility.SharedLogger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//Runs GalneNor.main in a child JVM, as a user does, against the stand-ins of stubs/
public class GalneNorTest {
	/**
	 * A file base name made of underscore-separated tokens. The expected names in the conversion
	 * tests are derived from it: for example, RENAME replaces the first token, so "105" becomes
	 * "PS02CT1".
	 */
	private static final String PACKAGED = "105_in_20110211100343_13882772";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stays null in tests that never call startStandIn, such as showsUsageWithoutAReadableConfig,
	 * so the null check in stopStandIn is needed.
	 */
	private FtpServerStandIn standIn = null;
	private int ftpPort;

	@After
	public void stopStandIn() throws Exception {
		if(standIn != null) {
			standIn.stop();
		}
	}

	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static String camera(String name, String password, String elements) {
		return String.format("<camera><name>%s</name><password>%s</password>%s</camera>", name, password, elements);
	}

	/**
	 * The caller's sending elements go inside <sending> after the fixed server and port. The body
	 * follows at <config> level and holds <conversion> and <camera> blocks. The file is encoded as
	 * ISO-8859-1 to match its XML declaration.
	 */
	private String writeConfig(String fileName, String sending, String body) throws IOException {
		File file = new File(folder.getRoot(), fileName);
		String xml = String.format("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><config><sending><sendDelay>0</sendDelay>"
				+ "<ftpServer>127.0.0.1</ftpServer><ftpPort>%d</ftpPort>%s</sending>%s</config>", ftpPort, sending, body);
		write(file, xml.getBytes("ISO-8859-1"));
		return file.getPath();
	}

	//Starts the stand-ins on a config with the given <sending> elements, <conversion> and <camera> blocks
	private String startStandIn(String sending, String body) throws Exception {
		ftpPort = freePort();
		String config = writeConfig("config.xml", sending, body);
		standIn = new FtpServerStandIn(config, new File(folder.getRoot(), "ftproot").getPath());
		return config;
	}

	/**
	 * Uses the same java executable and classpath as the test run. Stdout and stderr are merged
	 * into one file, so the returned text and the failure message show everything the child
	 * printed. Up to 120 s is allowed; destroyForcibly then makes sure a hung child does not
	 * outlive the test.
	 */
	private String runGalneNor(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("GalneNor");
		for (String arg : args) {
			command.add(arg);
		}
		File output = folder.newFile();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		process.destroyForcibly();
		String text = read(output);
		assertTrue("GalneNor did not end:\n" + text, ended);
		return text;
	}

	private static void write(File file, byte[] content) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(file);
		os.write(content);
		os.close();
	}

	private File image(String path, int width, int height) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	//A file whose content names it
	private File named(String path) throws IOException {
		File file = new File(folder.getRoot(), path);
		write(file, file.getName().getBytes("ISO-8859-1"));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	private File home(String camera) {
		return new File(folder.getRoot(), "ftproot/" + camera);
	}

	//Name to content of the files uploaded to a camera's home
	private Map<String, String> uploaded(String camera) throws IOException {
		Map<String, String> files = new TreeMap<String, String>();
		for (File file : home(camera).listFiles()) {
			if(file.isFile()) {
				files.put(file.getName(), read(file));
			}
		}
		return files;
	}

	/**
	 * Arguments alternate name, content, name, content; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> contentsOf(String... namesAndContents) {
		Map<String, String> files = new TreeMap<String, String>();
		for (int i = 0; i < namesAndContents.length; i += 2) {
			files.put(namesAndContents[i], namesAndContents[i + 1]);
		}
		return files;
	}

	private String path(String folderName) {
		return new File(folder.getRoot(), folderName).getPath();
	}

	@Test
	public void uploadsEveryFileOfEachCameraUnderItsOwnNameAndContent() throws Exception {
		// 25 fullsize and 25 thumbnail files plus four others, so TOP expects 54 files in total.
		// Mixed .jpg and .JPG endings are both expected to upload.
		Map<String, String> expected = new TreeMap<String, String>();
		for (int i = 0; i < 25; i++) {
			String full = named(String.format("top/full/f%02d.jpg", i)).getName();
			String thumb = named(String.format("top/thumb/t%02d.JPG", i)).getName();
			expected.put(full, full);
			expected.put(thumb, thumb);
		}
		// A file in a subfolder of a camera path is expected flat in the camera's home.
		expected.put(named("top/full/sub/s.jpg").getName(), "s.jpg");
		expected.put(named("top/full/100%.jpg").getName(), "100%.jpg");
		expected.put(named("top/bmp/b.bmp").getName(), "b.bmp");
		expected.put(named("top/xml/x.xml").getName(), "x.xml");
		// A .txt file is not expected to upload.
		named("top/full/skip.txt");
		// The LF camera has only a fullsize path, so it receives only l.jpg and nothing from TOP's
		// folders.
		named("lf/full/l.jpg");
		String config = startStandIn("", camera("TOP", "secret1",
				String.format("<fullsizeImagePath>%s</fullsizeImagePath><bmpImagePath>%s</bmpImagePath>"
						+ "<thumbnailImagePath>%s</thumbnailImagePath><xmlFilePath>%s</xmlFilePath>",
						path("top/full"), path("top/bmp"), path("top/thumb"), path("top/xml")))
				+ camera("LF", "secret2", String.format("<fullsizeImagePath>%s</fullsizeImagePath>", path("lf/full"))));

		String output = runGalneNor(config);

		assertEquals(expected, uploaded("TOP"));
		assertEquals(contentsOf("l.jpg", "l.jpg"), uploaded("LF"));
		assertTrue(output, output.trim().endsWith("GalneNor Ended"));
	}

	@Test
	public void waitsForEveryFolderOfACameraBeforeItEnds() throws Exception {
		// The fullsize folder is empty while the thumbnail folder holds 3000 .txt files before its
		// 30 jpgs. All 30 must still arrive before the program ends.
		new File(folder.getRoot(), "full").mkdirs();
		for (int i = 0; i < 3000; i++) {
			named(String.format("thumb/n%04d.txt", i));
		}
		for (int i = 0; i < 30; i++) {
			named(String.format("thumb/t%02d.jpg", i));
		}
		runGalneNor(startStandIn("", camera("TOP", "secret", String.format("<fullsizeImagePath>%s</fullsizeImagePath>"
				+ "<thumbnailImagePath>%s</thumbnailImagePath>", path("full"), path("thumb")))));

		assertEquals(30, uploaded("TOP").size());
	}

	@Test
	public void walkStopsAfterMaxImagesPerCamera() throws Exception {
		// Five candidates against a limit of two, so exactly two uploads are expected.
		for (int i = 0; i < 5; i++) {
			named(String.format("full/f%d.jpg", i));
		}
		runGalneNor(startStandIn("<maxImagesPerCamera>2</maxImagesPerCamera>",
				camera("TOP", "secret", String.format("<fullsizeImagePath>%s</fullsizeImagePath>", path("full")))));

		assertEquals(2, uploaded("TOP").size());
	}

	@Test
	public void showsUsageWithoutAReadableConfig() throws Exception {
		// The usage text, including a sample config line, must appear both with no argument and
		// with a path that does not exist.
		for (String output : new String[] { runGalneNor(), runGalneNor(path("missing.xml")) }) {
			assertTrue(output, output.contains("Usage: java FtpClientTest GalneNorConfig.xml"));
			assertTrue(output, output.contains("<maxImagesPerCamera>99999</maxImagesPerCamera>"));
		}
	}

	@Test
	public void endsWhenACameraCannotLogIn() throws Exception {
		named("full/f.jpg");
		String fullsize = String.format("<fullsizeImagePath>%s</fullsizeImagePath>", path("full"));
		startStandIn("", camera("TOP", "secret", fullsize));

		String output = runGalneNor(writeConfig("wrong.xml", "", camera("TOP", "wrong", fullsize)));

		assertTrue(output, output.contains("FTP: User TOP COULD NOT CONNECT"));
		assertTrue(output, output.trim().endsWith("GalneNor Ended"));
		assertEquals(0, uploaded("TOP").size());
	}

	@Test
	public void renameReplacesTheFirstTokenWithTheTunnel() throws Exception {
		named("full/" + PACKAGED + ".jpg");
		named("full/" + PACKAGED + ".xml");
		runGalneNor(startStandIn("", "<conversion><type>RENAME</type><tunnel>PS02CT1</tunnel></conversion>"
				+ camera("TOP", "secret", String.format("<fullsizeImagePath>%s</fullsizeImagePath><xmlFilePath>%s</xmlFilePath>",
						path("full"), path("full")))));

		assertEquals(contentsOf("PS02CT1_in_20110211100343_13882772.jpg", PACKAGED + ".jpg",
				"PS02CT1_in_20110211100343_13882772.xml", PACKAGED + ".xml"), uploaded("TOP"));
	}

	@Test
	public void asiUploadsEachJpgAsABmp() throws Exception {
		// Real JPEGs are needed here because ASI decodes them; the sizes 40x30 and 20x10 let each
		// bmp be matched to its source.
		image("full/" + PACKAGED + ".jpg", 40, 30);
		image("full/plain.jpg", 20, 10);
		runGalneNor(startStandIn("", "<conversion><type>ASI</type><tunnel>PS02CT1</tunnel></conversion>"
				+ camera("TOP", "secret", String.format("<fullsizeImagePath>%s</fullsizeImagePath>", path("full")))));

		// Expected names follow a pattern: tunnel, camera name, the last four digits of 13882772,
		// the middle tokens and the suffix _08. A name without the pattern, like plain, only gains
		// _08.
		BufferedImage packaged = ImageIO.read(new File(home("TOP"), "PS02CT1_TOP_2772_in_20110211100343_08.bmp"));
		BufferedImage plain = ImageIO.read(new File(home("TOP"), "plain_08.bmp"));
		assertEquals(40, packaged.getWidth());
		assertEquals(30, packaged.getHeight());
		assertEquals(20, plain.getWidth());
		assertEquals(10, plain.getHeight());
		// Two files in total means each jpg is replaced by its bmp rather than uploaded as well.
		assertEquals(2, uploaded("TOP").size());
	}

	@Test
	public void ipcamTxtX2UploadsTheJpgWithItsTextFiles() throws Exception {
		named("full/" + PACKAGED + ".jpg");
		named("full/plain.jpg");
		named("full/info.xml");
		runGalneNor(startStandIn("", "<conversion><type>RENAME</type><tunnel>PS02CT1</tunnel></conversion>"
				+ camera("TOP", "secret", String.format("<conversion>IPCAM_TXT_X2</conversion><delay>0</delay>"
						+ "<fullsizeImagePath>%s</fullsizeImagePath><xmlFilePath>%s</xmlFilePath>", path("full"), path("full")))));

		// Expected for the packaged jpg: a jpg named with the timestamp plus 000 and the last five
		// digits 82772, and two txt files using 001 and 002 with 82772 zero-padded to 00082772.
		// plain.jpg and info.xml, which lack the token pattern, upload unchanged.
		assertEquals(contentsOf("PS02CT1_in_20110211100343000_82772.jpg", PACKAGED + ".jpg",
				"PS02CT1_in_20110211100343001_00082772.txt", "82772",
				"PS02CT1_in_20110211100343002_00082772.txt", "82772;PS02CT1_in_20110211100343_00082772;TRUE",
				"plain.jpg", "plain.jpg", "info.xml", "info.xml"), uploaded("TOP"));
	}

	@Test
	public void ipcamUdsAsksTheImageServerToCopyTheJpg() throws Exception {
		named("full/" + PACKAGED + ".jpg");
		named("full/" + PACKAGED + ".xml");
		runGalneNor(startStandIn("", String.format("<conversion><type>IPCAM_UDS</type><xmlServer>127.0.0.1</xmlServer>"
				+ "<xmlPort>%d</xmlPort><tunnel>PS02CT1</tunnel></conversion>", freePort())
				+ camera("IPCAM", "secret", String.format("<conversion>IPCAM_UDS</conversion>"
						+ "<fullsizeImagePath>%s</fullsizeImagePath><xmlFilePath>%s</xmlFilePath>", path("full"), path("full")))));

		// Only the renamed jpg is uploaded; the packaged xml is expected not to arrive.
		assertEquals(contentsOf("PS02CT1_in_20110211100343000_82772.jpg", PACKAGED + ".jpg"), uploaded("IPCAM"));
		File full = new File(home("IPCAM"), "full/PS02CT1_in_20110211100343_13882772.jpg");
		File thumb = new File(home("IPCAM"), "thumb/PS02CT1_in_20110211100343_13882772_3.jpg");
		for (int i = 0; i < 50 && !(full.exists() && thumb.exists()); i++) {
			Thread.sleep(100);
		}
		assertEquals(PACKAGED + ".jpg", read(full));
		assertEquals(PACKAGED + ".jpg", read(thumb));
	}

	@Test
	public void ipcamUdsWaitsForTheImageServerOnceItsQueueIsFull() throws Exception {
		// 102 jpgs whose last token ends in 000 to 101, so all names are distinct.
		for (int i = 0; i < 102; i++) {
			named(String.format("full/105_in_20110211100343_13882%03d.jpg", i));
		}
		final int xmlPort = freePort();
		String camera = camera("IPCAM", "secret", String.format("<conversion>IPCAM_UDS</conversion><delay>0</delay>"
				+ "<fullsizeImagePath>%s</fullsizeImagePath>", path("full")));
		startStandIn("", camera);
		final String root = new File(folder.getRoot(), "ftproot").getPath();
		final List<ImageServerStandIn> imageServer = new ArrayList<ImageServerStandIn>();
		Thread lateStart = new Thread() {
			public void run() {
				try {
					// Polls for up to 600 x 100 ms = 60 s. Until 101 entries exist in the home,
					// nothing listens on xmlPort.
					for (int i = 0; i < 600 && home("IPCAM").list().length < 101; i++) {
						Thread.sleep(100); //The helper's queue holds the copy requests of 100 jpgs
					}
					imageServer.add(new ImageServerStandIn("127.0.0.1", xmlPort, root, new SharedLogger()));
				} catch (Exception e) {}
			}
		};
		lateStart.start();

		runGalneNor(writeConfig("uds.xml", "", String.format("<conversion><type>IPCAM_UDS</type><xmlServer>127.0.0.1</xmlServer>"
				+ "<xmlPort>%d</xmlPort><tunnel>PS02CT1</tunnel></conversion>", xmlPort) + camera));
		// Joined before stopping, so the image server created by the thread is available in the
		// list.
		lateStart.join();
		imageServer.get(0).stop();

		// All 102 uploads must arrive even though the image server was unreachable until 101 were
		// done.
		assertEquals(102, uploaded("IPCAM").size());
	}
}
