/*
 * Chooses how totals() costs the vehicle: OWN by wear per km, RENT by rent.
 */
package app.evvidex.domain

enum class Ownership { OWN, RENT }
