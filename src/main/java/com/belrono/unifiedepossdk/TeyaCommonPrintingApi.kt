/*
 * Prints an image or a template for one integration type, returning a subscription that reports
 * printing state changes.
 */
package com.belrono.unifiedepossdk

import com.belrono.unifiedepossdk.models.IntegrationType
import com.belrono.unifiedepossdk.models.Template

interface TeyaCommonPrintingApi {
    val type: IntegrationType
    fun printCustomImage(image: Image): PrintingStatusSubscription
    fun printCustomTemplate(template: Template): PrintingStatusSubscription
}
