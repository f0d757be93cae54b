/*
 * Shows the changelog web page in a dialog and records that the user has read it. The constructor
 * calls init, which configures the builder and web view; the caller then shows it through the
 * inherited show. The page is opened at an anchor built from the app's version code, and followed
 * links load in the same view behind a loading dialog. Pressing the read button clears the
 * employee's changelog flag or, with no employee, a preference flag; the later button exists only
 * when update is true and just closes.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Employees;

import im.delight.android.webview.AdvancedWebView;

/*
 * Create new Changelog dialog.
 */
public class ChangelogDialog extends  CustomDialog {

    public LoadingDialog pDialog;
    protected Employees employee;
    protected boolean update;
    protected PackageInfo pInfo = null;

    /**
     * Create new Changelog
     */
    public ChangelogDialog(Context context, Employees employee, boolean update){
        super(context);
        this.pDialog = new LoadingDialog(context);
        this.employee = employee;
        this.update = update;

        init();
    }

    /**
     * All builder settings made here take effect when the dialog is later shown from the builder.
     */
    protected void init() {
        this.materialDialog.customView(R.layout.fragment_browser, true);

        if(update){
            this.materialDialog.neutralText(this.context.getResources().getString(R.string.iLaterRead));
        }

        this.materialDialog.title(this.context.getResources().getString(R.string.changelog_title));
        this.materialDialog.positiveText(this.context.getResources().getString(R.string.iRead));
        // With autoDismiss off, the buttons do not close the dialog by themselves; both callbacks
        // below dismiss it explicitly.
        this.materialDialog.autoDismiss(false);

        MaterialDialog dialog = this.materialDialog.build();
        // Keeps the soft keyboard hidden while the dialog is open.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        AdvancedWebView changelog = (AdvancedWebView) dialog.getCustomView().findViewById(R.id.webView);
        changelog.getSettings().setJavaScriptEnabled(true);
        changelog.getSettings().setLoadWithOverviewMode(true);
        changelog.getSettings().setUseWideViewPort(true);

        // Returning true after loading the URL itself keeps navigation inside this view; the
        // loading dialog stays until onPageFinished.
        changelog.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                pDialog.show();
                webview.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pDialog.dismiss();
            }

        });

        try {
            pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            // For version code 57 the page opens at anchor #version57, and the script call asks it
            // to scroll to that same anchor.
            int version = pInfo.versionCode;

            changelog.loadUrl("https://support.pos-vendor.example/changelog/?pos=1#version" + version);
            changelog.loadUrl("javascript:scrollTo('#version" + version + "')");
        }catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the page opens without a version anchor.
            changelog.loadUrl("https://support.pos-vendor.example/changelog/?pos=1");
        }

        this.materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback(){
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which){

                dialog.dismiss();
            }
        });

        this.materialDialog.onPositive(new MaterialDialog.SingleButtonCallback(){
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which){
                // Update employee.
                if(employee != null){
                    employee.setNeedChangelog(false);
                    employee.save();
                }else{
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("is_new_version", false);
                    editor.apply();
                }

                dialog.dismiss();
            }
        });
    }
}
