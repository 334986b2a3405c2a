/*
 * Holds one social link, made of a title, a page URL and a button-image string, all read as
 * strings from a property-list dictionary. It can also be passed between Android components as a
 * Parcelable. The property-list constructor swallows a PListException, leaving the unread fields
 * null.
 */
package com.talmelia.appsellapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class SocialObj extends BaseObject implements Parcelable {

    private static final String TITLE = "Title";
    private static final String URL = "URL";
    private static final String BUTTON_IMAGE = "ButtonImage";

    private String title;
    private String socialPageUrl;
    private String buttonImage;

    public SocialObj(PListDict data) {
        super(data);
        try {
            this.title = data.getString(TITLE);
            this.socialPageUrl = data.getString(URL);
            this.buttonImage = data.getString(BUTTON_IMAGE);
        } catch(PListException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        // Lowercased on every call with the default locale. The stored title keeps its original
        // case and is what gets parcelled. A missing title stays null.
        return title == null ? null : title.toLowerCase();
    }

    public String getSocialPageUrl() {
        return socialPageUrl;
    }

    public String getButtonImage() {
        return buttonImage;
    }

    /**
     * Android recreates parcelled objects through this public static CREATOR, and createFromParcel
     * hands the parcel to the protected constructor.
     */
    public static final Creator<SocialObj> CREATOR = new Creator<SocialObj>() {
        @Override
        public SocialObj createFromParcel(Parcel source) {
            return new SocialObj(source);
        }

        @Override
        public SocialObj[] newArray(int size) {
            return new SocialObj[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 means the parcelled data holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order in the Parcel constructor. Changing one without the
        // other swaps title, URL and image between fields.
        dest.writeString(this.title);
        dest.writeString(this.socialPageUrl);
        dest.writeString(this.buttonImage);
    }

    protected SocialObj(Parcel in) {
        super(in);
        this.title = in.readString();
        this.socialPageUrl = in.readString();
        this.buttonImage = in.readString();
    }
}
