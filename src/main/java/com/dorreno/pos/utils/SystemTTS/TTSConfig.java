package com.dorreno.pos.utils.SystemTTS;

import java.util.Locale;

public class TTSConfig {
    private Locale ttsLocle;
    /**
     * Boxed values: a null pitch or rate fails when unboxed for the engine during SystemTTS
     * initialization.
     */
    private Float pitch;//音调
    private Float speechRate;//语速

    public TTSConfig() {
        // Defaults are US English, pitch 0.8 and speech rate 1.0, where 1.0 is the engine's normal
        // rate.
        this.ttsLocle = Locale.US;//默认 US英语 / English
        this.pitch = 0.8f;
        this.speechRate = 1.0f;
    }

    public TTSConfig(Float pitch, Float speechRate) {
        this.ttsLocle = Locale.US;
        this.pitch = pitch;
        this.speechRate = speechRate;
    }

    public TTSConfig(Locale ttsLocle) {
        this.ttsLocle = ttsLocle;
        this.pitch = 0.8f;
        this.speechRate = 1.0f;
    }

    public TTSConfig(Locale ttsLocle, Float pitch, Float speechRate) {
        this.ttsLocle = ttsLocle;
        this.pitch = pitch;
        this.speechRate = speechRate;
    }

    public Locale getTtsLocle() {
        return ttsLocle;
    }

    public void setTtsLocle(Locale ttsLocle) {
        this.ttsLocle = ttsLocle;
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
