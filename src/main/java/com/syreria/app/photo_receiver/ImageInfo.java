package com.syreria.app.photo_receiver;

/**
 * One photo's details as ControlFFIR.ReadImageInfo reads them from the camera.
 */
final class ImageInfo {
    String internalName;
    String captureDateTime;
    int format;
    int formatThumbnail;
    long dataSize;
    int dataSizeThumbnail;
    int pixelWidth;
    int pixelHeight;
    int pixelWidthThumbnail;
    int pixelHeightThumbnail;
    int orientation;
}
