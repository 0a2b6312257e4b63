/*
 * Static helpers that keep the game's saved values in MIDP record stores, with one named store per
 * value holding a single record. Every access goes through read and write, which open the store,
 * use record 1, close it, and print and swallow any failure. The score table is cached in scores
 * from class initialisation and replaced by each saveScore. prepareLevel reads GameScreen's part
 * flags, level and enemy image arrays, which must be set before it runs, and fills
 * GameScreen.spriteList from a saved record or from the bundled enemy file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Everything the game keeps in the phone's record stores: settings, the highest level reached, the
 * high-score table, and the state of each part of the level being played (the street, its final
 * part and the station), so a part comes back as the player left it. Each store holds one record.
 */
public class SaveData{
    private static final int MAX_SCORES = 5;

    /**
     * Loaded when the class is first initialised, so the first use of SaveData already reads the
     * scores store.
     */
    public static int[] scores = loadScores();

    public static int[] loadScores(){
        int[] list = new int[0];
        try{
            byte[] data = read("scores");
            if (data != null){
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Four bytes a score, with spare trailing bytes ignored; the empty record
                // clearScores writes gives an empty table.
                list = new int[data.length / 4];
                for (int i = 0; i < list.length; i++){
                    list[i] = in.readInt();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Puts the score into the table, best first, keeping the MAX_SCORES best.
     */
    public static void saveScore(int score){
        // The new score is merged into the stored table, not into the cached one.
        int[] old = loadScores();
        // The table grows by one until it holds MAX_SCORES, and after that the lowest drops out:
        // old {700,600,500,300,200} with 100 copies all five, and 100 is never placed.
        int count = Math.min(old.length + 1, MAX_SCORES);
        int[] list = new int[count];
        int from = 0;
        boolean placed = false;
        for (int i = 0; i < count; i++){
            // The score goes before the first old score it beats strictly, so it lands after any
            // equal scores; once old runs out it goes last, so old {300} with 100 gives {300,100}.
            if (!placed && (from >= old.length || score > old[from])){
                list[i] = score;
                placed = true;
            }
            else{
                list[i] = old[from++];
            }
        }
        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            for (int i = 0; i < count; i++){
                out.writeInt(list[i]);
            }
            write("scores", bos.toByteArray());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        scores = list;
    }

    public static void clearScores(){
        write("scores", new byte[0]);
    }

    public static byte getMaxLevel(){
        byte[] data = read("maxLevel");
        return data == null ? 0 : data[0];
    }

    public static void saveMaxLevel(byte level){
        write("maxLevel", new byte[]{level});
    }

    public static void saveSound(boolean on){
        write("sound", new byte[]{(byte) (on ? 1 : 0)});
    }

    public static boolean loadSound(){
        byte[] data = read("sound");
        // A stored value other than 1 means off, and no record means on, so a fresh phone starts
        // with sound on.
        return data == null || data[0] == 1;
    }

    public static void saveVibration(boolean on){
        // Stored under the name music; loadVibration reads the same store and, like loadSound,
        // defaults to on.
        write("music", new byte[]{(byte) (on ? 1 : 0)});
    }

    public static boolean loadVibration(){
        byte[] data = read("music");
        return data == null || data[0] == 1;
    }

    public static void saveMainTiles(byte[] data){
        write("mainTiles", data);
    }

    public static void saveFinalTiles(byte[] data){
        write("finalTiles", data);
    }

    public static void saveBonusTiles(byte[] data){
        write("bonusTiles", data);
    }

    public static byte[] loadMainTiles(){
        return read("mainTiles");
    }

    public static byte[] loadFinalTiles(){
        return read("finalTiles");
    }

    public static byte[] loadBonusTiles(){
        return read("bonusTiles");
    }

    public static void saveMainEnemies(byte[] data){
        write("mainEnemies", data);
    }

    public static void saveFinalEnemies(byte[] data){
        write("finalEnemies", data);
    }

    public static void saveBonusEnemies(byte[] data){
        write("bonusEnemies", data);
    }

    /**
     * Sets GameScreen.spriteList for the part loadLevelData is about to load: the enemies saved
     * when the player left it, under the same conditions loadLevelData restores its tiles, else
     * the part's starting enemies from /enemies.cf. That file holds, for each map of
     * /allObjects.cf in order, a count byte and that many 11-byte records as saveLevelState
     * writes them.
     */
    public static void prepareLevel(){
        byte[] data = null;
        // Saved enemies are used only when the part's saved flag is set; otherwise, including a
        // station with no save, the starting enemies are read from the file.
        if (!GameScreen.inStation && GameScreen.mainSaved && !GameScreen.inFinalStage){
            data = read("mainEnemies");
        }
        else if (!GameScreen.inStation && GameScreen.finalSaved && GameScreen.inFinalStage){
            data = read("finalEnemies");
        }
        else if (GameScreen.inStation && GameScreen.stationSaved){
            data = read("bonusEnemies");
        }
        else{
            // Three maps per level, in the order street, final part, station, so level 2's final
            // part is 3*1+1 = 4.
            int map = 3 * (GameScreen.level - 1) + (GameScreen.inStation ? 2 : GameScreen.inFinalStage ? 1 : 0);
            try{
                InputStream in = "".getClass().getResourceAsStream("/enemies.cf");
                // Each pass reads one whole section, so data ends holding section map; map 4 reads
                // five sections and keeps the last.
                for (int i = 0; i <= map; i++){
                    data = new byte[in.read() * 11];
                    new DataInputStream(in).readFully(data);
                }
                in.close();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        int count = data == null ? 0 : data.length / 11;
        GameScreen.spriteList = new Enemy[count];
        for (int i = 0; i < count; i++){
            int r = i * 11;
            byte type = data[r + 10];
            // Byte 10 picks the image set: 0 the Low set, 1 the Mid set, and any other value the
            // High set.
            Image[] images = type == 0 ? GameScreen.enemyImagesLow : type == 1 ? GameScreen.enemyImagesMid : GameScreen.enemyImagesHigh;
            // Bytes 0-1, 5-6 and 2-3 are big-endian unsigned 16-bit values, masked so that a high
            // byte above 127 stays positive (0x01,0x90 gives 400); bytes 4, 7 and 8 go in as
            // signed bytes.
            Enemy enemy = new Enemy(((data[r] & 0xFF) << 8) | (data[r + 1] & 0xFF),
                    ((data[r + 5] & 0xFF) << 8) | (data[r + 6] & 0xFF), data[r + 8], images,
                    ((data[r + 2] & 0xFF) << 8) | (data[r + 3] & 0xFF), data[r + 4], data[r + 7], true, type);
            enemy.maxHealth = data[r + 9];
            // An enemy saved with no health left comes back inactive.
            enemy.active = enemy.health > 0;
            GameScreen.spriteList[i] = enemy;
        }
    }

    private static byte[] read(String name){
        try{
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Opening with create set to true turns a missing store into an empty one, which reads
            // as null; only record 1 is used, the id RMS gives a new store's first record.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    private static void write(String name, byte[] data){
        try{
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds the record and later ones overwrite it, so each store keeps
            // exactly one.
            if (store.getNumRecords() == 0){
                store.addRecord(data, 0, data.length);
            }
            else{
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
