/*
 * STAND-IN, not part of XmlDBUp: a small XML-RPC server that takes the place of the document
 * database server, which can't be had here. It answers the four methods named in
 * edu/ucsd/cetus/messages.properties, decodes the files it receives and stores each document
 * under FOLDER/<container>/<docId>/: the spreadsheet, its images in <docId>-Image and its audio
 * in <docId>-Audio, as XmlDBUp finds them beside the spreadsheet, so that what was stored can be
 * compared with what was sent. It serves https when the javax.net.ssl.keyStore property is set.
 *
 * Usage: StandInServer FOLDER [PORT]   (port 9779 unless given)
 */
package edu.ucsd.cetus;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Stand-in XML-RPC document database server
 */
public class StandInServer {
	private final File folder;
	private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
	private final AtomicInteger jobCount = new AtomicInteger();
	/** The listening server; shutdown() stops it */
	public final WebServer webServer;

	/** A document whose images and audio are being received */
	private static class Job {
		String container;
		String docId;
		List<String[]> files = new ArrayList<String[]>();
	}

	/**
	 * Start serving.
	 * 
	 * @param folder Where documents are stored
	 * @param port The port to listen on, 0 for any free one
	 * @param ssl Whether to serve https, with the javax.net.ssl.keyStore key
	 */
	public StandInServer(File folder, int port, boolean ssl) throws IOException {
		this.folder = folder;
		if (ssl) {
			webServer = new WebServer(port) {
				protected ServerSocket createServerSocket(int pPort, int backlog, InetAddress addr)
						throws IOException {
					return SSLServerSocketFactory.getDefault().createServerSocket(pPort, backlog, addr);
				}
			};
		} else {
			webServer = new WebServer(port);
		}
		final Map<String, XmlRpcHandler> handlers = new HashMap<String, XmlRpcHandler>();
		handlers.put(Messages.getString("JobSubmitMethod"), this::submitJob);
		handlers.put(Messages.getString("JobAVSubmitMethod"), this::submitAV);
		handlers.put(Messages.getString("JobFinishMethod"), this::finishJob);
		handlers.put(Messages.getString("InterfaceMethod"), this::upload);
		webServer.getXmlRpcServer().setHandlerMapping(name -> {
			if (!handlers.containsKey(name)) {
				throw new XmlRpcNoSuchHandlerException("No such method: " + name);
			}
			return handlers.get(name);
		});
		webServer.start();
	}

	private static String param(XmlRpcRequest req, int i) {
		return (String) req.getParameter(i);
	}

	// (container, docId[, "True"]): a new job id
	private Object submitJob(XmlRpcRequest req) throws XmlRpcException {
		Job job = new Job();
		job.container = param(req, 0);
		job.docId = param(req, 1);
		refuseExisting(job.container, job.docId,
				req.getParameterCount() > 2 && "True".equals(param(req, 2)));
		String jobId = "job" + jobCount.incrementAndGet();
		jobs.put(jobId, job);
		return jobId;
	}

	// (jobId, flag, name, base64): keeps the file for the job
	private Object submitAV(XmlRpcRequest req) throws XmlRpcException {
		job(param(req, 0)).files.add(new String[] { param(req, 1), param(req, 2), param(req, 3) });
		return "True";
	}

	// (jobId, fileName, base64): stores the document
	private Object finishJob(XmlRpcRequest req) throws XmlRpcException {
		Job job = job(param(req, 0));
		jobs.remove(param(req, 0));
		return store(job.container, job.docId, param(req, 1), param(req, 2), job.files);
	}

	// (container, docId, fileName, base64, "-o" or "", then flag, name, base64 for each file)
	private Object upload(XmlRpcRequest req) throws XmlRpcException {
		refuseExisting(param(req, 0), param(req, 1), "-o".equals(param(req, 4)));
		List<String[]> files = new ArrayList<String[]>();
		for (int i = 5; i + 2 < req.getParameterCount(); i += 3) {
			files.add(new String[] { param(req, i), param(req, i + 1), param(req, i + 2) });
		}
		return store(param(req, 0), param(req, 1), param(req, 2), param(req, 3), files);
	}

	private Job job(String jobId) throws XmlRpcException {
		Job job = jobs.get(jobId);
		if (job == null) {
			throw new XmlRpcException("Unknown job " + jobId);
		}
		return job;
	}

	private File docFolder(String container, String docId) {
		return new File(new File(folder, container), docId);
	}

	private void refuseExisting(String container, String docId, boolean overwrite)
			throws XmlRpcException {
		if (!overwrite && docFolder(container, docId).exists()) {
			throw new XmlRpcException("Document " + docId + " already exists in " + container);
		}
	}

	private String store(String container, String docId, String fileName, String data,
			List<String[]> files) throws XmlRpcException {
		File doc = docFolder(container, docId);
		int images = 0;
		int audio = 0;
		try {
			if (doc.exists()) {
				try (Stream<java.nio.file.Path> old = Files.walk(doc.toPath())) {
					old.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
							.forEach(File::delete);
				}
			}
			write(doc, fileName, data);
			for (String[] f : files) {
				if ("-i".equals(f[0])) {
					write(new File(doc, docId + "-Image"), f[1], f[2]);
					images++;
				} else if ("-a".equals(f[0])) {
					write(new File(doc, docId + "-Audio"), f[1], f[2]);
					audio++;
				} else {
					throw new XmlRpcException("Unknown flag " + f[0] + " for " + f[1]);
				}
			}
		} catch (IOException e) {
			throw new XmlRpcException("Could not store " + docId + ": " + e);
		}
		return "Stored document " + docId + " in " + container + ": " + fileName + ", " + images
				+ " image(s), " + audio + " audio file(s)";
	}

	private static void write(File dir, String name, String data) throws IOException {
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), Base64.getDecoder().decode(data));
	}

	/**
	 * @param args FOLDER [PORT]
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9779;
		boolean ssl = System.getProperty("javax.net.ssl.keyStore") != null;
		StandInServer server = new StandInServer(new File(args[0]), port, ssl);
		System.out.println("Stand-in database server: " + (ssl ? "https" : "http") + " on port "
				+ server.webServer.getPort() + ", storing under " + args[0]);
	}
}
