// Stand-in for the web client framework's column transformer (com.adventnet.client): renders a list-view cell as
// its value in HTML text; columns configured with a transformer class use a subclass.
package com.adventnet.client.components.web;

public class DefaultTransformer {

	/** Called once for the column before its cells render. */
	public void initCellRendering(TransformerContext tableContext) throws Exception {
	}

	/** Sets VALUE: the cell's value as HTML text ("" when null). */
	public void renderCell(TransformerContext tableContext) throws Exception {
		Object value = tableContext.getValue();
		tableContext.getRenderedAttributes().put("VALUE", value == null ? "" : escape(value.toString()));
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
