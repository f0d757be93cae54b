package cz.welrario.pos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Dbg9Test {
    @Test
    public void dbg() throws Exception {
        android.database.Cursor c = com.activeandroid.Cache.openDatabase().rawQuery("select name from sqlite_master", null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(c.getString(0)).append(',');
        System.out.println("TABLES1 " + b);
    }
}
