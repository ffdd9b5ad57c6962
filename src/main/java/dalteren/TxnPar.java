package dalteren;

/**
 * Builds the DALTEREN.REQ request for the card reader: a TransXML/TRANS document with one
 * element per non-empty field, in the form EasyCard's findTag reads back.
 */
public class TxnPar {

	/** Tag names of the request values, by their index in the values array. */
	static final String[] ICER_REQ_TAGS = { "T1100", "T1101", "T4830", "T4831", "T5501", "T5591",
			"T5592", "T5596" };

	public static String createRequestFile(String type, String T0400, String[] values, String T4100,
			String T3700, String T1300) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TransXML>\n<TRANS>\n");
		addTag(xml, "T0300", type);
		addTag(xml, "T0400", T0400);
		for (int i = 0; i < ICER_REQ_TAGS.length && i < values.length; i++) {
			addTag(xml, ICER_REQ_TAGS[i], values[i]);
		}
		addTag(xml, "T1300", T1300);
		addTag(xml, "T3700", T3700);
		addTag(xml, "T4100", T4100);
		xml.append("</TRANS>\n</TransXML>\n");
		return xml.toString();
	}

	private static void addTag(StringBuilder xml, String tag, String value) {
		if (value != null && value.length() > 0) {
			xml.append('<').append(tag).append('>').append(value).append("</").append(tag).append(">\n");
		}
	}
}
