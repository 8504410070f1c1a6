/*
 * Bookmark entry of an optional title and a position, made Parcelable by writing the title and
 * then the position in milliseconds, read back in that order.
 */
package com.peldavo.nplayer.sdk

import android.os.Parcel
import android.os.Parcelable
import java.time.Duration

data class BookmarkItem(
    val title: String?,
    val position: Duration
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        Duration.ofMillis(parcel.readLong()),
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        // Sub-millisecond parts are dropped, e.g. 1.5 ms is written as 1.
        dest.writeLong(position.toMillis())
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BookmarkItem> {
        override fun createFromParcel(parcel: Parcel): BookmarkItem = BookmarkItem(parcel)
        override fun newArray(size: Int): Array<BookmarkItem?> = arrayOfNulls(size)
    }
}
