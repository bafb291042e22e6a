/*
 * Kinds of shift entries, each with a Russian display title; Diary restricts RENT to rented
 * vehicles.
 */
package app.evvidex.domain

enum class EntryKind(val title: String) {
    ORDER("Заказ"),
    INCOME("Прочий доход"),
    FUEL("Заправка"),
    FOOD("Питание"),
    WASH("Мойка"),
    PARKING("Парковка"),
    MAINTENANCE("Обслуживание"),
    RENT("Оплата аренды"),
    OTHER("Прочий расход"),
}
