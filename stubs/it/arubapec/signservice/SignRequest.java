// Stand-in for the gateway's SignRequest JSON type, which no registry serves.
package it.arubapec.signservice;

public class SignRequest {
	public Auth identity;
	public byte[] binaryinput;
}
