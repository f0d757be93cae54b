/*
 * First slide of a setup wizard, as an ISlidePolicy fragment. onCreateView fills the eet_dic and
 * eet_id_provozovny fields from the JSON returned by Base.getEETdata. The slide library then calls
 * isPolicyRespected before moving on and, when it returns false, onUserIllegallyRequestedNextPage
 * shows a toast. The check reads the TextView fields assigned in onCreateView, so the view must
 * have been created first.
 */
package cz.welrario.pos.eet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EETWizard1 extends Fragment implements ISlidePolicy{

    private TextView eet_dic, eet_id_provozovny;
    /**
     * Accepts "CZ" followed by 8 to 10 digits and nothing else, case-sensitive: "CZ12345678"
     * matches, while "cz12345678" and "CZ1234567" do not.
     */
    private static final Pattern sPatternDIC = Pattern.compile("^CZ[0-9]{8,10}$");
    private Base base;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eet_upload_step_1, container, false);
        base = new Base(this.getActivity(), "");

        eet_dic = (TextView) view.findViewById(R.id.eet_dic);
        eet_id_provozovny = (TextView) view.findViewById(R.id.eet_id_provozovny);
        // Both fields share one try block, so a missing "id_provoz" key throws before "dic_popl"
        // is read, and both keep their layout text; the view is still returned.
        try {
            JSONObject json = base.getEETdata();
            // A JSON null comes back from getString as the text "null", which is shown as an empty
            // field rather than as that word.
            eet_id_provozovny.setText(json.getString("id_provoz").equals("null") ? "" : json.getString("id_provoz"));
            eet_dic.setText(json.getString("dic_popl").equals("null") ? "" : json.getString("dic_popl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }


    @Override
    public boolean isPolicyRespected() {
        // The eet_id_provozovny value needs at least two characters after trimming ("12" passes,
        // "5" fails), and the trimmed eet_dic value must match sPatternDIC.
        return eet_id_provozovny.getText().toString().trim() != null && eet_id_provozovny.getText().toString().trim().length() > 1
                && eet_dic.getText().toString().trim() != null && isValidDic(eet_dic.getText().toString().trim());
    }

    private boolean isValidDic(CharSequence target) {
        return sPatternDIC.matcher(target).matches();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), "DIČ není správně zadán", Toast.LENGTH_SHORT).show();
    }
}
