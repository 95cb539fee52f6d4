/*
 * Stand-in for the news web service (NewsService1.php), which can't be had: a small SOAP 1.1 server
 * that answers DataService's three calls from a data file, read again on every call.
 *
 * Start: java stubs/newsservice/NewsService.java PORT DATAFILE   (port 0 takes a free one; the port is printed)
 * DATAFILE, UTF-8, one item a line, tab-separated (a line starting with # is skipped):
 *   id, important (1 or 0), sid, pgid, lastupdate (Unix seconds; below 0, seconds before the server started),
 *   title, body (HTML), image1 (base64, or empty)
 *
 * getnews(datetime) / getimpnews(datetime): the ordinary / important item whose lastupdate is the smallest at or
 * after datetime, or a struct with id -1. getdeletedid(ids...): one boolean an id, true while the file holds it.
 * Text goes out as UTF-8 bytes under a declared ISO-8859-1, as DataService expects.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsService {
	static final long STARTED = System.currentTimeMillis() / 1000;
	static Path data;

	public static void main(String[] args) throws Exception {
		data = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", NewsService::answer);
		server.start();
		System.out.println("NewsService listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	static void answer(HttpExchange exchange) {
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			Element call = (Element) envelope.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
			while (call.getNodeType() != Node.ELEMENT_NODE)
				call = (Element) call.getNextSibling();
			List<String[]> items = items();
			String method = call.getLocalName();
			String result;
			if (method.equals("getnews") || method.equals("getimpnews"))
				result = news(items, method.equals("getimpnews") ? "1" : "0", Long.parseLong(argument(call, "datetime").get(0)));
			else if (method.equals("getdeletedid"))
				result = deleted(items, argument(call, "ids"));
			else
				throw new IllegalArgumentException("no method " + method);
			body = "<ns1:" + method + "Response><return" + result + "</return></ns1:" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(e.toString())
					+ "</faultstring></SOAP-ENV:Fault>";
		}
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><SOAP-ENV:Envelope"
				+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:ns1=\"http://news-portal.example/soap/NewsService1\"><SOAP-ENV:Body>" + body
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
			exchange.sendResponseHeaders(status, bytes.length);
			out.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static List<String[]> items() throws Exception {
		List<String[]> items = new ArrayList<>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] item = line.split("\t", -1);
			if (Long.parseLong(item[4]) < 0)
				item[4] = Long.toString(STARTED + Long.parseLong(item[4]));
			items.add(item);
		}
		return items;
	}

	static List<String> argument(Element call, String name) {
		List<String> values = new ArrayList<>();
		NodeList nodes = call.getElementsByTagNameNS("*", name);
		for (int i = 0; i < nodes.getLength(); i++)
			values.add(nodes.item(i).getTextContent().trim());
		return values;
	}

	static String news(List<String[]> items, String important, long datetime) {
		String[] found = null;
		for (String[] item : items)
			if (item[1].equals(important) && Long.parseLong(item[4]) >= datetime
					&& (found == null || Long.parseLong(item[4]) < Long.parseLong(found[4])))
				found = item;
		if (found == null)
			return " xsi:type=\"ns1:News\"><id xsi:type=\"xsd:int\">-1</id>";
		String[] names = {"id", null, "sid", "pgid", "lastupdate", "title", "body", "image1"};
		StringBuilder struct = new StringBuilder(" xsi:type=\"ns1:News\">");
		for (int i = 0; i < names.length; i++)
			if (names[i] != null)
				struct.append('<').append(names[i]).append(" xsi:type=\"xsd:string\">").append(escape(found[i]))
						.append("</").append(names[i]).append('>');
		return struct.toString();
	}

	static String deleted(List<String[]> items, List<String> ids) {
		StringBuilder array = new StringBuilder(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:boolean[" + ids.size() + "]\">");
		for (String id : ids) {
			boolean held = false;
			for (String[] item : items)
				held |= item[0].equals(id);
			array.append("<item xsi:type=\"xsd:boolean\">").append(held).append("</item>");
		}
		return array.toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
