/*
 * Loads each MIDI resource into its own realized Player through the shared static instance, then
 * plays them by index with playTrack, muted while GameScreen.soundOn is false. Indices follow
 * trackPaths order, as in Enemy's calls with 5, 6 and 7.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager{
    /**
     * Index of the last track started, stopped before the next one begins.
     */
    int currentTrack = 0;
    private InputStream stream;                     
    private Player[] players; 
    
    private String[] trackPaths = {
        "/sounds/start(midi).mid", 
        "/sounds/sadend(midi).mid", 
        "/sounds/happyend(midi).mid",
        "/sounds/shalav(midi).mid",
        "/sounds/explosion(midi).mid",
        "/sounds/goldcoins(midi).mid",
        "/sounds/shotgun(midi).mid",
        "/sounds/killanenemy(midi).mid",
        "/sounds/force(midi).mid",
        "/sounds/bonuspsila(midi).mid",
        "/sounds/goingdowntotrainstasion(midi).mid",
        "/sounds/trainiscoming(midi).mid"};

    public SoundManager(){
        // One exception ends the loop, so entries after a failing track stay null; playTrack's
        // catch then only prints the error.
        try{
            players = new Player[trackPaths.length];
            for (int i = 0; i < players.length; i++){
                stream = getClass().getResourceAsStream(trackPaths[i]);     
                players[i] = Manager.createPlayer(stream,"audio/midi");
                players[i].realize();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Created when the class is first used, so all tracks load at that point.
     */
    static SoundManager instance = new SoundManager();
    
    public void playTrack(int trackIndex){
        if (GameScreen.soundOn){
            try{   
                // Stopping the current player first keeps at most one track playing; a track
                // always starts from its beginning.
                if (players[currentTrack] != null) {
                    players[currentTrack].stop();
                }
                currentTrack = trackIndex;
                players[currentTrack].setMediaTime(0);
                players[currentTrack].start();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
