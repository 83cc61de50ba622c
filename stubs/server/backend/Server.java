package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Working replacement for the app's backend (the real server can't be had): HTTP plumbing, parameter parsing,
 * the {"status","errno","result"} envelope and the routing table. State lives in memory (Store), loaded from the
 * editorial data file. Start: java -cp classes:json.jar backend.Server PORT DATA_FILE
 */
public class Server {

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A failure answered as {"status":1,"errno":N}. */
	static class Fail extends Exception {
		final int errno;

		Fail(int errno) {
			super("errno " + errno, null, false, false);
			this.errno = errno;
		}
	}

	private static Server running;

	final Map<String, Handler> routes = new HashMap<String, Handler>();
	final Store store;
	final String base;

	public static synchronized Server start(int port, String dataFile) throws Exception {
		if (running == null) {
			try {
				running = new Server(port, dataFile);
			} catch (BindException e) {
				// a copy of this class loaded by another class loader (a test sandbox) already serves the port
				return null;
			}
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("backend listening on http://127.0.0.1:" + args[0]);
	}

	private Server(int port, String dataFile) throws Exception {
		base = "http://127.0.0.1:" + port;
		store = new Store(base, new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		Account.register(this);
		Home.register(this);
		Questions.register(this);
		Answers.register(this);
		Profile.register(this);
		Goods.register(this);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::serve);
		WeixinSignIn.register(this, http);
		http.start();
	}

	void route(String path, Handler h) {
		routes.put(path, h);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Req r = new Req(this, ex);
			if (path.startsWith("/image/")) {
				String name = path.substring(7);
				byte[] img = store.images.get(name);
				send(ex, img != null ? "image/jpeg" : "image/png", img != null ? img : solidPng(name));
			} else if (path.startsWith("/item/")) {
				Store.Goods g = store.goods.get(Integer.parseInt(path.substring(6)));
				page(ex, g.name, g.description);
			} else if (path.equals("/about")) {
				page(ex, "关于识趣", "识趣：每天一个好问题。使用本应用即表示同意本协议：尊重他人，发布自己的内容。");
			} else if (path.equals("/guide")) {
				page(ex, "识趣问答指南", "提一个好问题：标题不超过30个字，提问需要5点声望。回答要真诚、具体，引用请注明出处。");
			} else if (path.equals("/download")) {
				page(ex, "下载识趣", "识趣：每天一个好问题。");
			} else {
				JSONObject out;
				Handler h = routes.get(path);
				try {
					if (h == null) {
						throw new Fail(404);
					}
					Object result = h.handle(r);
					out = new JSONObject().put("status", 0).put("result", result == null ? new JSONObject() : result);
				} catch (Fail f) {
					out = fail(f.errno);
				} catch (RuntimeException e) {
					out = fail(400);
				}
				send(ex, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, "application/json; charset=utf-8", fail(400).toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static JSONObject fail(int errno) {
		try {
			return new JSONObject().put("status", 1).put("errno", errno);
		} catch (Exception e) { // checked on Android's org.json
			throw new IllegalStateException(e);
		}
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static void page(HttpExchange ex, String title, String text) throws IOException {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + text + "</p></body></html>";
		send(ex, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** One plain solid-colour square per image name. */
	static byte[] solidPng(String name) throws IOException {
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The parameters of one request: query string, then a form or multipart body. */
	static class Req {
		final Store store;
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Req(Server server, HttpExchange ex) throws IOException {
			this.store = server.store;
			parse(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), body);
			} else if (body.length > 0) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void parse(String s) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				p.put(decode(k), decode(v));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s; // raw values that aren't valid %-encoding
			}
		}

		private void multipart(String boundary, byte[] body) {
			String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
			for (int at = all.indexOf(delim); at >= 0;) {
				int next = all.indexOf("\r\n" + delim, at + delim.length());
				if (next < 0) {
					break;
				}
				String part = all.substring(at + delim.length() + 2, next);
				int split = part.indexOf("\r\n\r\n");
				if (split >= 0) {
					String head = part.substring(0, split);
					int n = head.indexOf("name=\"");
					String name = n < 0 ? "" : head.substring(n + 6, head.indexOf('"', n + 6));
					byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
					if (head.contains("filename=")) {
						files.put(name, content);
					} else {
						p.put(name, new String(content, StandardCharsets.UTF_8));
					}
				}
				at = next + 2;
			}
		}

		String str(String k) {
			return p.get(k);
		}

		String need(String k) throws Fail {
			String v = p.get(k);
			if (v == null || v.trim().isEmpty()) {
				throw new Fail(400);
			}
			return v;
		}

		int id(String k) throws Fail {
			try {
				return Integer.parseInt(need(k).trim());
			} catch (NumberFormatException e) {
				throw new Fail(400);
			}
		}

		private int num(String k, int dflt) {
			try {
				return Integer.parseInt(p.get(k).trim());
			} catch (Exception e) {
				return dflt;
			}
		}

		/** The logged-in user, or null for an anonymous call (loginId missing, empty, "null" or "0"). */
		Store.User viewer() {
			return store.session(p.get("loginId"));
		}

		/** The logged-in user; errno 500 without a valid loginId. */
		Store.User user() throws Fail {
			Store.User u = viewer();
			if (u == null) {
				throw new Fail(500);
			}
			return u;
		}

		/** One page (0-based "page", "count" items) of a list. */
		<T> List<T> page(List<T> all) {
			int count = Math.max(1, num("count", 10)), from = Math.max(0, num("page", 0)) * count;
			return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + count)));
		}
	}
}
