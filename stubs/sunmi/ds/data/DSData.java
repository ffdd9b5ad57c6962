/*
 * Stand-in for the SUNMI dual-screen SDK's DSData (the T1 customer display): what the display sends back.
 */
package sunmi.ds.data;

public class DSData {
}
