// Stand-in for the Facebook SDK's ShareLinkContent (share service): the link card given to ShareDialog.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the Facebook SDK's class, this stub has no getters and does not extend ShareContent, so
 * its fields show only through toString.
 */
public final class ShareLinkContent {
    private final Uri contentUrl;
    private final String contentTitle;
    private final Uri imageUrl;
    private final String contentDescription;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
        contentTitle = builder.contentTitle;
        imageUrl = builder.imageUrl;
        contentDescription = builder.contentDescription;
    }

    @Override
    public String toString() {
        return "{ShareLinkContent url: " + contentUrl + ", title: " + contentTitle + ", image: " + imageUrl
                + ", description: " + contentDescription + "}";
    }

    public static final class Builder {
        private Uri contentUrl;
        private String contentTitle;
        private Uri imageUrl;
        private String contentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
