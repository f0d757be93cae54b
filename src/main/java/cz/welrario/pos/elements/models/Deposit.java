/*
 * ActiveAndroid record of a deposit, stored in the Deposit table with its employee, note, type,
 * status and change time. Its lines are DepositElement rows that point back to it through their
 * deposit column. syncWithBackoffice sends the record through Base.depositSendToBo when the
 * device, the auto-send preference and the back office are all online, and raises
 * BackofficeException otherwise. The locked flag stops a second send from starting while one is in
 * progress on the same instance.
 */
package cz.welrario.pos.elements.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.OrderException;

import java.util.List;

@Table(name = "Deposit")
public class Deposit extends Model {

    @Column( name = "employee")
    private Employees employee = null;

    @Column(name = "note")
    private String note;

    @Column( name = "cloud_id")
    protected int cloud_id;

    @Column( name = "need_send_to_bo")
    private Boolean need_send_to_bo = false;

    @Column(name = "deposit_type")
    private int deposit_type;

    @Column( name = "status")
    private int status;

    @Column( name = "date_of_last_changed")
    private long date_of_last_changed;

    private boolean locked;

    public int getCloudId() {
        return cloud_id;
    }

    public void setCloudId(int cloud_id) {
        this.cloud_id = cloud_id;
    }

    public Employees getEmployee() {
        return employee;
    }

    public void setEmployee(Employees employee) {
        this.employee = employee;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Boolean getNeedSendToBo() {
        return this.need_send_to_bo;
    }

    public void setNeedSendToBo(Boolean _needsend) {
        this.need_send_to_bo = _needsend;
    }

    public int getDepositType() {
        return deposit_type;
    }

    public void setDepositType(int deposit_type) {
        this.deposit_type = deposit_type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * A locked instance returns at once without sending or throwing. ctx must be the MyApplication
     * instance, since it is cast to that type.
     */
    public void syncWithBackoffice(Context ctx, Base base) throws OrderException, BackofficeException {
        if (! this.isLocked()) {
            setLocked(true);
            // Saving before and after the send writes the record's columns; the lock itself lives
            // only in memory.
            save();

            if (base.isOnline() && base.iscPref_auto_send_to_bo() && ((MyApplication) ctx).isBackoffice_online(null, "")) {
                // If this call throws, the exception leaves the method before the unlock below, so
                // this instance stays locked.
                base.depositSendToBo(this);

                setLocked(false);
                save();
            } else {
                setLocked(false);
                save();
                // The lock is released and saved before throwing, so a later call can try again.
                throw new BackofficeException();
            }

        }
    }

    /**
     * Runs the getDepositElement query and counts its rows, so each call hits the database.
     */
    public int getCountOfElement() {
        return this.getDepositElement().size();
    }

    public List<DepositElement> getDepositElement() {
        return new Select().from(DepositElement.class).where("deposit = ?", this.getId()).execute();
    }

    public long getDateOfLastChanged() {
        return this.date_of_last_changed;
    }

    public void setDateOfLastChanged(long date_of_last_changed) {
        this.date_of_last_changed = date_of_last_changed;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

}
