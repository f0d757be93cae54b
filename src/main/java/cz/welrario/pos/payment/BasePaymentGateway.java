/*
 * Abstract base for payment gateways that keeps the activity and context passed at construction;
 * the payment field is left for subclasses to assign.
 */
package cz.welrario.pos.payment;

import android.app.Activity;
import android.content.Context;

import cz.welrario.pos.models.PaymentsInOrders;

public abstract class BasePaymentGateway implements PaymentGateway {

    protected Activity activity;
    protected Context context;
    protected PaymentsInOrders payment;

    public BasePaymentGateway(Activity activity, Context context) {
        this.context = context;
        this.activity = activity;
    }
}
