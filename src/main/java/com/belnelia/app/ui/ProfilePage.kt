/*
 * Lists the profile pages, each paired with a title string; ordinal and entries follow declaration
 * order.
 */
package com.belnelia.app.ui

enum class ProfilePage(val title: String) {
    CLIPS("Klipler"),
    SESSIONS("Yayın geçmişi"),
    STREAM("Yayın ayarları"),
    KICK("Kick yayın bilgisi"),
    HEART("Nabız"),
    HEALTH("Sağlık"),
    CAMERAS("Harici kameralar"),
    DJI("DJI otomatik bağlan"),
    FEATURES("Özellikler"),
    PANEL("Panel bağlantısı")
}
