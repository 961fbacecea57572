/*
 * Holds the callback that the registry's bindings map keeps for a key while its lifecycle is
 * started.
 */
package activityresult;

import contract.ActivityResultContract;

public final class ActivityResultBinding {

    public final ActivityResultCallback callback;

    public ActivityResultBinding(ActivityResultContract contract, ActivityResultCallback callback) {
        this.callback = callback;
    }
}
