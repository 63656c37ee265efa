package com.rallerel.fotovideo

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

fun walk(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()

/** Every view of type T under the activity's content, in screen order. */
inline fun <reified T : View> views(activity: Activity): List<T> =
    walk(activity.findViewById(android.R.id.content)).filterIsInstance<T>()

fun click(activity: Activity, text: String) = views<TextView>(activity).first { it.text == text }.performClick()
