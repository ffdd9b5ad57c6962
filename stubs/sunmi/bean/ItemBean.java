/*
 * Stand-in for the SUNMI dual-screen SDK's ItemBean (the T1 customer display): a row of the
 * listing, with the same five columns as its head, written by Gson.
 */
package sunmi.bean;

public class ItemBean extends HeadBean {
}
