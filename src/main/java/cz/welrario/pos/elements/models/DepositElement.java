/*
 * ActiveAndroid row for one line of a Deposit: the Element involved, its amount, a note and a
 * last_update time. Deposit.getDepositElement finds these rows by the id stored in the deposit
 * column.
 */
package cz.welrario.pos.elements.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DepositElement")
public class DepositElement extends Model {
    
    /**
     * Stored as the referenced Deposit's id; this is the column matched by "deposit = ?" in
     * Deposit.getDepositElement.
     */
    @Column( name = "deposit")
    protected Deposit deposit;

    @Column(name = "element")
    protected Element element;

    @Column(name = "amount")
    protected double amount;

    @Column(name = "note")
    protected String note;

    @Column(name = "last_update")
    private long last_update;

    public Deposit getDeposit() {
        return deposit;
    }

    public void setDeposit(Deposit deposit) {
        this.deposit = deposit;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getLast_update() {
        return last_update;
    }

    public void setLast_update(long last_update) {
        this.last_update = last_update;
    }

}
