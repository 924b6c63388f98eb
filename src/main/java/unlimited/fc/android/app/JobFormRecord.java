/*
 * Holds an order form as a display name, a type and an ordered map of its fields, filled by
 * copying from an FCWebOrderForm so it can be passed between Android components. Parcelling is
 * done with Java serialization: writeToParcel writes the whole object graph, fields included, and
 * CREATOR reads it back and casts it, so every class in that graph must stay Serializable.
 */
package unlimited.fc.android.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import unlimited.fc.client.api.fcweb.FCWebField;
import unlimited.fc.client.api.fcweb.FCWebOrderForm;

public class JobFormRecord implements Serializable, Parcelable {
	private static final long serialVersionUID = 7688314202498296713L;

	public String name = "";
	public String display_name = "";
	public String type = "";
	public LinkedHashMap<String, JobFormField> field_list = null;

	public JobFormRecord() {
	}

	/**
	 * Fields are keyed by name in list order; a repeated name replaces the earlier field's value
	 * but keeps that name's first position in the map.
	 */
	public JobFormRecord(FCWebOrderForm fcOrderForm) {
		name = fcOrderForm.getOrderFormName();
		display_name = fcOrderForm.getDisplayName();
		// Stores the enum constant's name, which toString compares against "FileArea".
		type = fcOrderForm.getOrderFormType().name();
		field_list = new LinkedHashMap<String, JobFormField>();

		List<FCWebField> fieldList = fcOrderForm.getFieldList();
		for (FCWebField fcField : fieldList) {
			JobFormField field = new JobFormField();
			field.name = fcField.getName();
			field.type = fcField.getType();
			field.header = fcField.getHeader();
			field.description = fcField.getDescription();
			// The form's value goes into default_value; value itself stays empty here.
			field.default_value = fcField.getValue();
			field.help_text = fcField.getHelpButtonText();
			field.is_required = fcField.getIsRequired();
			field.item_list = new ArrayList<String>(fcField.getItemList());

			field_list.put(field.name, field);
		}
	}

	public String toString() {
		String name = display_name;
		if (type.equals("FileArea"))
			name = String.format("%s (File Area)", display_name);
		return name;
	}

	/**
	 * As an inner class, each field refers to its enclosing record, which is serialized along with
	 * it.
	 */
	public class JobFormField implements Serializable {
		private static final long serialVersionUID = 554390455274041012L;

		String name = "";
		String type = "";
		String header = "";
		String description = "";
		String value = "";
		String default_value = "";
		String help_text = "";
		boolean is_required = false;
		ArrayList<String> item_list = null;

		public String toString() {
			return name;
		}
	}

	public static final Parcelable.Creator<JobFormRecord> CREATOR = new Parcelable.Creator<JobFormRecord>() {
        public JobFormRecord createFromParcel(Parcel in) {
    		Serializable s = in.readSerializable();
    		return (JobFormRecord) s;
        }

        public JobFormRecord[] newArray(int size) {
            return new JobFormRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeSerializable(this);
    }
}
