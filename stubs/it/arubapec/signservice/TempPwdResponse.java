// Stand-in for the gateway's TempPwdResponse JSON type, which no registry serves.
package it.arubapec.signservice;

public class TempPwdResponse {
	public String status;
	public String description;
	public String temppwd;
}
