/*
 * Tracks the DcmImg images of one document and fetches the bitmap to show for a given index from
 * the image loader's cache. A cache hit is returned directly and decrements the loader's shared
 * loaded-image counter. A miss returns null and asks the loader to restart loading that image's
 * row key. stopLoadData tears loading down: it clears and stops the loader, then recycles and
 * evicts every bitmap cached for the requests held in list.
 */
package com.landatro.mobilemrb.mr.dcmScan;

import android.content.Context;
import android.graphics.Bitmap;

import com.landatro.imageloader.cache.BitmapCache;
import com.landatro.imageloader.core.SimpleImageLoader;
import com.landatro.imageloader.request.BitmapRequest;
import com.landatro.imageloader.utils.Md5Helper;
import com.landatro.mobilemrb.common.vo.DcmImg;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DcmBitMapHelper {
    private Context context;
    private List<DcmImg> dcmImages;
    private int count;
    private CurrentBitmapLoadListener currentBitmapLoadListener;
    private List<BitmapRequest> list;
    private boolean isFinish;
    private Map<String, Integer> rowkeyArray = new HashMap<>();
    private List<DcmImg> dcmImage;
    private DicomShowSurfaceView dicomShowSurfaceView;
    private DocIndex docIndex;
    private boolean isCallback = true;
    private boolean isStop = false;
    private int currentPos;
    private int currentPosition;
    private static String TAG = "DcmBitMapHelper";

    public DcmBitMapHelper(Context context, CurrentBitmapLoadListener currentBitmapLoadListener, DicomShowSurfaceView dicomShowSurfaceView) {
        this.context = context;
        this.currentBitmapLoadListener = currentBitmapLoadListener;
        this.dicomShowSurfaceView = dicomShowSurfaceView;
        list = new ArrayList<>();
    }

    private SimpleImageLoader imageLoader;

    //获取当前要显示的Bitmap对象
    public Bitmap getCurrentShowBitmap(int currentPos) {
        // The cache key is the MD5 of the image's row key. With no image list, or an index at or
        // past its end, the method returns null without touching the loader.
        Bitmap resBitmap = null;
        if (dcmImages != null && currentPos < dcmImages.size()) {
                resBitmap = imageLoader.getConfig().bitmapCache.get(Md5Helper.toMD5(dcmImages.get(currentPos).getImgRowkey()));
            if (resBitmap == null) {
                Logger.i("====currentPos: " + currentPos + ",==========bitmap null");
                DcmImg dcmImg = dcmImages.get(currentPos);
                // On a miss the caller gets null now; the restarted load is what later fills the
                // cache.
                imageLoader.restartRedict(dcmImg.getImgRowkey());
            }else{
                // Each cache hit lowers the shared loadedNum counter by one.
                SimpleImageLoader.loadedNum.addAndGet(-1);
            }
        }
        return resBitmap;
    }


    public void setCallBackable(boolean callback) {
        isCallback = callback;
    }

    public interface CurrentBitmapLoadListener {
        void onSyncLoadBitmap(Bitmap bitmap);
    }

    public List<DcmImg> getDcmImages() {
        return dcmImages;
    }

    public DocIndex getDocIndex() {
        return docIndex;
    }

    public void setDocIndex(DocIndex docIndex) {
        this.docIndex = docIndex;
    }
    public void stopLoadData(){
        // Without a loader there is nothing to clear, so only the stop flag is set.
        if(imageLoader == null){
            isStop = true;
            return;
        }
        imageLoader.clear();
        BitmapCache cache = imageLoader.getmCache();
        for(BitmapRequest request:list){
            Bitmap bitmap = cache.get(request);
            if(bitmap != null){
                // A recycled bitmap frees its pixel memory and cannot be drawn again, so no view
                // should still be showing it.
                bitmap.recycle();
            }
            cache.remove(request);
        }
        if(imageLoader!=null){
            imageLoader.stop();
        }

        isStop = true;
        // Requests a collection after the bulk release; the runtime treats the call only as a
        // hint.
        System.gc();
    }

}
