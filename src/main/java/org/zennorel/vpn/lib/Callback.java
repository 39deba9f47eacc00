/*
 * Declares one no-argument method, onComplete, with no return value.
 */
package org.zennorel.vpn.lib;

public interface Callback {
    void onComplete();
}
