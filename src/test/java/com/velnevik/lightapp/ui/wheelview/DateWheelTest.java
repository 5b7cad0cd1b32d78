package com.velnevik.lightapp.ui.wheelview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.velnevik.lightapp.MainActivity;
import com.velnevik.lightapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DateWheelTest {

    @Test
    public void wheelReportsEachChangeOfItsCurrentItemByCodeOrByDrag() {
        Application app = RuntimeEnvironment.getApplication();
        WheelView wheel = new WheelView(app);
        wheel.setAdapter(new NumericWheelAdapter(1, 12));
        final List<int[]> changes = new ArrayList<int[]>();
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                changes.add(new int[]{oldValue, newValue});
            }
        });

        wheel.setCurrentItem(5);
        wheel.setCurrentItem(5);
        wheel.setCurrentItem(12);
        assertEquals(1, changes.size());
        assertEquals(0, changes.get(0)[0]);
        assertEquals(5, changes.get(0)[1]);

        long t = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 200, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 200, 0));
        assertEquals(true, wheel.getCurrentItem() > 5);
        assertEquals(wheel.getCurrentItem(), changes.get(changes.size() - 1)[1]);
    }

    @Test
    public void dateDialogHandsBackTheChosenDateInTheCallersFormat() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).get();
        WebView webView = new WebView(host);

        host.openDateDialog(webView, "2024/02/29", "yyyy/MM/dd", "onDate");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView year = (WheelView) dialog.findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() + 1);
        dialog.findViewById(R.id.btn_datetime_sure).performClick();

        assertEquals("javascript:onDate(\"2025/02/28\")", shadowOf(webView).getLastLoadedUrl());
    }
}
