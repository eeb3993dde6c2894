// Stand-in for the gateway's SignResponse JSON type, which no registry serves.
package it.arubapec.signservice;

public class SignResponse {
	public String status;
	public String description;
	public byte[] binaryoutput;
}
