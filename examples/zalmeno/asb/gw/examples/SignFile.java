// Example: signs a file through the gateway, then checks the signature with the gateway's certificate.
package zalmeno.asb.gw.examples;

import it.arubapec.signservice.Auth;
import it.arubapec.signservice.CertListResponse;
import it.arubapec.signservice.CertsListRequest;
import it.arubapec.signservice.SignRequest;
import it.arubapec.signservice.SignResponse;
import it.arubapec.signservice.TempPwdRequest;
import it.arubapec.signservice.TempPwdResponse;
import it.arubapec.urlutils.UrlClient;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import zalmeno.asb.gw.GwClient;

public class SignFile {

	/**
	 * Expects baseurl, user:password, a PKCS12 truststore path, its password and the file to sign,
	 * in that order; exits with 2 on a wrong argument count, with 1 when a gateway step fails or
	 * the signature does not verify, and otherwise returns normally.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: SignFile baseurl user:password truststore.p12 storepass file");
			System.exit(2);
		}
		String baseurl = args[0];
		// The limit of 2 keeps any further colons in the password, so "bob:a:b" gives user "bob"
		// and password "a:b"; an argument with no colon leaves np with one element, and reading
		// np[1] then throws.
		String[] np = args[1].split(":", 2);
		KeyStore truststore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[2])) {
			truststore.load(in, args[3].toCharArray());
		}
		GwClient gw = new GwClient(new UrlClient(), null, null, truststore, false, true);
		Auth identity = new Auth();
		identity.user = np[0];
		identity.password = np[1];

		TempPwdRequest pwdreq = new TempPwdRequest();
		pwdreq.identity = identity;
		TempPwdResponse pwd = gw.temppwd(baseurl, pwdreq);
		check("temppwd", pwd.status, pwd.description);

		SignRequest signreq = new SignRequest();
		signreq.identity = identity;
		// The same Auth object is shared by all three requests, so setting otp here changes what
		// signreq carries, and clearing it at the certlistop step sends only user and password.
		identity.otp = pwd.temppwd;
		signreq.binaryinput = Files.readAllBytes(Paths.get(args[4]));
		SignResponse signed = gw.signop(baseurl, signreq);
		check("signop", signed.status, signed.description);

		CertsListRequest certreq = new CertsListRequest();
		certreq.identity = identity;
		identity.otp = null;
		CertListResponse certs = gw.certlistop(baseurl, certreq);
		check("certlistop", certs.status, certs.description);

		// Only the first certificate returned is used to check the signature; an empty list makes
		// this index throw.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certs.certificates[0]));
		// Verification succeeds only if the gateway returned a raw SHA256withRSA signature over
		// exactly the file's bytes.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert);
		verifier.update(signreq.binaryinput);
		boolean verified = verifier.verify(signed.binaryoutput);
		System.out.println(args[4] + ": " + signed.binaryoutput.length + " byte signature by " + cert.getSubjectX500Principal().getName() + ", " + (verified ? "verified" : "NOT verified"));
		if (!verified)
			System.exit(1);
	}

	/**
	 * Any status other than exactly "OK", including null, prints the operation, status and
	 * description to stderr and ends the process with exit code 1.
	 */
	static void check(String op, String status, String description) {
		if (!"OK".equals(status)) {
			System.err.println(op + ": " + status + ", " + description);
			System.exit(1);
		}
	}
}
