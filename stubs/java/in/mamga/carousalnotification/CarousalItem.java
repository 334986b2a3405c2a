/*
 * Stand-in for the in.mamga.carousalnotification library, which no registry serves: only the
 * members that the app calls.
 */
package in.mamga.carousalnotification;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One slide of a carousel notification: its title, the photo at photoUrl, and what a click on it
 * opens.
 */
public class CarousalItem implements Parcelable {
    private final String id;
    private final String title;
    private final String description;
    private final String photoUrl;
    private PendingIntent pendingIntent;

    public CarousalItem(String id, String title, String description, String photoUrl) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    protected CarousalItem(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        photoUrl = in.readString();
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(photoUrl);
        dest.writeParcelable(pendingIntent, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CarousalItem> CREATOR = new Creator<CarousalItem>() {
        @Override
        public CarousalItem createFromParcel(Parcel source) {
            return new CarousalItem(source);
        }

        @Override
        public CarousalItem[] newArray(int size) {
            return new CarousalItem[size];
        }
    };
}
