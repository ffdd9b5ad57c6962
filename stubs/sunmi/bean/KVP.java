/*
 * Stand-in for the SUNMI dual-screen SDK's name and value pair (the T1 customer display), written
 * by Gson.
 */
package sunmi.bean;

public class KVP {
	private String name;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
