/*
 * Maps one register shift to a database row through ActiveAndroid. It records who opened and
 * closed the shift, the cash amounts at opening and closing, start and end times, the cloud and
 * register ids, and the needSync, local and locked flags. Every method is a plain accessor, so
 * keeping these values consistent is left to callers.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Shifts")
public class Shifts extends Model {
    /**
     * Both employee references stay null until set, so readers of getEmployee_open or
     * getEmployee_close must handle null.
     */
    @Column(name = "employee_open")
    private Employees employee_open = null;

    @Column(name = "employee_close")
    private Employees employee_close = null;

    @Column(name = "amountOnOpen")
    private Double amountOnOpen;

    @Column(name = "amountOnClose")
    private Double amountOnClose;

    /**
     * A boxed Long that starts at 0L, while register_id below starts at null. Unboxing
     * getRegister_id() into a long before it is set throws NullPointerException.
     */
    @Column(name = "cloudId")
    private Long cloudId = 0L;

    @Column(name = "need_sync")
    private boolean needSync = false;

    @Column(name = "local")
    private boolean local = false;

    @Column(name = "register_id")
    private Long register_id = null;

    @Column(name = "locked")
    private boolean locked = false;


    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isNeedSync() {
        return needSync;
    }

    public void setNeedSync(boolean needSync) {
        this.needSync = needSync;
    }

    /**
     * Declared below the methods but still mapped as columns; both times stay 0 until set.
     */
    @Column(name = "startTime")
    private long startTime = 0;

    @Column(name = "endTime")
    private long endTime = 0;


    public Shifts() {
        super();
    }

    public Double getAmountOnClose() {
        return amountOnClose;
    }

    public void setAmountOnClose(Double amountOnClose) {
        this.amountOnClose = amountOnClose;
    }

    public Double getAmountOnOpen() {
        return amountOnOpen;
    }

    public void setAmountOnOpen(Double amountOnOpen) {
        this.amountOnOpen = amountOnOpen;

    }

    public Employees getEmployee_close() {
        return employee_close;
    }

    public void setEmployee_close(Employees employee_close) {
        this.employee_close = employee_close;
    }

    public Employees getEmployee_open() {
        return employee_open;
    }

    public void setEmployee_open(Employees employee_open) {
        this.employee_open = employee_open;
    }

    public Long getCloudId() {
        return cloudId;
    }

    public void setCloudId(Long cloudId) {
        this.cloudId = cloudId;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isLocal() {
        return local;
    }

    public Long getRegister_id() {
        return register_id;
    }

    public void setRegister_id(Long register_id) {
        this.register_id = register_id;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
