// Stand-in for the gateway's CertListResponse JSON type, which no registry serves.
package it.arubapec.signservice;

public class CertListResponse {
	public String status;
	public String description;
	public byte[][] certificates;
}
