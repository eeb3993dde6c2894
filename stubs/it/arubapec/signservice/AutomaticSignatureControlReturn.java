// Stand-in for the gateway's AutomaticSignatureControlReturn JSON type, which no registry serves.
package it.arubapec.signservice;

public class AutomaticSignatureControlReturn {
	public String status;
	public String description;
	public boolean enabled;
}
