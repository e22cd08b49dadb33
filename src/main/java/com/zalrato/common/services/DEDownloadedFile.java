package com.zalrato.common.services;

import java.io.File;

/** The file a download went to. */
public class DEDownloadedFile {

    private final File file;

    public DEDownloadedFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
