/*
 * Serializes a tender-update request into a SOAP envelope string, following the same pattern as
 * the create request. Each call uses a fresh serializer and a fixed element order, and most
 * optional elements are written only when non-null. Failures are logged and return an empty
 * string, and a summary is logged at the end. The request carries the tender to change, plus any
 * state change, attendant result, card details, adjusted amount, auth code and the process flag.
 */
package com.adyen.xmlmessage;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class UpdateTenderRequest extends com.adyen.posregister.UpdateTenderRequest {

    /**
     * Tag used for both the exception log and the summary log.
     */
    private static final String TAG = "adyen-lib-" + UpdateTenderRequest.class.getSimpleName();

    public String toXml() {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        // Replaced only after endDocument succeeds, so any serializer failure returns this empty
        // value.
        String escapeXml = "";

        try {
            serializer.setOutput(writer);
            // UTF-8 is only declared here, so the caller must encode the returned string as UTF-8
            // for the declaration to hold.
            serializer.startDocument("UTF-8", true);

            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            // Namespace declarations for xsd and xsi are written as ordinary attributes of the
            // envelope.
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            // SOAP Body
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            {
                // Nesting is Envelope, Body, updateTender, request; the closing tags at the end
                // mirror this in reverse.
                serializer.startTag("http://posregister.services.adyen.com", "updateTender");
                {
                    serializer.startTag("http://posregister.services.adyen.com", "request");
                    {
                        // merchantAccount and terminalId are always written; every element after
                        // them is conditional except process.
                        serializer.startTag("http://posregister.services.adyen.com", "merchantAccount");
                        serializer.text(getMerchantAccount());
                        serializer.endTag("http://posregister.services.adyen.com", "merchantAccount");
                        serializer.startTag("http://posregister.services.adyen.com", "terminalId");
                        serializer.text(getTerminalId());
                        serializer.endTag("http://posregister.services.adyen.com", "terminalId");

                        // Only a null check is made, so an empty tenderReference is written as an
                        // empty element.
                        if (getTenderReference() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "tenderReference");
                            serializer.text(getTenderReference());
                            serializer.endTag("http://posregister.services.adyen.com", "tenderReference");
                        }

                        if (getModifyState() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "modifyState");
                            // modifyState and attendantActionResultCode are written as their enum
                            // constant names.
                            serializer.text(getModifyState().name());
                            serializer.endTag("http://posregister.services.adyen.com", "modifyState");
                        }
                        if (getAttendantActionResultCode() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "attendantActionResultCode");
                            serializer.text(getAttendantActionResultCode().name());
                            serializer.endTag("http://posregister.services.adyen.com", "attendantActionResultCode");
                        }

                        if (getCard() != null) {
                            // When card is present, number, expiryMonth and expiryYear are always
                            // written in that order, and only holderName is optional.
                            serializer.startTag("http://posregister.services.adyen.com", "card");
                            {
                                serializer.startTag("http://posregister.services.adyen.com", "number");
                                {
                                    serializer.text(getCard().getNumber());
                                    serializer.endTag("http://posregister.services.adyen.com", "number");
                                }
                                serializer.startTag("http://posregister.services.adyen.com", "expiryMonth");
                                {
                                    serializer.text(getCard().getExpiryMonth());
                                    serializer.endTag("http://posregister.services.adyen.com", "expiryMonth");
                                }
                                serializer.startTag("http://posregister.services.adyen.com", "expiryYear");
                                {
                                    serializer.text(getCard().getExpiryYear());
                                    serializer.endTag("http://posregister.services.adyen.com", "expiryYear");
                                }
                                // holderName is skipped when Text.isEmpty reports it empty, a
                                // stricter test than the null checks used for the other optional
                                // fields.
                                if (!Text.isEmpty(getCard().getHolderName())) {
                                    serializer.startTag("http://posregister.services.adyen.com", "holderName");
                                    {
                                        serializer.text(getCard().getHolderName());
                                        serializer.endTag("http://posregister.services.adyen.com", "holderName");
                                    }
                                }
                            }
                            serializer.endTag("http://posregister.services.adyen.com", "card");
                        }

                        if (getAdjustAmount() != null) {
                            // adjustAmount has the same currency and value children, in the common
                            // namespace, as the amounts in the create request; the value becomes
                            // text by concatenation.
                            serializer.startTag("http://posregister.services.adyen.com", "adjustAmount");
                            {
                                serializer.startTag("http://common.services.adyen.com", "currency");
                                {
                                    serializer.text(getAdjustAmount().getCurrency());
                                    serializer.endTag("http://common.services.adyen.com", "currency");
                                }
                                serializer.startTag("http://common.services.adyen.com", "value");
                                {
                                    serializer.text("" + getAdjustAmount().getValue());
                                    serializer.endTag("http://common.services.adyen.com", "value");
                                }
                            }
                            serializer.endTag("http://posregister.services.adyen.com", "adjustAmount");
                        }

                        if (getAuthCode() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "authCode");
                            serializer.text(getAuthCode());
                            serializer.endTag("http://posregister.services.adyen.com", "authCode");
                        }

                        serializer.startTag("http://posregister.services.adyen.com", "process");
                        // process is always written as the literal true or false, so the receiver
                        // gets the flag even when it is false.
                        serializer.text(isProcess() ? "true" : "false");
                        serializer.endTag("http://posregister.services.adyen.com", "process");

                        if (getAdditionalData() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "additionalData");
                            // Unlike the create request, no entries are skipped here; every key
                            // and value goes straight to the serializer in the map's iteration
                            // order.
                            for (Map.Entry<String, String> entry : getAdditionalData().entrySet()) {
                                // The entry, key and value tags use the empty namespace.
                                serializer.startTag("", "entry");
                                serializer.startTag("", "key");
                                serializer.text(entry.getKey());
                                serializer.endTag("", "key");

                                serializer.startTag("", "value");
                                serializer.text(entry.getValue());
                                serializer.endTag("", "value");
                                serializer.endTag("", "entry");
                            }
                            serializer.endTag("http://posregister.services.adyen.com", "additionalData");
                        }

                    }
                    serializer.endTag("http://posregister.services.adyen.com", "request");
                }
                serializer.endTag("http://posregister.services.adyen.com", "updateTender");
            }
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            // endDocument closes and flushes the output before the writer's text is taken.
            serializer.endDocument();

            escapeXml = writer.toString();

        } catch (Exception e) {
            // Any exception from the serializer or the getters is logged here, and the empty
            // string is returned.
            LogDiagnose.logException(TAG, "", e, true);
        }
        XmlUtil.prettyPrint(escapeXml);

        // The summary is logged after every call, failed ones included.
        Log.i(TAG, describe());

        return escapeXml;
    }

    @Override
    public String describe() {
        return super.describe();
    }

}
