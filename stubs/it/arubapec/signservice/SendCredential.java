// Stand-in for the gateway's SendCredential JSON type, which no registry serves.
package it.arubapec.signservice;

public class SendCredential {
	public String user;
}
