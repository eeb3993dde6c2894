// Stand-in for the gateway's TempPwdResponseEx JSON type, which no registry serves.
package it.arubapec.signservice;

import java.util.Date;

public class TempPwdResponseEx extends TempPwdResponse {
	public Date expires; // when temppwd stops working
}
