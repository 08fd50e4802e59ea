package ru.branono.quiclab

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Plain views for the client's screens, built in code. */
class ClientUi(private val activity: Activity) {
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    fun column(): LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(12)) }

    /** A rounded panel added to parent. */
    fun card(parent: ViewGroup): LinearLayout = column().also {
        it.background = GradientDrawable().apply { setColor(0xFFF3F5F8.toInt()); cornerRadius = dp(10).toFloat() }
        parent.addView(it)
    }

    fun text(value: String, size: Float = 15f, bold: Boolean = false): TextView = TextView(activity).apply {
        text = value; textSize = size; setTextColor(0xFF172A36.toInt()); setPadding(dp(2), dp(4), dp(2), dp(4))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /** A primary button is filled dark with light text; the others keep the platform look. */
    fun button(label: String, primary: Boolean = false, action: () -> Unit): Button = Button(activity).apply {
        text = label; setOnClickListener { action() }
        if (primary) { setBackgroundColor(0xFF1F5F8B.toInt()); setTextColor(0xFFFFFFFF.toInt()) }
    }

    fun add(parent: ViewGroup, view: View) = parent.addView(view)
    fun install(view: View) = activity.setContentView(view)
}
