package ch.cec.ircontrol.api.request;

/**
 * Marker for requests that load a bitmap
 */
public interface BitmapSource {
}
