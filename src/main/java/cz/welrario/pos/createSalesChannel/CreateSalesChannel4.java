/*
 * A wizard slide that collects the store's name, operator, address, city, postcode and the ic and
 * dic numbers, and blocks moving on until five of them hold at least three non-space characters.
 * When the ic field loses focus, its text is sent through the ares call of the service from Base.
 * A reply with err 0 fills operator, address, city, postcode and dic from its data object. The
 * lookup is asynchronous, so a reply can overwrite what the user typed into those fields
 * meanwhile.
 */
package cz.welrario.pos.createSalesChannel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateSalesChannel4 extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {
    /**
     * Form fields bound in onCreateView; isPolicyRespected and the lookup callback both use them,
     * so both need the view created first.
     */
    private EditText store_name, operator, address, city, postcode, ic, dic;
    private Base base;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_create_sc_wizard_4, container, false);

        // bind components
        store_name = (EditText) view.findViewById(R.id.store_name);
        operator = (EditText) view.findViewById(R.id.operator);
        address = (EditText) view.findViewById(R.id.address);
        city = (EditText) view.findViewById(R.id.city);
        postcode = (EditText) view.findViewById(R.id.postcode);
        ic = (EditText) view.findViewById(R.id.ic);
        dic = (EditText) view.findViewById(R.id.dic);
        base = new Base(getActivity(), "CreateSalesChannel4");

        // The lookup runs each time ic loses focus, with whatever text it holds, including empty
        // text.
        ic.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkAres(ic.getText().toString());
                }
            }
        });

        return view;
    }


    @Override
    public boolean isPolicyRespected() {
        // Each of store_name, address, city, postcode and ic must have more than two characters
        // after trimming, so at least three; operator and dic are not checked. Example: a postcode
        // of " 12 " trims to length 2 and fails.
        return store_name.getText().toString().trim().length()>2 && address.getText().toString().trim().length()>2 && city.getText().toString().trim().length()>2 && postcode.getText().toString().trim().length()>2 && ic.getText().toString().trim().length()>2;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), "Všechny údaje je nutné vyplňit",Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getDefaultBackgroundColor() {
        return Color.parseColor("#F44336");
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

    }

    /**
     * Sends ico through the ares method of Base's service and returns at once; the reply is
     * handled only in the callback.
     */
    private void checkAres(String ico) {
        Call<JsonObject> aresCall = this.base.getInterfaceService().ares(ico);
        // Retrofit on Android delivers this callback on the main thread, so it can call setText on
        // the fields directly.
        aresCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // body() is null for non-2xx responses. The resulting NullPointerException is
                // caught below, and so is one from any missing key or JSON null value.
                JsonObject resposne = response.body();

                try {
                    // err 0 marks a usable result. Fields are set one by one, so a missing key
                    // or a null (a company without DIČ) later on leaves the earlier ones filled.
                    if (resposne.get("err").getAsInt() == 0) {

                        JsonObject resposne_data = resposne.get("data").getAsJsonObject();

                        // Each setText replaces whatever the user had typed in that field.
                        operator.setText(resposne_data.get("company").getAsString());
                        address.setText(resposne_data.get("street").getAsString());
                        city.setText(resposne_data.get("city").getAsString());
                        postcode.setText(resposne_data.get("postcode").getAsString());
                        dic.setText(resposne_data.get("dic").getAsString());
                    }
                } catch (NullPointerException | UnsupportedOperationException e) {

                }
            }

            // A network failure leaves every field as it is and shows no message.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

}
