/*
 * Wraps a remote signing gateway's JSON-over-HTTP operations as typed Java calls, one public
 * method per gateway endpoint. Each method runs the same steps: it checks the base URL's scheme
 * against the enforce-mode policy, serializes the request with a shared Jackson mapper, and posts
 * it through the RestClient to baseurl plus a fixed endpoint suffix. It then either decodes the
 * reply into a response type or returns it as a raw string. The mapper's writers and readers, the
 * credentials, the debug flag and the RestClient are built once in the constructor and reused by
 * every call, so instances hold no per-call state besides the mutable enforce-mode flag.
 */
package zalmeno.asb.gw;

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
import it.arubapec.signservice.StrongCredential;
import it.arubapec.signservice.TempPwdRequest;
import it.arubapec.signservice.TempPwdRequestEx;
import it.arubapec.signservice.TempPwdResponse;
import it.arubapec.signservice.TempPwdResponseEx;
import it.arubapec.urlutils.URLCredentials;
import it.arubapec.urlutils.UrlClient;
import it.arubapec.urlutils.rest.RestClient;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GwClient {

	/**
	 * Used whenever the constructor is given a null logger, including through the one-argument
	 * constructor.
	 */
	private static final Logger defaultLogger = LoggerFactory.getLogger(GwClient.class.getName());

	/**
	 * Static, so every constructor call overwrites it and all instances log through the logger
	 * given to the most recently constructed one.
	 */
	private static Logger logger = null;

	UrlClient client;
	/**
	 * Built in the constructor from client, the truststore and the ignorecert flag; every endpoint
	 * method sends its bytes through this one object.
	 */
	RestClient rsclient = null;
	/**
	 * Configured once in the constructor; the writers and readers below are derived from it
	 * afterwards, so they take on its inclusion and array-coercion settings.
	 */
	ObjectMapper mapper = new ObjectMapper();

	/**
	 * Untyped writer, serializing by each object's runtime class; used by the endpoints that have
	 * no dedicated writer (close_session, create_session, temppwd, arssaudit, temppwd_ext,
	 * send_credential and the two verify calls).
	 */
	ObjectWriter writer = null;

	/**
	 * Writers fixed to a declared request type, so a subclass instance is serialized as that
	 * declared type rather than by its runtime class.
	 */
	ObjectWriter writer_signreq = null;
	ObjectWriter writer_ses_signreq = null;
	ObjectWriter writer_certlist = null;
	ObjectWriter writer_auto_sign_control = null;
	ObjectWriter writer_retrive_credential = null;
	ObjectWriter writer_auth_methods = null;




	/**
	 * One reader per decoded response type; endpoints whose reply is returned as a plain String
	 * need no reader.
	 */
	ObjectReader reader_certlist = null;
	ObjectReader reader_signresponse = null;
	ObjectReader reader_tmppwdext = null;
	ObjectReader reader_tmppwd = null;
	ObjectReader reader_auto_sign_control = null;
	ObjectReader reader_retrive_credential = null;
	/**
	 * Because the mapper accepts single values as arrays, a bare JSON string reply such as "x"
	 * decodes here into a one-element array rather than failing.
	 */
	ObjectReader reader_string_array = null;

	/**
	 * Set only in the constructor from a system property; when true every exchange logs its
	 * request and response bytes.
	 */
	boolean debug = false;

	/**
	 * Passed unchanged to every send; the one-argument constructor leaves it null.
	 */
	URLCredentials cred;

	/**
	 * When true any non-HTTPS base URL is refused; when false plain HTTP is still allowed, but
	 * only to localhost or 127.0.0.1.
	 */
	boolean enforcemode;

	/**
	 * Defaults: the class logger, no credentials, a null truststore, certificate checking left on
	 * (ignorecert false) and enforce mode on.
	 */
	public GwClient (UrlClient client) {
		this(client,defaultLogger,null,null,false,true);
	}

	/**
	 * The logger must be resolved before the RestClient is built, because the same logger
	 * reference is handed to it.
	 */
	public GwClient (UrlClient client,Logger logger,URLCredentials cred,KeyStore truststore,boolean ignorecert,boolean enforcemode) {

		super();
		this.client = client;
		if (logger != null) {
			GwClient.logger = logger;
		} else {
			// Reassigning the parameter as well as the static field means the RestClient below
			// receives the default logger rather than null.
			logger = defaultLogger;
			GwClient.logger = defaultLogger;
		}
		this.cred = cred;
		this.enforcemode = enforcemode;
		rsclient = new RestClient(client,truststore,ignorecert,logger);
		// Null fields of a request are left out of the JSON entirely instead of being sent as
		// null.
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		// Lets a response field declared as an array or collection accept a single JSON value,
		// wrapping it in a one-element array.
		mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

		//Writers
		writer = mapper.writer();
		// Each typed writer pins serialization to the class named here, whatever subclass the
		// caller passes at run time.
		writer_signreq = mapper.writerWithType(SignRequest.class);
		writer_ses_signreq = mapper.writerWithType(SessionSignRequest.class);
		writer_certlist = mapper.writerWithType(CertsListRequest.class);
		writer_auto_sign_control = mapper.writerWithType(AutomaticSignatureControl.class);
		writer_retrive_credential = mapper.writerWithType(RetriveCredential.class);
		writer_auth_methods = mapper.writerWithType(Auth.class);


		//Readers
		reader_certlist = mapper.reader(CertListResponse.class);
		reader_signresponse = mapper.reader(SignResponse.class);
		reader_tmppwdext = mapper.reader(TempPwdResponseEx.class);
		reader_tmppwd = mapper.reader(TempPwdResponse.class);
		reader_auto_sign_control = mapper.reader(AutomaticSignatureControlReturn.class);
		reader_retrive_credential = mapper.reader(RetriveCredentialReturn.class);
		// Used only by auth_methods, whose reply is a JSON array of strings.
		reader_string_array = mapper.reader(String[].class);

		// Read once per instance; only the exact lower-case value "true" turns debug on, and
		// changing the property later has no effect on existing instances.
		if (System.getProperties().getProperty("zalmeno.asb.gw.debug") != null)
			debug = System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true");



	}

	/**
	 * Takes effect from the next endpoint call onward; the scheme check reads the flag at the
	 * start of each call.
	 */
	public void setEnforceMode(boolean enforce) {
		this.enforcemode = enforce;
	}


	/**
	 * Posts a SignRequest to baseurl + "/signop" and decodes the reply as a SignResponse; returns
	 * null when the gateway sends no body.
	 */
	public SignResponse signop(String baseurl,SignRequest request) throws IOException {

		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			// Parsed only for non-HTTPS URLs and outside the try block, so a malformed URL
			// surfaces as its own MalformedURLException, not as the wrapped server error.
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		SignResponse response = null;
		try	{
			byte[] requestBytes = writer_signreq.writeValueAsBytes(request);
			// The suffix is appended as is, so a base URL ending in "/" produces a double slash
			// before the endpoint name.
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/signop", requestBytes, cred);
			// Logging happens only after sendJsonByte returns, so a request that fails to send is
			// never logged here.
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			// A null body is logged and returns null rather than throwing, so callers must test
			// the result.
			if (responseBytes != null)
				response = reader_signresponse.readValue(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			// Every failure in serializing, sending or decoding becomes an IOException with the
			// original exception as its cause; the scheme check above throws its IOException
			// directly.
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}

	/**
	 * Same flow as signop, but serializes a SessionSignRequest and posts to "/signop2"; the reply
	 * is read with the same SignResponse reader.
	 */
	public SignResponse signop2(String baseurl,SessionSignRequest request) throws IOException {

		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		SignResponse response = null;
		try	{
			byte[] requestBytes = writer_ses_signreq.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/signop2", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response = reader_signresponse.readValue(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}

	/**
	 * Posts a CertsListRequest to "/certlistop" and decodes the reply into a CertListResponse; a
	 * missing body yields null.
	 */
	public CertListResponse certlistop(String baseurl,CertsListRequest request) throws IOException {
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		CertListResponse response = null;
		try	{
			byte[] requestBytes = writer_certlist.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/certlistop", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response = reader_certlist.readValue(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}

	/**
	 * Sends the request through the untyped writer to "/close_session" and returns the raw reply
	 * body as a String, without decoding it.
	 */
	public String close_session(String baseurl,CloseSessionRequest request) throws IOException {
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		String response = null;
		try	{
			byte[] requestBytes = writer.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/close_session", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			// The bytes are turned into text with the platform default charset, so non-ASCII
			// replies depend on the JVM's encoding setting.
			if (responseBytes != null)
				response = new String(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}

	/**
	 * Serializes the Auth identity with the untyped writer and returns the "/create_session" reply
	 * as raw text; the string is handed back without being parsed.
	 */
	public String create_session(String baseurl,Auth identity) throws IOException {
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		String response = null;
		try	{
			byte[] requestBytes = writer.writeValueAsBytes(identity);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/create_session", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response = new String(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}

	/**
	 * Uses the untyped writer for the request but a typed reader for the TempPwdResponse reply
	 * from "/temppwd".
	 */
	public TempPwdResponse temppwd(String baseurl,TempPwdRequest request) throws IOException{
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		TempPwdResponse response = null;
		try	{
			byte[] requestBytes = writer.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/temppwd", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response = reader_tmppwd.readValue(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}

	/**
	 * Posts an ArssAudit object to "/arssaudit" and returns the reply body as a plain String, or
	 * null when no body arrives.
	 */
	public String arssaudit(String baseurl,ArssAudit request) throws IOException{
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		String response = null;
		try	{
			byte[] requestBytes = writer.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/arssaudit", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response =  new String(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}




	/**
	 * Variant of temppwd that sends a TempPwdRequestEx to "/temppwd_ext" and decodes into
	 * TempPwdResponseEx with its own reader.
	 */
	public TempPwdResponseEx temppwd_ext(String baseurl,TempPwdRequestEx request) throws IOException{
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		TempPwdResponseEx response = null;
		try	{
			byte[] requestBytes = writer.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/temppwd_ext", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response = reader_tmppwdext.readValue(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}


	/**
	 * Returns the "/send_credential" reply as raw text; the request goes through the untyped
	 * writer.
	 */
	public String send_credential(String baseurl,SendCredential request) throws IOException{
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		String response = null;
		try	{
			byte[] requestBytes = writer.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/send_credential", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response =  new String(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}

	/**
	 * Shares its StrongCredential request type with verify_otp; only the endpoint suffix
	 * "/verify_credential" differs between the two.
	 */
	public String verify_credential(String baseurl,StrongCredential request) throws IOException{
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		String response = null;
		try	{
			byte[] requestBytes = writer.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/verify_credential", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response =  new String(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}


	/**
	 * Identical to verify_credential apart from posting to "/verify_otp"; the reply is returned as
	 * raw text.
	 */
	public String verify_otp(String baseurl,StrongCredential request) throws IOException{
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		String response = null;
		try	{
			byte[] requestBytes = writer.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/verify_otp", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response =  new String(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}




	/**
	 * Posts an AutomaticSignatureControl to "/enable_automatic_signature" through its typed writer
	 * and decodes into an AutomaticSignatureControlReturn.
	 */
	public AutomaticSignatureControlReturn enable_automatic_signature(String baseurl,AutomaticSignatureControl request) throws IOException{
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		AutomaticSignatureControlReturn response = null;
		try	{
			byte[] requestBytes = writer_auto_sign_control.writeValueAsBytes(request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/enable_automatic_signature", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response = reader_auto_sign_control.readValue(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}

	/**
	 * Sends a RetriveCredential through its typed writer to "/retrive_credential" and decodes the
	 * reply with the matching typed reader.
	 */
	public RetriveCredentialReturn retrive_credential(String baseurl,RetriveCredential retrive_request) throws IOException{
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		RetriveCredentialReturn response = null;
		try	{
			byte[] requestBytes = writer_retrive_credential.writeValueAsBytes(retrive_request);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/retrive_credential", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			if (responseBytes != null)
				response =  reader_retrive_credential.readValue(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}





	/**
	 * Serializes the Auth identity with the Auth-typed writer, unlike create_session, and decodes
	 * the "/auth_methods" reply into a String array.
	 */
	public String[] auth_methods(String baseurl,Auth identity) throws IOException {
		if (!baseurl.toUpperCase().startsWith("HTTPS")) {
			URL url = new URL(baseurl);
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(url.getHost().equals("localhost") ||url.getHost().equals("127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}

		String[] response = null;
		try	{
			byte[] requestBytes = writer_auth_methods.writeValueAsBytes(identity);
			byte[] responseBytes = rsclient.sendJsonByte(baseurl+"/auth_methods", requestBytes, cred);
			if (debug) {
				logger.info("{}",requestBytes);
				logger.info("{}",responseBytes);

			}
			// A reply of ["a","b"] gives a two-element array, and a bare "a" gives a one-element
			// array because of the single-value setting on the mapper.
			if (responseBytes != null)
				response =  reader_string_array.readValue(responseBytes);
			else {
				logger.error("Risposta del server nulla");
			}
		}
		catch (Exception ex) {
			throw new IOException("Impossibile Interrogare il server",ex);
		}

		return response;
	}



}
