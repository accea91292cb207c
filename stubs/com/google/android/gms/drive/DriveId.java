// Stand-in for the Drive Android API's DriveId (play-services-drive, shut down and not served):
// the id of a Drive folder, as the folder picker returns it.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {
    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String encodeToString() {
        return "DriveId:" + resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded.substring("DriveId:".length()));
    }

    public String getResourceId() {
        return resourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
