/*
 * Caches the signed-in merchant's session token, server-sent user details and per-request API
 * information, and re-broadcasts server responses as model events. The constructor stores the
 * rpcManager and calls initialize, which creates a ProductShelvesModel and subscribes this model
 * to login, logout, details and VAT responses under one random key. Login methods only post
 * requests. Replies come back through onEvent, which updates the token or details and then sends
 * kcEventLogin, kcEventLogout, kcEventUpdateDetails or kcEventError to this dispatcher's
 * listeners; details and VAT updates are also posted to the CoreState bus. Most getters
 * dereference mUserDetails, so they need a login or details response first and throw
 * NullPointerException before that or after reset. After reset, initialize must run again before
 * the model is reused.
 */
package com.fenvevo.merchant.Models;

import android.support.annotation.Nullable;

import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetShelfDetails;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithAccessToken;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithPassword;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateSettings;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.DetailsUpdatedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

//provides client caching of all user set-able settings
public class UserModel extends EventDispatcher<kcEvent> implements EventDispatcher.kcEventListener {

    /**
     * Kinds returned by getEventKind and kcEventError.getKind; only ERROR_LOGIN changes state, in
     * processErrorEvent, where it leads to the access token being cleared.
     */
    private static final int ERROR_UNKNOWN = 0;
    private static final int ERROR_LOGIN = 1;
    private static final int ERROR_LOGOUT = 2;

    /**
     * Session token from the last login response; a non-null value is all isLoggedIn checks.
     * APIInformation keeps its own separate token, which is the one logInWithAccessToken sends.
     */
    protected String mAccessToken;
    /**
     * Created by initialize and nulled by reset; its listeners are registered and removed together
     * with this model's.
     */
    protected ProductShelvesModel mShelvesModel;
    /**
     * Replaced as a whole on each login or details response, and set to null by reset.
     */
    private UserDetails mUserDetails;
    /**
     * Created lazily by APIInformation() and dropped by clearAPIInformation or reset.
     */
    private APIInformation mApiInformation;
    /**
     * Random per-instance key under which every rpcManager subscription of this model is made, so
     * unRegisterListeners can remove them all with one rmvListener call.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();
    private rpcManager mRpcManager;

    /**
     * Sent to listeners after processLoginEvent has stored both the token and the new details.
     */
    public static class kcEventLogin extends kcModelEvent {
    }

    /**
     * Sent when a successful logout response arrives; onEvent clears no local state for it.
     */
    public static class kcEventLogout extends kcModelEvent {

    }

    /**
     * Sent after the user details or only the VAT rates have been replaced.
     */
    public static class kcEventUpdateDetails extends kcModelEvent {
    }

    /**
     * Wraps a failed rpcEvent; its kind comes from the wrapped event's class through getEventKind.
     */
    public static class kcEventError extends kcModelEvent.kcModelErrorEvent {
        public kcEventError(rpcEvent errorEvent) {
            super(errorEvent);
        }

        @Override
        public int getKind() {
            return getEventKind(this.getEventObject());
        }
    }


    /**
     * Maps the event class to an error kind: a login event gives ERROR_LOGIN, a logout event gives
     * ERROR_LOGOUT, and anything else, such as a failed details or VAT response, is logged and
     * gives ERROR_UNKNOWN. A null ev fails both instanceof tests and then throws at getClass.
     */
    public static int getEventKind(rpcEvent ev) {
        if (ev instanceof rpcEventLogin) {
            return ERROR_LOGIN;
        }
        if (ev instanceof rpcEventLogout) {
            return ERROR_LOGOUT;
        }
        Log.e("Unknown event class: " + ev.getClass().getSimpleName());
        return ERROR_UNKNOWN;
    }

    public AdyenCredentials getAdyenCredentials() {
        return mUserDetails.getUser().getAdyenCredentials();
    }

    /**
     * The first entry of the server-supplied list counts as the default; an empty list gives null.
     */
    @Nullable
    public VatRate getDefaultVatRate() {
        return getVatRates().isEmpty() ? null : getVatRates().get(0);
    }

    /**
     * Linear search that returns the first rate in list order whose id matches, or null. The
     * Integer id is unboxed for the comparison, so a rate with a null id throws.
     */
    @Nullable
    public VatRate getVatRate(int vatId) {
        for (VatRate vatRate : getVatRates()) {
            if (vatRate.getId() == vatId) {
                return vatRate;
            }
        }
        return null;
    }

    /**
     * Mutable holder for per-request values such as an affiliate key, an access token, callback
     * targets, receipt contacts, a currency and extra key-value data. Callers fill it through the
     * setters and read it back later. The private constructor means instances come only from
     * UserModel.APIInformation().
     */
    public class APIInformation {

        /**
         * The plain string fields start as empty strings, while the token, the callback fields and
         * the foreign transaction id start as null, so readers must handle the two groups
         * differently.
         */
        private String mAffiliateKey = "";
        private String mAccessToken;
        private String mAppId = "";
        private String mReceiptPhoneNumber = "";
        private String mReceiptEmailAddress = "";
        private String mCurrencyCode = "";
        /**
         * Accumulates across addAdditionalInfo calls: a later map overwrites earlier values for
         * the same keys, and entries are only discarded together with the whole holder.
         */
        private Map<String, String> mAdditionalInfo = new HashMap<>();
        private int mFailedResultCode;
        /**
         * Read by the outer model's isAffiliateTransaction.
         */
        private boolean mApiInformationPopulated;
        private String mCallbackActivity;
        private String mCallbackUrlSuccess;
        private String mCallbackUrlFailure;
        private String mCallbackUrl;
        private boolean mIsStartedFromOldApi;
        private String mForeignTransactionId;
        private String mCallbackType;

        /**
         * Values meant for setCallbackType; the setter itself accepts any string.
         */
        public static final String TYPE_CALLBACK_ACTIVITY = "callback_activity";
        public static final String TYPE_CALLBACK_URL = "callback_url";
        public static final String TYPE_ACTIVITY_FOR_RESULT = "activity_for_result";

        private APIInformation() {
        }

        public void setAffiliateKey(String affkey) {
            mAffiliateKey = affkey;
        }

        public void setAccessToken(String accessToken) {
            this.mAccessToken = accessToken;
        }

        public void setForeignTransactionId(String foreignTransactionId) {
            this.mForeignTransactionId = foreignTransactionId;
        }

        public void setAppId(String appID) {
            mAppId = appID;
        }

        public void setReceiptPhoneNumber(String receiptPhoneNumber) {
            mReceiptPhoneNumber = receiptPhoneNumber;
        }

        public void setReceiptEmailAddress(String receiptEmailAddress) {
            mReceiptEmailAddress = receiptEmailAddress;
        }

        public void setCurrency(String currency) {
            mCurrencyCode = currency;
        }

        /**
         * A null map makes HashMap.putAll throw NullPointerException.
         */
        public void addAdditionalInfo(Map<String, String> map) {
            this.mAdditionalInfo.putAll(map);
        }

        public void setFailedResultCode(int failedResultCode) {
            this.mFailedResultCode = failedResultCode;
        }

        public void setApiInformationPopulated(boolean apiTransactionCall) {
            this.mApiInformationPopulated = apiTransactionCall;
        }

        public void setCallbackActivity(String callbackActivity) {
            this.mCallbackActivity = callbackActivity;
        }

        /**
         * Sets both URLs together; mCallbackUrl is a separate field that only setCallbackUrl
         * changes.
         */
        public void setCallbackUrls(String callbackUrlSuccess, String callbackUrlFailure) {
            this.mCallbackUrlSuccess = callbackUrlSuccess;
            this.mCallbackUrlFailure = callbackUrlFailure;
        }

        public void setCallbackUrl(String callbackUrl) {
            this.mCallbackUrl = callbackUrl;
        }

        public String getAffiliateKey() {
            return mAffiliateKey;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getAppId() {
            return mAppId;
        }

        public String getReceiptPhoneNumber() {
            return mReceiptPhoneNumber;
        }

        public String getReceiptEmailAddress() {
            return mReceiptEmailAddress;
        }

        public String getCurrency() {
            return mCurrencyCode;
        }

        /**
         * Returns the live map, so changes made through it by a caller also appear in later reads.
         */
        public Map<String, String> getAdditionalInfo() {
            return mAdditionalInfo;
        }

        public String getForeignTransactionId() {
            return mForeignTransactionId;
        }

        public int getFailedResultCode() {
            return mFailedResultCode;
        }

        public boolean isApiInformationPopulated() {
            return mApiInformationPopulated;
        }

        public String getCallbackActivity() {
            return mCallbackActivity;
        }

        public String getCallbackUrlForSuccess() {
            return mCallbackUrlSuccess;
        }

        public String getCallbackUrlForFailure() {
            return mCallbackUrlFailure;
        }

        public String getCallbackUrl() {
            return mCallbackUrl;
        }

        public boolean isStartedFromOldApi() {
            return mIsStartedFromOldApi;
        }

        public void setIsStartedFromOldApi(boolean isStartedFromOldApi) {
            this.mIsStartedFromOldApi = isStartedFromOldApi;
        }

        /**
         * Leaves out the access token, the single callback URL, the foreign transaction id, the
         * old-API flag and the callback type.
         */
        @Override
        public String toString() {
            return "APIInformation{" +
                    "mAffiliateKey='" + mAffiliateKey + '\'' +
                    ", mAppId='" + mAppId + '\'' +
                    ", mReceiptPhoneNumber='" + mReceiptPhoneNumber + '\'' +
                    ", mReceiptEmailAddress='" + mReceiptEmailAddress + '\'' +
                    ", mCurrencyCode='" + mCurrencyCode + '\'' +
                    ", mAdditionalInfo=" + mAdditionalInfo +
                    ", mFailedResultCode=" + mFailedResultCode +
                    ", mApiInformationPopulated=" + mApiInformationPopulated +
                    ", mCallbackActivity='" + mCallbackActivity + '\'' +
                    ", mCallbackUrlSuccess='" + mCallbackUrlSuccess + '\'' +
                    ", mCallbackUrlFailure='" + mCallbackUrlFailure + '\'' +
                    '}';
        }

        public String getCallbackType() {
            return mCallbackType;
        }

        public void setCallbackType(String callbackType) {
            this.mCallbackType = callbackType;
        }
    }

    /**
     * Called by the Toothpick factory; initialize runs here, so the model receives rpc responses
     * from construction on.
     */
    @Inject
    public UserModel(rpcManager rpcManager) {
        mRpcManager = rpcManager;
        initialize();
    }

    /**
     * Counterpart of reset: it creates a fresh shelves model and then subscribes both this model
     * and the shelves model.
     */
    public void initialize() {
        mShelvesModel = new ProductShelvesModel();
        registerListeners();
    }

    /**
     * Unsubscribes first, while mShelvesModel is still set, so the shelves listeners are removed
     * too, and then drops the details, shelves and API information. The access token is not
     * cleared, so isLoggedIn can still be true after a reset.
     */
    public void reset() {
        unRegisterListeners();
        mShelvesModel = null;
        mUserDetails = null;
        mApiInformation = null;
    }

    /**
     * Creates the holder lazily, so callers always get an instance; after clearAPIInformation or
     * reset the next call starts a blank one.
     */
    public APIInformation APIInformation() {
        if (mApiInformation == null) {
            mApiInformation = new APIInformation();
        }
        return mApiInformation;
    }

    public void clearAPIInformation() {
        mApiInformation = null;
    }

    /**
     * Depends only on the token: it becomes true when processLoginEvent stores a non-null token
     * and false after a login error or clearAccessToken.
     */
    public boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public void clearAccessToken() {
        setAccessToken(null);
    }

    // Substitutes null with ""
    protected static String validate(String value) {
        return (value == null) ? "" : value;
    }

    protected UserDetails getUserDetails() {
        return mUserDetails;
    }

    public UserDetails.Business getBusiness() {
        return mUserDetails.getBusiness();
    }

    public String getMerchantCode() {
        return getBusiness().getMerchantCode();
    }

    public String getBusinessName() {
        return getBusiness().getBusinessName();
    }

    public String getBusinessCountryCode() {
        return getBusiness().getCountry().getIsoCode();
    }

    public String getServerCurrencyCode() {
        return getBusiness().getCountry().getCurrency().getCode();
    }

    public boolean isAdvancedModeOn() {
        return getAdvancedModeFeatureSetting().isEnabled();
    }

    /** Returns true if any payment settings are allowed to be changed by the merchant. */
    public boolean isPaymentSettingAllowed() {
        // && binds tighter than ||, so reader-payment changes count only when there is more than
        // one checkout preference. Example: a single preference without a setup reader, together
        // with mobile payment changes not allowed, gives false even if reader payment changes are
        // allowed.
        return getMobilePaymentFeatureSetting().isChangeAllowed()
                || containsReaderWithSetup(getCheckoutPreferences())
                || getReaderPaymentFeatureSetting().isChangeAllowed() && getCheckoutPreferences().size() > 1;
    }

    public boolean isPrintingUnavailable() {
        return mUserDetails.getSettings().isPrintersUnavailable();
    }

    /**
     * Checks if the selection contains a reader with a setup process.
     *
     * @param options list of checkout preferences
     * @return true if it contains reader with a setup page
     */
    private boolean containsReaderWithSetup(List<CheckoutPreference> options) {
        // Stops at the first option that includes any of the three reader kinds; an empty list
        // gives false.
        for (CheckoutPreference option : options) {
            if (option.includesPinPlusGmx() || option.includesPinPlusAir() || option.includesMiuraAdyenReader()) {
                return true;
            }
        }
        return false;
    }

    public FeatureSetting getCashPaymentFeatureSetting() {
        return mUserDetails.getSettings().getCashPayment();
    }

    public FeatureSetting getMobilePaymentFeatureSetting() {
        return mUserDetails.getSettings().getMobilePayment();
    }

    public FeatureSetting getAdvancedModeFeatureSetting() {
        return mUserDetails.getSettings().getAdvancedMode();
    }

    public FeatureSetting getReaderPaymentFeatureSetting() {
        return mUserDetails.getSettings().getReaderPayment();
    }

    public FeatureSetting getBarcodeScannerFeatureSetting() {
        return mUserDetails.getSettings().getBarcodeScanner();
    }

    public FeatureSetting getReferralFeatureSetting() {
        return mUserDetails.getSettings().getReferral();
    }

    public FeatureSetting getTippingFeatureSetting() {
        return mUserDetails.getSettings().getTipping();
    }

    public boolean isEmployeesEnabled() {
        return mUserDetails.getSettings().isEmployeesEnabled();
    }

    /**
     * Builds a Locale with the English language and the business ISO code so that
     * getDisplayCountry names the country in English, for example code DE gives Germany. The
     * server's English name, with null replaced by an empty string, is used only when that lookup
     * returns null.
     */
    public String getLocalisedBusinessCountryName() {
        String businessCountryCode = getBusinessCountryCode();
        Locale locale = new Locale(Locale.ENGLISH.getLanguage(), businessCountryCode);
        String businessCountry = locale.getDisplayCountry();
        if (businessCountry == null) {
            businessCountry = validate(getBusiness().getCountry().getEnName());
        }
        return businessCountry;
    }

    public int getSelectedCheckoutPreferenceId() {
        return mUserDetails.getSettings().getCheckoutPreferenceId();
    }

    @Nullable
    public CheckoutPreference getSelectedCheckoutPreference() {
        // Compares the id from settings with each preference and returns the first match, or null
        // when the id is not in the list.
        int checkoutPreferenceId = getSelectedCheckoutPreferenceId();
        for (CheckoutPreference preference : getCheckoutPreferences()) {
            if (checkoutPreferenceId == preference.getId()) {
                return preference;
            }
        }
        return null;
    }

    public ReaderType getSelectedReaderType() {
        // Runs the lookup twice and gives null when no preference matches the selected id.
        return getSelectedCheckoutPreference() == null ? null : getSelectedCheckoutPreference().getReaderType();
    }

    public List<CheckoutPreference> getCheckoutPreferences() {
        return mUserDetails.getCheckoutPreferences();
    }

    public String getSupportPhoneNumber() {
        return mUserDetails.getData().getSupportPhone().getUnformatted();
    }

    public String getUserVisibleSupportPhoneNumber() {
        return mUserDetails.getData().getSupportPhone().getFormatted();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public ArrayList<VatRate> getVatRates() {
        return getUserDetails().getData().getVatRates();
    }

    public ProductShelvesModel getShelvesModel() {
        return mShelvesModel;
    }

    /**
     * Only posts the request; the reply arrives later in onEvent as an rpcEventLogin, and
     * processLoginEvent then stores the token and details.
     */
    public void logInWithPassword(String username, String password, boolean isHashed, RpcEventProgressHelper.RpcEventHandler progressHandler) {
        mRpcManager.postAction(new rpcActionLoginWithPassword(username, password, isHashed), true, null, progressHandler);
    }

    /**
     * Sends the token held in APIInformation, not mAccessToken, so the caller sets it there first;
     * if the holder is missing, APIInformation() creates an empty one.
     */
    public void logInWithAccessToken(RpcEventProgressHelper.RpcEventHandler progressHandler) {
        mRpcManager.postAction(new rpcActionLoginWithAccessToken(APIInformation().getAccessToken()), true, null, progressHandler);
    }

    /**
     * Posted without a progress handler; this class subscribes to no shelf response itself.
     */
    public void fetchUserShelves() {
        mRpcManager.postAction(new rpcActionGetShelfDetails());
    }

    /**
     * Posts only when a session token is present; otherwise it just logs an error and the given
     * progressHandler is never used. The caller's handler is wrapped in a ResponseProgressHandler
     * typed for rpcEventGetDetails.
     */
    public void sendUserSettingsUpdate(rpcActionUpdateSettings action, RpcEventProgressHelper.RpcEventHandler progressHandler) {
        if (isLoggedIn()) {
            RpcEventProgressHelper.ResponseProgressHandler resposeProgressHandler = new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails>(progressHandler) {
                @Override
                public void onSuccess(rpcEventGetDetails event) {
                }

                @Override
                public void onError(rpcEvent event) {

                }
            };
            mRpcManager.postAction(action, true, null, resposeProgressHandler);
        } else {
            Log.e("changeSetting - User is not logged in");
        }
    }

    public boolean getServerSetting_IncludingVat() {
        return mUserDetails.getSettings().isIncludeVat();
    }


    /**
     * Signup counts as complete when the server sends no signup block, or a block whose URL is
     * null.
     */
    public boolean isDashboardSignupComplete() {
        return getDashboardSignupUrl() == null;
    }

    @Nullable
    public String getDashboardSignupUrl() {
        return mUserDetails.getData().getSignup() == null ? null : mUserDetails.getData().getSignup().getUrl();
    }

    @Nullable
    public String getCompleteSignupLabel() {
        return mUserDetails.getData().getSignup() == null ? null : mUserDetails.getData().getSignup().getLabel();
    }

    /**
     * Gives false when there is no signup block.
     */
    public boolean isSignupEnforced() {
        return mUserDetails.getData().getSignup() != null && mUserDetails.getData().getSignup().isEnforced();
    }

    public List<Field> getTerminalDescriptionFields() {
        return mUserDetails.getDescription();
    }

    public List<Double> getTipRates() {
        return mUserDetails.getSettings().getTipRates();
    }

    public List<BrandingLogo> getBrandingLogos() {
        return mUserDetails.getData().getBrandingLogos();
    }

    /**
     * Order matters: the token is stored and the details are replaced before kcEventLogin goes
     * out, so listeners reacting to it can read both. If parsing fails, updateUserDetails throws
     * before the event is sent, and the new token stays stored.
     */
    public void processLoginEvent(rpcEventLogin eventLogin) {
        setAccessToken(eventLogin.getAccessToken());
        updateUserDetails(eventLogin);
        sendEvent(new kcEventLogin());
    }


    /**
     * Also receives login events from processLoginEvent, since rpcEventLogin is passed as an
     * rpcEventGetDetails. A JsonParsingException becomes an unchecked IllegalStateException, which
     * propagates out of onEvent.
     */
    private void updateUserDetails(rpcEventGetDetails event) {
        try {
            mUserDetails = event.getUserDetails();
        } catch (JsonParsingException e) {
            throw new IllegalStateException("Fatal error parsing user details");
        }
    }

    /**
     * Only network events are handled. Errors are checked before any type test, so a failed
     * response of any class becomes a kcEventError. The rpcEventLogin test must stay ahead of
     * rpcEventGetDetails: a login event is also a details event and would otherwise skip token
     * storage and kcEventLogin.
     */
    @Override
    public void onEvent(kcEvent event) {
        switch (event.getType()) {
            case kEventType_network:
                rpcEvent responseEvent = (rpcEvent) event;
                if (responseEvent.isError()) {
                    processErrorEvent(new kcEventError(responseEvent));
                } else if (event instanceof rpcEventLogin) {
                    processLoginEvent((rpcEventLogin) responseEvent);
                } else if (event instanceof rpcEventGetDetails) {
                    onUserDetailsUpdateResponse((rpcEventGetDetails) responseEvent);
                } else if (event instanceof rpcEventLogout) {
                    sendEvent(new kcEventLogout());
                } else if (event instanceof rpcEventGetVats) {
                    onVatUpdateResponse((rpcEventGetVats) responseEvent);
                }
                break;
        }
    }

    /**
     * The error is forwarded to listeners in every case, after any token clearing.
     */
    private void processErrorEvent(kcEventError errEvent) {
        if (ERROR_LOGIN == errEvent.getKind()) {
            // Login failed, so the stored access token is dropped
            clearAccessToken();
        }
        sendEvent(errEvent);
    }


    /**
     * Replaces the details, notifies this dispatcher's listeners, then posts DetailsUpdatedEvent
     * on the CoreState bus for subscribers outside the dispatcher.
     */
    private void onUserDetailsUpdateResponse(rpcEventGetDetails ev) {
        updateUserDetails(ev);
        sendEvent(new kcEventUpdateDetails());
        CoreState.getBus().post(new DetailsUpdatedEvent());
    }

    /**
     * Replaces only the VAT list inside the existing details, so details must already be loaded.
     * On a parse error the exception is logged and rethrown as IllegalStateException, and no
     * update events are sent.
     */
    private void onVatUpdateResponse(rpcEventGetVats ev) {
        try {
            mUserDetails.getData().setVatRates(ev.getVatRates());
        } catch (JsonParsingException e) {
            Log.e(e.toString());
            throw new IllegalStateException("Error parsing VAT rates");
        }
        sendEvent(new kcEventUpdateDetails());
        CoreState.getBus().post(new DetailsUpdatedEvent());
    }

    /**
     * Subscribes to the four response classes that onEvent handles, all under the same key, and
     * also registers the shelves model's listeners when it exists.
     */
    @Override
    public void registerListeners() {
        mRpcManager.addListener(mEventListenerKey, this, rpcEventLogin.class);
        mRpcManager.addListener(mEventListenerKey, this, rpcEventLogout.class);
        mRpcManager.addListener(mEventListenerKey, this, rpcEventGetDetails.class);
        mRpcManager.addListener(mEventListenerKey, this, rpcEventGetVats.class);
        if (mShelvesModel != null) {
            mShelvesModel.registerListeners();
        }
    }

    /**
     * Removes in one call every subscription made under this model's key.
     */
    @Override
    public void unRegisterListeners() {
        mRpcManager.rmvListener(mEventListenerKey);
        if (mShelvesModel != null) {
            mShelvesModel.unRegisterListeners();
        }
    }

    /**
     * Goes through APIInformation(), so when no holder exists it creates an empty one and returns
     * false.
     */
    public boolean isAffiliateTransaction() {
        return APIInformation().isApiInformationPopulated();
    }
}
