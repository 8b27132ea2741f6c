package app.resources;

import net.melronex.charterchecklist.R;

/** String resource ids used by the shared connector, image loader and views. */
public final class UiStrings {
    public static final int imageLoadError = R.string.imageLoadError;
    public static final int downloadFailed = R.string.downloadFailed;
    public static final int configMissing = R.string.configMissing;
    public static final int connectionFailed = R.string.connectionFailed;
    public static final int invalidResponse = R.string.invalidResponse;
    public static final int label_clear = R.string.label_clear;
}
