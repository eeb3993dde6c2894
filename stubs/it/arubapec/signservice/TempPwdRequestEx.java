// Stand-in for the gateway's TempPwdRequestEx JSON type, which no registry serves.
package it.arubapec.signservice;

public class TempPwdRequestEx extends TempPwdRequest {
	public int validity; // minutes
}
