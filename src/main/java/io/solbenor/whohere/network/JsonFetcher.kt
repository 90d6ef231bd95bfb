package io.solbenor.whohere.network

import android.os.AsyncTask
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URL

class JsonFetcher<T>(val handle: (T) -> Unit, val handleError: () -> Unit) : AsyncTask<Any, Void, T>() {

    // Expects exactly two arguments: the URL to read and the class to map the JSON onto.
    override fun doInBackground(vararg args: Any): T? =
            try {
                when {
                    args.size == 2 && args[0] is URL && args[1] is Class<*> ->
                        ObjectMapper().readValue(args[0] as URL, args[1] as Class<T>)
                    else -> null
                }
            } catch (e: Exception) {
                // Network and parse failures end here.
                null
            }

    /**
     * A null result from bad arguments, any exception or a JSON null goes to handleError; handle
     * returns Unit, so never both.
     */
    override fun onPostExecute(o: T?) =
            o?.let(handle) ?: handleError()

}
