package cz.welrario.pos;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Shifts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CashdeskTest {
    static final String TOKEN = "a3f1c9e27b5d4f6e8a0b1c2d3e4f5a6b";
    MainBackofficeActivity main;
    CashdeskFragment desk;

    @Before
    public void setUp() throws Exception {
        PosTestSupport.startBackoffice();
        Settings.Secure.putString(PosTestSupport.context().getContentResolver(), Settings.Secure.ANDROID_ID, "till-1");
        JsonObject device = new JsonObject();
        device.addProperty("sales_channel_id", 10);
        device.addProperty("device_id", "till-1");
        ServiceGenerator.createService(WelrarioAPI.class).getToken(TOKEN, "till-1", device).execute();
        PosTestSupport.prefs().edit().putString("pref_auth_token", TOKEN).commit();
        Robolectric.buildActivity(SyncActivity.class).setup();
        PosTestSupport.waitFor("sync", () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(MainBackofficeActivity.class.getName());
        }, 30000);
        main = Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
        main.updateEmployee(new Select().from(Employees.class).where("pin=?", 1234).executeSingle());
        Shifts shift = new Shifts();
        shift.setStartTime(System.currentTimeMillis());
        shift.setLocal(true);
        shift.save();
        main.setCurrentShift(shift);
        main.displayView(main.getMENU_ITEM_CASHDESK());
        PosTestSupport.waitFor("cash desk", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CashdeskFragment, 5000);
        desk = (CashdeskFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @After
    public void tearDown() {
        PosTestSupport.stopBackoffice();
    }

    @Test
    public void tapOnTheGridPutsTheItemOnTheOrder() {
        ListView categories = desk.getView().findViewById(R.id.categories);
        View first = categories.getAdapter().getView(0, null, categories);
        categories.performItemClick(first, 0, 0);
        GridView grid = desk.getView().findViewById(R.id.gridView1);
        grid.performItemClick(null, 0, 0);
        ItemsInOrder line = new Select().from(ItemsInOrder.class).executeSingle();
        assertEquals("espresso", line.getName().toLowerCase());
    }
}
