package com.lanvatia.cube.param;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.Rank;

/**
 * Stand-in for the speech-scoring SDK's recording parameters (the SDK is not served): what to score
 * (kind and reference text), on which scale, and whether to report the sound intensity while
 * recording.
 */
public class CoreLaunchParam {
    private final boolean outputAudio;
    private final CoreType coreType;
    private final String refText;
    private final boolean realTimeFeedback;
    private final Request request = new Request();
    private boolean soundIntensityEnable;

    public CoreLaunchParam(boolean outputAudio, CoreType coreType, String refText, boolean realTimeFeedback) {
        this.outputAudio = outputAudio;
        this.coreType = coreType;
        this.refText = refText;
        this.realTimeFeedback = realTimeFeedback;
    }

    public CoreType getCoreType() {
        return coreType;
    }

    public String getRefText() {
        return refText;
    }

    public Request getRequest() {
        return request;
    }

    public boolean isSoundIntensityEnable() {
        return soundIntensityEnable;
    }

    public void setSoundIntensityEnable(boolean soundIntensityEnable) {
        this.soundIntensityEnable = soundIntensityEnable;
    }

    public static class Request {
        private Rank rank = Rank.rank100;

        public void setRank(Rank rank) {
            this.rank = rank;
        }
    }
}
