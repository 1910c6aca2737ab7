package com.privitra.record.converter;

import com.privitra.record.common.ImageUtils;
import com.privitra.record.common.ScreenDataView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.RdpFastPathLayer;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.orders.OrderException;
import net.renvatec.rdp.tools.Mppc;
import net.renvatec.secure.crypto.CryptoException;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

/**
 * Util to convert video from rdpv to mp4 format or generate snapshot images.
 * The source rdpv file comes from RDP video recording.
 */
public class VideoConverter {
	
	private static final String SOURCE_FILE_TYPE = "rdpv";
	private static final String DESTINATION_FILE_TYPE = "mp4";
	private static final String DESTINATION_IMG_FILE_FOLDER_NAME = "snapshots";
	
	private static final int H264_DEFAULT_TIME_SCALE = 25; 
	private static final int IMG_PERSIST_INTERVAL_SEC = 10; 
	
	private static final int CONVERT_MP4_ONLY = 0;
	private static final int CONVERT_IMAGES_ONLY = 1;
	
	private static final int HEADER_LENGTH = 64;
	private static final int SECTION_HEAD_LENGTH = 8;
	private String sourcePath;

	private File srcFile;
	private FileInputStream inputStream = null;
	
	private String destinationPath;
	private File destFile;
	
	private String imgFolderPath;

	private int acceleration = 0;
	private int timeScale = H264_DEFAULT_TIME_SCALE; // fps

	private int imgInterval = IMG_PERSIST_INTERVAL_SEC; // seconds

	private int convertType = CONVERT_MP4_ONLY; // mp4, img, mp4w/img

	private RdpConfig rdpCfg;
	private RdpFastPathLayer rdpPlayer;
	
	private TimedSequenceEncoder encoder;
		
	public VideoConverter(String sourcePath, String destinationPath, int acceleration, int fps, int imgInterval, int convertType) {
		this.sourcePath = sourcePath;
		this.destinationPath = destinationPath;
		this.acceleration = acceleration;
		this.timeScale = fps;
		this.imgInterval = imgInterval;
		this.convertType = convertType;
	}

	private void init() throws IOException {
		SeekableByteChannel ch = null;
		srcFile = new File(sourcePath);
		try {
			inputStream = new FileInputStream(srcFile);
		} catch (FileNotFoundException e) {
			System.out.println("Source file not found" + e);
			// Nothing is created or cleared for a missing source.
			return;
		}

		// This must run before setupImgFolder, which derives the snapshot folder from
		// destinationPath.
		if (destinationPath == null || destinationPath.isEmpty()) {
			buildDestPath(sourcePath);
		}
		
		// Type 2 passes both this check and the next one, so it produces images and mp4.
		if (convertType != CONVERT_MP4_ONLY) {
			imgFolderPath = setupImgFolder(destinationPath, convertType);
		}
		
		if (convertType != CONVERT_IMAGES_ONLY) {
			// create destination file if not exist
			destFile = new File(destinationPath);
			try {
				if (! destFile.exists()) {
					destFile.createNewFile();
				}
			} catch (IOException e) {
				System.out.println("Failed to create destination file.");
				System.exit(1);
			}
			// ch stays null for images-only conversion, and the encoder gets no video channel.
			ch = NIOUtils.writableChannel(destFile);
		}
		
		// Frames per second as a whole-number rational, so 25 becomes 25/1.
		Rational fps = Rational.R(timeScale, 1); 

		// The interval is passed in milliseconds: 10 s becomes 10000.
		encoder = new TimedSequenceEncoder(ch, fps, imgInterval * 1000, acceleration, convertType, imgFolderPath);
		
		rdpCfg = new RdpConfig();
		rdpCfg.mppc = new Mppc();
	}

	/**
	 * Builds destination file path based on source file path, using the same file name
	 * but file type changed to mp4. And saves it on the same folder as source file.
	 * 
	 * @param srcPath path of the source rdpv file
	 */
	private void buildDestPath(String srcPath) {
		// The extension is matched case-insensitively, so "c:\rec\a.RDPV" becomes "c:\rec\a.mp4"
		// in the same folder.
		int index = srcPath.toLowerCase().lastIndexOf("." + SOURCE_FILE_TYPE);
		this.destinationPath = srcPath.substring(0, index) + "." + DESTINATION_FILE_TYPE;
	}

	private String setupImgFolder(String destPath, int type) {
		String path = null;
		if (type != CONVERT_MP4_ONLY) {
			// The snapshot folder sits beside the destination file: "c:\apps\mp4\r.mp4" gives
			// "c:\apps\mp4\snapshots".
			int index = destPath.toLowerCase().lastIndexOf(File.separator);
			if (index < 0) {
				// destination has no parent folder, use the working directory
				path = DESTINATION_IMG_FILE_FOLDER_NAME;
			} else {
				path = destPath.substring(0, index) + File.separator + DESTINATION_IMG_FILE_FOLDER_NAME;
			}
			File imgFolder = new File(path);
			// set up image file folder of the destination video file. Clear all existing images if any.
			if (imgFolder.exists()) {
				// Every run empties an existing snapshot folder, so images from an earlier
				// conversion to the same destination are lost.
				ImageUtils.clearFolder(imgFolder);
			} else {
				imgFolder.mkdir();
			} 
		}
		return path;
	}
	
	/**
	 * Does video file converting, which reads rdpv file, convert each section to jcodec canvas, 
	 * and write canvas data into mp4 file with the given mp4 channel
	 * @throws IOException 
	 * @throws OrderException 
	 * @throws RdpException 
	 * @throws CryptoException
	 */
	public void convert() throws IOException, RdpException, OrderException, CryptoException {
		init();
		
		// init only prints a missing source file, so the failure surfaces here as an exception.
		if (inputStream == null) {
			throw new IOException("Failed to read from source file: no input stream.");
		}
		try {
			RdpvHeader header = readRdpvHeader();
			
			// The size, colour depth and version must be set on rdpCfg before RdpFastPathLayer is
			// built from it.
			rdpCfg.setSize(header.getWidth(), header.getHeight());
			rdpCfg.surface = new PlayerCanvas(rdpCfg, encoder);
			rdpCfg.server_bpp = header.getColor();
	        // Bytes per pixel, rounded up so partial bytes count: 8 bpp gives 1, 15 or 16 give 2,
	        // 24 gives 3, 32 gives 4.
	        rdpCfg.Bpp = (rdpCfg.server_bpp + 7) / 8;
	        rdpCfg.serverVersion = header.getVersion();
			
			rdpPlayer = new RdpFastPathLayer(new ChannelFactory(), rdpCfg);
			rdpPlayer.setMpcc(rdpCfg.mppc); // set mppc
			rdpPlayer.setSurfaceCmd();
			rdpPlayer.setFrags();
			encoder.resetTimeOffset();
			
			Set<Integer> types = new HashSet<>();
			
			// The loop ends when readRdpvSection returns null, at end of file or on a section cut
			// short. A partial trailing section is dropped without notice.
			while (true) {
				RdpvSection section = readRdpvSection();
				if (section == null) {
					break;
				}
				types.add(section.getType());

				/*
				 * convert section using the configured RdpFastPathLayer and
				 * configured encoder
				 */
				section.convert(rdpPlayer, destFile, encoder);
				
			}
			rdpPlayer.getSurface().encodeLastFrame(header.getDuration());
			
			System.out.println("\nThe different types of message received are:");
			// Each distinct section type is printed once as four hex digits, for example 0x0001.
			types.forEach(t -> System.out.printf("type=0x%04X\n", t));
			System.out.println("\nVideo file is converted successfully.");

		} finally {
			// Errors from finish or close are reported here, not thrown, so they never hide an
			// exception thrown by the conversion. The source is closed even when finish fails.
			try {
				try {
					// finish is called only when an mp4 channel was opened.
					if (convertType != CONVERT_IMAGES_ONLY) {
						encoder.finish();
					}
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}
			} catch (IOException e) {
				System.out.println("Failed to finish video file: " + e.getMessage());
			}
		}
	}

	private RdpvHeader readRdpvHeader() throws IOException {
		byte[] headerBuffer = new byte[HEADER_LENGTH];
		// The header has a fixed length of HEADER_LENGTH bytes and always comes first in the file.
		if (inputStream.read(headerBuffer) != HEADER_LENGTH) {
			throw new IOException("Source file is shorter than its header.");
		}
		ScreenDataView buffer = new ScreenDataView(headerBuffer);
		return new RdpvHeader(buffer);
	}

	/**
	 * Reads each section from file and constructs RdpvSection entity, starting
	 * from section head and video data.
	 * 
	 * @return the section read, or null if no complete section is left
	 * @throws IOException
	 */
	private RdpvSection readRdpvSection() throws IOException {
		byte[] sectionBuffer = new byte[SECTION_HEAD_LENGTH];
		int bytesRead = inputStream.read(sectionBuffer);
		if (bytesRead != SECTION_HEAD_LENGTH) {
			return null;
		}
		ScreenDataView buffer = new ScreenDataView(sectionBuffer);

		RdpvSection section = new RdpvSection(buffer, rdpCfg, acceleration, convertType);

		// The data length comes from the 8-byte section head, so a wrong head misaligns every
		// later section.
		byte[] sectionData = new byte[section.getDataLen()];
		bytesRead = inputStream.read(sectionData);
		if (bytesRead != section.getDataLen()) {
			return null;
		}
		buffer = new ScreenDataView(sectionData);
		section.setData(buffer);
		
		System.out.println("time: " + section.getTimeOffset());
		return section;
	}
		
	private static final String[] ARG_HELP = { "-h" }; 
	public static void main(String[] args) {
		// With no arguments, the help text is shown.
		if (args.length < 1) {
			args = ARG_HELP;
		}
		
		String srcPath = null;
		String destPath = null;
		int speed = 0; // 0, no-speed-up; 1; 2,3,4,5,6,7,8,9,10
		int fps = H264_DEFAULT_TIME_SCALE;
		int imgInterval = IMG_PERSIST_INTERVAL_SEC; // default persist snapshot every 10 seconds
		int convertType = CONVERT_MP4_ONLY;
		
		// Arguments are read as key/value pairs and unknown keys are ignored. A numeric key given
		// last with no value makes parseInt throw.
		for (int i = 0; i < args.length; i += 2) {
			String key = args[i];
			String value = null;
			if (i + 1 < args.length) {
				value = args[i+1];
			}
			switch (key) {
			case "-s":
				srcPath = value;
				break;
			case "-d":
				destPath = value;
				break;
			case "-a":
				speed = Integer.parseInt(value);
				break;
			case "-r":
				fps = Integer.parseInt(value);
				break;
			case "-i":
				imgInterval = Integer.parseInt(value);
				break;
			case "-t":
				convertType = Integer.parseInt(value);
				break;
			case "-h":
				System.out.println("Usage: >java VideoConverter -s srcPath [-d destPath] [-a acceleration] [-r videoRate] [-i imageRate] [-t type]");
				System.out.println("\t -s source path of a .rdpv type video file");
				System.out.println("\t -d OPTIONAL destination path of the converted .mp4 format video file");
				System.out.println("\t -a OPTIONAL integer bwtween 0 and 10. The acceleration of the speed up effect");
				System.out.println("\t -r OPTIONAL frames per second, default is 25.");
				System.out.println("\t -i OPTIONAL the interval in seconds of persisting snapshot pictures, default is 10 seconds.");
				System.out.println("\t -t OPTIONAL convert type: ");
				System.out.println("\t\t 0: default, convert to .mp4 video only; ");
				System.out.println("\t\t 1: convert to png image files only; ");
				System.out.println("\t\t 2: convert to both png image files and .mp4 video. ");
				System.out.println("E.g.:\n -t>java VideoConverter -s c:\\apps\\share\\record_1037.rdpv -d c:\\apps\\mp4\\record_1037.mp4 -a 2 -r 40 -i 2");
				break;
			}
		}
		// A lone "-h" only prints help, because a conversion needs more than one argument.
		if (args.length > 1 && verifyArguments(srcPath, destPath, speed, fps, imgInterval, convertType)) {
			VideoConverter converter = new VideoConverter(srcPath, destPath, speed, fps, imgInterval, convertType);
			try {
				converter.convert();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Failed to convert video file: " + e.getMessage());
			}
		}
	}

	/**
	 * The checks stop at the first failure, so only one problem is reported per run.
	 */
	private static boolean verifyArguments(String srcPath, String destPath, int speed, int fps, int imgInterval, int convertType) {
		boolean verified = true;
		
		if (srcPath == null || srcPath.isEmpty()) {
			System.out.println("Source path of video file is needed. Try again with -h to get command format.");
			verified = false;
		} else if (! srcPath.toLowerCase().endsWith("." + SOURCE_FILE_TYPE)) {
			System.out.println("Only .rdpv file is supported as source.");
			verified = false;
		} else if (destPath != null && ! destPath.isEmpty() && ! destPath.toLowerCase().endsWith(DESTINATION_FILE_TYPE)) {
			System.out.println("Converter can only convert rdp video file to .mp4 file.");
			verified = false;
		} else if (speed != -1 && (speed < 0 || speed > 10)) {					
			System.out.println("Incorrect acceleration argument, please set an integer between 0 and 10 (included).");
			verified = false;
		} else if (fps < 1 || fps > 1000) {					
			System.out.println("Incorrect covert rational, please set an integer between 1 and 1000 (included).");
			verified = false;
		} else if (imgInterval < 1) {					
			System.out.println("Incorrect persist snapshot interval, please set an integer equal to or bigger than 1.");
			verified = false;
		} else if (convertType < 0 || convertType > 2) {					
			System.out.println("Incorrect covert type, please set an integer between 0 and 2 (included).");
			verified = false;
		}	
		return verified;
	}

}
