/*
 * BioMart stand-in: a small working replacement, on this machine, for the BioMart server
 * (http://www.biomart.org/biomart/martview) that Browser.displayBioMartResults asks.
 * Browser reaches it through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the request line holds the whole URL, with | and " raw.
 * For the dataset named in FILTERS it reads stubs/<dataset>.tsv (a header line of attribute
 * names, then tab-separated rows), keeps the rows whose filter column equals the value and
 * answers the asked ATTRIBUTES, in the file's column order, as a result page.
 * Start it from the project root: java stubs/BioMartStub.java 8089
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class BioMartStub {

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("BioMart stand-in on 127.0.0.1:" + server.getLocalPort());
		serve(server);
	}

	/** Answers one request after another until the socket is closed. */
	public static void serve(ServerSocket server) throws IOException {
		while (true) {
			try (Socket client = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				String request = in.readLine();
				String header;
				while ((header = in.readLine()) != null && !header.isEmpty()) { }
				// GET http://host/path?query HTTP/1.1
				String url = request.substring(request.indexOf(' ') + 1, request.lastIndexOf(' '));
				byte[] page = answer(url.substring(url.indexOf('?') + 1)).getBytes(StandardCharsets.UTF_8);
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + page.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(page);
			} catch (IOException | RuntimeException ex) {
				if (server.isClosed()) return;
				System.err.println("BioMart stand-in: " + ex);
			}
		}
	}

	static String answer(String query) throws IOException {
		List<String> attributes = null;
		String filter = null;
		String value = null;
		String dataset = null;
		for (String param : query.split("&")) {
			String name = param.substring(0, param.indexOf('='));
			String text = param.substring(param.indexOf('=') + 1);
			if (name.equals("ATTRIBUTES")) {
				attributes = Arrays.asList(text.split("\\|"));
				attributes.replaceAll(a -> a.substring(a.lastIndexOf('.') + 1));
			}
			if (name.equals("FILTERS")) {
				// <dataset>.default.filters.<filter>."<value>" (the closing quote may be missing)
				String path = text.substring(0, text.indexOf(".\""));
				dataset = path.substring(0, path.indexOf('.'));
				filter = path.substring(path.lastIndexOf('.') + 1);
				value = text.substring(text.indexOf(".\"") + 2).replaceAll("\"$", "");
			}
		}
		List<String> lines = Files.readAllLines(Paths.get("stubs", dataset + ".tsv"), StandardCharsets.UTF_8);
		List<String> columns = Arrays.asList(lines.get(0).split("\t"));
		StringBuilder page = new StringBuilder("<html><body>\n<table>\n<tr class=\"mart_tr1\">\n");
		for (String column : columns) {
			if (attributes.contains(column)) page.append("<th>").append(column).append("</th>\n");
		}
		page.append("</tr>\n");
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split("\t", -1);
			if (!cells[columns.indexOf(filter)].equals(value)) continue;
			page.append("<tr class=\"mart_tr1\">\n");
			for (int i = 0; i < columns.size(); i++) {
				if (!attributes.contains(columns.get(i))) continue;
				if (columns.get(i).startsWith("affy_")) {
					page.append("<td class=\"mart_td\">").append(cells[i]).append("</td>\n");
				} else {
					page.append("<td class=\"mart_td\"><a href=\"#\" target=\"_blank\">").append(cells[i]).append("</a></td>\n");
				}
			}
			page.append("</tr>\n");
		}
		return page.append("</table>\n</body></html>\n").toString();
	}
}
