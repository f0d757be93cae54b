package cz.welrario.pos;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.models.Taxes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The models' rows and the rows they point at, through the database that the app's provider opens. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void itemWithItsTaxAndCategoryIsReadBack() {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Taxes tax = new Taxes();
        tax.setTax(12);
        tax.save();
        Tabs coffee = new Tabs();
        coffee.setName("Káva");
        coffee.save();
        Items item = new Items();
        item.setName("Espresso");
        item.setTax(tax);
        item.save();
        Buttons button = new Buttons();
        button.setItem(item);
        button.setTab(coffee);
        button.save();

        ActiveAndroid.clearCache();
        Buttons read = new Select().from(Buttons.class).where("tab=?", coffee.getId()).executeSingle();
        assertEquals("Espresso", read.getItem().getName());
        assertEquals(12, read.getItem().getTax().getTax());
        assertEquals("Káva", read.getTab().getName());
    }
}
