/*
 * Stores devices and alarm messages in SQLite and keeps SSUDPClientGroup in line with the stored
 * devices. Every method reaches the database through db(), which opens the file and creates both
 * tables when needed. The methods that take a Context first call open() to set the file path, so
 * one of them must run before updateDevice, pushMsgInsert, getPushMsgList or updatePushMsg.
 * bindOldDevice and deleteDevice also talk to the account through UsrMgr.
 */
package www.glinkwin.com.glink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

/**
 * The phone's device list and alarm messages, kept in the app folder's device.db. The device list
 * also feeds SSUDPClientGroup: every stored device and every device of the account gets a client.
 */
public class DataBase {
    private static DataBase singleton;
    private SQLiteDatabase db;
    /**
     * Set by the first open() and kept for the rest of the process.
     */
    private String dbPath;
    private Context mctx;

    public static DataBase getInstance() {
        if (singleton == null)
            singleton = new DataBase();
        return singleton;
    }

    /** Opens the file again when it was deleted (LockPatternLogin's reset wipes it). */
    private synchronized SQLiteDatabase db() {
        // Checking the file on each call lets the database come back, empty, after the file is
        // removed.
        if (db == null || !new File(dbPath).exists()) {
            if (db != null)
                db.close();
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            // Because cid is the key and store() uses CONFLICT_IGNORE, a device already stored
            // keeps its old name, password and flags.
            db.execSQL("CREATE TABLE IF NOT EXISTS device(cid TEXT PRIMARY KEY, name TEXT, pwd TEXT,"
                    + " msgid INTEGER DEFAULT 0, shared INTEGER DEFAULT 0, customer TEXT)");
            // UNIQUE(cid, date) allows one message per device per date, and pushMsgInsert ignores
            // repeats.
            db.execSQL("CREATE TABLE IF NOT EXISTS pushmsg(cid TEXT, filedate INTEGER, msgid INTEGER,"
                    + " read INTEGER DEFAULT 0, isdel INTEGER DEFAULT 0, type INTEGER, date INTEGER,"
                    + " video_offset INTEGER, msgtext TEXT, imagename TEXT, videoname TEXT, UNIQUE(cid, date))");
        }
        return db;
    }

    private void open(Context context) {
        mctx = context.getApplicationContext();
        if (dbPath == null) {
            dbPath = FilePathManager.getDataBaseName("SmartDoorBH");
            // Creates the folder so openOrCreateDatabase can make the file.
            new File(dbPath).getParentFile().mkdirs();
        }
    }

    private void store(String cid, String name, String pwd, int shared, String customer) {
        ContentValues cv = new ContentValues();
        cv.put("cid", cid);
        cv.put("name", name);
        cv.put("pwd", pwd);
        cv.put("shared", shared);
        cv.put("customer", customer);
        db().insertWithOnConflict("device", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private static String str(com.google.protobuf.ByteString b) {
        // Decodes the protobuf bytes with the platform's default charset.
        return new String(b.toByteArray());
    }

    /**
     * Stores the account's own and shared devices, then gives every stored device a client.
     */
    public void deviceInit(Context context) {
        open(context);
        SSUDPClientGroup group = SSUDPClientGroup.getInstance();
        CSCommOuterClass.Account account = UsrMgr.getInstance(context).m_account;
        // Account devices are stored first, so the query below sees them together with devices
        // added earlier on this phone.
        for (CSCommOuterClass.OwnDev dev : account.getOwnDevList())
            store(str(dev.getCid()), str(dev.getName()), str(dev.getPwd()), 0, "");
        for (CSCommOuterClass.OwnDev dev : account.getSharedDevList())
            store(str(dev.getCid()), str(dev.getName()), str(dev.getPwd()), 1, str(dev.getCustomer()));
        Cursor c = db().rawQuery("SELECT cid, name, pwd, msgid, shared, customer FROM device", null);
        while (c.moveToNext()) {
            // A cid already in the group keeps its client. Only new ones are added, with msgid,
            // shared and customer taken from the row.
            if (!SSUDPClientGroup.containsCID(c.getString(0)))
                group.add(mctx, c.getString(1), c.getString(0), c.getString(2), "",
                        c.getInt(3), 0, c.getInt(4), c.getString(5));
        }
        c.close();
    }

    /**
     * Binds to the account the stored devices it does not have yet (added without a server bind).
     * True when one was bound, so the list is built again.
     */
    public boolean bindOldDevice(Context context) {
        open(context);
        UsrMgr usrMgr = UsrMgr.getInstance(context);
        List<String> own = new ArrayList<>();
        for (CSCommOuterClass.OwnDev dev : usrMgr.m_account.getOwnDevList())
            own.add(str(dev.getCid()));
        boolean bound = false;
        // Only rows stored as own devices are candidates, so shared ones are never bound.
        Cursor c = db().rawQuery("SELECT cid, name, pwd FROM device WHERE shared = 0", null);
        while (c.moveToNext()) {
            if (own.contains(c.getString(0)))
                continue;
            // A login is tried before each bind until one bind has worked. A failed login stops
            // the loop with nothing more bound.
            if (!bound && usrMgr.Login() != 0)
                break;
            bound |= usrMgr.BindDevice(c.getString(0), c.getString(1), c.getString(2)) == 0;
        }
        c.close();
        // The account data is refreshed and the connection closed only when something was bound.
        if (bound) {
            usrMgr.getUserData();
            usrMgr.Close();
        }
        return bound;
    }

    public void addDevice(Context context, String cid, String name, String pwd) {
        open(context);
        store(cid, name, pwd, 0, "");
        if (!SSUDPClientGroup.containsCID(cid))
            SSUDPClientGroup.getInstance().add(mctx, name, cid, pwd, "", 0, 0, 0, "");
    }

    /**
     * Removes the device from the phone and from the account: its own device is unbound, a shared
     * one is given back.
     */
    public void deleteDevice(Context context, String cid) {
        open(context);
        SSUDPClient client = SSUDPClientGroup.objectOfCID(cid);
        // Read before the client is deleted below, since the group no longer has it afterwards. An
        // unknown cid is treated as an own device.
        boolean shared = client != null && client.device.shared;
        db().delete("device", "cid = ?", new String[]{cid});
        SSUDPClientGroup.deleteClientByCID(cid);
        UsrMgr usrMgr = UsrMgr.getInstance(context);
        // The local copies go first, so the device is gone from the phone even when the server
        // login fails.
        usrMgr.removeDeviceOfCID(cid);
        if (usrMgr.Login() == 0) {
            if (shared)
                usrMgr.acceptSharedDevice(cid.getBytes(), false);
            else
                usrMgr.UnBindDevice(cid);
            usrMgr.getUserData();
        }
        // Closed whether or not the login worked.
        usrMgr.Close();
    }

    /** assignment is one "column=value" pair, e.g. "msgid=57". */
    private static ContentValues values(String assignment) {
        // Splits at the first '=' only, so the value may itself contain '='. An assignment without
        // '=' has no kv[1] and throws.
        String[] kv = assignment.split("=", 2);
        ContentValues cv = new ContentValues();
        // The value is stored as text: "msgid = 57" sets column msgid to "57".
        cv.put(kv[0].trim(), kv[1].trim());
        return cv;
    }

    public void updateDevice(String cid, String assignment) {
        // A cid that is not stored updates no row.
        db().update("device", values(assignment), "cid = ?", new String[]{cid});
    }

    /** A record already held for the device's date is left as it is. */
    public void pushMsgInsert(String cid, int fileDate, int msgid, int read, int isdel, int type, int date,
                              int videoOffset, String msgText, String imageName, String videoName) {
        ContentValues cv = new ContentValues();
        cv.put("cid", cid);
        cv.put("filedate", fileDate);
        cv.put("msgid", msgid);
        cv.put("read", read);
        cv.put("isdel", isdel);
        cv.put("type", type);
        cv.put("date", date);
        cv.put("video_offset", videoOffset);
        cv.put("msgtext", msgText);
        cv.put("imagename", imageName);
        cv.put("videoname", videoName);
        db().insertWithOnConflict("pushmsg", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The device's messages that are not deleted, newest first. */
    public List<Map<String, Object>> getPushMsgList(String cid) {
        List<Map<String, Object>> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT date, filedate, msgtext, read, imagename, videoname FROM pushmsg"
                + " WHERE cid = ? AND isdel = 0 ORDER BY date DESC", new String[]{cid});
        String[] keys = {"date", "filedate", "msgText", "read", "imageName", "videoName"};
        while (c.moveToNext()) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < keys.length; i++)
                map.put(keys[i], c.getString(i) == null ? "" : c.getString(i));
            list.add(map);
        }
        c.close();
        return list;
    }

    public void updatePushMsg(String cid, String date, String assignment) {
        // date is the message's date as text; with cid it picks the one row that UNIQUE(cid, date)
        // allows.
        db().update("pushmsg", values(assignment), "cid = ? AND date = ?", new String[]{cid, date});
    }
}
