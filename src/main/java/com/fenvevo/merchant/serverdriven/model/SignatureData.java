/*
 * Holds the server-sent data for a card-payment signature screen: legal texts, merchant, amount,
 * card details, button labels, a screen type and a map of images. Setters store values as given.
 * Most getters return them unchanged, but getLegalText falls back to the long legal text,
 * getSubstringOfCardNumber cuts the tail of the card number, and getCardSchemeLogos reads a nested
 * map out of the images.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class SignatureData extends RefEntity implements Serializable {

    public static final String LOG_TAG = SignatureData.class.getSimpleName();

    public static final String SIGNATURE_SCREEN_TYPE = "signature_screen_type";

    private String mShortLegalText;
    /**
     * Returned by getLegalText when non-null; mLongLegalText has no getter and is read only as its
     * fallback.
     */
    private String mLegalText;
    private String mLongLegalText;
    private String mToBusiness;
    private String mAmount;
    private String mCardholderName;
    private String mCardSchemeLogo;
    private String mCardNumber;
    private String mPayButtonText;
    private String mCancelButtonText;
    private Type mType;
    /**
     * Untyped image data; only the "card_scheme_logo" entry is read, and it is expected to hold a
     * map of strings.
     */
    private Map<String, Object> mImages;

    public String getShortLegalText() {
        return mShortLegalText;
    }

    public void setShortLegalText(String shortLegalText) {
        mShortLegalText = shortLegalText;
    }

    public String getLegalText() {
        return mLegalText != null ? mLegalText : mLongLegalText;
    }

    public void setLegalText(String legalText) {
        mLegalText = legalText;
    }

    public void setLongLegalText(String text) {
        mLongLegalText = text;
    }

    public String getToBusiness() {
        return mToBusiness;
    }

    public void setToBusiness(String toBusiness) {
        mToBusiness = toBusiness;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public String getCardholderName() {
        return mCardholderName;
    }

    public void setCardholderName(String cardholderName) {
        mCardholderName = cardholderName;
    }

    public String getCardSchemeLogo() {
        return mCardSchemeLogo;
    }

    public void setCardSchemeLogo(String cardSchemeLogo) {
        mCardSchemeLogo = cardSchemeLogo;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public String getSubstringOfCardNumber(int length) {
        // Returns the last length characters: for "1234567890" with length 4 this is substring(6,
        // 10), "7890". mCardNumber must be set and length must lie between 0 and its length,
        // otherwise substring throws.
        return mCardNumber.substring(mCardNumber.length() - length, mCardNumber.length());
    }

    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
    }

    public String getPayButtonText() {
        return mPayButtonText;
    }

    public void setPayButtonText(String payButtonText) {
        mPayButtonText = payButtonText;
    }

    public String getCancelButtonText() {
        return mCancelButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        mCancelButtonText = cancelButtonText;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public void setType(String typeName) {
        // Locale.US keeps case mapping independent of the device language, so "signature_elv"
        // becomes SIGNATURE_ELV. A name matching no constant makes valueOf throw
        // IllegalArgumentException, and null throws NullPointerException.
        mType = Type.valueOf(typeName.toUpperCase(Locale.US));
    }

    public void setImages(Map<String, Object> images) {
        mImages = images;
    }

    public Map<String, String> getCardSchemeLogos() {
        //noinspection unchecked
        return mImages != null && mImages.containsKey("card_scheme_logo") ?
                (Map<String, String>) mImages.get("card_scheme_logo") : null;
    }

    @Override
    public String toString() {
        return "SignatureData{" + "mType=" + mType + ", mToBusiness='" + mToBusiness + '\'' +
                ", mAmount='" + mAmount + '\'' + ", mCardholderName='" + mCardholderName + '\'' +
                ", mCardSchemeLogo='" + mCardSchemeLogo + '\'' + ", mCardNumber='" + mCardNumber + '\'' +
                ", mLegalText='" + mLegalText + '\'' + ", mShortLegalText='" + mShortLegalText + '\'' +
                ", mLongLegalText='" + mLongLegalText + '\'' + ", mPayButtonText='" + mPayButtonText +
                '\'' + ", mCancelButtonText='" + mCancelButtonText + '\'' + ", mImages=" + mImages + '}';
    }

    public enum Type {
        SIGNATURE_CREDIT,
        SIGNATURE_ELV,
        SIGNATURE_ELV_LONG
    }

}
