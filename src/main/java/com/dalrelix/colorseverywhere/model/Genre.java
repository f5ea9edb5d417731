/*
 * Holds a genre as an id and a name, which can be passed between Android components in a Parcel or
 * stored with Java serialisation.
 */
package com.dalrelix.colorseverywhere.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Genre implements Parcelable, Serializable {

    public String id;
    public String name;

    public Genre(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; changing one order but not the
     * other would swap id and name.
     */
    private Genre(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because there are no file descriptors inside, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel source) {
            return new Genre(source);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
}
