package cz.welrario.pos;

import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.activeandroid.Cache;

@RunWith(RobolectricTestRunner.class)
public class CashdeskDbgTest {
    @Test
    public void dbg() {
        Cursor c = Cache.openDatabase().rawQuery("select name from sqlite_master", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(',');
        System.out.println("TABLES: " + sb + " path=" + Cache.openDatabase().getPath());
        System.out.println("APP=" + org.robolectric.RuntimeEnvironment.getApplication().getClass());
    }
}
