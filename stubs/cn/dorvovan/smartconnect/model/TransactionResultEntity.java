// Stand-in for the card-payment app's AIDL model, written from this project's caller (GpTomPay), with
// the called members only.
package cn.dorvovan.smartconnect.model;

/** Outcome of a transaction request (first version); the caller only logs it. */
public class TransactionResultEntity {
}
