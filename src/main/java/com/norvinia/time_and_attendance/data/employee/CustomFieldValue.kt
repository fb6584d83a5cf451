/*
 * Carries a custom field's id, type, name, path, value, required code, day-level flag and attached
 * files through an Android Parcel. writeToParcel writes these in a fixed order, ending with the
 * file count and each file's own record. createFromParcel reads them back in exactly that order,
 * so the two must stay aligned.
 */
package com.norvinia.time_and_attendance.data.employee

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class CustomFieldValue(
    var id:String,
    var type:String,
    var name:String,
    var path:String,
    var value:String,
    var isRequired:Int,
    var dayLevel:Boolean,
    var files:MutableList<CustomFieldFile>
) : Parcelable{
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(path)
        parcel.writeString(value)
        parcel.writeInt(isRequired)
        parcel.writeInt(if(dayLevel) 1 else 0)
        parcel.writeInt(files.size)
        files.forEach {
            it.writeToParcel(parcel,0)
        }
    }
    companion object CREATOR : Parcelable.Creator<CustomFieldValue> {
        override fun createFromParcel(source: Parcel?): CustomFieldValue {
            // Each string is asserted non-null, so a parcel holding a null string fails here with
            // a NullPointerException.
            val id = source!!.readString()!!
            val type = source.readString()!!
            val name = source.readString()!!
            val path = source.readString()!!
            val value = source.readString()!!
            val isRequired = source.readInt()
            val dayLevel = source.readInt() != 0
            val list = mutableListOf<CustomFieldFile>()
            val size = source.readInt()
            for (i in 0 until size) {
                // Each file is rebuilt through CustomFieldFile's creator, one record per counted
                // file.
                list.add(parcelableCreator<CustomFieldFile>().createFromParcel(source)!!)
            }
            return CustomFieldValue(id,type,name,path,value,isRequired,dayLevel,list)
        }
        override fun newArray(size: Int): Array<CustomFieldValue?> {
            return arrayOfNulls(size)
        }
    }
}
