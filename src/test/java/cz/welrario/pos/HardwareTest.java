/*
 * Checks the hardware screen with one test that runs in order. The test registers the device,
 * syncs, opens the main screen and saves an inactive printer. It then checks the printer's row,
 * gives the printer a role through the list dialog and sets the payment terminal's address twice,
 * the second time with an empty port.
 */
package cz.welrario.pos;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Printers;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The hardware screen (drawer → Hardware): the register's printers and their roles, the payment terminal's address. */
@RunWith(RobolectricTestRunner.class)
public class HardwareTest {

    /**
     * The backoffice is started inside the test, but tearDown still stops it after a failure.
     */
    @After
    public void tearDown() {
        stopBackoffice();
    }

    @Test
    public void listsThePrintersAndGivesOneItsRoleAndSetsTheTerminal() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        startBackoffice();
        registerDevice();
        MainBackofficeActivity main = syncAndOpenMain();
        Printers printer = new Printers();
        printer.setPrinter_name("Tiskárna kuchyň");
        printer.setDevice_name("TM-T20II");
        printer.setActive(false);
        printer.save();

        View hardware = openFromDrawer(main, R.string.menu_hardware).getView();
        ListView list = hardware.findViewById(R.id.fragment_hardware_printer_list);
        // populateItems makes the ListView create its child views. Without it, getChildAt(0) would
        // find no row.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Tiskárna kuchyň", ((TextView) row.findViewById(R.id.printer_name)).getText().toString());
        // A printer that has no role yet shows the text "Nepřiřazeno".
        assertEquals("Nepřiřazeno", ((TextView) row.findViewById(R.id.clip_to)).getText().toString());

        shadowOf(list).performItemClick(0);
        MaterialDialog roles = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Idling the main looper lets the dialog's recycler view lay out its rows before
        // getChildAt(2) reads one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        roles.getRecyclerView().getChildAt(2).performClick();
        Printers saved = new Select().from(Printers.class).where("id = ?", printer.getId()).executeSingle();
        // Row 2 of the role list is stored as clip_to 2. Choosing a role also turns on a printer
        // that was saved as inactive.
        assertEquals(2, saved.getClip_to());
        assertTrue(saved.isActive());
        waitFor("the printer at the backoffice", () -> channel().getAsJsonArray("printers").toString().contains("Tiskárna kuchyň"), 10000);

        hardware.findViewById(R.id.fragment_hardware_payment_terminal_edit).performClick();
        MaterialDialog terminal = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) terminal.findViewById(R.id.ipaddress)).setText("127.0.0.1");
        ((EditText) terminal.findViewById(R.id.port)).setText("2050");
        terminal.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("127.0.0.1", prefs().getString("pref_payment_terminal_ip", ""));
        // The address is stored as a string and the port as an int.
        assertEquals(2050, prefs().getInt("pref_payment_terminal_port", 0));

        hardware.findViewById(R.id.fragment_hardware_payment_terminal_edit).performClick();
        terminal = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) terminal.findViewById(R.id.port)).setText("");
        terminal.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(2050, prefs().getInt("pref_payment_terminal_port", 0));
    }
}
