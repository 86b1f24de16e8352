/*
 * Shows the signed-in account's friends as a checkable list, adds a friend by account name, and
 * removes the checked ones. Each network step is a Runnable queued on a ThreadQueue. The Runnable
 * logs in through the shared UsrMgr, sends its request, reloads the account with getUserData,
 * calls Close, and posts message 0 to the main-thread Handler. That message rebuilds the list from
 * UsrMgr's m_account. Checkbox state lives in MulAdapter's static map keyed by row position: the
 * row click listener writes it, and both the remove button and deleteFriends read it.
 */
package www.glinkwin.com.glink.usrmgr;

import ObveRa.AppConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.ThreadQueue;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

public class FriendsMgr extends Activity implements View.OnClickListener{
    SSUDPClient client;
    MulAdapter adapter;
    /**
     * Created on the UI thread in onCreate, so the worker Runnables post to it instead of touching
     * the list or dialog views directly.
     */
    private Handler handler;
    private UsrMgr usrMgr;
    private ListView listView;
    private EditText device_name;
    private EditText device_cid;
    private EditText device_pwd;
    private Button device_remove;
    private ArrayList<String> groups;
    private ImageView pic_edit;
    private int device_position;
    private final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * Runs the load, add and delete tasks off the main thread; closed in onDestroy.
     */
    private ThreadQueue threadQueue;
    private Bitmap bitmap = null;
    private boolean run = true;
    /**
     * Rebuilt on every ShowInputDlg call; the popup's own Cancel and OK buttons dismiss it through
     * this field.
     */
    private PopupWindow mpop;
    private LinearLayout device_cover;

    /**
     * One reusable message dialog; dialogShowMessage replaces its title and text before showing
     * it.
     */
    private AlertDialog mAlertDialog;

    /**
     * Activity reference kept for the anonymous listeners and Runnables, where this would mean the
     * inner object.
     */
    final Context mctx = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_mgr);
        // Must follow setContentView because initView looks up the title bar and back views in the
        // inflated layout.
        initView();
        listView = (ListView) findViewById(R.id.list);
        device_name = (EditText) findViewById(R.id.device_name);
        device_cid = (EditText) findViewById(R.id.device_cid);
        device_pwd = (EditText) findViewById(R.id.device_pwd);
        device_remove = (Button) findViewById(R.id.device_remove);
        usrMgr = UsrMgr.getInstance(this);
        threadQueue = new ThreadQueue();
        // Message 0 rebuilds the friend list from UsrMgr's account; message 1 comes from
        // addFriends when the server rejects the add.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:
                        Log.e("view","UpdateListView");
                        UpdateListView();
                        break;
                    case 1:
                        dialogShowMessage("添加失败", "没有这个用户");
                        break;
                }
            }
        };
        ((Button)findViewById(R.id.device_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowInputDlg();
            }
        });

        device_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<Integer, Boolean> isSelected;
                isSelected= MulAdapter.getIsSelected();
                // The delete dialog appears only if at least one row is checked; with nothing
                // checked the tap does nothing.
                boolean flag=false;
                // Every key from 0 to size-1 was seeded false by MulAdapter.initData, so get(i)
                // always finds a value to unbox.
                for (int i = 0; i < isSelected.size(); i++) {
                    if(isSelected.get(i)){
                        flag=true;
                        break;
                    }
                }
                if(!flag)return;

                new AlertDialog.Builder(mctx)
                        .setMessage(getString(R.string.btn_delete_friends))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The parameter is unused by deleteFriends, which reads the
                                // selection from the adapter map itself.
                                threadQueue.addTask(deleteFriends," ");

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
        // Needs listView, which is looked up above.
        ListViewInit();
        // Title and message start blank and are filled in by dialogShowMessage; OK just cancels
        // the dialog.
        mAlertDialog = new AlertDialog.Builder(this).setTitle("")
                .setMessage("")
                .setPositiveButton(getString(R.string.str_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertDialog.cancel();
                            }
                        })
                .create();
        mAlertDialog.setCancelable(false);
        // The list first shows the account cached on disk by UsrMgr; this background load
        // refreshes it through message 0 once the server answers.
        threadQueue.addTask(loadAccount,null);

    }
    private void initView() {
        // 进入和退出的动画
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        // Tints the status bar with the same color as the title bar so the two blend.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor(AppConfig.titleColor));
        findViewById(R.id.title).setBackgroundColor(
                Color.parseColor(AppConfig.titleColor));
        ((TextView)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Row i holds the guest name of friend i of m_account, decoded with the platform default
     * charset; deleteFriends relies on this index match.
     */
    private void ListViewInit() {

        groups = new ArrayList<String>();
        for(int i = 0;i<UsrMgr.getInstance(this).m_account.getFriendsCount();++i){
            groups.add(new String(UsrMgr.getInstance(this).m_account.getFriends(i).getGuest().toByteArray()));
        }
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The ViewHolder was stored as the row's tag in getView.
                MulAdapter.ViewHolder holder = (MulAdapter.ViewHolder) view.getTag();
                holder.cb.toggle();
                // Records the new state by position so the remove button and deleteFriends can see
                // it.
                MulAdapter.getIsSelected().put(position, holder.cb.isChecked());
            }
        };
        adapter = new MulAdapter(this, groups);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
    }
    /**
     * A new adapter is built instead of notifying the old one, so the static selection map is
     * replaced and every checkbox ends up cleared after each refresh.
     */
    private void UpdateListView(){
        groups.clear();
            for(int i = 0;i<UsrMgr.getInstance(this).m_account.getFriendsCount();++i){
                groups.add(new String(UsrMgr.getInstance(this).m_account.getFriends(i).getGuest().toByteArray()));
            }
        adapter = new MulAdapter(this, groups);
        listView.setAdapter(adapter);
    }
    @Override
    public void onDestroy(){
        threadQueue.close();
        run = false;
        super.onDestroy();
    }
    @Override public void onPause(){
        super.onPause();
    }
    /**
     * Adapter for a checkbox list of friend names. Selection is a static position-keyed map shared
     * by all instances, and each constructor replaces it.
     */
    public static class MulAdapter extends BaseAdapter {
        private static HashMap<Integer, Boolean> isSelected;
        private Context context;
        private ArrayList<String> list;
        private LayoutInflater inflater=null;

        public MulAdapter(Context context, ArrayList<String> list){
            this.context=context;
            this.list=list;
            inflater = LayoutInflater.from(context);
            // Replacing the static map here discards any selection made under an earlier adapter.
            isSelected = new HashMap<Integer, Boolean>();
            // 初始化数据
            initData();
        }
        /**
         * Seeds false for every position so getView and the delete loops never unbox a missing
         * entry.
         */
        private void initData() {
            for (int i = 0; i < list.size(); i++) {
                getIsSelected().put(i, false);
            }
        }
        @Override
        public int getCount() {
            return list.size();
        }
        @Override
        public Object getItem(int i){
            return list.get(i);
        }
        @Override
        public long getItemId(int i){
            return i;
        }
        @Override
        public View getView(int position, View convertView,ViewGroup parent){
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered, and keeps its views in a
            // ViewHolder tag to skip findViewById on later binds.
            if(convertView==null){
                convertView=inflater.inflate(R.layout.group_item_view,null);
                holder = new ViewHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
                holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setTextColor(Color.BLACK);
            holder.tv.setText(list.get(position));
            // Reset from the map on every bind, because a recycled row would otherwise keep
            // another row's checkbox state.
            holder.cb.setChecked(getIsSelected().get(position));
            return convertView;
        }
        public static HashMap<Integer,Boolean> getIsSelected(){
            return isSelected;
        }
        public static void setIsSelected(HashMap<Integer, Boolean> isSelected){
            MulAdapter.isSelected = isSelected;
        }
        public static class ViewHolder {
            TextView tv;
            CheckBox cb;
        }
    }
    /**
     * Posts message 0 only when Login returns 0 and getUserData gets account data; Close runs
     * either way. An exception ends the task silently and skips both Close and the refresh.
     */
    Runnable loadAccount = new Runnable() {
        @Override
        public void run() {
            try {
                Log.e("run", "load account start...");
                UsrMgr usrmgr = UsrMgr.getInstance(mctx);
                int ret = usrmgr.Login();
                if (ret == 0 ) {
                    if(usrmgr.getUserData()) {
                        handler.sendEmptyMessage(0);
                    }
                }
                Log.e("run", "load account end");
                usrmgr.Close();
                Log.e("run", "load account end");
            } catch (Exception ex) {
            }
        }
    };
    /**
     * OK trims the entered text and, if it is not empty, queues addFriends with that text as its
     * parameter, then closes the popup.
     */
    private void ShowInputDlg(){
        int width;
        int height;
        final View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.add_friends,null,true);
        ((RelativeLayout)view.findViewById(R.id.pwdsettingbar)).setBackgroundColor(Color.parseColor(AppConfig.titleColor));
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpop.dismiss();
            }
        });
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = ((EditText)view.findViewById(R.id.edit_account)).getText().toString().trim();
                // Empty input leaves the popup open with nothing queued.
                if(s.isEmpty())return;
                threadQueue.addTask(addFriends,s);
                mpop.dismiss();
            }
        });
        mpop = new PopupWindow(view,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,true);
        mpop.setContentView(view);
        mpop.setFocusable(true);
        mpop.setOutsideTouchable(true);
        // With a background drawable set, the focusable, outside-touchable popup closes when the
        // user taps outside it.
        mpop.setBackgroundDrawable(new BitmapDrawable());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        height = dm.heightPixels;
        width = dm.widthPixels;
        // Centered over the list and raised by a sixth of the screen height; for example, a
        // 1920-pixel-tall screen gives a y offset of -320.
        mpop.showAtLocation(listView, Gravity.CENTER, 0,0 - (height / 6));
    }
    /**
     * Required by the implemented OnClickListener interface; every button uses its own listener
     * instead.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * After a successful login, removes friend i of m_account for each checked row i; a failed
     * removal is skipped so the rest still run. It then reloads the account, closes, and posts
     * message 0 whether or not the login worked.
     */
    Runnable deleteFriends = new Runnable() {
        @Override
        public void run() {
            Log.e("run", "deleteFriends start...");
            try {
                HashMap<Integer, Boolean> isSelected;
                isSelected= MulAdapter.getIsSelected();
                int ret = usrMgr.Login();
                if (ret == 0) {
                    for (int i = 0; i < isSelected.size(); i++) {
                        if(isSelected.get(i)){
                            try {
                                usrMgr.removeFriends(((UsrMgr.getInstance(mctx)).m_account.getFriends(i).getGuest().toByteArray()));
                            }catch (Exception e){}
                        }
                    }
                }
                // The result is not checked; the list is rebuilt from whatever m_account now
                // holds.
                usrMgr.getUserData();
                usrMgr.Close();
                handler.sendEmptyMessage(0);
                Log.e("run", "deleteFriends end");
            } catch (Exception ex) {
            }
        }
    };
    /**
     * Reads the account name passed to addTask from the queue's parameter and encodes it with the
     * default charset. A return of 0 reloads the account and refreshes the list, 10006 or 10018
     * shows the failure dialog, and any other code gives no feedback. Close runs in every case.
     */
    Runnable addFriends = new Runnable() {
        @Override
        public void run() {
            int ret = usrMgr.Login();
            if (ret == 0 ) {
                    ret = usrMgr.addFriends(threadQueue.param.get(0).toString().getBytes());
                if(ret == 0) {
                    if (usrMgr.getUserData()) {
                        handler.sendEmptyMessage(0);
                    }
                }else if(ret == 10006) {
                    handler.sendEmptyMessage(1);
                }else if(ret == 10018){
                    handler.sendEmptyMessage(1);
                }
            }
            usrMgr.Close();
        }
    };
    protected void dialogShowMessage(String title, String message) {
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(message);

        // Calling this while the dialog is already showing just replaces its text instead of
        // stacking a second dialog.
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }
    /**
     * Scales by densityDpi/160 and truncates; for example, 10 dp at 480 dpi gives 30 px.
     */
    public int dp2px(float dpValue) {
        float densityDpi = getResources().getDisplayMetrics().densityDpi;
        return (int) (dpValue * densityDpi / 160);
    }
    /**
     * Rounds to nearest; for example, 10 dp at density 2.625 is 26.25 + 0.5 = 26.75, which becomes
     * 26 px.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Inverse of dip2px with rounding; for example, 100 px at density 3.0 is 33.33 + 0.5, which
     * becomes 33 dp.
     */
    public int px2dip(float pxValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
