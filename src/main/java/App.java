/*
 * MIDlet entry point. The first startApp call sets up the display and font, builds one GameScreen
 * and shows it, and any later call returns at once. Pausing stops the music; destroying stops the
 * music and then saves through the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet {
    public static App instance;
    public static GameScreen screen;
    public static Display display;
    public static boolean started;

    public final void startApp() {
        if (started) return;
        started = true;
        instance = this;
        display = Display.getDisplay(this);
        SpriteSheet.initFont();
        screen = new GameScreen(0);
        display.setCurrent(screen);
    }

    public final void pauseApp() {
        GameData.stopMusic();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        GameData.stopMusic();
        screen.saveGame();
    }
}
