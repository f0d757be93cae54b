/*
 * Parses a SOAP reply to a tender status query into a response object and logs its summary.
 * fromXml chooses between two shapes. With no tenderReference, the reply is treated as a fault,
 * and only the refusal reason may be filled. Otherwise most fields are read with a fixed fallback,
 * so later code sees defined values. describe renders the object as an aligned multi-line text
 * block for that log.
 */
package com.adyen.xmlmessage;

import android.util.Log;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.PosResultCode;
import com.adyen.posregister.TenderStates;
import com.adyen.util.Text;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StatusTenderResponse extends com.adyen.posregister.StatusTenderResponse {

    private static final String TAG = "adyen-lib-" + StatusTenderResponse.class.getSimpleName();

    public static StatusTenderResponse fromXml(String xmlString) {
        StatusTenderResponse tr = new StatusTenderResponse();

        Document xml = (Document) XmlUtil.parse(xmlString);

        // An empty tenderReference sends the reply down the fault path, which leaves every field
        // except the refusal reason unset.
        if (Text.isEmpty(XmlUtil.getNodeValue(xml, "tenderReference"))) {
            // error with soap response, soap:fault exists
            if (!Text.isEmpty(XmlUtil.getNodeValue(xml, "soap:Fault"))) {
                // The refusal reason is filled from faultstring only when a soap:Fault element has
                // text; otherwise nothing is set at all.
                tr.setRefusalReason(XmlUtil.getNodeValue(xml, "faultstring"));
            }
        } else {
            // tenderResponse

            if (!Text.isEmpty(XmlUtil.getNodeValue(xml, "tenderReference"))) {
                tr.setTenderReference(XmlUtil.getNodeValue(xml, "tenderReference"));
            } else {
                tr.setTenderReference("");
            }
            if (!Text.isEmpty(XmlUtil.getNodeValue(xml, "requestReference"))) {
                tr.setRequestReference(XmlUtil.getNodeValue(xml, "requestReference"));
            } else {
                tr.setRequestReference("");
            }
            if (!Text.isEmpty(XmlUtil.getNodeValue(xml, "refusalReason"))) {
                tr.setRefusalReason(XmlUtil.getNodeValue(xml, "refusalReason"));
            } else {
                tr.setRefusalReason("");
            }
            if (!Text.isEmpty(XmlUtil.getNodeValue(xml, "authCode"))) {
                tr.setAuthCode(XmlUtil.getNodeValue(xml, "authCode"));
            } else {
                tr.setAuthCode("");
            }

            try {
                // A missing or non-numeric value makes Long.valueOf throw and sets a one-second
                // poll; "5" gives 5.
                tr.setNextTenderStatusPollSeconds(Long.valueOf(XmlUtil.getNodeValue(xml, "nextTenderStatusPollSeconds")));
            } catch (Exception e) {
                tr.setNextTenderStatusPollSeconds(1L);
            }

            try {
                // A missing resultCode leaves the field unset, while a name that is not in
                // PosResultCode, such as lowercase text, becomes ERROR.
                if (!Text.isEmpty(XmlUtil.getNodeValue(xml, "resultCode"))) {
                    tr.setResultCode(PosResultCode.valueOf(XmlUtil.getNodeValue(xml, "resultCode")));
                }
            } catch (Exception e) {
                tr.setResultCode(PosResultCode.ERROR);
            }

            try {
                // Unlike resultCode, a missing state also lands in the catch, since valueOf
                // rejects null, so on this path state is never left unset.
                tr.setState(TenderStates.valueOf(XmlUtil.getNodeValue(xml, "state")));
            } catch (Exception e) {
                tr.setState(TenderStates.ERROR);
            }
            // Additional data and the two receipts are set only when their elements exist, so
            // absent ones stay unset.
            Node node = XmlUtil.getNode(xml, "additionalData");
            if (node != null) {
                tr.setAdditionalData(XmlMap.toMap(node));
            }

            if (XmlUtil.getNode(xml, "merchantReceipt") != null) {
                tr.setMerchantReceipt(Receipt.fromXml(XmlUtil.getNode(xml, "merchantReceipt")));
            }

            if (XmlUtil.getNode(xml, "cardHolderReceipt") != null) {
                tr.setCardHolderReceipt(Receipt.fromXml(XmlUtil.getNode(xml, "cardHolderReceipt")));
            }
        }

        Log.i(TAG, tr.describe());
        return tr;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();

        // Labels are padded to a common width so the values line up in the log.
        sb.append("\n\nStatusTenderResponse\n");
        sb.append("--------------------\n");
        // References and state are printed unconditionally, so an unset value appears as the text
        // null; the remaining sections are added only when non-null.
        sb.append("Tender Reference               : ").append(getTenderReference()).append("\n");
        sb.append("Request Reference              : ").append(getRequestReference()).append("\n");

        sb.append("State                          : ").append(getState()).append("\n");

        if (getAuthCode() != null) {
            sb.append("Authorisation Code             : ").append(getAuthCode()).append("\n");
        }

        if (getMerchantReceipt() != null) {
            sb.append("\nMerchant Receipt: ").append(getMerchantReceipt().toText()).append("\n");
        }
        if (getCardHolderReceipt() != null) {
            sb.append("Cardholder Receipt: ").append(getCardHolderReceipt().toText()).append("\n");
        }
        if (getAdditionalData() != null) {
            sb.append("Additional data                :\n");
            for (Map.Entry<String, String> entry : getAdditionalData().entrySet()) {
                // One indented line per additional-data entry in key=value form, with the value
                // passed through Util.formatValue.
                sb.append("                                 ").append(entry.getKey()).append("=").append(Util.formatValue(entry.getValue()))
                    .append("\n");
            }
        }

        if (getRefusalReason() != null) {
            sb.append("Refusal reason                 : ").append(getRefusalReason()).append("\n");
        }

        if (getResultCode() != null) {
            sb.append("Result code                    : ").append(getResultCode().name()).append("\n");
        }

        // The poll interval is always the last line.
        sb.append("Next Tender Status Poll Seconds: ").append(getNextTenderStatusPollSeconds()).append("\n");

        return sb.toString();
    }
}
