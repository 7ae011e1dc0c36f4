/*
 * Immutable vehicle option for the order wizard; isPerson defaults to false.
 */
package ru.cynorel.omsk.client

class OrderVehicle
    constructor(
        val id: String,
        val name: String,
        val sub: String,
        val rate: Int,
        val imageRes: Int,
        val isPerson: Boolean = false
    )
