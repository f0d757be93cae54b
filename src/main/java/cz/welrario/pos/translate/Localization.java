/*
 * Loads the receipt label texts for one language from the bundled raw JSON resource and keeps them
 * as a LocalizationModel. The constructor reads the resource synchronously and takes the object
 * keyed by the language code. Gson then maps that object onto the model. On a JSON error the
 * exception goes to Sentry, and a default-valued model with the built-in Czech texts is kept.
 * setModel can replace the loaded texts afterwards.
 */
package cz.welrario.pos.translate;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;

import cz.welrario.pos.R;

import io.sentry.core.Sentry;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization {

    protected Context context;
    protected LocalizationModel model;
    protected String lang;

    public Localization(Context context, String lang) {
        this.context = context;
        this.lang = lang;
        this.model = getLocalizationJsonFromLocal();
    }

    public LocalizationModel getModel() {
        return model;
    }

    public void setModel(LocalizationModel model) {
        this.model = model;
    }

    protected LocalizationModel getLocalizationJsonFromLocal() {
        LocalizationModel model = new LocalizationModel();
        Resources res = context.getResources();
        InputStream is = res.openRawResource(R.raw.localization);
        String localizationString = inputStreamToString(is);
        try {
            JSONObject localizationJSON = new JSONObject(localizationString);
            // getJSONObject throws JSONException when the language key is absent, which also leads
            // to the default model.
            JSONObject jObject = localizationJSON.getJSONObject(lang);
            model = new Gson().fromJson(jObject.toString(), LocalizationModel.class);
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
        return model;
    }

    public String inputStreamToString(InputStream inputStream) {
        try {
            // The buffer is sized from available() and filled by one read call, and new String
            // decodes the bytes with the platform default charset.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes, 0, bytes.length);
            return new String(bytes);
        } catch (IOException e) {
            return null;
        }
    }

}
