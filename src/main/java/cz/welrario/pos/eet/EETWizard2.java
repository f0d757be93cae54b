/*
 * Second wizard slide: onCreateView sets the eet_rezim checkbox and the eet_name_of_cashdesk field
 * from Base.getEETdata. isPolicyRespected lets the user advance only when the trimmed name matches
 * sPatternName; otherwise onUserIllegallyRequestedNextPage shows a toast. Clicking the checkbox
 * also opens an informational dialog. The policy check reads the field assigned in onCreateView,
 * so the view must exist before it is called.
 */
package cz.welrario.pos.eet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EETWizard2 extends Fragment implements ISlidePolicy{

    private TextView eet_name_of_cashdesk;
    private CheckBox eet_rezim;
    private Base base;
    /**
     * Allows 1 to 20 characters drawn from ASCII digits and letters, space and . , : ; / # - _;
     * for example "Pokl 1/A" passes, while an empty string, a 21-character name or any accented
     * letter fails.
     */
    private static final Pattern sPatternName = Pattern.compile("^[0-9a-zA-Z\\.,:;/#\\-_ ]{1,20}$");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eet_upload_step_2, container, false);
        base = new Base(this.getActivity(), "");

        eet_rezim = (CheckBox) view.findViewById(R.id.eet_rezim);
        eet_name_of_cashdesk = (TextView) view.findViewById(R.id.eet_name_of_cashdesk);
        try {
            JSONObject json = base.getEETdata();
            // Only the integer 1 checks the box; any other number leaves it unchecked.
            eet_rezim.setChecked(json.getInt("rezim") == 1);
        } catch (JSONException e) {
            // A missing or non-numeric "rezim" value leaves the checkbox unselected.
            eet_rezim.setSelected(false);
            e.printStackTrace();
        }
        // Read in its own try block so that a bad or missing "rezim" does not stop the name from
        // loading, and vice versa; getEETdata is fetched again for this.
        try {
            JSONObject json = base.getEETdata();
            // A JSON null arrives from getString as the text "null" and is shown as an empty
            // field.
            eet_name_of_cashdesk.setText(json.getString("id_pokl").equals("null") ? "" : json.getString("id_pokl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The click still toggles the checkbox as usual; the dialog only shows explanatory text
        // with a single Ok button and never changes the checked state itself.
        eet_rezim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(getActivity())
                        .title("Žádost o evidování tržeb ve zjednodušeném režimu  ")
                        .content("Jestliže příjmy nespadají do výjimek stanovených zákonem, eventuálně nařízením vlády, může podnikatel podat žádost o povolení evidování tržby ve zjednodušeném režimu. Opět v situaci, kdy je výkon činnosti v běžném režimu znemožněn nebo zásadně ztížen. Správce daně tak může na základě žádosti poplatníka vydat povolení k evidování tržby ve zjednodušeném režimu. V žádosti poplatník uvádí důvody, které svědčí pro naplnění podmínek pro vydání povolení, a tržby, na které se má povolení vztahovat. Může požádat o zjednodušený režim na všechny své činnosti nebo pouze na jejich část, případně na všechny své provozovny nebo jen některé. Nejčastějším důvodem zřejmě bude nemožnost, příp. nestabilita internetového připojení v místě, kde je tržba přijímána.\n\n" +
                                "                Rozhodně však musí mít žádost náležitosti podání podle § 70 odst. 3 daňového řádu, tj. výslovně uvedeno, kdo žádost podává, čeho se týká a co se v žádosti navrhuje. Žádost je možné podat písemně (s vlastnoručním podpisem), ústně u správce daně do protokolu, případně datovou zprávou. Zde ovšem podepsanou uznávaným elektronickým podpisem, odeslanou datovou schránkou nebo s ověřenou identitou podatele způsobem, jímž se lze přihlásit do jeho datové schránky. Podáním žádosti není poplatník zproštěn evidence tržeb, jestliže se na něj již povinnost vztahuje. Tržby nadále eviduje v běžném režimu a čeká na posouzení žádosti.\n\n" +
                                "                Na rozhodnutí má správce lhůtu 15 dnů ode dne jejího podání. V povolení se uvedou tržby, na které se toto povolení vztahuje. Žádosti lze vyhovět plně, částečně nebo žádost zcela zamítnout. V případě zamítnutí je možné podat žádost novou, a to po uplynutí šedesáti dnů od nabytí právní moci zamítavého rozhodnutí. Žádost o závazné posouzení samozřejmě není zdarma. Podléhá správnímu poplatku 1000 korun.\n")
                        .positiveText("Ok")
                        .show();
            }
        });

        return view;
    }

    @Override
    public boolean isPolicyRespected() {
        // Trimming first means leading or trailing spaces are ignored, and a name made only of
        // spaces trims to empty and fails the one-character minimum. The checkbox plays no part in
        // this check.
        return isValidName(eet_name_of_cashdesk.getText().toString().trim());
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), "Číslo provozovny nebo název pokladny není správně zadáno", Toast.LENGTH_SHORT).show();
    }

    private boolean isValidName(CharSequence target) {
        return sPatternName.matcher(target).matches();
    }
}
