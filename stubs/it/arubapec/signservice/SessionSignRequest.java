// Stand-in for the gateway's SessionSignRequest JSON type, which no registry serves.
package it.arubapec.signservice;

public class SessionSignRequest {
	public String sessionid;
	public byte[] binaryinput;
}
