/*
 * Shows and edits one device's basic settings inside Device_Setting. It looks up the device client
 * by the "device_position" argument and fills in the name, CID, password and version. For an owned
 * device it also lists the account's friends, with checkboxes marking who the device is already
 * shared with. A device received from someone else switches into shared mode, which hides the CID,
 * password and friend list and relabels the remove button. The checkbox states live in
 * MulAdapter's static map: ListViewInit fills it and item clicks update it. saveDeviceInfo, which
 * the host calls through the interface registered in onAttach, reads that same map and sends only
 * the differences to the server.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

public class Device_basic_setting extends Fragment implements Device_Setting.onSaveDeviceInfo {
    private ListView listView;
    private ArrayList<String> groups;
    private EditText device_name, device_pwd;
    private EditText device_cid;
    private ImageView pic_edit;
    private Button device_remove;
    /**
     * Device client for device_position, taken from SSUDPClientGroup. Its device record supplies
     * every field shown here and the CID used for sharing and removal.
     */
    SSUDPClient client;

    private final int REQUEST_CODE_PICK_IMAGE = 1;
    private Bitmap bitmap = null;
    private RelativeLayout viewcid;
    private int device_position = 0;
    /**
     * Set in onCreateView before ListViewInit runs. ListViewInit and saveDeviceInfo both return at
     * once when it is true.
     */
    private boolean sharedMode = false;   //是否共享的的设备，设置的时候区别处理

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.device_basic_setting, container, false);
        // Requires the arguments bundle that Device_Setting.setData attaches.
        device_position = getArguments().getInt("device_position");
        client = SSUDPClientGroup.objectOfIndex(device_position);

        listView = (ListView) mView.findViewById(R.id.list);
        device_name = (EditText)mView.findViewById(R.id.device_name);
        device_cid = (EditText)mView.findViewById(R.id.device_cid);
        device_pwd = (EditText)mView.findViewById(R.id.device_pwd);

        viewcid = (RelativeLayout) mView.findViewById(R.id.viewcid);
        device_remove = (Button) mView.findViewById(R.id.device_remove); //删除设备按钮

        // CID and password are shown read-only. Only the name field stays editable, and only for
        // owned devices.
        device_cid.setEnabled(false);
        device_pwd.setEnabled(false);

        TextView textView = (TextView) mView.findViewById(R.id.textViewVersion);
        textView.setText(SSUDPClientGroup.objectOfIndex(device_position).device.version);

        // Only the button's label changes here. Its click still runs the same database and file
        // deletion as for an owned device.
        if( client.device.shared ){
            sharedMode = true;

            viewcid.setVisibility(View.GONE);     //CID密码和修改按钮
            device_name.setEnabled(false);        //不能修改名称
            listView.setVisibility(View.GONE);

            TextView sharedhd = (TextView)mView.findViewById(R.id.sharedhd);
            sharedhd.setText("该设备来自 < " + client.device.customer + " > 的分享");

            RelativeLayout sharedLayx = (RelativeLayout)mView.findViewById(R.id.sharedhdx);
            sharedLayx.setVisibility(View.GONE);

            device_pwd.setVisibility(View.GONE);          //隐藏开关锁密码修改

            device_remove.setText("取消分享");
        } else {
            // The password text is filled only for owned devices, because in shared mode the field
            // is hidden.
            device_pwd.setText(client.device.strpwd);
        }

        device_name.setText(client.device.name);
        device_cid.setText(client.device.strcid);

        device_remove.setOnClickListener(new View.OnClickListener() {  //z执行删除当前设备
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = null;
                alertDialog = new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.str_set_remove_device_sure))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is keyed by the CID in both the database and
                                // FilePathManager. The whole host activity is then finished, not
                                // just the dialog.
                                DataBase.getInstance().deleteDevice(getContext(), client.device.strcid);
                                FilePathManager.deleteListArray(getContext(), client.device.strcid);
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//什么也不操作
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        });

        ListViewInit();
        return mView;
    }

    /**
     * Builds a string of length characters, each chosen by random.nextInt(55), which gives an
     * index from 0 to 54 into the literal alphabet. A length of 0 gives an empty string.
     */
    public static String getRandomString(int length) {
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int ix = 0; ix < length; ix++) {
            sb.append("ABCDEFGHJKLMNPRSTUVWXYZabcdefghijklmnprstuvwxyz23456789".charAt(random.nextInt(55)));
        }
        return sb.toString();
    }

    private void ListViewInit() {
        // Shared devices get no friend list, and saveDeviceInfo returns early for them as well.
        if( sharedMode ) return;

        groups = new ArrayList<String>();

        for( int ix=0; ix < UsrMgr.getInstance(getContext()).m_account.getFriendsCount(); ix++){
            // Friend names arrive as byte strings and are decoded with the platform default
            // charset. The share records below and in isShared are decoded the same way, so the
            // name comparisons match.
            String strCuste = new String(UsrMgr.getInstance(getContext()).m_account.getFriends(ix).getGuest().toByteArray());
            groups.add(strCuste);
        }

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the row's checkbox and mirrors the new state into the static map under
                // the row position, which is where saveDeviceInfo reads it later.
                MulAdapter.ViewHolder viewHolder = (MulAdapter.ViewHolder)
                        view.getTag();
                viewHolder.cb.toggle();
                MulAdapter.getIsSelected().put(position, viewHolder.cb.isChecked());
            }
        };

		/* 实例化自定义的MulAdapter */
        MulAdapter adapter = new MulAdapter(getContext(), groups);
		/* 绑定Adapter */
        listView.setAdapter(adapter);
		/* 设置ListView点击的监听 */
        listView.setOnItemClickListener(itemClickListener);

        //将已经共享的设备打钩
        HashMap<Integer, Boolean> isSelected;
        // Returns the static map that the constructor just filled with false for every row.
        isSelected = adapter.getIsSelected();

        int indexSel;

        if( isSelected == null ) return;
        for( int ix=0; ix < UsrMgr.getInstance(getContext()).m_account.getShareDevToCount(); ix++){
            String strCustomer = new String(UsrMgr.getInstance(getContext()).m_account.getShareDevTo(ix).getCustomer().toByteArray());
            String strCid = new String(UsrMgr.getInstance(getContext()).m_account.getShareDevTo(ix).getCid().toByteArray());
            // indexOf matches the first friend with that name, so if two friends share a name only
            // the first row is ticked.
            indexSel = groups.indexOf(strCustomer);

            // Only share records for this device's CID tick a row. Records for other devices, or
            // for customers not in the friend list, are ignored.
            if( indexSel != -1 && strCid.equals(client.device.strcid) ){
                isSelected.put(indexSel, true);
            }
        }

        adapter.setIsSelected(isSelected);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * List adapter for the friend rows, each with a checkbox. The checked states sit in a static
     * map so that code without a reference to the adapter can read them.
     */
    public static class MulAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> list;
        private LayoutInflater inflater = null;
        /**
         * Because this map is static, every MulAdapter shares it, and constructing a new adapter
         * discards the previous selections.
         */
        private static HashMap<Integer, Boolean> isSelected;

        public MulAdapter(Context context, ArrayList<String> list){
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
            isSelected = new HashMap<Integer, Boolean>();
            initData();//初始化数据
        }

        private void initData() {
           // Seeds one false entry per row under keys 0 to size-1. getView unboxes these values,
           // so every position needs an entry.
           for (int i = 0; i < list.size(); i++) {
                getIsSelected().put(i, false);
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Reuses a recycled row's holder when one is available, and inflates and tags a new
            // row only the first time.
            if ( convertView == null ) {
                convertView = inflater.inflate(R.layout.group_item_view, null);
                holder = new ViewHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
                holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setTextColor(0xFF000000);
            holder.tv.setText(list.get(position));
            // The checkbox is reset from the map on every bind, since a recycled row still carries
            // the previous row's state.
            holder.cb.setChecked(getIsSelected().get(position));
            return convertView;
        }

        public static HashMap<Integer, Boolean> getIsSelected() {
            return isSelected;
        }

        public static void setIsSelected(HashMap<Integer, Boolean> iss) {
            isSelected = iss;
        }

        public static class ViewHolder {
            TextView tv;
            CheckBox cb;
        }
    }

    /**
     * Registers this fragment as the host's save listener. The cast requires the host to be
     * Device_Setting.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Device_Setting) activity).setOnsaveDeviceInfoListener(this);
    }

    /**
     * Scans the account's share records for an exact customer and CID pair. Returns true on the
     * first match, and false when there is none or the list is empty.
     */
    boolean isShared(String customer, String strcid){
        String customx, cidx;

        for( int ix=0; ix < UsrMgr.getInstance(getContext()).m_account.getShareDevToCount(); ix++){
            customx = new String(UsrMgr.getInstance(getContext()).m_account.getShareDevTo(ix).getCustomer().toByteArray());
            cidx = new String(UsrMgr.getInstance(getContext()).m_account.getShareDevTo(ix).getCid().toByteArray());

            if( customer.equals(customx) && strcid.equals(cidx) ){
                return true;
            }
        }

        return false;
    }

    @Override
    public void saveDeviceInfo() { //保存设备设置
        // Nothing is sent for a device that was shared to this account.
        if( sharedMode ) return;

        boolean needRelogin = false;
        UsrMgr usrMgr = UsrMgr.getInstance(getContext());
        boolean share;

        HashMap<Integer, Boolean> isSelected;
        isSelected = MulAdapter.getIsSelected();

        if( isSelected == null ) return;

        // Any exception ends the loop without being reported. The finally block still closes the
        // session if a login succeeded.
        try {
            // The first row whose checkbox differs from the server record triggers a single login.
            // If Login does not return 0, the loop stops and no changes are sent. Example: with
            // rows {0:true, 1:false} and only friend 1 currently shared, two sharedDevice calls go
            // out over one session, one to share and one to unshare. The map and groups have equal
            // sizes because initData seeds one entry per group.
            for (int ix = 0; ix < isSelected.size(); ix++) {
                share = isSelected.get(ix);
                if (share != isShared(groups.get(ix), client.device.strcid)) {
                    if (!needRelogin) {
                        if (usrMgr.Login() == 0) {
                            needRelogin = true;
                        } else {
                            break; //中断
                        }
                    }

                    usrMgr.sharedDevice(client.device.strcid.getBytes(), groups.get(ix).getBytes(), share);
                }
            }

            if (needRelogin) {
                // Refreshes the user data once after all the changes, and only when a session was
                // opened.
                UsrMgr.getInstance(getContext()).getUserData(); //更新设备数据
            }
        } catch (Exception e){
        } finally {
            // Closes the session only if this call opened one.
            if (needRelogin) usrMgr.Close();
        }
    }
}
