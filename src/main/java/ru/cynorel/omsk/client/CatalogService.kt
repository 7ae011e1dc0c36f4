/*
 * Catalog entry whose price string is mutable, unlike its integer basePrice.
 */
package ru.cynorel.omsk.client

data class CatalogService(
    val id: String,
    val name: String,
    val desc: String,
    var price: String,
    val basePrice: Int,
    val category: Int,
    val imageRes: Int,
    val keywords: List<String>,
)
