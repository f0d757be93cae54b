/*
 * Grants permissions to employees: each row links one employee to one numeric permission code, so
 * an employee holding several permissions has several rows. The constants below are the codes
 * stored in authorization_id. They are not in numeric order and are compared against values
 * already saved, so changing a constant changes what existing rows grant.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "EmployeeAuthorization")
public class EmployeeAuthorization extends Model {

    @Deprecated
    public static final int STORE_EMPLOYEE             = 2;
    @Deprecated
    public static final int STORE_MANAGER              = 3;

    /**
     * Codes are grouped by area rather than by number, and each must stay distinct because
     * authorization_id holds only the number.
     */
    public static final int STORE_TRANSACTION          = 23;

    public static final int STORE_ALL_TRANSACTION      = 10;
    public static final int STORE_CANCEL_ORDER         = 11;
    public static final int STORE_RETURN_ORDER         = 20;

    public static final int STORE_STOCK                = 12;
    public static final int STORE_PREVIEW_STOCK        = 21;

    public static final int STORE_REPORT               = 22;

    public static final int STORE_EDIT_ITEMS           = 13;
    public static final int STORE_PAYMENTS             = 14;

    public static final int STORE_DISCOUNTS            = 15;

    public static final int STORE_SHIFTS               = 16;
    public static final int STORE_ALL_OVERVIEW         = 17;

    public static final int STORE_EXTENDED_SETTINGS    = 18;

    public static final int STORE_ITEM_MINUS           = 19;

    public static final int STORE_OPEN_DRAWER          = 25;

    public static final int STORE_PRICE_OVERRIDE       = 26;

    /**
     * Stored as a reference to an Employees row, and null until set.
     */
    @Column(name = "employee")
    protected Employees employee = null;

    @Column(name = "authorization_id")
    protected int authorization_id;

    public Employees getEmployee() {
        return employee;
    }

    public void setEmployee(Employees employee) {
        this.employee = employee;
    }

    public int getAuthorization_id() {
        return authorization_id;
    }

    public void setAuthorization_id(int authorization_id) {
        this.authorization_id = authorization_id;
    }
}
