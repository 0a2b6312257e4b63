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
        // startApp runs again after every pause, so each call resets screenState and builds a new
        // GameScreen.
        instance = this;
        GameScreen.screenState = 9;
        game = new GameScreen(display);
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
