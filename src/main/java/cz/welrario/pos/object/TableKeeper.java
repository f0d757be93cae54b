/*
 * Wraps one ActiveAndroid model together with an integer count, and the is* checks tell by runtime
 * type whether that model is a table, a table category or a floor plan.
 */
package cz.welrario.pos.object;

import com.activeandroid.Model;

import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;

/**
 * Object used for keep table or table category or floor plans
 */
public class TableKeeper {

    private long id;
    private Model keeper;
    protected int count;

    public TableKeeper(Model keeper, int count) {
        this.setKeeper(keeper);
        this.setCount(count);
    }

    public Model getKeeper() {
        return keeper;
    }

    public void setKeeper(Model keeper) {
        this.keeper = keeper;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * instanceof is false for null, so when no keeper is set all three checks return false.
     */
    public boolean isTable() {
        return (getKeeper() instanceof Tables);
    }

    public boolean isTableCategory() {
        return (getKeeper() instanceof TableCategories);
    }

    public boolean isFloorPlan() {
        return (getKeeper() instanceof FloorPlans);
    }
}
