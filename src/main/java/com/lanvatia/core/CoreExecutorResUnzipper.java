/*
 * Unpacks the known engine resource archives found in the configured resource directory, replaces
 * any copy unpacked earlier, and deletes each archive once it has been extracted. Run as a
 * Runnable, it does nothing when no directory is configured or when the directory is empty or
 * cannot be listed.
 */
package com.lanvatia.core;

import android.util.Log;

import com.lanvatia.cube.util.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

class CoreExecutorResUnzipper implements Runnable {
    final CoreExecutor coreExecutor;

    CoreExecutorResUnzipper(CoreExecutor coreExecutor) {
        this.coreExecutor = coreExecutor;
    }

    @Override
    public void run() {
        String resDirectory = coreExecutor.getConfig()
                .getResDirectory();
        if (resDirectory == null) {
            return;
        }
        File resDir = new File(resDirectory);
        File[] files = resDir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        // Only these seven archive names are extracted; every other file in the directory is left
        // untouched.
        List<String> resources = new ArrayList<String>();
        resources.add("en.word.score.zip");
        resources.add("en.sent.score.zip");
        resources.add("en.pred.exam.zip");
        resources.add("cn.word.score.zip");
        resources.add("cn.sent.score.zip");
        resources.add("en.sent.syn.zip");
        resources.add("cn.sent.syn.zip");

        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            String fileName = file.getName();
            if (!resources.contains(fileName)) {
                continue;
            }

            // For example, en.word.score.zip unpacks into a folder named en.word.score beside it.
            String dirName = fileName.replace(".zip", "");
            File outFile = new File(resDir, dirName);
            if (outFile.exists()) {
                FileHelper.deldir(outFile);
            }

            try {
                Log.d("CoreExecutor", "unzip " + file + " >> "
                        + outFile);
                FileHelper.unzip(new FileInputStream(file), outFile);
                // The archive is deleted only after unzip returns normally. If an exception occurs
                // the archive stays, so a later run finds it and tries again.
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
