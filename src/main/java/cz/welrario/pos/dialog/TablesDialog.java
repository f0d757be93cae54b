/*
 * Lets the user pick a table, drilling down from floor plans or table categories, and shows each
 * choice in a grid with a count: free tables for a group, order count for a table. Each
 * constructor decides whether floor plans or categories drive the lookup, then calls loadTables to
 * fill tablesKeeper and set type, then init to configure the inherited MaterialDialog builder.
 * init reads type, so that order is required. Grid taps reach onItemClicked through
 * TableGridViewAdapter, which calls the listener according to the kind of object tapped and
 * dismisses.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.TableGridViewAdapter;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.object.TableKeeper;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the context, materialDialog builder and dialog fields inherited from CustomDialog, and acts
 * as the grid adapter's tap listener.
 */
public class TablesDialog extends CustomDialog implements TableGridViewAdapter.TableGridViewInterface {

    /**
     * loadTables sets this to "categories" when a list of groups is shown and to "tables"
     * otherwise; init uses it to choose a single column for groups.
     */
    protected String type = "categories";
    protected List<Tables> tables;
    protected List<TableCategories> tablesCategories;
    protected List<FloorPlans> floorPlans;
    protected FloorPlans floorPlan;
    protected TableCategories tableCategory;
    protected boolean useFloorPlans = false;
    protected boolean afterChooseSave;
    /**
     * Grid contents: each TableKeeper wraps a floor plan, category or table with its count, or
     * holds null with 0 as a placeholder cell that reports a null category when tapped.
     */
    protected ArrayList<TableKeeper> tablesKeeper = new ArrayList<>();
    protected GridView gridviewItems;
    protected TableGridViewAdapter tableGridviewAdapterItems;
    protected Base base;
    protected TablesDialogInterface onEventListner;
    protected LoadingDialog pDialog;

    public interface TablesDialogInterface {
        void onTableCategoryDialogClicked(TableCategories tableCategories, boolean afterChooseSave);

        void onTableDialogClicked(Tables tables, boolean afterChooseSave);

        void onFloorPlanDialogClicked(FloorPlans floorPlans, boolean afterChooseSave);

        void setNameOfOrder(Tables table);
    }

    // Constructor for selecting FLOOR PLAN
    public TablesDialog(Context context, Base base, FloorPlans floorPlan, boolean afterChooseSave) {
        super(context);
        this.base = base;
        this.floorPlan = floorPlan;
        // Must be set before loadTables, which branches on it.
        this.useFloorPlans = true;
        this.afterChooseSave = afterChooseSave;
        // loadTables runs before init because init chooses the grid columns from type.
        loadTables();
        pDialog = new LoadingDialog(context);

        init();
    }

    // Constructor for selecting CATEGORY
    public TablesDialog(Context context, Base base, TableCategories tableCategory, boolean afterChooseSave) {
        super(context);
        this.base = base;
        this.tableCategory = tableCategory;
        this.useFloorPlans = false;
        this.afterChooseSave = afterChooseSave;
        loadTables();
        pDialog = new LoadingDialog(context);

        init();
    }

    public void setOnEventListner(TablesDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * With no chosen group and more than one active group, lists the groups with free-table counts
     * and stops. With exactly one active group, loads its tables directly. With a chosen group,
     * lists its tables after a null placeholder. An empty group list returns with nothing loaded.
     */
    protected void loadTables() {
        tablesKeeper = new ArrayList<>();

        if (useFloorPlans) {
            // Loading tables by floor plan
            if (floorPlan == null) {
                floorPlans = new Select().from(FloorPlans.class)
                        .where("activated=?", true)
                        .execute();

                if (floorPlans.isEmpty()) {
                    return;
                }

                if (floorPlans.size() > 1) {
                    // Loop all floor plans and set them to tablesKeeper with how many free places there are
                    for (FloorPlans item: floorPlans) {
                        // Occupied tables are those joined to any order whose status is 2, 6, 7 or
                        // 8, grouped so each table counts once; free = all tables of the plan,
                        // activated or not, minus occupied. Example: 10 tables with 3 occupied
                        // gives 7.
                        List<Tables> occupiedTables = new Select().from(Tables.class).as("t").leftJoin(Orders.class).as("o")
                                .on("t.id=o.tables")
                                .where("o.status IN (6,2, 7, 8)")
                                .where("t.floor_plan_id=?", item.getCloud_id())
                                .groupBy("t.id")
                                .execute();
                        List<Tables> freeTables = new Select().from(Tables.class)
                                .where("floor_plan_id=?", item.getCloud_id())
                                .execute();

                        int countFreeTables = 0;
                        if (freeTables != null) {
                            countFreeTables = freeTables.size();
                        }

                        if (occupiedTables != null) {
                            countFreeTables = countFreeTables - occupiedTables.size();
                        }

                        tablesKeeper.add(new TableKeeper(item, countFreeTables));
                    }
                    type = "categories";
                    return;
                }

                // A single active floor plan is not offered as a choice; its activated tables are
                // loaded at once.
                tables = new Select().from(Tables.class)
                        .where("activated=?", true)
                        .where("floor_plan_id=?", floorPlans.get(0).getCloud_id())
                        .execute();
            } else {
                tables = new Select().from(Tables.class)
                        .where("activated=?", true)
                        .where("floor_plan_id=?", floorPlan.getCloud_id())
                        .execute();

                // Placeholder first cell; tapping it reports a null category to the listener.
                tablesKeeper.add(new TableKeeper(null, 0));
            }
        } else {
            if (tableCategory == null) {
                tablesCategories = new Select().from(TableCategories.class)
                        .where("activated=?", true)
                        .orderBy("ordinal_number ASC")
                        .execute();

                if (tablesCategories.isEmpty()) {
                    return;
                }

                if (tablesCategories.size() > 1) {
                    // Loop all categories and set them to tablesKeeper with how many free places there are
                    for (TableCategories item: tablesCategories) {
                        // Same counting as for floor plans, keyed by the category's local id
                        // instead of a cloud id.
                        List<Tables> occupiedTables = new Select().from(Tables.class).as("t").leftJoin(Orders.class).as("o")
                                .on("t.id=o.tables")
                                .where("o.status IN (6,2, 7, 8)")
                                .where("t.category=?", item.getId())
                                .groupBy("t.id")
                                .execute();
                        List<Tables> freeTables = new Select().from(Tables.class)
                                .where("category=?", item.getId())
                                .execute();

                        int countFreeTables = 0;
                        if (freeTables != null) {
                            countFreeTables = freeTables.size();
                        }

                        if (occupiedTables != null) {
                            countFreeTables = countFreeTables - occupiedTables.size();
                        }

                        tablesKeeper.add(new TableKeeper(item, countFreeTables));
                    }
                    type = "categories";
                    return;
                }

                tables = new Select().from(Tables.class)
                        .where("activated=?", true)
                        .where("category=?", tablesCategories.get(0).getId())
                        .orderBy("ordinal_number ASC")
                        .execute();
            } else {
                tables = new Select().from(Tables.class)
                        .where("activated=?", true)
                        .where("category=?", tableCategory.getId())
                        .orderBy("ordinal_number ASC")
                        .execute();

                tablesKeeper.add(new TableKeeper(null, 0));
            }
        }

        // Loop all tables and set them to tablesKeeper with their count of open orders
        if (tables != null) {
            for (Tables item: tables) {
                // One query per table; the cell shows how many of its orders are in status 2, 6, 7
                // or 8.
                List<Orders> tableUse = new Select().from(Orders.class)
                        .where("status IN (6,2, 7, 8)")
                        .where("tables=?", item.getId())
                        .execute();

                tablesKeeper.add(new TableKeeper(item, tableUse.size()));
            }
        }
        // Set whenever tables were loaded, even if the list came back empty.
        type = "tables";

    }

    /**
     * Shows from the builder prepared in init and stores the result in dialog, which onItemClicked
     * later dismisses.
     */
    @Override
    public MaterialDialog show() {

        dialog = materialDialog.show();
        dialog.getWindow().setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.white));
        return dialog;
    }

    protected void init() {
        // Back reports a null category only when this dialog was opened for a specific category,
        // then closes.
        this.materialDialog.customView(R.layout.dialog_select_table, true)
                .neutralText(context.getResources().getString(R.string.Back))
                .autoDismiss(true)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (tableCategory != null) {
                            onEventListner.onTableCategoryDialogClicked(null, afterChooseSave);
                        }
                        dialog.dismiss();
                    }
                });

        // The extra button appears only when choosing right after saving, and it passes null to
        // setNameOfOrder.
        if (afterChooseSave) {
            this.materialDialog.positiveText(context.getResources().getString(R.string.WithoutBond))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            onEventListner.setNameOfOrder(null);
                            dialog.dismiss();
                        }
                    });
        }

        MaterialDialog dialog = this.materialDialog.build();
        // Keeps the soft keyboard hidden while this dialog is up.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = dialog.getCustomView();
        gridviewItems = view.findViewById(R.id.table_list);

        // Two columns on phones and four otherwise, then overridden to one column when groups are
        // listed.
        if (this.context.getResources().getBoolean(R.bool.is_phone)) {
            gridviewItems.setNumColumns(2);
        } else {
            gridviewItems.setNumColumns(4);
        }

        if (Objects.equals(type, "categories")) {
            gridviewItems.setNumColumns(1);
        }

        tableGridviewAdapterItems = new TableGridViewAdapter(this.context, R.layout.dialog_grid_table, tablesKeeper, base);
        // Taps handled by the adapter go to onItemClicked; the grid's own item click below only
        // dismisses the dialog built in this method.
        tableGridviewAdapterItems.setOnItemClickListner(this);
        tableGridviewAdapterItems.notifyDataSetChanged();

        gridviewItems.setAdapter(tableGridviewAdapterItems);
        gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Chooses a listener call by what the tapped entry holds: null reports a null category, then a
     * category, a floor plan, or otherwise a table. Every branch dismisses the shown dialog.
     */
    @Override
    public void onItemClicked(TableKeeper tableKeeper) {
        if (tableKeeper.getKeeper() == null) {
            this.onEventListner.onTableCategoryDialogClicked(null, afterChooseSave);
            this.dialog.dismiss();
        } else {
            if (tableKeeper.getKeeper() instanceof TableCategories) {
                this.onEventListner.onTableCategoryDialogClicked((TableCategories) tableKeeper.getKeeper(), afterChooseSave);
                this.dialog.dismiss();
            } else if (tableKeeper.getKeeper() instanceof FloorPlans) {
                this.onEventListner.onFloorPlanDialogClicked((FloorPlans) tableKeeper.getKeeper(), afterChooseSave);
                this.dialog.dismiss();
            } else {
                this.onEventListner.onTableDialogClicked((Tables) tableKeeper.getKeeper(), afterChooseSave);
                this.dialog.dismiss();
            }
        }
    }
}
