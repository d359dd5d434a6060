/*
 * Uploads a user's name, identity document details and one or two document images to the API
 * service, returning its UserIdentityResponse. The constructor validates every input and turns the
 * enums into their constant names. It also wraps each file as a TypedFile whose content type comes
 * from the file's extension. loadData then wraps each text field in a TypedString and passes the
 * front image and optional back image with the auth token.
 */
package com.telvelix.acl.requests;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.telvelix.acl.model.Country;
import com.telvelix.acl.model.IdentityType;
import com.telvelix.acl.model.UserIdentityResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedString;

/**
 * Store the user's identity details and document images.
 */
public class StoreUserIdentityRequest extends AuthorizedRequest<UserIdentityResponse> {

    private final String firstName;
    private final String lastName;
    private final String identityType;
    private final String identityNumber;
    private final String country;
    /**
     * TypedFile instances are built once in the constructor; index 0 is the front image and index
     * 1 the back image.
     */
    private final List<TypedInput> mediaFiles;

    public StoreUserIdentityRequest(String firstName, String lastName, IdentityType identityType,
                                    String identityNumber, Country country, List<File> mediaFiles) {

        super(UserIdentityResponse.class);

        // Each failed check throws IllegalArgumentException before any field is set. A null
        // mediaFiles list instead fails with a NullPointerException at the isEmpty call.
        Preconditions.checkArgument(!TextUtils.isEmpty(firstName), "firstName cannot be empty");
        Preconditions.checkArgument(!TextUtils.isEmpty(lastName), "lastName cannot be empty");
        Preconditions.checkArgument(identityType != null, "identityType cannot be null");
        Preconditions.checkArgument(!TextUtils.isEmpty(identityNumber), "identityNumber cannot be null");
        Preconditions.checkArgument(country != null, "country cannot be null");
        Preconditions.checkArgument(!mediaFiles.isEmpty(), "mediaFiles cannot be empty");

        this.firstName = firstName;
        this.lastName = lastName;
        // Enums are kept as their name() strings; the null checks above keep these calls from
        // throwing.
        this.identityType = identityType.name();
        this.identityNumber = identityNumber;
        this.country = country.name();

        for (File file : mediaFiles){
            Log.i("ACL.SUIDR", String.format("file named => %s", file.getName()));
        }

        this.mediaFiles = getTypedMediaFiles(mediaFiles);

    }

    @Override
    public UserIdentityResponse loadData(String authToken) {

        // Logs the content type and byte length of each TypedFile before the upload.
        for (TypedInput mediaFile : mediaFiles){
            Log.i("ACL.SUIDR.loadData",
                    String.format("file mimeType => %s, length => %s.",
                            mediaFile.mimeType(), mediaFile.length()));
        }
        // The first file is always sent, as the front image, and a second, when there is one, as
        // the back image; any further files are not sent.
        TypedInput backImage = mediaFiles.size() > 1 ? mediaFiles.get(1) : null;

        // mediaFiles.get(0) cannot fail here because the constructor rejected an empty list; with
        // exactly one file, backImage is sent as null.
        return getService().storeUserIdentity(authToken,
                    new TypedString(firstName),
                    new TypedString(lastName),
                    new TypedString(identityType),
                    new TypedString(identityNumber),
                    new TypedString(country),
                    mediaFiles.get(0),
                    backImage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoreUserIdentityRequest request = (StoreUserIdentityRequest) o;
        return Objects.equal(firstName, request.firstName) &&
                Objects.equal(lastName, request.lastName) &&
                Objects.equal(identityType, request.identityType) &&
                Objects.equal(identityNumber, request.identityNumber) &&
                Objects.equal(country, request.country) &&
                Objects.equal(mediaFiles, request.mediaFiles);
    }

    @Override
    public int hashCode() {
        // identityNumber is left out of the hash, which still agrees with equals, since equal
        // requests also share that field.
        return Objects.hashCode(firstName, lastName, identityType, country, mediaFiles);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("firstName", firstName)
                .add("lastName", lastName)
                .add("identityType", identityType)
                .add("identityNumber", identityNumber)
                .add("country", country)
                .add("mediaFile", mediaFiles)
                .toString();
    }

    /**
     * Builds one TypedFile per input file, in the same order. Files.getFileExtension gives the
     * text after the last dot, for example jpg for front.jpg, and MimeTypeMap maps that to
     * image/jpeg. A name with no dot gives an empty extension, and an extension the map does not
     * know gives a null content type.
     */
    private List<TypedInput> getTypedMediaFiles(List<File> mediaFiles){
        List<TypedInput> typedMediaFiles = Lists.newArrayList();
        for (File mediaFile : mediaFiles){
            String extension = Files.getFileExtension(mediaFile.getName());
            String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            TypedFile typedFile = new TypedFile(contentType, mediaFile);

            Log.i("ACL.SUIDR.getT", String.format("file named => %s", typedFile.fileName()));

            typedMediaFiles.add(typedFile);
        }
        return typedMediaFiles;
    }

}
