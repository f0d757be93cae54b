/*
 * An ActiveAndroid row for one till employee, holding identity, login data and permission flags.
 * getGroup reduces the single manager flag to the numeric group used elsewhere. getName returns
 * the full name, so any code that lists Model names shows the person as "first last".
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A till employee, logged in by pin. Store managers form group 1, which may give discounts and
 * cancel without a manager pin; everyone else is group 0.
 */
@Table(name = "Employees")
public class Employees extends Model {

    @Column(name = "cloudId")
    private long cloudId;

    @Column(name = "firstname")
    private String firstname;

    @Column(name = "surname")
    private String surname;

    @Column(name = "barcode")
    private String barcode;

    /**
     * The token is stored exactly as given and is not checked or derived here.
     */
    @Column(name = "token")
    private String token;

    /**
     * The pin is held as an int, so a pin entered as 0123 is stored as 123, and two pins that
     * differ only in leading zeros are the same value.
     */
    @Column(name = "pin")
    private int pin;

    /**
     * This is the only input to getGroup; the backoffice and admin flags below have no effect on
     * the group.
     */
    @Column(name = "manager")
    private boolean manager;

    @Column(name = "backoffice_manager")
    private boolean backoffice_manager;

    @Column(name = "backoffice_warehouse")
    private boolean backoffice_warehouse;

    @Column(name = "admin")
    private boolean admin;

    @Column(name = "active")
    private boolean active;

    @Column(name = "need_changelog")
    private boolean need_changelog;

    @Column(name = "need_time_clock")
    private boolean need_time_clock;

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * First name and surname, e.g. "Jana Nováková".
     */
    public String getFullname() {
        // Plain concatenation: a null surname gives "Jana null", and an empty surname leaves a
        // trailing space.
        return firstname + " " + surname;
    }

    @Override
    public String getName() {
        return getFullname();
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    public int getGroup() {
        // A manager flag of true gives 1 and false gives 0; there is no other value.
        return manager ? 1 : 0;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }

    public boolean isBackoffice_manager() {
        return backoffice_manager;
    }

    public void setBackofficeManager(boolean backoffice_manager) {
        this.backoffice_manager = backoffice_manager;
    }

    public boolean isBackoffice_warehouse() {
        return backoffice_warehouse;
    }

    public void setBackofficeWarehouse(boolean backoffice_warehouse) {
        this.backoffice_warehouse = backoffice_warehouse;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setNeedChangelog(boolean need_changelog) {
        this.need_changelog = need_changelog;
    }

    public boolean isNeedTimeClock() {
        return need_time_clock;
    }

    public void setNeedTimeClock(boolean need_time_clock) {
        this.need_time_clock = need_time_clock;
    }
}
