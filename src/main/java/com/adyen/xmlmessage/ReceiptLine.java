/*
 * Builds a receipt line from an XML node and gives every field a defined value: missing or empty
 * text fields become empty strings, and an unparsable position, mustPrint or format falls back to
 * a fixed default.
 */
package com.adyen.xmlmessage;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Node;

public class ReceiptLine extends com.adyen.posregister.ReceiptLine {

    public static ReceiptLine fromXml(Node xmlNode) {
        ReceiptLine line = new ReceiptLine();

        // Each value is looked up twice, once to test it and once to store it.
        if (!Text.isEmpty(XmlUtil.getNodeValue(xmlNode, "name"))) {
            line.setName(XmlUtil.getNodeValue(xmlNode, "name"));
        } else {
            line.setName("");
        }
        if (!Text.isEmpty(XmlUtil.getNodeValue(xmlNode, "key"))) {
            line.setKey(XmlUtil.getNodeValue(xmlNode, "key"));
        } else {
            line.setKey("");
        }
        if (!Text.isEmpty(XmlUtil.getNodeValue(xmlNode, "value"))) {
            line.setValue(XmlUtil.getNodeValue(xmlNode, "value"));
        } else {
            line.setValue("");
        }
        if (!Text.isEmpty(XmlUtil.getNodeValue(xmlNode, "abbreviation"))) {
            line.setAbbreviation(XmlUtil.getNodeValue(xmlNode, "abbreviation"));
        } else {
            line.setAbbreviation("");
        }
        try {
            // A missing or non-numeric position such as "abc" makes Integer.valueOf throw, which
            // gives 0; "12" gives 12.
            line.setPosition(Integer.valueOf(XmlUtil.getNodeValue(xmlNode, "position")));
        } catch (Exception e) {
            line.setPosition(0);
        }
        try {
            // Only the exact lowercase text true gives true; True, 1 or a missing value all give
            // false.
            line.setMustPrint("true".equals(XmlUtil.getNodeValue(xmlNode, "mustPrint")) ? true : false);
        } catch (Exception e) {
            line.setMustPrint(true);
        }
        try {
            // valueOf needs the exact constant name, so a missing or unknown format falls back to
            // Normal.
            line.setFormat(ReceiptLine.Format.valueOf(XmlUtil.getNodeValue(xmlNode, "format")));
        } catch (Exception e) {
            line.setFormat(ReceiptLine.Format.Normal);
        }

        return line;
    }
}
