package e

import androidx.webkit.internal.ConditionallySupportedFeature
import androidx.webkit.internal.WebViewFeatureInternal

/** A WebView feature that is supported only on some systems (androidx.webkit). */
typealias ConditionalFeature = ConditionallySupportedFeature

/** One of androidx.webkit's WebView features, under its public name. */
class WebFeature(private val feature: WebViewFeatureInternal) : ConditionallySupportedFeature by feature {
    val publicName: String
        get() = feature.publicFeatureName

    fun isSupportedByFramework(): Boolean = feature.isSupportedByFramework()

    fun isSupportedByWebView(): Boolean = feature.isSupportedByWebView()

    companion object {
        /** Every feature; FeatureTable fills it when it loads. */
        @JvmField
        val registry: MutableSet<ConditionalFeature> = LinkedHashSet()
    }
}

/** The table of WebView features; loading it registers them all in WebFeature.registry. */
object FeatureTable {
    @JvmField
    val first: WebFeature

    init {
        val all = WebViewFeatureInternal.values().map { WebFeature(it) }
        WebFeature.registry.addAll(all)
        first = all.first()
    }
}
