/*
 * Immutable pair of an int payment type and a received amount, both fixed at construction since
 * there are no setters.
 */
package cz.welrario.pos.models;

public class payments {
    private int type;
    private double receivedAmount;

    public payments(int type, double receivedAmount) {
        this.type = type;
        this.receivedAmount = receivedAmount;
    }


    public int getType() {
        return type;
    }


    public double getReceivedAmount() {
        return receivedAmount;
    }

}
