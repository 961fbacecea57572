package contract;

/** What a launch asks for; the registry hands it on and calls nothing of it. */
public abstract class ActivityResultContract {
}
