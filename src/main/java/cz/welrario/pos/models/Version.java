/*
 * An ActiveAndroid model of the Version table with two integer columns, the app version and the
 * database version; only setters are shown, so callers fill both fields and save the row
 * themselves.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The single row that records which app version (versionCode) and which database version
 * (manifest meta-data WELRARIO_DB_VERSION) last reset the local database.
 */
@Table(name = "Version")
public class Version extends Model {

    @Column(name = "version")
    private int version;

    @Column(name = "version_db")
    private int version_db;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVersionDb(int version_db) {
        this.version_db = version_db;
    }
}
