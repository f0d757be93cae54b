package cz.welrario.pos;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.activeandroid.query.Select;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.views.TableMapView;
import standin.backoffice.BackofficeServer;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    private BackofficeServer server;
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.welrario.pos.com.squareup.picasso");
        server = startBackoffice();
        registerDevice();
        main = syncAndOpenMain();
        Shifts shift = new Shifts();
        shift.setStartTime(System.currentTimeMillis());
        shift.setLocal(true);
        shift.save();
        main.setCurrentShift(shift);
        main.updateEmployee(new Select().from(Employees.class).where("pin = ?", 1234).executeSingle());
    }

    @After
    public void stop() {
        stopBackoffice();
    }

    @Test
    public void explore() {
        MainBackofficeActivity.getResult().setSelection(2, true);
        waitFor("orders", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof TableMapFragment, 5000);
        TableMapView map = main.findViewById(R.id.tableMapView);
        System.out.println("MAP " + map + " " + (map == null ? "" : map.getWidth() + "x" + map.getHeight()));
        System.out.println("PLANS " + new Select().from(FloorPlans.class).count());
        View list = main.findViewById(R.id.orderListview);
        System.out.println("LIST " + list);
    }
}
