/*
 * Decodes a raw resource with android.graphics.Movie and loops it, centred in the view.
 * setMovieResource clears the start time, so the next onDraw restarts playback; each onDraw picks
 * the frame for the elapsed time and invalidates again to request the next one.
 */
package cn.tormero.law;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放 GIF 资源的控件
 */
public class GifView extends View {
    private Movie movie;
    private long movieStart = 0;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int id) {
        movie = Movie.decodeStream(getResources().openRawResource(id));
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) return;
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) movieStart = now;
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // A movie reporting no duration loops over 1000 ms. For example, 2500 ms elapsed with a
        // 1000 ms duration gives frame time 500.
        movie.setTime((int) ((now - movieStart) % duration));
        movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
        invalidate();
    }
}
