/*
 * Bookmark entry that travels through a Parcel as a title followed by a position in milliseconds.
 */
package com.peldavo.nplayer.sdk

import android.os.Parcel
import android.os.Parcelable
import java.time.Duration

/**
 * A class that represents one bookmark item for a single position in the content.
 */
data class BookmarkItem(
    val title: String?,
    val position: Duration
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; precision below a millisecond is
     * lost, e.g. 1.5 ms comes back as 1 ms.
     */
    constructor(parcel: Parcel) : this(
        title = parcel.readString(),
        position = Duration.ofMillis(parcel.readLong())
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeLong(position.toMillis())
    }

    companion object CREATOR : Parcelable.Creator<BookmarkItem> {
        override fun createFromParcel(parcel: Parcel): BookmarkItem {
            return BookmarkItem(parcel)
        }

        override fun newArray(size: Int): Array<BookmarkItem?> {
            return arrayOfNulls(size)
        }
    }
}
