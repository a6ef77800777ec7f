package com.mivorio.dev627090.app651573;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout last sampled it.
 */
public class TextureSizeLimits {
    /**
     * Both are zero until a value is stored, and are shared by the whole process.
     */
    public static int maxWidth;
    public static int maxHeight;
}
