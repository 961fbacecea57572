/*
 * Runs MainActivity under Robolectric and drives its result registry through real launches. launch
 * registers a key whose callback appends to results, then returns the started intent, so a test
 * can answer it with receiveResult and inspect the registry's maps. JUnit builds a new instance
 * per test, so each test gets a fresh resumed activity, registry and results list.
 */
package click.silentvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import activity.ActivityResultRegistry;
import activityresult.ActivityResult;
import activityresult.IntentSenderRequest;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.lifecycle.LifecycleRegistry;

import contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app's start and its activity results. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ActivityResultRegistry registry = activity.activityResultRegistry;
    private final List<Object> results = new ArrayList<>();

    private static <T> T throughParcel(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The rewind is needed; otherwise the creator would start reading from the end of what was
        // written.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private ShadowActivity.IntentForResult launch(String key) {
        registry.register(key, activity, new ActivityResultContract() { }, results::add);
        registry.launch(key, activity, new Intent("pick." + key));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startsAndAttachesThePluginUntilDestroyed() throws Exception {
        // While the plug-in is attached, it answers isConnected with false.
        assertEquals(false, FlutterSide.call(activity.messenger, "isConnected", null).value);
        controller.destroy();
        // After destroy, the call reaches no handler and comes back as not implemented.
        assertTrue(FlutterSide.call(activity.messenger, "isConnected", null).notImplemented);
    }

    @Test
    public void resultsComeBackWholeFromAParcel() {
        ActivityResult result = throughParcel(new ActivityResult(Activity.RESULT_OK, new Intent("done")), ActivityResult.CREATOR);
        assertEquals(Activity.RESULT_OK, result.resultCode);
        assertEquals("done", result.data.getAction());
        assertNull(throughParcel(new ActivityResult(Activity.RESULT_CANCELED, null), ActivityResult.CREATOR).data);
        assertEquals(3, ActivityResult.CREATOR.newArray(3).length);

        IntentSender sender = new IntentSender(new Binder());
        IntentSenderRequest request = throughParcel(new IntentSenderRequest(sender, new Intent("fill"), 4, 6), IntentSenderRequest.CREATOR);
        assertEquals(sender, request.intentSender);
        assertEquals("fill", request.fillInIntent.getAction());
        assertEquals(4, request.flagsValues);
        assertEquals(6, request.flagsMask);
        assertTrue(IntentSenderRequest.CREATOR.newArray(1) instanceof IntentSenderRequest[]);

        assertEquals("ActivityResult{resultCode=RESULT_OK, data=null}", new ActivityResult(Activity.RESULT_OK, null).toString());
        assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", new ActivityResult(Activity.RESULT_CANCELED, null).toString());
        // A code that is neither OK nor CANCELED prints as its number.
        assertEquals("ActivityResult{resultCode=5, data=null}", new ActivityResult(5, null).toString());
    }

    @Test
    public void aLaunchedKeyGetsItsResultWhileStarted() {
        ShadowActivity.IntentForResult started = launch("photo");
        // As the first key in a fresh registry, it gets 0x10000.
        assertTrue(started.requestCode >= 0x10000);
        // The activity is resumed, so the key is bound and the callback runs at once.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent("picked"));
        assertEquals(1, results.size());
        assertEquals("picked", ((ActivityResult) results.get(0)).data.getAction());
        // The result removed the key's launch record.
        assertFalse(registry.launchedKeys.contains("photo"));
    }

    @Test
    public void aResultWhileStoppedIsKeptUntilStart() {
        ShadowActivity.IntentForResult started = launch("photo");
        controller.pause().stop();
        // Stopping unbinds the key, so both of the following results are parked.
        assertFalse(registry.bindings.containsKey("photo"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // This object goes to pendingResultObjects, while the result from receiveResult went to
        // pendingResults.
        registry.dispatchResult(started.requestCode, "object");
        assertTrue(results.isEmpty());

        controller.start();
        // On start, the parked object is delivered before the parked ActivityResult.
        assertEquals("object", results.get(0));
        assertEquals(Activity.RESULT_CANCELED, ((ActivityResult) results.get(1)).resultCode);
        controller.stop().start();
        // Parked results are handed over once; a second start delivers nothing more.
        assertEquals(2, results.size());
        // Only 0x10000 was assigned in this test, so 0x20000 maps to no key and dispatch returns
        // false.
        assertFalse(registry.dispatchResult(0x20000, "nobody's"));
    }

    @Test
    public void destroyReleasesTheKeyUnlessALaunchWaits() {
        ShadowActivity.IntentForResult answered = launch("answered");
        launch("waiting");
        controller.pause().stop();
        // The stopped activity parks this result and drops answered's launch record, while waiting
        // keeps its record.
        shadowOf(activity).receiveResult(answered.intent, Activity.RESULT_OK, null);
        controller.destroy();

        // Destroy freed answered's code in both maps and dropped its parked result, but kept
        // waiting's code because that launch is still open.
        assertFalse(registry.keyToRequestCode.containsKey("answered"));
        assertFalse(registry.requestCodeToKey.containsKey(answered.requestCode));
        assertTrue(registry.keyToRequestCode.containsKey("waiting"));
        assertFalse(registry.pendingResults.containsKey("answered"));
        // After destroy, every container is gone and no observer is left on the lifecycle.
        assertTrue(registry.lifecycleContainers.isEmpty());
        assertEquals(0, ((LifecycleRegistry) activity.getLifecycle()).getObserverCount());
        // No start came after the stop, so no callback ever ran.
        assertTrue(results.isEmpty());
    }
}
