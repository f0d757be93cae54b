/*
 * Runs a five-slide setup wizard for EET settings. As each slide is entered, the inputs on the
 * slide before it are copied into a Base instance. Entering the fourth slide also reads a stored
 * PKCS#12 certificate, base64-encodes it and sends everything through Base.editEET. Base reports
 * back through the BaseInterface callbacks, and only SendMessage acts: it closes the loading
 * dialog and, on a non-empty message, returns to the first slide with a toast. Done and skip both
 * open SyncActivity and close this activity.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.paolorotolo.appintro.AppIntro;
import com.google.gson.JsonObject;

import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.eet.EETWizard1;
import cz.welrario.pos.eet.EETWizard2;
import cz.welrario.pos.eet.EETWizard3;
import cz.welrario.pos.eet.EETWizard4;
import cz.welrario.pos.eet.EETWizard5;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EetUpload extends AppIntro implements Base.BaseInterface {
    private Base base;
    /**
     * Shown before the upload; dismissed by each error branch there and by SendMessage.
     */
    private LoadingDialog pDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new LoadingDialog(this);

        addSlide(new EETWizard1());
        addSlide(new EETWizard2());
        addSlide(new EETWizard3());
        addSlide(new EETWizard4());
        addSlide(new EETWizard5());

        setVibrate(true);
        setVibrateIntensity(30);
        // Czech labels: done reads "To the cash desk" and skip reads "Discard changes"; both lead
        // to SyncActivity.
        setDoneText("Do pokladny");
        setSkipText("Zrušit změny");
        setGoBackLock(false);
        // Swiping is disabled, so slides change through the wizard's navigation and through
        // setCurrentItem in SendMessage, not by swiping.
        pager.setPagingEnabled(false);

        base = new Base(this, "");
        // The listener is registered before isEETReady so that any callback it triggers reaches
        // this activity.
        base.setOnExecuteListner(this);
        base.isEETReady();

        getPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Each position reads the slide before it, fragments.get(position - 1); for example,
            // entering position 2 copies the mode checkbox and cashdesk name from slide 1.
            // Re-entering position 3, e.g. by going back from the last slide, sends the upload
            // again.
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:

                        break;
                    case 1:
                        // A slide whose view is not created yet gives null from getView; the
                        // NullPointerException is swallowed and Base keeps its earlier values.
                        try {
                            EditText edtDIC = (EditText) fragments.get(0).getView().findViewById(R.id.eet_dic);
                            base.setEETDIC(edtDIC.getText().toString().trim());
                            EditText edtEETIdProvozovny = (EditText) fragments.get(0).getView().findViewById(R.id.eet_id_provozovny);
                            base.setEETIdProvozovny(edtEETIdProvozovny.getText().toString().trim());
                        }catch(NullPointerException ex){

                        }

                        break;
                    case 2:
                        try {
                            CheckBox edtRezim = (CheckBox) fragments.get(1).getView().findViewById(R.id.eet_rezim);
                            base.setEETRezim(edtRezim.isChecked());
                            EditText edtCashdeskName = (EditText) fragments.get(1).getView().findViewById(R.id.eet_name_of_cashdesk);
                            base.setEETNameOfCashdesk(edtCashdeskName.getText().toString().trim());
                        }catch(NullPointerException ex){

                        }
                        break;
                    case 3:
                        try {
                            EditText edtEETPassword = (EditText) fragments.get(2).getView().findViewById(R.id.eet_password);
                            base.setEETPassword(edtEETPassword.getText().toString().trim());
                        }catch(NullPointerException ex){

                        }

                        pDialog.show("Odesíláme ověřovací účtenku...");

                        try {
                            // getEETdata returns the values copied in above; a missing key makes
                            // getString throw JSONException, which closes the dialog without
                            // sending.
                            JSONObject json = base.getEETdata();

                            // certificate is sent base64-encoded
                            File f = new File(getDir("eet", Context.MODE_PRIVATE) + "/cert.p12");
                            // getDir creates the private eet directory if needed; a missing
                            // cert.p12 raises FileNotFoundException and the upload is skipped.
                            InputStream inputStream = new FileInputStream(f.getAbsolutePath());
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

                            try {
                                // Copies in 8 KB chunks; a read error is only printed, and the
                                // bytes encoded so far are still sent.
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    output64.write(buffer, 0, bytesRead);
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            // Closing flushes the last base64 group and its padding into output,
                            // so output.toString must come after this.
                            output64.close();

                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("dic_popl", json.getString("dic_popl"));
                            jsonObject.addProperty("id_provoz", json.getString("id_provoz"));
                            jsonObject.addProperty("id_pokl", json.getString("id_pokl"));
                            // rezim is added only when it is set to 1; otherwise the property is
                            // left out.
                            if (json.getInt("rezim") == 1) {
                                jsonObject.addProperty("rezim", 1);
                            }
                            // Base64.DEFAULT wraps lines, so this string contains line breaks
                            // every 76 characters.
                            jsonObject.addProperty("pkcs12", output.toString());
                            jsonObject.addProperty("pkcs12password", json.getString("pkcs12password"));

                            // On this path the dialog stays up until SendMessage dismisses it.
                            base.editEET(jsonObject);

                        } catch (JSONException e1) {
                            pDialog.dismiss();
                            e1.printStackTrace();
                        } catch (FileNotFoundException e1) {
                            pDialog.dismiss();
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            pDialog.dismiss();
                            e1.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

    }

    /**
     * Opens SyncActivity and finishes this one; the skip handler below does the same.
     */
    @Override
    public void onDonePressed(Fragment currentFragment) {
        Intent intent = new Intent(this, SyncActivity.class);
        startActivity(intent);
        finish();
        super.onDonePressed(currentFragment);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        Intent intent = new Intent(this, SyncActivity.class);
        startActivity(intent);
        finish();
        super.onSkipPressed(currentFragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * This and the remaining BaseInterface callbacks are empty, so the wizard ignores those
     * events.
     */
    @Override
    public void TransactionNotSend(Object data, String reason) {

    }

    /**
     * An empty message leaves the wizard where it is; any other text returns to slide 0 and is
     * shown as a long toast.
     */
    @Override
    public void SendMessage(String message) {
        pDialog.dismiss();
        if(!message.isEmpty()){
            pager.setCurrentItem(0);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void UpdateCustomer(Customers customers) {

    }

    @Override
    public void UpdateOrder(Orders orders) {

    }

    @Override
    public void FinishOrder(Object data) {

    }

    @Override
    public void FinishTransaction(Object data) {

    }

    @Override
    public void FinishEET(Orders order) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void BarcodeCheck(String barcode) {

    }

    @Override
    public void CancalInvoice(boolean status) {

    }

    @Override
    public void OrderPrinted(Orders orders, int destination, String order_reference) {

    }

}
