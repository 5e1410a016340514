package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.weather.WeatherProvider

/**
 * Holds the launcher's live widget sources; the weather provider is set by whoever creates it.
 */
class WidgetRouter(private val mainViewModel: MainViewModel) {
    /**
     * Stays null until some caller assigns it, and nothing in this class does.
     */
    var weatherWidget: WeatherProvider? = null
}
