// Stand-in for Google Play services' Status (not served here): s the status code (0 or less is success),
// u the resolution (null when there is none); w success, y internal error. Parcelable: it travels in an Intent.
package com.google.android.gms.common.api

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable

class Status(val s: Int, val u: PendingIntent? = null) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(s)
        dest.writeParcelable(u, flags)
    }

    companion object {
        val w = Status(0)
        val y = Status(8)

        @JvmField
        val CREATOR = object : Parcelable.Creator<Status> {
            override fun createFromParcel(source: Parcel) =
                Status(source.readInt(), source.readParcelable(PendingIntent::class.java.classLoader))

            override fun newArray(size: Int) = arrayOfNulls<Status>(size)
        }
    }
}
