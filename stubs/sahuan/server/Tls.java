/*
 * Replacement, part of the backend server stand-in (SahuanServer): its TLS side, for the app's https
 * host (SahuanServer.HOST).
 * open(handler) serves the handler with a JDK HttpsServer on 127.0.0.1 at a free port, under a
 * self-signed certificate for the host (made once by keytool into a temp keystore), behind a small
 * CONNECT tunnel that the JVM's https proxy setting (https.proxyHost/https.proxyPort) points at, so
 * the host the app names stays as written. This JVM alone trusts the certificate: open() makes a
 * context trusting it the default SSLContext and HttpsURLConnection's default socket factory; the
 * host-name checks stay as they are. close() puts the settings back.
 */
package sahuan.server;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Tls {

	private static final String[] PROXY_KEYS = { "https.proxyHost", "https.proxyPort", "http.nonProxyHosts" };
	private static final char[] PASSWORD = "sahuan".toCharArray();
	private static KeyStore sKeys;

	private final Map<String, String> mOldProxy = new HashMap<String, String>();
	private final HttpsServer mHttps;
	private final ServerSocket mTunnel;
	private final SSLContext mOldDefault;
	private final SSLSocketFactory mOldFactory;

	private Tls(HttpHandler handler, Executor executor) throws Exception {
		KeyStore keys = keys();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("server", keys.getCertificate("server"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);

		mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(server));
		mHttps.createContext("/", handler);
		mHttps.setExecutor(executor);
		mHttps.start();
		mTunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		});

		for (String key : PROXY_KEYS) {
			mOldProxy.put(key, System.getProperty(key));
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
		String noProxy = System.getProperty("http.nonProxyHosts");
		if (noProxy != null && bypasses(noProxy, SahuanServer.HOST)) {
			System.clearProperty("http.nonProxyHosts");
		}
		mOldDefault = SSLContext.getDefault();
		mOldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext.setDefault(client);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
	}

	/** Serves the handler over TLS for the app's host and sends the JVM's https traffic there. */
	public static Tls open(HttpHandler handler, Executor executor) {
		try {
			return new Tls(handler, executor);
		} catch (Exception e) {
			throw new IllegalStateException("server stand-in could not serve TLS", e);
		}
	}

	/** The HttpsServer's port. */
	public int port() {
		return mHttps.getAddress().getPort();
	}

	/** Stops listening and puts the proxy and TLS settings back as they were. */
	public void close() {
		mHttps.stop(0);
		close(mTunnel);
		for (String key : PROXY_KEYS) {
			if (mOldProxy.get(key) == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, mOldProxy.get(key));
			}
		}
		SSLContext.setDefault(mOldDefault);
		HttpsURLConnection.setDefaultSSLSocketFactory(mOldFactory);
	}

	/** A key pair and self-signed certificate for the host, made by keytool at the first call. */
	private static synchronized KeyStore keys() throws Exception {
		if (sKeys == null) {
			File file = File.createTempFile("sahuan-server", ".p12");
			file.delete();
			file.deleteOnExit();
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
					"-storepass", new String(PASSWORD), "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=" + SahuanServer.HOST, "-ext", "SAN=dns:" + SahuanServer.HOST)
					.redirectErrorStream(true).start();
			for (InputStream log = p.getInputStream(); log.read() >= 0;) {
			}
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(file);
			try {
				keys.load(in, PASSWORD);
			} finally {
				in.close();
			}
			sKeys = keys;
		}
		return sKeys;
	}

	// ---- The CONNECT tunnel -------------------------------------------------------------------

	private void accept() {
		while (true) {
			final Socket client;
			try {
				client = mTunnel.accept();
			} catch (IOException e) {
				return;
			}
			daemon(new Runnable() {
				@Override
				public void run() {
					tunnel(client);
				}
			});
		}
	}

	/** Answers "CONNECT <host>:443" with 200 and pipes the bytes both ways to the HttpsServer. */
	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int b = in.read();
				if (b < 0) {
					close(client);
					return;
				}
				head.append((char) b);
			}
			if (!head.toString().toLowerCase().startsWith("connect " + SahuanServer.HOST + ":443 ")) {
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				close(client);
				return;
			}
			Socket server = new Socket("127.0.0.1", port());
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			out.flush();
			pipe(server.getInputStream(), out, client, server);
			pipe(in, server.getOutputStream(), client, server);
		} catch (IOException e) {
			close(client);
		}
	}

	private static boolean bypasses(String nonProxyHosts, String host) {
		for (String p : nonProxyHosts.split("\\|")) {
			p = p.trim().toLowerCase();
			if (!p.isEmpty() && host.matches(Pattern.quote(p).replace("*", "\\E.*\\Q"))) {
				return true;
			}
		}
		return false;
	}

	private static void pipe(final InputStream in, final OutputStream out, final Socket a, final Socket b) {
		daemon(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
				} finally {
					close(a);
					close(b);
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "SahuanServer-tunnel");
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
