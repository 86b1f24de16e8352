/*
 * Serves a caller-built list of fragments to a pager: the page count is the list size, and page n
 * is element n. The list is held by reference, not copied.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MyFragmentPageAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> list;

    public MyFragmentPageAdapter(FragmentManager fm, ArrayList<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
