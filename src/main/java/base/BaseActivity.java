/*
 * Drives its own LifecycleRegistry from the activity callbacks, so observers added through
 * getLifecycle, such as those the result registry creates, follow create, start, stop and destroy.
 * In onCreate the plug-in first receives the binding built from the application context and
 * messenger, then the one built from this activity. In onDestroy its two other calls run before
 * ON_DESTROY is sent.
 */
package base;

import activity.ActivityResultRegistry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import vpn.plugin.VpnPlugin;

/**
 * The app's activity: it attaches a VpnPlugin to the engine's messenger and to itself, and hands
 * activity results to its registry first, then to the plug-in's listeners.
 */
public class BaseActivity extends Activity implements LifecycleOwner {
    /** The messenger that the Flutter side calls the plug-in's channel on. */
    public final n2.f_2 messenger = new n2.f_2();
    public final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry();
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final VpnPlugin plugin = new VpnPlugin();
    /**
     * Both bindings stay null until onCreate runs.
     */
    private B.e pluginBinding;
    private d2.d_2 activityBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        pluginBinding = new B.e(getApplicationContext(), messenger);
        plugin.d(pluginBinding);
        activityBinding = new d2.d_2(this);
        plugin.c(activityBinding);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onStop() {
        // ON_STOP is sent before super.onStop, the reverse of onStart, where ON_START follows
        // super.onStart.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        plugin.f();
        plugin.o(pluginBinding);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means the registry owns the code, so the plug-in's listeners never see
        // those results.
        if (activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            return;
        }
        // Listeners are asked in order; the first to return true ends the walk, and super runs
        // only when none does.
        for (n2.p_2 listener : activityBinding.d) {
            if (listener.a(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
