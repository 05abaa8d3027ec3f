// Stand-in for the app's back-end servers (api.example, photos-api.example, photo-service.example,
// app-server.example, api.web-server.example, opo.example, api.site.example, server.example,
// web-server.example, site.example), the Qiniu upload service (uc.qbox.me, upload.qiniup.com,
// uplog.qbox.me) and the map API (api.map.brinevia.com). Test-only; no real network is used.
package com.android.opo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server: plain HTTP on port 80 and HTTPS on 443 of the address the hosts file gives
 * the app's hosts (127.0.0.1), in this JVM.
 * {@link #start()} is idempotent; {@link #stop()} closes both ports and forgets all data.
 * The JVM reaches it through the hosts file stubs/server/hosts (-Djdk.net.hosts.file) and trusts
 * its certificate through -Djavax.net.ssl.trustStore (both set in the pom's surefire argLine).
 */
public final class StandInServer {
	/** Key store with the server's key pair (made by keytool at build time). */
	public static final String KEYSTORE_PROPERTY = "opo.standin.keystore";
	public static final String DEFAULT_KEYSTORE = "target/stand-in-server.p12";
	public static final String KEYSTORE_PASSWORD = "standin";

	/**
	 * JVM-wide marks (system properties), so that start/stop also work across the class loaders of
	 * several Robolectric sandboxes: the running server's stop action, and the SMS codes sent.
	 */
	private static final String STOP_KEY = "opo.standin.stop";
	static final String SMS_KEY = "opo.standin.sms.";
	private static final String PUBLISH_KEY = "opo.standin.publish";
	private static final String NEWEST_KEY = "opo.standin.newest";
	static final String SLIDE_KEY = "opo.standin.slide.";
	static final String ADVICE_KEY = "opo.standin.advice.";
	static final String CLOCK_KEY = "opo.standin.clock";

	private final Store store = new Store();
	private final List<Route> routes = new ArrayList<Route>();
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;

	private StandInServer() {
		new SelfApi(store).register(this);
		new SysApi(store).register(this);
		new AlbumApi(store).register(this);
		new DocApi(store).register(this);
		new MessageApi(store).register(this);
		new ThemeApi(store).register(this);
		new QiniuApi(store).register(this);
		new MapApi().register(this);
	}

	/** Starts the server once per JVM; later calls do nothing while it runs. */
	public static void start() {
		// The running server is kept only as a Runnable in the JVM-wide system properties, not in
		// a static field, so a start from another Robolectric class loader sees it and returns
		// without binding again.
		synchronized (System.getProperties()) {
			if (System.getProperties().get(STOP_KEY) != null) {
				return;
			}
			StandInServer server = new StandInServer();
			try {
				server.open();
			} catch (BindException e) {
				server.close();
				throw new IllegalStateException("ports 80/443 are taken (another stand-in server running?)", e);
			} catch (Exception e) {
				server.close();
				throw new IllegalStateException("stand-in server failed to start", e);
			}
			Runnable stop = server::close;
			System.getProperties().put(STOP_KEY, stop);
			Consumer<Object[]> publish = r -> {
				synchronized (server.store) {
					SysApi.publish(server.store, (Integer) r[0], (String) r[1], (byte[]) r[2]);
				}
			};
			System.getProperties().put(PUBLISH_KEY, publish);
			Supplier<String> newest = () -> {
				synchronized (server.store) {
					String id = null;
					for (String d : server.store.docs.keySet()) {
						id = d;
					}
					return id;
				}
			};
			System.getProperties().put(NEWEST_KEY, newest);
		}
	}

	/** Stops the server and drops its data (a later start begins empty). */
	public static void stop() {
		synchronized (System.getProperties()) {
			Object stop = System.getProperties().remove(STOP_KEY);
			System.getProperties().remove(PUBLISH_KEY);
			System.getProperties().remove(NEWEST_KEY);
			if (stop instanceof Runnable) {
				((Runnable) stop).run();
			}
			// Nothing outlives a stop: the store is dropped with the server, and the SMS, slide
			// and advice marks are wiped here, so the next start sees no earlier users, photos or
			// codes.
			System.getProperties().keySet().removeIf(k -> String.valueOf(k).startsWith(SMS_KEY) || String.valueOf(k).startsWith(SLIDE_KEY)
					|| String.valueOf(k).startsWith(ADVICE_KEY));
		}
	}

	/** The SMS code last "sent" to a mobile (what the user reads on the phone), or null. */
	public static String lastSmsCode(String mobile) {
		return System.getProperty(SMS_KEY + mobile);
	}

	/** Makes a photo a slide, as the web site's slide maker does (the app only plays slides). */
	public static void makeSlide(String docId) {
		System.setProperty(SLIDE_KEY + docId, "2");
	}

	/** Makes the newest photo a slide (the one the web site's slide maker is given last). */
	@SuppressWarnings("unchecked")
	public static void makeSlide() {
		// The newest-doc supplier returns the last key of the insertion-ordered docs map, so this
		// marks the doc created most recently, whether or not its file has arrived.
		makeSlide(((Supplier<String>) System.getProperties().get(NEWEST_KEY)).get());
	}

	/** Lets days pass on the server's clock: photos uploaded after it are of a later day. */
	public static void passDays(int days) {
		System.setProperty(CLOCK_KEY, String.valueOf(Integer.getInteger(CLOCK_KEY, 0) + days * 86400));
	}

	/** The feedback text a user last sent, or null. */
	public static String lastAdvice(String userId) {
		return System.getProperty(ADVICE_KEY + userId);
	}

	/**
	 * Publishes a release of the app, as the release desk does: the version check offers it from now
	 * on and its package is served at the URL the check names.
	 */
	@SuppressWarnings("unchecked")
	public static void publishVersion(int code, String name, byte[] apk) {
		((Consumer<Object[]>) System.getProperties().get(PUBLISH_KEY)).accept(new Object[] {code, name, apk});
	}

	void route(String method, String pathRegex, Handler handler) {
		routes.add(new Route(method, Pattern.compile(pathRegex), handler));
	}

	private void open() throws Exception {
		// The address the hosts-file setting gives the app's hosts (127.0.0.1 as shipped).
		InetAddress lo = InetAddress.getByName("api.example");
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		// Only the address that api.example resolves to through the hosts file is bound, on the
		// fixed ports 80 and 443 with a backlog of 50; every host the app names shares these two
		// listeners and one route table.
		http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
		// The server's TLS and the JDK's TLS tables are made with the JDK's own providers: Robolectric puts
		// Conscrypt first, whose EC parameters reject curves the JDK lists (every handshake would fail).
		Provider conscrypt = Security.getProvider("Conscrypt");
		Security.removeProvider("Conscrypt");
		SSLContext ssl;
		try {
			ssl = sslContext();
			ssl.createSSLEngine();
		} finally {
			if (conscrypt != null) {
				Security.insertProviderAt(conscrypt, 1);
			}
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::serve);
		https.setExecutor(pool);
		// Started from a daemon thread, so the servers' dispatcher threads are daemons too and never
		// keep the JVM alive.
		Thread starter = new Thread(() -> {
			http.start();
			https.start();
		}, "stand-in-server-start");
		starter.setDaemon(true);
		starter.start();
		starter.join();
		System.out.println("[stand-in server] listening on " + lo.getHostAddress() + ":80 and :443");
	}

	private void close() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	private static SSLContext sslContext() throws Exception {
		File file = new File(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE));
		if (!file.isFile()) {
			throw new IOException("no key store at " + file.getAbsolutePath() + " (made by the build's keytool step)");
		}
		// The JDK's own providers: Robolectric puts Conscrypt first, which cannot serve this key.
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply reply;
		Req req = null;
		try {
			req = new Req(ex);
			reply = dispatch(req);
		} catch (Refusal r) {
			reply = Reply.refusal(r.status, r.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.refusal(500, "服务器内部错误");
		}
		System.out.println("[stand-in server] " + ex.getRequestMethod() + " " + hostOf(ex) + ex.getRequestURI()
				+ " -> " + reply.status);
		for (String[] h : reply.headers) {
			ex.getResponseHeaders().add(h[0], h[1]);
		}
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		byte[] body = reply.body;
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(reply.status, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	private static String hostOf(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host;
	}

	private Reply dispatch(Req req) throws Exception {
		boolean pathKnown = false;
		String method = "HEAD".equals(req.method) ? "GET" : req.method;
		for (Route route : routes) {
			Matcher m = route.path.matcher(req.path);
			if (!m.matches()) {
				continue;
			}
			pathKnown = true;
			if (!route.method.equals(method)) {
				continue;
			}
			req.match = m;
			Object out;
			synchronized (store) {
				out = route.handler.handle(req);
			}
			if (out instanceof Reply) {
				return (Reply) out;
			}
			// A handler result that is not a Reply always becomes a 200 JSON reply of its
			// toString, and null becomes "{}", so handlers never set the status themselves unless
			// they return a Reply.
			return Reply.json(out == null ? "{}" : out.toString());
		}
		if (pathKnown) {
			throw new Refusal(405, "不支持的请求方法");
		}
		throw new Refusal(404, "接口不存在");
	}

	interface Handler {
		Object handle(Req req) throws Exception;
	}

	private static final class Route {
		final String method;
		final Pattern path;
		final Handler handler;

		Route(String method, Pattern path, Handler handler) {
			this.method = method;
			this.path = path;
			this.handler = handler;
		}
	}

	/** A reply: status, content type, body and extra headers. */
	static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;
		final List<String[]> headers = new ArrayList<String[]>();

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Reply json(String text) {
			return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply refusal(int status, String msg) {
			String text = "{\"msg\":" + org.json.JSONObject.quote(msg) + "}";
			return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		Reply header(String name, String value) {
			headers.add(new String[] {name, value});
			return this;
		}
	}
}
