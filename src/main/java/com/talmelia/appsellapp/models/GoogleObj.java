/*
 * Node of a tree of links, each with an ID, URL and title, read from a plist dictionary. An
 * optional "SubLinks" array becomes a GoogleObjArray, whose constructor builds a GoogleObj for
 * each entry, so nesting in the plist gives the same nesting here. A node can also travel through
 * a Parcel, with its child list written by writeParcelable.
 */
package com.talmelia.appsellapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class GoogleObj implements Parcelable {
    private static final String SUB_LINKS = "SubLinks";
    private static final String ID = "ID";
    private static final String URL = "URL";
    private static final String TITLE = "Title";
    private GoogleObjArray googleObjs;
    private String id;
    private String url;
    private String title;

    public GoogleObj(PListDict dictionaryObject) {
        try {
            // SubLinks is checked with has, so a leaf leaves googleObjs null; a nested array
            // recurses through GoogleObjArray.
            if(dictionaryObject.has(SUB_LINKS)) {
                googleObjs = new GoogleObjArray(dictionaryObject.getPListArray(SUB_LINKS));
            }
            // ID, URL and Title are read in that order, and a throw skips the ones after it,
            // leaving them null.
            id = dictionaryObject.getString(ID);
            url = dictionaryObject.getString(URL);
            title = dictionaryObject.getString(TITLE);
        } catch (PListException e) {
            e.printStackTrace();
        }
    }

    public void setGoogleObjs(GoogleObjArray googleObjs) {
        this.googleObjs = googleObjs;
    }

    public GoogleObjArray getGoogleObjs() {
        return googleObjs;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.url);
        dest.writeString(this.title);
        // The child list is written last so that the Parcel constructor reads the three strings
        // first; a leaf's null list is written as null and reads back as null.
        dest.writeParcelable(this.googleObjs, 0);
    }

    protected GoogleObj(Parcel in) {
        this.id = in.readString();
        this.url = in.readString();
        this.title = in.readString();
        // GoogleObjArray's class loader lets readParcelable find that class's CREATOR.
        this.googleObjs = in.readParcelable(GoogleObjArray.class.getClassLoader());
    }

    public static final Parcelable.Creator<GoogleObj> CREATOR = new Parcelable.Creator<GoogleObj>() {
        @Override
        public GoogleObj createFromParcel(Parcel source) {
            return new GoogleObj(source);
        }

        @Override
        public GoogleObj[] newArray(int size) {
            return new GoogleObj[size];
        }
    };
}
