// Stand-in for Google Play services' Person: id, name and picture URL.
package com.google.android.gms.plus.model.people;

/**
 * This is a plain class in this stub, while in Play services Person is an interface.
 */
public class Person {
    public static class Image {
        private final String mUrl;

        Image(String url) { mUrl = url; }

        public String getUrl() { return mUrl; }
    }

    private final String mId;
    private final String mName;
    private final Image mImage;

    public Person(String id, String displayName, String imageUrl) {
        mId = id;
        mName = displayName;
        mImage = new Image(imageUrl);
    }

    public String getId() { return mId; }

    public String getDisplayName() { return mName; }

    public Image getImage() { return mImage; }
}
