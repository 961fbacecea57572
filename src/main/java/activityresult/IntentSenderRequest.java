/*
 * Bundles an IntentSender with a fill-in Intent and two flag ints so that the request can be
 * written to a Parcel.
 */
package activityresult;

import parcel.ParcelCreator;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentSenderRequest implements Parcelable {

    public static final Creator<IntentSenderRequest> CREATOR = new ParcelCreator(6);
    public final IntentSender intentSender;

    public final Intent fillInIntent;

    public final int flagsValues;

    public final int flagsMask;

    public IntentSenderRequest(IntentSender intentSender, Intent fillInIntent, int flagsValues, int flagsMask
    ) {
        this.intentSender = intentSender;
        this.fillInIntent = fillInIntent;
        this.flagsValues = flagsValues;
        this.flagsMask = flagsMask;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in declaration order (sender, fill-in Intent, flag values, flag mask), so
        // any reader must consume them in that same order.
        dest.writeParcelable(this.intentSender, flags);
        dest.writeParcelable(this.fillInIntent, flags);
        dest.writeInt(this.flagsValues);
        dest.writeInt(this.flagsMask);
    }

}
