/*
 * Sends a byte payload over TLS to a host and port, then reads one reply on the same socket.
 * SSLSend picks one of two trust modes: the platform's default trust store, or a single CA
 * certificate loaded from a file. Both modes connect, handshake, check the host name against the
 * session and write the data. SSLReceive and SSLClose then act on the socket the last send left in
 * the instance field, so a send must come before either of them. The target address lives in
 * static fields, so all instances share it.
 */
package dalteren.dalteren;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLClient {
	private static final String TAG = "SSLClient";
	/**
	 * Set by each send and used afterwards by SSLReceive and SSLClose; it stays null until a send
	 * reaches socket creation.
	 */
	SSLSocket socket;
	/**
	 * Static, so SetServerIP on any instance changes the target for every instance.
	 */
	private static String serverIP;
	private static int serverPort = 0;
	private static String fileName = "SSLClient.java";
	private static String keyPath;
	private static String keyPass = "KEY_PASSWORD";
	private static String process = "SSLClient";

	/**
	 * Throws NumberFormatException on non-numeric text; both send paths call it inside a try, so
	 * the send then returns -1.
	 */
	public void SetServerIP(String IP, String Port) {
		serverIP = IP;
		int port = Integer.parseInt(Port); // 轉換
		// Out-of-range ports fall back to 7000: "70000" or "0" give 7000, while "443" stays 443.
		if (port > 65535 || port <= 0) {
			serverPort = 7000;
		} else {
			serverPort = port;
		}
	}

	/**
	 * Returns 0 when the data was written and flushed, and -1 on any failure; the timeout is in
	 * seconds.
	 */
	public int SSLSend(byte[] data, String ip, String port, String filePath, String fileName1,
			String fileName2, int caFlag, int timeout) {
		int res = -1;
		// For example, 5 becomes 5000; under standard socket rules, 0 means the connect and reads
		// wait indefinitely.
		timeout = timeout * 1000; // 時間轉換為毫秒(ms)；
		Log.d(TAG,"SSLSend-timeout:" + timeout);
		try {
			// Only the value 1 selects the CA-file path; any other value uses the default trust
			// store.
			if (caFlag == 1) {
				res = SSLSendWithCa(data, ip, port, filePath, fileName1, fileName2, timeout);
			} else {
				res = SSLSendNoCa(data, ip, port, timeout);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return res;
		}
		return res;
	}

	private int SSLSendNoCa(byte [] data, String ip, String port, int timeout) {
		Log.i(TAG, "SSLSendWithNoCa: IP:" + ip + " Port:" + port);
		int res = -1;
		try {
			Log.i(TAG, "SSLSend: " + new String(data, "UTF-8"));

			SetServerIP(ip, port);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			// Create an SSLContext that uses our TrustManager;
			SSLContext context = SSLContext.getInstance("TLS");
			// A null KeyStore makes the factory use the platform's default trusted certificates.
			tmf.init((KeyStore) null);
			context.init(null, tmf.getTrustManagers(), new SecureRandom());
			SSLSocketFactory ssls = context.getSocketFactory();
			Log.i(TAG, "SSLSend: " + serverIP + " " + serverPort);
			
			// The socket is created unconnected so that connect can take a timeout, which the
			// factory's address-taking createSocket overloads lack.
			socket = (SSLSocket) ssls.createSocket(); // 建立 SSL socket；
			SocketAddress remoteaddr = new InetSocketAddress(serverIP, serverPort);
			socket.connect(remoteaddr, timeout);
			socket.setSoTimeout(timeout);
			// The explicit handshake yields the session that the host name check below needs,
			// before any data is written.
			socket.startHandshake();
			// Compares serverIP with the server certificate's names; a mismatch throws, is caught
			// below, closes the socket and leaves -1.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serverIP, socket.getSession())) {
				throw new SSLPeerUnverifiedException("Host name does not match certificate: " + serverIP);
			}
			
			OutputStream os = socket.getOutputStream(); // 傳送資料；
			os.write(data);
			os.flush();

			res = 0;
			Log.i(TAG, "SSLSend end");
		} catch (Exception e) {
			Log.i(TAG, "SSLSend timeout");
			SSLClose();
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns -1 without connecting if the CA file is missing.
	 */
	private int SSLSendWithCa(byte[] data, String ip, String port, String filePath, String fileName1,
			String fileName2, int timeout) {
		Log.i(TAG, "SSLSendWithCa: IP:" + ip + " Port:" + port + " caPath:" + filePath + " fileName1:" + fileName1 + " fileName2: " + fileName2);
		int res = -1;
		InputStream caInput = null;
		try {
			Log.i(TAG, "SendReceive: " + new String(data, "UTF-8"));

			SetServerIP(ip, port);
			Certificate ca;
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			if (!(new File(filePath+ "/" + fileName1)).exists()) {
				Log.i(TAG, "SSLSend: can't find ca file");
				return res;
			}

			caInput = new FileInputStream(filePath + "/" + fileName1);
			try {
				ca = cf.generateCertificate(caInput);
				Log.i(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
				Log.i(TAG, "key=" + ca.getPublicKey());
			} finally {
				// Closed in finally so the file handle is released even if parsing fails.
				caInput.close();
			}

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			// Create an SSLContext that uses our TrustManager;
			SSLContext context = SSLContext.getInstance("TLS");
			// The only trust manager given to the context, so the default trust store plays no
			// part in this path.
			TrustManager [] trustAllCerts = new TrustManager [] {new X509TrustManager() {
			        public X509Certificate [] getAcceptedIssuers() {
			            return new X509Certificate[] {};
			        }

			        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			        }

			        // Every certificate in the chain must be within its validity dates and carry a
			        // signature that verifies with the loaded CA's public key; any failure becomes
			        // a CertificateException, which aborts the handshake.
			        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						for (X509Certificate cert : chain) {
							cert.checkValidity(); // 判断证书的有效期，并校验证书签名是否匹配CA公钥
							try {
								cert.verify(ca.getPublicKey());
							} catch (NoSuchAlgorithmException e) {
								throw new CertificateException(e);
							} catch (InvalidKeyException e) {
								throw new CertificateException(e);
							} catch (NoSuchProviderException e) {
								throw new CertificateException(e);
							} catch (SignatureException e) {
								throw new CertificateException(e);
							}
						}
					}
			    }};
			context.init(null, trustAllCerts, new SecureRandom());
			SSLSocketFactory ssls = context.getSocketFactory();
			Log.i(TAG, "SSLSend: " + serverIP + " " + serverPort);

			socket = (SSLSocket) ssls.createSocket(); // 建立 SSL socket；
			SocketAddress remoteaddr = new InetSocketAddress(serverIP, serverPort);
			socket.connect(remoteaddr, timeout);
			socket.setSoTimeout(timeout);
			socket.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serverIP, socket.getSession())) {
				throw new SSLPeerUnverifiedException("Host name does not match certificate: " + serverIP);
			}

			OutputStream os = socket.getOutputStream(); // 傳送資料；
			os.write(data);
			os.flush();

			res = 0;
		} catch (Exception e) {
			SSLClose();
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Makes a single read of at most 65536 bytes and returns a copy trimmed to the bytes read. It
	 * returns null at end of stream or on error, and any exception, a read timeout included,
	 * closes the socket.
	 */
	public byte[] SSLReceive(int timeout) {
		timeout = timeout * 1000;
		Log.i(TAG, "SSLReceive timeout:" + timeout);
		byte Receivebuffer[] = null;
		try {
			Log.i(TAG, "SSLReceive start");

			byte rbuffer[] = new byte[65536];

			socket.setSoTimeout(timeout);
			InputStream is = socket.getInputStream();
			int rlen = is.read(rbuffer);

			// A read of -1 at end of stream leaves the result null.
			if (rlen > 0) {
				Log.i(TAG, "SendReceive: len:" + rlen);
				Log.i(TAG, "SendReceive: " + new String(rbuffer, 0, rlen));

				Receivebuffer = new byte[rlen];
				System.arraycopy(rbuffer, 0, Receivebuffer, 0, rlen);
				Log.i(TAG, "SSLReceive end");
			}
		} catch (Exception e) {
			Log.i(TAG, "SSLReceive timeout");
			SSLClose();
			e.printStackTrace();
		}
		return Receivebuffer;
	}

	/**
	 * Only closes if connected; any exception is caught and printed.
	 */
	public void SSLClose() {
		Log.i(TAG, "SSLClose: 0");
		try {
			if (socket.isConnected()) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
