/*
 * Base class for the app's dialogs: it holds a MaterialDialog builder for subclasses to configure
 * and keeps the shown dialog in a field. isShowing and dismiss check that field for null, so they
 * can be called before show without error.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class CustomDialog {
    protected MaterialDialog.Builder materialDialog;
    protected Context context;
    protected MaterialDialog dialog;

    /**
     * Class CustomDialog
     */
    public CustomDialog(Context context) {
        this.context = context;
        this.materialDialog = new MaterialDialog.Builder(context);
    }

    /**
     * Set new Title
     */
    public MaterialDialog.Builder setTitle(String title){
        materialDialog.title(title);

        return materialDialog;
    }


    /**
     * Build dialog
     */
    public MaterialDialog  build(){
        return materialDialog.build();
    }

    /**
     * Show dialog
     */
    public MaterialDialog  show(){
        // Stores the shown dialog so that isShowing and dismiss act on it.
        this.dialog = materialDialog.show();

        return dialog;
    }

    public boolean isShowing(){
        if(dialog != null){
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * Method for dismissing dialog
     */
    public void dismiss(){
        if(isShowing()){
            dialog.dismiss();
        }
    }

}
