/*
 * Displays a document as a vertical stack of zoomable page images inside a scroll view. Setup
 * checks the network and then requests the page list from the server. Each page arrives as a
 * Base64 string; a background task decodes it to bytes, and Glide draws those bytes into that
 * page's own PhotoView, sized to one screen of content. A floating navigation button and the
 * scroll view's edge callbacks share the `page` counter: each tap moves one page-height down, and
 * a tap on the last page returns to the top. The wait dialog opens when a request starts and is
 * closed on failure, on an empty list, or by a finished page task.
 */
package com.landatro.mobilemrb.mr.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaselazyFragment;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.CustomedDialog;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.mr.vo.DocStream;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.encrypt.SystemBarUtils;
import com.zhuxing.frame.view.SmartScrollView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.extras.Base64;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class DocumentShowFragment extends BaselazyFragment {
    
    private CustomedDialog customedDialog;
    private List<DocStream> docStreamList;
    private DocIndex docIndex = null;
    
    private SmartScrollView sv_list;
    private RelativeLayout rl_error;
    private ImageView iv_nav;
    private LinearLayout ll_list;
    /**
     * Pixel size given to every page view, computed once in initData; scroll offsets for
     * navigation are multiples of `height`.
     */
    private int width;
    private int height;
    private boolean updateNewPage;
    /**
     * One-based index of the page the navigation button treats as current, changed by taps and by
     * the scroll view's edge callbacks.
     */
    private int page = 1;
    /**
     * Number of pages in the last server reply; it stays 1 until a reply arrives.
     */
    private int totalPage = 1;
    private Target<GlideDrawable> glideTarget;
    private boolean hasNextPage = false;
    private ProgressBar pg_progressbar;
    
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_document_show;
    }
    
    @Override
    protected void initView() {
        pg_progressbar=(ProgressBar)convertView.findViewById(R.id.pg_progressbar);
        sv_list = (SmartScrollView)convertView.findViewById(R.id.sv_list);
        rl_error = (RelativeLayout)convertView.findViewById(R.id.rl_error);
        ll_list = (LinearLayout)convertView.findViewById(R.id.ll_list);
        iv_nav = (ImageView)convertView.findViewById(R.id.iv_nav);
    }
    
    @Override
    public void initData() {
        //计算page需要的高度
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        int statusBarHeight = SystemBarUtils.getStatusHeight(context);
        width = SystemBarUtils.getScreenWidth(context);
        height = SystemBarUtils.getScreenHeight(context) - statusBarHeight - h;
        //获取传递数据
        if (docIndex == null) {
            Bundle bundle = getArguments();
            docIndex = (DocIndex)bundle.getSerializable("docIndex");
            updateNewPage = bundle.getBoolean("updateNewPage", false);
        }
        // An empty network type counts as offline: the error panel is shown and no request is
        // made.
        if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
            ToastUtils.showToast(R.string.tip_no_internet);
            sv_list.setVisibility(View.GONE);
            rl_error.setVisibility(View.VISIBLE);
        } else {
            sv_list.setVisibility(View.VISIBLE);
            rl_error.setVisibility(View.GONE);
            getDocStreamByServer(docIndex);
        }
    }
    
    private void getDocStreamByServer(DocIndex docIndex) {
        HttpHelper.get(UrlWrapper.getDocStreamUrl(docIndex), new BaseEntryResponse(Constant.URIEncoding) {
            
            @Override
            public void success(BaseEntry response) {
                String jsonArray = response.getData();
                docStreamList = JSON.parseArray(jsonArray, DocStream.class);
                // With zero pages no decode task runs, so nothing else would close the wait
                // dialog; it is closed here instead.
                totalPage = docStreamList.size();
                if (totalPage == 0) {
                    CustomedDialog.dismissDialog(customedDialog);
                    CustomedDialog.clearWaitInstanceDismiss();
                }
                showDocStreamUI();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString,
                                  BaseEntry error_response) {
                // On failure the wait dialog is closed, and the error panel is shown.
                CustomedDialog.dismissDialog(customedDialog);
                CustomedDialog.clearWaitInstanceDismiss();
                sv_list.setVisibility(View.GONE);
                rl_error.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onStart() {
                //启动加载对话框
                if (customedDialog == null && context != null) {
                    customedDialog = CustomedDialog.getWaitInstance(context, "正在加载...");
                }
                CustomedDialog.showDialog(customedDialog);
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                int code = response.getErrCode();
                // Error code 0 means the page list is valid and the list view is shown. Any other
                // code hides the list, closes the dialog and shows the server's message.
                switch (code) {
                    case 0:
                        sv_list.setVisibility(View.VISIBLE);
                        rl_error.setVisibility(View.GONE);
                        break;
                    default:
                        CustomedDialog.dismissDialog(customedDialog);
                        sv_list.setVisibility(View.GONE);
                        rl_error.setVisibility(View.VISIBLE);
                        ToastUtils.showToast(response.getErrMsg());
                        break;
                }
            }
        });
    }
    
    private void showDocStreamUI() {
        // All page views share one LayoutParams of width × height, so page n (one-based) starts at
        // a scroll offset of (n - 1) * height, which the navigation button relies on.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        DocStream docStream = null;
        PhotoView photoView = null;
        for (int i = 0; i < docStreamList.size(); i++) {
            docStream = docStreamList.get(i);
            photoView = new PhotoView(context);
            photoView.setLayoutParams(layoutParams);
            ll_list.addView(photoView);
            // Each page gets its own decode task, and the tasks may finish in any order; each task
            // fills only the PhotoView it was given.
            new DocStreamTask(photoView, docStream.getReportValue()).execute();
        }
    }
    
    @Override
    public void setListener() {
        // Tapping the error panel retries with the same network check and request as initData.
        rl_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
                    ToastUtils.showToast(R.string.tip_no_internet);
                    sv_list.setVisibility(View.GONE);
                    rl_error.setVisibility(View.VISIBLE);
                } else {
                    sv_list.setVisibility(View.VISIBLE);
                    rl_error.setVisibility(View.GONE);
                    getDocStreamByServer(docIndex);
                }
            }
        });
        iv_nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Worked example with totalPage 3 and page 1: the first tap goes to page 2 and
                // scrolls to 1 * height. The second tap goes to page 3 and scrolls to 2 * height.
                // The third tap finds page not below 3, scrolls to 0 and resets page to 1.
                if (page < totalPage) {
                    hasNextPage = true;
                } else {
                    hasNextPage = false;
                }
                if (hasNextPage) {
                    page++;
                    sv_list.smoothScrollTo(0, (page - 1) * height);
                } else {
                    sv_list.smoothScrollTo(0, 0);
                    page = 1;
                }
                // The icon shows what the next tap will do: go to the next page while pages
                // remain, otherwise go back to the top.
                if (page < totalPage) {
                    iv_nav.setImageResource(R.drawable.vector_to_next_page_36);
                    hasNextPage = true;
                } else {
                    iv_nav.setImageResource(R.drawable.vector_to_top_page_36);
                    hasNextPage = false;
                }
            }
        });
        // When the user scrolls by hand to either edge, these callbacks resynchronise `page` so
        // the next button tap continues from that edge.
        sv_list.setScanScrollChangedListener(new SmartScrollView.ISmartScrollChangedListener() {
            @Override
            public void onScrolledToTop() {
                page = 1;
                iv_nav.setImageResource(R.drawable.vector_to_next_page_36);
            }
            
            @Override
            public void onScrolledToBottom() {
                page = totalPage;
                iv_nav.setImageResource(R.drawable.vector_to_top_page_36);
            }
        });
    }
    
    /**
     * Raw AsyncTask that moves Base64 decoding off the main thread; its result is passed to
     * onPostExecute as an Object and cast back to byte[].
     */
    private class DocStreamTask extends AsyncTask {
        
        private PhotoView photoView;
        
        private String docStream;
        
        public DocStreamTask(PhotoView photoView, String docStream) {
            this.photoView = photoView;
            this.docStream = docStream;
        }
        
        @Override
        protected Object doInBackground(Object[] objects) {
            // NO_WRAP decodes the string as a single unbroken line of Base64.
            byte[] bytes = Base64.decode(docStream, Base64.NO_WRAP);
            return bytes;
        }
        
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The dialog closes only when the navigation counter equals the page count. With the
            // counter still at its starting value of 1, this is true for a one-page document.
            if (page == totalPage) {
                CustomedDialog.dismissDialog(customedDialog);
            }
            // The navigation button is shown only when there is more than one page.
            if (totalPage > 1) {
                iv_nav.setVisibility(View.VISIBLE);
            } else {
                iv_nav.setVisibility(View.GONE);
            }
            byte[] bytes = (byte[])o;
            // A null context means the fragment is no longer attached; the user is told and the
            // host activity is closed instead of loading the image.
            if (context != null) {
                // Only the last started Glide target is kept in glideTarget; all requests are
                // bound to this fragment and cleared with it.
                glideTarget = Glide.with(DocumentShowFragment.this).load(bytes).fitCenter().override(width, height).listener(new RequestListener<byte[], GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, byte[] model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                    
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, byte[] model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                }).into(photoView);
            } else {
                ToastUtils.showToast("病历加载异常");
                getActivity().finish();
            }
            // Run after every finished page, whether or not the dialog was closed above.
            CustomedDialog.clearWaitInstanceDismiss();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        FragmentActivity activity = getActivity();
        // The kept Glide target is cleared only when the activity itself is finishing, not on an
        // ordinary stop.
        if (activity != null && activity.isFinishing()) {
            if (glideTarget != null) {
                Glide.clear(glideTarget);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentActivity activity = getActivity();
        // Repeats the onStop rule, so the target is also cleared if the fragment is destroyed
        // while its activity finishes.
        if (activity != null && activity.isFinishing()) {
            if (glideTarget != null) {
                Glide.clear(glideTarget);
            }
        }
    }
    
    @Override
    public void onDestroyView() {
        isFirstLoad = true;//重新设为true
        super.onDestroyView();
        Logger.i("=================onDestroyView");
        // Removes the page views from the scroll view, then unbinds drawables in the content
        // subtree so the decoded page images are no longer held by views.
        if (sv_list != null) {
            sv_list.removeAllViews();
        }
        unbindDrawables(convertView.findViewById(R.id.content));
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Exposes the wait dialog so a caller can share or inspect the one this fragment uses.
     */
    public CustomedDialog getCustomedDialog() {
        return customedDialog;
    }

    /**
     * A dialog set here before loading is reused by onStart, because a new one is created only
     * when this field is null.
     */
    public void setCustomedDialog(CustomedDialog customedDialog) {
        this.customedDialog = customedDialog;
    }
}
