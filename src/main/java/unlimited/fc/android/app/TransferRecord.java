/*
 * Holds one transfer, either a single file or a job, mostly as final fields set by one of two
 * public constructors. Each constructor fills its own fields, gives the other kind's fields fixed
 * defaults, and records the kind in type. Records travel as Parcels: writeToParcel and the private
 * Parcel constructor handle the same fields in the same order. Equality and hashing use only id.
 */
package unlimited.fc.android.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TransferRecord implements Parcelable {
    
    /**
     * Kind of record, stored as long like the type column; the single-file constructor sets
     * FCDIRECT and the job constructor FCWEB.
     */
    public static final long SITE_TYPE_FCDIRECT = 0;
    public static final long SITE_TYPE_FCWEB = 1;
    
    /**
     * State codes are int so they can serve as switch labels in stateToString, while the state
     * field itself is long.
     */
    public static final int STATE_QUEUED = 0;
    public static final int STATE_TRANSFERRING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_CANCELLED = 3;
    public static final int STATE_ERROR = 4;
    
    private Bitmap mThumbnail = null;
    
    public final long id;
    public final Uri uri;
    public final String path;
    public final String filename;
    public final String mimetype;
    public final String site;
    public final long size;
    public final long sent;
    public final long startTime;
    public final long eventTime;
    public final long duration;
    public final long xferRate;
    public final long eta;
    public final long state;
    public final String errorMessage;
    
    public final String name;
    public final JobFormRecord jobform;
    public final String jobfiles;
    public final long fileCount;
    public final long filesComplete;
    public final String fcJobId;
    
    public final long type;
    
    /**
     * Not set by either public constructor; it travels through the Parcel as a typed list, and a
     * null list comes back as null.
     */
    public ArrayList<JobFileTransferRecord> jobFileDetails = null;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on one side
     * shifts every later value into the wrong field.
     */
    private TransferRecord(Parcel in) {
        id = in.readLong();
        type = in.readLong();
        name = in.readString();
        jobform = (JobFormRecord) in.readSerializable();
        jobfiles = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
        filename = in.readString();
        mimetype = in.readString();
        site = in.readString();
        size = in.readLong();
        sent = in.readLong();
        startTime = in.readLong();
        eventTime = in.readLong();
        duration = in.readLong();
        xferRate = in.readLong();
        eta = in.readLong();
        fileCount = in.readLong();
        filesComplete = in.readLong();
        fcJobId = in.readString();
        state = in.readLong();
        errorMessage = in.readString();
        jobFileDetails = in.createTypedArrayList(JobFileTransferRecord.CREATOR);
    }
    
    /**
     * Single-file record: the job fields get empty strings, a null form, fileCount 1 and
     * filesComplete 0.
     */
    public TransferRecord(long id,
            Uri uri,
            String path,
            String filename,
            String mimetype,
            String site,
            long size,
            long sent,
            long startTime,
            long eventTime,
            long duration,
            long xferRate,
            long eta,
            long state,
            String errorMessage) {
        this.id = id;
        this.uri = uri;
        this.path = path;
        this.filename = filename;
        this.mimetype = mimetype;
        this.site = site;
        this.size = size;
        this.sent = sent;
        this.startTime = startTime;
        this.eventTime = eventTime;
        this.duration = duration;
        this.xferRate = xferRate;
        this.eta = eta;
        this.state = state;
        this.errorMessage = errorMessage;

        this.name = "";
        this.jobform = null;
        this.jobfiles = "";
        this.fileCount = 1;
        this.filesComplete = 0L;
        this.fcJobId = "";
        this.type = SITE_TYPE_FCDIRECT;
    }
    
    /**
     * Job record: uri is Uri.EMPTY and the file strings are empty, which the adapter relies on to
     * hide the thumbnail and show the name.
     */
    public TransferRecord(    
            long id,
            String name,
            JobFormRecord jobform,
            String jobfiles,
            String site,
            long size, 
            long sent,
            long startTime,
            long eventTime, 
            long duration,
            long xferRate,
            long eta,
            long fileCount,
            long filesComplete,
            String fcJobId,
            long state,
            String errorMessage) {
        this.id = id;
        this.name = name;
        this.jobform = jobform;
        this.jobfiles = jobfiles;
        this.site = site;
        this.size = size;
        this.sent = sent;
        this.startTime = startTime;
        this.eventTime = eventTime;
        this.duration = duration;
        this.xferRate = xferRate;
        this.eta = eta;
        this.fileCount = fileCount;
        this.filesComplete = filesComplete;
        this.fcJobId = fcJobId;
        this.state = state;
        this.errorMessage = errorMessage;
        
        this.uri = Uri.EMPTY;
        this.path = "";
        this.filename = "";
        this.mimetype = "";
        this.type = SITE_TYPE_FCWEB;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int; id 5 gives 31 * 1 + 5 = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The getClass comparison means a subclass instance never equals a TransferRecord with the
        // same id.
        if (getClass() != obj.getClass())
            return false;
        TransferRecord other = (TransferRecord) obj;
        if (id != other.id)
            return false;
        return true;
    }

    public static String stateToString(long state) {
        String retval;
        // The long is cast to int for the switch, so a value outside the int range wraps first:
        // 4294967298 becomes 2 and reads Success; any result outside 0 to 4 gives Unknown.
        switch ((int) state) {
            case TransferRecord.STATE_QUEUED:
                retval = "Queued";
                break;
            case TransferRecord.STATE_TRANSFERRING:
                retval = "Transferring";
                break;
            case TransferRecord.STATE_SUCCESS:
                retval = "Success";
                break;
            case TransferRecord.STATE_CANCELLED:
                retval = "Cancelled";
                break;
            case TransferRecord.STATE_ERROR:
                retval = "Error";
                break;
            default:
                retval = "Unknown";
        }

        return retval;
    }

    /**
     * True for records still waiting or running; success, cancel and error all end it.
     */
    public boolean isCurrent() {
        return state == TransferRecord.STATE_QUEUED || state == TransferRecord.STATE_TRANSFERRING;
    }

    /**
     * The static field the Parcelable mechanism looks up to rebuild records; it delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<TransferRecord> CREATOR
            = new Parcelable.Creator<TransferRecord>() {
        @Override
        public TransferRecord createFromParcel(Parcel in) {
            return new TransferRecord(in);
        }
    
        @Override
        public TransferRecord[] newArray(int size) {
            return new TransferRecord[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return uri.toString() + " : " + startTime;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id); 
        out.writeLong(type);
        out.writeString(name);
        // jobform goes through Java serialization and is read back with readSerializable and a
        // cast.
        out.writeSerializable(jobform);
        out.writeString(jobfiles);
        // writeParcelable writes the class name before the Uri, so the reader must pass a class
        // loader that can find Uri.
        out.writeParcelable(uri, 0);
        out.writeString(path);
        out.writeString(filename);
        out.writeString(mimetype);
        out.writeString(site);
        out.writeLong(size);
        out.writeLong(sent);
        out.writeLong(startTime);
        out.writeLong(eventTime);
        out.writeLong(duration);
        out.writeLong(xferRate);
        out.writeLong(eta);
        out.writeLong(fileCount);
        out.writeLong(filesComplete);
        out.writeString(fcJobId);
        out.writeLong(state);
        out.writeString(errorMessage);
        out.writeTypedList(jobFileDetails);
    }
}
