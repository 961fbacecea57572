/*
 * One Creator serves two types, chosen by the number given to the constructor. A 5 hands the
 * Parcel to ActivityResult's own constructor; any other value is read here as an
 * IntentSenderRequest.
 */
package parcel;

import activityresult.ActivityResult;
import activityresult.IntentSenderRequest;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/** The CREATOR of ActivityResult (5) and IntentSenderRequest (6). */
public final class ParcelCreator implements Parcelable.Creator {
    private final int type;

    public ParcelCreator(int type) {
        this.type = type;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        if (type == 5) {
            return new ActivityResult(in);
        }
        // In the order IntentSenderRequest.writeToParcel writes.
        IntentSender intentSender = in.readParcelable(IntentSender.class.getClassLoader());
        Intent fillInIntent = in.readParcelable(Intent.class.getClassLoader());
        // Java evaluates arguments left to right, so the first readInt fills the third parameter
        // and the second readInt fills the fourth.
        return new IntentSenderRequest(intentSender, fillInIntent, in.readInt(), in.readInt());
    }

    @Override
    public Object[] newArray(int size) {
        return type == 5 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
