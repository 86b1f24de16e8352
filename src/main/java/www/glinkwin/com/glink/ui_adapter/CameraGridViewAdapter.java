/*
 * Adapts the global SSUDPClientGroup to a grid of device cards: the count, items and ids are read
 * from the group by index on every call, so the owner must call notifyDataSetChanged after the
 * group changes. Each card shows the device name (red while an alarm title is set), a type icon
 * and default cover picked by the first two characters of the device cid, and a saved face photo
 * when one exists. It also shows a status line and a blue or grey name bar for connected or
 * disconnected. Tapping the name bar reports the card position to the owner through the public
 * handler.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

public class CameraGridViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private FileController fileController;

    /**
     * Set by the owner to receive name-bar taps as message what 1 with the position in arg1; while
     * it is null, taps do nothing.
     */
    public Handler handler;

    /*
     * 设备接入列表GridView适配器
     * */
    public CameraGridViewAdapter(Context context, List<Map<String, Object>> data) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        fileController = FileController.getInstance();
    }

    @Override
    public int getCount() {
        // Reads the live group size each time, so the adapter keeps no copy of the device list.
        return SSUDPClientGroup.size();
    }

    @Override
    public Object getItem(int position) {
        return SSUDPClientGroup.objectOfIndex(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a device's id shifts when devices before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        SSUDPClient client = null;
        // The lookup runs only for positions below the current group size.
        if (position < SSUDPClientGroup.size()) {
            client = SSUDPClientGroup.objectOfIndex(position);
        }

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.camera_gridviewitem, parent, false);
            // Each card is sized to a third of the screen height, so about three rows fill the
            // screen.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, fileController.ScreenHeight(mContext) / 3));
            holder.camera_type = (ImageView) convertView.findViewById(R.id.imageViewDeviceType);
            holder.layout_device_name = (LinearLayout) convertView.findViewById(R.id.layout_device_name);
            holder.frame_face = (ImageView) convertView.findViewById(R.id.image_backgroud);
            holder.camera_name = (TextView) convertView.findViewById(R.id.device_name);
            holder.camera_sts = (TextView) convertView.findViewById(R.id.camera_sts);
            holder.image_play = (ImageView) convertView.findViewById(R.id.image_play);
            holder.voice_call = (LinearLayout) convertView.findViewById(R.id.voice_call);
            holder.cloud_disk = (LinearLayout) convertView.findViewById(R.id.cloud_disk);
            holder.device_setting = (LinearLayout) convertView.findViewById(R.id.device_setting);
            // The holder travels with the view, so a recycled view skips the findViewById calls
            // above.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int onceMsgId = client.device.remoteMsgid;
        int localMsgid = client.device.localMsgid;
        String name = client.device.name;
        if (client != null) {
            holder.camera_name.setText(client.device.name);
        }

        // The name turns red when the alarm title has more than 3 characters, e.g. a 4-character
        // title; 3 or fewer leaves it white.
        if (client.device.strAlarmTitle.length() > 3) {
            holder.camera_name.setTextColor(Color.RED);
        } else {
            holder.camera_name.setTextColor(Color.WHITE);
        }


        String strcid = client.device.strcid;
        BitmapDrawable DeviceIcon = null;
        BitmapDrawable DeviceCover = null;
        // substring(0, 2) needs a cid of at least two characters. "D1" and "BH" get the door
        // cover, D1 with the camera door icon and BH with the BLE door icon; any other prefix gets
        // the default video cover and camera icon.
        if (strcid.substring(0, 2).equals("D1") || (strcid.substring(0, 2).equals("BH"))) {
            DeviceCover = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.door_default);
            if (strcid.substring(0, 2).equals("D1")) {
                DeviceIcon = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.camera_door_icon);
            } else {
                DeviceIcon = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ble_door_icon);
            }
        } else {
            DeviceCover = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_videobk);
            DeviceIcon = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.camera_icon);
        }

        Bitmap cameraicon = DeviceIcon.getBitmap();
        Bitmap bkg = null;
        // The cover path is built from clientCfg.strcid, while the icon choice above used
        // device.strcid.
        String newCoverPath = FilePathManager.getInstance().getFacePhotoName(client.clientCfg.strcid);
        bkg = BitmapUtils.getDeviceCover(newCoverPath);
        // A null from getDeviceCover falls back to the default cover picked for the cid type.
        if (bkg == null) {
            bkg = DeviceCover.getBitmap();
        }
        holder.frame_face.setImageBitmap(bkg);
        holder.camera_type.setImageBitmap(cameraicon);

        holder.frame_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strCid = SSUDPClientGroup.objectOfIndex(position).clientCfg.strcid.substring(0, 2);

            }
        });


        holder.layout_device_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    // arg1 is the position captured when this view was bound; because views are
                    // recycled, the listener is replaced on every getView call.
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }
            }
        });

        if (client != null) {
            boolean isBle = client.bleDevice.isBle;

            // The status line text comes from the client, given this context.
            holder.camera_sts.setText(client.getShowMsg(mContext));
        }
        if (client != null) {
            // Either a BLE link or a network connection gives the blue bar (0x2878f7); with
            // neither the bar is grey (0x666666).
            if (client.bleDevice.bleConnected) {
                holder.layout_device_name.setBackgroundColor(Color.rgb(0x28, 0x78, 0xf7));
            } else if (client.isConnected) {
                holder.layout_device_name.setBackgroundColor(Color.rgb(0x28, 0x78, 0xf7));
            } else {
                holder.layout_device_name.setBackgroundColor(Color.rgb(0x66, 0x66, 0x66));
            }
        } else {
            if (client.isConnected || client.bleDevice.bleConnected) {
                holder.layout_device_name.setBackgroundColor(Color.rgb(0x28, 0x78, 0xf7));
            } else {
                holder.layout_device_name.setBackgroundColor(Color.rgb(0x66, 0x66, 0x66));
            }
        }

        return convertView;
    }

    private boolean isConnect(int position) {
        // Reads only the network connected flag of the client at that position; BLE state is not
        // considered.
        return SSUDPClientGroup.objectOfIndex(position).isConnected;
    }

    /**
     * Holds one card's child views so a recycled card is rebound without new lookups.
     */
    class ViewHolder {
        TextView camera_name;
        TextView camera_sts;
        ImageView camera_type;
        ImageView frame_face;
        ImageView monitor_info;
        ImageView image_play;
        LinearLayout voice_call;
        LinearLayout cloud_disk;
        LinearLayout device_setting;
        LinearLayout layout_device_name;
    }
}
