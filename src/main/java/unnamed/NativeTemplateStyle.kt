package unnamed

/** Look of a TemplateView: template style id (1 = small, other = medium) and corner radius in dp. */
class NativeTemplateStyle private constructor() {
    internal var templateStyleId = 2
    internal var radiusDp = 0

    fun setStyleId(styleId: Int) {
        templateStyleId = styleId
    }

    fun setCornerRadius(radius: Int) {
        radiusDp = radius
    }

    class Builder {
        fun build(): NativeTemplateStyle = NativeTemplateStyle()
    }
}
