/*
 * Assigns each string key a request code and sends results that come back under that code to the
 * key's callback, or parks them. register must run before launch, because launch reads the key's
 * code. Registering a key again keeps its code and its container, and adds one more observer.
 * register never fills bindings itself; the observers it creates are handed this registry.
 */
package activity;

import activityresult.ActivityResult;
import activityresult.ActivityResultBinding;
import activityresult.ActivityResultCallback;
import activityresult.ActivityResultObserver;
import activityresult.LifecycleContainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;

import contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives each key a request code and hands the result of its launch to the key's callback while
 * its lifecycle is started, or keeps it until the next start.
 */
public final class ActivityResultRegistry {
    // Clear of the request codes that the app uses itself.
    private static final int INITIAL_REQUEST_CODE = 0x10000;

    public final Map<String, ActivityResultBinding> bindings = new HashMap<>();
    public final Map<String, Object> pendingResultObjects = new HashMap<>();
    public final Bundle pendingResults = new Bundle();
    /**
     * One entry per launch that is still waiting; a key launched twice appears twice, and each
     * result removes one entry.
     */
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    public final Map<String, Integer> keyToRequestCode = new HashMap<>();
    public final Map<Integer, String> requestCodeToKey = new HashMap<>();
    public final Map<String, LifecycleContainer> lifecycleContainers = new HashMap<>();
    private int nextRequestCode = INITIAL_REQUEST_CODE;

    public void register(String key, LifecycleOwner owner, ActivityResultContract contract, ActivityResultCallback callback) {
        if (!keyToRequestCode.containsKey(key)) {
            // The first key gets 0x10000 and the next 0x10001; a key registered again keeps its
            // first code.
            keyToRequestCode.put(key, nextRequestCode);
            requestCodeToKey.put(nextRequestCode++, key);
        }
        LifecycleContainer container = lifecycleContainers.get(key);
        // A later register for the same key reuses the container built from the first owner's
        // lifecycle.
        if (container == null) {
            container = new LifecycleContainer(owner.getLifecycle());
            lifecycleContainers.put(key, container);
        }
        ActivityResultObserver observer = new ActivityResultObserver(this, key, callback, contract);
        container.lifecycle.addObserver(observer);
        container.observers.add(observer);
    }

    public void launch(String key, Activity activity, Intent intent) {
        // Unboxing throws NullPointerException for a key that was never registered.
        int requestCode = keyToRequestCode.get(key);
        launchedKeys.add(key);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Hands on an ActivityResult; one that comes while the key is unbound waits in pendingResults. */
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = requestCodeToKey.get(requestCode);
        // An unknown code ends in the other overload, which returns false; a bound key's result is
        // wrapped and delivered there.
        if (key == null || bindings.containsKey(key)) {
            return dispatchResult(requestCode, new ActivityResult(resultCode, data));
        }
        launchedKeys.remove(key);
        // An unbound key's result waits in the Bundle under its key and replaces any earlier one.
        pendingResults.putParcelable(key, new ActivityResult(resultCode, data));
        return true;
    }

    /** False when no key holds the request code. */
    public boolean dispatchResult(int requestCode, Object result) {
        String key = requestCodeToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        launchedKeys.remove(key);
        ActivityResultBinding binding = bindings.get(key);
        if (binding != null) {
            binding.callback.onActivityResult(result);
        } else {
            pendingResultObjects.put(key, result);
        }
        return true;
    }
}
