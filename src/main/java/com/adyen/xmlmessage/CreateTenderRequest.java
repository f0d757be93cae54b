/*
 * Serializes a tender-creation request into a SOAP envelope string. toXml walks the inherited
 * request fields in a fixed order. It writes merchantAccount, terminalId and reference every time,
 * and each other element only when its getter returns non-null, then logs the request summary. The
 * one field held here is the list of tender options, emitted as repeated TenderOptions elements.
 * Any failure during serialization is logged and leaves the returned string empty.
 */
package com.adyen.xmlmessage;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class CreateTenderRequest extends com.adyen.posregister.CreateTenderRequest {

    /**
     * Log tag shared by the exception log and the summary log in toXml.
     */
    private static final String TAG = "adyen-lib-" + CreateTenderRequest.class.getSimpleName();

    /**
     * Null means no options element is written; an empty list writes an empty options element.
     */
    private List<TenderOptions> tenderOptions;

    public String toXml() {

        // A fresh serializer and writer are made on each call, so the method keeps no state
        // between calls.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        // Stays empty unless every serializer step up to endDocument succeeds.
        String escapeXml = "";

        try {
            serializer.setOutput(writer);
            // The declaration names UTF-8 and standalone, although the text goes to a
            // StringWriter, so whoever sends the returned string must encode it as UTF-8 for the
            // two to agree.
            serializer.startDocument("UTF-8", true);

            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            // The xsd and xsi namespaces are declared as plain attributes on the envelope.
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            // SOAP Body
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            {
                // Nesting is Envelope, Body, createTender, request; the endTag calls at the end
                // must close these in reverse order to match the start tags.
                serializer.startTag("http://posregister.services.adyen.com", "createTender");
                {
                    serializer.startTag("http://posregister.services.adyen.com", "request");
                    {
                        // Written unconditionally, unlike the optional fields that follow.
                        serializer.startTag("http://posregister.services.adyen.com", "merchantAccount");
                        serializer.text(getMerchantAccount());
                        serializer.endTag("http://posregister.services.adyen.com", "merchantAccount");
                        serializer.startTag("http://posregister.services.adyen.com", "terminalId");
                        serializer.text(getTerminalId());
                        serializer.endTag("http://posregister.services.adyen.com", "terminalId");

                        serializer.startTag("http://posregister.services.adyen.com", "reference");
                        serializer.text(getReference());
                        serializer.endTag("http://posregister.services.adyen.com", "reference");

                        // Optional fields use only a null check, so an empty string is still
                        // written as an empty element.
                        if (getShopperReference() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "shopperReference");
                            serializer.text(getShopperReference());
                            serializer.endTag("http://posregister.services.adyen.com", "shopperReference");
                        }

                        if (getShopperEmail() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "shopperEmail");
                            serializer.text(getShopperEmail());
                            serializer.endTag("http://posregister.services.adyen.com", "shopperEmail");
                        }

                        if (getTransactionType() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "transactionType");
                            // Enum values are written by their constant name.
                            serializer.text(getTransactionType().name());
                            serializer.endTag("http://posregister.services.adyen.com", "transactionType");
                        }

                        if (getAmount() != null) {
                            // Amount children live in a separate namespace from the request
                            // elements, and the value becomes text by string concatenation, so a
                            // value of 1250 is written as 1250.
                            serializer.startTag("http://posregister.services.adyen.com", "amount");
                            serializer.startTag("http://common.services.adyen.com", "currency");
                            {
                                serializer.text(getAmount().getCurrency());
                                serializer.endTag("http://common.services.adyen.com", "currency");

                                serializer.startTag("http://common.services.adyen.com", "value");
                                {
                                    serializer.text("" + getAmount().getValue());
                                    serializer.endTag("http://common.services.adyen.com", "value");
                                }
                            }
                            serializer.endTag("http://posregister.services.adyen.com", "amount");
                        }

                        if (getGratuityAmount() != null) {
                            // Same two-child layout as amount, placed under gratuityAmount.
                            serializer.startTag("http://posregister.services.adyen.com", "gratuityAmount");
                            serializer.startTag("http://common.services.adyen.com", "currency");
                            {
                                serializer.text(getGratuityAmount().getCurrency());
                                serializer.endTag("http://common.services.adyen.com", "currency");

                                serializer.startTag("http://common.services.adyen.com", "value");
                                {
                                    serializer.text("" + getGratuityAmount().getValue());
                                    serializer.endTag("http://common.services.adyen.com", "value");
                                }
                            }
                            serializer.endTag("http://posregister.services.adyen.com", "gratuityAmount");
                        }

                        if (getRecurring() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "recurring");
                            // The recurring contract and detail name use a third namespace, and
                            // both children are written whenever recurring itself is non-null.
                            serializer.startTag("http://payment.services.adyen.com", "contract");
                            {
                                serializer.text(getRecurring().getContract());
                                serializer.endTag("http://payment.services.adyen.com", "contract");

                                serializer.startTag("http://payment.services.adyen.com", "recurringDetailName");
                                {
                                    serializer.text(getRecurring().getRecurringDetailName());
                                    serializer.endTag("http://payment.services.adyen.com", "recurringDetailName");
                                }
                            }
                            serializer.endTag("http://posregister.services.adyen.com", "recurring");
                        }

                        if (getTenderOptions() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "options");
                            // One TenderOptions element is written per list entry, in list order,
                            // each holding the option's constant name; a duplicate is written as
                            // many times as it appears.
                            for (TenderOptions entry : getTenderOptions()) {
                                serializer.startTag("http://posregister.services.adyen.com", "TenderOptions");
                                serializer.text(entry.name());
                                serializer.endTag("http://posregister.services.adyen.com", "TenderOptions");
                            }
                            serializer.endTag("http://posregister.services.adyen.com", "options");
                        }

                        if (getAdditionalData() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "additionalData");
                            for (Map.Entry<String, String> entry : getAdditionalData().entrySet()) {
                                // Entries whose key or value Text.isEmpty reports as empty are
                                // skipped, so a map holding only such entries yields an empty
                                // additionalData element.
                                if (Text.isEmpty(entry.getKey()) || Text.isEmpty(entry.getValue())) {
                                    continue;
                                }
                                // The entry, key and value tags use the empty namespace rather
                                // than the request namespace.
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

                        if (getStore() != null) {
                            serializer.startTag("http://posregister.services.adyen.com", "store");
                            serializer.text(getStore());
                            serializer.endTag("http://posregister.services.adyen.com", "store");
                        }

                    }
                    serializer.endTag("http://posregister.services.adyen.com", "request");
                }
                serializer.endTag("http://posregister.services.adyen.com", "createTender");
            }
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            // endDocument closes any open tags and flushes pending output, so the writer's text is
            // read only after it.
            serializer.endDocument();

            escapeXml = writer.toString();

        } catch (Exception e) {
            // On failure the exception is logged, and escapeXml keeps its initial empty value.
            LogDiagnose.logException(TAG, "", e, true);
        }
        XmlUtil.prettyPrint(escapeXml);

        // The summary from describe is logged at info level after every call, whether or not
        // serialization succeeded.
        Log.i(TAG, describe());

        return escapeXml;
    }

    public List<TenderOptions> getTenderOptions() {
        return tenderOptions;
    }

    public void setTenderOptions(List<TenderOptions> options) {
        tenderOptions = options;
    }

    @Override
    public String describe() {
        return super.describe();
    }
}
