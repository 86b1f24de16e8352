/*
 * Builds a list of ImageViews and shows them one page each in a ViewPager. The choice of images
 * depends on AppConfig.type. SDJIMASS gets a single image, decoded as a scaled-down bitmap.
 * SDJ_CLEAN gets eight images set as view backgrounds, with the set picked by the device locale's
 * country. The adapter hands out views straight from mData, so mData must be filled before
 * setAdapter runs.
 */
package www.glinkwin.com.glink.SDJ;

import ObveRa.AppConfig;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;

/**
 * Shows a swipeable series of help images chosen by AppConfig.type.
 */
public class GuideActivity extends Activity {

    private static final String TAG = "GuideActivity";

    private int[] imgIdArray;
    private ArrayList<ImageView> mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
        findViewById(R.id.title).setBackgroundColor(Color.parseColor(AppConfig.titleColor));
        // The image list is built here, before the adapter is attached, because getCount reads
        // mData.size().
        if(AppConfig.type == AppConfig.SDJIMASS){
            initImassData();
        }else if(AppConfig.type == AppConfig.SDJ_CLEAN){
            initData();
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewPager mViewPager = (ViewPager) findViewById(R.id.guide_viewpager);

        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // Only detaches the page. The view instance stays in mData and is added again when
                // the page returns.
                container.removeView(mData.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view itself is the page key, which is why isViewFromObject can compare by
                // identity.
                container.addView(mData.get(position));
                return mData.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };

        mViewPager.setAdapter(mPagerAdapter);
    }

    private void initImassData(){
        Log.e(TAG, "onCreate: type = " + AppConfig.type);
        imgIdArray = new int[] { R.drawable.setup };
        mData = new ArrayList<ImageView>();
        for (int i = 0; i < imgIdArray.length; i++) {
            ImageView img = createResourceImageView(imgIdArray[i]);
            mData.add(img);
        }
    }

    private void initData(){
        try {
            mData = new ArrayList<ImageView>();

            // Only the country code "CN" picks the Chinese images. Every other country, including
            // other Chinese-speaking regions, gets the English set.
            boolean isCH = getResources().getConfiguration().locale.getCountry().equals("CN");
            if(isCH) {
                imgIdArray = new int[]{R.drawable.img1_clean, R.drawable.img2_clean, R.drawable.img3_clean,
                        R.drawable.img4_clean, R.drawable.img5_clean, R.drawable.img6_clean,
                        R.drawable.img7_clean, R.drawable.img8_clean};
            }else{
                imgIdArray = new int[]{R.drawable.img_e1_clean, R.drawable.img_e2_clean, R.drawable.img_e3_clean,
                        R.drawable.img_e4_clean, R.drawable.img_e5_clean, R.drawable.img_e6_clean,
                        R.drawable.img_e7_clean, R.drawable.img_e8_clean};
            }

            for (int i = 0; i < imgIdArray.length; i++) {
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Set as the background rather than the image source, so the drawable stretches to
                // fill the view. CENTER_INSIDE therefore has no effect on it.
                imageView.setBackgroundResource(imgIdArray[i]);
                mData.add(imageView);
            }
        }catch (Exception e){

        }
    }

    public ImageView createResourceImageView(int id) {
        ImageView ret  = new ImageView(this);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this first decode reads only the image size and does not
        // allocate pixels.
        opts.inJustDecodeBounds = true;

        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id, opts);
        // The real decode then halves each side. For example, a 1080x1920 image becomes 540x960, a
        // quarter of the pixels. RGB_565 uses 2 bytes per pixel instead of 4.
        opts.inSampleSize = 2;
        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeResource(getResources(), id, opts);
        ret.setImageBitmap(bitmap);
        return ret;
    }
}
