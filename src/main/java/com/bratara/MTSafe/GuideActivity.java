/*
 * onCreate builds the three guide pages once. Each page gets its layout and a background image
 * from the Chinese or the English set, and the same page views are handed to a ViewPager through
 * an inline adapter. The pages stay in mPages for the activity's lifetime; the adapter only
 * attaches and detaches them and never inflates. The three static arrays are read with the same
 * index, so they must keep the same length and order.
 */
package com.bratara.MTSafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;

/**
 * The first-run guide: three swipeable pages with Chinese or English images. The button on the
 * last page opens the login screen. first_use is left set, because the home screen shows its own
 * guide while it is set.
 */
public class GuideActivity extends Activity {
    private static final int[] PAGE_LAYOUTS = {R.layout.what_new_one, R.layout.what_new_two,
            R.layout.what_new_three};
    private static final int[] PAGE_IMAGES = {R.drawable.guide_01, R.drawable.guide_02, R.drawable.guide_03};
    private static final int[] PAGE_IMAGES_EN = {R.drawable.guide_en_01, R.drawable.guide_en_02,
            R.drawable.guide_en_03};

    private final View[] mPages = new View[PAGE_LAYOUTS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // The language is picked as MainActivity picks its guide: index 1 means English.
        int defaultLanguageIndex = Utility.getLocaleLanguage().equals("zh-CN") ? 0 : 1;
        // A stored SystemLanguage value wins over the locale, which only supplies the default when
        // nothing is saved. Any value other than 1 selects the Chinese images.
        int languageIndex = new SettingTools(this).getIntSharedWithDefault("SystemLanguage", defaultLanguageIndex);
        int[] images = languageIndex == 1 ? PAGE_IMAGES_EN : PAGE_IMAGES;

        for (int i = 0; i < PAGE_LAYOUTS.length; i++) {
            // Inflated with a null parent, because the ViewPager adds each page itself in
            // instantiateItem.
            mPages[i] = getLayoutInflater().inflate(PAGE_LAYOUTS[i], null);
            mPages[i].setBackgroundResource(images[i]);
        }
        // Only the last page's layout is expected to hold the start button. Calling finish after
        // starting the login screen keeps the guide off the back stack.
        mPages[mPages.length - 1].findViewById(R.id.iv_start_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                finish();
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so this check compares
                // by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mPages[position]);
                return mPages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
