/*
 * Promo banner data: texts, image resource, target service and base price.
 */
package ru.cynorel.omsk.client

data class BannerPromo(
    val title: String,
    val subtitle: String,
    val buttonText: String,
    val imageRes: Int,
    val serviceName: String,
    val basePrice: Int,
)
