// Stand-in for the gateway's StrongCredential JSON type, which no registry serves.
package it.arubapec.signservice;

public class StrongCredential {
	public String user;
	public String credential;
}
