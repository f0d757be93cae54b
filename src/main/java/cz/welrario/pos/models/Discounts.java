/*
 * Stores discount rules mirrored from the cloud and decides which one applies at the current
 * moment. Callers pick a discount through getValidDiscountForPayment for rules tied to one payment
 * type, or through getCurrentlyValidDiscount for rules with no payment restriction. Both start
 * from the rows returned by getAllActive and filter them with isValidNow. isValidNow reads one
 * Calendar instant and passes it through the date-range, weekday and time-of-day checks in that
 * order, and the first failing check rejects the discount. Schedule fields are stored as text and
 * parsed on every check, so a malformed value becomes a rejection or a default rather than an
 * exception.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "Discounts")
public class Discounts extends Model {

    /**
     * The cloud id is unique and conflicts resolve by REPLACE, so saving a row whose cloud id
     * already exists replaces the stored row instead of adding a second one.
     */
    @Column(name = "cloud_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "value")
    private double value;

    @Column(name = "is_active")
    private boolean is_active;

    @Column(name = "schedule_days")
    private String schedule_days; // comma-separated days (Mon=1, Sun=7)

    @Column(name = "schedule_time_from")
    private String schedule_time_from; // "HH:mm"

    @Column(name = "schedule_time_to")
    private String schedule_time_to; // "HH:mm"

    @Column(name = "valid_from")
    private String valid_from; // "yyyy-MM-dd" or null

    @Column(name = "valid_to")
    private String valid_to; // "yyyy-MM-dd" or null

    /**
     * A null payment id means the discount is not tied to a payment type, and this null case is
     * what separates the two selection methods below.
     */
    @Column(name = "payment_id")
    private Long payment_id;

    /**
     * New rows start unsynced.
     */
    @Column(name = "synced")
    private boolean synced = false;

    // Getters and Setters
    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public boolean isIs_active() {
        return is_active;
    }

    public void setIs_active(boolean is_active) {
        this.is_active = is_active;
    }

    public String getSchedule_days() {
        return schedule_days;
    }

    public void setSchedule_days(String schedule_days) {
        this.schedule_days = schedule_days;
    }

    public String getSchedule_time_from() {
        return schedule_time_from;
    }

    public void setSchedule_time_from(String schedule_time_from) {
        this.schedule_time_from = schedule_time_from;
    }

    public String getSchedule_time_to() {
        return schedule_time_to;
    }

    public void setSchedule_time_to(String schedule_time_to) {
        this.schedule_time_to = schedule_time_to;
    }

    public String getValid_from() {
        return valid_from;
    }

    public void setValid_from(String valid_from) {
        this.valid_from = valid_from;
    }

    public String getValid_to() {
        return valid_to;
    }

    public void setValid_to(String valid_to) {
        this.valid_to = valid_to;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public Long getPayment_id() {
        return payment_id;
    }

    public void setPayment_id(Long payment_id) {
        this.payment_id = payment_id;
    }

    /**
     * Check if this discount applies to a specific payment type.
     * Returns true if the discount has no payment_id (valid for all payment types)
     * or if the payment_id matches the given payment type id.
     */
    public boolean matchesPayment(Long paymentTypeId) {
        // Example: with payment_id 4, an argument of 4 returns true, while 5 or null returns
        // false; with payment_id null, every argument, including null, returns true.
        if (payment_id == null) return true; // No payment restriction
        return paymentTypeId != null && payment_id.equals(paymentTypeId);
    }

    // Static query methods

    public static List<Discounts> getAllActive() {
        // Filters on the stored active flag only; date, weekday and time limits are left to
        // isValidNow.
        return new Select()
                .from(Discounts.class)
                .where("is_active = ?", true)
                .execute();
    }

    public static List<Discounts> getAll() {
        return new Select()
                .from(Discounts.class)
                .execute();
    }

    public static Discounts findByCloudId(long cloudId) {
        return new Select()
                .from(Discounts.class)
                .where("cloud_id = ?", cloudId)
                .executeSingle();
    }

    /**
     * Get the valid discount restricted to a specific payment type at the current time.
     * If multiple discounts are valid, returns the one with the highest value (with lowest cloud id as tiebreaker).
     */
    public static Discounts getValidDiscountForPayment(long paymentTypeId) {
        // Unlike matchesPayment, this skips unrestricted discounts, so it returns only a discount
        // bound to exactly this payment type, or null when none is valid now.
        List<Discounts> allActive = getAllActive();

        Discounts bestDiscount = null;
        for (Discounts d : allActive) {
            // If discount has payment_id restriction, it must match the selected payment
            if (d.getPayment_id() != null && d.getPayment_id() == paymentTypeId && d.isValidNow()) {
                // The higher value wins, and equal values fall to the lower cloud id, so the
                // result does not depend on query order. Example: values 10 (cloud 5), 10 (cloud
                // 3) and 8 (cloud 1) yield the cloud 3 row.
                if (bestDiscount == null || d.getValue() > bestDiscount.getValue() || (d.getValue() == bestDiscount.getValue() && d.getCloud_id() < bestDiscount.getCloud_id())) {
                    bestDiscount = d;
                }
            }
        }
        return bestDiscount;
    }

    /**
     * Get the currently valid discount for the order (with no payment_id restriction).
     * Returns the first discount that has no payment_id and is valid now.
     */
    public static Discounts getCurrentlyValidDiscount() {
        // Returns the first valid unrestricted discount in query order without ranking by value,
        // so with several valid candidates the choice follows the order in which the rows come
        // back.
        List<Discounts> allActive = getAllActive();

        for (Discounts d : allActive) {
            // Only consider discounts without payment_id restriction
            if (d.getPayment_id() == null && d.isValidNow()) {
                return d;
            }
        }
        return null;
    }

    /**
     * Check if this discount is valid right now based on schedule
     */
    public boolean isValidNow() {
        // Repeats the active check so the method also holds for instances not loaded through
        // getAllActive.
        if (!is_active) return false;

        // The instant is read once and shared by all three checks, so one call cannot mix the date
        // of one moment with the time of another.
        Calendar now = Calendar.getInstance();

        // Check date range
        if (!isWithinDateRange(now)) return false;

        // Check day of week
        if (!isValidDay(now)) return false;

        // Check time of day
        if (!isWithinTimeRange(now)) return false;

        return true;
    }

    private boolean isWithinDateRange(Calendar now) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            if (valid_from != null && !valid_from.isEmpty()) {
                // A parse failure on either bound jumps to the catch and rejects the discount.
                Date fromDate = sdf.parse(valid_from);
                Calendar fromCal = Calendar.getInstance();
                fromCal.setTime(fromDate);
                // The start bound is moved to 00:00:00 of its day, so the whole valid_from day
                // counts as valid.
                fromCal.set(Calendar.HOUR_OF_DAY, 0);
                fromCal.set(Calendar.MINUTE, 0);
                fromCal.set(Calendar.SECOND, 0);
                if (now.before(fromCal)) return false;
            }

            if (valid_to != null && !valid_to.isEmpty()) {
                Date toDate = sdf.parse(valid_to);
                Calendar toCal = Calendar.getInstance();
                toCal.setTime(toDate);
                // The end bound is moved to 23:59:59 of its day, so 23:30 on the valid_to day is
                // still accepted.
                toCal.set(Calendar.HOUR_OF_DAY, 23);
                toCal.set(Calendar.MINUTE, 59);
                toCal.set(Calendar.SECOND, 59);
                if (now.after(toCal)) return false;
            }
            return true;
        } catch (ParseException e) {
            // An unparseable date makes the discount invalid rather than unlimited, whereas a null
            // or empty bound leaves that side open.
            return false;
        }
    }

    private boolean isValidDay(Calendar now) {
        // With no day list, every day of the week qualifies.
        if (schedule_days == null || schedule_days.isEmpty()) return true;

        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 through Saturday as 7, and this remaps to Monday 1 through
        // Sunday 7 to match schedule_days. Example: Monday gives 2 − 1 = 1, Saturday gives 7 − 1 =
        // 6, and Sunday gives 7.
        int isoDay = (dayOfWeek == Calendar.SUNDAY) ? 7 : dayOfWeek - 1;

        String[] days = schedule_days.split(",");
        for (String day : days) {
            try {
                // Entries are trimmed, so "1, 3, 5" matches the same days as "1,3,5"; if no entry
                // matches or parses, the day check rejects the discount.
                if (Integer.parseInt(day.trim()) == isoDay) return true;
            } catch (NumberFormatException e) {
                // skip entries that are not numbers
            }
        }
        return false;
    }

    private boolean isWithinTimeRange(Calendar now) {
        // With neither bound set the time check passes; with only one bound set, the other side
        // stays open.
        if ((schedule_time_from == null || schedule_time_from.isEmpty()) &&
                (schedule_time_to == null || schedule_time_to.isEmpty())) {
            return true;
        }

        // Minutes since midnight, with seconds dropped. Example: 14:35 gives 14 × 60 + 35 = 875.
        // Both bounds are inclusive, so "09:00" to "17:00" admits 540 through 1020.
        int currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        if (schedule_time_from != null && !schedule_time_from.isEmpty()) {
            int fromMinutes = parseTimeToMinutes(schedule_time_from);
            if (currentMinutes < fromMinutes) return false;
        }

        if (schedule_time_to != null && !schedule_time_to.isEmpty()) {
            int toMinutes = parseTimeToMinutes(schedule_time_to);
            if (currentMinutes > toMinutes) return false;
        }

        return true;
    }

    /**
     * Converts "HH:mm" text to minutes since midnight; any text after a second colon is ignored.
     */
    private int parseTimeToMinutes(String time) {
        try {
            String[] parts = time.split(":");
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            return hours * 60 + minutes;
        } catch (Exception e) {
            // Any parse failure, such as a missing colon or a non-numeric part, yields 0. As a
            // from bound, 0 is always passed; as a to bound, it admits only the minute 00:00.
            return 0;
        }
    }

    public static void deleteAll() {
        // Loads every row into memory, inactive ones included, and then deletes them one at a
        // time.
        for (Discounts d : getAll()) {
            d.delete();
        }
    }
}
