// Stand-in for the HTTP client's credentials, sent by RestClient as HTTP Basic auth.
package it.arubapec.urlutils;

public class URLCredentials {
	public final String user;
	public final String password;

	public URLCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}
}
