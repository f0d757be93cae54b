/*
 * Hosts the table-selection screen. onCreateView first counts activated FloorPlans rows; with none
 * it shows only a ChecksFragment, otherwise it builds a phone layout (a two-page ViewPager2) or a
 * tablet layout (a ChecksFragment and a FloorPlanFragment side by side). As the FloorPlanFragment
 * callback target, it turns table taps into order lookups and then opens an existing order, asks
 * which order to open, or creates a new one. The chosen order goes to MainBackofficeActivity
 * through setOrder and displayView. The refresh methods use the two fragment fields when they are
 * set and otherwise look the ViewPager2 pages up by tag.
 */
package cz.welrario.pos;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import cz.welrario.pos.adapter.TableMapPagerAdapter;
import cz.welrario.pos.checks.ChecksFragment;
import cz.welrario.pos.floorplan.FloorPlanFragment;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.views.TableMapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment showing the table map together with the checks fragment
 */
public class TableMapFragment extends Fragment implements FloorPlanFragment.TableMapFragmentInterface {
    
    /**
     * Set in the fallback and tablet paths of onCreateView but not by the phone layout.
     * refreshChecksFragment treats null as meaning the list lives in the ViewPager2 and must be
     * found by tag.
     */
    private ChecksFragment checksFragment;
    /**
     * Set only by setupTabletLayout. While it is null, setTableClicksEnabled does nothing,
     * onTableStatusChanged skips the refresh, and refreshFloorPlanFragment falls back to a tag
     * lookup.
     */
    private FloorPlanFragment floorPlanFragment;
    
    /**
     * Picks one of three layouts each time the view is created: checks-only when
     * shouldShowTableMap is false, otherwise the R.bool.is_phone resource decides between phone
     * and tablet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("TableMapFragment", "onCreateView started");
        
        // Check whether any activated floor plan exists
        if (!shouldShowTableMap()) {
            Log.i("TableMapFragment", "FALLBACK MODE: No activated floor plans, showing ChecksFragment only");
            // Fallback: no activated floor plan, show only the checks list
            View view = inflater.inflate(R.layout.activity_checks_only, container, false);
            // In fallback the phone flag is passed through to ChecksFragment, whereas the tablet
            // path always passes true. replace removes any fragment already in the container, so a
            // repeated onCreateView does not stack two lists.
            checksFragment = ChecksFragment.newInstance(getResources().getBoolean(R.bool.is_phone));
            getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.checksContainer, checksFragment)
                .commit();
            return view;
        }
        
        Log.i("TableMapFragment", "TABLE MAP MODE: Setting up layout");
        
        // Mobile vs Tablet layout
        if (getResources().getBoolean(R.bool.is_phone)) {
            Log.d("TableMapFragment", "Device type: PHONE (mobile layout)");
            return setupMobileLayout(inflater, container);
        } else {
            Log.d("TableMapFragment", "Device type: TABLET (dual-pane layout)");
            return setupTabletLayout(inflater, container);
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    /**
     * Mobile layout with ViewPager2 + TabLayout (list and map tabs)
     */
    private View setupMobileLayout(LayoutInflater inflater, ViewGroup container) {
        // No page fragment references are kept here, which is why the refresh methods later look
        // the pages up by their ViewPager2 tags.
        View view = inflater.inflate(R.layout.activity_table_map_mobile, container, false);
        
        ViewPager2 viewPager = view.findViewById(R.id.viewPager);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        
        TableMapPagerAdapter adapter = new TableMapPagerAdapter(this);
        // The adapter has to be set before the mediator is attached, because
        // TabLayoutMediator.attach throws when the ViewPager2 has no adapter.
        viewPager.setAdapter(adapter);
        
        // Link TabLayout with ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Position 0 gets the list label and every other position the map label. This order
            // must match the pages the adapter returns, and the refresh methods assume the same
            // order ("f0" list, "f1" map).
            tab.setText(position == 0 ? "Seznam" : "Mapa");
        }).attach();
        
        return view;
    }
    
    /**
     * Tablet layout with nested fragments (dual-pane)
     */
    private View setupTabletLayout(LayoutInflater inflater, ViewGroup container) {
        // Both panes are added in one transaction, so they are committed together.
        View view = inflater.inflate(R.layout.activity_table_map_tablet, container, false);
        
        // Create the fragments
        checksFragment = ChecksFragment.newInstance(true);
        floorPlanFragment = new FloorPlanFragment();
        
        // Add the nested fragments
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.ordersListContainer, checksFragment)
            .replace(R.id.floorPlanContainer, floorPlanFragment)
            .commit();
        
        return view;
    }
    
    /**
     * Checks whether any activated floor plan exists.
     * 
     * @return true if a floor plan is activated, otherwise false (fallback to ChecksFragment)
     */
    private boolean shouldShowTableMap() {
        // Runs two count queries on FloorPlans, and only activatedCount decides the result.
        // totalCount serves just the warning log: with 3 plans and 0 activated the warning is
        // logged and false is returned, giving the checks-only layout.
        long activatedCount = new Select()
                .from(FloorPlans.class)
                .where("activated = ?", true)
                .count();
        
        long totalCount = new Select()
                .from(FloorPlans.class)
                .count();
        
        Log.d("TableMapFragment", "=== FLOOR PLAN CHECK ===");
        Log.d("TableMapFragment", "Total floor plans: " + totalCount);
        Log.d("TableMapFragment", "Activated floor plans: " + activatedCount);
        
        if (activatedCount == 0 && totalCount > 0) {
            Log.w("TableMapFragment", "Floor plans exist but NONE are activated! Enable floor plan in web admin.");
        }
        
        return activatedCount > 0;
    }
    
    /**
     * Handle table click - open/create order
     */
    @Override
    public void onTableClicked(Tables table) {
        // Find open orders for this table
        List<Orders> tableOrders = new Select()
            .from(Orders.class)
            .where("tables = ?", table.getId())
            .where("status IN (0,2,6,7,8)")
            .execute();
        
        // The number of matches decides the path: two or more open a picker, exactly one is opened
        // directly, and zero or a null result creates a new order. The query matches rows whose
        // tables column equals the table id and whose status is one of the five listed codes.
        if (tableOrders != null && tableOrders.size() > 1) {
            // Multiple orders - show selection dialog
            showOrderSelectionDialog(table, tableOrders);
        } else if (tableOrders != null && tableOrders.size() == 1) {
            // Single order - open it
            openOrder(tableOrders.get(0));
        } else {
            // No orders - create new
            createNewOrder(table);
        }
    }
    
    /**
     * Handle table long press - always create new order
     */
    @Override
    public void onTableLongClicked(Tables table) {
        // Skips the lookup entirely, so a long press adds another order even when the table
        // already has matching ones.
        Log.d("TableMapFragment", "Long press on table " + table.getName() + " - creating new order");
        createNewOrder(table);
    }
    
    /**
     * Show dialog with multiple orders for a table
     */
    private void showOrderSelectionDialog(Tables table, List<Orders> orders) {
        // Labels are built in the same order as the orders list, and the new-order entry is
        // appended last. A dialog index below orders.size() therefore maps straight back to an
        // order. With 2 orders, indices 0 and 1 open them and index 2 creates a new one.
        List<String> items = new ArrayList<>();
        // One formatter is reused for every label and keeps only hour and minute; the creation
        // value is passed to new Date, which reads it as epoch milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        
        for (Orders order : orders) {
            StringBuilder itemLabel = new StringBuilder();
            
            // Order name or number
            if (order.getName() != null && !order.getName().isEmpty()) {
                // A non-empty name is shown as is; a null or empty name falls back to the numbered
                // account prefix plus the row id.
                itemLabel.append(order.getName());
            } else {
                itemLabel.append("Účet #").append(order.getId());
            }
            
            // Creation time
            if (order.getDate_of_created() > 0) {
                // A creation value of zero or less counts as unset and adds no time suffix. A
                // positive one appends, for example, " (14:05)" after the name.
                String timeStr = dateFormat.format(new Date(order.getDate_of_created()));
                itemLabel.append(" (").append(timeStr).append(")");
            }
            
            items.add(itemLabel.toString());
        }
        
        // Add "New order" option at the end
        items.add(getString(R.string.NewOrder));
        
        new MaterialDialog.Builder(getActivity())
            .title("Vyberte účet pro stůl " + table.getName())
            .items(items)
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    // which is the tapped index, and any index past the last order can only be the
                    // appended new-order item.
                    if (which < orders.size()) {
                        // Open existing order
                        openOrder(orders.get(which));
                    } else {
                        // Create new order
                        createNewOrder(table);
                    }
                }
            })
            .negativeText(R.string.Cancel)
            .show();
    }
    
    /**
     * Enable/disable table clicks in floor plan
     */
    public void setTableClicksEnabled(boolean enabled) {
        // Each step toward the TableMapView is null-checked. Calls made before the tablet floor
        // plan view exists, or in the phone and fallback layouts, therefore change nothing.
        if (floorPlanFragment != null) {
            View floorPlanView = floorPlanFragment.getView();
            if (floorPlanView != null) {
                TableMapView tableMapView = floorPlanView.findViewById(R.id.tableMapView);
                if (tableMapView != null) {
                    tableMapView.setClickEnabled(enabled);
                    Log.d("TableMapFragment", "Table clicks " + (enabled ? "ENABLED" : "DISABLED"));
                }
            }
        }
    }
    
    /**
     * The table and status arguments are not read; any change triggers a full map refresh, and
     * only in the tablet layout where floorPlanFragment is set.
     */
    @Override
    public void onTableStatusChanged(Tables table, String status) {
        // Refresh map to show new status
        if (floorPlanFragment != null) {
            floorPlanFragment.refreshMap();
        }
    }
    
    @Override
    public void onFloorPlanChanged(FloorPlans floorPlan) {
    }
    
    /**
     * Create new order for table
     */
    private void createNewOrder(Tables table) {
        // Does nothing unless the host is MainBackofficeActivity, whose getBase value is passed to
        // the Orders constructor.
        if (!(getActivity() instanceof MainBackofficeActivity)) {
            return;
        }
        
        MainBackofficeActivity activity = (MainBackofficeActivity) getActivity();
        
        Orders order = new Orders(getActivity(), activity.getBase());
        order.setTable(table);
        order.save();
        
        // The activity switches to the order only if save produced a row id; when getId is still
        // null the new order is not shown.
        if (order.getId() != null) {
            Log.d("TableMapFragment", "Created order #" + order.getId() + " for table " + table.getName());
            activity.setOrder(order);
            activity.displayView(1, false);
        }
    }
    
    /**
     * Open existing order
     */
    private void openOrder(Orders order) {
        // A null order or one without an id is ignored, as is a host other than
        // MainBackofficeActivity. Otherwise the same setOrder and displayView(1, false) calls used
        // by createNewOrder switch to it.
        if (order == null || order.getId() == null) {
            return;
        }
        
        Log.d("TableMapFragment", "Opening order #" + order.getId());
        
        if (getActivity() instanceof MainBackofficeActivity) {
            MainBackofficeActivity activity = (MainBackofficeActivity) getActivity();
            activity.setOrder(order);
            activity.displayView(1, false);
        }
    }
    
    /**
     * Refresh checks fragment (called from Activity when orders change)
     */
    public void refreshChecksFragment(Orders orders) {
        // Tablet layout - direct reference
        if (checksFragment != null) {
            // In both layouts the update is skipped while isSelectable returns true.
            if (!checksFragment.isSelectable()) {
                checksFragment.update(orders);
            }
        } else {
            // Mobile layout - the fragment lives in the ViewPager
            Fragment fragment = getChildFragmentManager().findFragmentByTag("f0"); // ViewPager child
            if (fragment instanceof ChecksFragment) {
                ChecksFragment cf = (ChecksFragment) fragment;
                if (!cf.isSelectable()) {
                    cf.update(orders);
                }
            }
        }
    }
    
    /**
     * Refresh floor plan fragment
     */
    public void refreshFloorPlanFragment() {
        // Tablet layout - direct reference
        if (floorPlanFragment != null) {
            floorPlanFragment.refreshMap();
        } else {
            // Mobile layout - the fragment lives in the ViewPager, find it by tag
            Fragment floorPlanFrag = getChildFragmentManager().findFragmentByTag("f1");
            // "f1" is the second page, the map. In the checks-only layout no such fragment exists,
            // so the call does nothing.
            if (floorPlanFrag instanceof FloorPlanFragment) {
                ((FloorPlanFragment) floorPlanFrag).refreshMap();
            }
        }
    }
}
