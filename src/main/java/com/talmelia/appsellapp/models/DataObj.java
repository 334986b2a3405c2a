/*
 * Builds a category tree from JSON recursively: fromJson makes one DataObj per array element, and
 * each constructor calls fromJson again on a non-empty "children" array. The tree is written to
 * and read back from a Parcel field by field, with the children as a typed list through CREATOR,
 * so it can travel in Bundles.
 */
package com.talmelia.appsellapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One category of a category feed: {"id", "name", "path", "link", "children": [...]}. A leaf has
 * no children, and getChildren() gives null for it.
 */
public class DataObj implements Parcelable {
    private int id;
    private String name;
    private String path;
    private String link;
    private ArrayList<DataObj> children;

    public DataObj(JSONObject json) throws JSONException {
        // "id" is required, and getInt throws JSONException when it is missing or not a number.
        // The optString fields fall back to "" instead.
        id = json.getInt("id");
        name = json.optString("name");
        path = json.optString("path");
        link = json.optString("link");
        JSONArray array = json.optJSONArray("children");
        // An empty children array leaves the field null, so getChildren() is either null or a
        // non-empty list.
        if (array != null && array.length() > 0) {
            children = fromJson(array);
        }
    }

    public static ArrayList<DataObj> fromJson(JSONArray array) throws JSONException {
        ArrayList<DataObj> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new DataObj(array.getJSONObject(i)));
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getLink() {
        return link;
    }

    public ArrayList<DataObj> getChildren() {
        return children;
    }

    protected DataObj(Parcel in) {
        id = in.readInt();
        name = in.readString();
        path = in.readString();
        link = in.readString();
        // Reads must follow the order of writeToParcel. A null list written by writeTypedList
        // comes back as null, so a leaf stays a leaf after parcelling.
        children = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(link);
        dest.writeTypedList(children);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataObj> CREATOR = new Creator<DataObj>() {
        @Override
        public DataObj createFromParcel(Parcel source) {
            return new DataObj(source);
        }

        @Override
        public DataObj[] newArray(int size) {
            return new DataObj[size];
        }
    };
}
