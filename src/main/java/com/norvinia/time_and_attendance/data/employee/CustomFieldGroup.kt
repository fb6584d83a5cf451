/*
 * Carries a tree of named groups with visibility flags through an Android Parcel. writeToParcel
 * writes the id, the name, a 1/0 visible flag, the child count and then each child recursively.
 * createFromParcel reads the same fields in the same order and recurses once per counted child, so
 * both sides must change together.
 */
package com.norvinia.time_and_attendance.data.employee

import android.os.Parcel
import android.os.Parcelable

data class CustomFieldGroup(
    var group_id:String,
    var group_name:String,
    var visible:Boolean,
    var children:MutableList<CustomFieldGroup>
) : Parcelable{
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(group_id)
        parcel.writeString(group_name)
        parcel.writeInt(if(visible) 1 else 0)
        // The count tells the reader how many nested records follow, because children have no end
        // marker.
        parcel.writeInt(children.size)
        children.forEach {
            it.writeToParcel(parcel,0)
        }
    }
    companion object CREATOR : Parcelable.Creator<CustomFieldGroup> {
        override fun createFromParcel(source: Parcel?): CustomFieldGroup {
            val group_id = source!!.readString()!!
            val group_name = source.readString()!!
            val visible = source.readInt() != 0
            val list = mutableListOf<CustomFieldGroup>()
            val size = source.readInt()
            for (i in 0 until size) {
                list.add(createFromParcel(source)!!)
            }
            return CustomFieldGroup(
                group_id,
                group_name,
                visible,
                list
            )
        }
        override fun newArray(size: Int): Array<CustomFieldGroup?> {
            return arrayOfNulls(size)
        }
    }
}
