import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet{
    public static GameMIDlet instance;
    public GameScreen game = null;
    Display display = null;

    public GameMIDlet(){
        display = Display.getDisplay(this);
    }

    public void startApp(){
        // startApp runs again after every pause: only the first call shows the splash and builds
        // the GameScreen, so a resumed game goes on.
        instance = this;
        if (game == null) {
            GameScreen.screenState = 9;
            game = new GameScreen(display);
        }
    }

    public void pauseApp(){

    }

    public void destroyApp(boolean unconditional){
        // The score is saved before notifyDestroyed, because the MIDlet gets no further calls
        // after it.
        SaveData.saveScore(GameScreen.totalScore);
        notifyDestroyed();
    }
}
