/*
 * Each method forwards to the matching extension function on DriveFile, SAlbum or SMedia and adds
 * no checks or caching, so any failure in a converter reaches the caller unchanged.
 */
package app.cloud

import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import drive.rest.DriveFile

/**
 * Maps Drive files to vault records and records to Drive appProperties, through the converters in
 * VaultConverters.
 */
object CloudFileMapper {
    fun toAlbum(file: DriveFile): SAlbum = file.toAlbum()

    fun toMedia(file: DriveFile): SMedia = file.toMedia()

    fun albumProperties(album: SAlbum): HashMap<String, String> = album.toProperties()

    fun mediaProperties(media: SMedia): HashMap<String, String> = media.toProperties()
}
