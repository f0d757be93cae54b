/*
 * Holds one section of a floor plan as synced from the cloud, with its display order, label,
 * activation flag and color. The plan is linked only by its cloud id, and getFloorPlan resolves
 * that link with a fresh query on each call. getColorInt turns the stored color text into an
 * Android color int for drawing.
 */
package cz.welrario.pos.models;

import android.graphics.Color;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "FloorSections")
public class FloorSections extends Model {

    /**
     * A repeated cloud id replaces the existing row on save rather than adding another one.
     */
    @Column(name = "cloud_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private long cloud_id;

    /**
     * Holds the plan's cloud id, not its local row id.
     */
    @Column(name = "floor_plan_id")
    private long floor_plan_id;

    @Column(name = "name")
    private String name;

    @Column(name = "label")
    private String label;

    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "background_color")
    private String background_color;

    @Column(name = "activated")
    private boolean activated;

    public long getCloud_id() { return cloud_id; }
    public void setCloud_id(long cloud_id) { this.cloud_id = cloud_id; }

    public long getFloor_plan_id() { return floor_plan_id; }
    public void setFloor_plan_id(long floor_plan_id) { this.floor_plan_id = floor_plan_id; }

    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public int getOrdinal_number() { return ordinal_number; }
    public void setOrdinal_number(int ordinal_number) { this.ordinal_number = ordinal_number; }

    public String getBackground_color() { return background_color; }
    public void setBackground_color(String background_color) { this.background_color = background_color; }

    public boolean isActivated() { return activated; }
    public void setActivated(boolean activated) { this.activated = activated; }

    /**
     * Any exception from parsing, whether caused by null, empty or malformed text, falls back to
     * the fixed color "#E5E5E5", so callers always receive a usable color int.
     */
    public int getColorInt() {
        try {
            return Color.parseColor(background_color);
        } catch (Exception e) {
            return Color.parseColor("#E5E5E5");
        }
    }

    public FloorPlans getFloorPlan() {
        // Matches floor_plan_id against FloorPlans.cloud_id, and each call runs a new database
        // query.
        return new Select()
                .from(FloorPlans.class)
                .where("cloud_id = ?", floor_plan_id)
                .executeSingle();
    }
}
