/*
 * Stand-in for the SUNMI dual-screen SDK's HeadBean (the T1 customer display): the head row of a
 * listing, up to five columns, written by Gson.
 */
package sunmi.bean;

public class HeadBean {
	private String param1;
	private String param2;
	private String param3;
	private String param4;
	private String param5;

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public void setParam3(String param3) {
		this.param3 = param3;
	}

	public void setParam4(String param4) {
		this.param4 = param4;
	}

	public void setParam5(String param5) {
		this.param5 = param5;
	}
}
