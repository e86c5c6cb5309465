package com.belrovio.SmartHuesca.utils;

/**
 * Read-only record of a user's post. Every field is set once in the constructor and only
 * exposed through getters.
 */
@SuppressWarnings("unused")
public class ServiceAlert {

    private String author;
    private String photoUrl;
    private String description;
    private String authorUid;
    private long timestamp;
    private com.google.firebase.database.DatabaseReference reference;

    /**
     * The argument order is author, timestamp, description, photoUrl, authorUid, reference.
     * Description and photoUrl are both Strings, so swapping them still compiles.
     */
    @SuppressWarnings("unused")
    public ServiceAlert(String author, long timestamp, String description, String photoUrl, String authorUid, com.google.firebase.database.DatabaseReference reference) {

        this.author = author;
        this.photoUrl = photoUrl;
        this.description = description;
        this.timestamp = timestamp;
        this.reference = reference;
        this.authorUid = authorUid;
    }


    public String getAuthor() {

        return author;
    }

    public String getPhotoUrl() {

        return photoUrl;
    }

    public com.google.firebase.database.DatabaseReference getReference() {

        return reference;
    }

    public String getDescription() {

        return description;
    }

    public long getTimestamp() {

        return timestamp;
    }

    public String getAuthorUid() {

        return authorUid;
    }

}
