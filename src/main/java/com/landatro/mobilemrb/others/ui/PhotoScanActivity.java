/*
 * Shows the photo files named in the "images" extra in a ViewPager, starting at the "position"
 * extra, with a "k/n" title. When "isdel" is true, the right title text removes the shown path
 * from the list, and because the pager adapter reads that same list, it redraws from what remains.
 * Leaving by the back key or the left button always ends with RESULT_OK and the current list under
 * "M_LIST", even when nothing was removed.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TitleBarView;

import java.util.ArrayList;

/**
 * Pages through the photos of the "images" extra from "position"; with "isdel" the title bar's
 * right button removes the shown photo. Leaving returns the remaining list as "M_LIST".
 */
public class PhotoScanActivity extends BaseActivity {

    /**
     * The shared list of file paths: the adapter, the title and the result all read it, and
     * deletion edits it in place.
     */
    private ArrayList<String> images;
    private ViewPager vp_photos;
    private TitleBarView titleBar;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_photo_scan;
    }

    @Override
    public void initWidget() {
        images = getIntent().getStringArrayListExtra("images");
        // A missing extra becomes an empty list, so getCount, showTitle and the delete handler
        // never see null.
        if (images == null) images = new ArrayList<>();
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBtnLeft(R.mipmap.nav_back);
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getIntent().getBooleanExtra("isdel", false)) {
            titleBar.setRightText("删除");
            titleBar.setTextRightOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (images.isEmpty()) return;
                    // Removes the path at the shown index; vp_photos is assigned further down, but
                    // a tap can only arrive after initWidget has finished, so it is set by then.
                    images.remove(vp_photos.getCurrentItem());
                    // Deleting the last photo leaves nothing to page through, so the screen closes
                    // and returns the empty list.
                    if (images.isEmpty()) {
                        onBackPressed();
                        return;
                    }
                    vp_photos.getAdapter().notifyDataSetChanged();
                    showTitle();
                }
            });
        }
        vp_photos = (ViewPager) findViewById(R.id.vp_photos);
        vp_photos.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so after a
            // removal each page shows the path now at its index rather than a stale image.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(PhotoScanActivity.this);
                iv.setImageBitmap(BitmapFactory.decodeFile(images.get(position)));
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        vp_photos.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
        // ViewPager keeps the index within 0..count-1; for position 0 the item does not change, so
        // no onPageSelected arrives and the title is set explicitly next.
        vp_photos.setCurrentItem(getIntent().getIntExtra("position", 0));
        showTitle();
    }

    private void showTitle() {
        // The title is 1-based: index 2 of five photos shows "3/5".
        titleBar.setTitleText((vp_photos.getCurrentItem() + 1) + "/" + images.size());
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putStringArrayListExtra("M_LIST", images);
        setResult(RESULT_OK, data);
        finish();
    }
}
