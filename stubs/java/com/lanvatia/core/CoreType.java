package com.lanvatia.core;

/**
 * Stand-in for the speech-scoring SDK's kinds of scoring (the SDK is not served): an English word,
 * sentence or passage.
 */
public enum CoreType {
    en_word_score,
    en_sent_score,
    en_pred_score
}
