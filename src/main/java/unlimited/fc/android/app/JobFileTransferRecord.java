/*
 * Holds one file of a web job as an immutable value, so it can travel in a Bundle from the service
 * to the screens. writeToParcel writes the thirteen fields in declaration order, and the private
 * constructor reads them back in that same order with matching types. Any added or reordered field
 * must change both places together, or the values read back shift into the wrong fields. CREATOR
 * lets Android rebuild single records and arrays of them.
 */
package unlimited.fc.android.app;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file of a web job, as its row in the job_files table holds it.
 */
public class JobFileTransferRecord implements Parcelable {

    public final long id;
    public final Uri uri;
    public final String path;
    public final String filename;
    public final String mimetype;
    public final long size;
    public final long sent;
    public final long startTime;
    public final long eventTime;
    public final long duration;
    public final long xferRate;
    public final long eta;
    public final long state;

    public JobFileTransferRecord(long id, Uri uri, String path, String filename, String mimetype,
            long size, long sent, long startTime, long eventTime, long duration, long xferRate,
            long eta, long state) {
        this.id = id;
        this.uri = uri;
        this.path = path;
        this.filename = filename;
        this.mimetype = mimetype;
        this.size = size;
        this.sent = sent;
        this.startTime = startTime;
        this.eventTime = eventTime;
        this.duration = duration;
        this.xferRate = xferRate;
        this.eta = eta;
        this.state = state;
    }

    /** Reads the fields in the order writeToParcel writes them. */
    private JobFileTransferRecord(Parcel in) {
        // The reads must follow the write order exactly; the Uri is read with its own class loader
        // because it was written as a Parcelable.
        this(in.readLong(), in.readParcelable(Uri.class.getClassLoader()), in.readString(),
                in.readString(), in.readString(), in.readLong(), in.readLong(), in.readLong(),
                in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong());
    }

    /**
     * Android looks up this field by name to unmarshal the class, including as elements of a
     * Parcelable array in a Bundle.
     */
    public static final Parcelable.Creator<JobFileTransferRecord> CREATOR
            = new Parcelable.Creator<JobFileTransferRecord>() {
        @Override
        public JobFileTransferRecord createFromParcel(Parcel in) {
            return new JobFileTransferRecord(in);
        }

        @Override
        public JobFileTransferRecord[] newArray(int size) {
            return new JobFileTransferRecord[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        // Flags are 0, so the Uri is written in full as a Parcelable; the constructor reads it
        // back in this position.
        out.writeParcelable(uri, 0);
        out.writeString(path);
        out.writeString(filename);
        out.writeString(mimetype);
        out.writeLong(size);
        out.writeLong(sent);
        out.writeLong(startTime);
        out.writeLong(eventTime);
        out.writeLong(duration);
        out.writeLong(xferRate);
        out.writeLong(eta);
        out.writeLong(state);
    }
}
