package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders on the phone: one root, and under it one folder per device (by CID) holding
 * usr, the mirror of the device's /mnt/sdmmc/usr, and the caches for thumbnails and the alarm list.
 */
public class FilePathManager {
    private static FilePathManager singleton;
    private static String rootPath;

    public static FilePathManager getInstance() {
        if (singleton == null)
            singleton = new FilePathManager();
        return singleton;
    }

    public static void initGlobalPath(String appDir) {
        rootPath = new File(Environment.getExternalStorageDirectory(), appDir).getPath();
        new File(rootPath).mkdirs();
    }

    private static String dir(String cid, String sub) {
        if (rootPath == null)
            initGlobalPath("SmartDoorBH");
        File f = new File(rootPath + "/" + cid + sub);
        f.mkdirs();
        return f.getPath();
    }

    public static void initUsrPath(String cid) {
        for (String sub : new String[]{"/camphoto", "/camvideo", "/document", "/photo", "/video"})
            dir(cid, "/usr" + sub);
    }

    public static String getUsrPath(String cid) {
        initUsrPath(cid);
        return dir(cid, "/usr");
    }

    public static String getCamPhotoPath(String cid) {
        return dir(cid, "/usr/camphoto");
    }

    public static String getCamVideoPath(String cid) {
        return dir(cid, "/usr/camvideo");
    }

    public static String getCamVideoCachePath(String cid) {
        return dir(cid, "/cache/camvideo");
    }

    public static String getPhotoCachePath(String cid) {
        return dir(cid, "/cache/camphoto");
    }

    public static String getRtmsgPath(String cid) {
        return dir(cid, "/rtmsg");
    }

    public static String getFacePhotoName(String cid) {
        return dir(cid, "") + "/face.jpg";
    }

    /** The device database lives in the app's root folder. */
    public static String getDataBaseName(String appDir) {
        return new File(Environment.getExternalStorageDirectory(), appDir).getPath() + "/device.db";
    }

    public static void deleteDeviceDataBase(String appDir) {
        new File(getDataBaseName(appDir)).delete();
    }

    /** Drops the cached thumbnails and alarm list of a removed device. */
    public static void deleteListArray(Context context, String cid) {
        delete(new File(rootPath + "/" + cid + "/cache"));
        delete(new File(rootPath + "/" + cid + "/rtmsg"));
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null)
            for (File c : files)
                delete(c);
        f.delete();
    }
}
