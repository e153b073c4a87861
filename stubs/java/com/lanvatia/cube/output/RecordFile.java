package com.lanvatia.cube.output;

import java.io.File;

/**
 * Stand-in for the speech-scoring SDK's recording handle (the SDK is not served): the mp3 it wrote.
 */
public class RecordFile {
    private final File recordFile;

    public RecordFile(File recordFile) {
        this.recordFile = recordFile;
    }

    public File getRecordFile() {
        return recordFile;
    }
}
