/*
 * Uploads an Excel spreadsheet, along with the image and audio files its sheets name, to an
 * XML-RPC server, either straight from the command line or from a Swing window. The constructor
 * parses options. It then either runs batchUpload at once, logging to standard output, or builds
 * XmlRPCFrame, whose Upload button calls the same batchUpload with a writer built on its text
 * area. batchUpload opens a job, lets avBatch scan the Detections and AdhocDetections sheets and
 * send each listed file, then finishes the job with the spreadsheet itself; upload instead packs
 * everything into one request through package_audiovisual. Files are read whole and sent as Base64
 * text, with progress and errors reported through the static log method.
 */
package edu.ucsd.cetus;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.codec.binary.Base64;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientRequestImpl;

/**
 * Uploads spreadsheet contents and their image/audio files to a database via XML-RPC
 * 
 */
public class XmlDBUp {

	/**
	 * Sent as the first parameter of the single-request upload and of the job-submit request; the
	 * sheet scans use their own literals even though one sheet shares this text.
	 */
	final String defaultContainer = "Detections";

	/**
	 * cmd.getArgs()[0] is the URL to connect to
	 * 
	 * @param args Command-line arguments. If a file is given with -f it is uploaded directly,
	 *            otherwise a Graphical User Interface will be displayed
	 * @throws ParseException
	 * @throws IllegalArgumentException
	 * 
	 */
	public XmlDBUp(String[] args) throws ParseException, IllegalArgumentException {
		// -s, -o and -d serve both modes, while -i and -f apply only to the direct upload path; in
		// the GUI, -d only sets the file chooser's start folder.
		CommandLine cmd = null;
		CommandLineParser parser = new PosixParser();
		Options opts = new Options();
		opts.addOption("s", "ssl", false, "Use SSL");
		opts.addOption("o", "overwrite", false, "Overwrite document");
		opts.addOption("i", "documentId", true, "Document id");
		opts.addOption("d", "directory", true, "Base directory for GUI");
		opts.addOption("f", "file", true, "Filename to upload");
		// PosixParser throws ParseException for an unrecognised option or an option missing its
		// value, which leaves the constructor before anything is uploaded.
		cmd = parser.parse(opts, args);

		args = cmd.getArgs();
		if (args.length != 1) {
			throw new IllegalArgumentException("missing URL");
		}

		String targetURL = args[0];

		// if a file name was passed with -f, then simply
		// upload it, otherwise start the GUI
		if (cmd.hasOption('f')) {
			File Filename;
			// -d and -f are joined as parent and child, so "-d /data -f a.xls" uploads
			// /data/a.xls; without -d the -f path is used as given, relative to the working
			// directory.
			if (cmd.hasOption('d')) {
				Filename = new File(cmd.getOptionValue('d'), cmd.getOptionValue('f'));
			} else {
				Filename = new File(cmd.getOptionValue('f'));
			}
			// With -s the upload goes over SSL, which this XML-RPC client takes from an https URL.
			if (cmd.hasOption('s')) {
				targetURL = targetURL.replaceFirst("^http:", "https:");
			}
			// -i overrides the document id; otherwise it is the file name without its last
			// extension.
			String DocId = cmd.getOptionValue('i');
			if (DocId == null) {
				DocId = defaultDocId(Filename);
			}
			// The direct path always uses the job-based batchUpload, and log flushes this stdout
			// writer after each message.
			batchUpload(targetURL, Filename, DocId, cmd.hasOption('o'), new BufferedWriter(
					new OutputStreamWriter(System.out)));
		} else {
			// The GUI
			XmlRPCFrame f = new XmlRPCFrame(targetURL, cmd, this);
			f.setTitle("XML Database Uploader Utility");

			// pack sizes the window to the preferred sizes of its panels before it is shown.
			f.pack();
			// Closing the window exits the JVM rather than only disposing of the frame.
			f.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
			f.setVisible(true);
		}
	}

	/**
	 * Default DocId given a filename
	 */
	public static String defaultDocId(File FileName) {
		// Only the last dot counts, and a dot at index 0 is kept: "run.v2.xls" gives "run.v2",
		// ".hidden" stays ".hidden", and "notes" is returned unchanged.
		String BaseName = FileName.getName();
		int ExtIdx = BaseName.lastIndexOf('.');
		if (ExtIdx > 0) {
			BaseName = BaseName.substring(0, ExtIdx);
		}
		return BaseName;
	}

	/**
	 * Log msg to out
	 */
	public static void log(Writer out, String msg) {
		// Time is taken in UTC and printed on a 24-hour clock with a Z suffix and no date, so
		// 9:05:07 UTC gives the prefix "09:05:07Z - ".
		Calendar now = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
		String currentTime = String.format("%02d:", now.get(Calendar.HOUR_OF_DAY))
				+ String.format("%02d:", now.get(Calendar.MINUTE))
				+ String.format("%02dZ - ", now.get(Calendar.SECOND));
		try {
			// Flushing after each message makes lines appear at once; a failing writer only prints
			// a stack trace, so a logging error never stops an upload.
			out.append(currentTime + msg + "\n");
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole file into memory and Base64-encodes it. Base64 output is pure ASCII, so
	 * decoding it as ASCII loses nothing, and 3000 input bytes become 4000 characters. A missing
	 * or unreadable file surfaces as the IOException from loadFile.
	 */
	String encodeFile(File name) throws FileNotFoundException, IOException {
		byte[] bytes = loadFile(name);
		byte[] encoded = Base64.encodeBase64(bytes);
		return new String(encoded, "ASCII");
	}

	/**
	 * Upload one file as one document.
	 * 
	 * @param targetURL The URL to upload to
	 * @param Filename The file to upload
	 * @param DocId The Document ID to use
	 * @param overwrite Whether to overwrite an existing document with the same ID
	 * @param logto Where to log results
	 */
	public void upload(String targetURL, File Filename, String DocId, boolean overwrite,
			Writer logto) {
		// A new client and configuration are built on each call, so a changed URL takes effect on
		// the next upload; a malformed URL is logged and ends the call before any file is read.
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		URL url = null;
		try {
			url = new URL(targetURL);
		} catch (MalformedURLException e) {
			log(logto, e.toString());
			return;
		}
		config.setServerURL(url);

		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);

		log(logto, "Analyzing...");
		String encodedContent = null;
		try {
			encodedContent = encodeFile(Filename);
		} catch (FileNotFoundException e) {
			log(logto, e.toString());
		} catch (IOException e) {
			log(logto, e.toString());
		}

		// The server reads these parameters by position: container, document id, spreadsheet file
		// name, Base64 spreadsheet, then an overwrite slot that always holds either "-o" or an
		// empty string.
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(defaultContainer);
		parameters.add(DocId);
		parameters.add(Filename.getName());
		parameters.add(encodedContent);
		if (overwrite) {
			parameters.add("-o");
		} else {
			parameters.add("");
		}

		// package_audiovisual appends a flag, name and Base64 data triple for each media file it
		// finds, so the list grows to 5 + 3n entries; any missing file cancels the request before
		// it is sent.
		String missing = package_audiovisual(Filename, DocId, parameters);
		if (missing != null) {
			log(logto, "Missing image/audio:\n" + missing + "End missing image/audio\n");
			return;
		}

		// Get the XML-RPC method name to call
		String methodName = Messages.getString("InterfaceMethod");

		// The request targets the method name looked up under the key InterfaceMethod and sends
		// the list as positional XML-RPC arguments.
		XmlRpcClientRequestImpl request = new XmlRpcClientRequestImpl(config, methodName,
				parameters);

		String renderedContent = "";
		try {
			log(logto, "Uploading " + Filename + " to " + targetURL);
			// The reply is cast to String. On an XmlRpcException the message is logged and
			// renderedContent stays empty, which suppresses the response line below.
			renderedContent = (String) client.execute(request);
		} catch (XmlRpcException e) {
			log(logto, e.getLocalizedMessage());
		}

		// Show the server response unless it is empty
		if (!renderedContent.equals("")) {
			log(logto, "Server Response: " + renderedContent);
		}
	}

	// Attempt to package all pictures and sounds found in the spreadsheet
	// file. Return null if successful, list of missing files if not.
	// Audio files are assumed to be in folder <DirBase>-Audio and image
	// files in folder <DirBase>-Image, next to the spreadsheet.
	private String package_audiovisual(File Filename, String DirBase, ArrayList<String> params) {
		// Media folders sit beside the spreadsheet and are named from DirBase, which callers pass
		// as the document id. For /data/run1.xls with id run1, images are looked for in
		// /data/run1-Image and audio in /data/run1-Audio. A path with no parent makes Parent null,
		// and the folders then resolve against the working directory.
		String Parent = Filename.getParent();
		FileInputStream XlsStream;
		try {
			XlsStream = new FileInputStream(Filename);
		} catch (FileNotFoundException e1) {
			return "Spreadsheet " + Filename.getPath() + " not found";
		}
		HSSFWorkbook Wkbk;
		try {
			// HSSFWorkbook parses the binary .xls format; a parse failure raised as IOException
			// returns the message below instead of throwing.
			Wkbk = new HSSFWorkbook(XlsStream);
		} catch (IOException e1) {
			return "Could not open " + Filename.getPath() + " as a spreadsheet";
		}
		// Either sheet may be absent and is then skipped. type indexes ColNames, Flags and missing
		// in parallel: index 0 is images with flag -i, and index 1 is audio with flag -a.
		String[] SheetNames = { "Detections", "AdhocDetections" };
		String[] ColNames = { "Image", "Audio" };
		StringBuffer[] missing = new StringBuffer[ColNames.length];
		for (int i = 0; i < ColNames.length; i++) {
			missing[i] = new StringBuffer();
		}
		String[] Flags = { "-i", "-a" };
		for (String s : SheetNames) {
			HSSFSheet Sheet = Wkbk.getSheet(s);
			if (Sheet == null) {
				continue;
			}
			for (int type = 0; type < SheetNames.length; type++) {
				String cname = ColNames[type];
				int rows = Sheet.getPhysicalNumberOfRows();
				if (rows > 0) {
					int r = 0;
					// Row 0 is the header row; the post-increment leaves r at 1, so the data scan
					// starts below it.
					HSSFRow row = Sheet.getRow(r++);
					int lastcol = row.getLastCellNum();
					int c = 0;
					boolean found = false;
					// Scans header cells left to right for an exact, case-sensitive match of the
					// column name, passing over blank and non-text cells, so c ends at the
					// matching index. With no match, this media type is skipped for the sheet.
					while (!found && c < lastcol) {
						Cell cell = row.getCell(c);
						if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
							String header = cell.getStringCellValue();
							found = header.compareTo(cname) == 0;
						}
						if (!found) {
							c++;
						}
					}
					if (!found) {
						continue;
					}
					String DirName = DirBase + "-" + cname;
					File ParentDir = new File(Parent, DirName);
					String flag = Flags[type];
					// getLastRowNum is the zero-based index of the last row, hence the <=; null
					// rows inside that range are gaps and are skipped.
					while (r <= Sheet.getLastRowNum()) {
						row = Sheet.getRow(r);
						if (row == null) {
							r++;
							continue;
						}
						Cell cell = row.getCell(c);
						// Only text cells hold file names; numeric or empty cells and the literal
						// "none" mean the row has no media.
						if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
							String name = cell.getStringCellValue();
							if (name.compareTo("none") == 0) {
								r++;
								continue;
							}
							boolean avfound = true;
							File avfile = new File(ParentDir, name);
							try {
								// Parameters are appended only after encoding succeeds, so an
								// unreadable file leaves params unchanged and is recorded as
								// missing. A name listed in several rows or in both sheets is
								// encoded and appended once per occurrence.
								String avdata = encodeFile(avfile);
								params.add(flag);
								params.add(name);
								params.add(avdata);
							} catch (FileNotFoundException e) {
								avfound = false;
							} catch (IOException e) {
								avfound = false;
							}
							if (!avfound) {
								// Missing entries are reported relative to the spreadsheet folder,
								// one per line, such as run1-Image/cap3.png.
								File Relative = new File(ParentDir.getName(), name);
								missing[type].append(Relative.toString());
								missing[type].append('\n');
							}
						}
						r++;
					}
				}
			}
		}
		// Image misses are listed before audio misses; a null return tells callers that every
		// referenced file was packaged.
		StringBuffer missingBuf = new StringBuffer();
		for (int idx = 0; idx < ColNames.length; idx++) {
			if (missing[idx].length() > 0) {
				missingBuf.append(missing[idx]);
			}
		}
		String retval;
		if (missingBuf.length() > 0) {
			retval = missingBuf.toString();
		} else {
			retval = null;
		}
		return retval;
	}

	/**
	 * Upload one file as one document, using a job to which the audio/image files are sent
	 * individually.
	 * 
	 * @param targetURL The URL to upload to
	 * @param file The file to upload
	 * @param DocId The Document ID to use
	 * @param overwrite Whether to overwrite an existing document with the same ID
	 * @param logto Where to log results
	 */
	public void batchUpload(String targetURL, File file, String DocId, boolean overwrite,
			Writer logto) {
		// Setup matches upload: a malformed URL is logged and nothing is sent. The spreadsheet is
		// encoded up front but sent only in the final finish request.
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		URL url = null;
		try {
			url = new URL(targetURL);
		} catch (MalformedURLException e) {
			log(logto, e.toString());
			return;
		}
		config.setServerURL(url);

		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);

		log(logto, "Analyzing...");
		String encodedContent = null;
		try {
			encodedContent = encodeFile(file);
		} catch (FileNotFoundException e) {
			log(logto, e.toString());
		} catch (IOException e) {
			log(logto, e.toString());
		}

		// Get job id
		ArrayList<String> parameters = new ArrayList<String>();
		// Job-submit takes the container and document id, plus a third "True" only when
		// overwriting, so it gets two or three arguments.
		parameters.add(defaultContainer);
		parameters.add(DocId);
		if (overwrite) {
			parameters.add("True");
		}

		// Get the XML-RPC method name to call
		String methodName = Messages.getString("JobSubmitMethod");

		XmlRpcClientRequestImpl request = new XmlRpcClientRequestImpl(config, methodName,
				parameters);
		String jobId = "";
		try {
			log(logto, "Submitting job for " + file + " to " + targetURL);
			// The returned job id ties the later media and finish requests together; an error or
			// empty reply leaves it empty and ends the batch before any media is read.
			jobId = (String) client.execute(request);
		} catch (XmlRpcException e) {
			log(logto, e.getLocalizedMessage());
		}
		if (jobId.compareTo("") == 0) {
			log(logto, "No jobId returned, terminating batch upload");
			return;
		}
		log(logto, "jobId returned: " + jobId);
		if (!jobId.equals("")) {
			log(logto, "jobId: " + jobId);

			// avBatch sends each media file in its own request before this check runs. When some
			// are missing, the files already sent stay with the job, but the finish request is
			// never made.
			String missing = avBatch(file, DocId, jobId, client, config, logto);
			if (missing != null) {
				log(logto, "Missing image/audio:\n" + missing + "End missing image/audio\n");
				return;
			}

			// Finish job
			parameters = new ArrayList<String>();
			// The finish request carries the job id, the spreadsheet's file name and its Base64
			// contents.
			parameters.add(jobId);
			parameters.add(file.getName());
			parameters.add(encodedContent);

			// Get the XML-RPC method name to call
			methodName = Messages.getString("JobFinishMethod");

			request = new XmlRpcClientRequestImpl(config, methodName, parameters);

			String renderedContent = "";
			try {
				log(logto, "Finishing job for " + file + " to " + targetURL);
				renderedContent = (String) client.execute(request);
			} catch (XmlRpcException e) {
				log(logto, e.getLocalizedMessage());
			}

			// Show the server response unless it is empty
			if (!renderedContent.equals("")) {
				log(logto, "Server Response: " + renderedContent);
			}
		}
	}

	// send audiovisuals individually.
	private String avBatch(File Filename, String DirBase, String jobId, XmlRpcClient client,
			XmlRpcClientConfigImpl config, Writer logto) {
		// Walks the same sheets, columns and folders as package_audiovisual, but sends each file
		// at once in its own request instead of collecting parameters.
		String Parent = Filename.getParent();
		FileInputStream XlsStream;
		try {
			XlsStream = new FileInputStream(Filename);
		} catch (FileNotFoundException e1) {
			return "Spreadsheet " + Filename.getPath() + " not found";
		}
		HSSFWorkbook Wkbk;
		try {
			Wkbk = new HSSFWorkbook(XlsStream);
		} catch (IOException e1) {
			return "Could not open " + Filename.getPath() + " as a spreadsheet";
		}
		String[] SheetNames = { "Detections", "AdhocDetections" };
		String[] ColNames = { "Image", "Audio" };
		StringBuffer[] missing = new StringBuffer[ColNames.length];
		for (int i = 0; i < ColNames.length; i++) {
			missing[i] = new StringBuffer();
		}
		String[] Flags = { "-i", "-a" };
		for (String s : SheetNames) {
			HSSFSheet Sheet = Wkbk.getSheet(s);
			if (Sheet == null) {
				continue;
			}
			for (int type = 0; type < SheetNames.length; type++) {
				String cname = ColNames[type];
				int rows = Sheet.getPhysicalNumberOfRows();
				if (rows > 0) {
					int r = 0;
					HSSFRow row = Sheet.getRow(r++);
					int lastcol = row.getLastCellNum();
					int c = 0;
					boolean found = false;
					while (!found && c < lastcol) {
						Cell cell = row.getCell(c);
						if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
							String header = cell.getStringCellValue();
							found = header.compareTo(cname) == 0;
						}
						if (!found) {
							c++;
						}
					}
					if (!found) {
						continue;
					}
					String DirName = DirBase + "-" + cname;
					File ParentDir = new File(Parent, DirName);
					String flag = Flags[type];
					while (r <= Sheet.getLastRowNum()) {
						row = Sheet.getRow(r);
						if (row == null) {
							r++;
							continue;
						}
						Cell cell = row.getCell(c);
						if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
							String name = cell.getStringCellValue();
							if (name.compareTo("none") == 0) {
								r++;
								continue;
							}
							boolean avfound = true;
							File avfile = new File(ParentDir, name);
							try {
								// Each request carries job id, flag, file name and Base64 data,
								// and the list is built anew per file, so a failed send affects
								// only that file.
								ArrayList<String> params = new ArrayList<String>();
								String avdata = encodeFile(avfile);
								params.add(jobId);
								params.add(flag);
								params.add(name);
								params.add(avdata);
								// Get the XML-RPC method name to call
								String methodName = Messages.getString("JobAVSubmitMethod");
								XmlRpcClientRequestImpl request = new XmlRpcClientRequestImpl(
										config, methodName, params);
								try {
									log(logto, "Uploading AV file " + name);
									// A reply of "True" is logged as success and any other reply
									// is silent. An XmlRpcException is logged but does not count
									// the file as missing; only a failure to read the file does
									// that.
									String renderedContent = (String) client.execute(request);
									if (renderedContent.equals("True")) {
										log(logto, "Success uploading AV file " + name);
									}
								} catch (XmlRpcException e) {
									log(logto, e.getLocalizedMessage());
								}
							} catch (FileNotFoundException e) {
								avfound = false;
							} catch (IOException e) {
								avfound = false;
							}
							if (!avfound) {
								File Relative = new File(ParentDir.getName(), name);
								missing[type].append(Relative.toString());
								missing[type].append('\n');
							}
						}
						r++;
					}
				}
			}
		}
		StringBuffer missingBuf = new StringBuffer();
		for (int idx = 0; idx < ColNames.length; idx++) {
			if (missing[idx].length() > 0) {
				missingBuf.append(missing[idx]);
			}
		}
		String retval;
		if (missingBuf.length() > 0) {
			retval = missingBuf.toString();
		} else {
			retval = null;
		}
		return retval;
	}

	/**
	 * @param args Command-line arguments; when there are none, a fixed test command line is used
	 */
	public static void main(String[] args) {
		// test batch upload
		System.out.println("XmlDBUp main class - testing job-based upload");
		// Split on single spaces, this gives the URL plus -f with a spreadsheet name and -o, so
		// the constructor takes the direct batch path with overwrite on; real arguments, when
		// given, replace it.
		String argString = "http://0.0.0.0:9779 -f OCNMS08CE_MF_Explosion_ajc.xls -o";
		try {
			// Only ParseException is caught here; the IllegalArgumentException for a missing URL
			// propagates out of main.
			new XmlDBUp(args.length > 0 ? args : argString.split(" "));
		} catch (ParseException e) {
			System.out.println(e);
		}
	}

	/**
	 * The whole file is buffered in memory before encoding, and the finally block closes the
	 * stream even when reading fails.
	 */
	private static byte[] loadFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			copy(in, buffer);
			return buffer.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] barr = new byte[1024];
		int r;
		// read returns -1 at end of stream, which ends the loop. Each pass copies at most 1024
		// bytes, so a 2500-byte file takes writes of 1024, 1024 and 452.
		while ((r = in.read(barr)) > 0) {
			out.write(barr, 0, r);
		}

	}

	/**
	 * Graphical front end for selecting a spreadsheet and uploading it.
	 */
	public static class XmlRPCFrame extends JFrame {
		private static final long serialVersionUID = 8431104564093995132L;
		/**
		 * The Upload button reads targetFile and url; they are set from the chooser or by pressing
		 * Enter in their text fields.
		 */
		File targetFile;
		String url;
		JTextArea taTextResponse;
		/**
		 * Built on taTextResponse and passed as the Writer to batchUpload and log, so upload
		 * messages from the GUI go through it.
		 */
		JTextAreaWriter log;
		private javax.swing.JPanel mainPanel;
		private javax.swing.JPanel optionPanel;
		private javax.swing.JPanel topPanel;
		private javax.swing.JPanel bottomPanel;
		private javax.swing.JPanel textAreaPanel;

		/**
		 * The look and feel is chosen before any component below is created, so the components
		 * pick it up; an unrecognised LookAndFeel value falls back to the cross-platform Java
		 * look.
		 */
		public XmlRPCFrame(String defaultURL, final CommandLine cmd, final XmlDBUp uploader) {
			setResizable(true);

			// customize the look-and-feel of the form
			String laf = Messages.getString("LookAndFeel");
			if (laf.equalsIgnoreCase("native")) {
				setNativeLookAndFeel();
			} else if (laf.equalsIgnoreCase("motif")) {
				setMotifLookAndFeel();
			} else {
				setJavaLookAndFeel();
			}

			// constants
			int StringDisplayLen = 60;

			// Declare label(s)
			JLabel lblURL = new JLabel("Database URL:");
			url = defaultURL;

			// Declare field(s)
			final JTextField jURL = new JTextField(url, StringDisplayLen);
			jURL.setToolTipText("Specify database connection");
			jURL.setEditable(true);
			// url changes only when Enter is pressed in this field; edits made without Enter are
			// not seen by the Upload button.
			jURL.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					url = jURL.getText();
				}
			});

			// Declare checkbox(es)
			JCheckBox cbxSecureSocketLayer = new JCheckBox("Use Secure Socket Layer");

			// SSL and overwrite start from the -s and -o options, so the window opens with the
			// command-line choices preselected.
			cbxSecureSocketLayer.setSelected(cmd.hasOption("s"));

			final JCheckBox cbxOverwrite = new JCheckBox("Overwrite");
			cbxOverwrite
					.setToolTipText("Select to allow overwrite if the data already exists in the database");

			cbxOverwrite.setSelected(cmd.hasOption("o"));

			// Declare text boxes
			final JTextField tfdTargetFile = new JTextField(StringDisplayLen);
			tfdTargetFile.setToolTipText("Select a file to upload");
			tfdTargetFile.setEditable(true);
			// As with the URL field, a typed path becomes targetFile only when Enter is pressed.
			tfdTargetFile.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					targetFile = new File(tfdTargetFile.getText());
				}
			});

			// Declare text area(s)
			int numRows = 10;
			int numCols = 40;

			taTextResponse = new JTextArea(numRows, numCols);
			taTextResponse.setEditable(false);

			log = new JTextAreaWriter(taTextResponse);

			// Declare button(s)
			JButton btnDoUpload = new JButton("Upload");
			btnDoUpload.setEnabled(true);
			btnDoUpload.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// canRead is false for a path that does not exist, so an unset or mistyped
					// file logs a message instead of uploading. The document id always comes from
					// the file name here, since -i is not consulted.
					if (targetFile != null && targetFile.canRead()) {
						String DocId = defaultDocId(targetFile);
						// The https rewrite is applied on each click to a new string, so toggling
						// the checkbox never changes the stored url.
						uploader.batchUpload(cbxSecureSocketLayer.isSelected() ? url.replaceFirst(
								"^http:", "https:") : url, targetFile, DocId,
								cbxOverwrite.isSelected(), log);
					} else {
						XmlDBUp.log(log, "Log file not specified or is not readable.");
					}

				}
			});

			// "File:" button
			JButton btnSelectFile = new JButton("File:");
			btnSelectFile.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					JFileChooser chooser;
					// The chooser opens in the -d directory when one is given, the same base
					// directory used with -f on the command line.
					if (cmd.hasOption('d')) {
						chooser = new JFileChooser(cmd.getOptionValue('d'));
					} else {
						chooser = new JFileChooser();
					}
					String[] extensions = { "xls", "xlsx", "csv" };
					DialogFileFilter filter = new DialogFileFilter(extensions,
							"Spreadsheet/comma separated values");
					// The extension filter is added as an extra choice beside the chooser's
					// default all-files filter.
					chooser.addChoosableFileFilter(filter);
					chooser.setFileHidingEnabled(false);
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setMultiSelectionEnabled(false);
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					chooser.setDialogTitle("Select log sheet");
					// Only an approved selection replaces targetFile and copies its path into the
					// text field; cancelling keeps the earlier choice.
					if (chooser.showOpenDialog(XmlRPCFrame.this) == JFileChooser.APPROVE_OPTION) {
						targetFile = chooser.getSelectedFile();
						tfdTargetFile.setText(targetFile.toString());
					}
				}
			});

			final JButton btnClearLog = new JButton("Clear log");
			btnClearLog.setEnabled(false);
			btnClearLog.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					taTextResponse.setText("");
				}
			});
			// Clear log is enabled while the caret sits past position 0 and disabled when it
			// returns to 0, as happens after setText("").
			taTextResponse.addCaretListener(new CaretListener() {
				public void caretUpdate(CaretEvent ce) {
					if (ce.getDot() > 0) {
						btnClearLog.setEnabled(true);
					} else {
						btnClearLog.setEnabled(false);
					}
				}
			});

			// Declare panel(s): top, middle(options panel), and bottom

			// For this application, most left-alignment is done in both panels. Composite panels
			// use BorderLayout which also aligns them vertically.

			GridBagConstraints c = new GridBagConstraints();

			optionPanel = new javax.swing.JPanel();
			optionPanel.setLayout(new GridBagLayout());
			optionPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createTitledBorder("Options"), BorderFactory
					.createEmptyBorder(5, 5, 5, 5)));

			// Options row: overwrite in column 0 and SSL in column 1 of grid row 0.
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 0;
			c.gridy = 0;
			optionPanel.add(cbxOverwrite, c);

			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 1;
			c.gridy = 0;
			optionPanel.add(cbxSecureSocketLayer, c);

			topPanel = new javax.swing.JPanel();
			topPanel.setLayout(new GridBagLayout());

			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(10, 5, 5, 0);
			// c is never reset, so these weights of 1.0 stay in force for every later add in all
			// panels; the two option checkboxes, added earlier, keep weight 0.
			c.weightx = 1.0;
			c.weighty = 1.0;
			topPanel.add(lblURL, c);

			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			// The URL field spans five columns; gridwidth goes back to 1 for the file row below.
			c.gridwidth = 5;
			c.gridx = 1;
			c.gridy = 0;
			c.insets = new Insets(5, 5, 5, 10);
			topPanel.add(jURL, c);

			// row 2, column 0

			// "File:" button
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(10, 5, 5, 0);
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 1;
			topPanel.add(btnSelectFile, c);

			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 5);
			c.gridwidth = 1;
			c.gridx = 1;
			topPanel.add(tfdTargetFile, c);

			bottomPanel = new javax.swing.JPanel();
			bottomPanel.setLayout(new GridBagLayout());

			// row 1, columns 0 and 1
			c.gridwidth = 2;

			// The gridwidth of 2 set above applies to both buttons and to the event-log panel on
			// the second row.
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 0;
			c.gridy = 0;
			bottomPanel.add(btnDoUpload, c);

			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 1;
			c.gridy = 0;
			bottomPanel.add(btnClearLog, c);

			// row 2, columns 0 and 1
			textAreaPanel = new JPanel();
			textAreaPanel.setLayout(new GridBagLayout());
			textAreaPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createTitledBorder("Event Log"), BorderFactory
					.createEmptyBorder(5, 5, 5, 5)));

			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 0;
			c.gridy = 0;
			// The text area is wrapped in a scroll pane that fills its cell in both directions.
			textAreaPanel.add(new JScrollPane(taTextResponse), c);

			c.gridx = 0;
			c.gridy = 1;
			c.fill = GridBagConstraints.BOTH;
			bottomPanel.add(textAreaPanel, c);

			// Add panels to GUI
			mainPanel = new javax.swing.JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(topPanel, BorderLayout.NORTH);
			mainPanel.add(optionPanel, BorderLayout.CENTER);
			mainPanel.add(bottomPanel, BorderLayout.SOUTH);

			// The content pane uses BorderLayout, so the main panel at NORTH keeps its preferred
			// height and extra height from resizing goes below it.
			getContentPane().add(mainPanel, BorderLayout.NORTH);
		}

		/**
		 * Set a message in the text area attribute
		 * 
		 * @param m message to display
		 */
		private void appendMessage(String m) {
			// Uses the same UTC timestamp format as XmlDBUp.log but does not flush the writer.
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
			String currentTime = String.format("%02d:", now.get(Calendar.HOUR_OF_DAY))
					+ String.format("%02d:", now.get(Calendar.MINUTE))
					+ String.format("%02dZ - ", now.get(Calendar.SECOND));
			// The look and feel is set before the log exists; its errors go to stderr then.
			if (log == null) {
				System.err.println(currentTime + m);
				return;
			}
			try {
				log.append(currentTime + m + "\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The following methods allow you to change the look-and-feel to use either
		 * native/CDE-Motif/Java.
		 */
		public void setNativeLookAndFeel() {
			try {
				// Any exception from loading or installing the look and feel is caught and
				// reported, so the frame still opens with the look already in place.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				appendMessage("Error setting native LAF: " + e.toString());
			}
		}

		public void setJavaLookAndFeel() {
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (Exception e) {
				appendMessage("Error setting Java LAF: " + e.toString());
			}
		}

		public void setMotifLookAndFeel() {
			try {
				// The Motif class is named by a string and resolved at run time; if it cannot be
				// loaded, the catch reports it.
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
			} catch (Exception e) {
				appendMessage("Error setting Motif LAF: " + e.toString());
			}
		}

		protected static String[] getMonthStrings() {
			// DateFormatSymbols gives thirteen month slots for a Gregorian calendar, the last of
			// them empty. That slot is dropped to give twelve names, while a list whose last slot
			// is filled is returned whole.
			String[] months = new DateFormatSymbols().getMonths();
			int lastIndex = months.length - 1;

			if ((months[lastIndex] == null) || (months[lastIndex].length() <= 0)) {
				// then the last month is unavailable as an empty string
				String[] monthStrings = new String[lastIndex];
				System.arraycopy(months, 0, monthStrings, 0, lastIndex);
				return monthStrings;
			} else {
				// there is no empty string
				return months;
			}
		}

		/**
		 * Adds the label and then the spinner to c in that order and links them with setLabelFor;
		 * the spinner is returned so callers can read its value.
		 */
		protected static JSpinner addLabeledSpinner(Container c, String label, SpinnerModel model) {
			JLabel l = new JLabel(label);
			c.add(l);

			JSpinner spinner = new JSpinner(model);
			l.setLabelFor(spinner);
			c.add(spinner);

			return spinner;
		}
	}
}
