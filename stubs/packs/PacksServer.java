/*
 * Replacement for the servers the app talks to, which can't be had here, on 127.0.0.1 at a given
 * port (0 takes a free one), serving a given folder:
 * - the packs server: GET /<path> answers the folder's file (manifest.json and the pack zips);
 * - the Facebook Graph server: GET /graph/<path> answers the file graph/<path> (a picture) where
 *   there is one, else graph/<path>.json; a POST to
 *   /graph/<path> keeps the uploaded bytes as graph/uploads/<id> and answers {"id":"<id>"};
 * - the image search server: GET /search?q=<phrase> answers, in the form ImageSearch reads, the
 *   files of images/ whose names contain every word of the phrase.
 * Run: java packs.PacksServer <folder> <port>
 */
package packs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class PacksServer implements HttpHandler {

	final File root;
	final HttpServer server;
	private int uploads;

	public PacksServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PacksServer server = new PacksServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + server.root + " at " + server.getUrl());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
		try {
			if (path.equals("search")) {
				search(exchange);
			} else if (path.startsWith("graph/") && exchange.getRequestMethod().equals("POST")) {
				upload(exchange, path);
			} else {
				File file = file(path);
				if (path.startsWith("graph/") && (file == null || !file.isFile()))
					file = file(path + ".json");
				if (file == null || !file.isFile())
					send(exchange, 404, "{\"error\":\"not found\"}".getBytes("UTF-8"));
				else
					send(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		} finally {
			exchange.close();
		}
	}

	/** The file at path under the folder, or null when path leaves it. */
	File file(String path) throws IOException {
		File file = new File(root, path).getCanonicalFile();
		return file.getPath().startsWith(root.getPath() + File.separator) ? file : null;
	}

	private synchronized void upload(HttpExchange exchange, String path) throws IOException {
		File dir = new File(root, "graph/uploads");
		dir.mkdirs();
		String id = String.valueOf(System.currentTimeMillis()) + (++uploads);
		Files.write(new File(dir, id).toPath(), IOUtils.toByteArray(exchange.getRequestBody()));
		send(exchange, 200, ("{\"id\":\"" + id + "\"}").getBytes("UTF-8"));
	}

	private void search(HttpExchange exchange) throws IOException {
		String phrase = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&"))
			if (param.startsWith("q="))
				phrase = URLDecoder.decode(param.substring(2), "UTF-8").toLowerCase(Locale.US).trim();

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode answer = mapper.createObjectNode();
		ArrayNode results = answer.putArray("Results");
		String[] images = new File(root, "images").list();
		if (images != null && phrase.length() > 0) {
			Arrays.sort(images);
			for (String name : images) {
				boolean all = true;
				for (String word : phrase.split("\\s+"))
					all &= name.toLowerCase(Locale.US).contains(word);
				if (all) {
					ObjectNode item = results.addObject();
					item.put("MediaUrl", getUrl() + "images/" + name);
					item.putObject("Thumbnail").put("Url", getUrl() + "images/" + name);
				}
			}
		}
		send(exchange, 200, mapper.writeValueAsBytes(answer));
	}

	private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
