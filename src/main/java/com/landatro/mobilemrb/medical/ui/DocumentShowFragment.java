/*
 * Shows one document image in a zoomable PhotoView, loaded either from the app's assets in
 * experience mode or from a server URL built from docIndex. initData first takes docIndex and
 * experienceFlag from restored state, or from the fragment arguments when nothing was restored. It
 * then starts a Glide load whose listener switches between the photo and the error hint.
 * retryListener repeats the network load and registers itself again on each failure, so the hint
 * can be retried any number of times. onDestroyView detaches drawable callbacks and unbinds the
 * content views.
 */
package com.landatro.mobilemrb.medical.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.zhuxing.frame.utils.NetUtils;
import com.landatro.mobilemrb.common.view.ErrorHintView;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.orhanobut.logger.Logger;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 文档图片相关显示
 */
public class DocumentShowFragment extends BaseFragment {
    /*文档图片显示组件*/
    PhotoView photoView;
    /*网络错误指示器*/
    ErrorHintView errorHintView;
    /**
     * Created lazily on the first network load and reused afterwards; only initData shows it, and
     * a retry loads without it.
     */
    private LoadingDialog loadingDialog;
    /*体验标识，true代表用户进入体验，false代表正常级使用*/
    private boolean experienceFlag = false;

    /**
     * Identifies the document: getDocRowkey names the asset file in experience mode, and
     * UrlBuilder.getDocImageUrl builds the remote address from it otherwise.
     */
    private DocIndex docIndex = null;
    /**
     * Last drawable delivered by a successful network load, kept so onDestroyView can clear its
     * callback.
     */
    private GlideDrawable glideDrawable = null;


    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and kept in rootView, which onDestroyView later searches for
        // R.id.content.
        rootView = inflater.inflate(R.layout.fragment_document_show_old, null);
        return rootView;
    }

    @Override
    public void initWidget(View view) {
        photoView = (PhotoView) view.findViewById(R.id.document_show);
        errorHintView = (ErrorHintView) view.findViewById(R.id.error_hint);


    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveState.
            docIndex = (DocIndex) savedInstanceState.getSerializable("docIndex");
            experienceFlag = savedInstanceState.getBoolean("experience_flag", false);
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Nothing is saved while docIndex is null; the flag is stored as a boxed Boolean through
        // putSerializable and read back with getBoolean, defaulting to false.
        if (docIndex != null) {
            outState.putSerializable("docIndex", docIndex);
            outState.putSerializable("experience_flag", experienceFlag);
        }
    }


    @Override
    public void initData(Bundle savedInstanceState) {
        // Arguments are read only when no docIndex was restored, so saved state takes precedence
        // over the original arguments.
        if (docIndex == null) {
            Bundle bundle = getArguments();
            docIndex = (DocIndex) bundle.getSerializable("docIndex");
            experienceFlag = bundle.getBoolean("experience_flag", false);
        }
        if (experienceFlag) {
            String path = "file:///android_asset/" + docIndex.getDocRowkey();
            Glide.with(this).load(path).fitCenter().into(photoView);
        } else {
            // An empty network type is treated as offline: the photo is hidden and the error hint
            // offers retry instead of starting a load.
            if (TextUtils.isEmpty(NetUtils.GetNetworkType(activity))) {
                photoView.setVisibility(View.GONE);
                errorHintView.loadFailure(retryListener);
            } else {
                photoView.setVisibility(View.VISIBLE);
                errorHintView.setVisibility(View.GONE);
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.create(activity, "正在加载...");
                }
                loadingDialog.show();
                // Both listener outcomes dismiss the dialog shown just above, so it never stays
                // open after the request settles.
                Glide.with(context)
                        .load(UrlBuilder.getDocImageUrl(docIndex))
                        .fitCenter()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(java.lang.Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                loadingDialog.dismiss();
                                photoView.setVisibility(View.GONE);
                                errorHintView.loadFailure(retryListener);
                                // Returning false leaves Glide's own handling in place, so the
                                // target still receives its error handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Returning false below lets Glide set this drawable into
                                // photoView as usual.
                                glideDrawable = resource;
                                loadingDialog.dismiss();
                                photoView.setVisibility(View.VISIBLE);
                                errorHintView.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(photoView);
            }
        }
        // The attacher is set up on every branch, including offline, right after any load request
        // has been started.
        PhotoViewAttacher attacher = new PhotoViewAttacher(photoView);
        attacher.setZoomable(true);
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {


            }
        });
        attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Recomputes the display matrix so the new scale type takes effect.
        attacher.update();
        photoView.invalidate();
    }


    /**
     * 网络加载错误重试监听器
     */
    ErrorHintView.OperateListener retryListener = new ErrorHintView.OperateListener() {
        @Override
        public void operate() {
            if (TextUtils.isEmpty(NetUtils.GetNetworkType(activity))) {
                photoView.setVisibility(View.GONE);
                errorHintView.loadFailure(retryListener);
            } else {
                photoView.setVisibility(View.VISIBLE);
                errorHintView.setVisibility(View.GONE);
                Glide.with(context)
                        .load(UrlBuilder.getDocImageUrl(docIndex))
                        .fitCenter()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(java.lang.Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                photoView.setVisibility(View.GONE);
                                errorHintView.loadFailure(retryListener);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                glideDrawable = resource;
                                photoView.setVisibility(View.VISIBLE);
                                errorHintView.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(photoView);
            }

        }
    };


    @Override
    public void setListener() {


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.i("=================onDestroyView");
        if (photoView != null) {
            if (photoView.getDrawable() != null) {

                // Clearing the callback stops the drawable from holding a reference back to the
                // view.
                photoView.getDrawable().setCallback(null);

            }
        }
        if (glideDrawable != null) {
            Logger.i("==========================glide");
            glideDrawable.setCallback(null);
        }
        // Requires rootView to be set, which creatView does.
        unbindDrawables(rootView.findViewById(R.id.content));


    }
}
