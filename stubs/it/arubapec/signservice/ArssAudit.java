// Stand-in for the gateway's ArssAudit JSON type, which no registry serves.
package it.arubapec.signservice;

public class ArssAudit {
	public String user;
	public String operation;
}
