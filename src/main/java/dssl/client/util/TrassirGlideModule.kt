/*
 * Declares the app-wide Glide module with default options, for Glide's annotation processor.
 */
package dssl.client.util

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class TrassirGlideModule: AppGlideModule()
