/*
 * Shows the activated floor plans from the local database on a TableMapView. Tabs appear only when
 * more than one plan exists, and an empty-state panel replaces both when there are none. Table
 * clicks, long clicks and plan switches are forwarded to a host callback, which must be the parent
 * fragment or the activity. While resumed, the map is redrawn every 30 seconds to keep
 * elapsed-time displays current. The host can call refreshMap and reloadFloorPlans to update it.
 */
package cz.welrario.pos.floorplan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;

import cz.welrario.pos.R;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.views.TableMapView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.List;

public class FloorPlanFragment extends Fragment {
    private TableMapView tableMapView;
    private TabLayout floorPlanTabs;
    private LinearLayout emptyStateText;
    private TableMapFragmentInterface callback;
    private List<FloorPlans> floorPlansList;
    private FloorPlans currentFloorPlan;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton zoomResetButton;
    
    // Auto-refresh to update timer
    private Handler updateHandler = new Handler();
    /**
     * The runnable posts itself again on every run, so a single post starts an endless loop that
     * only removeCallbacks in onPause stops.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (tableMapView != null) {
                tableMapView.invalidate(); // Redraw to update timer
            }
            updateHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };
    /**
     * The first timed redraw comes 30 seconds after onResume. The immediate update comes from
     * refreshMap there.
     */
    private static final int UPDATE_INTERVAL_MS = 30000; // 30 seconds

    public interface TableMapFragmentInterface {
        void onTableClicked(Tables table);
        void onTableLongClicked(Tables table);
        void onFloorPlanChanged(FloorPlans floorPlan);
        void onTableStatusChanged(Tables table, String newStatus);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the map
        Log.d("FloorPlanFragment", "onResume: refreshing map");
        refreshMap();
        
        // Start auto-refresh timer to update elapsed time
        updateHandler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS);
        Log.d("FloorPlanFragment", "onResume: started auto-refresh timer");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stop auto-refresh when not visible
        updateHandler.removeCallbacks(updateRunnable);
        Log.d("FloorPlanFragment", "onPause: stopped auto-refresh timer");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // First try to get parent fragment as callback
        if (getParentFragment() instanceof TableMapFragmentInterface) {
            callback = (TableMapFragmentInterface) getParentFragment();
        } else if (context instanceof TableMapFragmentInterface) {
            callback = (TableMapFragmentInterface) context;
        } else {
            throw new ClassCastException(context.toString() 
                + " or parent fragment must implement TableMapFragmentInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        android.util.Log.d("FloorPlanFragment", "onCreateView called");
        View view = inflater.inflate(R.layout.fragment_floor_plan, container, false);
        android.util.Log.d("FloorPlanFragment", "Layout inflated");

        // Initialize views
        tableMapView = view.findViewById(R.id.tableMapView);
        floorPlanTabs = view.findViewById(R.id.floorPlanTabs);
        emptyStateText = view.findViewById(R.id.emptyStateText);
        zoomInButton = view.findViewById(R.id.zoomInButton);
        zoomOutButton = view.findViewById(R.id.zoomOutButton);
        zoomResetButton = view.findViewById(R.id.zoomResetButton);
        android.util.Log.d("FloorPlanFragment", "Views initialized");

        // Setup zoom buttons
        if (zoomInButton != null) {
            zoomInButton.setOnClickListener(v -> {
                if (tableMapView != null) {
                    tableMapView.zoomIn();
                }
            });
        }
        if (zoomOutButton != null) {
            zoomOutButton.setOnClickListener(v -> {
                if (tableMapView != null) {
                    tableMapView.zoomOut();
                }
            });
        }
        if (zoomResetButton != null) {
            zoomResetButton.setOnClickListener(v -> {
                if (tableMapView != null) {
                    tableMapView.resetZoom();
                }
            });
        }

        // Load floor plans
        loadFloorPlans();
        android.util.Log.d("FloorPlanFragment", "loadFloorPlans finished");

        // Setup TableMapView callbacks
        tableMapView.setOnTableClickListener(new TableMapView.OnTableClickListener() {
            @Override
            public void onTableClicked(Tables table) {
                if (callback != null) {
                    callback.onTableClicked(table);
                }
            }
        });

        tableMapView.setOnTableLongClickListener(new TableMapView.OnTableLongClickListener() {
            @Override
            public void onTableLongClicked(Tables table) {
                if (callback != null) {
                    callback.onTableLongClicked(table);
                }
            }
        });

        return view;
    }

    /**
     * Load all activated floor plans from database
     */
    private void loadFloorPlans() {
        android.util.Log.d("FloorPlanFragment", "loadFloorPlans started");
        // The query runs synchronously on the calling thread each time plans are loaded or
        // reloaded.
        floorPlansList = new Select()
                .from(FloorPlans.class)
                .where("activated = ?", true)
                .execute();
        android.util.Log.d("FloorPlanFragment", "Found " + (floorPlansList != null ? floorPlansList.size() : 0) + " floor plans");

        // When no plans are found, the method returns early and leaves currentFloorPlan as the
        // previous load set it.
        if (floorPlansList == null || floorPlansList.isEmpty()) {
            SentryLogcatAdapter.w("FloorPlanFragment", "No floor plans available, showing empty state");
            showEmptyState();
            return;
        }

        android.util.Log.d("FloorPlanFragment", "Hiding empty state");
        hideEmptyState();

        // If only one floor plan, hide TabLayout and just show it
        if (floorPlansList.size() == 1) {
            android.util.Log.d("FloorPlanFragment", "Only one floor plan, hiding TabLayout");
            floorPlanTabs.setVisibility(View.GONE);
            FloorPlans singlePlan = floorPlansList.get(0);
            currentFloorPlan = singlePlan;
            tableMapView.setFloorPlan(singlePlan);
            if (callback != null) {
                callback.onFloorPlanChanged(singlePlan);
            }
            return;
        }

        // Multiple floor plans - show TabLayout
        floorPlanTabs.setVisibility(View.VISIBLE);
        // Clearing first lets reloadFloorPlans rebuild the tabs without duplicating them.
        floorPlanTabs.removeAllTabs();
        int defaultTabIndex = 0;
        for (int i = 0; i < floorPlansList.size(); i++) {
            FloorPlans plan = floorPlansList.get(i);
            TabLayout.Tab tab = floorPlanTabs.newTab();
            tab.setText(plan.getName());
            tab.setTag(plan);
            floorPlanTabs.addTab(tab);
            // If several plans are flagged default, the last one wins. For example, with A,
            // B(default) and C(default), the index becomes 2; with no default it stays 0.
            if (plan.isDefault()) {
                defaultTabIndex = i;
            }
        }

        // TabLayout auto-selects the first tab added while none is selected. That happens before
        // this listener exists, so tab 0 produces no onTabSelected event.
        floorPlanTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag set while building the tabs carries the plan itself, so no index lookup
                // is needed.
                FloorPlans selectedPlan = (FloorPlans) tab.getTag();
                currentFloorPlan = selectedPlan;
                android.util.Log.d("FloorPlanFragment", "Tab selected: " + (selectedPlan != null ? selectedPlan.getName() : "null"));
                tableMapView.setFloorPlan(selectedPlan);
                if (callback != null) {
                    callback.onFloorPlanChanged(selectedPlan);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Refresh the map when reselecting the same tab
                refreshMap();
            }
        });

        // Select the default tab
        if (floorPlansList.size() > defaultTabIndex) {
            TabLayout.Tab defaultTab = floorPlanTabs.getTabAt(defaultTabIndex);
            if (defaultTab != null) {
                // For index 2, select() fires onTabSelected, which sets the plan and notifies the
                // host once. For index 0 the tab is already selected, so onTabReselected fires
                // instead and refreshes the map.
                defaultTab.select();
                // Manually set the default floor plan
                FloorPlans defaultPlan = (FloorPlans) defaultTab.getTag();
                if (defaultPlan != null) {
                    android.util.Log.d("FloorPlanFragment", "Setting default floor plan: " + defaultPlan.getName());
                    // For tab 0 no selection event reaches the listener, so the host is told here.
                    tableMapView.setFloorPlan(defaultPlan);
                    currentFloorPlan = defaultPlan;
                    // With index 2 the listener has already notified the host, so the condition is
                    // false and no duplicate onFloorPlanChanged is sent.
                    if (callback != null && defaultTabIndex == 0) {
                        callback.onFloorPlanChanged(defaultPlan);
                    }
                }
            }
        }
    }

    /**
     * Show empty state message when no floor plans exist
     */
    private void showEmptyState() {
        // Each view is null-checked, so the method also works when the layout lacks one of them.
        if (emptyStateText != null) {
            emptyStateText.setVisibility(View.VISIBLE);
        }
        if (floorPlanTabs != null) {
            floorPlanTabs.setVisibility(View.GONE);
        }
        if (tableMapView != null) {
            tableMapView.setVisibility(View.GONE);
        }
    }

    /**
     * Hide empty state and show map views
     */
    private void hideEmptyState() {
        // Tabs are always made visible here. The single-plan path relies on hiding them again
        // afterwards.
        if (emptyStateText != null) {
            emptyStateText.setVisibility(View.GONE);
        }
        if (floorPlanTabs != null) {
            floorPlanTabs.setVisibility(View.VISIBLE);
        }
        if (tableMapView != null) {
            tableMapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refresh the table map
     */
    public void refreshMap() {
        // Before onCreateView, or when the layout has no map, this does nothing.
        if (tableMapView != null) {
            tableMapView.refresh();
        }
    }

    /**
     * Reload floor plans from database and rebuild the tabs
     */
    public void reloadFloorPlans() {
        // This re-queries the database, rebuilds the tabs and re-notifies the host with the
        // selected plan.
        loadFloorPlans();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback stops events reaching a host the fragment has left. Every use of
        // callback is null-checked for this reason.
        callback = null;
    }
}
