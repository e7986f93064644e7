/*
 * Contract for speaking text and stopping speech, implemented by SystemTTS.
 */
package com.dorreno.pos.utils.SystemTTS;

public interface TTS {

	void playText(String playText);
	// 关闭语音播放
	void stopSpeak();
}
