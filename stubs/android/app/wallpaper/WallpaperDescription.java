/*
 * Empty stand-in for android.app.wallpaper.WallpaperDescription, which the SDK jar lacks and
 * Robolectric's WallpaperManager shadow needs to load.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
