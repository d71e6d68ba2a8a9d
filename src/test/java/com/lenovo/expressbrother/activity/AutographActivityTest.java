/*
 * Drives AutographActivity with synthetic touch gestures under native graphics, so the strokes are
 * really drawn. The test checks that saving is refused on an untouched or cleared pad, and that a
 * drawn stroke reaches the saved image file. stroke is reused by IdPhotoTest to sign.
 */
package com.lenovo.expressbrother.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lenovo.expressbrother.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;

/** Real drawing (native graphics); no back-end needed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutographActivityTest {

    /**
     * Sends one horizontal gesture along y 50, from x 20 to x 200, with all three events at the
     * same time. The line therefore covers (100, 50), which the assertion below probes, and stays
     * far from y 150.
     */
    static void stroke(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 50, 0));
    }

    @Test
    public void autographSavesOnlyWhatIsDrawn() throws Exception {
        AutographActivity pad = Robolectric.setupActivity(AutographActivity.class);
        // Save is tried before anything is drawn, so the toast must come from an empty pad.
        pad.findViewById(R.id.tv_save_autograph).performClick();
        assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
        stroke(pad.findViewById(R.id.av_autograph));
        // Clearing after a stroke must bring back the empty state. Resetting the toast shadow
        // makes the next assertion prove a fresh toast rather than reread the first one.
        pad.findViewById(R.id.tv_clear_autograph).performClick();
        ShadowToast.reset();
        pad.findViewById(R.id.tv_save_autograph).performClick();
        assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
        // A refused save must leave the activity open.
        assertFalse(pad.isFinishing());
        stroke(pad.findViewById(R.id.av_autograph));
        pad.findViewById(R.id.tv_save_autograph).performClick();
        // The result intent carries the saved file's path under camPicFilePath, and decoding the
        // file reads the real pixels back.
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(shadowOf(pad).getResultIntent().getStringExtra("camPicFilePath")));
        // With alpha masked off, the pixel on the stroke must come below 0x404040 as a 24-bit
        // number, so it is near black. The pixel at y 150, off the stroke, must be pure white.
        assertTrue((saved.getPixel(100, 50) & 0xFFFFFF) < 0x404040 && (saved.getPixel(100, 150) & 0xFFFFFF) == 0xFFFFFF);
    }
}
