// Stand-in for AppIntro (com.github.appintro, not served anywhere): a slide with a title, an image
// and a description on a background colour.
package com.github.appintro

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class AppIntroFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = inflater.context
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(ContextCompat.getColor(context, args.getInt(ARG_BACKGROUND_COLOR)))
            addView(TextView(context).apply {
                text = args.getCharSequence(ARG_TITLE)
                textSize = 24f
                gravity = Gravity.CENTER
            })
            addView(ImageView(context).apply { setImageResource(args.getInt(ARG_DRAWABLE)) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(TextView(context).apply {
                text = args.getCharSequence(ARG_DESCRIPTION)
                gravity = Gravity.CENTER
            })
        }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_DRAWABLE = "drawable"
        private const val ARG_BACKGROUND_COLOR = "background_color"

        @JvmStatic
        fun createInstance(
            title: CharSequence?,
            description: CharSequence?,
            @DrawableRes imageDrawable: Int,
            @ColorRes backgroundColorRes: Int
        ) = AppIntroFragment().apply {
            arguments = Bundle().apply {
                putCharSequence(ARG_TITLE, title)
                putCharSequence(ARG_DESCRIPTION, description)
                putInt(ARG_DRAWABLE, imageDrawable)
                putInt(ARG_BACKGROUND_COLOR, backgroundColorRes)
            }
        }
    }
}
