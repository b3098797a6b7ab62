/*
 * Shows one image from `imgPath`, center-cropped over a placeholder background, loaded through
 * Universal Image Loader. A successful load sets the bitmap and reports it with `position` to the
 * listener, if one is set. A second load attempt is scheduled 3 seconds after creation, and it
 * only runs if the first attempt has not completed by then.
 */
package com.fenvorio.driver2v.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvorio.driver2v.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class GalleryItemFragment extends Fragment {


    /**
     * Receives each loaded bitmap together with the page position it belongs to.
     */
    public interface GalleryItemEventListener {
        public void bitmapDownloadDone(Bitmap bitmap, int position);
    }

    private GalleryItemEventListener listener;

    public void setListener(GalleryItemEventListener listener) {
        this.listener = listener;
    }

    private ImageView img;

    public String imgPath = "";
    public int position;
    /**
     * Stays true until the load callback runs, and is cleared there even on a null bitmap or a
     * detached fragment. So the delayed retry fires only when no completion has arrived within 3
     * seconds.
     */
    private boolean downloadAgain = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        img = new ImageView(getActivity());
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageResource(R.drawable.background);
        this.downloadImage();

        // Retry the download once after a delay if the first attempt has not completed yet
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the retry if the fragment has been detached by the time the delay ends.
                if(getActivity() == null) {
                    return;
                }
                if(GalleryItemFragment.this.downloadAgain) {
                    GalleryItemFragment.this.downloadImage();
                }
            }
        },3000);


        return img;
    }



    private void downloadImage(){

        // The image is loaded without a target view; the bitmap is applied by hand in the
        // callback.
        ImageLoader.getInstance().loadImage(this.imgPath, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                // A null bitmap or a detached fragment ends the attempt without touching the view
                // or calling the listener.
                if(getActivity() == null || loadedImage == null) {
                    GalleryItemFragment.this.downloadAgain = false;
                    return;
                }
                GalleryItemFragment.this.downloadAgain = false;
                img.setImageBitmap(loadedImage);
                if(listener != null) {
                    listener.bitmapDownloadDone(loadedImage,position);
                }
            }
        });
    }

}
