/*
 * Pairs a SocketHandler with a timestamp; BY_TIMESTAMP orders items earliest first by the sign of
 * the timestamp difference, ties giving 0.
 */
package org.zennorel.vpn.lib;

import java.util.Comparator;

public class TimedItem {
    public static final Comparator<TimedItem> BY_TIMESTAMP = new Comparator<TimedItem>() {
        @Override
        public int compare(TimedItem lhs, TimedItem rhs) {
            long ret = lhs.timestamp - rhs.timestamp;
            if (ret > 0) {
                return 1;
            } else if (ret < 0) {
                return -1;
            }
            return 0;
        }
    };

    SocketHandler owner;
    long timestamp;
}
