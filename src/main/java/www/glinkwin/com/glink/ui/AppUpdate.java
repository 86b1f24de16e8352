/*
 * When AppConfig.type is 6666, the constructor starts a background thread that fetches a short
 * version text, takes a three-digit version and a download URL from it, and posts message 3 to the
 * handler if that version is above 300. Once downFile is called, it shows a horizontal progress
 * dialog and streams the package to a fixed file in external storage on a worker thread. When the
 * stream ends, down() switches back to the handler's thread to close the dialog and call update().
 * update() opens the system installer only for a file whose package name and signatures match the
 * running app, then stores today's day-of-month, which isCheck compares against. The fields appUrl
 * and appVer are written by the constructor's thread, and pBar is shared between the calling
 * thread and the download thread.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppUpdate {
    /**
     * Receives message 3 when a newer version is found; down() also posts through it to get back
     * onto its thread.
     */
    Handler handler = null;
    private ProgressDialog pBar;
    private Context ctx;
    private static final String TAG = "AppUpdate";
    /**
     * Filled in by the constructor's thread; downFile refuses to start while appUrl is still null.
     */
    public  String appVer = null;
    public  String appUrl = null;

    HttpClient httpClient;

    public AppUpdate(final Handler handler,Context ctx)
    {
        this.ctx = ctx;
        this.handler = handler;
        // For any other type value, the constructor only stores the references and no check runs.
        if(AppConfig.type!=6666)
            return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Version file format: "ver:" + 3-digit version, download URL from offset 17
                    String ver = getWebText("http://update.example/app/android/smartdoor-ver.html");
                    // At least 17 characters are required because the URL starts at offset 17. For
                    // example, "ver:305" followed by ten more characters and then the URL gives
                    // appVer "305". Characters 7 to 16 are skipped.
                    if(ver == null || ver.length() < 17) return;
                    if(ver.charAt(0)!='v' || ver.charAt(1)!='e' || ver.charAt(2)!='r' || ver.charAt(3)!=':') return;
                    // appUrl is set before the version is parsed, so it stays set even if the
                    // three characters are not a number.
                    appUrl = ver.substring(17);
                    try {
                        appVer = ver.substring(4, 7);
                        int cur_version = Integer.parseInt(appVer);
                        // The comparison is numeric: "301" posts message 3, while "300" or "299"
                        // post nothing.
                        if (cur_version > 300 && appUrl != null)
                            handler.sendEmptyMessage(3);
                    } catch (java.lang.NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
    }
    private void updateCheckDate()
    {
        // The "dd" pattern gives a two-digit day of month, so on the 5th the stored value is "05".
        SimpleDateFormat format = new SimpleDateFormat("dd");
        String mm = format.format(new Date(System.currentTimeMillis()));
        SharedPreferences preferences = ctx.getSharedPreferences("CheckDate",	Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("CheckDate", mm);
        edit.commit();
    }
    /**
     * Returns true when the stored day differs from today. The default "0" never equals a real day
     * (01–31), so before any install has been launched this returns true.
     */
    private boolean isCheck()
    {
        String mm = "0";
        SimpleDateFormat format = new SimpleDateFormat("dd");
        String curM = format.format(new Date(System.currentTimeMillis()));
        SharedPreferences preferences = ctx.getSharedPreferences("CheckDate", Context.MODE_PRIVATE);
        mm = preferences.getString("CheckDate","0");
        int today = Integer.parseInt(curM);  int checkedDay = Integer.parseInt(mm);
        if(today == checkedDay ) return false;
        else        return true ;
    }

    private InputStream getInputStream(String point_url){
        try {
            URL url = new URL(point_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Charset", "GBK");
            //请求超时5s
            connection.setConnectTimeout(5000);
            connection.connect();
            int fileLength = connection.getContentLength();
            System.out.println("file length---->" + fileLength);
            Log.e("ccc","dddd");
            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            Log.e("ccc","111");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Sends a GET request and returns the whole body as text, or null on any failure. It rejects a
     * missing response, a missing entity, or a Content-Length below 1. The body is read in
     * 1024-byte steps into a 512 KB buffer.
     */
    private String getWebText(String url)
    {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        try {
            HttpResponse response = httpclient.execute(httpget);
            if(response == null ) return null;
            HttpEntity httpentity = response.getEntity();
            if(httpentity == null) return null;
            int size = (int)httpentity.getContentLength();
            // getContentLength returns a negative value when the length is unknown, so a body sent
            // without a Content-Length header yields null here.
            if(size<1)  return null;

            InputStream in = httpentity.getContent();
            if (in != null) {
                byte[] conbuf = new byte[512 * 1024];
                int cons = 0;
                int ret = 0;
                while (true) {
                    ret = in.read(conbuf, cons, 1024);
                    if (ret < 1) break;
                    cons += ret;
                }
                String line = null;
                if (cons > 0) {
                    // The bytes are decoded with the platform default charset.
                    line = new String(conbuf, 0, cons);
                    return line;
                }
                return null;
            }

        } catch (ClientProtocolException e) {
            Log.e(TAG, "update connect error0");

        } catch (IOException e) {
            Log.e(TAG, "update connect error1");

        }
        return null;
    }

    /**
     * Starts only once appUrl is set, but it downloads from the url argument. The dialog is
     * created and shown on the calling thread, so that thread needs a Looper, such as the UI
     * thread.
     */
    void downFile(final String url) {
        if(appUrl == null)
            return;
        pBar = new ProgressDialog(ctx);
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setTitle("正在下载");
        pBar.setMessage("请稍候...");
        pBar.setProgress(0);
        pBar.show();

        // The format shows whole megabytes, which matches setMax and setProgress below, both given
        // in MB.
        pBar.setProgressNumberFormat("%dMB/%dMB");
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    if(response == null) {
                        pBar.cancel();
                        return;
                    }
                    HttpEntity entity = response.getEntity();
                    if(entity == null) {
                        pBar.cancel();
                        return;
                    }
                    int length = (int) entity.getContentLength();
                    // A body under 1024 bytes, or one of unknown length, is treated as a failure
                    // and the dialog is closed.
                    if(length < 1024) {
                        pBar.cancel();
                        return;
                    }
                    // Integer division truncates the size. For example, 15,728,640 bytes gives a
                    // maximum of 15, and a file under 1 MB gives a maximum of 0.
                    pBar.setMax(length/1024/1024);
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        // The file is always written to the same name in the root of external
                        // storage, overwriting any earlier download. update() reads from this same
                        // path.
                        File file = new File(
                                Environment.getExternalStorageDirectory(),
                                "smartdoor.apk"
                        );
                        fileOutputStream = new FileOutputStream(file);
                        int size = 1024*1024;
                        int total = 0;
                        byte[] buf = new byte[size];
                        int ch = -1;
                        // Reads into a 1 MB buffer and updates progress from this worker thread
                        // after each chunk.
                        while ((ch = is.read(buf)) != -1) {

                            fileOutputStream.write(buf, 0, ch);
                            total+=ch;
                            pBar.setProgress(total/1024/1024);

                        }
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    // Reached only after the whole stream has been written and the file closed.
                    down();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }.start();
    }

    /**
     * Posts to the handler so that closing the dialog and starting the installer activity run on
     * the handler's thread, not the download thread.
     */
    void down() {
        handler.post(new Runnable() {
            public void run() {
                pBar.cancel();
                update();
            }
        });
    }

    void update() {
        // Offered only when the download is this app, signed with this app's own certificate.
        PackageManager pm = ctx.getPackageManager();
        PackageInfo apk = pm.getPackageArchiveInfo(new File(Environment
                .getExternalStorageDirectory(), "smartdoor.apk").getPath(), PackageManager.GET_SIGNATURES);
        try {
            // Arrays.equals compares the downloaded package's signatures with the installed app's
            // signatures element by element; a missing archive or a different package name stops
            // the update here.
            if (apk == null || !ctx.getPackageName().equals(apk.packageName) || !Arrays.equals(apk.signatures,
                    pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures))
                return;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
                Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "smartdoor.apk")),
                "application/vnd.android.package-archive");
        ctx.startActivity(intent);
        // The check date is recorded only after the installer has been launched.
        updateCheckDate();
    }

}
