/*
 * Supplies the app's Coil image loader, which Coil requests from an Application implementing
 * ImageLoaderFactory; it caches decoded images in memory and image files on disk, and fades images
 * in.
 */
package com.jaltaren.happymoments

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

class HappyMomentsApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25) // 25% of available app memory
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.02) // 2% of free disk space
                    .build()
            }
            .crossfade(true)
            .build()
    }
}
