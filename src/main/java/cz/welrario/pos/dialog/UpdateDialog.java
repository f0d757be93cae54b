/*
 * Checks with the server whether a newer app build exists and lets the user download and install
 * it. The constructor builds the dialog, hides all four state panels, then calls checkUpdate. The
 * server reply shows exactly one of the need-update, up-to-date or error panels in place of the
 * wait panel. The download button saves the APK through the system DownloadManager into the public
 * Downloads folder. A broadcast receiver then opens the package installer, or shows the error
 * panel when the download did not succeed.
 */
package cz.welrario.pos.dialog;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;

import io.sentry.core.Sentry;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateDialog extends CustomDialog {
    /**
     * MIME type for Android package files, used with the file URI on older API levels.
     */
    protected final static String APP_INSTALL_PATH = "application/vnd.android.package-archive";
    protected final static String PROVIDER_PATH = ".provider";

    /**
     * Supplies the auth token and device id sent with the version check.
     */
    protected Base base;

    /**
     * These four panels are mutually exclusive views of the dialog's state, toggled by the
     * *Response methods and the download listener.
     */
    protected LinearLayout stateWait;
    protected LinearLayout stateNeedUpdate;
    protected LinearLayout stateIsUpToDate;
    protected LinearLayout stateError;
    protected TextView tvError;
    protected Button bDownload;
    protected PackageInfo pInfo;
    /**
     * Set only when the server reports an update. The download button is reachable only after
     * that, because it lives in the need-update panel.
     */
    protected String downloadUrl;
    public LoadingDialog pDialog;
    protected boolean update;

    public UpdateDialog(Context context, Base base) {
        super(context);

        pDialog = new LoadingDialog(context);

        this.base = base;
        // init must run before checkUpdate, which uses the panel views that init looks up.
        init();
        checkUpdate();
    }

    /**
     * Check APP version on the server.
     */
    protected void checkUpdate(){
        // The wait panel stays visible until one of the response handlers swaps it for a result
        // panel.
        stateWait.setVisibility(View.VISIBLE);

        ServiceGenerator.createService(WelrarioAPI.class)
                .checkUpdate(
                        base.getAuthToken(),
                        base.getDeviceId_2())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Log.i("SyncActivity", "onResponse");
                        if (response.isSuccessful()) {
                            JsonObject data = response.body();

                            // An err value of 0 means an update exists and the reply carries its
                            // url. Any other value is treated as already up to date.
                            if (data.get("err").getAsInt() == 0) {
                                downloadUrl = data.get("url").getAsString();
                                needUpdateResponse();
                            } else {
                                upToDateResponse();
                            }
                        } else {
                            //HTTP error response, not reported to Sentry
                            errorResponse(response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Network or parsing failures are reported to Sentry, unlike HTTP error
                        // codes, and both end on the error panel with their message.
                        Sentry.captureException(t);
                        errorResponse(t.getMessage());
                    }
                });
    }

    /**
     * Each response handler hides the wait panel and shows one result panel. Since init hid them
     * all, only that one ends up visible.
     */
    protected void needUpdateResponse() {
        stateWait.setVisibility(View.GONE);
        stateNeedUpdate.setVisibility(View.VISIBLE);
    }

    protected void errorResponse(String error) {
        stateWait.setVisibility(View.GONE);
        stateError.setVisibility(View.VISIBLE);
        tvError.setText(error);
    }

    protected void upToDateResponse() {
        stateWait.setVisibility(View.GONE);
        stateIsUpToDate.setVisibility(View.VISIBLE);
    }

    protected void init() {
        materialDialog.customView(R.layout.fragment_need_update, true);

        materialDialog.title(context.getResources().getString(R.string.CheckUpdate));
        materialDialog.neutralText(context.getResources().getString(R.string.Back));
        // Auto-dismiss is off, so the Back button closes the dialog only through the neutral
        // callback registered below.
        materialDialog.autoDismiss(false);

        MaterialDialog dialog = materialDialog.build();

        stateWait = (LinearLayout) dialog.findViewById(R.id.stateWait);
        stateNeedUpdate = (LinearLayout) dialog.findViewById(R.id.stateNeedDownload);
        stateIsUpToDate = (LinearLayout) dialog.findViewById(R.id.stateIsUpToDate);
        stateError = (LinearLayout) dialog.findViewById(R.id.stateError);
        tvError = (TextView) dialog.findViewById(R.id.tvError);
        bDownload = (Button) dialog.findViewById(R.id.updateButton);

        // The listener is attached now, but it only runs once the need-update panel, which holds
        // this button, has been made visible.
        bDownload.setOnClickListener(downloadNewVersion);

        // All panels start hidden; checkUpdate reveals the wait panel right after init.
        stateWait.setVisibility(View.GONE);
        stateNeedUpdate.setVisibility(View.GONE);
        stateIsUpToDate.setVisibility(View.GONE);
        stateError.setVisibility(View.GONE);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
    }

    public View.OnClickListener downloadNewVersion =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The wait panel covers the whole download, until the installer opens or the error
            // panel replaces it.
            stateWait.setVisibility(View.VISIBLE);
            stateNeedUpdate.setVisibility(View.GONE);
            stateIsUpToDate.setVisibility(View.GONE);

            String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            final String fileName = "update.apk";
            final String destination = downloadDir + fileName;
            final Uri uri = Uri.parse("file://" + destination);

            File f = new File(destination);
            // An existing update.apk is removed, so the install step reads the file from this
            // download at the fixed path rather than an older copy.
            if(f.exists()) {
                f.delete();
            }

            Log.e("download", downloadUrl);

            //Create request
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(downloadUrl));

            r.setDescription(context.getResources().getString(R.string.PleaseWait));
            r.setTitle(context.getResources().getString(R.string.DownloadWelrarioApp));
            r.setDestinationUri(uri);
            // Captured by the receiver below to look up the finished download's status.
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            BroadcastReceiver onComplete = new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {

                    try {
                        // The id comes from the broadcast. If it is missing, -1 matches no row, so
                        // the download counts as failed.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        Cursor c = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                        boolean successful = false;
                        int reason = 0;
                        if (c != null) {
                            if (c.moveToFirst()) {
                                // A download counts as successful only if its row exists and its
                                // status is STATUS_SUCCESSFUL. If no row is found, reason stays 0,
                                // giving "Download failed (0)".
                                successful = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                                reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            }
                            c.close();
                        }
                        if (!successful) {
                            // Unregistering keeps this receiver from reacting to later
                            // download-complete broadcasts.
                            context.unregisterReceiver(this);
                            errorResponse("Download failed (" + reason + ")");
                            return;
                        }

                        if(Build.VERSION.SDK_INT>=24){
                            Uri contentUri= FileProvider.getUriForFile(context.getApplicationContext(), "cz.welrario.pos.provider",new File(destination));

                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                            install.setData(contentUri);

                            context.startActivity(install);
                            context.unregisterReceiver(this);
                        }else{
                            // Below API 24, the plain file URI is passed together with the APK
                            // MIME type so the package installer handles it.
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            install.setDataAndType(uri,
                                    APP_INSTALL_PATH);
                            context.startActivity(install);

                            context.unregisterReceiver(this);
                        }
                    } catch (Exception e) {
                        // Any failure while querying or launching the installer is shown on the
                        // error panel instead of crashing the receiver.
                        errorResponse(e.getMessage());
                    }
                }
            };

            //Download start
            context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            manager.enqueue(r);
        }
    };
}
