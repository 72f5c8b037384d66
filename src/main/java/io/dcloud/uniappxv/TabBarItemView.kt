/*
 * Renders one tab bar entry from an inflated layout: an image icon, an icon-font glyph, a title, a
 * dot and a text badge. bind fills these for the selected or normal state. It uses the glyph when
 * a font icon, a typeface and a positive size are all present; otherwise it loads an image path
 * through the host's uriRewriter and imageLoader. imageRequestId and loadedImageUrl let a load
 * callback detect that it is stale. The badges are placed by translation in alignBadge, which
 * needs measured sizes and so runs again from onLayout. While locked is set, neither bind nor
 * onLayout's alignment does anything.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.GenericDraweeView

import io.dcloud.uniappxv.utils.ValueHelper

import kotlin.math.roundToInt

internal class TabBarItemView(
    context: Context,
    private val tabBarHost: UniAppRuntime
) : RelativeLayout(context) {
    /**
     * While true, bind returns at once and onLayout skips badge alignment, so the displayed
     * content is frozen.
     */
    internal var locked = false

    private val iconImageView: GenericDraweeView
    private val iconFontView: TextView
    private val titleView: TextView
    private val dotView: ImageView
    private val badgeView: TextView
    private val contentWrapper: LinearLayout
    /**
     * The last path requested, so that rebinding with the same path does not reload it.
     */
    private var loadedImageUrl: String? = null
    /**
     * Bumped whenever the icon source changes. A load callback compares it with the value captured
     * when the load started.
     */
    private var imageRequestId: Long = 0

    init {
        addView(
            LayoutInflater.from(context).inflate(R.layout.uni_app_x_tabbar_item, this, false),
            RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        contentWrapper = findViewById(R.id.contentWrapper)
        iconFontView = findViewById(R.id.iconfontTV)
        iconImageView = findViewById(R.id.tabIV)
        titleView = findViewById(R.id.tabTV)
        dotView = findViewById(R.id.itemDot)
        badgeView = findViewById(R.id.itemBadge)

        // Badges are moved with translations and may extend past this view's bounds, so clipping
        // is turned off.
        clipChildren = false
        clipToPadding = false
        isClickable = true
        isFocusable = true

        iconImageView.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
        // Zero fade makes icon swaps appear at once.
        iconImageView.hierarchy.setFadeDuration(0)
    }

    internal fun bind(
        item: TabBarItemData,
        style: TabBarStyle,
        selected: Boolean,
        fontTypeface: Typeface?
    ) {
        if (locked) {
            return
        }

        isSelected = selected
        contentDescription = item.title
        titleView.text = item.title
        titleView.visibility = if (item.title.isEmpty()) GONE else VISIBLE
        // Color.BLACK is passed as the fallback color.
        titleView.setTextColor(ResourceUtils.parseColor(if (selected) style.selectedTextColor else style.textColor, Color.BLACK))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValueHelper.value2px(style.titleFontSize))

        // A negative size is clamped to 0, and a size of 0 disables both icon kinds below.
        val iconSizePx = ValueHelper.value2px(style.iconSize).roundToInt().coerceAtLeast(0)
        val iconFont = item.iconFont
        // Switching to the glyph invalidates any image load: the id is bumped, the remembered path
        // and controller are cleared, and the image view is hidden.
        val hasIcon = if (iconFont != null && fontTypeface != null && iconSizePx > 0) {
            imageRequestId += 1
            loadedImageUrl = null
            iconImageView.controller = null
            iconImageView.visibility = GONE

            iconFontView.typeface = fontTypeface
            // The selected text and color fall back to the normal ones, and the color further
            // falls back to the style's text color.
            iconFontView.text = if (selected) iconFont.selectedText ?: iconFont.text else iconFont.text
            iconFontView.setTextColor(
                ResourceUtils.parseColor(
                    if (selected) iconFont.selectedColor ?: style.selectedTextColor else iconFont.color ?: style.textColor,
                    Color.BLACK
                )
            )
            iconFontView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValueHelper.value2px(iconFont.fontSize ?: style.iconSize))
            iconFontView.layoutParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx)
            iconFontView.visibility = VISIBLE
            true
        } else {
            iconFontView.visibility = GONE

            // The selected icon is only used when a normal icon is set
            val iconPath = item.iconPath?.takeIf { it.isNotEmpty() }?.let { path ->
                if (selected) item.selectedIconPath?.takeIf { it.isNotEmpty() } ?: path else path
            } ?: item.iconPath

            // An empty path or a zero size hides the image and invalidates pending loads, the same
            // way as the glyph branch does.
            if (iconPath.isNullOrEmpty() || iconSizePx <= 0) {
                imageRequestId += 1
                loadedImageUrl = null
                iconImageView.controller = null
                iconImageView.visibility = GONE
                false
            } else {
                iconImageView.layoutParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx)
                iconImageView.visibility = VISIBLE

                // Only a new path starts a load. The same path keeps the image already shown.
                if (loadedImageUrl != iconPath) {
                    loadedImageUrl = iconPath
                    imageRequestId += 1
                    val requestId = imageRequestId
                    // The path is rewritten through the host's uriRewriter before being handed to
                    // the loader.
                    val finalUrl = tabBarHost.uriRewriter.rewrite(Uri.parse(iconPath)).toString()
                    tabBarHost.imageLoader.setImage(
                        finalUrl,
                        iconImageView,
                        iconSizePx,
                        iconSizePx,
                        ImageLoadCallback {
                            if (imageRequestId != requestId || loadedImageUrl != iconPath) {
                                return@ImageLoadCallback
                            }
                        },
                        false
                    )
                }
                true
            }
        }

        (titleView.layoutParams as LinearLayout.LayoutParams).topMargin = if (hasIcon) {
            // The title margin applies only when an icon is shown. Without an icon the title sits
            // at the top of the wrapper.
            ValueHelper.value2px(style.titleMarginTop).roundToInt().coerceAtLeast(0)
        } else {
            0
        }

        // Reassigning layoutParams makes the view request a layout, so the margin change just made
        // takes effect.
        titleView.layoutParams = titleView.layoutParams

        val badge = item.badge
        val badgeColor = ResourceUtils.parseColor(style.badgeColor, Color.RED)
        (dotView.drawable?.mutate() as? GradientDrawable)?.setColor(badgeColor)
        // Hidden badges use INVISIBLE rather than GONE.
        when (badge) {
            BadgeHidden -> {
                dotView.visibility = INVISIBLE
                badgeView.visibility = INVISIBLE
            }
            BadgeDot -> {
                badgeView.visibility = INVISIBLE
                alignBadge(dotView)
                dotView.visibility = VISIBLE
            }
            is BadgeText -> {
                dotView.visibility = INVISIBLE
                badgeView.text = badge.text
                alignBadge(badgeView)
                badgeView.visibility = VISIBLE
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (locked) {
            return
        }
        if (dotView.visibility == VISIBLE) {
            alignBadge(dotView)
        }
        if (badgeView.visibility == VISIBLE) {
            alignBadge(badgeView)
        }
    }

    private fun alignBadge(view: View) {
        // Before layout the sizes are 0, so alignment waits for the next onLayout.
        if (width <= 0 || contentWrapper.width <= 0 || view.height <= 0) {
            return
        }

        // The glyph view or the image view, whichever shows the icon.
        val iconView = if (iconFontView.visibility == VISIBLE) iconFontView else iconImageView
        val hasIcon = iconView.visibility == VISIBLE
        // differY is the gap above the vertically centered wrapper. moveY starts at half the
        // badge's height when there is an icon, and at its full height otherwise.
        val differY = (height - contentWrapper.height) / 2f
        var extraMargin = ValueHelper.value2px(2f).roundToInt().toFloat()
        var moveY = if (hasIcon) view.height / 2f else view.height.toFloat()

        val badgeCenterSpacing = differY - moveY
        // With extraMargin 4: differY 20 and moveY 8 leave 12 > 4, so moveY stays 8. With differY
        // 20 and moveY 18 only 2 is left, so moveY becomes 16. If neither condition holds, the
        // badge is not raised.
        moveY = if (badgeCenterSpacing > extraMargin) {
            moveY
        } else if ((differY > moveY && badgeCenterSpacing < extraMargin) || (differY < moveY && differY > extraMargin)) {
            differY - extraMargin
        } else {
            0f
        }

        // Pulls the badge left of the aligned edge, by 5 units for the dot and by 9 for the text
        // badge.
        val compensationX = -ValueHelper.value2px(
            if (view === dotView) {
                5f
            } else {
                9f
            }
        ).roundToInt()
        val iconWidth = if (hasIcon) iconView.width else 0
        // With a centered icon its right edge lies this far inside the wrapper: a wrapper of 80
        // and an icon of 24 give 28.
        val centerCompensation = (contentWrapper.width - iconWidth) / 2
        val alignedRight = if (hasIcon) {
            contentWrapper.right - centerCompensation
        } else {
            contentWrapper.right
        }

        // Translations are relative to the view's laid-out position. They are only assigned when
        // they differ from the current values.
        val translationX = (alignedRight + compensationX - view.left).toFloat()
        val translationY = contentWrapper.top - moveY - view.top

        if (view.translationX != translationX) {
            view.translationX = translationX
        }
        if (view.translationY != translationY) {
            view.translationY = translationY
        }
    }
}
