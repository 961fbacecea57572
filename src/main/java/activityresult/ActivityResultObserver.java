/*
 * Ties one registry key to a lifecycle. On start it registers a binding and delivers any result
 * that arrived while the key was unbound, on stop it removes the binding, and on destroy it clears
 * what the registry holds for that key. All state lives in the shared registry's maps, so the
 * observer only carries the key, callback and contract it needs to rebuild the binding.
 */
package activityresult;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import activity.ActivityResultRegistry;

import contract.ActivityResultContract;

public final class ActivityResultObserver implements LifecycleEventObserver {

    public final ActivityResultContract contract;

    public final ActivityResultCallback callback;

    public final ActivityResultRegistry registry;

    public final String key;

    public ActivityResultObserver(ActivityResultRegistry registry, String key, ActivityResultCallback callback, ActivityResultContract contract
    ) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    @Override
    public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        if (Lifecycle.Event.ON_START.equals(event)) {
            this.registry.bindings.put(this.key, new ActivityResultBinding(this.contract, this.callback));
            if (this.registry.pendingResultObjects.containsKey(this.key)) {
                Object o = this.registry.pendingResultObjects.get(this.key);
                // Each pending entry is removed before the callback runs, so a stored result is
                // delivered at most once even if start fires again.
                this.registry.pendingResultObjects.remove(this.key);
                this.callback.onActivityResult(o);
            }
            // Two stores are checked in turn: arbitrary result objects first, then stored
            // ActivityResult parcelables, which are rebuilt into a new instance before delivery.
            ActivityResult parcelable = this.registry.pendingResults.getParcelable(this.key);
            if (parcelable != null) {
                this.registry.pendingResults.remove(this.key);
                this.callback.onActivityResult(new ActivityResult(parcelable.resultCode, parcelable.data));
            }
        } else if (Lifecycle.Event.ON_STOP.equals(event)) {
            this.registry.bindings.remove(this.key);
        } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            // Release the request code unless a launch is still waiting for its result
            if (!this.registry.launchedKeys.contains(this.key)) {
                Integer requestCode = this.registry.keyToRequestCode.remove(this.key);
                if (requestCode != null) {
                    this.registry.requestCodeToKey.remove(requestCode);
                }
            }
            this.registry.bindings.remove(this.key);
            if (this.registry.pendingResultObjects.containsKey(this.key)) {
                Log.w("ActivityResultRegistry", "Dropping pending result for request " + this.key + ": " + this.registry.pendingResultObjects.get(this.key));
                this.registry.pendingResultObjects.remove(this.key);
            }
            if (this.registry.pendingResults.containsKey(this.key)) {
                Log.w("ActivityResultRegistry", "Dropping pending result for request " + this.key + ": " + this.registry.pendingResults.getParcelable(this.key));
                this.registry.pendingResults.remove(this.key);
            }
            LifecycleContainer container = this.registry.lifecycleContainers.get(this.key);
            if (container != null) {
                // Every observer registered for this key, this one included, is detached from the
                // stored lifecycle, and then the container is dropped so no later events reach
                // them.
                for (LifecycleEventObserver observer : container.observers) {
                    container.lifecycle.removeObserver(observer);
                }
                container.observers.clear();
                this.registry.lifecycleContainers.remove(this.key);
            }
        }
    }
}
