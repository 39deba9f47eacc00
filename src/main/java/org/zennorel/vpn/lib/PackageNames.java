/*
 * Carries an array of package names across a Parcel. writeToParcel writes the array length and
 * then the array. The Parcel constructor reads them back in that same order, sizing the array from
 * the length before readStringArray fills it.
 */
package org.zennorel.vpn.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageNames implements Parcelable {

    private final String names[];

    protected PackageNames(Parcel in) {
        this.names = new String[in.readInt()];
        in.readStringArray(this.names);
    }

    public static final Creator<PackageNames> CREATOR = new Creator<PackageNames>() {
        @Override
        public PackageNames createFromParcel(Parcel in) {
            return new PackageNames(in);
        }

        @Override
        public PackageNames[] newArray(int size) {
            return new PackageNames[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(names.length);
        dest.writeStringArray(names);
    }
}
