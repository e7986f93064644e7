/*
 * Wraps one Android TextToSpeech engine, bound to a named engine package, as a process-wide
 * singleton that speaks text set up from a TTSConfig. The constructor starts the engine. Its
 * asynchronous init callback applies locale, pitch and rate, and registers this object as the
 * progress listener, whose onStart, onDone and onError calls flip speechOver. playText reads
 * isSuccess and speechOver, then speaks on the current engine. When a reflective check finds no
 * service connection, it instead shuts the engine down and builds a new one that speaks once
 * ready. stopSpeak releases the engine and clears the singleton so the next getInstance starts
 * over.
 */
package com.dorreno.pos.utils.SystemTTS;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Set;

public class SystemTTS extends UtteranceProgressListener implements TTS {
    /**
     * Becomes false once an init callback finds the locale unsupported, and nothing in this
     * instance sets it back to true, so every later playText only shows a toast.
     */
    private boolean isSuccess = true;
    /**
     * True while nothing is being spoken; onStart clears it and onDone or onError set it again,
     * and playText drops any text that arrives while it is false.
     */
    private boolean speechOver = true;
    private TextToSpeech textToSpeech;
    private final Context mContext;
    private final TTSConfig ttsConfig;
    private static SystemTTS singleton;

    private SystemTTS(Context context, TTSConfig ttsConfig) {
        // Holding the application context rather than the caller's context lets the singleton
        // outlive whatever component created it.
        this.mContext = context.getApplicationContext();
        this.ttsConfig = ttsConfig;

        // The callback runs after the constructor returns, so locale, pitch, rate and the progress
        // listener are only in place from then on.
        textToSpeech = new TextToSpeech(this.mContext, isInitSuccess -> {
            Log.e("SystemTTS","初始化 textToSpeech");
            try {
                if (isInitSuccess == TextToSpeech.SUCCESS) {
                    int supp = textToSpeech.setLanguage(ttsConfig.getTtsLocale()); //设置播放语音
                    textToSpeech.setPitch(ttsConfig.getPitch());
                    textToSpeech.setSpeechRate(ttsConfig.getSpeechRate());
                    textToSpeech.setOnUtteranceProgressListener(this);

                    Set<Locale> languages = textToSpeech.getAvailableLanguages();
                    // An empty list of available languages only shows a toast and leaves isSuccess
                    // true; otherwise only LANG_COUNTRY_AVAILABLE and LANG_AVAILABLE pass, so
                    // LANG_COUNTRY_VAR_AVAILABLE, LANG_MISSING_DATA and LANG_NOT_SUPPORTED all
                    // mark the instance unusable.
                    if (languages.isEmpty()) {
                        Toast.makeText(mContext, "系统暂无支持语言", Toast.LENGTH_SHORT).show();
                    } else if (supp == TextToSpeech.LANG_COUNTRY_AVAILABLE || supp == TextToSpeech.LANG_AVAILABLE) {

                    } else {
                        Toast.makeText(mContext, "系统不支持当前语言", Toast.LENGTH_SHORT).show();
                        isSuccess = false;
                    }

                } else {
                    Log.e("TTS初始化", "失败, status: " + isInitSuccess);
                    Toast.makeText(mContext, "TTS初始化失败", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                // Any failure here, including unboxing a null pitch or rate, is only logged; the
                // engine stays assigned and isSuccess keeps its value.
                e.printStackTrace();
                Log.e("TTS初始化", "异常 error Message: " + e.getMessage());
            }
        }, "com.iflytek.speechcloud");
    }

    /**
     * 判断是否支持设置语言
     * isLanguageAvailable 返回值:
     * TextToSpeech.LANG_COUNTRY_AVAILABLE 语言和国家变种可用。
     * TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE 语言和国家变种通过，但可能无法使用的特定国家/地区变种。
     * TextToSpeech.LANG_AVAILABLE 语言可用，但特定的国家/地区数据不可用。
     * TextToSpeech.LANG_MISSING_DATA 语言数据缺失。
     * TextToSpeech.LANG_NOT_SUPPORTED 语言不可用。
     */
    public boolean checkIfLanguageSupport() {
        // Stays false when the engine is missing or throws, so the method answers false instead of
        // throwing; for example LANG_MISSING_DATA (-1) is below LANG_AVAILABLE and also gives
        // false.
        boolean flag = false;
        try {
            if (textToSpeech == null) {
                return false;
            }
            // LANG_AVAILABLE and the country-level results above it all count.
            if (textToSpeech.isLanguageAvailable(ttsConfig.getTtsLocale()) >= TextToSpeech.LANG_AVAILABLE) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;

    }

    public static SystemTTS getInstance(Context mContext, TTSConfig ttsConfig) {
        try {
            // 单一实例
            if (singleton == null) {
                // The outer null test skips the lock once an instance exists; the inner one stops
                // two threads that both saw null from each building an engine. ttsConfig is used
                // only when an instance is created, and later calls get the existing one with its
                // first settings.
                synchronized (SystemTTS.class) {
                    if (singleton == null) {
                        singleton = new SystemTTS(mContext, ttsConfig);
                    }
                }
            }
            return singleton;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the constructor throws, so callers must handle a null result.
        return null;
    }

    /**
     * Returns false for a null engine, when reflection itself fails, or when
     * mConnectingServiceConnection holds null; if no field matches both name and type, or reading
     * the field throws, the answer stays true.
     */
    public static boolean ismServiceConnectionUsable(TextToSpeech textToSpeech) {
        //检测是否初始化
        // 实现方法是：反射获取mConnectingServiceConnection，判断其为null否
        if (textToSpeech == null) {
            return false;
        }
        boolean usable = true;
        try {
            Field[] fields = textToSpeech.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                if (TextUtils.equals("mConnectingServiceConnection", field.getName())
                        && TextUtils.equals("android.speech.tts.TextToSpeech$Connection", field.getType().getName())) {
                    try {
                        if (field.get(textToSpeech) == null) {
                            Log.e("反射判断TTS", "mServiceConnection == null");
                            usable = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;//反射异常
        }

        return usable;
    }


    ////--------------------------------语音播放回调-----------------------------------------------

    @Override
    public void onStart(String utteranceId) {
        speechOver = false;//表示语音播放开始没有结束
    }

    @Override
    public void onDone(String utteranceId) {
        speechOver = true;//播放完成
    }

    @Override
    public void onError(String utteranceId) {
        speechOver = true;//播放结束
    }
    ////--------------------------------语音播放回调结束-----------------------------------------------


    @Override
    public void playText(final String playText) {
        // Checked first so an instance marked unusable never reaches the engine.
        if (!isSuccess) {
            Toast.makeText(mContext, "playText - 系统不支持当前语言", Toast.LENGTH_SHORT).show();
            return;
        }

        // speechOver only turns false when onStart arrives from the engine, so two calls made
        // before that both pass and queue up through QUEUE_ADD, while a call made after onStart
        // and before onDone is dropped.
        if (!speechOver) {
            return;
        }

        //服务连接不可用时重新创建引擎，初始化成功后再播放
        if (ismServiceConnectionUsable(textToSpeech)) {
            try {
                // QUEUE_ADD appends after anything already queued; every utterance uses the same
                // fixed id, so the callbacks cannot tell utterances apart.
                textToSpeech.speak(playText, TextToSpeech.QUEUE_ADD, null, "janceid");
            } catch (Exception e) {
                e.printStackTrace();

                Toast.makeText(mContext, "语音调用失败", Toast.LENGTH_SHORT).show();
            }

        } else {
            // The rebuilt engine gets the language only. Pitch, rate and the progress listener are
            // not applied to it, and the text is spoken once even when the language check fails.
            // The old engine is shut down first so its service binding is released.
            if (textToSpeech != null) textToSpeech.shutdown();
            // playText is captured by the lambda and spoken only when the new engine reports
            // SUCCESS; on failure the text is lost.
            textToSpeech = new TextToSpeech(this.mContext, isInitSuccess -> {
                try {

                    if (isInitSuccess == TextToSpeech.SUCCESS) {
                        int supp = textToSpeech.setLanguage(ttsConfig.getTtsLocale()); //设置播放语音
                        if (supp == TextToSpeech.LANG_COUNTRY_AVAILABLE || supp == TextToSpeech.LANG_AVAILABLE) {

                        } else {
                            Toast.makeText(mContext, "系统不支持当前语言", Toast.LENGTH_SHORT).show();
                            isSuccess = false;
                        }
                        textToSpeech.speak(playText, TextToSpeech.QUEUE_ADD, null, "janceid");
                    } else {
                        Log.e("TTS初始化", "失败, status: " + isInitSuccess);
                        Toast.makeText(mContext, "TTS初始化失败", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TTS初始化", "异常 error Message: " + e.getMessage());
                }
            }, "com.iflytek.speechcloud");
        }

    }

    @Override
    public void stopSpeak() {
        // stop discards queued speech before shutdown releases the engine. Clearing singleton
        // makes the next getInstance create a fresh instance with a reset isSuccess, while this
        // old instance, if still used, rebuilds an engine in playText because a null engine fails
        // the connection check.
        try {
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
                textToSpeech = null;
                singleton = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
