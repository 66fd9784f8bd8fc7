package com.ralrevik.android.wink.api.util;

/**
 * Used to compare two version strings
 */
public final class VersionComparator {

    /**
     * Compare two version strings
     *
     * @param version      Version string from the device
     * @param otherVersion Version string to compare to
     * @return 0 if they are the same version</br>
     * -1 if the otherVersion is newer</br>
     * 1 if the otherVersion is older than the current version.</br>
     */
    public static int compareVersions(String version, String otherVersion) {
        // The result stays 0 when version is null.
        int comparison = 0;
        if (version != null) {
            String[] versionPieces;

            // Only version loses everything after its first "-", so "1.2.3-beta" compares as
            // 1.2.3. otherVersion is not cut this way.
            if (version.contains("-")) {
                versionPieces = version.split("-")[0].split("\\.");
            } else {
                versionPieces = version.split("\\.");
            }

            String[] otherVersionPieces = otherVersion.split("\\.");

            for (int i = 0; i < versionPieces.length; i++) {
                if (i < otherVersionPieces.length) {
                    // A piece that is not an integer is skipped, so "1.x" and "1.5" compare equal.
                    try {
                        Integer r1 = Integer.valueOf(versionPieces[i]);
                        Integer r2 = Integer.valueOf(otherVersionPieces[i]);
                        comparison = r1.compareTo(r2);
                        if (comparison != 0) {
                            return comparison;
                        }
                    } catch (NumberFormatException e) {
                        // ignore it
                    }
                } else {
                    // Extra pieces in version make it newer, and trailing zeros count: "1.2.0"
                    // against "1.2" gives 1.
                    comparison = 1;
                }
            }

            // If every shared piece is equal and otherVersion has more pieces, the result is -1.
            // For example, "1.2" against "1.2.0" gives -1.
            if (otherVersionPieces.length > versionPieces.length) {
                comparison = -1;
            }
        }
        return comparison;
    }
}
