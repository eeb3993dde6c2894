// Stand-in for the gateway's AutomaticSignatureControl JSON type, which no registry serves.
package it.arubapec.signservice;

public class AutomaticSignatureControl {
	public Auth identity;
	public boolean enable;
}
