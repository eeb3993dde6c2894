// Stand-in for the gateway's TempPwdRequest JSON type, which no registry serves.
package it.arubapec.signservice;

public class TempPwdRequest {
	public Auth identity;
}
