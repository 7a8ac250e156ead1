/*
 * A TextView styled as a secondary button. Every constructor calls applyStyles after the super
 * constructor, so the background, 14dp text, normal text colour and a fixed 80 by 30 pixel size
 * are set in code and override the matching XML attributes.
 */
package com.zentetro.vpngate.Utils

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.valtavo.vpngate.R

class ButtonNormal : TextView {

    constructor(context: Context?) : super(context) {
        applyStyles()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        applyStyles()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyStyles()
    }

    private fun applyStyles() {
        setBackgroundResource(R.drawable.normal_button_background)
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        this.setTextColor(ResourcesCompat.getColor(context.resources, R.color.textColorNormal, null))
        this.width = 80
        this.height = 30
    }
}
