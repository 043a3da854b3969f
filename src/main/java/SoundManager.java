/*
 * Plays sounds through MMAPI players and tracks one current player at a time. players[0] holds the
 * music track, which prepareMusic rebuilds from stored bytes, while sound ids 4 and up each keep a
 * prefetched player in slot id - 3. loadSound must store a sound's bytes before it can play.
 * playSound stops the current player before starting another, so currentPlayer refers only to the
 * one started last.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
{
	private static boolean enabled;
    /**
     * Slot 0 is the music player; slots 1 to 7 belong to sound ids 4 to 10.
     */
    private static Player[] players = new Player[8];
    private static String[] soundNames = new String[11];
    private static Player currentPlayer;
    public static int currentSound;
    public static int savedSound;

    public static VolumeControl volumeControl = null;
    /**
     * Indexed by the TYPE_ constants below.
     */
    public static String[] mimeTypes =
    {
        "audio/x-tone-seq", "audio/x-wav", "audio/midi"
    };

	public static byte TYPE_TONE = 0;//星号乐符序列
	public static byte TYPE_WAV = 1;//WAV波形声音
	public static byte TYPE_MIDI = 2;//MIDI音乐 
    
    public static ByteArrayInputStream[] soundData;
    public static Sound[] nokiaSounds;
	
    static
    {
        soundData = new ByteArrayInputStream[soundNames.length];
        nokiaSounds = new Sound[2];
    }

    public SoundManager()
    {
    }

    /**
     * Records the music id in savedSound if music was current, or -1 otherwise, then stops and
     * drops the current player; it is dropped even if stopping fails.
     */
    public static void stopCurrent()
    {
        if(currentPlayer != null)
        {
            savedSound = -1;
            if(currentSound > -1)
            {
                savedSound = currentSound;
            }
            try
            {
                currentPlayer.stop();
                currentPlayer.realize();
                currentPlayer = null;
            }
            catch(Exception exception)
            {
                currentPlayer = null;
                System.out.println("soundStopCurrentPlayer()");
            }
        }
    }

    public static void setEnabled(boolean value)
    {
        enabled = value;
        if(!value)
        {
            stopCurrent();
        }
    }

    /**
     * Copies k bytes from offset j of data into a buffer of its own for sound i. Ids 4 and up also
     * get a prefetched player whose MIME type comes from Controller.soundFlags; lower ids only
     * keep the bytes for prepareMusic. Returns i, or -1 when any step fails.
     */
    public static int loadSound(int i, byte data[], int j, int k)
    {
        String s = Controller.soundNames[i];
        try
        {
            byte type = Controller.soundFlags[i];
            byte copy[] = new byte[k];
            System.arraycopy(data, j, copy, 0, k);
			soundData[i] = new ByteArrayInputStream(copy);
            Player player = null;
            if(i >= 4)
            {
                player = Manager.createPlayer(soundData[i], mimeTypes[type]);
                player.prefetch();
                players[(i - 4) + 1] = player;
            }
            return i;
        }
        catch(Exception exception)
        {
            GameView.logError("soundCreate() error: " + s);
        }
        return -1;
    }

    public static void prepareMusic(int i)
    {
        try
        {
            // A different track closes the old music player; the same track keeps it, so replaying
            // does not rebuild it.
            if(players[0] != null && currentSound != i)
            {
                players[0].stop();
                players[0].close();
                players[0] = null;
            }
            currentSound = i;
            if(players[0] == null)
            {
                // The stored stream is rewound to its start before a new player reads it.
                soundData[i].reset();
                players[0] = Manager.createPlayer(soundData[i], mimeTypes[TYPE_MIDI]);
                players[0].prefetch();
            }
        }
        catch(Exception exception) { }
    }

    /**
     * j is the loop count passed to setLoopCount. Ids below 4 use slot 0, which prepareMusic loads
     * when Controller.isMusic accepts the id. Other ids use their own slot and are skipped if it
     * was never loaded. Nothing plays while sound is disabled or for a negative id.
     */
    public static void playSound(int i, int j)
    {
        int k = 0;
        if(i >= 4)
        {
            k = (i - 4) + 1;
        }
        if(i >= 0 && enabled)
        {
            if(k > 0 && players[k] == null)
            {
                return;
            }
            stopCurrent();
            if(Controller.isMusic(i))
            {
                prepareMusic(i);
            } else
            {
                currentSound = -1;
            }
            if(players[k] == null)
            {
                return;
            }
            Player player = players[k];
            try
            {
                player.setLoopCount(j);
            }
            catch(Exception exception)
            {
                return;
            }
            try
            {
                player.start();
                currentPlayer = player;
            }
            catch(Exception exception)
            {
                GameView.logError(" Sounds :soundPlay() error");
            }
        }
    }

    public static boolean isPlaying()
    {
        if(currentPlayer == null)
        {
            return false;
        }
        try
        {
            // 400 is Player.STARTED.
            return currentPlayer.getState() == 400;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * For slot 0 the id must also match the current music; an empty slot throws inside the try and
     * reports false.
     */
    public static boolean isSoundPlaying(int i)
    {
        try
        {
            int j = 0;
            if(i >= 4)
            {
                j = (i - 4) + 1;
            }
            if(j == 0)
            {
                return i == currentSound && players[j].getState() == 400;
            }
            return players[j].getState() == 400;
        }
        catch(Exception exception)
        {
            return false;
        }
    }
}
