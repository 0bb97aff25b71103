/*
 * Reads one forecast element of a DOM tree into public string fields, and keeps the downloaded
 * icon beside them.
 */
package com.ObriLor;

import android.graphics.drawable.Drawable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One forecast day. Image is the icon's file name, such as "cond007.gif"; DrawableIcon caches the
 * icon once it is downloaded.
 */
final class WeatherForecast {
	public String Title = "";
	public String Hi = "";
	public String Lo = "";
	public String Image = "";

	public Drawable DrawableIcon = null;

	/**
	 * Reads one aws:forecast element. It is usable when it holds a title, both temperatures and an
	 * icon name with an extension, which the grid cuts off at the dot.
	 */
	public boolean parseForecastNode(Node node) {
		NodeList childNodes = node.getChildNodes();
		// Matching uses the prefixed node name, so the elements must carry exactly the "aws"
		// prefix. A repeated child overwrites the earlier value. The fields are never reset, so a
		// second call keeps any value the new node lacks.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			String childNodeName = childNode.getNodeName();
			if (childNodeName.equals("aws:title")) {
				Title = childNode.getTextContent();
			} else if (childNodeName.equals("aws:image")) {
				Image = childNode.getTextContent();
			} else if (childNodeName.equals("aws:high")) {
				Hi = childNode.getTextContent();
			} else if (childNodeName.equals("aws:low")) {
				Lo = childNode.getTextContent();
			}
		}
		// Image needs a dot after its first character: "cond007.gif" passes (dot at 7), while
		// ".gif" (dot at 0) and "cond007" (no dot) fail.
		return Title.length() > 0 && Hi.length() > 0 && Lo.length() > 0 && Image.indexOf('.') > 0;
	}
}
