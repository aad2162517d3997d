// Stand-in for the Facebook SDK's photo share content.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Not Parcelable here, unlike the Facebook SDK's SharePhotoContent.
 */
public class SharePhotoContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<SharePhoto>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(photos);
        }
    }
}
