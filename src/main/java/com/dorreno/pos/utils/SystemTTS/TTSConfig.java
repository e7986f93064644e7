/*
 * Holds the locale, pitch and speech rate that SystemTTS applies to its engine; values not given
 * to a constructor default to US English, pitch 0.8 and rate 1.0.
 */
package com.dorreno.pos.utils.SystemTTS;

import java.util.Locale;

public class TTSConfig {
    private Locale ttsLocale;
    /**
     * Pitch and rate are boxed, so null is accepted here; SystemTTS unboxes them in its init
     * callback, where a null throws and is only logged, leaving the engine without those settings.
     */
    private Float pitch;//音调
    private Float speechRate;//语速

    public TTSConfig() {
        this.ttsLocale = Locale.US;//默认 US英语 / English
        this.pitch = 0.8f;
        this.speechRate = 1.0f;
    }

    public TTSConfig(Float pitch, Float speechRate) {
        this.ttsLocale = Locale.US;
        this.pitch = pitch;
        this.speechRate = speechRate;
    }

    public TTSConfig(Locale ttsLocale) {
        this.ttsLocale = ttsLocale;
        this.pitch = 0.8f;
        this.speechRate = 1.0f;
    }

    public TTSConfig(Locale ttsLocale, Float pitch, Float speechRate) {
        this.ttsLocale = ttsLocale;
        this.pitch = pitch;
        this.speechRate = speechRate;
    }

    public Locale getTtsLocale() {
        return ttsLocale;
    }

    public void setTtsLocale(Locale ttsLocale) {
        this.ttsLocale = ttsLocale;
    }

    public Float getPitch() {
        return pitch;
    }

    public void setPitch(Float pitch) {
        this.pitch = pitch;
    }

    public Float getSpeechRate() {
        return speechRate;
    }

    public void setSpeechRate(Float speechRate) {
        this.speechRate = speechRate;
    }
}
