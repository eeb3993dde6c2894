// Stand-in for the gateway's CloseSessionRequest JSON type, which no registry serves.
package it.arubapec.signservice;

public class CloseSessionRequest {
	public String sessionid;
}
