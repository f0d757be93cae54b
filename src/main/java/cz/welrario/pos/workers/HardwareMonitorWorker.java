package cz.welrario.pos.workers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.activeandroid.query.Select;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.utils.NotificationHelper;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the memory, disk and old-receipt checks in that order and posts a notification for each one
 * that trips. Alerts never change the result, which is always success.
 */
public class HardwareMonitorWorker extends Worker {

    private static final String TAG = "HardwareMonitorWorker";
    /**
     * Percentages are shown with one decimal, e.g. 7.3.
     */
    private static final DecimalFormat PCT_FORMAT = new DecimalFormat("#0.0");
    private static final String CHANNEL_ID = "hardware_monitor_channel";
    private static final CharSequence CHANNEL_NAME = "Hardware Monitor Notifications";
    private static final String CHANNEL_DESCRIPTION = "Notifications for hardware status alerts";
    /**
     * One fixed ID per alert kind, so the three alerts are posted under different IDs.
     */
    private static final int NOTIFICATION_ID_LOW_MEMORY = 101;
    private static final int NOTIFICATION_ID_LOW_DISK = 102;
    private static final int NOTIFICATION_ID_OLD_RECEIPTS = 103;
    /**
     * 30 days is 2,592,000,000 ms. Orders paid at or before now minus this count as old.
     */
    private static final long DAYS_TO_REMOVE_IN_MILLIS = TimeUnit.DAYS.toMillis(30);
    /**
     * Both thresholds use a strict less-than, so exactly 10% free RAM or 5% free disk raises no
     * alert.
     */
    private static final int LOW_MEMORY_PERCENT_THRESHOLD = 10;
    private static final int LOW_DISK_PERCENT_THRESHOLD = 5;
    public static final String EXTRA_TRIGGER_CLEAR_OLD_DATA = "trigger_clear_old_data";
    public static final String EXTRA_NAVIGATE_TO_MAINTENANCE = "navigate_to_maintenance";

    public HardwareMonitorWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "Performing hardware monitoring check...");
        checkMemoryStatus();
        checkDiskStatus();
        checkOldReceiptsStatus();

        return Result.success();
    }

    /**
     * Checks current memory (RAM) status by calculating free percentage.
     */
    private void checkMemoryStatus() {
        // Context is needed to access system services.
        Context context = getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // The free share is availMem over totalMem. For example, 300 MB of 4096 MB gives 7.3%,
        // which is under 10, so an alert follows.
        long availableMem = memoryInfo.availMem;
        long totalMem = memoryInfo.totalMem;

        // Calculate percentage of free memory
        double freePercentage = (double) availableMem / totalMem * 100.0;
        // Integer division truncates to whole MB, so 1.9 MB shows as 1.
        long freeMb = availableMem / (1024 * 1024);

        // Log current inforamtion for debugging
        String logMessage = "RAM Free: " + freeMb + " MB (" + PCT_FORMAT.format(freePercentage) + "%) of " + (totalMem / (1024 * 1024)) + " MB";
        Log.d(TAG, logMessage);

        // Check if free memory is below threshold
        if (freePercentage < LOW_MEMORY_PERCENT_THRESHOLD) {
            String title = "Low Memory Alert";
            String message = "Only " + PCT_FORMAT.format(freePercentage) + "% RAM free (" + freeMb + " MB)."
                    + " Consider closing other applications or restarting the device to free up memory.";
            sendNotification(NOTIFICATION_ID_LOW_MEMORY, title, message);
        }
    }

    /**
     * Checks current disk (storage) status by calculating free percentage.
     */
    private void checkDiskStatus() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        // Sizes are long products in bytes. For example, 40,000 free 4096-byte blocks out of
        // 1,000,000 gives 4.0% free, which is under 5, so the disk alert is sent.
        long totalSpace = totalBlocks * blockSize;
        long availableSpace = availableBlocks * blockSize;

        // Calculate percentage of available disk space
        double freePercentage = (double) availableSpace / totalSpace * 100.0;
        long availableSpaceMb = availableSpace / (1024 * 1024);

        // Log debugging info
        String logMessage = "Disk Free: " + availableSpaceMb + " MB (" + PCT_FORMAT.format(freePercentage) + "%) of " + (totalSpace / (1024 * 1024)) + " MB";
        Log.d(TAG, logMessage);

        // Check if free disk space is below threshold
        if (freePercentage < LOW_DISK_PERCENT_THRESHOLD) {
            String title = "Low Disk Space Alert";
            String message = "Only " + PCT_FORMAT.format(freePercentage) + "% disk free (" + availableSpaceMb + " MB)."
                    + " Consider deleting old data or uninstalling unused applications to free up space.";
            sendNotification(NOTIFICATION_ID_LOW_DISK, title, message);
        }
    }

    /**
     * Notifies the user when paid orders older than the retention period,
     * already sent to EET and back office, are still stored.
     */
    private void checkOldReceiptsStatus() {
        long thresholdTimestamp = System.currentTimeMillis() - DAYS_TO_REMOVE_IN_MILLIS;

        // Only paid orders that are no longer pending for EET or the back office, and that have
        // status 1 or 3, count.
        List<Orders> oldOrders = new Select()
                .from(Orders.class)
                .where("date_of_paid <= ?", thresholdTimestamp)
                .where("need_send_to_eet = ?", 0)
                .where("need_send_to_bo = ?", 0)
                .where("(status=1 OR status=3)")
                .execute();

        if (oldOrders != null && !oldOrders.isEmpty()) {
            // Log the paid date of the first returned order.
            String info = "Found " + oldOrders.size() + " old orders, oldest: " + oldOrders.get(0).getDate_of_paid();
            Log.d("hardware", info);

            String title = getApplicationContext().getString(R.string.old_receipts_alert_title);
            String message = getApplicationContext().getString(R.string.old_receipts_alert_message);

            // The alert only informs; no orders are removed here.
            sendNotification(NOTIFICATION_ID_OLD_RECEIPTS, title, message);
        }
    }

    /**
     * Builds and displays a notification to the user.
     *
     * @param notificationId The unique ID for this notification type.
     * @param title          The title of the notification.
     * @param message        The main text content of the notification.
     */
    private void sendNotification(int notificationId, String title, String message) {
        Log.d(TAG, "Sending notification: " + title + " - " + message);
        NotificationHelper.sendNotification(
                getApplicationContext(),
                CHANNEL_ID,
                notificationId,
                title,
                message,
                R.drawable.ic_launcher,
                false
        );
    }
}
