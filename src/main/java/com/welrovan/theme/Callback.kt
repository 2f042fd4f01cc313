package com.welrovan.theme

/**
 * Receives the catalogue that Loader fetched, on the main thread.
 */
interface Callback {
    fun onSuccess(thisApp: Model, models: MutableList<Model>)

    fun onError(message: String)
}
