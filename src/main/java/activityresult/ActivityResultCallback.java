/*
 * The registry calls it with a bound key's result, which can be of any type.
 */
package activityresult;

/** Receives the result of a launch. */
public interface ActivityResultCallback {
    void onActivityResult(Object result);
}
