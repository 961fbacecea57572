/*
 * Holds an activity's result code and optional Intent and carries them across a Parcel.
 * writeToParcel writes the code, then a 0/1 presence flag, then the Intent only when it is
 * present, and the Parcel constructor reads the same steps back in that order.
 */
package activityresult;

import parcel.ParcelCreator;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {

    public static final Creator<ActivityResult> CREATOR = new ParcelCreator(5);

    public final int resultCode;
    public final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public ActivityResult(Parcel in) {
        this.resultCode = in.readInt();
        // The flag read here must match the one written in writeToParcel; 0 means no Intent bytes
        // follow, so nothing more is read.
        this.data = in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.resultCode);
        out.writeInt(this.data == null ? 0 : 1);
        if (this.data != null) {
            this.data.writeToParcel(out, flags);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ActivityResult");
        sb.append("{resultCode=");
        // Any code other than RESULT_OK and RESULT_CANCELED prints as its number, so 5 gives "5".
        sb.append(this.resultCode != Activity.RESULT_OK ? this.resultCode != Activity.RESULT_CANCELED ? String.valueOf(this.resultCode) : "RESULT_CANCELED" : "RESULT_OK");
        sb.append(", data=");
        sb.append(this.data);
        sb.append('}');
        return sb.toString();
    }
}
