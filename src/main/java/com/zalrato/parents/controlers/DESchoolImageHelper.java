/*
 * Saves, locates and deletes the single school image file. saveImage names the image from PREFIX
 * and media id 1, and getImageFile rebuilds that same name so the other methods find it.
 */
package com.zalrato.parents.controlers;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;

import java.io.File;

/** The school's image, stored as schoolImage1.jpg among the app's images. */
public class DESchoolImageHelper {

    private static final String PREFIX = "schoolImage";

    public static void saveImage(DEImage image) {
        image.setPrefix(PREFIX);
        image.setIdMedia(1);
        image.saveImage();
    }

    public static File getImageFile() {
        // Rebuilt from PREFIX and the id 1 that saveImage sets, so both must change together.
        return new File(DEFileManager.getImagesFolder(), PREFIX + "1.jpg");
    }

    public static boolean imageFileExists() {
        return getImageFile().exists();
    }

    public static void deleteImage() {
        // The boolean result of delete is ignored; a missing file is not an error.
        getImageFile().delete();
    }
}
