package cz.welrario.pos.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.activeandroid.query.Select;

import cz.welrario.pos.R;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tables;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom View for rendering a visual table map.
 * Supports zoom and pan on the whole canvas.
 */
public class TableMapView extends View {

    private FloorPlans currentFloorPlan;
    private List<Tables> tables;

    private Paint tablePaint;
    private Paint textPaint;
    private Paint strokePaint;

    private OnTableClickListener onTableClickListener;

    // Long press support
    private OnTableLongClickListener onTableLongClickListener;
    private long touchDownTime = 0;
    private float touchDownX = 0;
    private float touchDownY = 0;
    private Tables longPressedTable = null;
    private boolean longPressHandled = false;
    /**
     * Milliseconds between ACTION_DOWN and a move event before a press on a table counts as long.
     */
    private static final long LONG_PRESS_TIMEOUT = 500;
    private static final float DRAG_THRESHOLD = 10f; // pixels

    // Scale factor for drawing (relative to fit scale)
    private float scaleFactor = 1.0f;
    private ScaleGestureDetector scaleDetector;
    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 3.0f;

    /**
     * Set together with offsetX and offsetY in onMeasure, and only while a floor plan is set.
     */
    private float fitScaleFactor = 1.0f; // Scale to fit floor plan in view
    private float offsetX = 0;
    private float offsetY = 0;
    private float lastTouchX = 0;
    private float lastTouchY = 0;

    // Panning support - offset in screen pixels
    private float panOffsetX = 0;
    private float panOffsetY = 0;
    private boolean isDragging = false;

    // Whether taps and long presses on tables are handled
    private boolean clickEnabled = true;

    public interface OnTableClickListener {
        void onTableClicked(Tables table);
    }

    public interface OnTableLongClickListener {
        void onTableLongClicked(Tables table);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            // Keeps manual zoom within 0.5 to 3.0, on top of fitScaleFactor. The focus point is
            // not used, so pinching scales about the plan origin at offset plus pan.
            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));
            invalidate();
            return true;
        }
    }

    public TableMapView(Context context) {
        super(context);
        init();
    }

    public TableMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TableMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        tables = new ArrayList<>();

        // Initialize paints
        tablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tablePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(28f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f);
        strokePaint.setColor(Color.BLACK);

        // Initialize scale detector for pinch-to-zoom
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     * Sets the floor plan to display.
     */
    public void setFloorPlan(FloorPlans floorPlan) {
        android.util.Log.d("TableMapView", "setFloorPlan called with: " + (floorPlan != null ? floorPlan.getName() : "null"));

        this.currentFloorPlan = floorPlan;

        if (floorPlan != null) {
            // Load tables for this floor plan
            android.util.Log.d("TableMapView", "Loading tables for floor plan id: " + floorPlan.getCloud_id());
            List<Tables> allTables = new Select()
                    .from(Tables.class)
                    .where("floor_plan_id = ?", floorPlan.getCloud_id())
                    .where("activated = ?", true)
                    .orderBy("Id ASC")
                    .execute();

            // Filter duplicates by name (keep first occurrence)
            this.tables.clear();
            // Rows arrive in ascending Id order, so among tables sharing a name the lowest Id is
            // kept. Tables with a null name are dropped without a log line.
            Set<String> seenNames = new HashSet<>();
            if (allTables != null) {
                for (Tables table : allTables) {
                    String name = table.getName();
                    if (name != null && !seenNames.contains(name)) {
                        seenNames.add(name);
                        this.tables.add(table);
                        android.util.Log.d("TableMapView", "  Added table: " + name + " (Id=" + table.getId() + ")");
                    } else if (name != null) {
                        android.util.Log.d("TableMapView", "  Skipped duplicate table: " + name + " (Id=" + table.getId() + ")");
                    }
                }
            }

            android.util.Log.d("TableMapView", "Found " + this.tables.size() + " unique tables for floor plan (filtered from " + (allTables != null ? allTables.size() : 0) + " total)");
        } else {
            this.tables.clear();
        }

        // Request layout to recalculate fitScaleFactor and offsets
        if (this.currentFloorPlan != null) {
            // fitScaleFactor and the offsets are computed only in onMeasure. A new plan, possibly
            // of a different size, needs a layout pass so drawing and touch mapping use its
            // dimensions.
            requestLayout();
        }
        invalidate();
        android.util.Log.d("TableMapView", "invalidate() called, requesting redraw");
    }

    /**
     * Sets the click listener for tables.
     */
    public void setOnTableClickListener(OnTableClickListener listener) {
        this.onTableClickListener = listener;
    }

    /**
     * Sets the long-click listener for tables.
     */
    public void setOnTableLongClickListener(OnTableLongClickListener listener) {
        this.onTableLongClickListener = listener;
    }

    /**
     * Sets whether taps and long presses on tables are handled.
     * When false, table clicks are ignored.
     */
    public void setClickEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        android.util.Log.d("TableMapView", "onDraw called, currentFloorPlan=" +
            (currentFloorPlan != null ? currentFloorPlan.getName() : "null") +
            ", tables=" + (tables != null ? tables.size() : "null"));

        // The empty state appears both when no plan is set and when the plan has no activated
        // tables left after filtering.
        if (currentFloorPlan == null || tables.isEmpty()) {
            SentryLogcatAdapter.w("TableMapView", "onDraw: No floor plan or tables to draw, showing empty state");
            drawEmptyState(canvas);
            return;
        }

        Log.d("TableMapView", "Drawing " + tables.size() + " tables");

        // Draw background
        canvas.drawColor(Color.WHITE);

        // Save canvas state and apply scale + panning
        canvas.save();
        // Translate to center + pan offset
        canvas.translate(offsetX + panOffsetX, offsetY + panOffsetY);
        // Scale (fitScale + manual zoom)
        float totalScale = fitScaleFactor * scaleFactor;
        // The scale is applied after the translate. So offsets and pan are in screen pixels, while
        // table positions and sizes are in plan units.
        canvas.scale(totalScale, totalScale);

        // Draw each table that is placed on the map
        for (Tables table : tables) {
            if (table.isMapMode()) {
                android.util.Log.d("TableMapView", "Drawing table: " + table.getName() +
                    " at (" + table.getPosition_x() + "," + table.getPosition_y() + ")");
                drawTable(canvas, table);
            } else {
                android.util.Log.d("TableMapView", "Skipping table " + table.getName() + " (not in map mode)");
            }
        }

        // Restore canvas state
        canvas.restore();
    }

    private void drawTable(Canvas canvas, Tables table) {
        float x = table.getPosition_x() != null ? table.getPosition_x() : 0;
        float y = table.getPosition_y() != null ? table.getPosition_y() : 0;

        // Skip tables without position
        if (table.getPosition_x() == null || table.getPosition_y() == null) {
            return;
        }

        // Get status color
        int statusColor = table.getStatusColor();
        tablePaint.setColor(statusColor);

        android.util.Log.d("TableMapView", "Drawing table " + table.getName() +
            " (Id=" + table.getId() + ") shape=" + table.getShape() +
            " color=#" + Integer.toHexString(statusColor).substring(2).toUpperCase());

        // Calculate text color based on background brightness
        int textColor = getContrastColor(statusColor);
        textPaint.setColor(textColor);

        // Get table dimensions (use width/height from table, defaults if not set)
        int width = table.getWidth() > 0 ? table.getWidth() : 60;
        int height = table.getHeight() > 0 ? table.getHeight() : 60;
        float size = Math.min(width, height); // Use smaller dimension for text scaling

        // Scale text size based on table size (larger tables = larger text)
        float dynamicTextSize = Math.max(12f, Math.min(32f, size * 0.25f));
        textPaint.setTextSize(dynamicTextSize);

        canvas.save();

        // Rotate if needed
        if (table.getRotation() != 0) {
            // Canvas.rotate takes degrees and pivots about the table centre. The save/restore
            // around it keeps the rotation from affecting the next table.
            canvas.rotate(table.getRotation(), x, y);
        }

        // Draw shape based on type
        String shape = table.getShape() != null ? table.getShape() : "circle";
        switch (shape) {
            case "rectangle":
                drawRectangle(canvas, x, y, width, height);
                break;
            case "circle":
            default:
                // Use average of width and height for circle
                int avgSize = (width + height) / 2;
                drawCircle(canvas, x, y, avgSize / 2f);
                break;
        }

        // Draw label - always draw even if name is null (fallback to empty)
        String tableName = table.getName() != null ? table.getName() : "";
        // The name is centred horizontally on x, with y as its baseline, so it sits just above the
        // table centre.
        canvas.drawText(tableName, x, y, textPaint);

        // Draw elapsed time if table is occupied
        String elapsedTime = getElapsedTime(table);
        if (elapsedTime != null) {
            textPaint.setTextSize(dynamicTextSize * 0.6f);
            // The time line is drawn at 60% size, 0.8 of the name size below the name. The size is
            // reset because textPaint is shared by all tables.
            canvas.drawText(elapsedTime, x, y + dynamicTextSize * 0.8f, textPaint);
            textPaint.setTextSize(dynamicTextSize); // Reset size
        }

        canvas.restore();
    }

    /**
     * Gets the elapsed time since table was occupied.
     * Returns null if table is free or no order found.
     */
    private String getElapsedTime(Tables table) {
        // Query the active order for this table
        Orders activeOrder = new Select()
            .from(Orders.class)
            .where("tables = ?", table.getId())
            .where("status IN (0,2,6,7,8)")
            .executeSingle();

        // This query runs for every map table on every draw. A null result means no order in the
        // listed statuses, so no time line is drawn.
        if (activeOrder == null) {
            return null; // Table is free
        }

        long elapsedMillis = System.currentTimeMillis() - activeOrder.getDate_of_created();
        long elapsedSeconds = elapsedMillis / 1000;
        long minutes = elapsedSeconds / 60;
        long seconds = elapsedSeconds % 60;

        // Under an hour the text is minutes:seconds; from an hour on it is hours:minutes, in the
        // same two-field format. Example: 90 s gives "01:30", and 3900 s (65 min) gives "01:05".
        if (minutes < 60) {
            return String.format("%02d:%02d", minutes, seconds);
        } else {
            long hours = minutes / 60;
            minutes = minutes % 60;
            return String.format("%02d:%02d", hours, minutes);
        }
    }

    /**
     * Returns black or white depending on background brightness.
     */
    private int getContrastColor(int color) {
        // Weighted brightness from 0 to 1. Example: pure red (255,0,0) gives 0.299, below 0.5, so
        // the text is white. Yellow (255,255,0) gives 0.886, so the text is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    private void drawCircle(Canvas canvas, float x, float y, float radius) {
        canvas.drawCircle(x, y, radius, tablePaint);
    }

    private void drawRectangle(Canvas canvas, float x, float y, int width, int height) {
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;

        // Calculate corner radius based on size (10% of smaller dimension)
        float cornerRadius = Math.min(width, height) * 0.1f;

        RectF rect = new RectF(
                x - halfWidth,
                y - halfHeight,
                x + halfWidth,
                y + halfHeight
        );
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, tablePaint);
    }

    private void drawEmptyState(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        emptyPaint.setColor(Color.GRAY);
        emptyPaint.setTextSize(32f);
        emptyPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("No floor plan selected",
                getWidth() / 2f, getHeight() / 2f, emptyPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle pinch-to-zoom
        scaleDetector.onTouchEvent(event);

        // Handle panning and click/long-press when not scaling
        if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            float touchX = event.getX();
            float touchY = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Record touch start position
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                    isDragging = false;
                    longPressHandled = false;
                    touchDownTime = System.currentTimeMillis();
                    touchDownX = touchX;
                    touchDownY = touchY;

                    // Only allow long-press when click mode is enabled
                    if (clickEnabled && onTableLongClickListener != null) {
                        float scale = fitScaleFactor * scaleFactor;
                        // Reverses the transform in onDraw. First subtract the screen offset and
                        // pan, then divide by the combined scale. Example: offsetX 48, panOffsetX
                        // 20, scale 1.5 and touchX 368 give tableX (368 - 48 - 20) / 1.5 = 200.
                        float tableX = (touchX - offsetX - panOffsetX) / scale;
                        float tableY = (touchY - offsetY - panOffsetY) / scale;
                        // The long-press target is fixed at touch down. If no table is under the
                        // finger, no long press can fire in this gesture.
                        longPressedTable = findTableAt(tableX, tableY);
                    } else {
                        longPressedTable = null;
                    }

                    // Keep parent views from intercepting while the finger is on the map
                    disallowParentInterceptTouchEvent(true);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float deltaX = touchX - lastTouchX;
                    float deltaY = touchY - lastTouchY;

                    // Check for long-press (reuses existing isDragging/touch tracking)
                    if (!longPressHandled && !isDragging && longPressedTable != null && onTableLongClickListener != null) {
                        long pressDuration = System.currentTimeMillis() - touchDownTime;
                        float distance = (float) Math.sqrt(
                                Math.pow(touchX - touchDownX, 2) + Math.pow(touchY - touchDownY, 2));
                        // A long press needs at least 500 ms since ACTION_DOWN and less than 10 px
                        // of straight-line travel from the down point. It is checked only when a
                        // move event arrives. longPressHandled makes it fire once per gesture and
                        // suppresses the tap on ACTION_UP.
                        if (pressDuration >= LONG_PRESS_TIMEOUT && distance < DRAG_THRESHOLD) {
                            longPressHandled = true;
                            onTableLongClickListener.onTableLongClicked(longPressedTable);
                            Log.d("TableMapView", "Long press detected on table: " + longPressedTable.getName());
                            return true;
                        }
                    }

                    // If we've moved enough, consider it a drag
                    if (!isDragging && (Math.abs(deltaX) > DRAG_THRESHOLD || Math.abs(deltaY) > DRAG_THRESHOLD)) {
                        isDragging = true;
                        longPressedTable = null;
                    }

                    if (isDragging) {
                        // Pan accumulates in screen pixels, so a finger movement pans the same
                        // distance at any zoom.
                        panOffsetX += deltaX;
                        panOffsetY += deltaY;
                        invalidate();
                    }

                    lastTouchX = touchX;
                    lastTouchY = touchY;
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Restore parent touch event handling
                    disallowParentInterceptTouchEvent(false);

                    // If it was a tap (not a drag), check if tapped on a table
                    if (event.getAction() == MotionEvent.ACTION_UP
                            && !isDragging && !longPressHandled && clickEnabled) {
                        // Uses the same screen-to-plan mapping as ACTION_DOWN. It has to match the
                        // translate-then-scale order in onDraw, or taps resolve to the wrong
                        // table.
                        float scale = fitScaleFactor * scaleFactor;
                        float tableX = (touchX - offsetX - panOffsetX) / scale;
                        float tableY = (touchY - offsetY - panOffsetY) / scale;

                        Tables tappedTable = findTableAt(tableX, tableY);
                        if (tappedTable != null && onTableClickListener != null) {
                            // A handled tap returns before the reset below. The next ACTION_DOWN
                            // clears isDragging, longPressHandled and longPressedTable again.
                            onTableClickListener.onTableClicked(tappedTable);
                            return true;
                        }
                    }
                    isDragging = false;
                    longPressHandled = false;
                    longPressedTable = null;
                    return true;
            }
        } else {
            // Multi-touch or pinch: not a tap; track a pointer that stays down for later panning
            isDragging = true;
            int keptIndex = (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                    && event.getActionIndex() == 0 && event.getPointerCount() > 1) ? 1 : 0;
            lastTouchX = event.getX(keptIndex);
            lastTouchY = event.getY(keptIndex);
        }

        return true;
    }

    /**
     * Prevent parent views from intercepting touch events
     * while the finger is on the table map.
     */
    private void disallowParentInterceptTouchEvent(boolean disallow) {
        ViewParent parent = getParent();
        // Walks up for as long as the parent is a ViewGroup.
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
            if (parent instanceof ViewGroup) {
                parent = parent.getParent();
            } else {
                break;
            }
        }
    }

    /**
     * Find a table at the given world coordinates.
     * Only circle and rectangle tables are hit-tested.
     */
    private Tables findTableAt(float worldX, float worldY) {
        for (Tables table : tables) {
            if (!table.isMapMode()) continue;
            Float tx = table.getPosition_x();
            Float ty = table.getPosition_y();
            if (tx == null || ty == null) continue;

            String shape = table.getShape() != null ? table.getShape() : "circle";
            int w = table.getWidth() > 0 ? table.getWidth() : 60;
            int h = table.getHeight() > 0 ? table.getHeight() : 60;

            // The circle radius comes from the width alone. A shape string other than these two is
            // drawn as a circle but never matches here.
            if ("circle".equals(shape)) {
                float radius = w / 2f;
                float distance = (float) Math.sqrt(
                        (worldX - tx) * (worldX - tx) + (worldY - ty) * (worldY - ty));
                if (distance <= radius) return table;
            } else if ("rectangle".equals(shape)) {
                // Axis-aligned bounds around the centre point.
                if (worldX >= tx - w / 2f && worldX <= tx + w / 2f &&
                    worldY >= ty - h / 2f && worldY <= ty + h / 2f) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Reloads the tables of the current floor plan from database.
     */
    public void refresh() {
        if (currentFloorPlan != null) {
            // Re-queries the tables; zoom and pan are left as they are.
            setFloorPlan(currentFloorPlan);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get available space from parent
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (currentFloorPlan != null) {
            // Add margin around the floor plan (24dp converted to pixels)
            int marginPx = (int) (24 * getContext().getResources().getDisplayMetrics().density);

            // Available space for content minus margins on both sides
            int contentWidth = availableWidth - (2 * marginPx);
            int contentHeight = availableHeight - (2 * marginPx);

            int floorWidth = currentFloorPlan.getWidth() > 0 ? currentFloorPlan.getWidth() : 1000;
            int floorHeight = currentFloorPlan.getHeight() > 0 ? currentFloorPlan.getHeight() : 600;

            // Calculate scale to fit floor plan in available space with margins
            float scaleX = (float) contentWidth / floorWidth;
            float scaleY = (float) contentHeight / floorHeight;

            // On phones, fit to height; tablets fit the whole plan
            boolean isPhone = getContext().getResources().getBoolean(R.bool.is_phone);
            if (isPhone) {
                // On phones only the height is fitted, so a wide plan can run past the sides and
                // must be panned into view.
                fitScaleFactor = scaleY;
            } else {
                fitScaleFactor = Math.min(scaleX, scaleY);
            }

            // Calculate offset to center the floor plan (including margins)
            float scaledWidth = floorWidth * fitScaleFactor;
            float scaledHeight = floorHeight * fitScaleFactor;
            // Centres the scaled plan within the margins. In the example, offsetX is 48 and
            // offsetY is 48 + (904 - 902.4) / 2 = 48.8. On phones contentWidth - scaledWidth can
            // go negative, which moves offsetX left of the margin.
            offsetX = marginPx + (contentWidth - scaledWidth) / 2;
            offsetY = marginPx + (contentHeight - scaledHeight) / 2;

            Log.d("TableMapView", "onMeasure: floor plan " + floorWidth + "x" + floorHeight +
                ", available " + availableWidth + "x" + availableHeight +
                ", margin " + marginPx + ", isPhone=" + isPhone +
                ", fitScale " + fitScaleFactor + ", offset " + offsetX + "," + offsetY);

            // Set measured dimensions - fill the available space
            setMeasuredDimension(availableWidth, availableHeight);
        } else {
            Log.d("TableMapView", "onMeasure: no floor plan, using default measure");
            // Without a plan, fitScaleFactor and the offsets keep whatever values they last had.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Zooms in the table map view.
     */
    public void zoomIn() {
        // Each step multiplies the zoom by 1.2. From 1.0: 1.2, 1.44, 1.728, 2.07, 2.49, 2.99, then
        // capped at 3.0.
        scaleFactor = Math.min(scaleFactor * 1.2f, MAX_ZOOM);
        invalidate();
    }

    /**
     * Zooms out the table map view.
     */
    public void zoomOut() {
        // Each step divides the zoom by 1.2. From 1.0: 0.833, 0.694, 0.579, then capped at 0.5.
        scaleFactor = Math.max(scaleFactor / 1.2f, MIN_ZOOM);
        invalidate();
    }

    /**
     * Resets zoom to default level.
     */
    public void resetZoom() {
        // Only manual zoom and pan are reset. fitScaleFactor and the offsets stay as onMeasure set
        // them.
        scaleFactor = 1.0f;
        panOffsetX = 0;
        panOffsetY = 0;
        invalidate();
    }

    /**
     * Gets current zoom level.
     */
    public float getZoomLevel() {
        return scaleFactor;
    }
}
