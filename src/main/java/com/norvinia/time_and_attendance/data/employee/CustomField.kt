/*
 * Holds one custom field definition and packs it into an Android Parcel, and the reading
 * constructor must take values back in exactly the order writeToParcel writes them. What fills the
 * options slot depends on field_type: a CustomFieldGroup for "group", a string list for "select",
 * and an empty-string placeholder otherwise. A "file" field then adds its file list at the end.
 * Changing a branch on one side but not the other shifts every later read.
 */
package com.norvinia.time_and_attendance.data.employee

import android.os.Parcel
import android.os.Parcelable

class CustomField : Parcelable {
    var field_id: String = ""
    var field_name: String = ""
    var field_type: String = ""
    var is_required: Int = 0
    var punch_custom_field_type: String = ""
    var options: Any = ""
    var day_level: Boolean = false
    var files: Any = ""

    constructor(parcel: Parcel) {
        field_id = parcel.readString().orEmpty()
        field_name = parcel.readString().orEmpty()
        field_type = parcel.readString().orEmpty()
        is_required = parcel.readInt()
        punch_custom_field_type = parcel.readString().orEmpty()
        val dl = parcel.readInt()
        // Any stored value other than 1 reads back as false.
        day_level = dl == 1
        /*
        Missing parcel data falls back to an empty value.
         */
        if (field_type == "group") {
            options = parcel.readParcelable(CustomFieldGroup::class.java.classLoader) ?: ""
        } else if (field_type == "select") {
            options = parcel.readArrayList(String::class.java.classLoader) ?: ""
        } else {
            // skip the empty placeholder written by writeToParcel
            parcel.readString()
            options = ""
        }
        // A "file" field also passes through the else branch above, so its placeholder string is
        // read before the file list, which matches the write order.
        if (field_type == "file") {
            files = parcel.readArrayList(CustomFieldFile::class.java.classLoader) ?: ""
        }
    }

    constructor(
        field_id: String,
        field_name: String,
        field_type: String,
        is_required: Int,
        punch_custom_field_type: String,
        value: String,
        options: Any,
        day_level: Boolean,
        file_name: String,
        file_id: String,
        files: Any,
        mimeType: String
    ) {
        this.field_id = field_id
        this.field_name = field_name
        this.field_type = field_type
        this.is_required = is_required
        this.punch_custom_field_type = punch_custom_field_type
        this.options = options
        this.day_level = day_level
        this.files = files
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(field_id)
        parcel.writeString(field_name)
        parcel.writeString(field_type)
        parcel.writeInt(is_required)
        parcel.writeString(punch_custom_field_type)
        // Booleans are written to the parcel as 1 or 0.
        val d = if (day_level) {
            1
        } else {
            0
        }
        parcel.writeInt(d)
        if (field_type == "group") {
            // These casts need options to already hold a CustomFieldGroup or a List that matches
            // field_type; any other value throws ClassCastException during writing.
            parcel.writeParcelable(options as CustomFieldGroup, 0)
        } else if (field_type == "select") {
            parcel.writeList(options as List<String>)
        } else {
            parcel.writeString("")
        }
        if (field_type == "file") {
            parcel.writeList(files as List<CustomFieldFile>)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * It is named CREATOR so the Android framework can find it when it rebuilds a CustomField from
     * a parcel.
     */
    companion object CREATOR : Parcelable.Creator<CustomField> {
        override fun createFromParcel(parcel: Parcel): CustomField {
            return CustomField(parcel)
        }

        override fun newArray(size: Int): Array<CustomField?> {
            return arrayOfNulls(size)
        }
    }
}
