/*
 * Exposes BillingActivity under this app's package without changes.
 */
package org.evvolio.drony;

import org.evvolio.drony.billing.ui.BillingActivity;

public class MainBillingActivity extends BillingActivity {

}
