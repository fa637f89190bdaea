/*
 * Video view that reads the video's width and height from its metadata before accepting a URI,
 * then shrinks one side of the proposed size during measure so the view keeps that aspect ratio.
 * If the metadata can't be read, the error goes to Crashlytics and the URI is not passed on.
 */
package com.torvatro.bg.views;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public class AspectVideoView extends VideoView {
    /**
     * Both are zero until setVideoURI reads them, and onMeasure then keeps the default size.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private static final String TAG = "AspectVideoView";

    public AspectVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public AspectVideoView(Context context) {
        super(context);
    }

    public void setVideoURI(Uri uri) {
        // get video dimensions from metadata
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            // parseInt throws on a missing or non-numeric value, which the catch below handles.
            mVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mVideoHeight =  Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            Log.i(TAG, "meta size: " + mVideoWidth + "x" + mVideoHeight);
        } catch (Throwable e) {
            Crashlytics.log(Log.ERROR, String.format("uri - %s", uri.toString()), e.toString());
            // Returning here skips super.setVideoURI, though finally still releases the retriever.
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }

        super.setVideoURI(uri);
    }



    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i(TAG, "onMeasure");

        // getDefaultSize takes the spec size for EXACTLY or AT_MOST and the video size only when
        // UNSPECIFIED.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        Log.i(TAG, "proposed size: " + width + "x" + height);

        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Cross-multiplying compares ratios without division. For a 1920x1080 video in
            // 1000x1000, 1920*1000 > 1000*1080, so height becomes 1000*1080/1920 = 562 by integer
            // division.
            if ( mVideoWidth * height  > width * mVideoHeight ) {
                Log.i(TAG, "image too tall, correcting");
                height = width * mVideoHeight / mVideoWidth;
            } else if ( mVideoWidth * height  < width * mVideoHeight ) {
                Log.i(TAG, "image too wide, correcting");
                width = height * mVideoWidth / mVideoHeight;
            } else {
                Log.i(TAG, "aspect ratio is correct: " +
                        width+"/"+height+"="+mVideoWidth+"/"+mVideoHeight);
            }
        }

        Log.i(TAG, "setting size: " + width + "x" + height);
        setMeasuredDimension(width, height);
    }


}
