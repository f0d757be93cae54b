/*
 * Runs the identify handshake with a payment device and stores what the device reports. Both entry
 * points build the request from stored merchant and device settings.
 * identifyPaymentDeviceWithOptions can also ask for an immediate sync or an update install, and
 * records the device's version afterwards. sendIdentifyRequest chooses SOAP or JSON, switching to
 * JSON when the device's SOAP reply asks for it, and remembers that choice in DevicePreferences.
 * On a usable reply, savePaymentDeviceSettings copies the reported fields into deviceInfo and
 * preferences. The static updateTriggerJson is set only by the options path and is kept across
 * calls; it is the body of the JSON identify post.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.posregister.PaymentDeviceOption;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RunIdentifyPaymentDevice {

    private static final String LOG_TAG = "adyen-lib-" + RunIdentifyPaymentDevice.class.getSimpleName();

    /**
     * Null until a call to identifyPaymentDeviceWithOptions reports an available update; until
     * then a JSON identify is posted with a null body.
     */
    private static JSONObject updateTriggerJson = null;

    public static IdentifyPaymentDeviceResponse identifyPaymentDevice(DeviceInfo deviceInfo, Context ctx, boolean synchronous) {

        IdentifyPaymentDeviceRequest ipdr = buildIdentifyRequest(ctx);
        return sendIdentifyRequest(ipdr, deviceInfo, ctx, synchronous);
    }

    public static IdentifyPaymentDeviceResponse identifyPaymentDeviceWithOptions(DeviceInfo deviceInfo, Context ctx, boolean synchronous
            , boolean deviceUpdateAvailable, boolean synchronize) {

        IdentifyPaymentDeviceRequest ipdr = buildIdentifyRequest(ctx);

        // The options list is attached only when at least one flag is set, so a call with both
        // flags false sends the same request as identifyPaymentDevice.
        if (synchronize || deviceUpdateAvailable) {
            List<PaymentDeviceOption> options = new ArrayList<PaymentDeviceOption>();
            if (synchronize) {
                options.add(PaymentDeviceOption.SynchroniseNow);
            }
            if (deviceUpdateAvailable) {
                Log.i(LOG_TAG, "We have update available");
                options.add(PaymentDeviceOption.InstallUpdateWhenAvailable);
                // A failure to put the runUpdate key is only printed, and the object stays in
                // place, possibly without that key.
                updateTriggerJson = new JSONObject();
                try {
                    updateTriggerJson.put("runUpdate", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(LOG_TAG, "update trigger JSON: " + updateTriggerJson);

            }
            ipdr.setOptions(options);
        }

        // The transport flag here is synchronous. synchronize only decides whether SynchroniseNow
        // is requested.
        IdentifyPaymentDeviceResponse ipdResponse = sendIdentifyRequest(ipdr, deviceInfo, ctx, synchronous);

        // The application version is stored only when the device reported a terminal id. The model
        // string joins brand and model with no separator, so brand "X" and model "1" give "X1".
        if (ipdResponse != null && ipdResponse.getTerminalId() != null) {
            ApplicationVersionPaymentDevice applicationVersionPaymentDevice = new ApplicationVersionPaymentDevice(ipdResponse.getTerminalId());
            applicationVersionPaymentDevice.setDeviceModel(String.format("%s%s", ipdResponse.getBrand(), ipdResponse.getModel()));
            applicationVersionPaymentDevice.setSerialNumber(ipdResponse.getSerialNumber());
            SyncActionDAO.getInstance().saveApplicationVersion(applicationVersionPaymentDevice);
        }

        return ipdResponse;
    }

    /**
     * Errors never propagate from here. Any failure ends up in the returned response's message or
     * error fields, and the "completed" log line is always written.
     */
    private static IdentifyPaymentDeviceResponse sendIdentifyRequest(IdentifyPaymentDeviceRequest ipdr, DeviceInfo deviceInfo, Context ctx, boolean synchronous) {
        Log.i(LOG_TAG, "run IdentifyPaymentDevice started");

        String responseStr = null;
        IdentifyPaymentDeviceResponse ipdResponse = new IdentifyPaymentDeviceResponse();
        DevicePreferences devicePrefs = new DevicePreferences(ctx);

        try {
            // make soap req
            if (deviceInfo.getConnectionType() == 1) {
                if (!deviceInfo.requiresAuthentication()) {
                    Log.i(LOG_TAG, "Sleep for 5 seconds until terminal restarts");
                    // The 5-second pause happens only when the device needs no authentication, and
                    // it blocks the calling thread.
                    Thread.sleep(5000);
                }
                devicePrefs.setJsonEnabled(false);
                responseStr = (String) RunSoapRequest.sendToDevice("identifyPaymentDevice"
                        , ipdr.toSoapRequest(ctx), deviceInfo, ctx, synchronous);
            } else {
                // SOAP is tried first. Its reply is parsed here only to look for the device's
                // request to use JSON instead.
                responseStr = (String) RunSoapRequest.sendToDevice("identifyPaymentDevice"
                        , ipdr.toSoapRequest(ctx), deviceInfo, ctx, synchronous);

                // try with old settings first - and switch to json if json was found
                ipdResponse = IdentifyPaymentDeviceResponse.parseSoap(responseStr);
                // Only the exact phrase "Soap not supported. Use JSON" triggers the JSON retry.
                // Then responseStr is replaced by the JSON reply and the preference flag is set,
                // so the parse step below reads it as JSON.
                if (!Text.isEmpty(ipdResponse.message)
                        && ipdResponse.message.indexOf("Soap not supported. Use JSON") >= 0) {
                    // we MUST run json
                    responseStr = (String) RunJsonRequest.postToDevice("identify"
                            , updateTriggerJson, deviceInfo, ctx, synchronous);
                    devicePrefs.setJsonEnabled(true);
                } else {
                    devicePrefs.setJsonEnabled(false);
                }
            }
            // parse resp
            if (devicePrefs.isJsonEnabled()) {
                ipdResponse = IdentifyPaymentDeviceResponse.parseJson(responseStr);
            } else {
                ipdResponse = IdentifyPaymentDeviceResponse.parseSoap(responseStr);
            }
            // A non-null status marks a reply as usable. Anything else is filled from the raw
            // reply text, and the exception message is null in that case.
            if (ipdResponse != null && ipdResponse.getStatus() != null) {
                // save version etc to deviceInfo
                savePaymentDeviceSettings(deviceInfo, ipdResponse, ctx);
            } else {
                // take the error from the raw response
                if (ipdResponse == null) {
                    ipdResponse = new IdentifyPaymentDeviceResponse();
                }
                setResponseStatus(ipdResponse, responseStr, null);
            }
        } catch (Exception e) {
            LogDiagnose.logException(LOG_TAG, "ERROR: ", e, true);
            // take the error from the raw response or the exception
            setResponseStatus(ipdResponse, responseStr, e.getMessage());
        }
        Log.i(LOG_TAG, "run IdentifyPaymentDevice completed");

        return ipdResponse;
    }

    /**
     * Reads the stored device id and configuration version, which savePaymentDeviceSettings writes
     * from earlier replies, so each identify echoes what the last one reported.
     */
    private static IdentifyPaymentDeviceRequest buildIdentifyRequest(Context ctx) {
        DevicePreferences devicePrefs = new DevicePreferences(ctx);

        IdentifyPaymentDeviceRequest identifyPaymentDeviceRequest = new IdentifyPaymentDeviceRequest();
        identifyPaymentDeviceRequest.setMerchantAccount(new Preferences(ctx).getMerchantAccount());
        identifyPaymentDeviceRequest.setDeviceId(devicePrefs.getDeviceId());
        identifyPaymentDeviceRequest.setConfigurationVersion(devicePrefs.getConfigurationVersion());
        return identifyPaymentDeviceRequest;
    }

    /**
     * Unlike the cancel-or-refund helper, the outcome depends on whether any message was found in
     * the raw reply text.
     */
    private static void setResponseStatus(IdentifyPaymentDeviceResponse response, String responseStrXml, String exceptionMessage) {
        // is xml response?
        String errorMessage = Util.getSoapFaultMessage(responseStrXml);
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = Util.getErrorMessage(responseStrXml);
        }

        // The status becomes Error only when nothing at all was extracted from the raw reply. An
        // extracted message, even an empty one, goes into message and leaves the status as parsed.
        if (errorMessage == null) {
            errorMessage = Util.formatExceptionMessage(exceptionMessage);
            response.setErrorMessage(errorMessage);
            response.setStatus(com.adyen.posregister.IdentifyPaymentDeviceResponse.Status.Error);
        } else {
            response.message = errorMessage;
        }
    }

    /**
     * deviceInfo is overwritten unconditionally, even with nulls. Each preference, by contrast,
     * changes only when the reply carries a non-empty or non-zero value, so missing fields keep
     * their stored value.
     */
    private static void savePaymentDeviceSettings(DeviceInfo deviceInfo, IdentifyPaymentDeviceResponse ipdResponse, Context ctx) {
        // save version etc to deviceInfo
        deviceInfo.setSerialNumber(ipdResponse.getSerialNumber());
        deviceInfo.setTerminalId(ipdResponse.getTerminalId());
        deviceInfo.setSoftwareVersion(ipdResponse.getSoftwareVersion());

        DevicePreferences devicePrefs = new DevicePreferences(ctx);

        // save field for next request
        if (!Text.isEmpty(ipdResponse.getDeviceName())) {
            devicePrefs.setDeviceName(ipdResponse.getDeviceName());
        }
        if (!Text.isEmpty(ipdResponse.getDeviceAddress())) {
            devicePrefs.setDeviceAddress(ipdResponse.getDeviceAddress());
        }
        if (!Text.isEmpty(ipdResponse.getSerialNumber())) {
            devicePrefs.setSerialNumber(ipdResponse.getSerialNumber());
        }
        if (!Text.isEmpty(ipdResponse.getBrand())) {
            devicePrefs.setBrand(ipdResponse.getBrand());
        }
        if (!Text.isEmpty(ipdResponse.getModel())) {
            devicePrefs.setModel(ipdResponse.getModel());
        }
        if (!Text.isEmpty(ipdResponse.getOsVersion())) {
            devicePrefs.setOsVersion(ipdResponse.getOsVersion());
        }
        if (!Text.isEmpty(ipdResponse.getTerminalId())) {
            devicePrefs.setTerminalId(ipdResponse.getTerminalId());
        }
        if (!Text.isEmpty(ipdResponse.getDeviceId())) {
            devicePrefs.setDeviceId(ipdResponse.getDeviceId());
        }
        // A timeout of 0 is treated as "not reported" and leaves the stored timeout as it was.
        if (ipdResponse.getTransactionTimeout() != 0) {
            devicePrefs.setTransactionTimeout(ipdResponse.getTransactionTimeout());
        }
        // A non-zero batch number starts a new batch, with the count and total reset to 0. For
        // example, a reply with batch 7 stores 7, count 0 and total 0, even if 7 was already
        // stored.
        if (ipdResponse.getBatchNumber() != 0) {
            devicePrefs.setBatchNumber(ipdResponse.getBatchNumber());
            devicePrefs.setBatchTransactionCount(0);
            devicePrefs.setBatchTotal(0);
        }

        if (!Text.isEmpty(ipdResponse.getSoftwareVersion())) {
            devicePrefs.setSoftwareVersion(ipdResponse.getSoftwareVersion());
        }

        if (!Text.isEmpty(ipdResponse.getConfigurationVersion())) {
            devicePrefs.setConfigurationVersion(ipdResponse.getConfigurationVersion());
        }

        if (ipdResponse.getAdditionalData() != null) {
            if (ipdResponse.getAdditionalData().containsKey("UnconfirmedBatches")) {
                // A non-numeric UnconfirmedBatches value makes parseInt throw. The caller's catch
                // then turns this into an error response, and any fields after it are left
                // unsaved.
                devicePrefs.setUnconfirmedBatches(Integer.parseInt((String) ipdResponse.getAdditionalData().get("UnconfirmedBatches")));
            }

            if (ipdResponse.getAdditionalData().containsKey("SoapVersion")) {
                devicePrefs.setSoapVersion((String) ipdResponse.getAdditionalData().get("SoapVersion"));
            }

            if (ipdResponse.getAdditionalData().containsKey("UpdateAvailable")) {
                devicePrefs.putString("DEVICE_UPDATE_AVAILABLE_KEY", (String) ipdResponse.getAdditionalData().get("UpdateAvailable"));
            }

            if (ipdResponse.getAdditionalData().containsKey("PrinterWidthInPixels")) {
                devicePrefs.putString("DEVICE_PRINTER_WIDTH_KEY", (String) ipdResponse.getAdditionalData().get("PrinterWidthInPixels"));
            }

            if (ipdResponse.getAdditionalData().containsKey("DeviceAllowedMerchantAccounts")) {
                devicePrefs.putString("DEVICE_TERMINAL_MERCHANT_ACCOUNTS", (String) ipdResponse.getAdditionalData().get("DeviceAllowedMerchantAccounts"));
            }
        }
    }

}
