/*
 * Feeds a ViewPager from a list of prebuilt Views given through setViews, and each page object is
 * the View itself, added to the container on instantiate and removed on destroy. Returning
 * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
 */
package www.glinkwin.com.glink.SDJ;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MYViewPagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<View> views;

    public void setViews(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        // Shows no pages until setViews has been called.
        return views != null ? views.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(views.get(position));

        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.e("remove", object + "");
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
