/*
 * Stand-in for the SUNMI dual-screen SDK's listing (the T1 customer display), written by Gson.
 */
package sunmi.bean;

import java.util.List;

public class ListingBean {
	private String title;
	private HeadBean head;
	private List<ItemBean> list;
	private List<KVP> KVPList;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setHead(HeadBean head) {
		this.head = head;
	}

	public void setList(List<ItemBean> list) {
		this.list = list;
	}

	public void setKVPList(List<KVP> KVPList) {
		this.KVPList = KVPList;
	}
}
