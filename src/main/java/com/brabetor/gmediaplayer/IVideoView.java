package com.brabetor.gmediaplayer;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVideoView {
    /**
     * surface and surfaceHolder are nullable, so callers must handle null.
     */
    Surface getSurface();

    SurfaceHolder getSurfaceHolder();

    int getHeight();

    int getWidth();

    IMediaController getVideoController();

    void setVideoController(IMediaController videoController);

    OnSurfaceChangedListener getOnSurfaceChangedListener();

    void setOnSurfaceChangedListener(OnSurfaceChangedListener onSurfaceChangedListener);

    void attached();

    void release();

    void setOpaqueSurface();

    void updateSubtitles(String subtitle);

    /**
     * The ratio is given as numerator and denominator, for example 16 and 9.
     */
    void setAspectRatio(int num, int den);

    interface OnSurfaceChangedListener {
        void onSurfaceChanged(Surface surface);
    }
}
