// Stand-in for the gateway's RetriveCredentialReturn JSON type, which no registry serves.
package it.arubapec.signservice;

public class RetriveCredentialReturn {
	public String status;
	public String description;
	public String credential;
}
