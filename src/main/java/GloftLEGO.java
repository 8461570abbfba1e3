/*
 * Entry point for the MIDlet. The first startApp builds one CodecConfig engine and starts it, and
 * every start resumes that engine. pauseApp forwards to CodecConfig.pauseGame. destroyApp only sets
 * CodecConfig.runState to -1. The constructor tries to create a MIDI player and ignores any failure.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GloftLEGO extends MIDlet {

    public static CodecConfig engine;
    public static GloftLEGO instance;
    public GloftLEGO() {
        instance = this;

        // 預先建立一個 MIDI 播放器，失敗時略過
        try {
            Manager.createPlayer(new ByteArrayInputStream(new byte[100]), "audio/midi");
        } catch (Exception e) {
        }
    }

    public final void startApp() {
        // engine is static, so it is built and initialized only once; later startApp calls only
        // resume it.
        if (engine == null) {
            engine = new CodecConfig(this, javax.microedition.lcdui.Display.getDisplay(this));
            engine.startGame();
        }
        engine.resumeGame();
    }

    public final void pauseApp() {
        CodecConfig.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            // Sets the shared run state to -1 and stops nothing itself; with no engine, nothing
            // changes.
            CodecConfig.runState = -1;
        }
    }
}
