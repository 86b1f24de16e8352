/*
 * Browses the device's usr folder on the phone, taken from FilePathManager by the client's CID.
 * The current folder and its depth below usr are kept in pathName and deep. Each listing is
 * rebuilt into a list of HashMap rows that LocalFileListAdapter shows. A row click with position
 * -1 moves between folders, other clicks open videos, and the delete button removes the checked
 * files. Each of these ends in listFiles, which also runs on resume. The adapter writes checkbox
 * changes back into the rows through sendStatu.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.LocalFileListAdapter;

/**
 * The local tab of the cloud disk: the files downloaded from the device, under the device's
 * folder on the phone, browsable by folder. A video opens in the player; checked files are
 * deleted.
 */
public class LocalFileListMgr extends Fragment implements LocalFileListAdapter.CheckboxListener {
    private SSUDPClient mCLient;
    private View view;
    private String pathName;
    /**
     * Count of folders entered below usr; the ".." row is offered only while it is above 0, so
     * browsing cannot climb above usr.
     */
    private int deep = 0;
    private final List<HashMap<String, Object>> list = new ArrayList<>();
    private LocalFileListAdapter adapter;

    public LocalFileListMgr(SSUDPClient mCLient, SSUDPFtp ssudpFtp) {
        this.mCLient = mCLient;
    }

    public LocalFileListMgr() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_filemgr_local, container, false);
        view.findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(AppConfig.titleColor));
        // getUsrPath also creates the usr subfolders, so the first listing finds them.
        pathName = FilePathManager.getUsrPath(mCLient.clientCfg.strcid);
        adapter = new LocalFileListAdapter(getActivity(), list);
        adapter.setCheckboxListener(this);
        adapter.setOnItemClickListener(new LocalFileListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(int position, String name) {
                // Position -1 marks a folder row, ".." included.
                if (position == -1) {
                    if (name.equals("..")) {
                        deep--;
                        // getParent drops the last segment, e.g. ".../usr/video" becomes
                        // ".../usr".
                        pathName = new File(pathName).getParent();
                    } else {
                        deep++;
                        pathName = pathName + "/" + name;
                    }
                    listFiles();
                } else if (name.toLowerCase().endsWith(".avi")) {
                    startActivity(new Intent(getActivity(), AviFilePlayer.class).putExtra("fileName", pathName + "/" + name));
                } else if (name.lastIndexOf('.') > 0 && LocalFileListAdapter.movFileEixt.contains(name.substring(name.lastIndexOf('.')))) {
                    startActivity(new Intent(getActivity(), VideoViewIntent.class).putExtra("fileName", pathName + "/" + name));
                }
            }
        });
        ((ListView) view.findViewById(R.id.filelist)).setAdapter(adapter);
        view.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Folder rows are never deleted, even when checked.
                for (HashMap<String, Object> item : list) {
                    if (item.get("isdir").equals("no") && item.get("isChecked").equals("yes"))
                        new File(pathName + "/" + item.get("filename")).delete();
                }
                // The rebuilt list starts every row unchecked.
                listFiles();
            }
        });
        return view;
    }

    /** Lists again on every return, so new downloads show. */
    @Override
    public void onResume() {
        super.onResume();
        listFiles();
    }

    private void listFiles() {
        list.clear();
        if (deep > 0)
            list.add(row("..", true, null));
        // listFiles returns null for a missing or unreadable folder, which leaves only the ".."
        // row, if any.
        File[] files = new File(pathName).listFiles();
        if (files != null) {
            for (File f : files)
                list.add(row(f.getName(), f.isDirectory(), f));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Flags are the strings "yes" and "no", matched by equals elsewhere; ctime is in seconds. The
     * ".." row passes a null File, but isdir is true, so f is never read.
     */
    private HashMap<String, Object> row(String name, boolean isdir, File f) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("filename", name);
        map.put("isdir", isdir ? "yes" : "no");
        map.put("deep", deep);
        map.put("isChecked", "no");
        map.put("process", 0);
        if (!isdir) {
            map.put("ctime", f.lastModified() / 1000);
            map.put("filesize", f.length());
        }
        return map;
    }

    @Override
    public void sendStatu(boolean statu, int position) {
        // position indexes the whole list, so when deep > 0 the ".." row is index 0.
        list.get(position).put("isChecked", statu ? "yes" : "no");
    }
}
