/*
 * SQLite store of the hosts and services that were not in their good state when saved, one row per
 * host or service, tagged with its account name. Each DataHelper creates one instance. The save
 * methods append rows, deleteAll empties both tables, and the load methods return the names that
 * have a given status.
 */
package es.renvara.android.tinaglight.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.renvara.android.tinaglight.TiNagApplication;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.HostStatus;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.ServiceStatus;

import java.util.ArrayList;
import java.util.List;

public class DataPersistManager extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "data";
    /**
     * Neither table has a key, so saving the same host twice stores two rows.
     */
    private static final String HOST_CREATE = "CREATE TABLE host ( account text, name text, status int )";
    private static final String SERVICE_CREATE = "CREATE TABLE service (account text, name text, status int, host text)";

    DataPersistManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(HOST_CREATE);
        sqLiteDatabase.execSQL(SERVICE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("host", null, null);
            db.delete("service", null, null);
            db.close();
        } catch (Exception e) {
        }
    }

    public void saveHosts(final String accountName, final ArrayList<Host> hostList) {
        SQLiteDatabase db = getWritableDatabase();
        for (Host host : hostList) {
            // UP hosts are not stored. The status column holds the HostStatus ordinal, so
            // reordering that enum's constants changes what existing rows mean.
            if (host.getStatus() != HostStatus.UP) {
                ContentValues cv = new ContentValues();

                cv.put("account", accountName);
                cv.put("name", host.getName());
                cv.put("status", host.getStatus().ordinal());
                db.insert("host", null, cv);
                Log.i(TiNagApplication.TAG, "SQLITE writing host [" + accountName + "," + host.getName() + "]");
            }
        }
        // Each save opens and closes the database itself, so no connection stays open between
        // calls.
        db.close();
    }

    public void saveServices(final String accountName, final List<Service> serviceList) {
        SQLiteDatabase db = getWritableDatabase();
        for (Service service : serviceList) {
            // OK services are skipped, and status is stored as the ServiceStatus ordinal.
            if (service.getStatus() != ServiceStatus.OK) {
                ContentValues cv = new ContentValues();

                cv.put("account", accountName);
                // The owning host's name goes in its own column; loadServices later puts it in
                // front of the service name.
                cv.put("host", service.getHost().getName());
                cv.put("name", service.getName());
                cv.put("status", service.getStatus().ordinal());
                db.insert("service", null, cv);
                Log.i(TiNagApplication.TAG, "SQLITE writing service [" + accountName + "," + service.getName() + "]");
            }
        }
        db.close();
    }

    public ArrayList<String> loadHosts(final HostStatus status) {
        try {
            ArrayList<String> list = new ArrayList<String>();
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {"account", "name", "status"};

            // All rows are read and filtered in Java by comparing the status column with the
            // ordinal. The account column is fetched but not checked, so names from every account
            // are returned.
            Cursor c = db.query("host", columns, null, null, null, null, null);
            while (c.moveToNext()) {
                if (c.getInt(2) == status.ordinal()) {
                    String key = c.getString(1);
                    list.add(key);
                }
            }
            c.close();
            db.close();

            // An empty list means no rows matched; null means the query threw.
            return list;
        } catch (Exception e) {
            Log.e(TiNagApplication.TAG, "exception", e);
            return null;
        }
    }

    public ArrayList<String> loadServices(final ServiceStatus status) {
        try {
            ArrayList<String> list = new ArrayList<String>();
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {"account", "name", "status", "host"};

            Cursor c = db.query("service", columns, null, null, null, null, null);
            while (c.moveToNext()) {
                // The key is the host name followed directly by the service name, so host web1 and
                // service HTTP give web1HTTP.
                String k = c.getString(3) + c.getString(1);
                if (c.getInt(2) == status.ordinal()) {
                    list.add(k);
                }
            }
            c.close();
            db.close();

            return list;
        } catch (Exception e) {
            Log.e(TiNagApplication.TAG, "exception", e);
            return null;
        }
    }


}
