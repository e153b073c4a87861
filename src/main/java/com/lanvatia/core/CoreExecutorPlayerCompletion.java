/*
 * Listens for the end of media playback, logs where playback completed, and then closes out the
 * assignment it was built for by calling finish2. The class, method and file names are fixed at
 * construction, and only the line number is read when the callback runs.
 */
package com.lanvatia.core;

import android.media.MediaPlayer;

import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.util.logger.LoggerHelper;

    class CoreExecutorPlayerCompletion implements MediaPlayer.OnCompletionListener {
        final CoreExecutor coreExecutor;
        private final String className;
        private final String methodName;
        private final String fileName;
        private final Assignment assignment;

        CoreExecutorPlayerCompletion(CoreExecutor coreExecutor, String className, String methodName, String fileName,
                                     Assignment assignment) {
            this.coreExecutor = coreExecutor;
            this.className = className;
            this.methodName = methodName;
            this.fileName = fileName;
            this.assignment = assignment;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The line number comes from whichever stack frame sits at coreExecutor.medStackIndex,
            // so the logged location is only right if that index matches the call depth of this
            // callback.
            int lineNumber = Thread.currentThread().getStackTrace()[coreExecutor.medStackIndex]
                    .getLineNumber();
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append(
                    new StringBuilder().append(className).append(".")
                            .append(methodName).toString())
                    .append("(" + fileName + ":" + lineNumber + ")");
            LoggerHelper.debug(null, logBuilder + " media player complete.");
            assignment.finish2();
        }
    }
