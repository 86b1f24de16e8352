/*
 * Lists the recordings or photos stored on the phone for one device and lets the user play or
 * delete them. onCreate picks the device's folder from the intent's position and label, sets up a
 * two-column MDView and fills it once through listFiles. A tap opens a recording in AviFilePlayer
 * only outside edit mode, and never opens a photo. The edit button toggles checking, and delete
 * removes the checked cells' files and thumbnails from disk and from the view.
 */
package www.glinkwin.com.glink.SDJ;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

/**
 * The local twin of DrivingFileActivityEx: the recordings (label 1) or photos (label 3) already
 * on the phone under the device's folders, newest first. A recording opens in AviFilePlayer; in
 * edit mode the checked files are deleted.
 */
public class IocalFileActivityEx extends Activity implements View.OnClickListener {
    private static final int CAMERA_PHOTO = 3;
    private MDView mdView;
    private String filePath;
    private boolean isPhoto;
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);
        WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
        findViewById(R.id.title).setBackgroundColor(Color.parseColor(AppConfig.titleColor));
        Bundle bundle = getIntent().getExtras();
        // position indexes SSUDPClientGroup, so the group must already hold the device when this
        // screen starts.
        String cid = SSUDPClientGroup.objectOfIndex(bundle.getInt("position")).clientCfg.strcid;
        isPhoto = bundle.getInt("label") == CAMERA_PHOTO;
        filePath = isPhoto ? FilePathManager.getCamPhotoPath(cid) : FilePathManager.getCamVideoPath(cid);
        ((TextView) findViewById(R.id.activity_local_title)).setText(bundle.getString("title"));
        findViewById(R.id.activity_local_return).setOnClickListener(this);
        findViewById(R.id.activity_local_bt).setOnClickListener(this);
        findViewById(R.id.activity_local_delete).setOnClickListener(this);
        mdView = (MDView) findViewById(R.id.activity_local_listviewex);
        mdView.setDefaultImage(R.drawable.file_defimage);
        mdView.setColumes(2);
        mdView.setOnItemClickListener(new MDView.OnItemClickListener() {
            @Override
            public void OnItemClick(MDView.Cell cell) {
                if (!isEdit && !isPhoto)
                    startActivity(new Intent(IocalFileActivityEx.this, AviFilePlayer.class)
                            .putExtra("fileName", filePath + "/" + cell.fileName));
            }
        });
        listFiles();
    }

    /** A recording's thumbnail is the .jpg beside it named by its first 8 characters (its hex time). */
    private void listFiles() {
        // listFiles returns null when the folder is missing or unreadable; that case shows an
        // empty list.
        File[] files = new File(filePath).listFiles();
        if (files == null)
            files = new File[0];
        // File sorts by path, so the files come in ascending name order and the loop walks them
        // backwards to put the newest first.
        Arrays.sort(files);
        for (int i = files.length - 1; i >= 0; i--) {
            String name = files[i].getName();
            if (!name.endsWith(isPhoto ? ".jpg" : ".avi"))
                continue;
            // A short name is cut at its extension instead. "ab.avi" has length 6, min(8, 2) = 2,
            // giving thumbnail "ab.jpg"; "1a2b3c4d_01.avi" gives "1a2b3c4d.jpg".
            String image = isPhoto ? files[i].getPath() : filePath + "/" + name.substring(0, Math.min(8, name.length() - 4)) + ".jpg";
            // lastModified is in milliseconds; the cell takes seconds.
            mdView.addCell(name, image, name, files[i].lastModified() / 1000);
        }
        mdView.updateChange();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_local_return:
                finish();
                break;
            case R.id.activity_local_bt:
                // Edit mode turns on only when it was off and MDView accepts the change; every
                // other outcome leaves it off.
                isEdit = mdView.setEditEnable(!isEdit) && !isEdit;
                findViewById(R.id.activity_local_delete).setVisibility(isEdit ? View.VISIBLE : View.GONE);
                break;
            case R.id.activity_local_delete:
                // Walks from the last index, so removing cell i does not shift the cells still to
                // be visited.
                for (int i = mdView.getCellSize() - 1; i >= 0; i--) {
                    MDView.Cell cell = mdView.getCell(i);
                    if (cell.isCheck) {
                        new File(filePath + "/" + cell.fileName).delete();
                        if (!isPhoto)
                            new File(cell.imagePathName).delete();
                        mdView.removeCell(i);
                    }
                }
                mdView.updateChange();
                break;
        }
    }
}
