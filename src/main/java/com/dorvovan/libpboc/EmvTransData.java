/*
 * A plain data holder for one transaction's parameters as handed to an EMV/PBOC kernel: process
 * type, amounts, date and time, merchant and terminal identifiers, and a set of single-byte
 * feature switches. It has no behaviour, and every field is public and mutable. Array fields are
 * never allocated here and start as null, so the caller must create each one in the format its
 * comment gives before use. Byte flags without an initializer start at 0, which is the "not
 * support" / "not force" value where the comment defines 00.
 */
package com.dorvovan.libpboc;

public class EmvTransData {

    /**
     * Values for procType. Only these five codes are declared; the field itself is a byte, so
     * nothing here rejects other values.
     */
    public final static int PROC_TYPE_FULL = 0;            /**< full-process transaction */
    public final static int PROC_TYPE_SIMPLE = 1;        /**< simple-process transaction */
    public final static int PROC_TYPE_QPASS = 2;        /**< quick-pass transaction */
    public final static int PROC_TYPE_EC_QUERY = 3;        /**< ec balance query transaction */
    public final static int PROC_TYPE_READLOG = 4;        /**< read log */


    /**
     * Read together with cashbackAmt: the cashback amount counts only while this value is below
     * 0x10.
     */
    public byte b9C; /**< transaction type @ref Transaction Type */
    public byte procType;                /**< process type: PROC_TYPE_XXX */
    /**
     * Twelve BCD digits fit in six bytes, two digits per byte, so an amount such as 000000001234
     * is stored as 00 00 00 00 12 34.
     */
    public byte[] transAmt; /**< transaction amount. (bcd format, %12d) */
    public byte channelType;            /**< channel type @ref Channel Type */
    public byte[] countryCode; /**< country code. (bcd format, %4d) */
    public byte[] currencyCode; /**< currency code (bcd format, %4d) */
    public byte[] transDate; /**< transaction date. (bcd format, YYMMDD) */
    public byte[] transTime; /**< transaction time. (bcd format, HHMMSS) */
    public byte[] cashbackAmt; /**< cashback amount, valid only when 'b9C' < 0x10. (bcd format, %12d) */
    public byte[] merId; /**< merchant id, ascii format, '\0'-terminated */
    public byte[] termId; /**< terminal id, ascii format, '\0'-terminated */
    public byte[] merName;   /**< merchant name, ascii format, '\0'-terminated */
    public byte[] traceNo; /**< trace number, bcd format */
    public byte algType; /**< QDOL algorithm type */

    /**
     * Unlike the flags below it, these five carry explicit defaults. Only ucDpasVersion starts
     * enabled (1); the other four start at 0.
     */
    public byte ucDpasVersion = 1; /**,<enable dynamic play AID list */
    public byte ucSupportCtDataStorage = 0; /**,<enable card data storarge  */
    public byte ucEmvContactSetConfig = 0; /**,< enable EMV config for contact, CVM of 56/9F34 and default TACs  */
    public byte ucEmvContactSetTerminalDecisionForGAC = 0; /**,< specify the terminal decision for first GENERATE AC  */
    public byte isCpaceKernelTriggerPinEnter = 0; /**,< enable trigger cpace kernel to capture pin   */


    public byte isSupportEC;            /**< is support EC. 01: support, 00:not support */
    public byte isForceOnline;        /**< is force online transaction. 01: force, 00: not force */
    public byte isQpbocForceOnline;    /**< is force online transaction for qpboc. 01: force, 00: not force */
    public byte isSupportCDCVM;        /**< is support CDCVM CVM method. 01: support, 00: not support */
    public byte isSupportQpassFreePwd;  /**< support for qpass shanghai */
    public byte supportQpassTypes;      /**< support specific type of card */
    public byte[] visaContactNoCvmLimit;     /**< Visa contact module, no need CVM limit, default:0000000000FF (bcd format, %12d) */
    public byte[] masterContactNoCvmLimit;   /**< Master contact module, no need CVM limit, default:0000000000FF (bcd format, %12d) */
    /**
     * These two flags use a third state, 0xFF, for "not set", so a stored 0 means "not support"
     * and not "left unset".
     */
    public byte isSupportVisaContactQPS;   /**< support for Visa contact quick pass module, 0xFF:not set, 01:support, 00:not support */
    public byte isSupportMasterContactQPS; /**< support for Master contact quick pass module, 0xFF:not set, 01:support, 00:not support */
    public byte isDefaultEC; /**< support for check EC when only one application, O9 */
    public byte isQpbocForGlobal; /**< O9 support EC do not check pin when CVMResult is C020 for global */
    public byte isPaywaveCashPassProcessRestrict; /**< Paywave limit check, default is support  */
    public byte isPaywaveCashBackPassProcessRestrict; /**< Paywave limit check, default is support  */
    public byte isContactlessSupportSelectApp = 0; /**< select 2PAY when pay3/paywave appList are all exsit, default (0x00, select 2PAY) */
    public byte isTransitFlag;   /**< HongKong  transport industry usage */
    public byte isExpressPaySeePhoneTapCardAgain; /**< add for ExPressPay : see phone tap card again:0(does not support to display), 1(support to display) */
}
