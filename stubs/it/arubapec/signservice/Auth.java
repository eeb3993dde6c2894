// Stand-in for the gateway's Auth JSON type, which no registry serves.
package it.arubapec.signservice;

public class Auth {
	public String user;
	public String password;
	public String otp;
}
