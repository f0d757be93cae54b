/*
 * Runs a five-slide setup wizard that creates a sales channel and registers this device to it. As
 * the user moves forward, the page-change listener copies the values of the slide just left into
 * the shared data object, with taxes and payments rebuilt as nested objects. Pressing Done posts
 * that object to create the sales point. On success the returned id and token are kept, and a
 * second request registers the device with that token. Only when that second reply succeeds are
 * the register ids and token written to default preferences, SyncActivity started and this
 * activity finished.
 */
package cz.welrario.pos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.paolorotolo.appintro.AppIntro;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel1;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel2;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel3;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel4;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel5;
import cz.welrario.pos.dialog.LoadingDialog;

import io.sentry.core.Sentry;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Intro extends AppIntro {
    View decorView;
    public LoadingDialog pDialog;
    /**
     * Request body built up slide by slide; addProperty on an existing key replaces its value, so
     * revisiting a slide overwrites earlier entries instead of adding duplicates.
     */
    private JsonObject data = new JsonObject();
    /**
     * payments and taxes are replaced with new objects whenever their slide is left and then
     * attached to data again, so boxes unchecked since an earlier pass are dropped.
     */
    private JsonObject payments = new JsonObject();
    private JsonObject taxes = new JsonObject();
    /**
     * Auth token from the create reply, held here because the token request and its success
     * handler both use it; it is written to preferences only when that second request succeeds.
     */
    private String buffer_token = null;
    /**
     * Starts true and is cleared when Done sends the request. It is set again when the create
     * request fails or is rejected, so a later Done press can send it again.
     */
    private Boolean secondClick = true;

    /**
     * Reapplied on every focus gain because immersive flags can be cleared while the window is
     * unfocused; IMMERSIVE_STICKY needs API 19, hence the version check. Orientation follows the
     * is_phone resource, portrait when true and landscape otherwise, and the screen is kept on
     * while the wizard is open.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= 19 && hasFocus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        if (getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init dialog
        pDialog = new LoadingDialog(this);

        decorView = getWindow().getDecorView();

        // Slide order matters: the listener below reads fragments by page index, so index 0 must
        // hold the name field, 1 the tax controls, 2 the payment boxes and 3 the store details.
        addSlide(new CreateSalesChannel1());
        addSlide(new CreateSalesChannel2());
        addSlide(new CreateSalesChannel3());
        addSlide(new CreateSalesChannel4());
        addSlide(new CreateSalesChannel5());

        setVibrate(true);
        setVibrateIntensity(30);
        showSkipButton(false);
        setGoBackLock(false);
        // Swiping is turned off on the pager, so the user cannot drag between slides.
        pager.setPagingEnabled(false);
        // The Done button carries the Next label, since pressing it continues into the create
        // request rather than just closing the wizard.
        setDoneText(getResources().getString(R.string.Next));

        String model = Build.MODEL;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // User id defaults to 0 when the preference was never stored; a successful token reply
        // overwrites pref_user_id later.
        data.addProperty("user_id", prefs.getInt("pref_user_id", 0));

        getPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // collect the values of the slide that was just left
                switch (position) {
                    case 1:
                        EditText sales_channel_name = fragments.get(position-1).getView().findViewById(R.id.sales_channel_name);
                        data.addProperty("sales_channel_name", String.valueOf(sales_channel_name.getText().toString().trim()));
                        break;
                    case 2:
                        // If neither radio button is checked, no inner case runs and data keeps
                        // whatever taxable and taxes values it already held.
                        taxes = new JsonObject();
                        RadioGroup taxable = fragments.get(position-1).getView().findViewById(R.id.taxable);
                        switch (taxable.getCheckedRadioButtonId()) {
                            case R.id.yes:
                                data.addProperty("taxable", 1);

                                CheckBox sales_channel_tax_0 = fragments.get(position-1).getView().findViewById(R.id.sales_channel_tax_0);
                                CheckBox sales_channel_tax_10 = fragments.get(position-1).getView().findViewById(R.id.sales_channel_tax_10);
                                CheckBox sales_channel_tax_15 = fragments.get(position-1).getView().findViewById(R.id.sales_channel_tax_15);
                                CheckBox sales_channel_tax_21 = fragments.get(position-1).getView().findViewById(R.id.sales_channel_tax_21);
                                // The checks are independent: each checked box adds the key
                                // matching its id suffix with value 1, so any combination,
                                // including none, is sent.
                                if (sales_channel_tax_0.isChecked()) {
                                    taxes.addProperty("0", 1);
                                }if (sales_channel_tax_10.isChecked()) {
                                    taxes.addProperty("10", 1);
                                }if (sales_channel_tax_15.isChecked()) {
                                    taxes.addProperty("15", 1);
                                }if (sales_channel_tax_21.isChecked()) {
                                    taxes.addProperty("21", 1);
                                }
                                data.add("taxes", taxes);
                                break;
                            // Not taxable sends the single key 0 whatever the tax boxes show.
                            case R.id.no:
                                data.addProperty("taxable", 0);
                                taxes.addProperty("0", 1);
                                data.add("taxes", taxes);
                                break;
                        }
                        break;
                    case 3:
                        payments = new JsonObject();
                        CheckBox payment_cash = fragments.get(position-1).getView().findViewById(R.id.payment_cash);
                        CheckBox payment_mpos = fragments.get(position-1).getView().findViewById(R.id.payment_mpos);
                        CheckBox payment_sumup = fragments.get(position-1).getView().findViewById(R.id.payment_sumup);
                        CheckBox payment_othercct = fragments.get(position-1).getView().findViewById(R.id.payment_othercct);
                        CheckBox payment_loyalty_card = fragments.get(position-1).getView().findViewById(R.id.payment_loyalty_card);
                        CheckBox payment_damejidlo = fragments.get(position-1).getView().findViewById(R.id.payment_damejidlo);

                        // Each checked box adds its fixed key with value 1; with nothing checked
                        // an empty payments object is still attached.
                        if (payment_cash.isChecked()) {
                            payments.addProperty("1", 1);
                        }
                        if (payment_mpos.isChecked()) {
                            payments.addProperty("5", 1);
                        }
                        if (payment_sumup.isChecked()) {
                            payments.addProperty("6", 1);
                        }
                        if (payment_othercct.isChecked()) {
                            payments.addProperty("2", 1);
                        }
                        if (payment_loyalty_card.isChecked()) {
                            payments.addProperty("7", 1);
                        }
                        if (payment_damejidlo.isChecked()) {
                            payments.addProperty("8", 1);
                        }
                        data.add("payments", payments);
                        break;
                    case 4:
                        EditText store_name = fragments.get(position-1).getView().findViewById(R.id.store_name);
                        EditText operator = fragments.get(position-1).getView().findViewById(R.id.operator);
                        EditText address = fragments.get(position-1).getView().findViewById(R.id.address);
                        EditText city = fragments.get(position-1).getView().findViewById(R.id.city);
                        EditText postcode = fragments.get(position-1).getView().findViewById(R.id.postcode);
                        EditText ic = fragments.get(position-1).getView().findViewById(R.id.ic);
                        EditText dic = fragments.get(position-1).getView().findViewById(R.id.dic);

                        // Every field is trimmed, and empty fields are sent as empty strings
                        // rather than left out.
                        data.addProperty("store_name", store_name.getText().toString().trim());
                        data.addProperty("operator", operator.getText().toString().trim());
                        data.addProperty("street", address.getText().toString().trim());
                        data.addProperty("city", city.getText().toString().trim());
                        data.addProperty("postcode", postcode.getText().toString().trim());
                        data.addProperty("ico", ic.getText().toString().trim());
                        data.addProperty("dic", dic.getText().toString().trim());
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {

        // show loadingDialog
        pDialog.show(getResources().getString(R.string.PleaseWait));

        // The loading dialog is shown on every press, but the request is only started while
        // secondClick is set.
        if (secondClick) {
            secondClick = false;
            newSalesPointProcessWithRetrofit(data);
        }

        // super runs on every press, whether the request was started or skipped.
        super.onDonePressed(currentFragment);

    }

    /**
     * Creates a new sales point
     */
    private void newSalesPointProcessWithRetrofit(JsonObject data) {

        WelrarioAPI service = getInterfaceService();

        try {
            Call<JsonObject> call = service.newSalesPoint(data);
            // enqueue runs the call asynchronously; the dialog stays up until a failure branch
            // here or the token request dismisses it.
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject jsonResponse = response.body();
                    // Success needs a non-null body and err equal to 0; a non-2xx reply gives a
                    // null body from Retrofit and falls through to the else branch.
                    if (jsonResponse != null && jsonResponse.get("err").getAsInt() == 0) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Intro.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The sales channel id is committed at once, before the device is
                        // registered, so it stays stored even if the token request then fails.
                        editor.putInt("pref_sales_channel", jsonResponse.get("id").getAsInt());
                        editor.commit();
                        buffer_token = String.valueOf(jsonResponse.get("token").getAsString());

                        // This local data shadows the wizard payload: it describes the device for
                        // the token request, linking it to the new channel id.
                        JsonObject data = new JsonObject();
                        data.addProperty("sales_channel_id", jsonResponse.get("id").getAsInt());
                        data.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                        data.addProperty("manufacturer", Build.MANUFACTURER);
                        data.addProperty("model", Build.MODEL);
                        data.addProperty("instance_id_token", FirebaseInstanceId.getInstance().getToken());

                        //send data
                        getTokenProcessWithRetrofit(data);
                    } else {
                        // Re-arming secondClick lets the next Done press send the create request
                        // again.
                        secondClick = true;
                        pDialog.dismiss();
                        Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.i("failure", t.toString());
                    call.cancel();
                    secondClick = true;
                    pDialog.dismiss();
                    Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
                }
            });
        } catch (IllegalArgumentException exception) {
            Sentry.captureException(exception);
            Log.i("error", exception.toString());
            secondClick = true;
            pDialog.dismiss();
            Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * retrofit instance
     */
    private WelrarioAPI getInterfaceService(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing. A new client and Retrofit instance are
        // built on each call of this method.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServiceGenerator.getBaseUrl())
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(WelrarioAPI.class);
    }

    /**
     * get sales token
     */
    private void getTokenProcessWithRetrofit(JsonObject data) {

        WelrarioAPI service = getInterfaceService();
        // The token saved from the create reply and the device ANDROID_ID are passed as separate
        // arguments beside the device payload.
        Call<JsonObject> call = service.getToken(buffer_token, Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID), data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();

                try {
                    // data is read before err is checked, so a null body or a reply without a data
                    // member throws NullPointerException here and ends in the catch below.
                    JsonObject data = jsonResponse.get("data").getAsJsonObject();
                    // When err is non-zero nothing is stored and only the dialog is dismissed
                    // below.
                    if (jsonResponse.get("err").getAsInt() == 0) {

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Intro.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The register ids, the auth token and the user id are written in one
                        // commit, so this path stores the token only together with them.
                        editor.putString("pref_register_cloud_id", String.valueOf(data.get("id").getAsString()));
                        editor.putString("pref_register_cat_id", String.valueOf(data.get("category_id").getAsString()));
                        editor.putString("pref_auth_token", buffer_token);
                        // pref_user_id is replaced with the user_id inside the reply's
                        // sales_channel object.
                        editor.putInt("pref_user_id", jsonResponse.get("sales_channel").getAsJsonObject().get("user_id").getAsInt());
                        editor.commit();

                        Intent i = new Intent(Intro.this, SyncActivity.class);
                        // SyncActivity receives sync set to true, and finish removes the wizard so
                        // Back does not return to it.
                        i.putExtra("sync", true);
                        startActivity(i);
                        finish();
                    }
                }catch (NullPointerException e) {
                    Sentry.captureException(e);
                    Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
                }catch (UnsupportedOperationException e) {
                    Sentry.captureException(e);
                    Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
                }

                // Runs after every branch of this handler, including the success path that has
                // already called finish.
                pDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failure on the token request: the call is cancelled, the dialog closed
                // and the same message shown as for the create request.
                call.cancel();
                pDialog.dismiss();
                Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
            }
        });
    }
}
