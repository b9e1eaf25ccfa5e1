/*
 * Subclasses FileProvider unchanged, so all behavior comes from FileProvider.
 */
package com.alvato.applock.provider

import androidx.core.content.FileProvider

class GenericFileProvider: FileProvider()
