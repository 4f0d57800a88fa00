package ru.welvinia.app.media

/**
 * Контракт «нативное уведомление/наушники → плеер веб-страницы». Сервис только
 * вызывает команды и не знает, как они исполняются.
 */
interface WebMediaCommands {
    fun evalPlay()
    fun evalPause()
    fun evalNext()
    fun evalPrevious()
    /**
     * Takes seconds; session seeks arrive in milliseconds and are divided by 1000 first.
     */
    fun evalSeek(positionSeconds: Double)
    fun evalToggleFavorite()
}
