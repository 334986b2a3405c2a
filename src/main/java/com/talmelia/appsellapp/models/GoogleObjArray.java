/*
 * List of GoogleObj nodes built from a plist array of dictionaries. It serves as GoogleObj's child
 * list, so each element may hold another GoogleObjArray.
 */
package com.talmelia.appsellapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import io.keiji.plistparser.PListArray;
import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

import java.util.ArrayList;

public class GoogleObjArray extends ArrayList<GoogleObj> implements Parcelable {
    public GoogleObjArray(PListArray arrayObject) {
        try {
            // A PListException stops the loop, and the elements added before it stay in the list.
            for(int i=0; i<arrayObject.size(); i++) {
                PListDict obj = arrayObject.getPListDict(i);
                GoogleObj googleObj = new GoogleObj(obj);
                add(googleObj);
            }
        } catch (PListException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected GoogleObjArray(Parcel in) {
    }

    /**
     * Creator used by GoogleObj's readParcelable to rebuild a child list.
     */
    public static final Parcelable.Creator<GoogleObjArray> CREATOR = new Parcelable.Creator<GoogleObjArray>() {
        @Override
        public GoogleObjArray createFromParcel(Parcel source) {
            return new GoogleObjArray(source);
        }

        @Override
        public GoogleObjArray[] newArray(int size) {
            return new GoogleObjArray[size];
        }
    };
}
