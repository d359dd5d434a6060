package com.telvelix.acl.requests;

import android.webkit.MimeTypeMap;

import com.telvelix.acl.model.SendSmsResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.telvelix.acl.util.StreamInType;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedString;

public class SendSmsRequest extends AuthorizedRequest<SendSmsResponse> {

    private final String message;
    private final TypedInput mediaFile;
    private final Collection<String> numbers;

    public SendSmsRequest(String number, String message) {
        this(number, message, (File) null);
    }

    /**
     * @param number    recipient mobile phone number
     * @param message   text to send; null is sent as empty text. You can still send media without text.
     * @param mediaFile can be null
     */
    public SendSmsRequest(String number, String message, File mediaFile) {
        this(Lists.newArrayList(number), message, mediaFile);
    }

    public SendSmsRequest(Collection<String> numbers, String message) {
        this(numbers, message, (File) null);
    }

    /**
     * @param numbers   non-empty collection of recipient phones
     * @param message   text to send; null is sent as empty text. You can still send media without text.
     * @param mediaFile can be null
     */
    public SendSmsRequest(Collection<String> numbers, String message, File mediaFile) {
        super(SendSmsResponse.class);
        // Both a null collection and an empty one are rejected with IllegalArgumentException
        // before any field is set.
        Preconditions.checkArgument(numbers != null && !numbers.isEmpty(), "You have to provide phone numbers");
        // A null message becomes "" so that a request with only media still sends a text part.
        this.message = Strings.nullToEmpty(message);
        this.mediaFile = getMediaFile(mediaFile);
        // The caller's collection is kept, not copied, so later changes to it affect what is sent.
        this.numbers = numbers;
    }

    /**
     * @param numbers          non-empty collection of recipient phones
     * @param message          text to send; null is sent as empty text. You can still send media without text.
     * @param mediaFileStream  stream with media to send, can be null
     * @param mediaFileName    file name of the media
     * @param mediaContentType content type of the media file
     */
    public SendSmsRequest(Collection<String> numbers, String message, InputStream mediaFileStream,
                          String mediaFileName, String mediaContentType) {
        super(SendSmsResponse.class);
        Preconditions.checkArgument(numbers != null && !numbers.isEmpty(), "You have to provide phone numbers");
        this.message = Strings.nullToEmpty(message);
        // Name and content type are used only when a stream is present; a null stream means no
        // media part.
        mediaFile = mediaFileStream != null ? new StreamInType(mediaContentType, mediaFileName, mediaFileStream) : null;
        this.numbers = numbers;
    }

    /**
     * @param number           recipient mobile phone number
     * @param message          text to send; null is sent as empty text. You can still send media without text.
     * @param mediaFileStream  stream with media to send, can be null
     * @param mediaFileName    file name of the media
     * @param mediaContentType content type of the media file
     */
    public SendSmsRequest(String number, String message, InputStream mediaFileStream,
                          String mediaFileName, String mediaContentType) {
        this(Lists.newArrayList(number), message, mediaFileStream, mediaFileName, mediaContentType);
    }

    private TypedFile getMediaFile(File mediaFile) {
        if (mediaFile == null) {
            return null;
        }
        // The MIME type comes only from the file extension; for example, "pic.jpg" gives extension
        // "jpg".
        String extension = Files.getFileExtension(mediaFile.getName());
        // This may return null for an unknown extension, and the TypedFile is built with that null
        // type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return new TypedFile(mimeType, mediaFile);
    }

    @Override
    public SendSmsResponse loadData(String accessToken) {
        // Recipients are joined with commas into one text part; for example, ["111","222"] becomes
        // "111,222".
        return getService().sendSms(accessToken, new TypedString(Joiner.on(",").join(numbers)), new TypedString(message), mediaFile);
    }

    public String getMessage() {
        return message;
    }

    public TypedInput getMediaFile() {
        return mediaFile;
    }

    public Collection<String> getNumbers() {
        return numbers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SendSmsRequest that = (SendSmsRequest) o;
        return Objects.equal(message, that.message) &&
                Objects.equal(mediaFile, that.mediaFile) &&
                Objects.equal(numbers, that.numbers);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message, mediaFile, numbers);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .add("mediaFile", mediaFile)
                .add("numbers", numbers)
                .toString();
    }
}
