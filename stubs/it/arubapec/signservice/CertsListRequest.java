// Stand-in for the gateway's CertsListRequest JSON type, which no registry serves.
package it.arubapec.signservice;

public class CertsListRequest {
	public Auth identity;
}
