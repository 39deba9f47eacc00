/*
 * Opens the local proxies screen for the NETWORK id and checks the four entries present at first
 * start, both in the order the database returns them and in the order the list shows them. It then
 * moves rows by sending a touch gesture to the list. After each drag the order is read back from
 * the database through storedOrder, so the test checks that a drop is saved. The list is laid out
 * again before any row view is read, because drag and label use row positions directly as child
 * indexes.
 */
package org.evvolio.drony.localproxy;

import static org.junit.Assert.assertEquals;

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
    /**
     * Network id passed as the net_id extra and used again for the database lookup, so the screen
     * and the stored order refer to the same chain.
     */
    static final String NETWORK = "NOT LISTED NETWORKS";

    @Test
    public void seededEntriesShowAndADraggedRowMovesThereShiftingTheRowsBetween() throws Exception {
        Intent intent = new Intent().putExtra("net_id", NETWORK);
        LocalProxiesActivity activity = Robolectric.buildActivity(LocalProxiesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter is checked for null first because the list may have none yet; the wait ends
        // only once the adapter reports the four seeded rows.
        ScreenSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals(List.of("Adblock Plus", "Orbot", "Psiphon", "ConnectBot"), storedOrder());
        layout(list);
        assertEquals("Adblock Plus", label(list, 0));
        assertEquals("Orbot", label(list, 1));

        // Dropping the row at position 1 onto position 0 swaps the first two entries, and the new
        // order must already be stored when drag returns.
        drag(list, 1, 0);
        assertEquals(List.of("Orbot", "Adblock Plus", "Psiphon", "ConnectBot"), storedOrder());

        // dropped two rows further down, the rows in between move up one place each
        layout(list);
        // Trace: from Orbot, Adblock Plus, Psiphon, ConnectBot, Orbot is picked up at 0 and
        // dropped at 2, leaving Adblock Plus at 0 and Psiphon at 1.
        drag(list, 0, 2);
        assertEquals(List.of("Adblock Plus", "Psiphon", "Orbot", "ConnectBot"), storedOrder());
        layout(list);
        assertEquals("Psiphon", label(list, 1));
        assertEquals("Orbot", label(list, 2));
    }

    /**
     * Forces a measure and layout pass at a fixed 720 by 1280 so the rows exist as children with
     * real positions; drag and label read those views and their tops.
     */
    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    /** Drags the row at position from by its icon and lets go over the row at position to. */
    private static void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.icon);
        // The gesture starts at the centre of the icon, the grab point; the row's top is added to
        // the icon's offset to turn it into a list coordinate.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float start = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // The drop point is 5 pixels below the target row's top edge, so it falls inside that row
        // rather than on its border with the row above.
        float end = list.getChildAt(to).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        // All three events carry the same down time t, so the list sees one gesture: a press on
        // the icon, one move to the target row, and a release there.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, start, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, end, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, end, 0));
    }

    private static List<String> storedOrder() {
        List<String> order = new ArrayList<>();
        // Reads the chain straight from the database for NETWORK, so the check covers what was
        // saved and not only what the adapter shows.
        for (NetworkSettings entry : DronyDatabase.getInstance(RuntimeEnvironment.getApplication()).findLocalProxies(NETWORK)) {
            order.add(entry.appName);
        }
        return order;
    }

    private static String label(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_localproxy_item_name_value)).getText().toString();
    }
}
