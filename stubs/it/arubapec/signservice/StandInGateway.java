// Stand-in for the remote-signature gateway: a small HTTP(S) server that works each answer out of the request.
package it.arubapec.signservice;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInGateway {

	// Made with keytool: RSA 2048, CN=localhost, SAN dns:localhost and ip:127.0.0.1
	public static final String KEYSTORE = "stubs/standin.p12";
	public static final String STOREPASS = "standin";
	static final int CODE_MINUTES = 5;

	static class User {
		String password;
		String code; // the pending one-time code
		long expiry; // of the code
		String automatic; // the automatic-signature credential, while it is on
	}

	final Map<String, User> users = new HashMap<>();
	final Map<String, String> sessions = new HashMap<>(); // session id to user
	public final List<ArssAudit> audits = Collections.synchronizedList(new ArrayList<ArssAudit>());
	final String account; // the Authorization header every request must bring, or null
	final PrivateKey key;
	final Certificate[] chain;
	final HttpServer server;
	final ObjectMapper mapper = new ObjectMapper();
	final SecureRandom random = new SecureRandom();

	/**
	 * Starts on localhost; port 0 takes a free one. users are "name:password"; account, when not
	 * null, is the "name:password" every request must bring as HTTP Basic auth.
	 */
	public StandInGateway(int port, boolean plain, String account, String... users) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, STOREPASS.toCharArray());
		}
		key = (PrivateKey) ks.getKey("standin", STOREPASS.toCharArray());
		chain = ks.getCertificateChain("standin");
		for (String u : users) {
			String[] np = u.split(":", 2);
			User user = new User();
			user.password = np[1];
			this.users.put(np[0], user);
		}
		this.account = account == null ? null : "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8));
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (plain) {
			server = HttpServer.create(address, 0);
		} else {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STOREPASS.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseurl() {
		return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath();
		int status = 200;
		byte[] out;
		try {
			if (account != null && !account.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				out = "wrong or missing account".getBytes(StandardCharsets.UTF_8);
			} else {
				Object answer = answer(op, readAll(ex.getRequestBody()));
				if (answer == null) {
					status = 404;
					out = "no such operation".getBytes(StandardCharsets.UTF_8);
				} else if (answer instanceof String) {
					out = ((String) answer).getBytes(StandardCharsets.UTF_8);
				} else {
					out = mapper.writeValueAsBytes(answer);
					ex.getResponseHeaders().set("Content-Type", "application/json");
				}
			}
		} catch (Exception e) {
			status = 400;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		if (status != 200)
			System.out.println(op + ": HTTP " + status + ", " + new String(out, StandardCharsets.UTF_8));
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** The reply to op: a String is sent as it is, anything else as JSON. */
	Object answer(String op, byte[] body) throws IOException, GeneralSecurityException {
		switch (op) {
		case "/auth_methods": {
			String user = read(body, Auth.class).user;
			User u = users.get(user);
			Object methods = u == null ? new String[0] : u.automatic == null ? "otp" : new String[] { "otp", "automatic" };
			String json = mapper.writeValueAsString(methods);
			System.out.println(op + " " + user + ": " + json);
			return json;
		}
		case "/send_credential": {
			SendCredential r = read(body, SendCredential.class);
			User u = users.get(r.user);
			if (u != null)
				System.out.println("send_credential " + r.user + ": one-time code " + newCode(u, CODE_MINUTES));
			return done(op, r.user, u == null ? "unknown user" : null);
		}
		case "/temppwd": {
			TempPwdRequest r = read(body, TempPwdRequest.class);
			return temppwd(op, r.identity, CODE_MINUTES, new TempPwdResponse());
		}
		case "/temppwd_ext": {
			TempPwdRequestEx r = read(body, TempPwdRequestEx.class);
			TempPwdResponseEx res = temppwd(op, r.identity, r.validity, new TempPwdResponseEx());
			if (res.temppwd != null)
				res.expires = new Date(users.get(r.identity.user).expiry);
			return res;
		}
		case "/verify_credential": {
			StrongCredential r = read(body, StrongCredential.class);
			User u = users.get(r.user);
			return done(op, r.user, u != null && u.password.equals(r.credential) ? null : "wrong credential");
		}
		case "/verify_otp": {
			StrongCredential r = read(body, StrongCredential.class);
			User u = users.get(r.user);
			return done(op, r.user, u != null && useCode(u, r.credential) ? null : "wrong, used or expired one-time code");
		}
		case "/create_session": {
			Auth a = read(body, Auth.class);
			String why = strongCheck(a);
			if (why != null)
				return done(op, a.user, why);
			String id = UUID.randomUUID().toString();
			sessions.put(id, a.user);
			done(op, a.user, null);
			return id;
		}
		case "/close_session": {
			String user = sessions.remove(read(body, CloseSessionRequest.class).sessionid);
			return done(op, user, user == null ? "no such open session" : null);
		}
		case "/signop": {
			SignRequest r = read(body, SignRequest.class);
			SignResponse res = new SignResponse();
			res.description = strongCheck(r.identity);
			if (res.description == null)
				res.binaryoutput = sign(r.binaryinput);
			res.status = done(op, r.identity.user, res.description);
			return res;
		}
		case "/signop2": {
			SessionSignRequest r = read(body, SessionSignRequest.class);
			SignResponse res = new SignResponse();
			String user = sessions.get(r.sessionid);
			res.description = user == null ? "no such open session" : null;
			if (user != null)
				res.binaryoutput = sign(r.binaryinput);
			res.status = done(op, user, res.description);
			return res;
		}
		case "/certlistop": {
			CertsListRequest r = read(body, CertsListRequest.class);
			CertListResponse res = new CertListResponse();
			res.description = passwordCheck(r.identity);
			if (res.description == null) {
				res.certificates = new byte[chain.length][];
				for (int i = 0; i < chain.length; i++)
					res.certificates[i] = chain[i].getEncoded();
			}
			res.status = done(op, r.identity.user, res.description);
			return res;
		}
		case "/enable_automatic_signature": {
			AutomaticSignatureControl r = read(body, AutomaticSignatureControl.class);
			AutomaticSignatureControlReturn res = new AutomaticSignatureControlReturn();
			res.description = strongCheck(r.identity);
			User u = users.get(r.identity.user);
			if (res.description == null)
				u.automatic = r.enable ? UUID.randomUUID().toString() : null;
			res.enabled = u != null && u.automatic != null;
			res.status = done(op + (r.enable ? " on" : " off"), r.identity.user, res.description);
			return res;
		}
		case "/retrive_credential": {
			RetriveCredential r = read(body, RetriveCredential.class);
			RetriveCredentialReturn res = new RetriveCredentialReturn();
			res.description = strongCheck(r.identity);
			if (res.description == null && (res.credential = users.get(r.identity.user).automatic) == null)
				res.description = "automatic signature is off";
			res.status = done(op, r.identity.user, res.description);
			return res;
		}
		case "/arssaudit": {
			ArssAudit r = read(body, ArssAudit.class);
			audits.add(r);
			return done(op + " " + r.operation, r.user, null);
		}
		default:
			return null;
		}
	}

	<T> T read(byte[] body, Class<T> type) throws IOException {
		return mapper.readValue(body, type);
	}

	/** Prints the outcome and returns the status: "OK" when why is null, else "KO". */
	static String done(String op, String user, String why) {
		System.out.println(op + " " + user + ": " + (why == null ? "OK" : "KO, " + why));
		return why == null ? "OK" : "KO";
	}

	<T extends TempPwdResponse> T temppwd(String op, Auth identity, int minutes, T res) {
		res.description = passwordCheck(identity);
		if (res.description == null)
			res.temppwd = newCode(users.get(identity.user), minutes);
		res.status = done(op, identity.user, res.description);
		return res;
	}

	/** Null when the user is known and the password right, else why not. */
	String passwordCheck(Auth a) {
		User u = users.get(a.user);
		if (u == null)
			return "unknown user";
		return u.password.equals(a.password) ? null : "wrong password";
	}

	/** The password check, and otp the pending one-time code or the automatic-signature credential. */
	String strongCheck(Auth a) {
		String why = passwordCheck(a);
		if (why != null)
			return why;
		User u = users.get(a.user);
		if (u.automatic != null && u.automatic.equals(a.otp))
			return null;
		return useCode(u, a.otp) ? null : "wrong, used or expired one-time code";
	}

	String newCode(User u, int minutes) {
		u.code = String.format("%06d", random.nextInt(1000000));
		u.expiry = System.currentTimeMillis() + minutes * 60000L;
		return u.code;
	}

	static boolean useCode(User u, String code) {
		boolean ok = u.code != null && u.code.equals(code) && System.currentTimeMillis() < u.expiry;
		if (ok)
			u.code = null;
		return ok;
	}

	byte[] sign(byte[] data) throws GeneralSecurityException {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		return body.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: StandInGateway port [--plain] [--account name:password] name:password...");
			System.exit(2);
		}
		boolean plain = false;
		String account = null;
		List<String> users = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--plain"))
				plain = true;
			else if (args[i].equals("--account"))
				account = args[++i];
			else
				users.add(args[i]);
		}
		StandInGateway gw = new StandInGateway(Integer.parseInt(args[0]), plain, account, users.toArray(new String[0]));
		System.out.println("Stand-in gateway at " + gw.baseurl());
	}
}
