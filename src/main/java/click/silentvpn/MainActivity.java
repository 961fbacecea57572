/*
 * Adds nothing to BaseActivity; every behaviour of this activity is inherited.
 */
package click.silentvpn;

import base.BaseActivity;

public final class MainActivity extends BaseActivity {
}
