package dev.dorvivik.delta

import android.content.res.Resources

// Divides the value by the system display density
val Int.dp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()
