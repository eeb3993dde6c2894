// Stand-in for the gateway's RetriveCredential JSON type, which no registry serves.
package it.arubapec.signservice;

public class RetriveCredential {
	public Auth identity;
}
