package com.philips.lighting.hue.sdk.utilities;

/**
 * Stand-in for PHUtilities of the lamp vendor's lighting SDK (served by no registry): converts a
 * CIE 1931 xy chromaticity to an RGB colour, from the colour-science definitions.
 */
public final class PHUtilities {

    /**
     * XYZ to linear RGB for the Wide Gamut RGB primaries R (0.7347, 0.2653), G (0.1152, 0.8264),
     * B (0.1566, 0.0177) with the D65 white point (0.3127, 0.3290): the inverse of the matrix whose
     * columns are the primaries' XYZ scaled so that they sum to the white point (D65 white gives
     * 1, 1, 1).
     */
    private static final double[][] XYZ_TO_RGB = {
            { 1.6111729, -0.2033111, -0.3012124 },
            { -0.5100067, 1.4123706, 0.0664504 },
            { 0.0258327, -0.0715390, 0.9613688 },
    };

    private PHUtilities() {
    }

    /**
     * Returns the opaque ARGB colour of the chromaticity xy at full brightness (Y = 1): xyY to XYZ,
     * XYZ to linear RGB, sRGB gamma, then negative channels clipped to 0 and the channels scaled
     * down together when one exceeds 1. The per-lamp colour gamut is the vendor's data, which this
     * stand-in does not have, so the model is not used.
     */
    public static int colorFromXY(float[] xy, String model) {
        double x = xy[0];
        double y = xy[1];
        double bigY = 1.0;
        double bigX = bigY / y * x;
        double bigZ = bigY / y * (1.0 - x - y);

        double[] rgb = new double[3];
        double max = 0;
        for (int i = 0; i < 3; i++) {
            double linear = XYZ_TO_RGB[i][0] * bigX + XYZ_TO_RGB[i][1] * bigY + XYZ_TO_RGB[i][2] * bigZ;
            double value = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
            rgb[i] = Math.max(value, 0);
            max = Math.max(max, rgb[i]);
        }
        if (max > 1) {
            for (int i = 0; i < 3; i++) {
                rgb[i] /= max;
            }
        }
        return 0xFF000000
                | ((int) Math.round(rgb[0] * 255) << 16)
                | ((int) Math.round(rgb[1] * 255) << 8)
                | (int) Math.round(rgb[2] * 255);
    }
}
