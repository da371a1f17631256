/*
 * Application class that supplies Coil's app-wide image loader. The loader fetches over OkHttp,
 * and its animated-image decoder is picked by the Android version at run time.
 */
package app.syretec.pip

import android.app.Application
import android.content.Context
import android.os.Build
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

class PipApp : Application(), SingletonImageLoader.Factory {

    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components {
                // Without this fetcher Coil has no component for loading remote image URLs.
                add(OkHttpNetworkFetcherFactory())
                // Platform animated decoder on API 28+, GIF decoder below.
                add(if (Build.VERSION.SDK_INT >= 28) AnimatedImageDecoder.Factory() else GifDecoder.Factory())
            }
            .build()
}
