/*
 * JUnit 4 tests that drive a GwClient against a StandInGateway, a fresh one started on a free
 * localhost port for each test and reached over HTTPS with the gateway's own keystore as
 * truststore. Each test runs one or more client operations and checks the "OK"/"KO" statuses,
 * signatures verified against that same certificate, or what the gateway printed. Helpers build
 * Auth and StrongCredential objects for the single user, fetch fresh one-time codes through
 * temppwd, and capture console output. Tests that need a plain-HTTP or account-guarded gateway
 * start their own and stop it in finally.
 */
package zalmeno.asb.gw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import it.arubapec.signservice.ArssAudit;
import it.arubapec.signservice.Auth;
import it.arubapec.signservice.AutomaticSignatureControl;
import it.arubapec.signservice.AutomaticSignatureControlReturn;
import it.arubapec.signservice.CertListResponse;
import it.arubapec.signservice.CertsListRequest;
import it.arubapec.signservice.CloseSessionRequest;
import it.arubapec.signservice.RetriveCredential;
import it.arubapec.signservice.RetriveCredentialReturn;
import it.arubapec.signservice.SendCredential;
import it.arubapec.signservice.SessionSignRequest;
import it.arubapec.signservice.SignRequest;
import it.arubapec.signservice.SignResponse;
import it.arubapec.signservice.StandInGateway;
import it.arubapec.signservice.StrongCredential;
import it.arubapec.signservice.TempPwdRequest;
import it.arubapec.signservice.TempPwdRequestEx;
import it.arubapec.signservice.TempPwdResponse;
import it.arubapec.signservice.TempPwdResponseEx;
import it.arubapec.urlutils.URLCredentials;
import it.arubapec.urlutils.UrlClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GwClientTest {

	/**
	 * These must match the name:password given to the gateway in start(), because every identity
	 * and credential helper sends USER.
	 */
	static final String USER = "alice";
	static final String PASSWORD = "s3cret";
	/**
	 * DATA is both what signop and signop2 send and what verifies() checks the signature over.
	 */
	static final byte[] DATA = "a contract".getBytes(StandardCharsets.UTF_8);

	StandInGateway gw;
	String url;
	GwClient client;

	@Before
	public void start() throws Exception {
		// Port 0 takes a free port, false selects HTTPS, and a null account means no Authorization
		// header is required.
		gw = new StandInGateway(0, false, null, USER + ":" + PASSWORD);
		url = gw.baseurl();
		client = new GwClient(new UrlClient(), null, null, truststore(), false, true);
	}

	@After
	public void stop() {
		// Stopping after every test means the next start() gets a gateway with no pending codes,
		// sessions, automatic credentials or audits.
		gw.stop();
	}

	// The jobs

	@Test
	public void signopSignsWithTheGatewayKey() throws Exception {
		// code() fetches a fresh one-time code first, because signop needs both the password and a
		// valid code.
		SignResponse res = signop(identity(PASSWORD, code()));
		assertEquals("OK", res.status);
		assertTrue(verifies(res.binaryoutput));
	}

	@Test
	public void sessionSignsWithSignop2UntilClosed() throws Exception {
		// The one-time code is spent here; the later signop2 calls carry only the session id.
		String id = client.create_session(url, identity(PASSWORD, code()));
		SessionSignRequest req = new SessionSignRequest();
		req.sessionid = id;
		req.binaryinput = DATA;
		SignResponse res = client.signop2(url, req);
		assertEquals("OK", res.status);
		assertTrue(verifies(res.binaryoutput));
		CloseSessionRequest close = new CloseSessionRequest();
		close.sessionid = id;
		assertEquals("OK", client.close_session(url, close));
		// close_session removed the id, so the same request now gets "KO" for no open session.
		assertEquals("KO", client.signop2(url, req).status);
	}

	@Test
	public void certlistopReturnsTheGatewayCertificate() throws Exception {
		CertsListRequest req = new CertsListRequest();
		// certlistop checks only the password, so no code is sent.
		req.identity = identity(PASSWORD, null);
		CertListResponse res = client.certlistop(url, req);
		assertEquals("OK", res.status);
		// "standin" is the alias in the keystore that both this test and the gateway load; the DER
		// encodings must match byte for byte.
		assertArrayEquals(truststore().getCertificate("standin").getEncoded(), res.certificates[0]);
	}

	@Test
	public void temppwdAndTemppwdExtGiveCodesThatSign() throws Exception {
		assertEquals("OK", signop(identity(PASSWORD, code())).status);
		TempPwdRequestEx req = new TempPwdRequestEx();
		req.identity = identity(PASSWORD, null);
		req.validity = 10;
		// The gateway sets the expiry to its clock plus validity times 60000 ms, read after this
		// point, so the difference is at least 600000; for example, before=1000 and a server time
		// of 1200 give an expiry of 601200 and a difference of 600200. The 5000 ms margin covers
		// the round trip.
		long before = System.currentTimeMillis();
		TempPwdResponseEx res = client.temppwd_ext(url, req);
		assertEquals("OK", res.status);
		long expires = res.expires.getTime() - before;
		assertTrue(expires >= 10 * 60000 && expires < 10 * 60000 + 5000);
		assertEquals("OK", signop(identity(PASSWORD, res.temppwd)).status);
	}

	@Test
	public void sendCredentialDeliversACodeThatVerifyOtpAccepts() throws Exception {
		SendCredential req = new SendCredential();
		req.user = USER;
		String[] reply = new String[1];
		// The code never comes back in the reply: the gateway prints "one-time code NNNNNN" to
		// System.out, so the output is captured and the six digits are extracted. The one-element
		// array lets the lambda hand the reply out.
		String console = printed(() -> reply[0] = client.send_credential(url, req));
		assertEquals("OK", reply[0]);
		Matcher code = Pattern.compile("one-time code (\\d{6})").matcher(console);
		assertTrue(console, code.find());
		// The wrong code goes first because a failed check leaves the pending code in place, while
		// a successful one clears it.
		assertEquals("KO", client.verify_otp(url, credential("wrong")));
		assertEquals("OK", client.verify_otp(url, credential(code.group(1))));
	}

	@Test
	public void verifyCredentialChecksThePassword() throws Exception {
		assertEquals("OK", client.verify_credential(url, credential(PASSWORD)));
		assertEquals("KO", client.verify_credential(url, credential("wrong")));
	}

	@Test
	public void authMethodsReadsTheLoneValueAndTheList() throws Exception {
		// With automatic signature off the gateway sends "otp" as a single JSON string; once it is
		// on, the gateway sends a two-element array, so the client must read both shapes.
		assertArrayEquals(new String[] { "otp" }, client.auth_methods(url, identity(null, null)));
		assertTrue(automatic(true, code()).enabled);
		assertArrayEquals(new String[] { "otp", "automatic" }, client.auth_methods(url, identity(null, null)));
	}

	@Test
	public void arssauditReachesTheGateway() throws Exception {
		ArssAudit req = new ArssAudit();
		req.user = USER;
		req.operation = "signop";
		assertEquals("OK", client.arssaudit(url, req));
		// The gateway adds the audit to its synchronized list before it replies, so the entry is
		// already there when the call returns.
		assertEquals("signop", gw.audits.get(0).operation);
	}

	@Test
	public void automaticSignatureCredentialSignsUntilTurnedOff() throws Exception {
		AutomaticSignatureControlReturn on = automatic(true, code());
		assertEquals("OK", on.status);
		assertTrue(on.enabled);
		RetriveCredential req = new RetriveCredential();
		req.identity = identity(PASSWORD, code());
		// retrive_credential needs a fresh code of its own; the credential it returns is accepted
		// as otp in place of a code and, unlike a code, can be used repeatedly until it is turned
		// off.
		RetriveCredentialReturn cred = client.retrive_credential(url, req);
		assertEquals("OK", cred.status);
		assertEquals("OK", signop(identity(PASSWORD, cred.credential)).status);
		// The automatic credential itself passes the check needed to turn automatic signature off,
		// and after that it no longer signs.
		assertFalse(automatic(false, cred.credential).enabled);
		assertEquals("KO", signop(identity(PASSWORD, cred.credential)).status);
	}

	@Test
	public void debugTraceShowsTheRequestBytes() throws Exception {
		// The property is cleared right after construction, yet the trace is still expected, so
		// the client must read the setting when it is built; clearing it in finally keeps other
		// tests' clients untraced.
		System.setProperty("zalmeno.asb.gw.debug", "true");
		GwClient traced;
		try {
			traced = new GwClient(new UrlClient(), null, null, truststore(), false, true);
		} finally {
			System.clearProperty("zalmeno.asb.gw.debug");
		}
		SendCredential req = new SendCredential();
		req.user = USER;
		String log = printed(() -> traced.send_credential(url, req));
		// The trace must contain the request body as Arrays.toString of its UTF-8 bytes, such as
		// "[123, 34, 117, ...]", so the JSON must be exactly {"user":"alice"}, with that field
		// order and no spaces.
		assertTrue(log, log.contains(Arrays.toString("{\"user\":\"alice\"}".getBytes(StandardCharsets.UTF_8))));
	}

	// The rules the jobs rest on

	@Test
	public void plainHttpOnlyToLocalhostWithEnforceModeOff() throws Exception {
		StandInGateway plain = new StandInGateway(0, true, null, USER + ":" + PASSWORD);
		try {
			// The client built with one argument is expected to refuse http until
			// setEnforceMode(false) is called.
			GwClient c = new GwClient(new UrlClient());
			IOException refused = assertThrows(IOException.class, () -> c.verify_credential(plain.baseurl(), credential(PASSWORD)));
			assertEquals("Remote signature Must Be Secure...", refused.getMessage());
			c.setEnforceMode(false);
			assertEquals("OK", c.verify_credential(plain.baseurl(), credential(PASSWORD)));
			// The .invalid host cannot resolve, so getting the refusal message rather than a
			// lookup error shows that non-localhost http is refused before any connection, even
			// with enforce mode off.
			refused = assertThrows(IOException.class, () -> c.verify_credential("http://gateway.invalid", credential(PASSWORD)));
			assertEquals("Remote signature Must Be Secure...", refused.getMessage());
		} finally {
			plain.stop();
		}
	}

	@Test
	public void ignorecertAcceptsTheCertificateWithoutTruststore() throws Exception {
		// With neither a truststore nor ignorecert, the self-signed certificate is not trusted and
		// the TLS handshake fails with an IOException.
		assertThrows(IOException.class, () -> new GwClient(new UrlClient()).verify_credential(url, credential(PASSWORD)));
		GwClient trusting = new GwClient(new UrlClient(), null, null, null, true, true);
		assertEquals("OK", trusting.verify_credential(url, credential(PASSWORD)));
	}

	@Test
	public void wrongPasswordAndUsedCodeGiveKO() throws Exception {
		TempPwdRequest req = new TempPwdRequest();
		req.identity = identity("wrong", null);
		TempPwdResponse res = client.temppwd(url, req);
		assertEquals("KO", res.status);
		assertNull(res.temppwd);
		String code = code();
		// A wrong password fails before the code is checked, so the code is still usable by the
		// next call; the third call fails because that call consumed it.
		assertEquals("KO", signop(identity("wrong", code)).status);
		assertEquals("OK", signop(identity(PASSWORD, code)).status);
		assertEquals("KO", signop(identity(PASSWORD, code)).status);
	}

	@Test
	public void urlCredentialsAreCheckedByAGatewayWithAnAccount() throws Exception {
		// This gateway answers 401 to any request without Basic auth for acct:pw, which the client
		// surfaces as an IOException.
		StandInGateway guarded = new StandInGateway(0, false, "acct:pw", USER + ":" + PASSWORD);
		try {
			GwClient wrong = new GwClient(new UrlClient(), null, new URLCredentials("acct", "nope"), truststore(), false, true);
			assertThrows(IOException.class, () -> wrong.verify_credential(guarded.baseurl(), credential(PASSWORD)));
			GwClient right = new GwClient(new UrlClient(), null, new URLCredentials("acct", "pw"), truststore(), false, true);
			assertEquals("OK", right.verify_credential(guarded.baseurl(), credential(PASSWORD)));
		} finally {
			guarded.stop();
		}
	}

	// Helpers

	static KeyStore truststore() throws Exception {
		// The gateway's own keystore, holding its key and self-signed certificate, is used here as
		// the client's truststore.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(StandInGateway.KEYSTORE)) {
			ks.load(in, StandInGateway.STOREPASS.toCharArray());
		}
		return ks;
	}

	static Auth identity(String password, String otp) {
		Auth a = new Auth();
		a.user = USER;
		a.password = password;
		a.otp = otp;
		return a;
	}

	static StrongCredential credential(String credential) {
		StrongCredential c = new StrongCredential();
		c.user = USER;
		c.credential = credential;
		return c;
	}

	/** A new one-time code from temppwd. */
	String code() throws IOException {
		TempPwdRequest req = new TempPwdRequest();
		req.identity = identity(PASSWORD, null);
		TempPwdResponse res = client.temppwd(url, req);
		assertEquals("OK", res.status);
		// The gateway zero-pads its codes to six digits, so "000042" is valid.
		assertTrue(res.temppwd.matches("\\d{6}"));
		return res.temppwd;
	}

	SignResponse signop(Auth identity) throws IOException {
		SignRequest req = new SignRequest();
		req.identity = identity;
		req.binaryinput = DATA;
		return client.signop(url, req);
	}

	/**
	 * Changing automatic signature needs the password plus either a fresh code or the current
	 * automatic credential as otp.
	 */
	AutomaticSignatureControlReturn automatic(boolean enable, String otp) throws IOException {
		AutomaticSignatureControl req = new AutomaticSignatureControl();
		req.identity = identity(PASSWORD, otp);
		req.enable = enable;
		return client.enable_automatic_signature(url, req);
	}

	/**
	 * This checks only signatures over DATA, against the "standin" certificate.
	 */
	static boolean verifies(byte[] signature) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(truststore().getCertificate("standin"));
		s.update(DATA);
		return s.verify(signature);
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, which printed passes on after restoring
	 * the streams.
	 */
	interface Call {
		void run() throws Exception;
	}

	/** What call prints on System.out and System.err, where the stand-in and slf4j-simple write. */
	static String printed(Call call) throws Exception {
		// System.out and System.err are process-wide, so the gateway's printing from its server
		// thread also lands in the buffer. The originals are restored in finally even if call
		// throws.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buf, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			call.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}
}
