package org.evvolio.drony.localproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.evvolio.drony.LocalProxiesActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.ScreenSupport;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local proxy chain list: the entries seeded at the first start, and reordering by drag and drop. */
@RunWith(RobolectricTestRunner.class)
public class LocalProxyChainTest {
    static final String NETWORK = "NOT LISTED NETWORKS";

    @Test
    public void seededEntriesShowAndDraggingTheSecondAboveTheFirstSwapsTheirOrder() throws Exception {
        Intent intent = new Intent().putExtra("net_id", NETWORK);
        LocalProxiesActivity activity = Robolectric.buildActivity(LocalProxiesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        ScreenSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        assertEquals("Adblock Plus", label(list, 0));
        assertEquals("Orbot", label(list, 1));

        View second = list.getChildAt(1);
        View handle = second.findViewById(R.id.icon);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float from = second.getTop() + handle.getTop() + handle.getHeight() / 2f;
        float to = list.getChildAt(0).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, to, 0));

        List<String> order = new ArrayList<>();
        for (NetworkSettings entry : DronyDatabase.getInstance(RuntimeEnvironment.getApplication()).findLocalProxies(NETWORK)) {
            order.add(entry.address);
        }
        assertEquals("Orbot", order.get(0));
        assertEquals("Adblock Plus", order.get(1));
        assertTrue(order.containsAll(List.of("Psiphon", "ConnectBot")));
    }

    private static String label(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_localproxy_item_name_value)).getText().toString();
    }
}
