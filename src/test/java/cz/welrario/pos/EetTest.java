/*
 * Tests EET against the backoffice server with a self-signed PKCS12 certificate made fresh for
 * each test. One test drives the EET upload wizard slide by slide: it fails once on a wrong
 * password and then checks that the channel holds the entered settings and the certificate bytes.
 * The others preset the channel's eet block and the certificate file, sync, and close a paid
 * espresso order. With the server up, the order gets a FIK that also reaches the backoffice; with
 * it down, the order gets a locally computed PKP and BKP. When the app is offline with no
 * certificate, the order leaves EET.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Taxes;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** EET: the setup wizard's upload, and the fiscal codes of a paid order online and offline. */
@RunWith(RobolectricTestRunner.class)
public class EetTest {
    /**
     * The folder is removed after each test, so every test signs with its own new key.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File cert;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        startBackoffice();
        registerDevice();
        // A test certificate (RSA key, self-signed) made by the JDK's keytool.
        cert = new File(folder.getRoot(), "cert.p12");
        // keytool comes from the running JDK. The alias eet and the password heslo123 are the ones
        // used later to load the key and check signatures.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "eet",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=CZ1212121218", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", cert.getPath(), "-storepass", "heslo123", "-keypass", "heslo123").redirectErrorStream(true).start();
        // stderr is merged into stdout, so reading this one stream to its end drains all output
        // before waitFor; an exit code of 0 means the keystore was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
    }

    @After
    public void tearDown() {
        stopBackoffice();
    }

    /**
     * Sets the text straight into a field of the given slide's view, without typing events.
     */
    private static void type(EetUpload wizard, int slide, int field, String text) {
        ((TextView) wizard.getSlides().get(slide).getView().findViewById(field)).setText(text);
    }

    /** Fills the first three slides and moves on to the fourth, which uploads. */
    private static void fillAndUpload(EetUpload wizard, File cert, String password) {
        type(wizard, 0, R.id.eet_dic, "CZ1212121218");
        type(wizard, 0, R.id.eet_id_provozovny, "11");
        wizard.findViewById(R.id.next).performClick();
        type(wizard, 1, R.id.eet_name_of_cashdesk, "Pokladna 1");
        wizard.findViewById(R.id.next).performClick();
        type(wizard, 2, R.id.eet_password, password);
        wizard.getSlides().get(2).getView().findViewById(R.id.eet_certificate).performClick();
        // The certificate picker is answered with a file Uri, as if the user had chosen cert.p12.
        ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
        shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cert)));
        wizard.findViewById(R.id.next).performClick();
    }

    @Test
    public void wizardUploadsTheSettingsAndTheCertificate() throws Exception {
        MainBackofficeActivity main = syncAndOpenMain();
        openFromDrawer(main, R.string.menu_eet);
        EetUpload wizard = Robolectric.buildActivity(EetUpload.class, shadowOf(main).getNextStartedActivity()).setup().get();

        fillAndUpload(wizard, cert, "spatne");
        // After the wrong password the wizard returns to slide 0 with a toast, and the channel's
        // eet stays JSON null.
        waitFor("the refusal", () -> wizard.getPager().getCurrentItem() == 0 && ShadowToast.getTextOfLatestToast() != null, 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Certifikát nelze načíst"));
        assertTrue(channel().get("eet").isJsonNull());

        fillAndUpload(wizard, cert, "heslo123");
        // The second attempt with the right password uploads; the wait polls until eet becomes an
        // object.
        waitFor("the upload", () -> channel().get("eet").isJsonObject(), 10000);
        JsonObject eet = channel().getAsJsonObject("eet");
        assertEquals("CZ1212121218", eet.get("dic_popl").getAsString());
        assertEquals("11", eet.get("id_provoz").getAsString());
        assertEquals("Pokladna 1", eet.get("id_pokl").getAsString());
        // The uploaded certificate must match the file byte for byte after Base64 decoding.
        assertArrayEquals(Files.readAllBytes(cert.toPath()), Base64.getDecoder().decode(eet.get("certificate").getAsString()));
        // Index 3, the fourth slide, stays current after the upload.
        assertEquals(3, wizard.getPager().getCurrentItem());

        wizard.findViewById(R.id.next).performClick();
        wizard.findViewById(R.id.done).performClick();
        // Leaving the wizard starts SyncActivity, so the new EET settings get synced.
        assertEquals(SyncActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    /** The channel's EET settings as the wizard leaves them, the certificate where the wizard puts it; then the sync. */
    private MainBackofficeActivity eetReady() throws Exception {
        // The fields mirror what the wizard uploads; id_pokl is Pokladna1 here, and that value
        // goes into the signed string below.
        JsonObject eet = new JsonObject();
        eet.addProperty("dic_popl", "CZ1212121218");
        eet.addProperty("id_provoz", "11");
        eet.addProperty("id_pokl", "Pokladna1");
        eet.addProperty("rezim", 0);
        eet.addProperty("certificate", Base64.getEncoder().encodeToString(Files.readAllBytes(cert.toPath())));
        eet.addProperty("password", "heslo123");
        eet.addProperty("paused", 0);
        channel().add("eet", eet);
        // The same PKCS12 file goes into the app's private eet directory as cert.p12; the offline
        // case later deletes it from there.
        Files.copy(cert.toPath(), new File(context().getDir("eet", Context.MODE_PRIVATE), "cert.p12").toPath());
        return syncAndOpenMain();
    }

    /** A paid order of one espresso (55 Kč, 21 % VAT), as the cash desk closes it. */
    private static Orders paidOrder(MainBackofficeActivity main) {
        Orders order = new Orders(main, new Base(main, ""));
        order.setStatus(Base.STATUS_PAID);
        order.setDate_of_paid(System.currentTimeMillis());
        // The invoice id is one of the fields signed into the PKP.
        order.setInvoiceId("2024001");
        order.setNeed_send_to_eet(true);
        order.save();
        ItemsInOrder line = new ItemsInOrder();
        line.setItem(new Select().from(Items.class).where("name = ?", "Espresso").executeSingle());
        line.setName("Espresso");
        // Price 55 and amount 1 give the total 55.00 that appears in the signed string.
        line.setPrice(55);
        line.setAmount(1);
        line.setTax(new Select().from(Taxes.class).where("tax = ?", 21).executeSingle());
        line.setOrders(order);
        line.save();
        return order;
    }

    @Test
    public void paidOrderGetsItsFiscalCodeAndGoesToTheBackofficeWithIt() throws Exception {
        MainBackofficeActivity main = eetReady();
        Orders order = paidOrder(main);
        main.closeTransaction(order);

        // The FIK is empty until the registration answers; reload reads the order afresh on every
        // poll.
        waitFor("the FIK", () -> !reload(order).getFik().isEmpty(), 10000);
        String fik = reload(order).getFik();
        // The same FIK has to be in the backoffice's eet_receipts and then in the order the till
        // sends.
        assertEquals(fik, channel().getAsJsonArray("eet_receipts").get(0).getAsJsonObject().get("fik").getAsString());
        waitFor("the order at the backoffice", () -> channel().getAsJsonArray("orders").toString().contains(fik), 10000);
    }

    @Test
    public void withoutTheEetServiceTheOrderIsSignedOffline() throws Exception {
        MainBackofficeActivity main = eetReady();
        // Stopping the backoffice before closing makes the registration fail, so the FIK stays
        // empty while a PKP is still produced.
        stopBackoffice();
        Orders order = paidOrder(main);
        main.closeTransaction(order);
        waitFor("the PKP", () -> !reload(order).getPkp().isEmpty(), 10000);

        Orders signed = reload(order);
        assertTrue(signed.getFik().isEmpty());
        byte[] pkp = Base64.getDecoder().decode(signed.getPkp());
        // The keystore is loaded again from the test's file, so the PKP must check against that
        // certificate's public key.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(cert), "heslo123".toCharArray());
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(ks.getCertificate("eet"));
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").format(signed.getDate_of_paid());
        // The signed text is the fields joined by |: DIČ, premises, cash desk, invoice number,
        // date of paid and the total with two decimals. It must match the app's text exactly, or
        // verify fails.
        check.update(("CZ1212121218|11|Pokladna1|2024001|" + date + "|55.00").getBytes(StandardCharsets.UTF_8));
        assertTrue(check.verify(pkp));
        StringBuilder bkp = new StringBuilder();
        // The BKP is the SHA-1 of the PKP bytes in uppercase hex: 20 bytes give 40 digits, which
        // the regex below expects as five groups of 8 joined by dashes.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(pkp)) bkp.append(String.format("%02X", b));
        assertEquals(bkp.toString(), signed.getBkp().replace("-", ""));
        assertTrue(signed.getBkp().matches("([0-9A-F]{8}-){4}[0-9A-F]{8}"));

        // Known offline with no certificate: the order is taken out of EET.
        new File(context().getDir("eet", Context.MODE_PRIVATE), "cert.p12").delete();
        ((MyApplication) main.getApplication()).setBackoffice_online(false);
        Orders second = paidOrder(main);
        main.closeTransaction(second);
        // Nothing here can be waited for, so the main looper is idled to run any work that
        // closeTransaction posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Taken out of EET: the flag is cleared and no PKP is made.
        assertFalse(reload(second).getNeed_send_to_eet());
        assertTrue(reload(second).getPkp().isEmpty());
    }
}
