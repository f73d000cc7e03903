/*
 * Builds an Android view tree for one named form from the XML asset velritra_forms.xml by
 * streaming it with a pull parser. render walks the document and turns each element that has a 类型
 * attribute inside the chosen form into a widget via createControl. It stores each widget in the
 * shared views map under its tag name, places them all on a fixed 480x760 canvas, and wraps that
 * canvas in a container that scales it to fit. After render, view looks up widgets by that name.
 */
package com.velritra.native421

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.util.Xml
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import org.xmlpull.v1.XmlPullParser
import kotlin.math.min

class E4AFormRenderer(private val activity: Activity) {
    /**
     * Insertion-ordered, so later entries are added to the canvas above earlier ones. A repeated
     * tag name replaces the earlier widget but keeps the first one's position.
     */
    private val views = linkedMapOf<String, View>()
    /** The current control's start-tag attributes, read after nextText() has left its start tag. */
    private var startTag = emptyMap<String, String>()

    fun render(formName: String): View {
        views.clear()
        val parser = Xml.newPullParser()
        activity.assets.open("velritra_forms.xml").use { input ->
            parser.setInput(input, null)
            // True only between the form's start and end tags, so controls belonging to other
            // forms are skipped.
            var inForm = false
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        if (parser.name == formName) inForm = true
                        else if (inForm && attr(parser, "类型") != null) {
                            val view = createControl(parser)
                            if (view != null) addControl(parser.name, view)
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        if (parser.name == formName) inForm = false
                    }
                }
                event = parser.next()
            }
        }

        val root = FrameLayout(activity).apply { setBackgroundColor(0xffe3e3e3.toInt()) }
        views.forEach { (name, view) ->
            view.tag = name
            root.addView(view)
        }

        val scaler = FrameLayout(activity)
        val child = FrameLayout.LayoutParams(480, 760)
        scaler.addView(root, child)
        // Scale the fixed 480x760 form uniformly to fit the available screen area
        scaler.post {
            // The smaller ratio keeps the aspect ratio. For a 1080x1920 scaler: 1080/480 = 2.25
            // and 1920/760 ≈ 2.53, so s = 2.25.
            val s = min(scaler.width / 480f, scaler.height / 760f)
            // A pivot of 0,0 makes the scaling grow from the top-left corner, so the margins scale
            // with the form.
            root.pivotX = 0f
            root.pivotY = 0f
            root.scaleX = s
            root.scaleY = s
        }
        return scaler
    }

    /**
     * Returns null for unknown names or before render has run.
     */
    fun view(name: String): View? = views[name]

    private fun addControl(name: String, view: View) {
        views[name] = view
    }

    private fun createControl(parser: XmlPullParser): View? {
        val type = attr(parser, "类型") ?: return null
        val width = intAttr(parser, "宽度", 100)
        val height = intAttr(parser, "高度", 32)
        // Absolute placement: the left and top margins act as x and y inside the FrameLayout
        // canvas, with defaults of 100x32 at 0,0.
        val params = FrameLayout.LayoutParams(width, height).apply {
            leftMargin = intAttr(parser, "左边", 0)
            topMargin = intAttr(parser, "顶边", 0)
        }
        // Keeps the start tag's attributes for the reads below, then consumes the element's text, which
        // leaves the parser on its end tag, so the render loop's next() continues after this control.
        startTag = (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
        val text = parser.nextText().trim()
        val view: View = when (type) {
            "按钮" -> Button(activity)
            "开关", "选择框" -> CheckBox(activity)
            "单选框" -> RadioButton(activity)
            "标签", "高级列表框", "单选列表框", "底部导航" -> TextView(activity)
            "编辑框" -> EditText(activity)
            "图片框" -> ImageView(activity)
            "列表" -> ListView(activity)
            "进度条" -> ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            "水平滑块条" -> SeekBar(activity)
            else -> FrameLayout(activity)
        }
        view.layoutParams = params
        // Only the exact value 假 hides the widget; a missing or any other value leaves it visible.
        view.visibility = if (attr(parser, "可视") == "假") View.GONE else View.VISIBLE

        // Subclasses first: RadioButton/CheckBox extend Button, which extends TextView
        when (view) {
            is RadioButton -> {
                view.text = text
                view.isChecked = attr(parser, "选中") == "真"
            }
            is CheckBox -> {
                view.text = text
                view.isChecked = attr(parser, "选中") == "真"
            }
            is Button -> {
                view.text = text
                view.textSize = floatAttr(parser, "字体大小", 14f)
                view.setTextColor(parseColor(parser, "字体颜色", Color.BLACK))
                val imageName = attr(parser, "图片").orEmpty()
                if (imageName.isNotEmpty()) {
                    // Drops the file extension, so "ok.png" looks up drawable "ok". A result of 0
                    // means no such resource, and the image is then skipped.
                    val drawable = activity.resources.getIdentifier(imageName.substringBeforeLast('.'), "drawable", activity.packageName)
                    if (drawable != 0) view.setBackgroundResource(drawable)
                }
            }
            is TextView -> {
                view.text = text
                view.textSize = floatAttr(parser, "字体大小", 14f)
                view.setTextColor(parseColor(parser, "字体颜色", Color.BLACK))
                view.setTypeface(Typeface.DEFAULT, if (attr(parser, "粗体") == "真") Typeface.BOLD else Typeface.NORMAL)
                val align = attr(parser, "对齐方式")
                view.gravity = when {
                    align == "靠中居中" -> Gravity.CENTER
                    align == "靠中右对齐" -> Gravity.CENTER_VERTICAL or Gravity.END
                    else -> Gravity.CENTER_VERTICAL or Gravity.START
                }
            }
            is ImageView -> {
                var imageName = text
                // The element text takes priority, then 前图图片, then 图片.
                if (imageName.isEmpty()) imageName = attr(parser, "前图图片") ?: attr(parser, "图片").orEmpty()
                if (imageName.isNotEmpty()) {
                    val drawable = activity.resources.getIdentifier(imageName.substringBeforeLast('.'), "drawable", activity.packageName)
                    if (drawable != 0) view.setImageResource(drawable)
                }
                view.scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            is SeekBar -> {
                view.max = intAttr(parser, "最大位置", 100)
                view.progress = intAttr(parser, "位置", 0)
            }
        }

        // Applied last, so a colour here replaces any background image set for a Button.
        val bg = backgroundColor(parser)
        if (bg != null) view.setBackgroundColor(bg)
        return view
    }

    private fun attr(parser: XmlPullParser, name: String): String? =
        if (parser.eventType == XmlPullParser.START_TAG) parser.getAttributeValue(null, name) else startTag[name]
    /**
     * Missing or non-numeric values fall back, so "12px" yields the fallback.
     */
    private fun intAttr(parser: XmlPullParser, name: String, fallback: Int): Int = attr(parser, name)?.toIntOrNull() ?: fallback
    private fun floatAttr(parser: XmlPullParser, name: String, fallback: Float): Float = attr(parser, name)?.toFloatOrNull() ?: fallback
    // Colors are stored as "&H" followed by hex digits; the last 8 are used as #AARRGGBB
    private fun parseColor(parser: XmlPullParser, name: String, fallback: Int): Int {
        val raw = attr(parser, name) ?: return fallback
        return runCatching {
            // "&HFF0000FF" becomes "#FF0000FF", which is opaque blue. Values that fail to parse
            // throw, and runCatching turns that into the fallback.
            val clean = raw.removePrefix("&H").takeLast(8)
            Color.parseColor("#" + clean)
        }.getOrDefault(fallback)
    }
    private fun backgroundColor(parser: XmlPullParser): Int? {
        val raw = attr(parser, "背景颜色") ?: return null
        // This exact value means no colour, leaving the widget's default background in place.
        if (raw == "&H00000000") return null
        return runCatching { Color.parseColor("#" + raw.removePrefix("&H").takeLast(8)) }.getOrNull()
    }
}
